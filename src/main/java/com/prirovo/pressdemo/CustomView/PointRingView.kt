/*
 * Draws a percentage ring: a base circle, arc segments laid end to end clockwise from the top, and
 * centre text. The text shows either a total or, for a meal widget, a score with a separate "%"
 * sign and a subtitle. Callers add segments directly or through the animate methods, whose
 * ValueAnimators replace the segment at index 0 or 1 on every frame and invalidate. Each onDraw
 * recomputes the total, then paints and stroke width, then bounds, and then draws, since each step
 * uses values the previous one set. A single segment over 100 percent is drawn as a full ring plus
 * a shaded overflow arc, and ArcsEvaluator interpolates whole segment lists.
 */
package com.prirovo.pressdemo.CustomView

import android.animation.TypeEvaluator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.SweepGradient
import android.util.AttributeSet
import android.util.Log
import android.view.View
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import com.prirovo.pressdemo.AppUtils
import com.prirovo.pressdemo.AppSettings
import com.prirovo.pressdemo.R
import app.ring.ArcSegment
import kotlin.math.roundToInt

class PointRingView(ctx: Context, attrs: AttributeSet) : View(ctx, attrs) {
    /**
     * Segments and paints are matched by index through zip, so drawing covers only the shorter
     * list; the add and animate methods append to both.
     */
    val arcs = ArrayList<ArcSegment>()
    private val arcPaints = ArrayList<Paint>()

    private val arcBounds = RectF()
    private val valueBounds = Rect()
    private val unitBounds = Rect()

    /**
     * Sum of segment percents, or passedPoints when that is non-zero outside the meal widget; it
     * drives the centre text and the colour thresholds.
     */
    var totalPercent: Int = 0
        private set
    var overrideColors = false
    private val basePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Horizontal offset of the "%" sign from the centre, recomputed in updateTextBounds as half
     * the score's width plus 4 dp.
     */
    var endOfMealScore = 0f
    private val valuePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val unitPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var strokeWidth = 10f
    private var valueText = "10%"
    private var subtitle = "of RDA"
    private var fodmapColorRes = R.color.mealPrimary
    var mealWidget = false
    var mealWidgetBreakdownView = false
    private var mealColorRes = R.color.mealSecondary
    /**
     * When non-zero, replaces the summed segments as the non-meal total.
     */
    var passedPoints = 0

    private var textBaseline = 0f
    private var subtextY = 0f
    /**
     * Read once at construction; when set, the text shows dash placeholders and animateMealArc
     * runs to zero.
     */
    private val useNewStyle = AppSettings.isNewStyleEnabled()

    private var backgroundColor = 0
    private var textColor = 0
    private var showPercentSign: Boolean = false
    private val resultHighColor = ContextCompat.getColor(context, R.color.resultHigh)
    private val primaryColor = ContextCompat.getColor(context, R.color.primaryColor)
    private var backgroundTertiaryColor = ContextCompat.getColor(context, R.color.backgroundTertiary)
    private val mealPrimaryColor = ContextCompat.getColor(context, R.color.mealPrimary)
    private var backgroundTertiary2Color = ContextCompat.getColor(context, R.color.backgroundTertiary2)
    private var centerText = false
    private val textSecondaryColor = ContextCompat.getColor(context, R.color.textSecondary)

    /**
     * Overflow example: 130 percent leaves a remainder of 30, so the paint first draws a full
     * 360-degree ring and then a 108-degree arc from the top whose sweep gradient darkens toward
     * the 30 percent point. An exact multiple such as 200 leaves a remainder of 0, so only the
     * full ring shows.
     */
    private fun drawMealArcs(canvas: Canvas?) {

        if (totalPercent > 100 && arcs.count() == 1) {
            var startAngle = 270f
            val arc = arcs[0]
            val paint = arcPaints[0]
            val targetPercent = (arc.percent)
            val remainderPercent = targetPercent % 100
            var color = arc.color

            if (overrideColors && mealWidget && !mealWidgetBreakdownView) {
                color = pickArcColor()
            }

            if (canvas == null) return

            canvas.drawArc(arcBounds, startAngle, 360f, false, paint)

            val gradient = SweepGradient(canvas.width / 2f, canvas.height / 2f,
                intArrayOf(
                    color,
                    ColorUtils.blendARGB(color, Color.BLACK, 0.3f), // darker end of the overflow arc
                    color
                ),
                floatArrayOf(
                    0.0f,
                    remainderPercent / 100f,
                    1f
                )
            )

            // SweepGradient positions begin at 3 o'clock; rotating by 270 degrees about the canvas
            // centre moves position 0 to the top, where the arc begins.
            var matrix = Matrix()
            matrix.preRotate(270f, canvas.width / 2f, canvas.height/ 2f)
            gradient.setLocalMatrix(matrix)

            paint.shader = gradient
            canvas.drawArc(arcBounds,270f, 3.6f*remainderPercent, false, paint)
            // Cleared so later draws with this paint go back to its flat colour.
            paint.shader = null
            return
        }

        var startAngle = 270f
        for ((arc, paint) in arcs.zip(arcPaints)) {
            canvas?.drawArc(arcBounds, startAngle, arc.percent * 3.6f, false, paint)
            startAngle += arc.percent * 3.6f
        }
    }

