/*
 * Plots a line chart of breath values on a 0 to 100 scale. setData turns an ordered map of
 * position to value into BreathSample objects, stores them as the single group "Breaths", and
 * requests layout and a redraw. onMeasure computes the plot area, and onDraw joins each pair of
 * neighbouring samples in every group with a line. The constructor casts its context to
 * MainActivity, so the view must be created with one.
 */
package com.prirovo.pressdemo.CustomView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.prirovo.pressdemo.MainActivity;
import com.prirovo.pressdemo.R;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BasicTimeline extends View {
    private List<BreathSample> samples;
    /**
     * Maps a group name to its ordered samples. onDraw draws every group, though setData only ever
     * fills one.
     */
    HashMap<String, List<BreathSample>> sampleGroups = new HashMap<>();
    private float leftMargin;
    private float topMargin;
    private float plotWidth;
    private float plotHeight;
    private float contentBottom;
    private final MainActivity activity;
    private final Paint columnPaint;
    private int measuredHeight;
    /**
     * Top of the value scale: a value of 100 sits at topMargin and 0 sits at contentBottom.
     */
    private final float maxValue = 100f;
    private final EnumMap<Mode, Integer> modeColors = new EnumMap<>(Mode.class);
    private float plotRight;

    public BasicTimeline(Context context, AttributeSet attrs) {
        super(context, attrs);
        activity = (MainActivity) context;
        int primary = ContextCompat.getColor(activity, R.color.breathPrimary);
        modeColors.put(Mode.Breath, primary);
        Paint outerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        outerPaint.setStyle(Paint.Style.STROKE);
        outerPaint.setStrokeWidth(1f);
        outerPaint.setColor(ContextCompat.getColor(activity, R.color.outerBounds));
        columnPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        columnPaint.setStyle(Paint.Style.STROKE);
        columnPaint.setStrokeCap(Paint.Cap.ROUND);
        columnPaint.setColor(ContextCompat.getColor(activity, R.color.dailyCardsColumn));

    }

    /**
     * Builds a new paint on every call, so each drawn segment allocates one; lines are 8 px wide.
     */
    private Paint getLinePaint() {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(8f);
        paint.setColor(getResources().getColor(R.color.colorPrimaryNight));
        return paint;
    }

    public enum Mode {
        Breath
    }


    protected void drawSamples(HashMap<String, List<BasicTimeline.BreathSample>> groups, Canvas canvas) {

        for (var entry : groups.entrySet()) {
            // A group with a single sample draws nothing, since a line needs two points.
            if (entry.getValue().size() > 1) {
                for (int j = 1; j < entry.getValue().size(); j++) {
                    drawSegment(entry.getValue(), j, canvas);
                }
            }
        }
    }

    protected void drawSegment(List<BasicTimeline.BreathSample> segment, int j, Canvas canvas) {
        int i = j - 1;
        float x1 = xForIndex(segment.get(i).position);
        float x2 = xForIndex(segment.get(j).position);
        // Example: a value of 75 gives (100 - 75) / 100 = 0.25, so with plotHeight 200, y =
        // topMargin + 50.
        float y1 = (maxValue - segment.get(i).value);
        y1 = (y1 / maxValue);
        float y2 = (maxValue - segment.get(j).value);
        y2 = (y2 / maxValue);
        y1 = topMargin + y1 * plotHeight;
        y2 = topMargin + y2 * plotHeight;
        Paint paint = getLinePaint();
        canvas.drawLine(x1, y1, x2, y2, paint);
    }


    /**
     * Measures the view and computes the plot dimensions.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int measuredWidth = View.MeasureSpec.getSize(widthMeasureSpec);
        int measuredHeight = View.MeasureSpec.getSize(heightMeasureSpec);
        int left = getPaddingLeft();
        int right = getPaddingRight();
        int top = getPaddingTop();
        int bottom = getPaddingBottom();
        // Plot width is the measured width minus padding, and the left margin is 2% of that. The
        // plot height is 90% of the padded height.
        plotWidth = measuredWidth - left - right;
        leftMargin = plotWidth * 0.02f;
        plotRight = plotWidth + leftMargin;
        plotHeight = (measuredHeight - top - bottom) * 0.9f;
        topMargin = dpToPx(8f);
        contentBottom = topMargin + plotHeight;
        float padding = dpToPx(22f);
        // The view reports its own height, the plot bottom plus 22 dp, which can differ from the
        // height the parent offered.
        this.measuredHeight = Math.round(contentBottom + padding);
        setMeasuredDimension(measuredWidth, this.measuredHeight);
    }


    public void setData(LinkedHashMap<Integer, Integer> data) {
        samples = new ArrayList<>();
        sampleGroups = new HashMap<>();
        int len = data.size();
        var iterator = data.entrySet().iterator();
        Map.Entry<Integer, Integer> entry = null;
        if (iterator.hasNext()) {
            entry = iterator.next();
        }
        // Loops once per map entry, advancing the iterator in step, so the samples follow the
        // map's insertion order.
        while (samples.size() < len) {
            var y = entry.getValue();
            samples.add(new BreathSample(entry.getKey(), y));
            if (iterator.hasNext()) entry = iterator.next();
            else entry = null;
        }
        sampleGroups.put("Breaths", samples);
        requestLayout();
        invalidate();
    }

    public class BreathSample {
        int position;
        Integer value;

        BreathSample(int position, Integer value) {
            this.position = position;
            this.value = value;
        }
    }

    private float xForIndex(int i) {
        // Positions are a seventh of the plot width apart, plus 8 px per step. Example: plotWidth
        // 700, leftMargin 14 and position 3 give 14 + 300 + 24 = 338.
        return leftMargin + (i * plotWidth / 7) + i * 8;
    }

    private float dpToPx(float dps) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dps, getResources().getDisplayMetrics());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawSamples(sampleGroups, canvas);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }
}
