/*
 * Holds progress through a plan: start and last-active times, progress, stage and day counts, and
 * a completion fraction. uid is stored as a long but the constructor takes an int, which Java
 * widens. The accessors named Last_active_on read and write the active_on field.
 */
package com.prirovo.pressdemo.DataTypes;

public class PlanProgress
{
    public long uid;
    public long started_on;
    public long active_on;
    public int progress_count;
    public int stage_count;
    public int day_count;
    public float perc_comp;

    public PlanProgress(int uid, long started_on, long active_on, int progress_count, int stage_count, int day_count, float perc_comp)
    {
        this.uid = uid;
        this.started_on = started_on;
        this.active_on = active_on;
        this.progress_count = progress_count;
        this.stage_count = stage_count;
        this.day_count = day_count;
        this.perc_comp = perc_comp;
    }

    public long getLast_active_on() { return active_on; }

    public void setLast_active_on(long last_active_on) { this.active_on = last_active_on; }

    public int getProgress_count() { return progress_count; }

    public void setProgress_count(int progress_count) { this.progress_count = progress_count; }
}
