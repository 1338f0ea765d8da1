/*
 * Describes one item in a meal: either a built-in food, identified by fid, or a custom food,
 * identified by custom_food_created_on, together with an amount and a units id. The constructors
 * cover the different sources, and several of them seed amount and units from default_quantity and
 * default_units_id. The class is a FoodSuggestion, where getId picks whichever identity is set. It
 * is also a Parcelable, where writeToParcel and the Parcel constructor must keep the same field
 * order. The fields marked @Expose are the ones kept by a Gson instance that skips unannotated
 * fields.
 */
package com.prirovo.pressdemo.DataTypes;

import android.os.Parcel;
import android.os.Parcelable;

import app.database.FoodSuggestion;

import com.google.gson.annotations.Expose;

public class MealContent implements FoodSuggestion, Parcelable {

    @Expose
    public int uid;
    @Expose
    public long meal_created_on;
    @Expose
    public int fid;
    @Expose
    public float amount;
    @Expose
    public int units_id;

    /**
     * Only the eight-argument constructor overrides these defaults. Neither field is parceled, so
     * an object read back from a Parcel has display 2 and times_logged 0.
     */
    public int display=2;
    public int times_logged=0;

    @Expose
    public long custom_food_created_on;

    public String label;
    public String sub_label;

    public float default_quantity;
    public int default_units_id;

    public long ean;

    public MealContent(int _uid, long _mealLog_created_on, int _fid, float _amount, int _units_id){
        uid=_uid;
        meal_created_on=_mealLog_created_on;
        fid=_fid;
        amount=_amount;
        units_id=_units_id;
    }

    /**
     * Custom-food variant: fid stays 0, which getSuggestionSubLabel() treats as a custom food.
     */
    public MealContent(int _uid, long _mealLog_created_on, long _custom_food_created_on, float _amount, int _units_id){
        uid=_uid;
        meal_created_on=_mealLog_created_on;
        custom_food_created_on=_custom_food_created_on;
        amount=_amount;
        units_id=_units_id;
    }

    /**
     * Starts the amount and units at the food's defaults; uid and meal_created_on stay 0 until
     * set.
     */
    public MealContent(long _custom_food_created_on, String _label, String _sub_label, float _default_quantity, int _default_units_id){
        custom_food_created_on=_custom_food_created_on;
        label=_label;
        sub_label=_sub_label;
        default_quantity=_default_quantity;
        default_units_id=_default_units_id;

        amount=default_quantity;
        units_id=default_units_id;
    }

    /**
     * _id goes into exactly one of the two identity fields. The (int) cast keeps only the low 32
     * bits of a long id, so fid matches _id only for ids within int range.
     */
    public MealContent(long _id, String _label, String _sub_label, float _default_quantity, int _default_units_id, boolean _from_custom_foods, int _display, int _times_logged) {
        if (_from_custom_foods){
            custom_food_created_on=_id;
        }else {
            fid = (int) _id;
        }
        label=_label;
        sub_label=_sub_label;
        default_quantity=_default_quantity;
        default_units_id=_default_units_id;

        amount=default_quantity;
        units_id=default_units_id;
        display=_display;
        times_logged=_times_logged;
    }

    public MealContent(int _uid, long _meal_created_on, int _fid, String _label, String _sub_label, float _amount, int _units_id) {
        uid=_uid;
        meal_created_on=_meal_created_on;
        fid=_fid;
        label=_label;
        sub_label=_sub_label;
        amount=_amount;
        units_id=_units_id;
    }

    /**
     * Copies only the identity (food or custom food) and amount fields. Defaults, ean, display
     * and times_logged fall back to their defaults.
     */
    public MealContent(MealContent mc){
        uid=mc.uid;
        meal_created_on=mc.meal_created_on;
        fid=mc.fid;
        custom_food_created_on=mc.custom_food_created_on;
        label=mc.label;
        sub_label=mc.sub_label;
        amount=mc.amount;
        units_id=mc.units_id;
    }

