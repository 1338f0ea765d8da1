/*
 * Holds one stress score for a user, with its creation time and the time it pertains to. A static
 * helper turns a score into a localized description by stepping down through whole-number
 * thresholds.
 */
package com.prirovo.pressdemo.DataTypes;

import com.prirovo.pressdemo.CustomApplication;
import com.prirovo.pressdemo.R;

public class StressScore {
	public int uid;
    public long created_on;
    public long pertains_to;
    public float stress_score;
	
	public StressScore(
		int uid,
		long created_on,
		long pertains_to,
		float stress_score
	) {
		this.uid = uid;
		this.created_on = created_on;
		this.pertains_to = pertains_to;
		this.stress_score = stress_score;
	}

    /**
     * Each branch picks the highest whole number not above the score: 7.9 gives the stress_scale_7
     * text and 0.5 gives stress_scale_0. Only exactly 10 reaches stress_scale_10, so 12 falls into
     * the stress_scale_9 branch. Negative scores and NaN fail every comparison and get the
     * stress_scale_5 text.
     */
    public static String stressScoreToText(float score) {
        if (score == 10) {
            return CustomApplication.getAppContext().getResources().getString(R.string.stress_scale_10);
        } else if (score >= 9) {
            return CustomApplication.getAppContext().getResources().getString(R.string.stress_scale_9);
        } else if (score >= 8) {
            return CustomApplication.getAppContext().getResources().getString(R.string.stress_scale_8);
        } else if (score >= 7) {
            return CustomApplication.getAppContext().getResources().getString(R.string.stress_scale_7);
        } else if (score >= 6) {
            return CustomApplication.getAppContext().getResources().getString(R.string.stress_scale_6);
        } else if (score >= 5) {
            return CustomApplication.getAppContext().getResources().getString(R.string.stress_scale_5);
        } else if (score >= 4) {
            return CustomApplication.getAppContext().getResources().getString(R.string.stress_scale_4);
        } else if (score >= 3) {
            return CustomApplication.getAppContext().getResources().getString(R.string.stress_scale_3);
        } else if (score >= 2) {
            return CustomApplication.getAppContext().getResources().getString(R.string.stress_scale_2);
        } else if (score >= 1) {
            return CustomApplication.getAppContext().getResources().getString(R.string.stress_scale_1);
        } else if (score >= 0) {
            return CustomApplication.getAppContext().getResources().getString(R.string.stress_scale_0);
        } else {
            return CustomApplication.getAppContext().getResources().getString(R.string.stress_scale_5);
        }
    }
}
