/*
 * Draws a cycle ring with a base circle, an animated progress segment, an ovulation arc and a
 * short marker for the current day, and shows "Day N" or "Start" in the centre. setPeriodData
 * turns a start timestamp into a day of the cycle, reads the ovulation preference from default
 * shared preferences and seeds the progress segments. A ValueAnimator then replaces the second
 * segment and invalidates on every frame. Each onDraw rebuilds paints and bounds first, and the
 * later ovulation and day-marker passes recolour the same arc paints, so their colours cover the
 * progress colours.
 */
package com.prirovo.pressdemo.CustomView

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.preference.PreferenceManager
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import com.prirovo.pressdemo.R
import app.ring.ArcSegment

class PeriodTrackingRingView(ctx: Context, attrs: AttributeSet) : View(ctx, attrs) {
    /**
     * Segments and paints are paired by index through zip, so drawing covers only the shorter of
     * the two lists.
     */
    private val arcs = ArrayList<ArcSegment>()
    private val arcPaints = ArrayList<Paint>()

    private val arcBounds = RectF()
    private val textBounds: Rect = Rect()
    private val ringPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var strokeWidth = 10f
    private var dayLabel = "Day 1"
    private var cycleLength =28
    private var dayOfCycle = 0
    private var textY = 0f
    /**
     * Target sweep of the animated second segment, in percent of the full ring at 3.6 degrees per
     * percent.
     */
    private var percent = 0
    /**
     * With these defaults and a 28-day cycle the ovulation arc starts at 270 + 360*12/28 = 270 +
     * 154 degrees (integer division) and sweeps 100*6/28 = 21 percent, which is 75.6 degrees.
     */
    private var ovulationDays = 6
    private var ovulationStart = 12
    private var ringColor = 0
    private var textColor = 0
    private var trackOvulation = true

