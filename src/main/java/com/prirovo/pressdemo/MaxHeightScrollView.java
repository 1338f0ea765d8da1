/*
 * A scroll view that caps its own height at maxHeight pixels, read from the msv_a_maxHeight
 * attribute or set later through setMaxHeight, which takes effect on the next measure pass. A
 * value of zero or less keeps normal measuring.
 */
package com.prirovo.pressdemo;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ScrollView;


public class MaxHeightScrollView extends ScrollView {
    private int maxHeight;

    public MaxHeightScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.attrIdSet113);
        try {
            maxHeight = a.getDimensionPixelSize(R.styleable.attrIdSet113_msv_a_maxHeight, 0);
        } finally {
            a.recycle();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int heightSpecToUse = heightMeasureSpec;

        if(maxHeight > 0) {
            // AT_MOST lets shorter content stay short. The parent's height spec is replaced rather
            // than combined, so the cap is used even where the parent allowed less.
            heightSpecToUse = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST);
        }

        super.onMeasure(widthMeasureSpec, heightSpecToUse);
    }

    public void setMaxHeight(int maxHeight) {
        this.maxHeight = maxHeight;
    }
}
