/*
 * Carries an updated preference value val for upqid, keyed by answered_on_key, the only field with
 * a getter.
 */
package com.prirovo.pressdemo.DataTypes;

public class UpdateUserPref {
    int upqid;
    long answered_on_key;
    String val;

    public UpdateUserPref(int upqid, long on_key, String val){
        this.upqid = upqid;
        this.answered_on_key = on_key;
        this.val = val;
    }

    public long getAnswered_on_key() {
        return answered_on_key;
    }
}
