/*
 * Plain holder for a period entry: uid, creation time, the time it pertains to, and an int
 * duration.
 */
package com.prirovo.pressdemo.DataTypes;

public class Period
{
    public int uid;
    public long created_on;
    public long pertains_to;
    public int duration;

    public Period(int uid, long created_on, long pertains_to, int duration)
    {
        this.uid = uid;
        this.created_on = created_on;
        this.pertains_to = pertains_to;
        this.duration = duration;
    }
}