    private fun drawValueText(canvas: Canvas?) {
        // In the old style showPercentSign, an attribute defaulting to true, decides whether "%"
        // follows the total.
        valueText = if (useNewStyle) "-%" else if (showPercentSign) ("${totalPercent}%") else totalPercent.toString()
        // Replaces the baseline set in updateTextBounds; height / 2.2 lifts the text, so 220 px
        // gives 100 instead of 110 before the text-centre offset is subtracted.
        textBaseline = (if (centerText) (height / 2.2).toFloat() else (height / 2).toFloat()) - valueBounds.exactCenterY()
        canvas?.drawText(valueText, arcBounds.centerX(), textBaseline, valuePaint)
    }

    /**
     * Meal layout: the score at the baseline from updateTextBounds, a smaller "%" shifted right by
     * endOfMealScore so it follows the number, and the subtitle lower down at subtextY.
     */
    private fun drawSubtitle(canvas: Canvas?) {
        canvas?.drawText(
            valueText,
            arcBounds.centerX(),
            textBaseline,
            valuePaint
        )
        canvas?.drawText("%", arcBounds.centerX() + endOfMealScore, textBaseline, unitPaint)
        subtext@ canvas?.drawText(
            subtitle,
            arcBounds.centerX(),
            subtextY,
            unitPaint
        )
    }

    private fun drawBaseRing(canvas: Canvas?) {
        canvas?.drawArc(arcBounds, 0f, 360f, false, basePaint)
    }

    private fun updateTextBounds() {
        // Integer half of the shorter side: at 300 by 200 px with a stroke of 20 the bounds are
        // 70, 20, 230, 180. The stroke straddles the path, so insetting by a full stroke leaves
        // half a stroke of margin.
        val baseSize = (width / 2).coerceAtMost(height / 2)
        arcBounds.apply {
            left = (width / 2 - baseSize + strokeWidth)
            top = (height / 2 - baseSize + strokeWidth)
            right = (width / 2 + baseSize - strokeWidth)
            bottom = (height / 2 + baseSize - strokeWidth)
        }
        valuePaint.getTextBounds(valueText, 0, valueText.length, valueBounds)
        unitPaint.getTextBounds(subtitle, 0, subtitle.length, unitBounds)
        endOfMealScore = valuePaint.measureText("${totalPercent}").div(2) + AppUtils.dpToPx(
            context, 4f)
        // exactCenterY is negative for glyphs above the baseline, so a value of -20 puts the score
        // 5 px below the centre and the subtitle 40 px below it.
        textBaseline = (((height / 2).toDouble() - (valueBounds.exactCenterY() * 0.25f)).toFloat())
        subtextY = (((height / 2).toDouble() - (2F * valueBounds.exactCenterY())).toFloat())

    }

