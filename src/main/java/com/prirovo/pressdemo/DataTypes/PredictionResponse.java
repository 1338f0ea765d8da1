package com.prirovo.pressdemo.DataTypes;

import android.os.Parcelable;

/**
 * Interface which all responses from press should implement.
 */
public interface PredictionResponse extends Parcelable {
}
