/*
 * Computes a challenge score from a list of tests. If any test has a positive H2 or CH4 reading,
 * the score comes from the gas rises and cr_method is 1. Otherwise it comes from the rise in
 * f_score and cr_method is 0. getRiseGas then turns the stored gas rises into per-gas yes/no
 * flags.
 */
package com.prirovo.pressdemo.DataTypes;

import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

public class ChallengeResult {
    public int uid;
    public long challenge_created_on;
    public float result;
    public float rise_h2_ppm;
    public float rise_ch4_ppm;
    public float cr_method;
    public boolean can_recalculate = false;


    public ChallengeResult (int uid, long challenge_created_on, float result, float rise_h2_ppm, float rise_ch4_ppm, int cr_method){
        this.uid = uid;
        this.challenge_created_on = challenge_created_on;
        this.result = result;
        this.rise_h2_ppm = rise_h2_ppm;
        this.rise_ch4_ppm = rise_ch4_ppm;
        this.cr_method = cr_method;
    }

    public ChallengeResult (int uid, long challenge_created_on, List<Test> tests){
        this.uid = uid;
        this.challenge_created_on = challenge_created_on;
        calculateResult(tests);
    }

    /**
     * Finds the peak, scanning from the end with a strict greater-than so ties keep the latest
     * index, then the lowest value before that peak, and returns their gap. Example: [5, 3, 10, 8]
     * gives peak 10 at index 2 and minimum 3 among [5, 3], so 7. A peak at index 0 gives 0, values
     * after the peak are ignored, and an empty list gives 0.
     */
    public float calculateDiff (List<Float> values){
        if (values.size() == 0)
            return 0;

        int maxIndex = values.size()-1;
        float max = values.get(values.size()-1);

        for (int i =values.size()-1; i>=0; i--)
            if (values.get(i) > max) {
                max = values.get(i);
                maxIndex = i;
            }
        float min = max;

        for (int i =maxIndex-1; i>=0; i--)
            if (values.get(i) < min)
                min = values.get(i);

        return max - min;
    }

    public void calculateResult (List<Test> tests){
        List<Float> ch4_values = new ArrayList<>();
        List<Float> h2_values = new ArrayList<>();
        List<Float> x_values = new ArrayList<>();

        // With no tests, the result and both rises are -1 and the method is 0.
        if (tests.size() == 0){
           result = -1;
           cr_method = 0;
           rise_h2_ppm = -1;
           rise_ch4_ppm = -1;
           return;
        }

        boolean set_cot = false;
        boolean set_ht = false;

        for (Test t : tests) {
            h2_values.add((float) t.h2_ppm);
            ch4_values.add((float) t.ch4_ppm);
            x_values.add(t.f_score);
            // Only strictly positive readings set the flags, so all-zero gas readings fall back to
            // the score path.
            if (t.h2_ppm > 0)
                set_ht = true;
            if (t.ch4_ppm > 0)
                set_cot = true;
        }

        if (set_ht || set_cot) {// gas readings present: result from the H2 and CH4 rises
            rise_h2_ppm = calculateDiff(h2_values);
            rise_ch4_ppm = calculateDiff(ch4_values);
            // H2 rise is weighted by 2 and CH4 rise by 4; the larger wins and is capped at 100.
            // Example: H2 rise 30 gives 60 and CH4 rise 20 gives 80, so the result is 80.
            result = Math.min(100, Math.max(rise_h2_ppm * 2, rise_ch4_ppm * 4));
            cr_method = 1;
        } else { // no gas readings: result from the fermentation scores
            result = calculateDiff(x_values);
            rise_h2_ppm = -1;
            rise_ch4_ppm = -1;
            cr_method = 0;
        }


    }

    /**
     * When cr_method is below 1, both flags stay null. Otherwise, with ht set, H2 counts as risen
     * above 20 and, if cot is also set, CH4 above 10. With ht false, the H2 flag and any requested
     * CH4 flag are false whatever the stored rises. The CH4 flag stays null whenever cot is false.
     * Example: rise_h2_ppm 25 with ht set gives true.
     */
    public Pair<Boolean, Boolean> getRiseGas (boolean cot, boolean ht){
        Boolean h2_rise = null;
        Boolean ch4_rise = null;

        if (cr_method >= 1) {
            if (ht) {
                h2_rise = rise_h2_ppm > 20;
                if (cot)
                    ch4_rise = rise_ch4_ppm > 10;
            } else {
                h2_rise = false;
                if (cot)
                    ch4_rise = false;
            }
        }
        return new Pair<>(h2_rise, ch4_rise);
    }
}
