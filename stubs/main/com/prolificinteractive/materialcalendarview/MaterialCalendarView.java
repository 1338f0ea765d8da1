// Stand-in for material-calendarview's MaterialCalendarView (com.prolificinteractive.materialcalendarview), written for
// this project: only the members the app calls. The served 1.4.3 needs the old support library's ViewPager, and no
// AndroidX version of it is served.
package com.prolificinteractive.materialcalendarview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * One month: a title between a left and a right arrow, the weekday names, and the days, with the selected range of
 * days filled.
 */
public class MaterialCalendarView extends View {

    private static final int RANGE_COLOR = Color.rgb(35, 139, 200);

    private final Calendar month = Calendar.getInstance();
    private CalendarDay rangeStart;
    private CalendarDay rangeEnd;
    private final Paint headerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint weekDayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint datePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Arrow leftArrow = new Arrow(true);
    private final Arrow rightArrow = new Arrow(false);
    private final float density;

    public MaterialCalendarView(Context context) {
        this(context, null);
    }

    public MaterialCalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
        for (Paint p : new Paint[]{headerPaint, weekDayPaint, datePaint}) {
            p.setTextAlign(Paint.Align.CENTER);
            p.setTextSize(14f * density);
            p.setColor(Color.BLACK);
        }
        fillPaint.setColor(RANGE_COLOR);
        month.set(Calendar.DAY_OF_MONTH, 1);
    }

    public void setDateTextAppearance(int resourceId) {
        applyAppearance(datePaint, resourceId);
    }

    public void setHeaderTextAppearance(int resourceId) {
        applyAppearance(headerPaint, resourceId);
    }

    public void setWeekDayTextAppearance(int resourceId) {
        applyAppearance(weekDayPaint, resourceId);
    }

    private void applyAppearance(Paint paint, int resourceId) {
        TypedArray a = getContext().obtainStyledAttributes(resourceId, new int[]{android.R.attr.textSize, android.R.attr.textColor});
        paint.setTextSize(a.getDimension(0, paint.getTextSize()));
        paint.setColor(a.getColor(1, paint.getColor()));
        a.recycle();
        invalidate();
    }

    public Drawable getLeftArrowMask() {
        return leftArrow;
    }

    public Drawable getRightArrowMask() {
        return rightArrow;
    }

    /** Selects the days from first to last, both included. */
    public void selectRange(CalendarDay first, CalendarDay last) {
        rangeStart = first;
        rangeEnd = last;
        invalidate();
    }

    /** Shows the month of day. */
    public void setCurrentDate(CalendarDay day) {
        month.setTimeInMillis(day.toCalendar().getTimeInMillis());
        month.set(Calendar.DAY_OF_MONTH, 1);
        invalidate();
    }

    private boolean selected(int day) {
        if (rangeStart == null || rangeEnd == null) {
            return false;
        }
        int key = CalendarDay.from(month.get(Calendar.YEAR), month.get(Calendar.MONTH), day).key();
        return key >= rangeStart.key() && key <= rangeEnd.key();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = (int) (48f * density * 8);
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float row = getHeight() / 8f;
        float cell = getWidth() / 7f;
        canvas.drawText(new SimpleDateFormat("MMMM yyyy", Locale.getDefault()).format(month.getTime()),
                getWidth() / 2f, row * 0.65f, headerPaint);
        // The arrows are only drawn, and touching them does not change the month, unlike the
        // library, where they move to the next or previous month.
        int arrow = (int) (row * 0.5f);
        leftArrow.setBounds((int) (cell / 2), (int) (row / 4), (int) (cell / 2) + arrow, (int) (row / 4) + arrow);
        leftArrow.draw(canvas);
        rightArrow.setBounds(getWidth() - (int) (cell / 2) - arrow, (int) (row / 4), getWidth() - (int) (cell / 2), (int) (row / 4) + arrow);
        rightArrow.draw(canvas);

        Calendar day = (Calendar) month.clone();
        int firstWeekDay = day.getFirstDayOfWeek();
        SimpleDateFormat weekDayFormat = new SimpleDateFormat("EEE", Locale.getDefault());
        for (int i = 0; i < 7; i++) {
            day.set(Calendar.DAY_OF_WEEK, (firstWeekDay - 1 + i) % 7 + 1);
            canvas.drawText(weekDayFormat.format(day.getTime()), cell * (i + 0.5f), row * 1.65f, weekDayPaint);
        }
        int offset = (month.get(Calendar.DAY_OF_WEEK) - firstWeekDay + 7) % 7;
        int days = month.getActualMaximum(Calendar.DAY_OF_MONTH);
        for (int d = 1; d <= days; d++) {
            int index = offset + d - 1;
            float cx = cell * (index % 7 + 0.5f);
            float top = row * (2 + index / 7);
            if (selected(d)) {
                canvas.drawCircle(cx, top + row / 2, Math.min(cell, row) * 0.45f, fillPaint);
            }
            canvas.drawText(String.valueOf(d), cx, top + row * 0.65f, datePaint);
        }
    }

    /** A month arrow, a chevron in the arrow paint; a colour filter recolours it (or hides it, when transparent). */
    private final class Arrow extends Drawable {
        private final boolean left;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        Arrow(boolean left) {
            this.left = left;
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2f * density);
            paint.setColor(Color.DKGRAY);
        }

        @Override
        public void draw(Canvas canvas) {
            android.graphics.Rect b = getBounds();
            Path path = new Path();
            float tip = left ? b.left : b.right;
            float back = left ? b.right : b.left;
            path.moveTo(back, b.top);
            path.lineTo(tip, b.exactCenterY());
            path.lineTo(back, b.bottom);
            canvas.drawPath(path, paint);
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
            invalidateSelf();
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
            MaterialCalendarView.this.invalidate();
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
