/*
 * Holds one ingredient line of a recipe, keyed by the recipe's creation time, with a quantity, a
 * units id and a label. It parcels these in the order long, float, int, string.
 */
package com.prirovo.pressdemo.DataTypes;

import android.os.Parcel;
import android.os.Parcelable;

public class RecipeContent implements Parcelable {

    public long recipe_created_on;
    public float quantity;
    public int units_id;
    public String label;

    public RecipeContent(long recipe_created_on, float quantity, int units_id, String label) {
        this.recipe_created_on = recipe_created_on;
        this.quantity = quantity;
        this.units_id = units_id;
        this.label = label;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(recipe_created_on);
        dest.writeFloat(quantity);
        dest.writeInt(units_id);
        dest.writeString(label);
    }

    public static final Parcelable.Creator<RecipeContent> CREATOR = new Parcelable.Creator<RecipeContent>() {
        public RecipeContent createFromParcel(Parcel in) {
            return new RecipeContent(in);
        }

        public RecipeContent[] newArray(int size) {
            return new RecipeContent[size];
        }
    };

    /**
     * Reads values in the order writeToParcel wrote them. quantity must be read with readFloat
     * because a float was written; any other read shifts the int and string that follow.
     */
    protected RecipeContent(Parcel in) {
        recipe_created_on = in.readLong();
        quantity = in.readFloat();
        units_id = in.readInt();
        label = in.readString();
    }
}