    /**
     * Example: a start 36 hours ago gives 129600000 / 86400000 = 1 whole day, plus one, so day 2.
     * A zero start resets to day 0, which shows "Start" and makes the arc passes return early.
     * initArcs seeds segments only for days 1 through cycleLength - 1.
     */
    fun setPeriodData(cycleLength: Int, periodStart: Long) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        if (periodStart == 0L) {
            dayOfCycle = 0
        } else {
            // 86400000 ms is one day; the start day counts as day 1
            percent = 100 * cycleLength / this.cycleLength
            dayOfCycle = ((System.currentTimeMillis() - periodStart) / 86400000L).toInt() + 1
        }
        // Read on each call and defaulting to true, so a changed preference applies at the next
        // data update.
        trackOvulation = prefs.getBoolean("track ovulation", true)
        initArcs()
    }


    /**
     * Paints are rebuilt first because drawOvulationArc and drawPeriodArc overwrite arc paint
     * colours. Bounds follow from the current size, and the ovulation and period arcs are drawn
     * last so they sit on top of the progress.
     */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        applyPaints()
        updateBounds()
        drawBaseRing(canvas)
        drawCycleProgress(canvas)
        drawDayLabel(canvas)
        drawOvulationArc(canvas)
        drawPeriodArc(canvas)
    }
    private fun drawBaseRing(canvas: Canvas?) {
        canvas?.drawArc(arcBounds, 0f, 360f, false, ringPaint)
    }

    private fun drawCycleProgress(canvas: Canvas?) {
        if ((dayOfCycle == 0) && (dayOfCycle >= cycleLength)) {
            return;
        }
        // 270 degrees is the top of the ring because Canvas angles grow clockwise from 3 o'clock;
        // each segment starts where the previous one ended, so 50 percent sweeps 180 degrees.
        var startAngle = 270f
        for ((arc, paint) in arcs.zip(arcPaints)) {
            canvas?.drawArc(arcBounds, startAngle, arc.percent * 3.6f, false, paint)
            startAngle += arc.percent * 3.6f
        }
    }

    /**
     * The marker sweeps 100 / cycleLength percent in integer division, so a 28-day cycle gives 3
     * percent, or 10.8 degrees. Past the cycle end it sits just before the top; otherwise it
     * starts at 270 + 360*day/cycleLength, so day 7 of 28 lands at 360 degrees.
     */
    private fun drawPeriodArc(canvas: Canvas?) {
        if (dayOfCycle > cycleLength) {
            for ((_, paint) in arcs.zip(arcPaints)) {
                paint.color = ContextCompat.getColor(context, R.color.primaryColor)
                canvas?.drawArc(arcBounds, 270f - 360 / cycleLength, 100 / cycleLength * 3.6f, false, paint)
            }
        } else if (dayOfCycle == 0) {
            return;
        } else {
            for ((_, paint) in arcs.zip(arcPaints)) {
                paint.color = ContextCompat.getColor(context, R.color.primaryColor)
                canvas?.drawArc(
                    arcBounds,
                    270f + (360 * dayOfCycle / cycleLength),
                    100 / cycleLength * 3.6f,
                    false,
                    paint
                )
            }
        }
    }

    /**
     * Skipped when the preference is off, on day 0, and from the last day of the cycle onward.
     */
    private fun drawOvulationArc(canvas: Canvas?) {
        if (!trackOvulation)
            return;

        if ((dayOfCycle >= cycleLength) || (dayOfCycle == 0)) {
            return;
        }
        for ((_, paint) in arcs.zip(arcPaints)) {
            paint.color = ContextCompat.getColor(context, R.color.periodTrackingOvulation)
            canvas?.drawArc(
                arcBounds,
                270f + (360 * ovulationStart / cycleLength),
                100 * ovulationDays / cycleLength * 3.6f,
                false,
                paint
            )
        }
    }

    private fun drawDayLabel(canvas: Canvas?) {
        dayLabel = if (dayOfCycle == 0 || dayOfCycle > cycleLength) "Start" else "Day $dayOfCycle"
        // exactCenterY is negative for glyphs above the baseline, so subtracting it lowers the
        // baseline to centre the text; a height of 200 and a centre of -10 give 110.
        textY = (height / 2 - textBounds.exactCenterY())
        canvas?.drawText(dayLabel, arcBounds.centerX(), textY, textPaint)
    }

    private fun updateBounds() {
        // The radius is half the smaller side; the stroke inset keeps the arc inside the view.
        val baseSize = (width / 2.0).coerceAtMost(height / 2.0).toFloat()
        arcBounds.apply {
            left = (width / 2 - baseSize + strokeWidth)
            top = (height / 2 - baseSize + strokeWidth)
            right = (width / 2 + baseSize - strokeWidth)
            bottom = (height / 2 + baseSize - strokeWidth)
        }
        textPaint.getTextBounds(dayLabel, 0, dayLabel.length, textBounds)
    }

    private fun applyPaints() {
        ringPaint.apply {
            style = Paint.Style.STROKE
            isAntiAlias = true
            color = ringColor
            strokeWidth = this@PeriodTrackingRingView.strokeWidth
        }
        textPaint.apply {
            color = ContextCompat.getColor(
                context,
                R.color.textPrimary
            )
            textSize = 2.9f * this@PeriodTrackingRingView.strokeWidth
            textAlign = Paint.Align.CENTER
        }
        (arcPaints zip arcs).forEach { (paint, arc) ->
            paint.apply {
                style = Paint.Style.STROKE
                strokeCap = Paint.Cap.ROUND
                isAntiAlias = true
                strokeWidth = this@PeriodTrackingRingView.strokeWidth
                color = arc.color
            }
        }
    }

    /**
     * The first segment stays at 0 percent, so the animated second one starts at the top. Duration
     * is 10 ms per percent clamped to 300–1500 ms: 100 percent runs 1000 ms and 20 percent runs
     * 300 ms.
     */
    private fun initArcs() {
        if (dayOfCycle < cycleLength && dayOfCycle != 0) {
            arcs.add(ArcSegment(0, ContextCompat.getColor(context, R.color.resultHigh)))
            arcs.add(ArcSegment(0, ContextCompat.getColor(context, R.color.resultHigh)))
            arcPaints.add(Paint(Paint.ANTI_ALIAS_FLAG))
            arcPaints.add(Paint(Paint.ANTI_ALIAS_FLAG))
            ValueAnimator.ofInt(arcs[1].percent, percent).apply {
                duration = (percent * 10.toLong()).coerceIn(300L, 1500L)
                addUpdateListener { updateArcValue(this@PeriodTrackingRingView, it) }
                start()
            }
        }
    }


    /**
     * Each frame swaps in a new segment carrying the animated value and invalidates, so the next
     * onDraw draws the new sweep.
     */
    private fun updateArcValue(view: PeriodTrackingRingView, animator: ValueAnimator) {
        view.arcs[1] = ArcSegment(
            animator.animatedValue as Int,
            ContextCompat.getColor(view.context, R.color.resultHigh)
        )
        view.invalidate()
    }

    /**
     * The ring and text colours fall back to the named colour resources when the layout does not
     * set them.
     */
    init {
        context.theme.obtainStyledAttributes(
            attrs,
            R.styleable.RING_VIEW,
            0, 0
        ).apply {
            try {
                ringColor = getInt(
                    R.styleable.RING_VIEW_ring_c_ringColor,
                    ContextCompat.getColor(context, R.color.primaryGrey)
                )
                textColor = getInt(
                    R.styleable.RING_VIEW_ring_d_textColor,
                    ContextCompat.getColor(context, R.color.textPrimary)
                )
            } finally {
                this@PeriodTrackingRingView.invalidate()
            }
        }
    }
}
