/*
 * Tells the user about the baseline test before a challenge starts. The message depends on whether
 * the challenge is custom or FODMAP and on whether a practice test exists. If the sensor has
 * rested longer than the required limit, OK starts the challenge right away. Otherwise the button
 * counts down the remaining rest and the text shows the clock time when the rest ends; when the
 * countdown finishes, the original text and OK button return. Starting hands the challenge to
 * ChallengeHelper, dismisses the dialog and sends MainActivity to its home view.
 */
package app.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.DialogFragment;

import com.prirovo.pressdemo.AppUtils;
import com.prirovo.pressdemo.AppSettings;
import com.prirovo.pressdemo.DataTypes.Challenge;
import com.prirovo.pressdemo.MainActivity;
import com.prirovo.pressdemo.R;
import app.challenge.ChallengeHelper;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class PreBaselineDialog extends DialogFragment {
    private MainActivity mainActivity;
    /**
     * Null only when the fragment is built by the no-arg constructor. The dialog then dismisses
     * itself in onCreateView without showing anything.
     */
    private final Challenge challenge;

    public PreBaselineDialog() {
        this.challenge = null;
    }

    public PreBaselineDialog(Challenge challenge) {
        this.challenge = challenge;
    }


    @Override // androidx.fragment.app.Fragment
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override // androidx.fragment.app.Fragment
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView title;
        TextView text;
        AppCompatButton negative;
        AppCompatButton positive;
        DateFormat format;
        String restEndTime;
        String remainingTimeStr;
        long limit;
        long restTime;
        View root;
        ImageView image;
        // Returning before any view work keeps a null challenge from reaching the label and
        // isCustom calls below.
        if (challenge == null) {
            dismiss();
            return null;
        }
        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }
        // The cast requires a MainActivity host. The field is used later for the 24-hour check and
        // in startChallenge.
        mainActivity = (MainActivity) getActivity();
        root = inflater.inflate(R.layout.dialog_template, container, false);


        title = root.findViewById(R.id.dialog_title);
        positive = root.findViewById(R.id.dialog_button_positive);
        negative = root.findViewById(R.id.dialog_button_negative);
        text = root.findViewById(R.id.dialog_text);
        image = root.findViewById(R.id.dialog_image);


        boolean hasPracticeTest = AppUtils.hasPracticeTest();
        int stringId;
        if (challenge.isCustom()) {
            stringId = hasPracticeTest ? R.string.pre_baseline_dialog_custom_challenge_with_practice :
                    R.string.pre_baseline_dialog_custom_challenge;
        } else {
            stringId = hasPracticeTest ? R.string.pre_baseline_dialog_fodmap_challenge_with_practice :
                    R.string.pre_baseline_dialog_fodmap_challenge;
        }
        title.setVisibility(View.GONE);
        // The chosen string takes the lowercased challenge label as its format argument.
        text.setText(String.format(getString(stringId), challenge.label.toLowerCase()));
        positive.setText(R.string.button_OK);
        negative.setVisibility(View.GONE);
        image.setVisibility(View.GONE);


        // required sensor rest in seconds
        limit = AppSettings.isShortRestMode() ? 60 : AppSettings.needsLongRest() ? 900 : 300;
        // The comparison is in seconds against the limit: 60 in short-rest mode, otherwise 900
        // when a long rest is needed, else 300.
        long restedSeconds = AppUtils.getSensorRestSeconds();

        // Worked example: a limit of 300 with 180 seconds rested takes the countdown path.
        // restTime is then 120000 ms, the button first shows "02:00", and the end time is two
        // minutes from now.
        if (restedSeconds > limit) {
            positive.setOnClickListener(v -> startChallenge(v));
        } else {
            // start Timer Now

            boolean can24HourTime = android.text.format.DateFormat.is24HourFormat(mainActivity.getApplicationContext());
            // Locale.US fixes the digits and the AM/PM marker, while the 24-hour choice follows
            // the device setting.
            if (can24HourTime) {
                format = new SimpleDateFormat("HH:mm", Locale.US);
            } else {
                format = new SimpleDateFormat("h:mm aa", Locale.US);
            }

            restTime = (limit - restedSeconds) * 1000;

            // Minutes and seconds of the remaining rest. The longest wait, 900 seconds, shows as
            // 15:00.
            remainingTimeStr = String.format(Locale.US, "%02d:%02d",
                    (int) (restTime / 1000) / 60,
                    (int) (restTime / 1000) % 60);

            Long restEndMillis = System.currentTimeMillis() + restTime;
            restEndTime = format.format(new Date(restEndMillis));

            String message = getString(R.string.pre_baseline_dialog_sensor_rest);

            text.setText(String.format(message, restEndTime));
            positive.setText(remainingTimeStr);


            //countdown timer on the positive button
            new CountDownTimer(restTime, 1000) {
                @Override // android.os.CountDownTimer
                public void onTick(long millisUntilFinished) {
                    String remainingTimeStr = String.format(Locale.US, "%02d:%02d",
                            (int) (millisUntilFinished / 1000) / 60,
                            (int) (millisUntilFinished / 1000) % 60);

                    positive.setText(remainingTimeStr);
                }

                @Override // android.os.CountDownTimer
                public void onFinish() {
                    // getString fails once the fragment is detached, for example after the dialog
                    // is closed during the countdown. That failure is caught and only logged.
                    try {
                        text.setText(String.format(getString(stringId), challenge.label.toLowerCase()));
                        positive.setText(R.string.button_OK);


                        positive.setOnClickListener(v -> startChallengeNow(v));


                    } catch (Exception e) {
                        Log.d("TAG", "Dialog no longer attached");
                    }

                }

                // A named method on the timer, used by the listener in onFinish, that forwards to
                // the dialog's startChallenge.
                private void startChallengeNow(View view) {
                    startChallenge(view);
                }
            }.start();
        }


        return root;
    }

    /**
     * Relies on mainActivity having been set in onCreateView. The other start arguments are passed
     * as null.
     */
    private void startChallenge( View view) {
        ChallengeHelper.INSTANCE.startChallenge(challenge, null,
                null, null, mainActivity);
        // The running challenge is followed on the Today tab's top card.
        dismiss();
        mainActivity.showHome();

    }
}
