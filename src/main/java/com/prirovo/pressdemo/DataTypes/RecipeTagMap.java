/*
 * Plain record that pairs a tag id with a recipe, identified by the recipe's creation time, and
 * carries the pairing's own id and creation time.
 */
package com.prirovo.pressdemo.DataTypes;

public class RecipeTagMap {
	public int rtmid;
	public long created_on;
	public int rtid;
	public long recipe_created_on;
	
	public RecipeTagMap(
		int rtmid,
		long created_on,
		int rtid,
		long recipe_created_on
	) {
		this.rtmid = rtmid;
		this.created_on = created_on;
		this.rtid = rtid;
		this.recipe_created_on = recipe_created_on;
	}
}
