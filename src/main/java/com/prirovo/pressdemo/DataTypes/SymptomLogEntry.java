/*
 * Holds one symptom log row as public fields: the uid, when it was logged, the time it pertains
 * to, which symptom label it scores, and the score.
 */
package com.prirovo.pressdemo.DataTypes;

public class SymptomLogEntry {
    public int uid;
    public long created_on;
    public long pertains_to;
    public long symptom_label_created_on;
    public float symptom_score;

    public SymptomLogEntry(int uid, long created_on, long pertains_to, long symptom_label_created_on, float symptom_score){
        this.uid = uid;
        this.created_on = created_on;
        this.pertains_to = pertains_to;
        this.symptom_label_created_on = symptom_label_created_on;
        this.symptom_score = symptom_score;
    }
}
