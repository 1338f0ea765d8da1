/*
 * Builds the fixed, ordered list of help topics, each pairing a question string resource with an
 * answer resource. Topics built with a third argument also carry a tutorial resource; the rest use
 * the two-argument form and have none. getInstance creates the repository on its first call and
 * returns the same instance on every later call, so all callers share one list.
 */
package app.challenge;

import android.content.Context;

import com.prirovo.pressdemo.R;

import java.util.ArrayList;
import java.util.List;

public class HelpRepository {
    /**
     * Insertion order is the order getItems returns, with the "_2" and "_3" entries placed right
     * after the base entries they share a number with.
     */
    List<HelpTopic> helpItems;

    static HelpRepository instance;

    public HelpRepository(Context context) {
        helpItems = new ArrayList<>();
        // The three-argument form adds a tutorial resource. Here that applies to topics 1 to 3 and
        // 11 to 13.
        helpItems.add(new HelpTopic(R.string.DQ_1, R.string.DA_1, R.string.DT_1));
        helpItems.add(new HelpTopic(R.string.DQ_2, R.string.DA_2, R.string.DT_2));
        helpItems.add(new HelpTopic(R.string.DQ_3, R.string.DA_3, R.string.DT_3));
        // Two-argument topics leave their tutorial fields at zero.
        helpItems.add(new HelpTopic(R.string.DQ_4, R.string.DA_4));
        helpItems.add(new HelpTopic(R.string.DQ_5, R.string.DA_5));
        helpItems.add(new HelpTopic(R.string.DQ_6, R.string.DA_6));
        helpItems.add(new HelpTopic(R.string.DQ_7, R.string.DA_7));
        helpItems.add(new HelpTopic(R.string.DQ_8, R.string.DA_8));
        helpItems.add(new HelpTopic(R.string.DQ_9, R.string.DA_9));
        helpItems.add(new HelpTopic(R.string.DQ_10, R.string.DA_10));
        helpItems.add(new HelpTopic(R.string.DQ_11, R.string.DA_11, R.string.DT_11));
        helpItems.add(new HelpTopic(R.string.DQ_12, R.string.DA_12, R.string.DT_12));
        helpItems.add(new HelpTopic(R.string.DQ_13, R.string.DA_13, R.string.DT_13));
        helpItems.add(new HelpTopic(R.string.DQ_14, R.string.DA_14));
        helpItems.add(new HelpTopic(R.string.DQ_15, R.string.DA_15));
        helpItems.add(new HelpTopic(R.string.DQ_16, R.string.DA_16));
        helpItems.add(new HelpTopic(R.string.DQ_17, R.string.DA_17));
        // Sub-entries such as 17_2 are separate topics with their own question and answer.
        helpItems.add(new HelpTopic(R.string.DQ_17_2, R.string.DA_17_2));
        helpItems.add(new HelpTopic(R.string.DQ_18, R.string.DA_18));
        helpItems.add(new HelpTopic(R.string.DQ_18_2, R.string.DA_18_2));
        helpItems.add(new HelpTopic(R.string.DQ_19, R.string.DA_19));
        helpItems.add(new HelpTopic(R.string.DQ_19_2, R.string.DA_19_2));
        helpItems.add(new HelpTopic(R.string.DQ_19_3, R.string.DA_19_3));
        helpItems.add(new HelpTopic(R.string.DQ_20, R.string.DA_20));
        helpItems.add(new HelpTopic(R.string.DQ_21, R.string.DA_21));
        helpItems.add(new HelpTopic(R.string.DQ_22, R.string.DA_22));

    }

    /**
     * Creates the repository the first time it is called; after that the stored instance is
     * returned and the context passed in is ignored.
     */
    public static HelpRepository getInstance(Context context) {
        if (instance == null) {
            instance = new HelpRepository(context);
        }

        return instance;
    }

    public List<HelpTopic> getItems() {
        // Returns the shared internal list, not a copy.
        return helpItems;
    }
}
