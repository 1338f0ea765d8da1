/*
 * Draws a four-wedge pie chart in which each wedge's radius grows with its category's value, then
 * adds an inner ring, curved category names, value or date labels and a centre icon, and reports
 * which wedge the user taps. setData builds one Section per fixed category id and assigns its
 * angles. onSizeChanged turns the view size into bounding squares and label positions, and onDraw
 * paints from that stored state while also recording the start angles that onTouchEvent searches.
 * setData must run before the view is sized or drawn, because onSizeChanged and onDraw iterate
 * over the section list it creates.
 */
package com.prirovo.pressdemo.CustomView;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.res.ResourcesCompat;

import com.prirovo.pressdemo.R;
import com.prirovo.pressdemo.AppUtils;
import com.prirovo.pressdemo.DataTypes.Challenge;


import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

import com.google.gson.annotations.SerializedName;

public class VariableRadiusPieChartView extends View {

    /**
     * Per-category drawing state: setData and distributeSections fill the value and angles,
     * layoutSections fills the bounds, path and points, and onDraw reads them all.
     */
    public class Section {
        public int categoryId;
        /**
         * A value of -1 is the sentinel for a category missing from the data map; it selects the
         * calendar-icon and date-label drawing instead of a sized wedge.
         */
        float value;
        float startAngle;
        float sweepAngle;
        PointF indicatorPoint;
        PointF labelPoint;
        PointF textPoint;
        /**
         * Zero means no date is scheduled, so the label keeps its default text.
         */
        long scheduledDate = 0L;
        /**
         * For -1 sections layoutSections replaces this with the shared outerBounds object, so the
         * wedge is drawn at full size.
         */
        RectF arcBounds;
        /**
         * Arc along which the category name is drawn; layoutSections appends to it with addArc.
         */
        Path arcPath;
        String label;

        Section(int categoryId, float value, long scheduledDate) {
            this.categoryId = categoryId;
            this.value = value;
            this.startAngle = 0;
            this.sweepAngle = 0;
            this.indicatorPoint = new PointF();
            this.labelPoint = new PointF();
            this.textPoint = new PointF();
            this.scheduledDate = scheduledDate;
            this.arcBounds = new RectF();
            this.arcPath = new Path();
            this.label = "Pick a date";
        }

        public float getValue(){
            return value;
        }

        public void setLabel(String s) {
            label = s;
        }
    }

    @SerializedName("center_text_paint")
    private final Paint centerTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private float digestiveX;
    private float digestiveY;
    private float myX;
    private float myY;
    private float profileX;
    private float profileY;

    private final String labelMy = "My";
    private final String labelDigestive = "Digestive";
    private final String labelProfile = "Profile";

    private final Rect textBounds = new Rect();
    private final Rect scheduledBounds = new Rect();

    /**
     * Category id whose wedge stays fully visible while all others are dimmed; 0 means no
     * highlight.
     */
    private int highlightedSection = 0;
    private SectionListener listener;
    private final Paint strokePaint;
    private final Paint fillPaint;
    private final Paint outlinePaint;
    private final Paint hoverPaint;
    private final Paint shadowPaint;
    private final RectF outerBounds;
    private final RectF innerBounds;
    private final RectF labelArcBounds;
    private LinkedHashMap<Integer, Float> values;
    private LinkedHashMap<Integer, Long> dates;
    private List<Section> sections;
    /**
     * Filled in onDraw in section order (45, 135, 225, 315 for four sections), which is ascending,
     * as Arrays.binarySearch in onTouchEvent requires.
     */
    private float[] sectionStartAngles;
    private Section selectedSection;
    private int selectedIndex;
    /**
     * The order of these ids fixes each category's place on the circle, because distributeSections
     * hands out angles in list order starting at 45 degrees.
     */
    private final List<Integer> categoryIds = Arrays.asList(Challenge.INULIN_FOOD_ID, Challenge.FRUCTOSE_FOOD_ID, Challenge.LACTOSE_FOOD_ID, Challenge.SORBITOL_FOOD_ID);
    /**
     * Time of the last ACTION_DOWN, used to accept only quick taps.
     */
    private Long lastTouchTime = 0L;

    private final Bitmap calendarIcon;
    private final int calendarWidth;
    private final int calendarSize;

