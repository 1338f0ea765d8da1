/*
 * Shows a one-button follow-up dialog that marks ChallengeHelper's high-baseline check as passed
 * and then sends the user on to the symptom log, the mixing guide for the current challenge's
 * food, or the main screen. onCreateView reads the current challenge from the ChallengeHelper
 * singleton and fills the shared dialog_template layout. It then binds the one visible button to
 * one of the private navigation methods, chosen by challenge.isCustom() and
 * AppSettings.isPatientMode(). Each navigation method calls dismiss() before it starts the next
 * screen.
 */
package app.dialogs;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.DialogFragment;

import com.prirovo.pressdemo.AppSettings;
import com.prirovo.pressdemo.DataTypes.Challenge;
import com.prirovo.pressdemo.MainActivity;
import com.prirovo.pressdemo.R;

import app.challenge.ChallengeHelper;
import app.fragments.FragmentCallback;
import app.fragments.MixingGuideFragment;

public class ExhalationEndDialog extends DialogFragment {

    /**
     * Stores 1 under the "Returned from Symptom Log so do not reload." preference key, then
     * restarts MainActivity with three extras: SymptomLogFragment as the fragment to load,
     * BreathActivity as the previous destination, and a day offset of 0. apply() updates the
     * in-memory preferences at once and writes to disk in the background, so the flag is readable
     * as soon as MainActivity starts.
     */
    private void openSymptomLog(SharedPreferences sp, Activity activity, View v) {
        dismiss();
        sp.edit().putInt("Returned from Symptom Log so do not reload.", 1).apply();
        Intent intent = new Intent(activity, MainActivity.class);
        intent.putExtra("frag to load", "SymptomLogFragment");
        intent.putExtra("Previous destination", "BreathActivity");
        intent.putExtra("frag day offset", 0);
        startActivity(intent);
    }
    /**
     * Hands a MixingGuideFragment built from the challenge's food_id to the host through
     * FragmentCallback. The cast throws ClassCastException if the host activity does not implement
     * that interface.
     */
    private void openMixingGuide(Challenge challenge, Activity activity, View v) {
        dismiss();
        MixingGuideFragment fragment=MixingGuideFragment.newInstance(challenge.food_id);
        ((FragmentCallback)activity).onFragmentResult(fragment,"MixingGuideFragment",true);
    }

    /**
     * Reached for custom challenges in patient mode; it performs the same steps as openSymptomLog,
     * with the same preference flag and the same three extras.
     */
    private void openSymptomLogCustom(SharedPreferences sp, Activity activity, View v) {
        dismiss();
        sp.edit().putInt("Returned from Symptom Log so do not reload.", 1).apply();
        Intent intent = new Intent(activity, MainActivity.class);
        intent.putExtra("frag to load", "SymptomLogFragment");
        intent.putExtra("Previous destination", "BreathActivity");
        intent.putExtra("frag day offset", 0);
        startActivity(intent);

    }

    /**
     * Starts MainActivity with a plain intent and no extras; reached only for custom challenges
     * outside patient mode.
     */
    private void goToMain(Activity activity, View v) {
        dismiss();
        startActivity(new Intent(activity, MainActivity.class));
    }

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        // FEATURE_NO_TITLE must be requested before the dialog sets its content view, which
        // happens after onCreateView returns. The transparent window background lets the
        // template's own shape show.
        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }

        // Captured once here and used later by the click lambdas.
        Activity activity = getActivity();

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);

        ChallengeHelper challengeHelper = ChallengeHelper.INSTANCE;
        // getChallenge may return null; that case is handled only after inflation, so onCreateView
        // still has a view to return.
        Challenge challenge = challengeHelper.getChallenge();

        View v = inflater.inflate(R.layout.dialog_template, container, false);

        TextView title = v.findViewById(R.id.dialog_title);
        AppCompatButton    positive = v.findViewById(R.id.dialog_button_positive);
        AppCompatButton    negative = v.findViewById(R.id.dialog_button_negative);
        TextView text = v.findViewById(R.id.dialog_text);
        ImageView desc_image = v.findViewById(R.id.dialog_image);

        // Only the text and the positive button are used; the title, image and negative button are
        // hidden in every branch.
        title.setVisibility(View.GONE);
        negative.setVisibility(View.GONE);
        desc_image.setVisibility(View.GONE);

        // With no current challenge the dialog dismisses itself at once and returns the bare
        // template. No button action is bound, and the high-baseline flag is left unchanged.
        if (challenge == null) {
            dismiss();
            return v;
        }

        // Set as soon as the view is built, before any button is tapped, so the flag is recorded
        // however the dialog is closed.
        challengeHelper.setPassedHighBaselineCheck(true);

        // Four outcomes: a built-in challenge goes to the symptom log in patient mode and to the
        // mixing guide otherwise; a custom challenge goes to the symptom log in patient mode and
        // otherwise shows its label with a Done button leading to the main screen.
        if (!challenge.isCustom()) {
            if (AppSettings.isPatientMode()) {
                text.setText(R.string.exhalation_end_dialog_patient);
                positive.setText(R.string.exhalationEndContinue);
                positive.setOnClickListener((view) -> openSymptomLog(sp, activity, view));
            } else {
                text.setText(R.string.exhalationEndFodmapBaseline);
                positive.setText(R.string.exhalationEndContinue);
                positive.setOnClickListener((view) -> openMixingGuide(challenge, activity, view));
            }
        } else {
            if(AppSettings.isPatientMode()) {
                text.setText(R.string.exhalation_end_dialog_patient);
                positive.setText(R.string.exhalationEndContinue);
                positive.setOnClickListener((view) -> openSymptomLogCustom(sp, activity, view));
            } else {
                String foodName = challenge.label;
                // String.format inserts challenge.label into the format specifier of the
                // exhalationEndCustomFoodBaseline resource.
                String customText =
                        String.format(getResources().getString(R.string.exhalationEndCustomFoodBaseline), foodName);
                text.setText(customText);
                positive.setText(R.string.exhalationEndDone);
                positive.setOnClickListener((view) -> goToMain(activity, view));
            }
        }

        negative.setOnClickListener(this::onDismissClick);

        return v;
    }

    private void onDismissClick(View v) {
        dismiss();
    }

    /**
     * Takes no arguments; the dialog reads all its data from ChallengeHelper and AppSettings when
     * its view is created.
     */
    public static ExhalationEndDialog newInstance() {
        return new ExhalationEndDialog();
    }
}