    private fun applyStyles() {
        // A tenth of the shorter side in integer division, so 205 px gives 20; every text size
        // below scales from it.
        strokeWidth = (width.coerceAtMost(height) / 10).toFloat()

        basePaint.apply {
            style = Paint.Style.STROKE
            isAntiAlias = true

            color = if (mealWidget && !mealWidgetBreakdownView) {
                if (useNewStyle) backgroundTertiary2Color else backgroundTertiaryColor
            } else backgroundTertiary2Color

            strokeWidth = this@PointRingView.strokeWidth
        }
        valuePaint.apply {

            // The new style always uses the secondary text colour. Otherwise a total over 100 with
            // overrideColors picks the high-result colour, and the meal-widget check below
            // replaces either choice with primaryColor.
            color = if (useNewStyle) textSecondaryColor else {
                if (totalPercent > 100 && overrideColors) {
                    resultHighColor
                } else {
                    textColor
                }
            }

            if (!useNewStyle && mealWidget) color = primaryColor

            val textScale = if (mealWidget) 2.5f else 2.0f
            textSize = textScale * this@PointRingView.strokeWidth
            textAlign = Paint.Align.CENTER
        }
        unitPaint.apply {
            color = if (useNewStyle) textSecondaryColor else primaryColor
            textSize = this@PointRingView.strokeWidth
            textAlign = Paint.Align.CENTER
        }
        (arcPaints zip arcs).forEach { (paint, arc) ->
            paint.apply {
                style = Paint.Style.STROKE
                strokeCap = Paint.Cap.ROUND
                isAntiAlias = true
                strokeWidth = this@PointRingView.strokeWidth
                // In a meal widget without the breakdown view every segment takes one colour from
                // pickArcColor, chosen by the total rather than the segment's own colour.
                color = if (mealWidget && !mealWidgetBreakdownView) {
                    pickArcColor()
                } else arc.color
            }
        }
    }

    /**
     * Must run before applyStyles, whose colour thresholds read totalPercent. In the breakdown
     * view valueText keeps its previous value.
     */
    private fun updateTotals() {
        if (mealWidget) {
            val sum = arcs.sumBy { it.percent }
            totalPercent = sum
            valueText = if (useNewStyle) "-" else if (mealWidgetBreakdownView) valueText else sum.toString()
        } else {
            totalPercent = if (passedPoints != 0)
                passedPoints
            else
                arcs.sumBy { it.percent }
            valueText = if (useNewStyle) "-%" else totalPercent.toString()
        }

    }

    /**
     * Frame handler for animatePrimaryArc: index 0 gets the animated value in the mealPrimary
     * colour, whatever colour it had before; it returns at once when there are no segments.
     */
    private fun applyPrimaryArcValue(view: PointRingView, animator: ValueAnimator) {
        if (view.arcs.count() == 0) return
        view.arcs[0] = ArcSegment(
            animator.animatedValue as Int,
            ContextCompat.getColor(view.context, R.color.mealPrimary)
        )

        view.invalidate()

    }

    /**
     * Relies on at least two segments, which animateSecondaryArc ensures before its animator
     * starts; the colour resource is resolved again on every frame.
     */
    private fun applySecondaryArcValue(
        view: PointRingView,
        colorRes: Int,
        animator: ValueAnimator
    ) {
        view.arcs[1] = ArcSegment(
            animator.animatedValue as Int,
            ContextCompat.getColor(view.context, colorRes)
        )

        view.invalidate()

    }

    /**
     * Frame handler for animateMealArc, writing index 0 with the colour resource chosen there.
     */
    private fun applyMealArcValue(
        view: PointRingView,
        colorRes: Int,
        animator: ValueAnimator
    ) {
        view.arcs[0] = ArcSegment(
            animator.animatedValue as Int,
            ContextCompat.getColor(view.context, colorRes)
        )
        view.invalidate()
    }

    /**
     * Handles adding arc segments
     */
    fun addArc(pointsArc: ArcSegment) {
        this.arcs.add(pointsArc)
        arcPaints.add(Paint(Paint.ANTI_ALIAS_FLAG))

    }
    /**
     * Appends a segment and its paint together and requests a redraw; the other overload appends
     * without invalidating.
     */
    fun addArc(arcValue: Int, colorRes: Int) {
        arcs.add(ArcSegment(arcValue, colorRes))
        arcPaints.add(Paint(Paint.ANTI_ALIAS_FLAG))
        invalidate()
    }

    /**
     * Recomputes the total and the arc paints after the arcs changed, before the next draw.
     */
    fun updateArcs() {
        updateTotals()
        applyStyles()
    }

    /**
     * passedPoints is left as it is, so a non-zero value still sets the next non-meal total.
     */
    fun clearArcs() {
        arcs.clear()
        arcPaints.clear()
        totalPercent = 0
    }

