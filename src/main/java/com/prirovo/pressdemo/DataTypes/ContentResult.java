/*
 * Holds the percentage of each FODMAP group (inulin, lactose, sorbitol, fructose, mannitol, GOS,
 * FOS) plus a total, and travels between components as a Parcel of eight floats. The parcel
 * constructor and writeToParcel must keep the same field order.
 */
package com.prirovo.pressdemo.DataTypes;

import android.os.Parcel;
import android.os.Parcelable;

public class ContentResult implements Parcelable {
    public float inulin_percentage;
    public float lactose_percentage;
    public float sorbitol_percentage;
    public float fructose_percentage;
    public float mannitol_percentage;
    public float gos_percentage;
    public float fos_percentage;
    public float total_percentage;

    /**
     * Leaves every percentage at 0f until a caller fills the fields.
     */
    public ContentResult() {

    }

    /**
     * Reads the eight floats in exactly the order writeToParcel writes them.
     */
    protected ContentResult(Parcel in) {
        inulin_percentage = in.readFloat();
        lactose_percentage = in.readFloat();
        sorbitol_percentage = in.readFloat();
        fructose_percentage = in.readFloat();
        mannitol_percentage = in.readFloat();
        gos_percentage = in.readFloat();
        fos_percentage = in.readFloat();
        total_percentage = in.readFloat();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeFloat(inulin_percentage);
        dest.writeFloat(lactose_percentage);
        dest.writeFloat(sorbitol_percentage);
        dest.writeFloat(fructose_percentage);
        dest.writeFloat(mannitol_percentage);
        dest.writeFloat(gos_percentage);
        dest.writeFloat(fos_percentage);
        dest.writeFloat(total_percentage);
    }

    /**
     * Companion holds no state or methods; this static field is its only instance, because its
     * constructor is private.
     */
    public static final Companion Companion = new Companion();

    public static final class Companion {
        private Companion() {
        }
    }

    public static final Creator<ContentResult> CREATOR = new Creator<ContentResult>() {
        @Override
        public ContentResult createFromParcel(Parcel in) {
            return new ContentResult(in);
        }

        @Override
        public ContentResult[] newArray(int size) {
            return new ContentResult[size];
        }
    };
}
