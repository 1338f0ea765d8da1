/*
 * Pairs a tutorial name with its int appear_on value.
 */
package com.prirovo.pressdemo.DataTypes;

public class TutorialSummary {

    public String name;
    public int appear_on;

    public TutorialSummary(String name, int appear_on) {
        this.name = name;
        this.appear_on = appear_on;
    }
}
