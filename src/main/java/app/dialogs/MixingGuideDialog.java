/*
 * Shows a one-button prompt, built from a shared dialog layout, that introduces the mixing guide
 * for the current challenge and then reopens MainActivity, asking it to load the mixing guide
 * screen. onCreateView fills the body text from the challenge label and wires the continue button.
 * The click handler dismisses the dialog and sends an Intent whose extras name the target
 * fragment, the caller and a day offset from getDayOffset.
 */
package app.dialogs;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.DialogFragment;

import app.challenge.ChallengeHelper;

import com.prirovo.pressdemo.DataTypes.Challenge;
import com.prirovo.pressdemo.MainActivity;
import com.prirovo.pressdemo.R;

import org.joda.time.DateTime;
import org.joda.time.Days;

public class MixingGuideDialog extends DialogFragment {

    public static MixingGuideDialog newInstance(){
        return new MixingGuideDialog();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Remove the title and the default background from the dialog fragment
        if (getDialog() != null && getDialog().getWindow() != null) {
            // Asking for no title has to happen before the window's content is set, so it is done
            // here at view creation.
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }

        // Throws if the fragment has no host activity or if the host is not a MainActivity.
        MainActivity mainActivity = (MainActivity) requireActivity();

        // Inflate the dialog layout
        View view = inflater.inflate(R.layout.dialog_template, container, false);

        // Get references to the dialog's views
        TextView titleText = view.findViewById(R.id.dialog_title);
        AppCompatButton positiveButton = view.findViewById(R.id.dialog_button_positive);
        AppCompatButton negativeButton = view.findViewById(R.id.dialog_button_negative);
        TextView bodyText = view.findViewById(R.id.dialog_text);
        ImageView dialogImage = view.findViewById(R.id.dialog_image);

        // Initialize the dialog's displays
        titleText.setVisibility(View.GONE);

        Challenge challenge = ChallengeHelper.INSTANCE.getChallenge();
        // With no current challenge the label falls back to an empty string, so the message is
        // still formatted.
        String lowerLabel = challenge != null ? challenge.label : "";
        String preMixingGuideMsg = String.format(getResources().getString(R.string.pre_mixing_guide_dialog), lowerLabel.toLowerCase());

        bodyText.setText(preMixingGuideMsg);

        positiveButton.setText(R.string.button_continue);
        negativeButton.setVisibility(View.GONE);
        dialogImage.setVisibility(View.GONE);

        positiveButton.setOnClickListener(this::onContinueClicked);

        return view;
    }

    private int getDayOffset() {
        DateTime today = DateTime.now();
        // Both ends come from the current clock, so the count is zero unless midnight falls
        // between the two reads.
        Days days = Days.daysBetween(new DateTime(System.currentTimeMillis()).withTimeAtStartOfDay(), today.withTimeAtStartOfDay());
        int dayOffset = days.getDays();
        return dayOffset;
    }

    private void onContinueClicked(View view) {
        dismiss();

        // Done with mixing guide dialog. User clicked continue, then go to MixingGuideFragment
        Intent intent = new Intent(getActivity(), MainActivity.class);
        // The receiver matches these extras by their exact key strings, spaces included.
        intent.putExtra("frag to load", "MixingGuideFragment");
        intent.putExtra("Previous destination", "MainActivity");
        intent.putExtra("frag day offset", getDayOffset()); // give the current day offset
        startActivity(intent);
    }
}
