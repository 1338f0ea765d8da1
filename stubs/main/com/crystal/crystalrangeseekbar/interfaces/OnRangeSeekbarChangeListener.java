// Stand-in for crystalrangeseekbar (com.crystal.crystalrangeseekbar), written for this project: only the members the app calls.
package com.crystal.crystalrangeseekbar.interfaces;

public interface OnRangeSeekbarChangeListener {
    void valueChanged(Number minValue, Number maxValue);
}
