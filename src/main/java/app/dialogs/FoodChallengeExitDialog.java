/*
 * Shows a dialog that either confirms leaving the running food challenge or, when built with a
 * challenge, reports that its time is up and offers a single button. Whether a challenge field is
 * set is the only switch. newInstanceWithChallenge sets it, onSaveInstanceState and onCreateView
 * carry it across re-creation, and onCreateView derives timesUp from it for both the texts and the
 * click handler. On time-up the button opens a sugar chart for that challenge. Otherwise it
 * cancels breath notifications, enables Bluetooth auto-off, finishes the challenge, logs an
 * analytics event and tells MainActivity the challenge was exited.
 */
package app.dialogs;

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

import com.prirovo.pressdemo.BluetoothUtilities.BluetoothConnectionHandler;
import com.prirovo.pressdemo.DataTypes.Challenge;
import com.prirovo.pressdemo.MainActivity;
import com.prirovo.pressdemo.R;

import app.charts.AnalyticsLogger;
import app.challenge.ChallengeHelper;
import app.database.NotificationAdapter;
import app.fragments.SugarChartFragment;

import kotlin.Unit;

public class FoodChallengeExitDialog extends DialogFragment {
    /**
     * Null for the plain exit confirmation. After re-creation it is restored from the saved bundle
     * under the key "challenge".
     */
    private Challenge challenge = null;

    private void onExitClick(boolean timesUp, View v) {
        // requireActivity throws if the fragment is detached, and the cast throws unless the host
        // is a MainActivity.
        MainActivity activity = (MainActivity) requireActivity();

        if (timesUp) {
            if (challenge != null)
            {
                // Passes the challenge's label and creation time, plus ChallengeHelper's current
                // duration in minutes, to the chart fragment.
                activity.onFragmentResult(SugarChartFragment.newInstance(challenge.label, challenge.challenge_created_on , ChallengeHelper.INSTANCE.getDurationMinutes(), false),
                        "SugarChartFragment", true);
            }
        } else {
            // Cleanup runs in order: notifications, then Bluetooth, then finishChallenge.
            // MainActivity is told only after that, so by the time it handles the exit the
            // challenge is already finished.
            NotificationAdapter adapter = new NotificationAdapter();
            adapter.cancelAllBreathNotifications(activity);

            // enableAutoOff takes a callback that returns Kotlin's Unit; onBluetoothResult
            // satisfies that signature and ignores the Boolean result.
            BluetoothConnectionHandler.INSTANCE.enableAutoOff(success -> onBluetoothResult(success));

            ChallengeHelper.INSTANCE.finishChallenge();

            AnalyticsLogger.logEvent("exited_challenge");

            activity.onChallengeExited();
        }
    }

    private void onStayClick(View v) {
        dismiss();
    }

    public static FoodChallengeExitDialog newInstance() {
        return new FoodChallengeExitDialog();
    }

    /**
     * Saves the challenge, possibly null, so a re-created dialog keeps the same mode.
     * putParcelable requires Challenge to be Parcelable.
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("challenge", challenge);
    }

    /**
     * Building through this factory is what puts the dialog in time-up mode; newInstance leaves
     * the challenge null and gives the confirmation.
     */
    public static FoodChallengeExitDialog newInstanceWithChallenge(Challenge challenge) {
        FoodChallengeExitDialog result = new FoodChallengeExitDialog();
        result.challenge = challenge;
        return result;
    }

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }
        // Restored before timesUp is computed below. A saved null comes back as null and keeps the
        // confirmation mode.
        if (savedInstanceState != null) challenge = savedInstanceState.getParcelable("challenge");

        View v = inflater.inflate(R.layout.dialog_template, container, false);

        TextView title = v.findViewById(R.id.dialog_title);
        AppCompatButton    positive = v.findViewById(R.id.dialog_button_positive);
        AppCompatButton    negative = v.findViewById(R.id.dialog_button_negative);
        TextView text = v.findViewById(R.id.dialog_text);
        ImageView image = v.findViewById(R.id.dialog_image);

        // A challenge is only passed in when its time has run out
        boolean timesUp = challenge != null;

        title.setText(timesUp ? R.string.food_challenge_exit_times_up_title : R.string.food_challenge_exit);

        text.setText(timesUp ? R.string.food_challenge_exit_times_up_text : R.string.food_challenge_exit_confirm);

        positive.setText(timesUp ? R.string.food_challenge_exit_times_up_button : R.string.food_challenge_exit_yes);
        negative.setText(R.string.food_challenge_exit_no);
        // In time-up mode only the positive button remains, so the user cannot choose to stay in
        // the challenge.
        negative.setVisibility(timesUp ? View.GONE : View.VISIBLE);

        image.setVisibility(View.GONE);

        // The lambda captures timesUp, so the handler follows the mode computed when the view was
        // created.
        positive.setOnClickListener((view) -> onExitClick(timesUp, view));
        negative.setOnClickListener(this::onStayClick);

        return v;
    }

    private static Unit onBluetoothResult(Boolean success) {
        return null;
    }
}