    private final Bitmap cornIcon;
    private final int cornWidth;
    private final int cornHeight;

    /**
     * SRC_IN tints the icon's opaque pixels with the category colour while keeping the icon's
     * shape; an id outside the four categories throws.
     */
    public Paint createIconPaint(int categoryId, int highlightedSection) {
        Paint iconPaint = new Paint();
        ColorFilter colorFilter;
        switch (categoryId) {
            case Challenge.INULIN_FOOD_ID:
                colorFilter = new PorterDuffColorFilter(getResources().getColor(R.color.inulin), PorterDuff.Mode.SRC_IN);
                break;
            case Challenge.FRUCTOSE_FOOD_ID:
                colorFilter = new PorterDuffColorFilter(getResources().getColor(R.color.fructose), PorterDuff.Mode.SRC_IN);
                break;
            case Challenge.LACTOSE_FOOD_ID:
                colorFilter = new PorterDuffColorFilter(getResources().getColor(R.color.lactose), PorterDuff.Mode.SRC_IN);
                break;
            case Challenge.SORBITOL_FOOD_ID:
                colorFilter = new PorterDuffColorFilter(getResources().getColor(R.color.sorbitol), PorterDuff.Mode.SRC_IN);
                break;
            default:
                throw new IllegalStateException("Unexpected value: " + categoryId);
        }

        iconPaint.setColorFilter(colorFilter);

        // Any category other than the highlighted one is drawn at about 30% opacity.
        if (highlightedSection != 0 && highlightedSection != categoryId) {
            iconPaint.setAlpha((int) Math.round(255 * 0.3));
        }
        return iconPaint;
    }

    /**
     * Builds the fill for either the outer value wedge or the inner ring wedge; the alpha rules
     * below depend on both the value and the highlight state.
     */
    public Paint createSectionPaint(int categoryId, boolean isInnerFill, float value, int highlightedSection) {
        Paint sectionPaint = new Paint();
        sectionPaint.setStyle(Paint.Style.FILL);
        switch (categoryId) {
            case  Challenge.INULIN_FOOD_ID:
                if (isInnerFill) {
                    sectionPaint.setColor(getResources().getColor(R.color.inulinLowerAlpha));
                } else {
                    sectionPaint.setColor(getResources().getColor(R.color.inulin));
                }
                break;
            case Challenge.FRUCTOSE_FOOD_ID:
                if (isInnerFill) {
                    sectionPaint.setColor(getResources().getColor(R.color.fructoseLowerAlpha));
                } else {
                    sectionPaint.setColor(getResources().getColor(R.color.fructose));
                }
                break;
            case Challenge.LACTOSE_FOOD_ID:
                if (isInnerFill) {
                    sectionPaint.setColor(getResources().getColor(R.color.lactoseLowerAlpha));
                } else {
                    sectionPaint.setColor(getResources().getColor(R.color.lactose));
                }
                break;
            case Challenge.SORBITOL_FOOD_ID:
                if (isInnerFill) {
                    sectionPaint.setColor(getResources().getColor(R.color.sorbitolLowerAlpha));
                } else {
                    sectionPaint.setColor(getResources().getColor(R.color.sorbitol));
                }
                break;
        }

// Set the alpha
        if (value == -1) {
            sectionPaint.setAlpha((int) Math.round(255 * 0.2));
        } else {
            if(!isInnerFill) {
                sectionPaint.setAlpha((int) Math.round(255 * 0.85));
            }
        }

        // Highlight dimming runs last so it overrides the alpha set above: about 30% for inner
        // fills and about 10% for outer wedges of non-highlighted categories.
        if (highlightedSection != 0 && highlightedSection != categoryId) {
            if (isInnerFill) {
                sectionPaint.setAlpha((int) Math.round(255 * 0.3));
            } else {
                sectionPaint.setAlpha((int) Math.round(255 * 0.1));
            }
        }
        sectionPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
        return sectionPaint;
    }

