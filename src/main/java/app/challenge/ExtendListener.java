/*
 * Handles the two answers to the dialog that offers to extend a challenge that has reached its
 * end. Cancelling finishes the current challenge through ChallengeHelper and reports true.
 * Confirming raises ChallengeHelper's shared extension count and reports false, so the challenge
 * keeps running.
 */
package app.challenge;

import android.os.Handler;
import android.util.Log;

import com.prirovo.pressdemo.DataTypes.Challenge;

import kotlin.Unit;

import kotlin.jvm.functions.Function2;

import app.charts.AnalyticsLogger;

import app.dialogs.ExtendChallengeDialog;

final class ExtendListener implements ExtendChallengeDialog.ExtendChallengeListener {
    final Function2<Boolean, Challenge, Unit> callback;

    @Override
    public void onCancelled() {
        callback.invoke(true, ChallengeHelper.INSTANCE.finishChallenge());
    }

    @SuppressWarnings("unchecked")
    ExtendListener(Function2<? super Boolean, ? super Challenge, Unit> callback) {
        this.callback = (Function2<Boolean, Challenge, Unit>) callback;
    }

    @Override
    public void onConfirmed() {
        final ChallengeHelper helper = ChallengeHelper.INSTANCE;
        // A count of 0 becomes 1, and any higher count becomes 2. For food id -7,
        // getChallengeEndTime adds 60 minutes per extension, so each confirmation moves the end
        // time one hour later.
        if (helper.getExtensionCount() >= 1) {
            AnalyticsLogger.logEvent("extended_inulin_challenge_5");
            Log.d("ChallengeHelper", "Inulin challenge extended to 5 hours.");
            helper.setExtensionCount(2);
        } else {
            AnalyticsLogger.logEvent("extended_inulin_challenge_4");
            Log.d("ChallengeHelper", "Inulin challenge extended to 4 hours.");
            helper.setExtensionCount(1);

            // show low fodmap meal dialog
            new Handler().postDelayed(helper::showLowFodmapMealDialog, 1500);
        }
        // Passing false with no challenge tells the caller that the challenge has not ended.
        callback.invoke(false, null);
    }
}
