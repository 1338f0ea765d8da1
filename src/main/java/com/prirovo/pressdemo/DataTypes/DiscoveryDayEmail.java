/*
 * Holds one scheduled email record: a user id, creation and scheduled times, and final and
 * uploaded flags, all set in the constructor.
 */
package com.prirovo.pressdemo.DataTypes;

public class DiscoveryDayEmail {
    public int user_id;
    public long created_on;
    public long scheduled_on;
    public boolean is_final;
    public boolean is_uploaded;

    public DiscoveryDayEmail(int user_id, long created_on, long scheduled_on, boolean is_final, boolean is_uploaded) {
        this.user_id = user_id;
        this.created_on = created_on;
        this.scheduled_on = scheduled_on;
        this.is_final = is_final;
        this.is_uploaded = is_uploaded;
    }
}
