/*
 * Draws a circular gauge: a 270-degree background arc open at the bottom, a coloured progress arc
 * over it, and a centred text value. setData measures the value against the scaleMax attribute and
 * picks a bad, mid or good colour from the rounded value. setDataWithMax switches to a full
 * 360-degree ring measured against a given maximum, in a colour the caller chooses. A data value
 * of -1 means no reading and shows "SET". onSizeChanged must run before onDraw, because it builds
 * the rectangles that drawing uses.
 */
package com.prirovo.pressdemo.CustomView;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.prirovo.pressdemo.R;


import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ArcView extends View {
    /**
     * When true, the value is shown with one decimal place, except that a rounded 10 is shown as
     * "10".
     */
    public boolean showDecimal = false;
    private boolean hasMax = false;
    private final Rect textBounds;
    private float strokeWidth;
    private final Paint maxPaint;
    private Paint arcPaint, progressPaint;
    private final Paint emptyPaint, maxTextPaint, valuePaint, setPaint;
    private RectF arcRect, viewRect;
    /**
     * A data value of -1 is the no-reading marker that onDraw checks; maxValue is used only while
     * hasMax is true.
     */
    private float data, maxValue;
    /**
     * The value that fills the whole 270-degree arc in setData mode; it defaults to 10.
     */
    private final int scaleMax;
    private final boolean reverseColors;

    public ArcView(Context context, AttributeSet attrs) {
        super(context, attrs);


        TypedArray ta = context.getTheme().obtainStyledAttributes(
                attrs, R.styleable.arcViewAttrs,
                0, 0);
        try {
            scaleMax = ta.getInteger(R.styleable.arcViewAttrs_arc_f_scaleMax, 10);
            int progressColor = ta.getColor(R.styleable.arcViewAttrs_arc_c_progressColor, 0);
            int bgColor = ta.getColor(R.styleable.arcViewAttrs_arc_a_bgColor, 0);
            int emptyColor = ta.getColor(R.styleable.arcViewAttrs_arc_b_emptyColor, 0);
            int maxColor = ta.getColor(R.styleable.arcViewAttrs_arc_h_maxColor, 0);
            int strokeWidth = ta.getInteger(R.styleable.arcViewAttrs_arc_d_strokeWidth, 4);
            reverseColors = ta.getBoolean(R.styleable.arcViewAttrs_arc_e_reverseColors, false);
            // This must be set before the createStrokePaint calls below, because they read this
            // field for the stroke width.
            this.strokeWidth = dpToPx(strokeWidth);

            arcPaint = createStrokePaint(bgColor);
            maxPaint = createStrokePaint(maxColor);
            emptyPaint = createStrokePaint(emptyColor);

            progressPaint = createStrokePaint(progressColor);
            progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            progressPaint.setStyle(Paint.Style.STROKE);
            progressPaint.setStrokeCap(Paint.Cap.ROUND);
            progressPaint.setStrokeWidth(this.strokeWidth);
            progressPaint.setColor(progressColor);

            // Text sizes are in dp: 30 for the plain value, 15 in ring mode and 22 for the "SET"
            // placeholder.
            valuePaint = createTextPaint(30, R.color.textSecondary, Paint.Align.CENTER, "sans-serif", Typeface.BOLD);
            maxTextPaint = createTextPaint(15, R.color.textSecondary, Paint.Align.CENTER, "sans-serif-light", Typeface.NORMAL);
            setPaint = createTextPaint(22, R.color.iconGrey, Paint.Align.CENTER, "sans-serif", Typeface.BOLD);
            textBounds = new Rect();
        } finally {
            // Recycling in finally returns the styled attributes even if one of the reads throws.
            ta.recycle();
        }


    }

    private Paint createStrokePaint(int color) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(strokeWidth);
        paint.setColor(color);
        return paint;
    }

    private Paint createTextPaint(float textSize, int colorResId, Paint.Align align, String fontFamily, int typeface) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, textSize, getResources().getDisplayMetrics()));
        paint.setColor(getResources().getColor(colorResId));
        paint.setTypeface(Typeface.create(fontFamily, typeface));
        paint.setTextAlign(align);
        return paint;
    }

    /**
     * Centres horizontally through CENTER alignment at half the width. Centres vertically by
     * moving the baseline down by the text's measured centre, since exactCenterY is negative for
     * text drawn above the baseline.
     */
    private void drawCenteredText(String text, Paint paint, Canvas canvas) {
        paint.getTextBounds(text, 0, text.length(), textBounds);
        float x = viewRect.width() * 0.5f;
        float y = viewRect.height() * 0.5f - textBounds.exactCenterY();
        canvas.drawText(text, x, y, paint);
    }

    /**
     * colorId is a colour resource id, resolved here. onDraw stays in full-ring mode until setData
     * is called.
     */
    public void setDataWithMax(float data, float maxValue, int colorId) {
        hasMax = true;
        this.data = data;
        this.maxValue = maxValue;
        progressPaint.setColor(ContextCompat.getColor(getContext(), colorId));
        invalidate();
    }


    @Override
    protected void onDraw(Canvas canvas) {
        boolean hasData = (this.data != -1);
        if (!hasData) {
            arcPaint = emptyPaint;
        }
        // Canvas angles run clockwise from 3 o'clock, so starting at 135 and sweeping 270 runs
        // from lower left to lower right, leaving a gap at the bottom.
        canvas.drawArc(arcRect, 135, 270, false, arcPaint);
        // Ring mode draws a full circle starting at the bottom.
        if (hasMax) canvas.drawArc(arcRect, 90, 360, false, maxPaint);
        if (hasData) {
            if (!hasMax) {
                // Example: data 5 with scaleMax 10 sweeps 135 degrees, half the arc.
                final float sweepAngle = (this.data / scaleMax) * 270f;
                canvas.drawArc(arcRect, 135, sweepAngle, false, progressPaint);
            } else {
                // Example: data 30 with maxValue 120 sweeps 90 degrees, starting from the top at
                // 270.
                final float sweepAngle = (this.data / maxValue) * 360f;
                canvas.drawArc(arcRect, 270, sweepAngle, false, progressPaint);
            }
        }
        String result;
        if (this.data == -1) result = "SET";
        else if (!showDecimal) result = "" + Math.round(this.data);
        else {
            // Rounds to one decimal place: 7.46 becomes 74.6, which rounds to 75, giving 7.5.
            float v = (float) Math.round(this.data * 10) / 10;
            // Only an exact 10 drops the decimal, so 9.96 rounds to 10 and shows "10" rather than
            // "10.0".
            if (v == (float) 10) {
                result = String.format("%.0f", v);
            } else {
                result = String.format("%.1f", v);
            }
        }
        // "SET" uses setPaint, ring mode uses the smaller maxTextPaint, and arc mode uses the
        // larger valuePaint.
        drawCenteredText(result, this.data == -1 ? setPaint : (hasMax ? maxTextPaint : valuePaint), canvas);
    }

    /**
     * Recalculates the drawing bounds of the ArcView when its size changes.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewRect = new RectF(0, 0, w, h);
        // The arc rectangle is square and uses the width for both sides. It is inset by half the
        // stroke so the stroke stays inside the view; the height only affects where the text is
        // centred.
        arcRect = new RectF(strokeWidth / 2, strokeWidth / 2, w - (strokeWidth / 2), w - (strokeWidth / 2));
    }

    public void setData(float value) {
        this.data = value;
        hasMax = false;
        if (value > 0) {
            // Eleven colours are indexed by the rounded value. For example, 2.4 rounds to 2 and
            // picks arcBad, while 6.6 rounds to 7 and picks arcGood. A value of 0 or below keeps
            // the current colour.
            List<Integer> colors = Arrays.asList(R.color.arcBad,
                    R.color.arcBad,
                    R.color.arcBad,
                    R.color.arcMid,
                    R.color.arcMid,
                    R.color.arcMid,
                    R.color.arcMid,
                    R.color.arcGood,
                    R.color.arcGood,
                    R.color.arcGood,
                    R.color.arcGood);
            // Reversing the list makes low indices the good colours and high indices the bad ones.
            if (reverseColors) Collections.reverse(colors);
            int index = Math.round(value);
            progressPaint.setColor(ContextCompat.getColor(getContext(),colors.get(index)));
        }
        invalidate();
    }

    private float dpToPx(float dps) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dps, getResources().getDisplayMetrics());
    }
}
