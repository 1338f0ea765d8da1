/*
 * Immutable amount paired with a unit-of-measure string, carried across Android Parcels. The
 * constants give the unit strings g, ml and units. writeToParcel writes the unit and then the
 * amount, and the Parcel constructor reads them back in that same order.
 */
package com.prirovo.pressdemo.DataTypes;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Class encapsulating a quantity and its unit of measure.
 */
public class Quantity implements Parcelable {
    public static final String GRAMS = "g";
    public static final String MILLILITERS = "ml";
    public static final String UNITS = "units";
    /**
     * Any string is accepted here; the constructors never check it against the three constants.
     */
    private final String unit_of_measure;
    private final float quantity;

    /**
     * The boxed Float is unboxed into the primitive field, so passing a null quantity throws a
     * NullPointerException.
     */
    public Quantity(String uom, Float quantity) {
        this.unit_of_measure = uom;
        this.quantity = quantity;
    }

    @Override
    public int describeContents() {
        // Holds no file descriptors or other special objects, so no content flags are set.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(unit_of_measure);
        parcel.writeFloat(quantity);
    }

    public Quantity(Parcel parcel) {
        unit_of_measure = parcel.readString();
        quantity = parcel.readFloat();
    }

    public static final Parcelable.Creator<Quantity> CREATOR = new Parcelable.Creator<Quantity>() {
        @Override
        public Quantity createFromParcel(Parcel parcel) {
            return new Quantity(parcel);
        }

        @Override
        public Quantity[] newArray(int i) {
            return new Quantity[i];
        }
    };

    public float getQuantity() {
        return this.quantity;
    }

    public String getUnitOfMeasure() {
        return this.unit_of_measure;
    }
}
