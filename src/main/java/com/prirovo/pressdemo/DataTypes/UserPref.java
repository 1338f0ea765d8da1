/*
 * Holds one stored preference answer; the constructor takes uid as an int and widens it into the
 * long field.
 */
package com.prirovo.pressdemo.DataTypes;

public class UserPref {
    public int upqid;
    public long uid;
    public long answered_on;
    public String val;

    public UserPref(int upqid, int uid, long answered_on, String val){
        this.upqid = upqid;
        this.uid = uid;
        this.answered_on = answered_on;
        this.val = val;
    }
}
