package com.prirovo.pressdemo.DataTypes;

/**
 * This class can be used to map errors from a prediction.
 */
public class PredictionErrorReply {
    public String upc;
    public String user_details;
    /**
     * Tells the receiver whether the reply came from the food scanner path.
     */
    public boolean response_from_food_scanner;

    public PredictionErrorReply(String upc, String user_details, boolean response_from_food_scanner) {
        this.upc = upc;
        this.user_details = user_details;
        this.response_from_food_scanner = response_from_food_scanner;
    }
}
