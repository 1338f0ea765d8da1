/*
 * Holds one user review: its creation time, an int rating and a free-text narrative.
 */
package com.prirovo.pressdemo.DataTypes;

public class UserReview {
    public long created_on;
    public int rating;
    public String narrative;

    public UserReview(long created_on, int rating, String narrative){
        this.created_on = created_on;
        this.rating = rating;
        this.narrative = narrative;
    }
}
