/*
 * Holds one sleep score for a user, with its creation time and the time it pertains to. A static
 * helper turns a score into a localized description by stepping down through whole-number
 * thresholds.
 */
package com.prirovo.pressdemo.DataTypes;

import com.prirovo.pressdemo.CustomApplication;
import com.prirovo.pressdemo.R;

public class SleepScore {
	public int uid;
    public long created_on;
    public long pertains_to;
    public float sleep_score;
	
	public SleepScore(
		int uid,
		long created_on,
		long pertains_to,
		float sleep_score
	) {
		this.uid = uid;
		this.created_on = created_on;
		this.pertains_to = pertains_to;
		this.sleep_score = sleep_score;
	}

    /**
     * Each branch picks the highest whole number not above the score: 9.5 gives the sleep_scale_9
     * text and 0.3 gives sleep_scale_0. Only exactly 10 reaches sleep_scale_10, so 10.5 also gives
     * sleep_scale_9. Negative scores and NaN fail every test and get the sleep_scale_5 text. Each
     * call reads the string through the application context.
     */
    public static String sleepScoreToText(float score) {
        if (score == 10) {
            return CustomApplication.getAppContext().getResources().getString(R.string.sleep_scale_10);
        } else if (score >= 9) {
            return CustomApplication.getAppContext().getResources().getString(R.string.sleep_scale_9);
        } else if (score >= 8) {
            return CustomApplication.getAppContext().getResources().getString(R.string.sleep_scale_8);
        } else if (score >= 7) {
            return CustomApplication.getAppContext().getResources().getString(R.string.sleep_scale_7);
        } else if (score >= 6) {
            return CustomApplication.getAppContext().getResources().getString(R.string.sleep_scale_6);
        } else if (score >= 5) {
            return CustomApplication.getAppContext().getResources().getString(R.string.sleep_scale_5);
        } else if (score >= 4) {
            return CustomApplication.getAppContext().getResources().getString(R.string.sleep_scale_4);
        } else if (score >= 3) {
            return CustomApplication.getAppContext().getResources().getString(R.string.sleep_scale_3);
        } else if (score >= 2) {
            return CustomApplication.getAppContext().getResources().getString(R.string.sleep_scale_2);
        } else if (score >= 1) {
            return CustomApplication.getAppContext().getResources().getString(R.string.sleep_scale_1);
        } else if (score >= 0) {
            return CustomApplication.getAppContext().getResources().getString(R.string.sleep_scale_0);
        } else {
            return CustomApplication.getAppContext().getResources().getString(R.string.sleep_scale_5);
        }
    }
}
