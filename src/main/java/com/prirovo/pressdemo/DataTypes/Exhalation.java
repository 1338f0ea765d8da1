/*
 * Holds one exhalation's user, session, device ids and timestamps, optionally with a duration and
 * f_score. The META_DATA constants take the values 1 through 4, split between the start and end of
 * the class.
 */
package com.prirovo.pressdemo.DataTypes;

public class Exhalation {

    public static final int META_DATA_DURATION = 1;
    public static final int META_DATA_F_SCORE = 2;

    public int uid;
    public long session_created_on;
    public long exhalation_created_on;
    public int seid;
    public int did;
    public float duration;
    public float f_score;

    public Exhalation(int uid, long session_created_on, long exhalation_created_on, int seid, int did, float duration, float f_score) {
        this.uid = uid;
        this.session_created_on = session_created_on;
        this.exhalation_created_on = exhalation_created_on;
        this.seid = seid;
        this.did = did;
        this.duration = duration;
        this.f_score = f_score;
    }

    /**
     * Leaves duration and f_score at their default 0.0f.
     */
    public Exhalation(int uid, long session_created_on, long exhalation_created_on, int seid, int did) {
        this.uid = uid;
        this.session_created_on = session_created_on;
        this.exhalation_created_on = exhalation_created_on;
        this.seid = seid;
        this.did = did;
    }

    public static final int META_DATA_F_SCORE_H2 = 3;
    public static final int META_DATA_F_SCORE_CH4 = 4;
}
