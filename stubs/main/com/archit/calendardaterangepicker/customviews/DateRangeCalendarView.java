// Stand-in for the calendar date-range picker (com.archit.calendardaterangepicker), written for this project: only the members the app calls.
package com.archit.calendardaterangepicker.customviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * One month at a time: a title row with arrows to the previous and next month, the weekday names and
 * the days. The first tap on a day picks the start of the range, the next tap on the same or a later day
 * picks its end; a tap after a complete range, or before the start, begins a new range.
 */
public class DateRangeCalendarView extends View {

    public interface CalendarListener {
        void onFirstDateSelected(Calendar startDate);

        void onDateRangeSelected(Calendar startDate, Calendar endDate);
    }

    private static final int SELECTED_COLOR = Color.rgb(35, 139, 200);
    private static final int RANGE_COLOR = Color.argb(60, 35, 139, 200);

    private final Calendar month = Calendar.getInstance();
    private Calendar start;
    private Calendar end;
    private CalendarListener listener;
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;

    public DateRangeCalendarView(Context context) {
        this(context, null);
    }

    public DateRangeCalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(14f * density);
        month.setTimeInMillis(startOfDay(Calendar.getInstance()).getTimeInMillis());
        month.set(Calendar.DAY_OF_MONTH, 1);
    }

    public void setFonts(Typeface fonts) {
        textPaint.setTypeface(fonts);
        invalidate();
    }

    public void setCalendarListener(CalendarListener calendarListener) {
        listener = calendarListener;
    }

    private static Calendar startOfDay(Calendar c) {
        Calendar day = (Calendar) c.clone();
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        return day;
    }

    private float titleHeight() {
        return 48f * density;
    }

    private float rowHeight() {
        return 40f * density;
    }

    /** Grid column of the first day of the shown month, counted from the locale's first weekday. */
    private int firstColumn() {
        return (month.get(Calendar.DAY_OF_WEEK) - month.getFirstDayOfWeek() + 7) % 7;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = Math.round(titleHeight() + 7 * rowHeight());
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cell = getWidth() / 7f;
        float textOffset = -(textPaint.ascent() + textPaint.descent()) / 2f;
        textPaint.setColor(Color.DKGRAY);
        float titleY = titleHeight() / 2f + textOffset;
        canvas.drawText(new SimpleDateFormat("MMMM yyyy", Locale.getDefault()).format(month.getTime()),
                getWidth() / 2f, titleY, textPaint);
        canvas.drawText("<", cell / 2f, titleY, textPaint);
        canvas.drawText(">", getWidth() - cell / 2f, titleY, textPaint);

        Calendar day = (Calendar) month.clone();
        SimpleDateFormat weekday = new SimpleDateFormat("EEE", Locale.getDefault());
        day.add(Calendar.DAY_OF_MONTH, -firstColumn());
        textPaint.setColor(Color.GRAY);
        for (int col = 0; col < 7; col++) {
            canvas.drawText(weekday.format(day.getTime()), cell * (col + 0.5f), titleHeight() + rowHeight() / 2f + textOffset, textPaint);
            day.add(Calendar.DAY_OF_MONTH, 1);
        }

        int days = month.getActualMaximum(Calendar.DAY_OF_MONTH);
        day = (Calendar) month.clone();
        for (int d = 1; d <= days; d++) {
            day.set(Calendar.DAY_OF_MONTH, d);
            int index = firstColumn() + d - 1;
            float cx = cell * (index % 7 + 0.5f);
            float cy = titleHeight() + rowHeight() * (index / 7 + 1.5f);
            boolean edge = day.equals(start) || day.equals(end);
            boolean inside = start != null && end != null && day.after(start) && day.before(end);
            if (edge || inside) {
                fillPaint.setColor(edge ? SELECTED_COLOR : RANGE_COLOR);
                canvas.drawCircle(cx, cy, Math.min(cell, rowHeight()) * 0.45f, fillPaint);
            }
            textPaint.setColor(edge ? Color.WHITE : Color.BLACK);
            canvas.drawText(String.valueOf(d), cx, cy + textOffset, textPaint);
        }
    }

    /**
     * This stub changes months only through taps on the arrows in the title row; it has no swipe
     * between months as the library's month pager does.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) return true;
        if (event.getActionMasked() != MotionEvent.ACTION_UP) return super.onTouchEvent(event);
        float cell = getWidth() / 7f;
        int col = Math.min(6, (int) (event.getX() / cell));
        if (event.getY() < titleHeight()) {
            if (col == 0) month.add(Calendar.MONTH, -1);
            if (col == 6) month.add(Calendar.MONTH, 1);
            invalidate();
            return true;
        }
        int row = (int) ((event.getY() - titleHeight()) / rowHeight()) - 1;
        int d = row * 7 + col - firstColumn() + 1;
        if (row < 0 || d < 1 || d > month.getActualMaximum(Calendar.DAY_OF_MONTH)) return true;
        Calendar picked = (Calendar) month.clone();
        picked.set(Calendar.DAY_OF_MONTH, d);
        if (start == null || end != null || picked.before(start)) {
            start = picked;
            end = null;
            if (listener != null) listener.onFirstDateSelected((Calendar) start.clone());
        } else {
            end = picked;
            if (listener != null) listener.onDateRangeSelected((Calendar) start.clone(), (Calendar) end.clone());
        }
        invalidate();
        performClick();
        return true;
    }
}
