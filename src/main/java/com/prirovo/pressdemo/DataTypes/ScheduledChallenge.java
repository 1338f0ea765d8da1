/*
 * Holds a challenge planned for a set time, with its food, amount, units and the id of its
 * notification. It sorts by scheduled time and converts to a plain Challenge.
 */
package com.prirovo.pressdemo.DataTypes;

public class ScheduledChallenge implements Comparable<ScheduledChallenge> {
    public int uid;
    public long created_on;
    public long scheduled_on;
    public int food_id;
    public String label;
    public float amount;
    public String units;
    public int notification_id;

    public ScheduledChallenge(int uid, long created_on, long scheduled_on, int food_id, String label, float amount, String units, int notificationId) {
        this.uid = uid;
        this.created_on = created_on;
        this.scheduled_on = scheduled_on;
        this.food_id = food_id;
        this.label = label;
        this.amount = amount;
        this.units = units;
        this.notification_id = notificationId;
    }

    @Override
    public int compareTo(ScheduledChallenge o) {
        // Long.compare avoids the overflow that subtracting two longs could hit. Sorting a list
        // puts the earliest scheduled_on first.
        return Long.compare(this.scheduled_on, o.scheduled_on);
    }

    public int getFood_id() {
        return food_id;
    }

    public Challenge toChallenge() {
        // scheduled_on and notification_id are dropped. The Challenge receives the other six
        // fields: uid, created_on, food_id, label, amount and units.
        return new Challenge(uid, created_on, food_id, label, amount, units);
    }
}
