/*
 * Draws a week of symptom scores as line series on a custom view. setData turns each named
 * day-to-value map into a list of points, then requests layout and a redraw. onMeasure derives the
 * horizontal margin, plot width and plot height from the measure spec and padding. onDraw passes
 * the stored series to drawSeries, which draws one line between each pair of consecutive points.
 * xForIndex and drawSegment read the fields that onMeasure sets, so drawing relies on a measure
 * pass having run first.
 */
package com.prirovo.pressdemo;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class WeeklySymptomTimeline extends View {
	public enum SeriesType{
		Symptom;
	}
	public class SymptomPoint {
		int day;
		Integer value;

		SymptomPoint(int d, Integer v){
			day = d;
			value = v;
		}
	}
	private final MainActivity activity;
	private final Paint columnPaint;

	private float contentWidth;
	private int measuredHeight;
	private float marginStart;
	private float plotRight;
	private float plotHeight;
	private float topOffset;
	private float totalHeight;

	private final List<Float> positions = new ArrayList<>();

	private final float maxValue = 100;
	HashMap<String, List<SymptomPoint>> seriesData = new HashMap<String, List<SymptomPoint>>();
	private final EnumMap<SeriesType, Integer> seriesColors = new EnumMap<>(SeriesType.class);

	public WeeklySymptomTimeline(Context context, AttributeSet attrs) {
		super(context, attrs);

		// The hosting context must be a MainActivity; any other context makes this cast throw
		// ClassCastException.
		activity = (MainActivity)context;

		seriesColors.put(SeriesType.Symptom, ContextCompat.getColor(activity, R.color.symptomPrimary));

		final Paint rectPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		rectPaint.setStyle(Paint.Style.STROKE);
		rectPaint.setStrokeWidth(1f);
		rectPaint.setColor(ContextCompat.getColor(activity, R.color.outerBounds));

		columnPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		columnPaint.setStyle(Paint.Style.STROKE);
		columnPaint.setStrokeCap(Paint.Cap.ROUND);
		columnPaint.setColor(ContextCompat.getColor(activity, R.color.dailyCardsColumn));
	}

	/**
	 * Builds a new paint on each call, and the style index picks the stroke pattern: 1 is solid, 2
	 * dotted, 3 dashed, and any other index keeps the default solid stroke, all in the same
	 * symptom colour.
	 */
	private Paint createSeriesPaint(int seriesIndex) {
		final Paint ret = new Paint(Paint.ANTI_ALIAS_FLAG);

		ret.setStyle(Paint.Style.FILL);
		ret.setStrokeWidth(8f);

		switch (seriesIndex){
			case 1:
				// Solid line
				break;
			case 2:
				// Dotted line
				ret.setPathEffect(new DashPathEffect(new float[] { 0, 2, 4, 6}, 0));
				break;
			case 3:
				// Dashed line
				ret.setPathEffect(new DashPathEffect(new float[]{10, 8}, 5));
				break;
		}

		ret.setColor(this.getResources().getColor(R.color.symptomPrimary));
		return ret;
	}

	/**
	 * Draws the line from point valueIndex-1 to point valueIndex, so valueIndex must be at least
	 * 1, and both values must be non-null because they are unboxed.
	 */
	protected void drawSegment(List<SymptomPoint> series, int valueIndex, Canvas canvas, int seriesIndex) {
		float x_loc0 = xForIndex(series.get(valueIndex-1).day);
		float x_loc1 = xForIndex(series.get(valueIndex).day);

		// Values are read on a 0 to 100 scale and inverted so that higher scores sit nearer the
		// top: a value of 75 gives (100-75)/100 = 0.25, drawn at topOffset + 0.25 * plotHeight.
		float y_loc0 = (float) (100 - series.get(valueIndex-1).value) / 100;
		float y_loc1 = (float) (100 - series.get(valueIndex).value) / 100;
		canvas.drawLine(
				x_loc0, topOffset + (y_loc0 * plotHeight),
				x_loc1, topOffset + (y_loc1 * plotHeight),
				createSeriesPaint(seriesIndex));
	}

	protected void drawSeries(HashMap<String, List<SymptomPoint>> seriesData, Canvas canvas) {
		// index counts only the series that get drawn, starting at 1, so the first drawn series is
		// solid, the second dotted, the third dashed and any later ones solid; HashMap iteration
		// order is unspecified, so which series gets which style need not follow the order given
		// to setData.
		int index = 0;
		for (Map.Entry<String, List<SymptomPoint>> entry : seriesData.entrySet()) {
			if(entry.getValue().size() > 1) { //If there's only 1 point, don't draw line
				index++;
				for (int i = 1; i < entry.getValue().size(); i++) {
					drawSegment(entry.getValue(), i, canvas, index);
				}
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		int paddingLeft = getPaddingLeft();
		int paddingRight = getPaddingRight();
		int paddingTop = getPaddingTop();
		int paddingBottom = getPaddingBottom();

		// Only the size of each spec is used, never its mode, and the reported width is always the
		// full spec width.
		contentWidth = widthSize - paddingLeft - paddingRight;
		// Two percent margin at start
		marginStart = contentWidth * .02f;
		plotRight = marginStart + contentWidth;
		// plotHeight will be needed in onDraw
		plotHeight = heightSize - paddingTop - paddingBottom;
		topOffset = dpToPx(8);
		totalHeight = topOffset + plotHeight;
		measuredHeight = Math.round(totalHeight);
		setMeasuredDimension(widthSize, measuredHeight);
	}

	/**
	 * Replaces all series at once; points keep the iteration order of each inner LinkedHashMap, so
	 * lines join days in insertion order rather than in sorted day order.
	 */
	public void setData(LinkedHashMap<String, LinkedHashMap<Integer, Integer>> series) {
		List<SymptomPoint> stressPoints = new ArrayList<>();

		seriesData = new HashMap<String, List<SymptomPoint>>();

		for (Map.Entry<String, LinkedHashMap<Integer, Integer>> entry : series.entrySet()) {
			List<SymptomPoint> points = new ArrayList<>();

			for (Map.Entry<Integer, Integer> point : entry.getValue().entrySet()) {
				points.add(new SymptomPoint(point.getKey(), point.getValue()));
			}
			seriesData.put(entry.getKey(), points);
		}

		// requestLayout schedules a new measure pass so the geometry fields are refreshed, and
		// invalidate schedules onDraw with the new data.
		requestLayout();
		invalidate();
	}

	/**
	 * Maps a day number to an x position: a seventh of the content width per day, plus 8px per
	 * day, after the 2% margin; with contentWidth 700, day 3 gives 14 + 300 + 24 = 338.
	 */
	private float xForIndex(float day) {
		return marginStart + contentWidth * day / 7f + day * 8;
	}

	private float dpToPx(float dp) {
		return TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP,
				dp,
				getResources().getDisplayMetrics());
	}

	@Override
	protected void onDraw(Canvas canvas) {
		drawSeries(seriesData, canvas);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
	}
}
