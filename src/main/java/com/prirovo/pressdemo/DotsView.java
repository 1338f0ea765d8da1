/*
 * Draws a fixed row of five circles, painting the first filledDots with the filled paint and the
 * rest with the empty paint. Radius, spacing, colours and a reverse flag come from XML attributes.
 * setNumDots sets the count and picks the filled colour from a five-entry low-to-high resource
 * list. onMeasure caches the padding that onDraw uses to place the circles.
 */
package com.prirovo.pressdemo;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;


import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A custom view to display the grade of a measurement by filling dots on a line
 */
public class DotsView extends View {
    private final int dotCount = 5;
    private final float dotRadius;
    private final float dotSpacing;

    private final Paint filledPaint;
    private final Paint emptyPaint;
    private final boolean reversed;

    private int filledDots;
    private Paint currentPaint;
    int paddingLeft;
    int paddingTop;
    int paddingRight;
    int paddingBottom;

    public DotsView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        int filledColor = Color.TRANSPARENT;
        int emptyColor = Color.TRANSPARENT;

        TypedArray a = context.getTheme().obtainStyledAttributes(attributeSet, R.styleable.DotsView, 0, 0);

        try {
            // getDimension returns pixels, so the defaults are 19 px radius and 13 px gap.
            dotRadius = a.getDimension(R.styleable.DotsView_dots_b_radius, 19f);
            dotSpacing = a.getDimension(R.styleable.DotsView_dots_a_spacing, 13f);
            filledColor = a.getColor(R.styleable.DotsView_dots_c_filledColor, Color.TRANSPARENT);
            emptyColor = a.getColor(R.styleable.DotsView_dots_d_emptyColor, getResources().getColor(R.color.iconGrey));
            reversed = a.getBoolean(R.styleable.DotsView_dots_e_reversed,false);
        } finally {
            // Recycled in finally so the TypedArray is released even if reading an attribute
            // throws.
            a.recycle();
        }

        filledPaint = createPaint(filledColor);
        emptyPaint = createPaint(emptyColor);
    }

    private Paint createPaint(int color) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);

        return paint;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        for (int i=0; i<dotCount; i++) {
            currentPaint = i<filledDots ? filledPaint : emptyPaint;
            // Centre x = paddingLeft + r(2i+1) + spacing*i. With defaults and no padding, the
            // centres are at 19, 70, 121 and so on, 51 px apart.
            canvas.drawCircle(paddingLeft+dotRadius*(2*i+1)+dotSpacing*i, paddingTop+dotRadius, dotRadius, currentPaint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // Cached here for onDraw, so drawing relies on a measure pass having run first.
        paddingLeft = getPaddingLeft();
        paddingRight = getPaddingRight();
        paddingTop = getPaddingTop();
        paddingBottom = getPaddingBottom();

        // The measure specs are not consulted. With defaults and no padding, the width is 2*19*5 +
        // 13*4 = 242 px and the height is 38 px.
        int desiredWidth = (int) Math.ceil(paddingLeft + dotRadius * dotCount * 2 + dotSpacing * (dotCount - 1)+paddingRight);
        int desiredHeight = (int) Math.ceil(paddingTop + dotRadius * 2+paddingBottom);

        setMeasuredDimension(desiredWidth, desiredHeight);
    }

    /**
     * Fill numDots of the dots
     * <p>
     * The color of the filled dots will depend on the value of numDots.
     * @param numDots Number of dots to fill
     */
    public void setNumDots(int numDots) {
        filledDots = numDots;
        // 0 keeps the current filled colour. Counts 1 to 5 index the list, so 3 gives resultMed; a
        // count above 5 makes get throw.
        if (numDots>0) {
            List<Integer> colors = Arrays.asList(R.color.resultLow,R.color.resultLow,R.color.resultMed,R.color.resultHigh, R.color.resultHigh);
            if(reversed){
                // Reverses in place; with reversed set, a count of 1 gives resultHigh.
                Collections.reverse(colors);
            }
            int color = ContextCompat.getColor(getContext(), colors.get(numDots-1));
            filledPaint.setColor(color);
        }
        invalidate();
    }
}
