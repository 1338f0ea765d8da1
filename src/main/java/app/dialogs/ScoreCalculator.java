/*
 * Maps a score to a falling linear factor whose slope steepens from 50 on.
 */
package app.dialogs;

import androidx.fragment.app.DialogFragment;

public class ScoreCalculator extends DialogFragment {

    public static float computeScore(float score){
        float offset = 0.8f;
        float multiplier = 0.2f;
        float additive = 1;

        if(score >= 50){
            offset = 0.3f;
            multiplier = 0.5f;
            additive = 2;
        }

        // Both branches give 0.8 at 50; a score of 0 gives 1.0 and 100 gives 0.3.
        return offset + ((additive - (score/50))*multiplier);
    }
}
