/*
 * Combines a meal's own fields with its log fields (consumption and logging times, photo,
 * thumbnail) and a mutable list of components into one object that can cross Android component
 * boundaries as a Parcelable and be offered as a FoodSuggestion. The two-argument constructor
 * builds an empty new meal by passing placeholder Meal and MealLog objects to the main
 * constructor. getMeal and getMealLog split the flat fields back into fresh Meal and MealLog
 * objects. Although contents is typed as FoodSuggestion, several methods cast every entry to
 * MealContent, so those paths need the list to hold only MealContent.
 */
package com.prirovo.pressdemo.DataTypes;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.charts.FodmapCalculator;

import app.database.FoodSuggestion;

public class MealWrapper implements FoodSuggestion, Parcelable, Cloneable
{
    /**
     * Android uses this factory to rebuild instances from a Parcel through the protected Parcel
     * constructor.
     */
    public static final Creator<MealWrapper> CREATOR = new Creator<MealWrapper>()
    {
        @Override
        public MealWrapper createFromParcel(Parcel in)
        {
            return new MealWrapper(in);
        }

        @Override
        public MealWrapper[] newArray(int size)
        {
            return new MealWrapper[size];
        }
    };

    public int uid;
    public long created_on;
    public String label;
    public String sub_label;
    public long consumed_on;
    public long logged_on;
    public String photo;
    public String thumbnail;
    public int points;
    public int p_points;
    /**
     * getContents hands out this same list, so callers' edits change the wrapper directly;
     * setMealContents replaces it with a copy.
     */
    public List<FoodSuggestion> contents;
    public boolean is_uploaded;
    public boolean is_new_meal;
    /**
     * No constructor except the Parcel one sets this, so it starts false until setTitleChanged is
     * called.
     */
    public boolean is_title_changed;

    /**
     * Keeps the meal_contents list itself rather than a copy, so later changes to the caller's
     * list show up here.
     */
    public MealWrapper(Meal meal, MealLog mealLog, List<FoodSuggestion> meal_contents, boolean is_uploaded, boolean is_new_meal)
    {
        this.uid = meal.uid;
        this.created_on = meal.meal_created_on;
        this.label = meal.label;
        this.sub_label = meal.sub_label;
        this.points = meal.points;
        this.p_points = meal.p_points;
        this.consumed_on = mealLog.consumed_on;
        this.logged_on = mealLog.logged_on;
        this.photo = mealLog.photo;
        this.thumbnail = mealLog.thumbnail;
        this.contents = meal_contents;
        this.is_uploaded = is_uploaded;
        this.is_new_meal = is_new_meal;
    }

