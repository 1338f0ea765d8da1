/*
 * Collects a star rating from one to five, free text and a contact-consent choice, then hands a
 * UserReview to the listener when the user presses send. Five checkboxes act as stars: a pressed
 * star sets rating to its one-based tag and checks it and every star below it. Send stays disabled
 * until a rating exists. If rating was set before the view was built, the stars are hidden and
 * send starts enabled. Sending dismisses the dialog, reports the review and stores the consent as
 * user preference 28.
 */
package app.dialogs;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.prirovo.pressdemo.AppSettings;
import com.prirovo.pressdemo.DataTypes.UserReview;
import com.prirovo.pressdemo.R;

import java.util.ArrayList;
import java.util.List;

public class FeedbackDialog extends DialogFragment {
    /**
     * Only a press counts, because the setChecked calls in the loop fire this listener again
     * without a press. Pressing the third star (tag 3) sets rating to 3, checks indexes 0 to 2 and
     * unchecks 3 and 4. Pressing an already checked star keeps it checked.
     */
    private void onRatingChecked(List<CheckBox> cbs, Button btn, CompoundButton cb, boolean isChecked) {
        if (!cb.isPressed()) return;
        rating = (int) cb.getTag();
//        update every rating checkboxes
        for (int i = 0; i < ratingCheckboxIds.length; ++i) {
            cbs.get(i).setChecked(i < rating);
        }
        btn.setEnabled(true);
    }

    /**
     * With no listener, no review is built, but consent is still stored.
     */
    private void submit(EditText edit, View __) {
        dismiss();
        if (listener != null) {
            UserReview review = new UserReview(System.currentTimeMillis(), rating, edit.getText().toString());
            listener.onReviewSubmitted(review);
        }
        if (contactConsent) {
            // Consent is stored as "t" or "f" under key 28. Only a true choice also writes
            // consent_to_contact to the default shared preferences.
            AppSettings.setUserPref(28, "t");
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
            prefs.edit().putBoolean("consent_to_contact", true).apply();
        } else {
            AppSettings.setUserPref(28, "f");
        }
    }

    public interface FeedbackListener {
        public void onReviewSubmitted(UserReview review);
    }

    /**
     * The array order sets the star order: index i is star i+1, matching the tag set in
     * onCreateView.
     */
    final int[] ratingCheckboxIds = {
            R.id.cb_rating_1,
        R.id.cb_rating_2,
        R.id.cb_rating_3,
        R.id.cb_rating_4,
        R.id.cb_rating_5
    };
    // -1: not rated yet
    public int rating = -1;
    private FeedbackListener listener = null;
    /**
     * Mirrors the consent checkbox and is read only in submit.
     */
    private boolean contactConsent = false;
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final FeedbackDialog self = this;
        if (getDialog() != null && getDialog().getWindow() != null) {
                getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }

        View v = inflater.inflate(R.layout.dialog_feedback, container, false);
        Button btn = v.findViewById(R.id.btn_send_feedback);
        EditText edit = v.findViewById(R.id.et_feedback);
        CheckBox cb_show_up = v.findViewById(R.id.contact_consent_checkbox);
        LinearLayout ratingContainer = v.findViewById(R.id.rating_star_container);
        // rating is public, so a caller may preset it and skip the star row.
        ratingContainer.setVisibility(rating == -1 ? View.VISIBLE : View.GONE);
        List<CheckBox> cbs = new ArrayList<>();
        CompoundButton.OnCheckedChangeListener ratingListener = (cb, isChecked) -> self.onRatingChecked(cbs, btn, cb, isChecked);
        for (int resId: ratingCheckboxIds) {
            CheckBox cb = v.findViewById(resId);
            cbs.add(cb);
            cb.setOnCheckedChangeListener(ratingListener);
            // The tag is set after the add, so the stars get tags 1 to 5 in array order.
            cb.setTag(cbs.size());
        }
        cb_show_up.setOnCheckedChangeListener(((buttonView, isChecked) ->
                onConsentChanged(buttonView, isChecked)));
        btn.setEnabled(rating == -1 ? false : true);
        btn.setOnClickListener(view -> self.submit(edit, view));
        v.findViewById(R.id.dismiss).setOnClickListener((view) ->
                self.onDismissClick(view));
        return v;
    }

    private void onConsentChanged(CompoundButton buttonView, boolean isChecked) {
        contactConsent = isChecked;
    }

    private void onDismissClick(View __) {
        dismiss();
    }

    public void setListener(FeedbackListener listener) {
        this.listener = listener;
    }
}
