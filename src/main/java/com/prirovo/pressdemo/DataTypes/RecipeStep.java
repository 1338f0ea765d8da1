package com.prirovo.pressdemo.DataTypes;

/**
 * One numbered step of a recipe's method, as the food download sends it and the recipe_steps
 * table stores it.
 */
public class RecipeStep {
	public long recipe_created_on;
	public float step_number;
	public String step_text;

	/**
	 * Values are stored as given with no checks, so step_text may be null.
	 */
	public RecipeStep(
		long recipe_created_on,
		float step_number,
		String step_text
	) {
		this.recipe_created_on = recipe_created_on;
		this.step_number = step_number;
		this.step_text = step_text;
	}
}
