package com.prirovo.pressdemo.DataTypes;

/**
 * Holds a log count and an average value; the fields are package-private, so code outside this
 * package goes through the getters and setters.
 */
public class Poop
{
    float average;
    int number_of_logs;

    public Poop(int number_of_logs, float average)
    {
        this.number_of_logs = number_of_logs;
        this.average = average;
    }

    public float getAverage() { return average; }

    public int getNumber_of_logs() { return number_of_logs; }

    public void setAverage(float average) { this.average = average;}

    public void setNumber_of_logs(int number_of_logs) { this.number_of_logs = number_of_logs; }
}
