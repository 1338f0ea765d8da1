/*
 * Turns a notification trigger strategy into a short fixed text by testing its runtime type
 * against eight known strategy classes in turn. Any other strategy falls back to its class's
 * simple name. The class keeps no state and is used only through its static method.
 */
package descriptions;

import com.prirovo.pressdemo.Notifications.TriggerStrategy.AlwaysTrigger;
import com.prirovo.pressdemo.Notifications.TriggerStrategy.MissedPoopLog;
import com.prirovo.pressdemo.Notifications.TriggerStrategy.MissedSleepLog;
import com.prirovo.pressdemo.Notifications.TriggerStrategy.MissedStressLog;
import com.prirovo.pressdemo.Notifications.TriggerStrategy.NextChallengeBreathTest;
import com.prirovo.pressdemo.Notifications.TriggerStrategy.NextJHQuestionaire;
import com.prirovo.pressdemo.Notifications.TriggerStrategy.NoChallengesCompleted;
import com.prirovo.pressdemo.Notifications.TriggerStrategy.NoFoodLogInLastHour;
import com.prirovo.pressdemo.Notifications.TriggerStrategy.TriggerStrategy;

/**
 * The short descriptions of the triggers that carry no counts of their own; the notification sends it as its
 * title to the analytics log. Triggers with counts (days completed, discovery days) describe themselves.
 */
public final class TriggerDescriptions {

    /**
     * The private constructor means nothing outside the class can create an instance.
     */
    private TriggerDescriptions() {
    }

    /**
     * The checks use instanceof, so a subclass of a listed strategy gets that strategy's text, and
     * the first branch that matches wins. A null trigger matches no branch and then throws a
     * NullPointerException at getClass below.
     */
    public static String describe(TriggerStrategy trigger) {
        if (trigger instanceof AlwaysTrigger) {
            return "Always";
        } else if (trigger instanceof MissedPoopLog) {
            return "No stool log";
        } else if (trigger instanceof MissedSleepLog) {
            return "No sleep log";
        } else if (trigger instanceof MissedStressLog) {
            return "No stress log";
        } else if (trigger instanceof NextChallengeBreathTest) {
            return "Challenge breath test due";
        } else if (trigger instanceof NextJHQuestionaire) {
            return "Questionnaire due";
        } else if (trigger instanceof NoChallengesCompleted) {
            return "No challenges completed";
        } else if (trigger instanceof NoFoodLogInLastHour) {
            return "No food log in the last hour";
        }
        // This is the fallback for every strategy not listed above, such as those that carry
        // counts. For example, an unlisted class named Foo is reported as "Foo", so a new trigger
        // type needs its own branch to get a readable text.
        return trigger.getClass().getSimpleName();
    }
}
