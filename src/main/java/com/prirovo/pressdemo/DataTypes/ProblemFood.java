package com.prirovo.pressdemo.DataTypes;

/**
 * Class including fields for a ProblemFood record.
 */
public class ProblemFood {

    /**
     * Timestamp representing the time when a user recorded this problem food.
     */
    public long created_on;

    /**
     * Food id associated with the current problem food.
     */
    public int fid;

    /**
     * Creation time of the associated meal.
     */
    public long meal_created_on;

    /**
     * Creation time of the associated combo.
     */
    public long combo_created_on;

    /**
     * Creation time of the associated custom food.
     */
    public long custom_food_created_on;

    /**
     * Flag telling whether the current food is labeled as a problem.
     */
    public int is_problem;

    /**
     * Times are long values and is_problem an int flag; custom_food_created_on is assigned last
     * but is independent of the others.
     */
    public ProblemFood(long created_on,
                       int fid,
                       long meal_created_on,
                       long combo_created_on,
                       long custom_food_created_on,
                       int is_problem) {
        // Explicit call to Object's constructor; it has no effect on the fields.
        super();
        this.created_on = created_on;
        this.fid = fid;
        this.meal_created_on = meal_created_on;
        this.combo_created_on = combo_created_on;
        this.is_problem = is_problem;
        this.custom_food_created_on = custom_food_created_on;
    }
}
