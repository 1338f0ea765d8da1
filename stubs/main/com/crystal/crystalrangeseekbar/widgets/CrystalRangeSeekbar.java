// Stand-in for crystalrangeseekbar (com.crystal.crystalrangeseekbar), written for this project: only the members the app calls.
package com.crystal.crystalrangeseekbar.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.crystal.crystalrangeseekbar.interfaces.OnRangeSeekbarChangeListener;
import com.crystal.crystalrangeseekbar.interfaces.OnRangeSeekbarFinalValueListener;

/**
 * A bar with two thumbs that pick a range between a minimum and a maximum value. The layout may set,
 * in the app namespace: min_value, max_value, min_start_value, max_start_value (floats) and bar_color,
 * bar_highlight_color, left_thumb_color, right_thumb_color (colours).
 */
public class CrystalRangeSeekbar extends View {
    private static final String NS = "http://schemas.android.com/apk/res-auto";

    private float absoluteMinValue;
    private float absoluteMaxValue;
    private float minStartValue;
    private float maxStartValue;
    private float normalizedMinValue;
    private float normalizedMaxValue = 1f;
    private int barColor;
    private int barHighlightColor;
    private int leftThumbColor;
    private int rightThumbColor;
    private float barHeight;
    private float thumbRadius;
    private float barPadding;
    private Paint paint;
    private final RectF rect = new RectF();
    private int pressedThumb;
    private OnRangeSeekbarChangeListener onRangeSeekbarChangeListener;
    private OnRangeSeekbarFinalValueListener onRangeSeekbarFinalValueListener;

    public CrystalRangeSeekbar(Context context) {
        this(context, null);
    }

    public CrystalRangeSeekbar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CrystalRangeSeekbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        absoluteMinValue = floatAttr(attrs, "min_value", 0f);
        absoluteMaxValue = floatAttr(attrs, "max_value", 100f);
        minStartValue = floatAttr(attrs, "min_start_value", absoluteMinValue);
        maxStartValue = floatAttr(attrs, "max_start_value", absoluteMaxValue);
        barColor = colorAttr(attrs, "bar_color", Color.GRAY);
        barHighlightColor = colorAttr(attrs, "bar_highlight_color", Color.BLACK);
        leftThumbColor = colorAttr(attrs, "left_thumb_color", Color.BLACK);
        rightThumbColor = colorAttr(attrs, "right_thumb_color", Color.BLACK);
        init();
    }

    private float floatAttr(AttributeSet attrs, String name, float def) {
        return attrs == null ? def : attrs.getAttributeFloatValue(NS, name, def);
    }

    private int colorAttr(AttributeSet attrs, String name, int def) {
        if (attrs == null) return def;
        int res = attrs.getAttributeResourceValue(NS, name, 0);
        return res != 0 ? getContext().getColor(res) : attrs.getAttributeIntValue(NS, name, def);
    }

    /** Sets up sizes and paints and places the thumbs at the start values; subclasses may add to it. */
    protected void init() {
        float density = getResources().getDisplayMetrics().density;
        barHeight = 4f * density;
        thumbRadius = 10f * density;
        barPadding = thumbRadius;
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        normalizedMinValue = normalize(minStartValue);
        normalizedMaxValue = normalize(maxStartValue);
    }

    public CrystalRangeSeekbar setMinStartValue(float minStartValue) {
        this.minStartValue = minStartValue;
        return this;
    }

    public CrystalRangeSeekbar setMaxStartValue(float maxStartValue) {
        this.maxStartValue = maxStartValue;
        return this;
    }

    /** Moves the thumbs to the start values and reports the range. */
    public void apply() {
        normalizedMinValue = normalize(minStartValue);
        normalizedMaxValue = Math.max(normalizedMinValue, normalize(maxStartValue));
        invalidate();
        notifyChange();
    }

    /** The listener hears the current range at once, then on every move. */
    public void setOnRangeSeekbarChangeListener(OnRangeSeekbarChangeListener listener) {
        onRangeSeekbarChangeListener = listener;
        notifyChange();
    }

    /** The listener hears the range when a thumb is released. */
    public void setOnRangeSeekbarFinalValueListener(OnRangeSeekbarFinalValueListener listener) {
        onRangeSeekbarFinalValueListener = listener;
    }

    /**
     * This stub always returns a boxed Float (here and in getSelectedMaxValue), whereas the
     * library converts the selected values according to its data type setting.
     */
    private Number getSelectedMinValue() {
        return absoluteMinValue + normalizedMinValue * (absoluteMaxValue - absoluteMinValue);
    }

    private Number getSelectedMaxValue() {
        return absoluteMinValue + normalizedMaxValue * (absoluteMaxValue - absoluteMinValue);
    }

    /** Space left and right of the bar, in pixels, so the thumbs fit at its ends. */
    protected float getBarPadding() {
        return barPadding;
    }

    private float normalize(float value) {
        float range = absoluteMaxValue - absoluteMinValue;
        return range == 0f ? 0f : Math.max(0f, Math.min(1f, (value - absoluteMinValue) / range));
    }

    private float toX(float normalized) {
        return barPadding + normalized * (getWidth() - 2f * barPadding);
    }

    private void notifyChange() {
        if (onRangeSeekbarChangeListener != null) {
            onRangeSeekbarChangeListener.valueChanged(getSelectedMinValue(), getSelectedMaxValue());
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = Math.round(2f * thumbRadius) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float centreY = getHeight() / 2f;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(barColor);
        rect.set(barPadding, centreY - barHeight / 2f, getWidth() - barPadding, centreY + barHeight / 2f);
        drawBar(canvas, paint, rect);
        paint.setColor(barHighlightColor);
        rect.set(toX(normalizedMinValue), centreY - barHeight / 2f, toX(normalizedMaxValue), centreY + barHeight / 2f);
        canvas.drawRect(rect, paint);
        paint.setColor(leftThumbColor);
        canvas.drawCircle(toX(normalizedMinValue), centreY, thumbRadius, paint);
        paint.setColor(rightThumbColor);
        canvas.drawCircle(toX(normalizedMaxValue), centreY, thumbRadius, paint);
    }

    /** Draws the whole bar behind the thumbs; rect spans it from barPadding to width - barPadding. */
    protected void drawBar(Canvas canvas, Paint paint, RectF rect) {
        canvas.drawRect(rect, paint);
    }

    @Override
    public synchronized boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) return false;
        float width = getWidth() - 2f * barPadding;
        if (width <= 0f) return false;
        float value = Math.max(0f, Math.min(1f, (event.getX() - barPadding) / width));
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            // The nearer thumb follows the finger; when both sit together the side of the touch decides.
            float toMin = Math.abs(value - normalizedMinValue);
            float toMax = Math.abs(value - normalizedMaxValue);
            // This stub moves whichever thumb is nearer to any touch on the bar, so a tap away
            // from both thumbs still moves one; the library moves a thumb only when the touch
            // lands on it.
            pressedThumb = toMin < toMax || (toMin == toMax && value < normalizedMinValue) ? 1 : 2;
            if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
        }
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_UP) {
            if (pressedThumb == 1) {
                normalizedMinValue = Math.min(value, normalizedMaxValue);
            } else if (pressedThumb == 2) {
                normalizedMaxValue = Math.max(value, normalizedMinValue);
            }
            if (pressedThumb != 0) notifyChange();
        }
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && pressedThumb != 0) {
            pressedThumb = 0;
            if (onRangeSeekbarFinalValueListener != null) {
                onRangeSeekbarFinalValueListener.finalValue(getSelectedMinValue(), getSelectedMaxValue());
            }
        }
        invalidate();
        return true;
    }
}