    /**
     * Coloured bold text for values of 30 or less and for date labels; small selects 14dp rather
     * than 16dp, and an unknown id keeps the Paint default colour.
     */
    public Paint createLabelPaint(int categoryId, boolean small, int highlightedSection) {
        Paint labelPaint = new Paint();
        labelPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, small ? 14 : 16, getResources().getDisplayMetrics()));
        labelPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        labelPaint.setStyle(Paint.Style.FILL);
        switch (categoryId) {
            case  Challenge.INULIN_FOOD_ID:
                labelPaint.setColor(getResources().getColor(R.color.inulin));
                break;
            case Challenge.FRUCTOSE_FOOD_ID:
                labelPaint.setColor(getResources().getColor(R.color.fructose));
                break;
            case Challenge.LACTOSE_FOOD_ID:
                labelPaint.setColor(getResources().getColor(R.color.lactose));
                break;
            case Challenge.SORBITOL_FOOD_ID:
                labelPaint.setColor(getResources().getColor(R.color.sorbitol));
                break;
        }
        if (highlightedSection != 0 && highlightedSection != categoryId) {
            labelPaint.setAlpha((int) Math.round(255 * 0.3));
        }
        return labelPaint;
    }

    /**
     * White bold 16dp text, used on top of coloured wedges for category names and for values above
     * 30.
     */
    public Paint createWhiteTextPaint(int categoryId, int highlightedSection) {
        Paint whiteTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        whiteTextPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
                getResources().getDisplayMetrics()));
        whiteTextPaint.setColor(getResources().getColor(R.color.white));
        whiteTextPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        if (highlightedSection != 0 && highlightedSection != categoryId) {
            whiteTextPaint.setAlpha((int) Math.round(255 * 0.3));
        }
        return whiteTextPaint;
    }

    public VariableRadiusPieChartView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The styled attributes are read inside try so the TypedArray is recycled even if reading
        // fails.
        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.pieChartAttrs,
                0, 0);

        try {
            a.getInt(R.styleable.pieChartAttrs_pie_b_count, 0);
            a.getBoolean(R.styleable.pieChartAttrs_pie_a_flag, false);
        } finally {
            a.recycle();
        }


        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(Color.WHITE);

        outlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setColor(Color.LTGRAY);
        outlinePaint.setAlpha(0);

        hoverPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        hoverPaint.setStyle(Paint.Style.FILL);
        hoverPaint.setColor(Color.LTGRAY);
        hoverPaint.setAlpha(0);

        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(Color.WHITE);

        shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        shadowPaint.setColor(Color.BLACK);
        shadowPaint.setAlpha(0);

        outerBounds = new RectF();
        innerBounds = new RectF();
        labelArcBounds = new RectF();

        // CENTER TEXT
        centerTextPaint.setTextSize(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                16,
                getResources().getDisplayMetrics()));
        centerTextPaint.setColor(getResources().getColor(R.color.blackTransScreen));
        centerTextPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));

        labelPaint.setTextSize(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                14,
                getResources().getDisplayMetrics()));
        labelPaint.setColor(getResources().getColor(R.color.blackTransScreen));
        labelPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));

        // Both icons are turned into bitmaps once here and reused on every draw.
        calendarIcon = toBitmap(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_calendar, null));
        calendarWidth = calendarIcon.getWidth();
        calendarSize = calendarIcon.getWidth();

        cornIcon = toBitmap(ResourcesCompat.getDrawable(getResources(), R.drawable.kawaii_corn, null));
        cornWidth = cornIcon.getWidth();
        cornHeight = cornIcon.getWidth();

    }

    /**
     * Returns a BitmapDrawable's own bitmap directly; any other drawable is rasterised into a new
     * ARGB_8888 bitmap at its intrinsic size.
     */
    public static Bitmap toBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        } else {
            Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
                    drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
            return bitmap;
        }
    }

    /**
     * Centres three words horizontally and stacks them vertically around the view centre:
     * "Digestive" on the middle line, "My" one text height above it and "Profile" one and a half
     * heights below it.
     */
    private void updateCenterTextPositions() {
        centerTextPaint.getTextBounds(labelDigestive, 0, labelDigestive.length(), textBounds);
        digestiveX = getWidth() / 2f - textBounds.width() / 2f;
        digestiveY = getHeight() / 2f + textBounds.height() / 2f;

        centerTextPaint.getTextBounds(labelMy, 0, labelMy.length(), textBounds);
        myX = getWidth() / 2f - textBounds.width() / 2f;
        myY = digestiveY - textBounds.height();

        centerTextPaint.getTextBounds(labelProfile, 0, labelProfile.length(), textBounds);
        profileX = getWidth() / 2f - textBounds.width() / 2f;
        profileY = (float) (digestiveY + textBounds.height() * 1.5);
    }

    /**
     * Computes the geometry for the current size: all the squares share the view centre, and the
     * label points depend on each section's middle angle and value.
     */
    private void layoutSections() {
        float paddingH = 0f;
        float paddingV = 0f;

        float paddingLabel = 10f;

        float yHeight = getHeight() - paddingV * 2f;

        // Integer halves of width and height give a square of side getHeight() centred
        // horizontally; for a 1200x1000 view, xLeft is 100 and xRight is 1100.
        float xLeft = getWidth() / 2 - getHeight() / 2 + paddingH;
        float xRight = getWidth() / 2 + getHeight() / 2 - paddingH;

        float xCenter = (xRight + xLeft) / 2f;

        outerBounds.bottom = getHeight() - paddingV;
        outerBounds.top = paddingV;
        outerBounds.left = xLeft;
        outerBounds.right = xRight;

        // The inner ring square has side height/2 and is moved to the view centre by offsetTo; for
        // a height of 1000 it spans 250 to 750 on each axis around the centre.
        innerBounds.bottom = getHeight() / 2f;
        innerBounds.top = paddingV;
        innerBounds.left = xLeft / 2;
        innerBounds.right = xRight / 2;
        innerBounds.offsetTo(xCenter - innerBounds.width() / 2f,
                getHeight() / 2f - innerBounds.height() / 2f);

        // The square that carries the curved category names has side height/2.75, so the text runs
        // inside the inner ring.
        labelArcBounds.bottom = getHeight() / 2.75f;;
        labelArcBounds.top = paddingV;
        labelArcBounds.left = xLeft / 2.75f;
        labelArcBounds.right = xRight / 2.75f;
        labelArcBounds.offsetTo(xCenter - labelArcBounds.width() / 2f,
                getHeight() / 2f - labelArcBounds.height() / 2f);

        for (Section section : sections) {
            // The 10-degree inset keeps the name text away from the wedge's leading edge, and
            // shortening the sweep by the same amount keeps the end fixed.
            float labelSpacing = 10;
            float startAngle = section.startAngle + labelSpacing;
            float angle = section.sweepAngle - labelSpacing;
            // Per-category nudges for the text-on-path arc. Lactose starts 5 degrees later. Inulin runs the
            // arc backwards from its far end so its text reads the other way up, and onDraw gives
            // it a larger vertical offset of 20 instead of 5.
            if(section.categoryId == Challenge.LACTOSE_FOOD_ID) {
                startAngle = startAngle + 5;
            }
            // Worked case for inulin at 45 to 135: the start becomes 55 and the sweep 80, so this
            // gives start 110 and sweep -80, drawing from 110 back to 30.
            if(section.categoryId == Challenge.INULIN_FOOD_ID) {
                startAngle = startAngle + angle - 25;
                angle = -angle;
            }
            section.arcPath.addArc(labelArcBounds,
                    startAngle,
                    angle);

            float measuredTextWidth = 0;
            float measuredTextHeight = 0;
            // A -1 section offsets its label by half the icon size, because the calendar bitmap is
            // drawn from labelPoint as its top-left corner.
            if(section.value == -1) {
                section.arcBounds = outerBounds;
                measuredTextWidth = calendarWidth / 2;
                measuredTextHeight = calendarSize / 2;
                centerTextPaint.getTextBounds("Pick a date", 0, 11, textBounds);
            } else {
                // Maps a value of 0 to 100 onto a scale of 0.5 to 1.0 of the full square; for
                // example, 30 gives 0.65, so with a height of 1000 the wedge square has side 650.
                float percentage = (float) (0.5 + section.value / 200f);
                section.arcBounds.bottom = getHeight() * percentage;
                section.arcBounds.top = paddingV;
                section.arcBounds.left = xLeft * percentage;
                section.arcBounds.right = xRight * percentage;
                // The offsets keep the scaled square centred on (xCenter, getHeight() / 2),
                // the view centre.
                section.arcBounds.offsetTo(xCenter - section.arcBounds.width() / 2f,
                        getHeight() / 2f - section.arcBounds.height() / 2f);

                // The label shows value/10 with one decimal, so 45 becomes "4.5"; half its
                // measured width centres the text on the chosen x.
                String percentageText = String.format("%.1f", section.value / 10);
                centerTextPaint.getTextBounds(percentageText, 0, percentageText.length(), textBounds);
                measuredTextWidth = textBounds.width() / 2;
            }

            // Sections are 90 degrees wide starting at 45, so their middles sit at 90, 180, 270 and 360
            switch ((int) (section.startAngle + section.sweepAngle / 2f)) {
                // Right wedge: values of 30 or less, including -1, put the label at a fixed 75 px
                // outside the inner ring, while larger values centre it between the inner ring and
                // the wedge edge.
                case 360:
                    if(section.value <= 30) {
                        section.labelPoint.x = innerBounds.right + 75;
                    } else {
                        section.labelPoint.x = (section.arcBounds.right + innerBounds.right) / 2f - measuredTextWidth;
                    }
                    section.labelPoint.y = section.arcBounds.centerY() - measuredTextHeight;
                    break;
                // Bottom wedge: only 0 < value <= 30 uses the fixed 100 px below the inner ring;
                // -1 and larger values use the midpoint between ring and wedge edge.
                case 90:
                    if(section.value > 0 && section.value <= 30) {
                        section.labelPoint.y = innerBounds.bottom + 100;
                    } else {
                        section.labelPoint.y = (section.arcBounds.bottom + innerBounds.bottom) / 2f - measuredTextHeight * 2;
                    }
                    section.labelPoint.x = section.arcBounds.centerX() - measuredTextWidth;
                    break;
                // Top wedge: the mirror of the bottom case, using the top edges and a fixed 100 px
                // above the inner ring for small values.
                case 270:
                    if(section.value > 0 && section.value <= 30) {
                        section.labelPoint.y = innerBounds.top - 100;
                    } else {
                        section.labelPoint.y = (section.arcBounds.top + innerBounds.top) / 2f - measuredTextHeight * 2;
                    }
                    section.labelPoint.x = section.arcBounds.centerX() - measuredTextWidth;
                    break;
                // Left wedge: values of 30 or less, including -1, sit 150 px left of the inner
                // ring, which leaves room for text that extends rightwards from its x.
                case 180:
                    if(section.value <= 30) {
                        section.labelPoint.x = innerBounds.left - 150;
                    } else {
                        section.labelPoint.x = (section.arcBounds.left + innerBounds.left) / 2f - measuredTextWidth;
                    }
                    section.labelPoint.y = section.arcBounds.centerY() - measuredTextHeight;
                    break;
            }

            // Puts the date text's baseline below the calendar icon and centres it under the icon:
            // x moves left by half the text width and right by half the icon width.
            if(section.value == -1) {
                String scheduledString;
                if (section.scheduledDate > 0L) {
                    scheduledString = AppUtils.formatDate(section.scheduledDate);
                } else {
                    scheduledString = "Pick a date";
                }
                labelPaint.getTextBounds(scheduledString, 0, scheduledString.length(), scheduledBounds);
                int scheduledTextWidth = scheduledBounds.width() / 2;
                int scheduledTextHeight = calendarSize + scheduledBounds.height() * 2;
                section.textPoint.x = section.labelPoint.x - scheduledTextWidth + calendarWidth / 2;
                section.textPoint.y = section.labelPoint.y + scheduledTextHeight;
            }
        }
    }

    /**
     * Scales four paints' text sizes with the view height, so for a height of 1000 they are about
     * 66.7, 12.5, 8.3 and 14.3 px.
     */
    private void updateTextSizes() {
        shadowPaint.setTextSize(getHeight() / 15f);
        strokePaint.setTextSize(getHeight() / 80f);
        outlinePaint.setTextSize(getHeight() / 120f);
        hoverPaint.setTextSize(getHeight() / 70f);
    }

    /**
     * Divides the circle evenly from 45 degrees; with four sections each sweeps 90, so their start
     * angles are 45, 135, 225 and 315, and the last one runs past 360 to 405.
     */
    private void distributeSections() {
        float startAngle = 45f;
        for (Section section : sections) {
            section.startAngle = startAngle;
            section.sweepAngle = 360f / sections.size();
            startAngle += section.sweepAngle;

            setIndicatorLocation(section);

            if (section.value == -1) {
                setScheduledOn(section);
            }
        }
    }

    /**
     * The indicator position derives from the section's middle angle and a radius of three eighths
     * of the view height.
     */
    private void setIndicatorLocation(Section section) {
        float angle = section.sweepAngle / 2f + section.startAngle;
        float indicatorRadius = getHeight() / 2.f - getHeight() / 8f;
        section.indicatorPoint.x = (float) (Math.cos((float) Math.toRadians(angle) + getWidth() / 2f) * indicatorRadius);
        section.indicatorPoint.y = (float) (Math.sin((float) Math.toRadians(angle) + getHeight() / 2f) * indicatorRadius);
    }

    /**
     * Replaces the default "Pick a date" label with the formatted date only when a date is set.
     */
    private void setScheduledOn(Section section) {
        if (section.scheduledDate > 0L) {
            section.setLabel(AppUtils.formatDate(section.scheduledDate));
        }
    }

    /**
     * Builds the four sections in categoryIds order, whatever order the maps use: a category
     * missing from excels gets -1 and one missing from dateMap gets 0, then angles and text
     * positions are computed.
     */
    public void setData(LinkedHashMap<Integer, Float> excels,
                        LinkedHashMap<Integer, Long> dateMap, SectionListener listener) {
        this.listener = listener;
        values = new LinkedHashMap<>();
        values = excels;
        dates = new LinkedHashMap<Integer, Long>();
        dates = dateMap;
        sections = new ArrayList<>();
        for (int sectionId : categoryIds) {
            sections.add(new Section(sectionId, excels.containsKey(sectionId)
                    ? excels.get(sectionId) : -1,
                    dateMap.containsKey(sectionId)
                            ? dateMap.get(sectionId) : 0L));
        }
        sectionStartAngles = new float[sections.size()];
        distributeSections();
        // Bounds and label points come from layoutSections, which runs only in onSizeChanged, so
        // this call lets a size change bring them up to date.
        requestLayout();
        updateTextSizes();
        updateCenterTextPositions();
        for (Section section : sections) {
            setIndicatorLocation(section);
        }
    }

    /**
     * Stores the id only; the new dimming appears on the next draw, since the paints are rebuilt
     * from this field every time onDraw runs.
     */
    public void setChartSectionToHighlight(Integer sectionIdToBeHighlighted) {
        highlightedSection = sectionIdToBeHighlighted;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int sectionIndex = 0;
        // All outer wedges are drawn in a first pass so that the inner ring fills of the second
        // pass cover the inner part of every wedge.
        for (Section section : sections) {
            sectionStartAngles[sectionIndex++] = section.startAngle;
            canvas.drawArc(section.arcBounds, section.startAngle, section.sweepAngle, true,
                    createSectionPaint(section.categoryId, false, section.value, highlightedSection));

        }

        for (Section section : sections) {
            canvas.drawArc(innerBounds, section.startAngle, section.sweepAngle, true,
                    createSectionPaint(section.categoryId, true, 0f, highlightedSection));

            // The label is drawn after the ring pass so that it stays on top of the fills.
            if (section.value == -1) {
                canvas.drawBitmap(calendarIcon, section.labelPoint.x, section.labelPoint.y,
                        createIconPaint(section.categoryId, highlightedSection));
                canvas.drawText(section.label, section.textPoint.x, section.textPoint.y,
                        createLabelPaint(section.categoryId, true, highlightedSection));
            } else {
                String percentageText = String.format("%.1f", section.value / 10);
                canvas.drawText(percentageText, section.labelPoint.x, section.labelPoint.y,
                        section.value > 30
                                ? createWhiteTextPaint(section.categoryId, highlightedSection) :
                                createLabelPaint(section.categoryId, false, highlightedSection));
            }

            // The inulin path runs backwards, so its text sits on the other side of the path line
            // and needs the larger vertical offset to land inside the band.
            if(section.categoryId == Challenge.INULIN_FOOD_ID) {
                canvas.drawTextOnPath(getCategoryName(section.categoryId), section.arcPath, 0, 20,
                        createWhiteTextPaint(section.categoryId, highlightedSection));
            } else {
                canvas.drawTextOnPath(getCategoryName(section.categoryId), section.arcPath, 0, 5,
                        createWhiteTextPaint(section.categoryId, highlightedSection));
            }
        }

        // The white centre disc of radius 125 px covers the wedge tips; the same radius is the
        // dead zone for taps in onTouchEvent.
        float centerRadius = 125;
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, centerRadius, fillPaint);
        canvas.drawBitmap(cornIcon, (getWidth() - cornWidth) / 2, (getHeight() - cornHeight) / 2, null);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * All size-dependent geometry is recomputed here, which requires setData to have created the
     * sections already.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        layoutSections();
        updateTextSizes();
        updateCenterTextPositions();
        for (Section section : sections) {
            setIndicatorLocation(section);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final int action = event.getAction();
        Log.d("BB", "onTouchEvent: " + action);
        switch (action) {
            // Returning true claims the gesture so that the matching ACTION_UP is delivered to
            // this view.
            case MotionEvent.ACTION_DOWN:
                lastTouchTime = System.currentTimeMillis();
                return true;
            case MotionEvent.ACTION_UP:
                // Only a release within 100 ms of the press counts as a tap; the angle is measured
                // from the centre of the outer square.
                if (System.currentTimeMillis() - lastTouchTime < 100) {
                    final float x = event.getX();
                    final float y = event.getY();
                    final float cx1 = outerBounds.centerX();
                    final float cy1 = outerBounds.centerY();
                    float relX = x - cx1;
                    float relY = y - cy1;
                    float angle = angleOf(relX, relY);

                    // Taps inside the centre disc are ignored.
                    if (Math.sqrt(relX * relX + relY * relY) > 125) {
                        // A missed search yields -(insertion point)-1, so -index-2 gives the
                        // section whose start angle precedes the tap. For example, 100 degrees
                        // inserts at 1, returns -2 and maps to index 0 (45 to 135).
                        int index = Arrays.binarySearch(sectionStartAngles, angle);
                        if (index < 0) {
                            index = -index - 2;
                        }
                        // Angles before the first section belong to the last one
                        if (index == -1) {
                            index = 3;
                        }
                        selectedIndex = index;
                        if (listener != null) {
                            listener.onSectionSelected(sections.get(selectedIndex));
                        }
                        if (selectedIndex > 0) {
                            selectedSection = sections.get(selectedIndex);
                            invalidate();
                        }
                    }
                }
        }
        return super.onTouchEvent(event);
    }

    /**
     * Returns the uppercase name drawn along each wedge's arc, or an empty string for any other
     * id.
     */
    public String getCategoryName(int categoryId) {
        String categoryName = "";
        if(categoryId == Challenge.FRUCTOSE_FOOD_ID) {
            categoryName = "FRUCTOSE";
        }
        if(categoryId ==  Challenge.LACTOSE_FOOD_ID) {
            categoryName = "LACTOSE";
        }
        if(categoryId ==  Challenge.SORBITOL_FOOD_ID) {
            categoryName = "SORBITOL";
        }
        if(categoryId ==  Challenge.INULIN_FOOD_ID) {
            categoryName = "INULIN";
        }
        return categoryName;
    }

    /**
     * Turns a centre-relative point into degrees in the range 0 to 360, measured clockwise from
     * the positive x axis because screen y grows downward, which matches Canvas arc angles.
     */
    public float angleOf(float x, float y) {
        float offset = 0;
        // atan(y/x) only covers -90 to 90, so the left half adds 180 and the lower-right case adds
        // 360. For example, (-1, -1) gives 45 + 180 = 225, and (1, -1) gives -45 + 360 = 315.
        if (x < 0 && y < 0) {
            offset = 180;
        }
        if (x < 0 && y > 0) {
            offset = 180;
        }
        if (x > 0 && y < 0) {
            offset = 360;
        }
        // When x is 0, float division gives plus or minus infinity and atan returns plus or minus
        // 90, so a point straight above the centre ends up at 270 after the wrap below.
        float angle = (float) (offset + Math.toDegrees(Math.atan(y / x)));
        return angle < 0 ? angle + 360 : angle;
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        super.setOnClickListener(l);
    }

    /**
     * Callback receiving the Section under a tap; it is invoked for every tap outside the centre
     * disc.
     */
    public interface SectionListener {
        void onSectionSelected(Section section);
    }
}
