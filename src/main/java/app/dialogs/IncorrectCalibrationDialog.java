/*
 * Shows a two-button dialog about an invalid score, offering to contact support now or to continue
 * later. The host activity is captured in onAttach and used by both click handlers after they
 * dismiss the dialog. The contact path records an "invalid_score" session event carrying the
 * device id through CrispChatHelper, then restarts MainActivity with a special action. The later
 * path only restarts MainActivity.
 */
package app.dialogs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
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
import com.prirovo.pressdemo.MainActivity;
import com.prirovo.pressdemo.R;

import app.charts.CrispChatHelper;

import im.crisp.client.data.SessionEvent;

public class IncorrectCalibrationDialog extends DialogFragment {
    /**
     * Captured once in onAttach. Both click handlers call dismiss() and then use this field to
     * send the event and start MainActivity.
     */
    private Activity activity;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        activity = getActivity();
    }

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }

        View v = inflater.inflate(R.layout.dialog_template, container, false);

        TextView title = v.findViewById(R.id.dialog_title);
        AppCompatButton    positive = v.findViewById(R.id.dialog_button_positive);
        AppCompatButton    negative = v.findViewById(R.id.dialog_button_negative);
        TextView text = v.findViewById(R.id.dialog_text);
        ImageView image = v.findViewById(R.id.dialog_image);

        // The title and image are hidden; only the text and both buttons are shown.
        title.setVisibility(View.GONE);

        text.setText(R.string.dialog_incorrect_calibration_text);

        positive.setText(R.string.dialog_incorrect_calibration_contact);
        negative.setText(R.string.dialog_incorrect_calibration_later);

        positive.setOnClickListener(this::onContactClick);
        negative.setOnClickListener(this::onLaterClick);

        image.setVisibility(View.GONE);

        return v;
    }

    private void onContactClick(View v) {
        // Order: dismiss, send the session event, then start MainActivity with
        // FLAG_ACTIVITY_NO_ANIMATION, so the switch has no transition animation.
        dismiss();

        // The event is orange and named invalid_score; it carries AppSettings' device id as an int
        // under the key "did".
        SessionEvent event = new SessionEvent("invalid_score", SessionEvent.Color.ORANGE);
        event.setInt("did",AppSettings.getDeviceId());
        CrispChatHelper.INSTANCE.sendSessionEvent(activity,event);

        // MainActivity opens the support chat when started with this action
        Intent intent = new Intent(activity, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.setAction("action open crisp");

        activity.startActivity(intent);
    }

    private void onLaterClick(View v) {
        dismiss();

        // Uses a plain intent with no action, so MainActivity starts without the special action.
        startActivity(new Intent(activity, MainActivity.class));
    }

    /**
     * Takes no arguments; everything the dialog shows comes from string resources, and the contact
     * path reads the device id from AppSettings.
     */
    public static IncorrectCalibrationDialog newInstance() {
        return new IncorrectCalibrationDialog();
    }
}
