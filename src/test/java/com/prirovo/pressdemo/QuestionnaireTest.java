/*
 * Walks the whole sign-up questionnaire through Robolectric, moving between QuestionnaireActivity
 * and LinkingScreenActivity by the intents each one starts. A linking screen either starts a fresh
 * questionnaire, which replaces the held controller, or only finishes. When it only finishes, the
 * existing questionnaire is paused and resumed. Pages are reached through the fragment tags the
 * ViewPager's adapter assigns, tapped or picked, then submitted with the activity's answer button.
 * At the end the answers stored in AnswerTable are compared with 17 expected values. The server's
 * rows are then polled until each of those questions has arrived.
 */
package com.prirovo.pressdemo;

import android.app.Activity;
import android.content.Intent;
import android.widget.NumberPicker;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonElement;
import com.prirovo.pressdemo.DataTypes.Answer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

import app.database.AnswerTable;
import app.dialogs.CountryListDialog;
import app.fragments.SixWpOnboardingFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The health questionnaire after sign-up: its pages and the linking screens between them, the answers stored on the
 * phone and uploaded to the backend stand-in, and a page that wants an answer refusing to move on without one.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QuestionnaireTest extends SignedInUserTest {

    /**
     * Holds the questionnaire currently open. openQuestionnaire replaces it, so page and shownPage
     * always address the newest one.
     */
    private ActivityController<QuestionnaireActivity> questionnaire;

    /**
     * Idles first so that a start posted by the last tap has happened. getNextStartedActivity
     * removes the intent it returns, so a second call gives the next intent or null.
     */
    private static Intent nextStarted() {
        ShadowLooper.idleMainLooper();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Shows the linking screen of the intent, taps its button and returns what it starts (null when it only closes). */
    private static Intent throughLinkingScreen(Intent intent) {
        assertEquals(LinkingScreenActivity.class.getName(), intent.getComponent().getClassName());
        Activity linking = Robolectric.buildActivity(LinkingScreenActivity.class, intent).setup().get();
        linking.findViewById(R.id.linking_screen_btn).performClick();
        // The button must close the linking screen whatever it starts next.
        assertTrue(linking.isFinishing());
        return nextStarted();
    }

    private void openQuestionnaire(Intent intent) {
        assertEquals(QuestionnaireActivity.class.getName(), intent.getComponent().getClassName());
        questionnaire = Robolectric.buildActivity(QuestionnaireActivity.class, intent).setup();
        ShadowLooper.idleMainLooper();
    }

    /** Comes back to the questionnaire after a linking screen that only closes. */
    private void backFromLinkingScreen(Intent linking) {
        assertEquals(null, throughLinkingScreen(linking));
        // The questionnaire stayed in place under the linking screen, so pause then resume replays
        // the return to it.
        questionnaire.pause().resume();
        ShadowLooper.idleMainLooper();
    }

    private int shownPage() {
        return ((ViewPager) questionnaire.get().findViewById(R.id.viewPager)).getCurrentItem();
    }

    private Fragment page(int position) {
        // FragmentPagerAdapter tags each page "android:switcher:" + pager id + ":" + position. A
        // page not yet created gives null.
        return questionnaire.get().getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.viewPager + ":" + position);
    }

    private void tap(int position, int id) {
        page(position).getView().findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    private void pick(int position, int pickerId, int value) {
        NumberPicker picker = page(position).getView().findViewById(pickerId);
        int old = picker.getValue();
        // NumberPicker.setValue does not call the value-change listener, so the listener is called
        // by hand with the old and new values, as a scroll would.
        picker.setValue(value);
        shadowOf(picker).getOnValueChangeListener().onValueChange(picker, old, value);
    }

    private void answer() {
        // The answer button belongs to the activity, not to the page, and submits whichever page
        // is shown.
        questionnaire.get().findViewById(R.id.btn_answer).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void theQuestionnaireStoresAndUploadsEachAnswerAndRefusesAPageLeftUnanswered() {
        // The greeting linking screen is started directly, with its screen name and the
        // just-logged-in flag as extras.
        Intent greeting = new Intent(RuntimeEnvironment.getApplication(), LinkingScreenActivity.class)
                .putExtra("linking screen to load", "great to meet you").putExtra("just logged in", true);
        openQuestionnaire(throughLinkingScreen(greeting));
        assertEquals(0, shownPage());

        tap(0, R.id.rl_select_device_aire_1);                 // no device yet: straight on
        assertEquals(1, shownPage());
        tap(1, R.id.cb_sibo);
        answer();
        backFromLinkingScreen(nextStarted());                 // "let's start with some basics"
        assertEquals(2, shownPage());

        answer();                                             // no country chosen
        // A refused page shows this toast, stays put and starts nothing, as the next two checks
        // confirm.
        assertEquals("Please enter a valid answer", ShadowToast.getTextOfLatestToast());
        assertEquals(2, shownPage());
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        tap(2, R.id.question_country);
        CountryListDialog countries = (CountryListDialog) questionnaire.get().getSupportFragmentManager().getFragments()
                .stream().filter(f -> f instanceof CountryListDialog).findFirst().get();
        RecyclerView list = countries.getView().findViewById(R.id.country_container);
        // RecyclerView creates its rows only on layout, so the dialog's list is measured and laid
        // out at a phone size before its first row is tapped.
        list.measure(1080, 1920);
        list.layout(0, 0, 1080, 1920);
        list.getChildAt(0).findViewById(R.id.country_hitbox).performClick();
        ShadowLooper.idleMainLooper();
        answer();
        assertEquals(3, shownPage());

        pick(3, R.id.year_picker, 1990);
        answer();
        tap(4, R.id.question_female);
        answer();
        pick(5, R.id.height_picker, 165);
        answer();
        pick(6, R.id.weight_picker, 70);
        answer();
        answer();                                             // bed and wake times as offered
        backFromLinkingScreen(nextStarted());                 // "understanding your digestion"
        tap(8, R.id.cb_snack);                                // all four meals offered: no snacks
        answer();
        assertEquals(9, shownPage());
        tap(9, R.id.answer_dairy);
        answer();
        // The problem foods lead to the reactive screen, which opens the questionnaire again with them.
        openQuestionnaire(throughLinkingScreen(nextStarted()));
        assertEquals(10, shownPage());
        tap(10, R.id.answer_1);                               // the food given up: the problem food just named
        answer();
        backFromLinkingScreen(nextStarted());                 // "talking about your symptoms"
        assertEquals(11, shownPage());
        answer();                                             // symptom impact as offered
        answer();                                             // common symptoms, preselected from the impact
        // The two answers move from page 11 past page 12 to page 13.
        assertEquals(13, shownPage());
        answer();                                             // no stool frequency chosen
        // Page 13 wants a frequency. With none tapped, the answer is refused and the page stays.
        assertEquals(13, shownPage());
        tap(13, R.id.question_daily);
        answer();
        tap(14, R.id.answer_no);
        answer();
        openQuestionnaire(throughLinkingScreen(nextStarted())); // "setup complete" opens the last page
        assertEquals(15, shownPage());
        tap(15, R.id.question_6WP_yes);
        // The yes on page 15 opens SixWpOnboardingFragment under the tag "6wpIntro" without the
        // answer button being pressed.
        assertTrue(questionnaire.get().getSupportFragmentManager().findFragmentByTag("6wpIntro")
                instanceof SixWpOnboardingFragment);

        // Maps question id to stored string, compared exactly. Question 28 keeps its trailing ", "
        // and question 10 joins with a comma and a space.
        Map<Integer, String> expected = new HashMap<>();
        expected.put(13, "true");
        expected.put(27, "7");
        expected.put(3, "AF");
        expected.put(2, "1990");
        expected.put(1, "Female");
        expected.put(5, "165");
        expected.put(4, "70");
        expected.put(21, "450");
        expected.put(23, "Breakfast, Lunch, Dinner");
        expected.put(15, "3");
        expected.put(12, "Dairy");
        expected.put(28, "Dairy, ");
        expected.put(25, "3");
        expected.put(10, "Bloating, Abdominal pain");
        expected.put(24, "3");
        expected.put(29, "false");
        expected.put(14, "true");
        // Keyed by question id. A question with no stored answer gives null, which fails with an
        // exception rather than an assertion message.
        Map<Integer, Answer> stored = new AnswerTable().getAnswersByUser(uid);
        for (Map.Entry<Integer, String> e : expected.entrySet()) {
            assertEquals("question " + e.getKey(), e.getValue(), stored.get(e.getKey()).answer);
        }

        Map<Integer, String> uploaded = new HashMap<>();
        await("the answers on the stand-in", () -> {
            // Rebuilt on every poll, while uploaded carries over between polls. For each qid the
            // row with the largest answered_on wins, and >= lets a later row with the same time
            // replace an earlier one. Example: rows for 14 at 100 "false" and 200 "true" leave
            // "true".
            Map<Integer, Long> latest = new HashMap<>();
            for (JsonElement row : serverRows("answers")) {
                int qid = row.getAsJsonObject().get("qid").getAsInt();
                long on = row.getAsJsonObject().get("answered_on").getAsLong();
                if (on >= latest.getOrDefault(qid, 0L)) {
                    latest.put(qid, on);
                    uploaded.put(qid, row.getAsJsonObject().get("answer").getAsString());
                }
            }
            // Done once all 17 expected question ids have an uploaded answer.
            return uploaded.keySet().containsAll(expected.keySet());
        });
        // Only questions 3 and 14 are compared with their uploaded values.
        assertEquals(expected.get(3), uploaded.get(3));
        assertEquals(expected.get(14), uploaded.get(14));
    }
}