    /**
     * Acts only in the new style, leaving one zero-percent segment so that only the base ring
     * shows.
     */
    fun showEmptyRing() {
        if (useNewStyle) {
            arcs.clear()
            arcs.add(
                ArcSegment(
                    0, ContextCompat.getColor(context, R.color.backgroundTertiary)
                )
            )

            arcPaints.add(Paint(Paint.ANTI_ALIAS_FLAG))
            invalidate()
        }
    }


    /**
     * With overrideColors: above 200 the high-result colour, above 150 the medium colour, above
     * 100 mealModerateResult, and mealPrimary otherwise; 160 gives the medium colour. Without
     * overrideColors the result is always mealPrimary.
     */
    fun pickArcColor(): Int {
        var color = ContextCompat.getColor(context, R.color.resultMed)

        val secondaryColor = ContextCompat.getColor(
            context,
            R.color.mealModerateResult
        )

        val primaryColor = ContextCompat.getColor(context, R.color.mealPrimary)

        val percent = totalPercent

        if (percent > 200 && overrideColors) {
            color = resultHighColor
        } else if (percent > 150 && overrideColors) {
            // keeps the medium result colour
        } else if (percent > 100 && overrideColors) {
            color = secondaryColor
        } else {
            color = primaryColor
        }

        return color
    }

    /**
     * Updates passed points property
     */
    fun updatePassedPoints(points: Int) {
        passedPoints = points
    }

    fun setTextColor(textColor: Int) {
        this.textColor = textColor
    }

