/*
 * Draws a horizontal rounded progress bar with an optional label on the right. The filled length
 * is percentage times the bar width, and its colour comes from colorScale according to how far the
 * fill reaches. Grey overlays cover the filled part before secondaryFraction and the filled part
 * after trailingFraction. Optional diagonal stripes go over the fill, and an optional thin marker
 * line can be drawn. setFractions clamps all three fractions and either sets them at once or
 * animates them over 400 ms; the animator callbacks write the same fields that onDraw reads.
 */
package com.prirovo.pressdemo.CustomView;

import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.prirovo.pressdemo.R;


import java.util.Arrays;
import java.util.List;

public class BarView extends View {
    private final Paint labelPaint;
    /**
     * Read only in the constructor, which recycles it.
     */
    private final TypedArray attributes;
    private final Path stripePath = new Path();
    private final Paint overlayPaint;
    private final Paint markerPaint;
    private Paint backgroundPaint;
    private Paint valuePaint;
    private int backgroundColor;
    /**
     * setFractions keeps secondaryFraction and trailingFraction within 0..percentage. The defaults
     * 0 and 1 produce no grey overlay, because 1 is clamped down to percentage.
     */
    private float secondaryFraction = 0f;
    private float trailingFraction = 1f;
    /**
     * -1 means no marker; any other value is a fraction of the bar width.
     */
    private float markerPosition = -1f;
    private float percentage;
    private float stripeWidth;
    private float stripeSpacing;
    private boolean hasStripe;
    private String text;
    /**
     * Colour resource ids ordered from low to high; the percentage picks one by equal-width bands.
     */
    private List<Integer> colorScale = Arrays.asList(R.color.resultLow, R.color.resultMed, R.color.resultHigh);