    /**
     * Builds an empty meal with null labels, zero points, consumed and logged times both equal to
     * created_on, an empty component list, not uploaded and marked new.
     */
    public MealWrapper(int uid, long created_on)
    {
        this(
                new Meal(uid, created_on, null, null, 0, 0),
                new MealLog(uid, created_on, created_on, created_on, null, null),
                new ArrayList<FoodSuggestion>(), false, true
        );
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one side without the
     * other makes every later field read the wrong bytes. Each boolean comes back from a byte,
     * where any nonzero value means true.
     */
    protected MealWrapper(Parcel in)
    {
        uid = in.readInt();
        created_on = in.readLong();
        label = in.readString();
        sub_label = in.readString();
        points = in.readInt();
        p_points = in.readInt();
        consumed_on = in.readLong();
        logged_on = in.readLong();
        photo = in.readString();
        thumbnail = in.readString();
        contents = new ArrayList<>();
        // readList needs a class loader to recreate the list's elements.
        in.readList(contents, FoodSuggestion.class.getClassLoader());
        is_uploaded = in.readByte() != 0;
        is_new_meal = in.readByte() != 0;
        is_title_changed = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeInt(uid);
        dest.writeLong(created_on);
        dest.writeString(label);
        dest.writeString(sub_label);
        dest.writeInt(points);
        dest.writeInt(p_points);
        dest.writeLong(consumed_on);
        dest.writeLong(logged_on);
        dest.writeString(photo);
        dest.writeString(thumbnail);
        // Each element must be a type Parcel.writeList can write, such as a Parcelable, or the
        // write throws.
        dest.writeList(contents);
        dest.writeByte((byte) (is_uploaded ? 1 : 0));
        dest.writeByte((byte) (is_new_meal ? 1 : 0));
        dest.writeByte((byte) (is_title_changed ? 1 : 0));
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    /**
     * Merges an incoming component into an existing entry with the same fid,
     * custom_food_created_on and units_id by adding the amounts; otherwise it appends it. For
     * example, an entry with amount 2 and an incoming match with amount 1.5 become one entry of
     * 3.5, and the list size stays the same. Every existing entry is cast to MealContent.
     */
    public void addUniqueMealContent(MealContent mealComponent) //Called only for MealContent
    {
        boolean wasAggregated = false;
        long mealComponentEpoch = mealComponent.custom_food_created_on;

        for(int ii = 0; ii < contents.size(); ii++)
        {
            MealContent wc = (MealContent) contents.get(ii);

            boolean sameMealComponents = (mealComponent.fid == wc.fid) && (mealComponentEpoch == wc.custom_food_created_on) && (mealComponent.units_id == wc.units_id);

            if (sameMealComponents)
            {
                wc.amount += mealComponent.amount;
                contents.set(ii, wc);
                wasAggregated = true;
                // Only the first match grows, so duplicates that are already in the list stay
                // separate.
                break;
            }
        }

        //if food wasn't found, then add it.
        if(!wasAggregated) contents.add(mealComponent);
    }

    /**
     * Appends without merging, unlike addUniqueMealContent, so the list can end up with duplicate
     * foods.
     */
    public void addComponent(FoodSuggestion component)
    {
        contents.add(component);
    }

    public List<FoodSuggestion> getContents()
    {
        return contents;
    }

    /**
     * Builds a new list, but its elements are the same objects, and any non-MealContent entry
     * throws ClassCastException.
     */
    public List<MealContent> getMealContents()
    {
        List<MealContent> mcList = new ArrayList<>();
        for(FoodSuggestion fs : contents)
        {
            mcList.add((MealContent)fs);
        }

        return mcList;
    }

    public FoodSuggestion getSelectedComponent(int position)
    {
        return contents.get(position);
    }

    public boolean isUploaded()
    {
        return is_uploaded;
    }

    /**
     * The meal's id is its creation time, and hasComponent compares on it.
     */
    @Override
    public long getId()
    {
        return created_on;
    }

    public int numComponents()
    {
        return contents.size();
    }

    /**
     * Matches on getId alone and stops at the first hit; an empty list gives false.
     */
    public boolean hasComponent(FoodSuggestion searchFs)
    {
        for(FoodSuggestion checkFs : contents)
        {
            if(searchFs.getId() == checkFs.getId()) return true;
        }

        return false;
    }

    /**
     * Updates each component's meal_created_on along with the meal's own value, so the meal and
     * its components keep the same key.
     */
    public void setMealCreatedOn(long new_created_on)
    {
        for(FoodSuggestion fs : contents)
        {
            MealContent mc = (MealContent)fs;
            mc.meal_created_on = new_created_on;
        }

        this.created_on = new_created_on;
    }

    public void setMealContents(List<MealContent> mealComponents)
    {
        // Copying means later adds or removes on the argument list don't affect this wrapper,
        // though the elements are shared.
        this.contents = new ArrayList<FoodSuggestion>(mealComponents);
    }

    public void setUploaded(boolean is_uploaded)
    {
        this.is_uploaded = is_uploaded;
    }

    public void setIsNewMeal(boolean new_value)
    {
        this.is_new_meal = new_value;
    }

    /**
     * Pushes the new uid into every component as well, casting each to MealContent.
     */
    public void setUid(int uid)
    {
        this.uid = uid;
        for (FoodSuggestion fs : contents)
        {
            MealContent mc = (MealContent) fs;
            mc.uid = uid;
        }
    }

    public String getLabel()
    {
        return label;
    }

    public void setLabel(String label)
    {
        this.label = label;
    }

    public String getSubLabel()
    {
        return sub_label;
    }

    public void setSubLabel(String sub_label)
    {
        this.sub_label = sub_label;
    }

    public long getMealCreatedOn()
    {
        return created_on;
    }

    public long getMealConsumedOn()
    {
        return consumed_on;
    }

    public void setMealConsumedOn(long consumed_on)
    {
        this.consumed_on = consumed_on;
    }

    public long getLoggedOn()
    {
        return logged_on;
    }

    public void setLoggedOn(long logged_on)
    {
        this.logged_on = logged_on;
    }

    public String getPhoto()
    {
        return photo;
    }

    public void setPhoto(String photo)
    {
        this.photo = photo;
    }

    public String getThumbnail()
    {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail)
    {
        this.thumbnail = thumbnail;
    }

    public boolean isNewMeal()
    {
        return is_new_meal;
    }

    public void setTitleChanged(boolean is_changed)
    {
        this.is_title_changed = is_changed;
    }

    /**
     * Builds a new MealLog on every call from the current fields; editing the result does not
     * write back here.
     */
    public MealLog getMealLog()
    {
        return new MealLog(
                uid,
                consumed_on,
                logged_on,
                created_on,
                photo,
                thumbnail
        );
    }

    public Meal getMeal()
    {
        return new Meal(
                uid,
                created_on,
                label,
                sub_label,
                points,
                p_points
        );
    }

    /**
     * Copies each component through the MealContent copy constructor, so edits to the clone's
     * components leave the original alone. The clone is always reset to not uploaded, new meal and
     * title unchanged, whatever the source's flags are.
     */
    @Override
    public MealWrapper clone()
    {
        Meal m = new Meal(uid, created_on, label, sub_label, points, p_points);
        MealLog ml = new MealLog(uid, consumed_on, logged_on, created_on, photo, thumbnail);
        List<FoodSuggestion> contents = new ArrayList<>();
        for(FoodSuggestion fs : this.contents)
        {
            contents.add(new MealContent((MealContent)fs));
        }
        return new MealWrapper(m, ml,contents, false, true);
    }

// FoodSuggestion INTERFACE implementation

    @Override
    public float getAmount()
    {
        // As a suggestion, a meal reports amount 0, times logged 0 and an empty synonym.
        return 0;
    }

    @Override
    public String getSuggestionLabel()
    {
        return label;
    }

    @Override
    public String getSuggestionSubLabel()
    {
        return sub_label;
    }

    @Override
    public String getSuggestionSynonym()
    {
        return "";
    }

    @Override
    public int getTimesLogged(){ return 0; }

    @Override
    public boolean getIsMeal(){ return true; }

    /**
     * Sorts contents in place, highest FODMAP content score first, and builds two calculators for
     * each comparison. For example, scores 1.2, 3.0 and 0.5 end up in the order 3.0, 1.2, 0.5.
     * Equal scores keep their relative order because Collections.sort is stable.
     */
    public void sortContentsDescendingByFodmaps()
    {
        Collections.sort(contents, (fs1, fs2) -> {
            Float f1score = new FodmapCalculator()
                    .contentScore((MealContent) fs1);
            Float f2score = new FodmapCalculator()
                    .contentScore((MealContent) fs2);

            //Returns -1, 0, or 1
            if (f1score > f2score) { return -1; }
            if (f1score < f2score) { return 1; }
            return 0;
        });
    }
}
