/*
 * Mutable pair of an int day and a float score, with plain getters and setters over
 * package-private fields.
 */
package com.prirovo.pressdemo.DataTypes;

public class DayScore {
    int Day;
    float Score;

    public DayScore(int day, float score) {
        Day = day;
        Score = score;
    }

    public int getDay() {
        return Day;
    }

    public float getScore() {
        return Score;
    }

    public void setDay(int day) {
        Day = day;
    }

    public void setScore(float score) {
        Score = score;
    }

}
