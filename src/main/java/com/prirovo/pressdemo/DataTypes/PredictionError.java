/*
 * Holds an error reply from press as an untyped array plus the product code, and carries it across
 * Android Parcels. writeToParcel writes the array and then the upc, and the Parcel constructor
 * must read them back in exactly that order.
 */
package com.prirovo.pressdemo.DataTypes;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * POJO to map a prediction error reply from press.
 */
public class PredictionError implements PredictionResponse {
    public Object[] prediction;
    public String upc;

    public PredictionError(Object[] prediction, String upc) {
        this.prediction = prediction;
        this.upc = upc;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Plain code and message pair. Its constructor is package-private, so only classes in this
     * package can build one.
     */
    public static class PredictionErrorInnerClass {
        public int code;
        public String message;

        PredictionErrorInnerClass(int code, String message) {
            this.code = code;
            this.message = message;
        }
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeArray(prediction);
        parcel.writeString(upc);
    }

    public PredictionError(Parcel parcel) {
        // Array elements are rebuilt with this class's loader, so each element must be a type that
        // Parcel.writeArray can write and that this loader can resolve.
        prediction = parcel.readArray(getClass().getClassLoader());
        upc = parcel.readString();
    }

    public static final Parcelable.Creator<PredictionError> CREATOR = new Parcelable.Creator<PredictionError>() {
        @Override
        public PredictionError createFromParcel(Parcel parcel) {
            return new PredictionError(parcel);
        }

        @Override
        public PredictionError[] newArray(int i) {
            return new PredictionError[i];
        }
    };
}
