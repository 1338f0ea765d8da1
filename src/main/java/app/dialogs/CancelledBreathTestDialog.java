/*
 * Non-cancelable dialog shown when a breath test stops, in one of two modes fixed at construction.
 * In the too-short mode the primary button logs a suspected failure, closes and reports
 * onCancelled, while the secondary button switches the dialog to a retry screen; otherwise a
 * one-minute countdown starts at once and the secondary button cancels. When a countdown ends, the
 * primary button ends the test through the BreathTestCallback. Both cancel paths dismiss, hand a
 * result callback to BluetoothConnectionHandler and open MainActivity.
 */
package app.dialogs;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.prirovo.pressdemo.BluetoothUtilities.BluetoothConnectionHandler;
import com.prirovo.pressdemo.MainActivity;
import com.prirovo.pressdemo.R;

import app.charts.AnalyticsLogger;
import kotlin.Unit;

import java.util.Locale;

public class CancelledBreathTestDialog extends DialogFragment {
    /**
     * Null after a framework restore; every use checks for null first.
     */
    private BreathTestCallback listener;
    /**
     * Chooses the texts and button wiring in onCreateView, and whether finishing the test logs a
     * failure event.
     */
    private final boolean tooShort;

    /** Only the too-short dialog offers a retry or ending the test as it is. */
    public interface BreathTestCallback {
        void onFailed();
        default void onRetryRequested() {}
        default void onCancelled() {}
    }

    /** Used by the framework when it restores the dialog; the test's callback is gone then, so it closes. */
    public CancelledBreathTestDialog() {
        this(false, null);
    }

    public CancelledBreathTestDialog(boolean isTooShort, BreathTestCallback callback){
        tooShort = isTooShort;
        this.listener = callback;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        //Inflate the fragment.
        View rootView = inflater.inflate(R.layout.dialog_cancelled_breath_test, container, false);

        // Window features must be requested before content is set on the dialog, which is why this
        // runs while the view is still being built.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        TextView dialogTitle = rootView.findViewById(R.id.cancel_breath_dialog_title);
        TextView dialogBody = rootView.findViewById(R.id.cancel_breath_dialog_body);

        if (tooShort){
            dialogTitle.setText(R.string.dialog_breath_too_short_title);
            dialogBody.setText(R.string.dialog_breath_too_short);
        }

        Button okOrTimerBtn = rootView.findViewById(R.id.primary_button);
        TextView noOrCancelBtn = rootView.findViewById(R.id.secondary_button);

        // In too-short mode the countdown starts only once the user picks the secondary option.
        if (tooShort){
            okOrTimerBtn.setOnClickListener(v -> onRetryClicked(v));
            noOrCancelBtn.setOnClickListener(v -> switchToRetry(dialogTitle, dialogBody, okOrTimerBtn, noOrCancelBtn, v) );
        }
        else {
            startCountdown(okOrTimerBtn);
            noOrCancelBtn.setText(R.string.cancel);
            noOrCancelBtn.setOnClickListener(v -> onExitClicked(v));
        }

        return rootView;
    }

    private void onRetryClicked(View v){
        AnalyticsLogger.logEvent("suspected_failed_breath_test");
        dismiss();

        if (listener != null){
            listener.onCancelled();
        }

    }

    /**
     * Reuses the same views: the retry screen is this dialog with new texts, a countdown on the
     * left button and a Cancel link on the right, and the listener hears onRetryRequested.
     */
    private void switchToRetry(TextView title, TextView dialogBody, Button left, TextView right, View v){
        title.setText(R.string.dialog_new_breath_title);
        dialogBody.setText(R.string.dialog_new_breath_subtitle);

        startCountdown(left);
        setupCancelLink(right);

        if (listener != null){
            listener.onRetryRequested();
        }
    }

    private void onExitClicked(View v){
        // dismissAllowingStateLoss lets the dialog close even if the host's state has already been
        // saved.
        dismissAllowingStateLoss();
        BluetoothConnectionHandler.INSTANCE.setResultCallback(success -> onDisconnectResult(success));
        startActivity(new Intent(getActivity(), MainActivity.class));
    }

    private void onCancelClicked(View v){
        dismissAllowingStateLoss();
        BluetoothConnectionHandler.INSTANCE.setResultCallback(success -> onCancelResult(success));
        startActivity(new Intent(getActivity(), MainActivity.class));
    }

    private void setupCancelLink(TextView textView){
        textView.setText("Cancel");
        textView.setOnClickListener(v -> onCancelClicked(v) );
    }

    // Shows a one-minute countdown on the button before it can end the test.
    private void startCountdown(Button button){
        button.setOnClickListener(v -> {}); //Do nothing until the timer is done.

        // 60,000 ms in 1,000 ms steps. At 42,700 ms left, onTick computes 42 s and shows 00:42;
        // Locale.US keeps the digits in ASCII form.
        CountDownTimer cd = new CountDownTimer(1000*60, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                int remainingSeconds = (int) (millisUntilFinished / 1000);
                int displayMinutes = remainingSeconds / 60;
                int displaySeconds = remainingSeconds % 60;

                String message = String.format(Locale.US, "%02d:%02d", displayMinutes, displaySeconds);
                button.setText(message);
            }

            @Override
            public void onFinish() {
                button.setText(R.string.cancel_breath_dialog_btn);
                // Only now does the button get a real action.
                button.setOnClickListener(v -> finishTest(v));
            }

            private void finishTest(View v) {
                if (listener != null){
                    listener.onFailed();
                }
                // The failure event is logged only in too-short mode; the listener is told in both
                // modes.
                if (tooShort) {
                    AnalyticsLogger.logEvent("failed_breath_test");
                }
                dismiss();
            }
        };

        cd.start();
    }

    @Override
    public void setCancelable(boolean cancelable){
        // Whatever value callers pass, the dialog stays non-cancelable, so back presses and
        // outside taps cannot close it.
        super.setCancelable(false);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) dismiss();
    }

    /**
     * Result callbacks handed to BluetoothConnectionHandler; both ignore the result.
     */
    private static Unit onDisconnectResult(Boolean success){
        return null;
    }
    private static Unit onCancelResult(Boolean success) {
        return null;
    }
}
