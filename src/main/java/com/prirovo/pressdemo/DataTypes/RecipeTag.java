/*
 * Plain tag record holding an id, its creation time and its display text, all set by the
 * constructor.
 */
package com.prirovo.pressdemo.DataTypes;

public class RecipeTag {
	public int rtid;
	public long tag_created_on;
	public String text;
	
	public RecipeTag(
		int rtid,
		long tag_created_on,
		String text
	) {
		this.rtid = rtid;
		this.tag_created_on = tag_created_on;
		this.text = text;
	}
}
