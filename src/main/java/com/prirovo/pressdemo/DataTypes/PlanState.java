/*
 * Holds a plan's state: start time, when the state last changed, and paused and completed flags.
 * uid is a long filled from an int parameter.
 */
package com.prirovo.pressdemo.DataTypes;

public class PlanState
{
    public long uid;
    public long started_on;
    public long state_changed_on;
    public boolean is_paused;
    public boolean is_completed;

    public PlanState(int uid, long started_on, long state_changed_on, boolean is_paused, boolean is_completed)
    {
        this.uid = uid;
        this.started_on = started_on;
        this.state_changed_on = state_changed_on;
        this.is_paused = is_paused;
        this.is_completed = is_completed;
    }
}
