/*
 * Builds the fixed list of fourteen FAQ entries, pairing each question string resource with its
 * matching answer. getInstance creates the repository on its first call and returns that same
 * instance afterwards, so every caller shares one list.
 */
package app.challenge;

import android.content.Context;

import com.prirovo.pressdemo.R;

import java.util.ArrayList;
import java.util.List;

public class FaqRepository {
    /**
     * Insertion order, from Q_1 to Q_14, is the order getItems returns.
     */
    List<FaqItem> faqItems;

    /**
     * Null until the first getInstance call; after that it holds the one shared instance.
     */
    static FaqRepository instance;

    public FaqRepository(Context context) {
        faqItems = new ArrayList<>();
        faqItems.add(new FaqItem(R.string.Q_1, R.string.A_1));
        faqItems.add(new FaqItem(R.string.Q_2, R.string.A_2));
        faqItems.add(new FaqItem(R.string.Q_3, R.string.A_3));
        faqItems.add(new FaqItem(R.string.Q_4, R.string.A_4));
        faqItems.add(new FaqItem(R.string.Q_5, R.string.A_5));
        faqItems.add(new FaqItem(R.string.Q_6, R.string.A_6));
        faqItems.add(new FaqItem(R.string.Q_7, R.string.A_7));
        faqItems.add(new FaqItem(R.string.Q_8, R.string.A_8));
        faqItems.add(new FaqItem(R.string.Q_9, R.string.A_9));
        faqItems.add(new FaqItem(R.string.Q_10, R.string.A_10));
        faqItems.add(new FaqItem(R.string.Q_11, R.string.A_11));
        faqItems.add(new FaqItem(R.string.Q_12, R.string.A_12));
        faqItems.add(new FaqItem(R.string.Q_13, R.string.A_13));
        faqItems.add(new FaqItem(R.string.Q_14, R.string.A_14));
    }

    public static FaqRepository getInstance(Context context) {
        if (instance == null) {
            // The context is used only on this first creation, and later calls ignore the context
            // they pass.
            instance = new FaqRepository(context);
        }

        return instance;
    }

    public List<FaqItem> getItems() {
        // Returns the internal list itself, so a change made by any caller is seen by every other
        // caller.
        return faqItems;
    }
}
