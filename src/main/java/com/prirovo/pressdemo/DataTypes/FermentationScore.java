/*
 * Holds the fermentation scores of one test: a combined score plus separate H2 and CH4 scores,
 * keyed by the test's creation time. The getters and setters simply read or replace each public
 * field. DailyCardFilter reads the combined fermentation_score directly when it averages a day's
 * scores or takes their min and max.
 */
package com.prirovo.pressdemo.DataTypes;

public class FermentationScore {
    /**
     * Set by the constructor and changeable through its setter. Nothing in this class checks it
     * against the scores.
     */
    public long test_created_on;
    public float fermentation_score;
    public float fermentation_score_h2;
    public float fermentation_score_ch4;

    public FermentationScore(long test_created_on, float fermentation_score, float fermentation_score_h2, float fermentation_score_ch4) {
        this.test_created_on = test_created_on;
        this.fermentation_score = fermentation_score;
        this.fermentation_score_h2 = fermentation_score_h2;
        this.fermentation_score_ch4 = fermentation_score_ch4;
    }

    public long getTest_created_on() {
        return test_created_on;
    }

    public void setTest_created_on(long test_created_on) {
        this.test_created_on = test_created_on;
    }

    public float getFermentation_score() {
        return fermentation_score;
    }

    public void setFermentation_score(float fermentation_score) {
        this.fermentation_score = fermentation_score;
    }

    public float getFermentation_score_h2() {
        return fermentation_score_h2;
    }

    public void setFermentation_score_h2(float fermentation_score_h2) {
        this.fermentation_score_h2 = fermentation_score_h2;
    }

    public float getFermentation_score_ch4() {
        return fermentation_score_ch4;
    }

    public void setFermentation_score_ch4(float fermentation_score_ch4) {
        this.fermentation_score_ch4 = fermentation_score_ch4;
    }
}
