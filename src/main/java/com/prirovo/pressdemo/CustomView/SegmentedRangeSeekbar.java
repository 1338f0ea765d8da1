/*
 * Extends CrystalRangeSeekbar to paint the bar as equal-width coloured segments taken from an
 * integer-array resource, with optional dividers between them. When snapping is on, the release
 * position is moved to the nearest segment boundary. The constructor reads four attributes through
 * overridable read methods, then init loads the colour array. Both drawBar and snapping divide by
 * segmentColors.length, so the colours attribute must be set.
 */
package com.prirovo.pressdemo.CustomView;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.prirovo.pressdemo.R;

import com.crystal.crystalrangeseekbar.widgets.CrystalRangeSeekbar;
import com.prirovo.pressdemo.AppUtils;

public class SegmentedRangeSeekbar extends CrystalRangeSeekbar {
    private final int unsetValue = -1;
    private int[] segmentColors;
    protected int colorsResId;
    protected boolean snapEnabled;
    protected float dividerWidth;
    protected int dividerColor;

    public SegmentedRangeSeekbar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SegmentedRangeSeekbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.SegmentedRangeSeekbar);
        try {
            this.colorsResId = readColorsResId(typedArray);
            this.snapEnabled = readSnapEnabled(typedArray);
            this.dividerWidth = readDividerWidth(typedArray);
            this.dividerColor = readDividerColor(typedArray);
        } finally {
            typedArray.recycle();
        }
        // Runs after colorsResId is read, because init needs it to load the colours.
        init();
    }

    protected float readDividerWidth(TypedArray typedArray) {
        return typedArray.getDimension(R.styleable.SegmentedRangeSeekbar_srs_a_dividerWidth, 0.0F);
    }

    protected int readDividerColor(TypedArray typedArray) {
        return typedArray.getColor(R.styleable.SegmentedRangeSeekbar_srs_b_dividerColor, 0);
    }

    protected int readColorsResId(TypedArray typedArray) {
        // -1 marks "no resource" and is rejected again in init.
        return typedArray.getResourceId(R.styleable.SegmentedRangeSeekbar_srs_c_colors, -1);
    }

    protected boolean readSnapEnabled(TypedArray typedArray) {
        return typedArray.getBoolean(R.styleable.SegmentedRangeSeekbar_srs_d_snap, false);
    }

    // Draws the bar one colored segment at a time, with an optional divider after each segment.
    @Override
    protected void drawBar(Canvas canvas, Paint paint, RectF rect) {
        // Example: width 600, padding 30, 6 colours gives (600 - 60) / 6 = 90 px per segment.
        float segmentWidth = (getWidth() - getBarPadding() * 2.0F) / segmentColors.length;
        // The divider width is read as a dimension and then passed through dpToPx; half of it
        // trims each side of a boundary.
        float halfDivider = AppUtils.dpToPx(getContext(), dividerWidth) / 2.0F;
        float left = rect.left;
        float right = rect.right;
        // Covers only the segments the rect overlaps. With rect 120..400 and the example sizes:
        // floor(90 / 90) = 1 and ceil(370 / 90) = 5, so segments 1 to 4 are drawn.
        int segment = (int) Math.floor(((left - getBarPadding()) / segmentWidth));
        int endSegment = (int)Math.ceil((right - getBarPadding()) / segmentWidth);
        while (segment < endSegment) {
            paint.setColor(segmentColors[segment]);
            // Each piece stops half a divider before its boundary, but never past the rect's
            // original right edge.
            rect.right = Math.min(getBarPadding() + (segmentWidth * (segment + 1)) - halfDivider, right);
            canvas.drawRect(rect, paint);
            if (dividerWidth > 0.0F) {
                paint.setColor(dividerColor);
                rect.left = rect.right;
                rect.right = (rect.left + 2.0F * halfDivider);
                canvas.drawRect(rect, paint);
            }
            // The next piece starts half a divider after the boundary, never before the original
            // left edge.
            rect.left = Math.max(getBarPadding() + (segmentWidth * (segment + 1)) + halfDivider, left);
            segment += 1;
        }
    }

    @Override
    protected void init() {
        super.init();
        // 0 and -1 both mean no resource; in that case segmentColors stays null.
        if (colorsResId != 0.0F && colorsResId != -1) {
            segmentColors = getResources().getIntArray(colorsResId);
        }
    }

    @Override
    public synchronized boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        int action = event.getAction();
        // On release, snap the touch position to the nearest segment boundary.
        if (snapEnabled && (action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
            // Uses the highest pointer index in the event.
            int pointerIndex = event.getPointerCount() - 1;
            // Coordinates are read by pointer index, as getX expects.
            float x = event.getX(pointerIndex);
            float segmentSize = (getWidth() - getBarPadding() * 2.0F) / (float) segmentColors.length;
            // Example: segment size 90, padding 30, x = 250 gives an offset of 220 % 90 = 40 and a
            // distance of 50.
            float posInSegment = (x - getBarPadding()) % segmentSize;
            float distanceToNext = segmentSize - posInSegment;
            // Because 50 ≥ 45, x snaps back to 210. For x = 280 the distance is 20, so it moves
            // forward to 300.
            float newX = distanceToNext >= segmentSize / 2.0F ? x - posInSegment : x + distanceToNext;
            // The event is moved before the superclass handles it, so the thumb settles on the
            // boundary.
            event.setLocation(newX, event.getY(pointerIndex));
        }
        super.onTouchEvent(event);
        // Every event is reported as consumed while the view is enabled, whatever the superclass
        // returns.
        return true;
    }
}