    public BarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        attributes = context.getTheme().obtainStyledAttributes(
                attrs, R.styleable.barViewAttrs,
                0, 0);
        try {
            backgroundColor = attributes.getColor(R.styleable.barViewAttrs_bar_a_bgColor, getResources().getColor(R.color.white));
            text = attributes.getString(R.styleable.barViewAttrs_bar_c_text);
            int labelColor = attributes.getColor(R.styleable.barViewAttrs_bar_e_labelColor, getResources().getColor(R.color.textSecondary));
            percentage = attributes.getFloat(R.styleable.barViewAttrs_bar_b_percentage, 0.5f);
            hasStripe = attributes.getBoolean(R.styleable.barViewAttrs_bar_d_hasStripe, false);
            markerPosition = attributes.getFloat(R.styleable.barViewAttrs_bar_f_markerPosition, -1f);

            labelPaint = createPaint(labelColor);
            backgroundPaint = createPaint(backgroundColor);
            overlayPaint = createPaint(getResources().getColor(R.color.iconGrey));
            markerPaint = createPaint(getResources().getColor(R.color.black));
            // Sends the attribute percentage through the same clamping and colour choice as later
            // updates, without animation.
            setFractions(percentage, 0f, 1f, false);
        } finally {
            attributes.recycle();
        }
    }


    private Paint createPaint(int color) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        return paint;
    }

    private void drawStripes(Canvas canvas, float top, float bottom, float left, float right, Paint paint) {
        // Nothing is drawn when the strip is under one pixel tall.
        float stripeHeight = bottom - top;
        if (stripeHeight < 1) {
            return;
        }
        // Starts one spacing to the left of the edge so the first slanted stripe already covers
        // the left end. Each stripe is a parallelogram leaning right by stripeSpacing.
        float x = left - stripeSpacing;
        stripePath.reset();
        while (x <= right) {
            stripePath.moveTo(x, bottom);
            stripePath.lineTo(x + stripeWidth, bottom);
            stripePath.lineTo(x + stripeSpacing + stripeWidth, top);
            stripePath.lineTo(x + stripeSpacing, top);
            stripePath.lineTo(x, bottom);
            // With the sizes set in onDraw (width 0.2h, spacing 0.3h), the step is 0.4h, leaving a
            // 0.2h gap between stripes along the bottom.
            x += stripeSpacing + stripeWidth / 2;
        }
        canvas.drawPath(stripePath, paint);
    }

    /**
     * Only this animator calls invalidate. The secondary and trailing animators only write their
     * fields and rely on this redraw, because all three play together.
     */
    private void updatePercentage(ValueAnimator anim) {
        percentage = (float) anim.getAnimatedValue();
        invalidate();
    }

    public void setFractions(float percentage, float secondaryFraction, float trailingFraction, boolean animate) {
        // Start values are the current fields, so a new animation continues from whatever is on
        // screen, even in the middle of an earlier animation.
        float startPercentage = this.percentage;
        float startSecondary = this.secondaryFraction;
        float startTrailing = this.trailingFraction;
        // Caps each fraction at 1 but sets no lower bound, then caps the two extra fractions at
        // the new percentage. Example: (1.3, 0.2, 0.9) gives 1, 0.2, 0.9, and (0.5, 0.7, 1) gives
        // 0.5, 0.5, 0.5.
        percentage = Math.min(percentage, 1f);
        secondaryFraction = Math.min(secondaryFraction, 1f);
        trailingFraction = Math.min(trailingFraction, 1f);
        if (trailingFraction > percentage) trailingFraction = percentage;
        if (secondaryFraction > percentage) secondaryFraction = percentage;
        // Uses equal-width bands: with three colours, 0.3 gives index 0, 0.5 gives 1, and 0.7 or
        // 1.0 gives 2. The min stops 1.0 from indexing past the end.
        int numColor = Math.min((int) (colorScale.size() * percentage), colorScale.size() - 1);
        // The new colour applies at once, even when the length is animated.
        valuePaint = createPaint(getResources().getColor(colorScale.get(numColor)));
        if (animate) {
            float finalPercentage = percentage;
            ValueAnimator a1 = ValueAnimator.ofFloat(startPercentage, finalPercentage);
            a1.addUpdateListener(this::updatePercentage);
            ValueAnimator a2 = ValueAnimator.ofFloat(startSecondary, secondaryFraction);
            a2.addUpdateListener(this::updateSecondary);
            ValueAnimator a3 = ValueAnimator.ofFloat(startTrailing, trailingFraction);
            a3.addUpdateListener(this::updateTrailing);
            AnimatorSet set = new AnimatorSet();
            set.playTogether(a1, a2, a3);
            set.setDuration(400);
            set.start();
        } else {
            this.percentage = percentage;
            this.secondaryFraction = secondaryFraction;
            this.trailingFraction = trailingFraction;
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int height = getHeight();
        int width = getWidth();
        // The corner radius is half the smaller side, so a wide bar gets fully rounded ends.
        int radius = Math.min(height, width) / 2;
        float r = radius;
        // With a label, the bar takes 80% of the width and the label is drawn in the remaining
        // space.
        float barWidth = text != null ? width * 0.8f : width;
        RectF entireRect = new RectF(0, 0, barWidth, height);
        canvas.drawRoundRect(entireRect, r, r, backgroundPaint);
        canvas.save();
        Path path = new Path();
        path.addRect(0, 0, percentage * barWidth, height, Path.Direction.CCW);
        // Every fill drawing after this point is limited to the filled length until restore.
        canvas.clipPath(path);
        RectF valueRect = new RectF(0, 0, percentage * barWidth, height);
        canvas.drawRoundRect(valueRect, r, r, valuePaint);
        if (hasStripe) {
            stripeWidth = height * 0.2f;
            stripeSpacing = height * 0.3f;
            path.reset();
            path.addRoundRect(valueRect, r, r, Path.Direction.CW);
            // Intersecting with the rounded fill shape makes the stripes follow its rounded ends.
            canvas.clipPath(path);
            drawStripes(canvas, 0, height, 0, barWidth, overlayPaint);
        }
        // The secondary overlay is drawn inside the clips already set, so it covers at most the
        // filled part, from the left up to secondaryFraction.
        path.reset();
        path.addRect(0, 0, secondaryFraction * barWidth, height, Path.Direction.CCW);
        canvas.clipPath(path);
        canvas.drawRoundRect(valueRect, r, r, overlayPaint);
        canvas.restore();
        // The restore drops the secondary clip, so the trailing overlay gets its own region.
        canvas.save();
        path.reset();
        // Greys the fill from trailingFraction to percentage; this region is empty when the two
        // are equal.
        path.addRect(barWidth * trailingFraction, 0, percentage * barWidth, height, Path.Direction.CCW);
        canvas.clipPath(path);
        canvas.drawRoundRect(valueRect, r, r, overlayPaint);
        canvas.restore();
        if (markerPosition != -1) {
            // The marker is 0.5% of the bar width and ends exactly at its position.
            float markerWidth = barWidth * 0.005f;
            RectF markerRect = new RectF(markerPosition * barWidth - markerWidth, 0, markerPosition * barWidth, height);
            canvas.drawRect(markerRect, markerPaint);
        }
        if (text != null) {
            // Text size and baseline are both 80% of the height; drawing starts at 85% of the
            // width, just past the bar's 80%.
            labelPaint.setTextSize(height * 0.8f);
            canvas.drawText(text, width * 0.85f, height * 0.8f, labelPaint);
        }
    }

    @Override
    public void setBackgroundColor(int color) {
        // color is a colour resource; the attribute array was recycled in the constructor
        backgroundColor = getResources().getColor(color);
        // Does not call invalidate, so the new colour shows on the next redraw.
        backgroundPaint = createPaint(backgroundColor);
    }

    private void updateSecondary(ValueAnimator anim) {
        secondaryFraction = (float) anim.getAnimatedValue();
    }

    private void updateTrailing(ValueAnimator anim) {
        trailingFraction = (float) anim.getAnimatedValue();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Takes effect on the next setFractions call, because that is where the fill colour is chosen.
     */
    public void setColorScale(List<Integer> colors) {
        colorScale = colors;
    }

    /**
     * Does not call invalidate; the change shows on the next redraw.
     */
    public void setHasStripe(boolean stripe) {
        this.hasStripe = stripe;
    }
    public void setPercentage(float value) {
        setFractions(value, 0f, 1f, false);
    }
    public void setText(String text) {
        this.text = text;
    }
}
