// Stand-in for crystalrangeseekbar (com.crystal.crystalrangeseekbar), written for this project: only the members the app calls.
package com.crystal.crystalrangeseekbar.interfaces;

public interface OnRangeSeekbarFinalValueListener {
    void finalValue(Number minValue, Number maxValue);
}
