/*
 * Carries a period update; created_on_key, pertains_to and duration are all strings, not numbers.
 */
package com.prirovo.pressdemo.DataTypes;

public class UpdatePeriod {
    String created_on_key;
    String pertains_to;
    String duration;

    public UpdatePeriod(String created_on_key, String pertains_to, String duration){
        this.created_on_key = created_on_key;
        this.pertains_to = pertains_to;
        this.duration = duration;
    }
}