    public MealContent(long _custom_food_created_on, String _label, String _sub_label, float _default_quantity, int _default_units_id, long _ean){
        custom_food_created_on=_custom_food_created_on;
        label=_label;
        sub_label=_sub_label;
        default_quantity=_default_quantity;
        default_units_id=_default_units_id;

        amount=default_quantity;
        units_id=default_units_id;

        ean=_ean;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) { return true; }
        if (!(o instanceof MealContent)) {
            return false;
        }
        MealContent mc = (MealContent) o;

        // Compares floats with ==, so 1.0 and 0.99999 count as different. custom_food_created_on
        // is compared too, so two different custom foods in the same meal with fid 0 are not equal.
        return (mc.fid == this.fid && mc.custom_food_created_on == this.custom_food_created_on && mc.meal_created_on == this.meal_created_on && mc.amount == this.amount && mc.units_id == this.units_id);
    }

    @Override
    public int hashCode(){
        int result = 7;
        // Uses a subset of the fields in equals(). The amount is cut to int, so 1.2 and 1.8 hash alike,
        // which is allowed. The modulo keeps the long timestamp small before the cast.
        result=13*result+11*this.fid;
        result=13*result+3*((int)this.amount);
        result=13*result+this.units_id;
        result=13*result+((int)(this.meal_created_on%9999));
        return result;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them. Swapping two reads of the
     * same type would silently mix up values rather than fail.
     */
    protected MealContent(Parcel in) {
        uid = in.readInt();
        meal_created_on = in.readLong();
        custom_food_created_on = in.readLong();
        fid = in.readInt();
        amount = in.readFloat();
        units_id = in.readInt();
        label = in.readString();
        sub_label = in.readString();
        default_quantity = in.readFloat();
        default_units_id = in.readInt();
        ean = in.readLong();
    }

    /**
     * Android looks up this public static field by name to rebuild MealContent objects, and arrays
     * of them, from a Parcel.
     */
    public static final Creator<MealContent> CREATOR = new Creator<MealContent>() {
        @Override
        public MealContent createFromParcel(Parcel in) {
            return new MealContent(in);
        }

        @Override
        public MealContent[] newArray(int size) {
            return new MealContent[size];
        }
    };

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }



    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(uid);
        parcel.writeLong(meal_created_on);
        parcel.writeLong(custom_food_created_on);
        parcel.writeInt(fid);
        parcel.writeFloat(amount);
        parcel.writeInt(units_id);
        parcel.writeString(label);
        parcel.writeString(sub_label);
        parcel.writeFloat(default_quantity);
        parcel.writeInt(default_units_id);
        parcel.writeLong(ean);
    }

    @Override
    public float getAmount() {
        return this.amount;
    }

    @Override
    public boolean getIsMeal() {
        return false;
    }

    public long getMeal_created_on() {
        return meal_created_on;
    }

    @Override
    public String getSuggestionLabel() {
        return label;
    }

    @Override
    public String getSuggestionSynonym() {
        return "";
    }

    @Override
    public int getTimesLogged() {
        return times_logged;
    }

    @Override
    public long getId() {
        // A positive custom-food timestamp takes precedence; otherwise fid is widened to long. For
        // example, custom_food_created_on 0 with fid 42 gives 42, while a timestamp of 500 with
        // fid 42 gives 500.
        return custom_food_created_on > 0 ? custom_food_created_on : (long) fid;
    }

    @Override
    public String getSuggestionSubLabel() {

        // An fid of 0 marks a custom food here: sub_label "rice" gives "custom ,rice", and a null
        // or empty sub_label gives "custom". For built-in foods sub_label is returned as it is,
        // including null.
        if (fid == 0){
            if (sub_label!=null&&!sub_label.isEmpty()){
                return "custom"+" ,"+sub_label;
            }
            return "custom";
        }else{
            return sub_label;
        }
    }
}
