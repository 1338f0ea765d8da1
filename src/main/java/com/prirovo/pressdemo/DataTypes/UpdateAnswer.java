/*
 * Carries an updated answer for qid, keyed by answered_on_key; the fields are package-private and
 * only the key has a getter.
 */
package com.prirovo.pressdemo.DataTypes;

public class UpdateAnswer {
    int qid;
    long answered_on_key;
    String answer;

    public UpdateAnswer(int qid, long on_key, String answer){
        this.qid = qid;
        this.answered_on_key = on_key;
        this.answer = answer;
    }

    public long getAnswered_on_key() {
        return answered_on_key;
    }
}
