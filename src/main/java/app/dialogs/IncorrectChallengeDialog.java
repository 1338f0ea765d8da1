/*
 * Tells the user a challenge is already in progress and offers two buttons. OK just closes the
 * dialog. The other button opens a reschedule screen for the held challenge. The challenge arrives
 * through the constructor, is written to the saved state, and is read back in onCreateView.
 * onAttach keeps the hosting activity so the reschedule button can ask it to show a
 * ScheduleFodmapFragment.
 */
package app.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.DialogFragment;

import com.prirovo.pressdemo.DataTypes.Challenge;
import com.prirovo.pressdemo.MainActivity;
import com.prirovo.pressdemo.R;

import app.fragments.ScheduleFodmapFragment;

public class IncorrectChallengeDialog extends DialogFragment {

    /**
     * Passed on to the reschedule screen; written into the saved state as a Parcelable.
     */
    Challenge challenge;

    /** Used by the framework when it restores the dialog; the challenge comes back from the saved state. */
    public IncorrectChallengeDialog() {}

    public IncorrectChallengeDialog(Challenge challenge) {
        this.challenge = challenge;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved on every state save, so a recreated dialog, which starts with a null challenge,
        // gets it back.
        outState.putParcelable("challenge", challenge);
    }

    @Nullable
    @org.jetbrains.annotations.Nullable
    @Override
    public View onCreateView(@NonNull @org.jetbrains.annotations.NotNull LayoutInflater inflater, @Nullable @org.jetbrains.annotations.Nullable ViewGroup container, @Nullable @org.jetbrains.annotations.Nullable Bundle savedInstanceState) {
        if (getDialog() != null) {
            if (getDialog().getWindow() != null) {
                getDialog().getWindow().requestFeature(STYLE_NO_TITLE);
                getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            }
        }
        // Restored only when saved state exists; a fresh instance keeps the value from its
        // constructor.
        if (savedInstanceState != null) challenge = savedInstanceState.getParcelable("challenge");
        View view = inflater.inflate(R.layout.dialog_template, container, false);

        TextView titleText = view.findViewById(R.id.dialog_title);
        AppCompatButton positiveButton = view.findViewById(R.id.dialog_button_positive);
        AppCompatButton negativeButton = view.findViewById(R.id.dialog_button_negative);
        TextView bodyText = view.findViewById(R.id.dialog_text);
        ImageView imageView = view.findViewById(R.id.dialog_image);

        titleText.setText(R.string.dialog_incorrect_challenge_inprog);
        // The shared template's body text and image are not used by this dialog and are hidden.
        bodyText.setVisibility(View.GONE);
        positiveButton.setText(R.string.button_OK);
        negativeButton.setText(R.string.dialog_incorrect_challenge_inprog_later);
        imageView.setVisibility(View.GONE);

        positiveButton.setOnClickListener(this::onOkClicked);
        negativeButton.setOnClickListener(this::onRescheduleClicked);

        return view;
    }

    private MainActivity mainActivity;

    @Override
    public void onAttach(@NonNull @org.jetbrains.annotations.NotNull Context context) {
        super.onAttach(context);
        // The cast assumes the host is MainActivity; any other host makes attaching throw
        // ClassCastException.
        mainActivity = (MainActivity) getActivity();
    }

    private void onOkClicked(View view) {
        dismiss();
    }

    private void onRescheduleClicked(View view) {
        // Requests the reschedule screen from the host activity, then closes this dialog.
        mainActivity.showFragment(ScheduleFodmapFragment.newInstance(challenge, "RescheduleFragment"),"RescheduleFragment", true);
        dismiss();
    }
}
