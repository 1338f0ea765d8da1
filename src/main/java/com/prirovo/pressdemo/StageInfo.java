package com.prirovo.pressdemo;

/**
 * One stage of the 6-week plan as the plan screen lists it: its name, its status (not started,
 * active or complete) and the lines that describe it.
 */
public class StageInfo {
    public final String title;
    public final String status;
    /**
     * May be null; the adapter then lists no lines for the stage.
     */
    public final String[] description;

    public StageInfo(String title, String status, String[] description) {
        this.title = title;
        this.status = status;
        this.description = description;
    }
}
