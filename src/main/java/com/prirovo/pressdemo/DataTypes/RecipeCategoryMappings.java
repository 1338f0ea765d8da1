/*
 * Links a recipe, identified by its creation time, to a category id and that category's title and
 * text, and parcels it between components. writeToParcel and the Parcel constructor both use the
 * order long, int, string, string.
 */
package com.prirovo.pressdemo.DataTypes;

import android.os.Parcel;
import android.os.Parcelable;

public class RecipeCategoryMappings implements Parcelable {

    public long recipe_created_on;
    public int rtid;
    public String title;
    public String text;

    public RecipeCategoryMappings(long recipe_created_on, int rtid, String title, String text) {
        this.recipe_created_on = recipe_created_on;
        this.rtid = rtid;
        this.title = title;
        this.text = text;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A new field must be written here and read in the Parcel constructor at the same
        // position. Otherwise every later field is read from the wrong bytes.
        dest.writeLong(recipe_created_on);
        dest.writeInt(rtid);
        dest.writeString(title);
        dest.writeString(text);
    }

    public static final Parcelable.Creator<RecipeCategoryMappings> CREATOR = new Parcelable.Creator<RecipeCategoryMappings>() {
        public RecipeCategoryMappings createFromParcel(Parcel in) {
            return new RecipeCategoryMappings(in);
        }

        public RecipeCategoryMappings[] newArray(int size) {
            return new RecipeCategoryMappings[size];
        }
    };

    protected RecipeCategoryMappings(Parcel in) {
        recipe_created_on = in.readLong();
        rtid = in.readInt();
        title = in.readString();
        text = in.readString();
    }
}