    /**
     * Totals come first because styles read them, and styles before bounds because bounds use the
     * stroke width they set.
     */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        updateTotals()
        applyStyles()
        updateTextBounds()
        drawBaseRing(canvas)
        drawMealArcs(canvas)
        if (mealWidget) {
            drawSubtitle(canvas)
        } else {
            drawValueText(canvas)
        }
    }

    /**
     * Pads the list to two segments (two when empty, one when there is one) so index 1 exists for
     * animateSecondaryArc, then animates index 0 from its current value. Duration is 10 ms per
     * unit clamped to 300–1500 ms: 50 runs 500 ms and 200 runs 1500 ms.
     */
    fun animatePrimaryArc(value: Int) {
        if (arcs.count() == 0) {
            arcs.add(
                ArcSegment(
                    0, ContextCompat.getColor(context, R.color.mealSecondary)
                )
            )
            arcPaints.add(Paint(Paint.ANTI_ALIAS_FLAG))

            arcs.add(
                ArcSegment(
                    0, ContextCompat.getColor(context, R.color.mealSecondary)
                )
            )

            arcPaints.add(Paint(Paint.ANTI_ALIAS_FLAG))

        } else if (arcs.count() == 1) {
            arcs.add(
                ArcSegment(
                    0, ContextCompat.getColor(context, R.color.mealPrimary)
                )
            )
            arcPaints.add(Paint(Paint.ANTI_ALIAS_FLAG))

        }

        if (arcs.any()) {

            ValueAnimator.ofInt(arcs[0].percent, value).apply {
                duration = (value * 10.toLong()).coerceIn(300L, 1500L)
                addUpdateListener { applyPrimaryArcValue(this@PointRingView, it) }
                start()
            }
        }
    }

    /**
     * With no segments it only seeds the list and returns without animating, so the value takes
     * effect on a later call. With overrideColor the colour is high above 70, medium above 40 and
     * mealPrimary otherwise, so 55 gives the medium colour.
     */
    fun animateSecondaryArc(value: Int, overrideColor: Boolean) {
        var colorRes = R.color.mealPrimary

        if (arcs.count() == 0) {
            arcs.add(
                ArcSegment(
                    0,
                    ContextCompat.getColor(context, colorRes)
                )
            )
            arcPaints.add(Paint(Paint.ANTI_ALIAS_FLAG))
            arcPaints.add(Paint(Paint.ANTI_ALIAS_FLAG))
            return

        } else if (arcs.count() == 1) {
            arcs.add(
                ArcSegment(
                    0,
                    ContextCompat.getColor(context, colorRes)
                )
            )
            arcPaints.add(Paint(Paint.ANTI_ALIAS_FLAG))

        }
        val startValue = arcs[1].percent

        if (overrideColor) {
            if (value > 70) {
                colorRes = R.color.resultHigh
            } else if (value > 40) {
                colorRes = R.color.resultMed
            } else {
                colorRes = R.color.mealPrimary
            }
        }

        ValueAnimator.ofInt(startValue, value).apply {
            duration = (value * 10.toLong()).coerceIn(300L, 1500L)
            addUpdateListener { applySecondaryArcValue(this@PointRingView, colorRes, it) }
            start()
        }
    }

    /**
     * Titles must match exactly, including case; any other title falls back to mealPrimary.
     */
    fun setColor(FODMAPTitle: String) {
        fodmapColorRes = when (FODMAPTitle) {
            "Sorbitol" -> R.color.sorbitol
            "Lactose" -> R.color.lactose
            "GOS" -> R.color.gos
            "FOS" -> R.color.fos
            "Fructose" -> R.color.fructose
            "Mannitol" -> R.color.mannitol
            "Inulin" -> R.color.inulin
            else -> R.color.mealPrimary
        }
    }

    /**
     * In the new style the target is 0 in backgroundTertiary. Index 0 is created when missing, and
     * an exception while creating or starting the animator is logged and ignored.
     */
    fun animateMealArc(value: Int) {
        var colorRes = mealColorRes

        val animatedValue = if (useNewStyle) {
            colorRes = R.color.backgroundTertiary
            0
        } else value

        if (arcs.count() == 0) {
            arcs.add(
                ArcSegment(
                    0,
                    ContextCompat.getColor(context, colorRes)
                )
            )
            arcPaints.add(Paint(Paint.ANTI_ALIAS_FLAG))
        }
        try {
            ValueAnimator.ofInt(arcs[0].percent, animatedValue).apply {
                duration = (animatedValue * 10.toLong()).coerceIn(300L, 1500L)
                addUpdateListener { applyMealArcValue(this@PointRingView, colorRes, it) }
                start()
            }

        } catch (e: Exception) {
            Log.d("PointRingView", "Arcs not set ")
        }
        invalidate()
    }

    /**
     * mealWidget and centerText default to false and showPercentSign to true; colours not set in
     * the layout fall back to the named resources.
     */
    init {
        context.theme.obtainStyledAttributes(
            attrs,
            R.styleable.RING_VIEW,
            0, 0
        ).apply {
            try {
                mealWidget = getBoolean(R.styleable.RING_VIEW_ring_b_mealWidget, false)
                backgroundColor = getInt(
                    R.styleable.RING_VIEW_ring_c_ringColor,
                    ContextCompat.getColor(context, R.color.backgroundTertiary)
                )
                textColor = getInt(R.styleable.RING_VIEW_ring_d_textColor, ContextCompat.getColor(context, R.color.primaryColor))
                showPercentSign = getBoolean(R.styleable.RING_VIEW_ring_e_showPercentSign, true)
                centerText = getBoolean(R.styleable.RING_VIEW_ring_a_centerText, false)
            } finally {
                this@PointRingView.invalidate()
            }
        }
    }

    /**
     * Interpolates each arc's value between two arc lists, keeping the starting colours
     */
    class ArcsEvaluator : TypeEvaluator<ArrayList<ArcSegment>> {
        private val initialArcs = ArrayList<ArcSegment>(7)

        init {
            repeat(7) {
                initialArcs.add(ArcSegment(0, 0))
            }
        }

        /**
         * Linear interpolation per index, rounded to the nearest integer: a start of 20, an end of
         * 60 and a fraction of 0.25 give 30, keeping the starting colour. The loop follows the
         * starting list; an index missing from the final list throws, is logged and skipped, so
         * the result can be shorter, and either list being empty yields an empty result.
         */
        override fun evaluate(
            fraction: Float,
            startingArcs: ArrayList<ArcSegment>,
            finalArcs: ArrayList<ArcSegment>
        ): ArrayList<ArcSegment> {
            val list = ArrayList<ArcSegment>()
            if (finalArcs.isNotEmpty() && startingArcs.isNotEmpty()) {
                for (index in 0 until startingArcs.size) {
                    try {
                        list.add(
                            ArcSegment(
                                (startingArcs[index].percent
                                        + (finalArcs[index].percent - startingArcs[index].percent) * fraction).roundToInt(),
                                startingArcs[index].color
                            )
                        )
                    } catch (e: Exception) {
                        Log.d("BB", "evaluate: Out of bounds")
                    }
                }
            }
            return list
        }
    }

}
