/*
 * Carries a recipe's descriptive fields and lets Android pass it between components as a
 * Parcelable. A Parcel holds no field names, so writeToParcel and the Parcel constructor must
 * handle the same fields in the same order and with the same types. Android rebuilds an instance
 * through CREATOR, which calls that constructor.
 */
package com.prirovo.pressdemo.DataTypes;

import android.os.Parcel;
import android.os.Parcelable;

public class Recipe implements Parcelable {

    public long recipe_created_on;
    public String title;
    public String subtitle;
    public int prep_time;
    public int cook_time;
    public String fact_or_tip;
    public long combo_created_on;
    public String image_url;
    public int servings;

    public Recipe(long recipe_created_on, String title, String subtitle, int prep_time, int cook_time, String fact_or_tip, long combo_created_on, String image_url, int servings) {
        this.recipe_created_on = recipe_created_on;
        this.title = title;
        this.subtitle = subtitle;
        this.prep_time = prep_time;
        this.cook_time = cook_time;
        this.fact_or_tip = fact_or_tip;
        this.combo_created_on = combo_created_on;
        this.image_url = image_url;
        this.servings = servings;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no special content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order is the wire format: long, two strings, two ints, string, long, string, int.
        // Any new field must go at the same position in the Parcel constructor.
        dest.writeLong(recipe_created_on);
        dest.writeString(title);
        dest.writeString(subtitle);
        dest.writeInt(prep_time);
        dest.writeInt(cook_time);
        dest.writeString(fact_or_tip);
        dest.writeLong(combo_created_on);
        dest.writeString(image_url);
        dest.writeInt(servings);
    }

    /**
     * Android looks up this field by name when unparcelling, so it must stay public, static and
     * named CREATOR.
     */
    public static final Parcelable.Creator<Recipe> CREATOR = new Parcelable.Creator<Recipe>() {
        public Recipe createFromParcel(Parcel in) {
            return new Recipe(in);
        }

        public Recipe[] newArray(int size) {
            return new Recipe[size];
        }
    };

    /**
     * Reads the fields in exactly the order writeToParcel wrote them. A string written as null
     * comes back as null.
     */
    protected Recipe(Parcel in) {
        recipe_created_on = in.readLong();
        title = in.readString();
        subtitle = in.readString();
        prep_time = in.readInt();
        cook_time = in.readInt();
        fact_or_tip = in.readString();
        combo_created_on = in.readLong();
        image_url = in.readString();
        servings = in.readInt();
    }
}
