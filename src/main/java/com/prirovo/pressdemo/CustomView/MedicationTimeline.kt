/*
 * Draws a horizontal medication timeline as a custom View, in one of three modes: an hour axis
 * with tick icons, an hour axis with filled letter circles (label mode), or a date axis over 7 or
 * 30 days. Each setter fills points, picks the mode flags and requests layout. onMeasure derives
 * the geometry from the width, places point labels into up to three lanes so they do not overlap,
 * queues them in label_draw_queue and sets the height from the deepest lane used. onDraw then
 * reads that geometry and queue, so it depends on onMeasure having run first. timeToX maps minutes
 * since midnight onto the span between leftMargin and rightEdge.
 */
package com.prirovo.pressdemo.CustomView

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View

import androidx.core.content.ContextCompat

import com.prirovo.pressdemo.DataTypes.Medication
import com.prirovo.pressdemo.MainActivity
import com.prirovo.pressdemo.R

import org.joda.time.DateTime

import java.util.EnumMap

import kotlin.math.max

class MedicationTimeline(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    enum class PointType {
        Medication
    }

    /**
     * A point label positioned during onMeasure; y is an offset below the axis, and onDraw adds
     * axisY to it.
     */
    inner class TimelineLabel {
        lateinit var paint: Paint
        lateinit var text: String
        lateinit var type: PointType
        var x = 0f
        var y = 0f
    }

    private var isDateAxis = true
    private var isWeekView = false
    private var startTimeMillis = 0L
    /**
     * These dp sizes are converted to pixels once at construction; laneHeight is the vertical step
     * between label lanes.
     */
    private val laneHeight = dpToPx(13f)
    private val pointInset = dpToPx(5f)
    private val labelInset = dpToPx(6f)
    private val pointRadius = dpToPx(9f)
    /**
     * 1440 minutes; in the hour modes, point positions are minutes since midnight.
     */
    private val minutesPerDay = 60 * 24
    private val pointColors = EnumMap<PointType, Int>(PointType::class.java)
    private val activity : MainActivity = context as MainActivity
    private val axisPaint: Paint
    private val hourTextPaint: Paint
    private val pointTextPaint: Paint
    private val centerTextPaint: Paint
    private val leftTextPaint: Paint
    private val rightTextPaint: Paint
    /**
     * Reused coordinate buffer for drawLines, so onDraw does not allocate an array each frame.
     */
    private val axisLinePoints = FloatArray(12)
    private val textBounds = Rect()
    /**
     * These four values are set only by onMeasure and read by timeToX and onDraw.
     */
    private var timelineWidth = 0f
    private var timelineHeight = 0f
    private var leftMargin = 0f
    private var rightEdge = 0f
    /**
     * Hour at which the hour axis begins; timeToX maps this hour to leftMargin.
     */
    private var startHour = 0
    private var points: MutableList<TimelinePoint>? = null
    /**
     * Rebuilt on every onMeasure; onLayout and onDraw dereference it with !!.
     */
    var label_draw_queue: MutableList<TimelineLabel>? = null

    /**
     * Only setMedicationSchedule sets this flag, and neither other setter clears it, so label mode
     * persists once entered.
     */
    private var isLabelMode = false
    private val whiteTextPaint: Paint

    private val completeTickIcon: Drawable

    init {
        pointColors[PointType.Medication] = ContextCompat.getColor(activity, R.color.colorLight)

        axisPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        axisPaint.style = Paint.Style.STROKE
        axisPaint.strokeWidth = 1f
        axisPaint.color = ContextCompat.getColor(activity, R.color.iconGrey)

        hourTextPaint = createTextPaint(12f, R.color.textColorOnSecondary, Paint.Align.CENTER, "sans-serif", Typeface.NORMAL)
        pointTextPaint = createTextPaint(12f, R.color.medicationPrimary, Paint.Align.CENTER, "sans-serif", Typeface.NORMAL)
        whiteTextPaint = createTextPaint(12f, R.color.white, Paint.Align.CENTER, "sans-serif", Typeface.NORMAL)
        centerTextPaint = createTextPaint(10f, R.color.textSecondary, Paint.Align.CENTER, "sans-serif", Typeface.NORMAL)
        leftTextPaint = createTextPaint(10f, R.color.textSecondary, Paint.Align.LEFT, "sans-serif", Typeface.NORMAL)
        rightTextPaint = createTextPaint(10f, R.color.textSecondary, Paint.Align.RIGHT, "sans-serif", Typeface.NORMAL)

        val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        borderPaint.style = Paint.Style.STROKE
        borderPaint.strokeWidth = 1f
        borderPaint.color = ContextCompat.getColor(activity, R.color.outerBounds)
        completeTickIcon = resources.getDrawable(R.drawable.med_tick_complete, null)

        // Date-axis labels count back from the moment the view was constructed.
        startTimeMillis = System.currentTimeMillis()
    }

    /**
     * textSize is given in dp and converted to pixels for the current display.
     */
    private fun createTextPaint(textSize: Float, colorRes: Int, align: Paint.Align, family: String, style: Int): Paint {
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, textSize, resources.displayMetrics)
        paint.color = resources.getColor(colorRes)
        paint.typeface = Typeface.create(family, style)
        paint.textAlign = align
        return paint
    }

    /**
     * Relies on pointColors having an entry for the type; init fills only Medication.
     */
    private fun createPointPaint(type: PointType): Paint {
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.style = Paint.Style.FILL
        paint.color = pointColors[type]!!
        return paint
    }

    private fun getCircleBGPaint(): Paint {
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.style = Paint.Style.FILL
        paint.color = ContextCompat.getColor(activity, R.color.medicationPrimary)
        return paint
    }

    /**
     * Example: startHour 6 gives startMinutes 360 and available 1080; minutes 900 then yields (540
     * / 1080) = 0.5, which places the point at leftMargin + 0.5 * timelineWidth. A null input
     * returns 0f.
     */
    private fun timeToX(minutes: Float?): Float {
        val startMinutes = startHour * 60f
        val available = minutesPerDay - startMinutes
        return minutes?.let {
            leftMargin + ((it - startMinutes) / available) * timelineWidth
        } ?: 0f
    }

    private fun dpToPx(dp: Float): Float =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.displayMetrics)

    /**
     * i counts forward from 30 days before startMillis, so i = 30 is the start day itself and i =
     * 7 is 23 days earlier.
     */
    fun formatDayLabel(startMillis: Long, i: Int): String {
        val start = DateTime(startMillis)
        val dateTime = start.minusDays(30 - i)
        return dateTime.toString("dd/MMM").toString()
    }

    /**
     * Returns the first character of the short weekday name in the default locale; i = 7 is the
     * start day.
     */
    fun formatWeekdayLabel(startMillis: Long, i: Int): String {
        val start = DateTime(startMillis)
        val dateTime = start.minusDays(7 - i)
        val dayLetter = dateTime.toString("E")[0].toString()
        return dayLetter
    }

    /**
     * Keys are minutes since midnight and values are the label text, kept in LinkedHashMap
     * insertion order. The loop adds one point per entry until the points count matches the map
     * size.
     */
    fun setPointsWithNames(startHour: Int, meds : LinkedHashMap<Float, String>) {
        this.startHour = startHour
        isDateAxis = false
        isWeekView = false
        this.points = mutableListOf()
        val count = meds.size;
        var med = meds.iterator()
        var entry: MutableMap.MutableEntry<Float, String>? = null
        if(med.hasNext()) entry = med.next()
        while (this.points!!.size < count) {
            this.points!!.add(TimelinePoint(entry!!.key, entry.value, PointType.Medication))
            entry = if(med.hasNext()) med.next() else null
        }
        requestLayout()
    }

    /**
     * The key is a day index, used in onDraw as a count of date-axis steps. The label is the first
     * character of trade_name; when trade_name is empty, firstOrNull() gives null, so the label
     * becomes the text "null".
     */
    fun setMedications(meds: LinkedHashMap<Int, Medication>, weekView: Boolean) {
        isDateAxis = true
        isWeekView = weekView
        this.points = mutableListOf()
        val count = meds.size;
        val med = meds.iterator()
        var entry: MutableMap.MutableEntry<Int, Medication>? = null
        if(med.hasNext()) entry = med.next()
        while (this.points!!.size < count) {
            this.points!!.add(TimelinePoint(entry!!.key.toFloat(), entry.value.trade_name.firstOrNull().toString(), PointType.Medication))
            entry = if(med.hasNext()) med.next() else null
        }
        requestLayout()
    }
    /**
     * Same minute-keyed points as setPointsWithNames, but it switches to label mode, which draws
     * filled circles and fixes the height at 24dp.
     */
    fun setMedicationSchedule(startHour: Int, meds : LinkedHashMap<Float, Medication>){
        this.startHour = startHour
        isDateAxis = false
        isWeekView = false
        isLabelMode = true
        this.points = mutableListOf()
        val count = meds.size;
        val med = meds.iterator()
        var entry: MutableMap.MutableEntry<Float, Medication>? = null
        if(med.hasNext()) entry = med.next()
        while (this.points!!.size < count) {
            entry?.let{
                this.points!!.add(TimelinePoint(it.key, it.value.trade_name.firstOrNull().toString(), PointType.Medication))
            }
            entry = if(med.hasNext()) med.next() else null
        }
        requestLayout()
    }

    override fun onDraw(canvas: Canvas) {
        // The axis sits halfway down in label mode and at 20% of the height otherwise, leaving
        // room for hour labels and lanes below.
        val axisY = timelineHeight * if(isLabelMode) 0.5f else 0.2f
        axisLinePoints[0] = leftMargin
        axisLinePoints[1] = axisY
        axisLinePoints[2] = rightEdge
        axisLinePoints[3] = axisY
        canvas.drawLines(axisLinePoints, axisPaint)

        val hourLabelY = axisY + dpToPx(28f)

        if(isLabelMode){
            for (point in points!!) {
                val x = timeToX(point.position)
                canvas.drawCircle(x, axisY, pointRadius, getCircleBGPaint())
                // Only the first character is drawn, centred horizontally; the half-radius drop
                // moves its baseline down into the circle.
                canvas.drawText(point.label!![0].toString(), x, axisY + (pointRadius/2), whiteTextPaint)
            }
        } else if(!isDateAxis) {
            val startMinutes = startHour * 60f
            val available = minutesPerDay - startMinutes
            val hoursPerInterval = 6
            val totalHours = 24
            // Example: with startHour 6, numLabels is 18, so stepX is timelineWidth / 3 and the
            // loop labels 06, 12, 18 and 24, with the last label near rightEdge. With startHour 0,
            // stepX is a quarter of the width and there are five labels.
            val numLabels = Math.round(available / 60.0).toInt()
            val stepX = Math.round(timelineWidth / (numLabels / hoursPerInterval.toFloat()))
            var labelX = leftMargin
            for (i in (startMinutes.toInt() / 60)..totalHours step(hoursPerInterval)) {
                canvas.drawText(String.format("%02d", i), labelX, hourLabelY, hourTextPaint)
                labelX += stepX
            }

            // Labels are queued only for points with both a label and a position, so a shorter
            // queue triggers another layout pass.
            if (points!!.size > label_draw_queue!!.size) {
                requestLayout()
            }
            for (label in label_draw_queue!!) {
                // Each label's copied paint is recoloured to the point colour before drawing.
                label.paint.color = pointColors[label.type]!!
                canvas.drawText(label.text, label.x, label.y + axisY, label.paint)
            }
            for (point in points!!) {
                val pointX = timeToX(point.position)
                // One drawable is reused, re-bounded to a square 2 * pointRadius wide centred on
                // each point on the axis.
                completeTickIcon.setBounds(
                    (pointX - pointRadius).toInt(),
                    (axisY - pointRadius).toInt(),
                    (pointX + pointRadius).toInt(),
                    (axisY + pointRadius).toInt()
                )
                completeTickIcon.draw(canvas)
            }
        } else {
            val hourLabelY = axisY + dpToPx(28f)
            var labelX = leftMargin
            // 6 steps span 7 weekday labels, and 29 steps span 30 days; stepX is rounded to whole
            // pixels.
            val stepsPerDay = if (isWeekView) 6 else 29
            val stepX = Math.round(timelineWidth / stepsPerDay)
            if (isWeekView) {
                // i runs from 1 to 7, so the rightmost label is the start day.
                for (i in 1..stepsPerDay+1) {
                    canvas.drawText(
                        formatWeekdayLabel(startTimeMillis, i),
                        labelX,
                        hourLabelY,
                        hourTextPaint
                    )
                    labelX += stepX
                }
            } else {
                for (i in 1..stepsPerDay+1) {
                    // Only every seventh day is labelled: i = 7, 14, 21 and 28.
                    if(i % 7 == 0) {
                        canvas.drawText(
                            formatDayLabel(startTimeMillis, i),
                            labelX,
                            hourLabelY,
                            hourTextPaint
                        )
                    }
                    labelX += stepX
                }
            }
            for (point in points!!) {
                // Date-axis x comes from the day index times stepX, so index 0 sits on leftMargin.
                val x = leftMargin + (stepX * point.position!!)
                canvas.drawCircle(x, axisY, pointRadius, createPointPaint(PointType.Medication))
                canvas.drawText(point.label!!, x, axisY + (pointRadius/2), pointTextPaint)
            }
        }
    }

    /**
     * Redraws after layout whenever labels are queued, pairing with the requestLayout call in
     * onDraw.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        if(label_draw_queue!!.size > 0) invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val widthSize = MeasureSpec.getSize(widthMeasureSpec)
        label_draw_queue = mutableListOf<TimelineLabel>()

        val contentWidth = (widthSize - paddingLeft - paddingRight).toFloat()

        // The timeline starts at 8% of the content width and spans 90% of it, ending 2% short of
        // the right side.
        timelineWidth = contentWidth * 0.9f
        leftMargin = contentWidth * 0.08f
        rightEdge = leftMargin + timelineWidth

        var maxLane = 1
        // Holds the right edge of the last label placed in each of three lanes; Float.MIN_VALUE is
        // the smallest positive float, so an empty lane accepts any label whose left edge is
        // beyond 10px.
        var laneRightEdges: FloatArray = FloatArray(3) { Float.MIN_VALUE }

        points ?: run { points = mutableListOf() }

        if (points!!.size > 0) {
            for (point in points!!) {
                val label = point.label
                // When a label is null, textBounds keeps the previous label's size.
                label?.let { pointTextPaint.getTextBounds(it, 0, it.length, textBounds) }
                val labelX = point.position?.let { timeToX(it) }
                val labelLeft = labelX?.let { it - (textBounds.width() * 0.5f) }
                val labelRight = labelX?.let { it + (textBounds.width() * 0.5f) }
                var laneIndex = 0
                // Greedy placement: a label takes the first lane whose last label ends more than
                // 10px left of it. For example, lane 0 ending at 100 blocks a label starting at
                // 105, since 110 > 105. If all three lanes are blocked, laneIndex ends at 3 and
                // the label drops to a fourth row.
                while (laneIndex < 3) {
                    if (laneRightEdges[laneIndex] + 10f > labelLeft!!) {
                        laneIndex++
                        maxLane = max(maxLane, laneIndex)
                        continue
                    }
                    labelRight?.let { laneRightEdges[laneIndex] = it }
                    break
                }
                if (label != null && labelX != null) {
                    val timelineLabel = TimelineLabel()
                    timelineLabel.paint = Paint(pointTextPaint)
                    timelineLabel.text = label
                    timelineLabel.type = PointType.Medication
                    timelineLabel.x = labelX
                    // Places the label below the point circle, one laneHeight lower for each lane
                    // index.
                    timelineLabel.y = pointRadius + labelInset + textBounds.height() + (laneIndex * laneHeight)
                    label_draw_queue!!.add(timelineLabel)
                }
            }
        }

        // Height is 30dp plus one laneHeight per lane used (at least one); label mode overrides
        // this with a fixed 24dp.
        timelineHeight = dpToPx(30f) + (maxLane * laneHeight)
        if(isLabelMode){
            timelineHeight = dpToPx(24f)
        }

        setMeasuredDimension(widthSize, Math.round(timelineHeight))
    }

    /**
     * position is minutes since midnight in the hour modes and a day index on the date axis.
     */
    inner class TimelinePoint(val position: Float?, val label: String?, private val type: PointType)
}
