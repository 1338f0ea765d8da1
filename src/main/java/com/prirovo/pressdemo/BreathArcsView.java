package com.prirovo.pressdemo;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import androidx.core.content.ContextCompat;

import java.lang.ref.WeakReference;

/**
 * The breath arcs of a first-generation device test: while the user exhales, three arcs fill over
 * the length of a breath and the listener hears when the breath is over; once the result is
 * computed, the arcs show the score (0 to 100).
 */
public class BreathArcsView extends View {

    /** Told when the breath animation has run its full length. */
    public interface BreathArcListener {
        void onBreathEnd();
    }

    /** Implemented by the breath test activity. */
    public interface Listener extends BreathArcListener {
    }

    /** How long the user exhales, in milliseconds. */
    public static final long BREATH_DURATION_MS = 6000L;

    private static final int ARC_COUNT = 3;

    /** Drawn in the lighter colour during a practice breath. */
    public boolean practiceBreath = false;

    /**
     * Held weakly so the view does not keep the listener alive. A listener that has been collected
     * is simply not told.
     */
    private WeakReference<BreathArcListener> listenerReference = new WeakReference<>(null);
    private ValueAnimator animator;
    private float fraction = 0f;
    /** The score shown, as a fraction of 100, or null while the breath is shown. */
    private Float score;

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();

    public BreathArcsView(Context context) {
        this(context, null);
    }

    public BreathArcsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float stroke = 8 * getResources().getDisplayMetrics().density;
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(stroke);
        trackPaint.setColor(ContextCompat.getColor(context, R.color.iconGrey));
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeWidth(stroke);
        arcPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setListenerReference(BreathArcListener listener) {
        listenerReference = new WeakReference<>(listener);
    }

    /** Fills the arcs over one breath, then tells the listener the breath is over. */
    public void startAnimation() {
        // Cancelling the running animator sets its cancelled flag, so only the new breath can
        // reach the listener.
        stopAnimation();
        fraction = 0f;
        score = null;
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(BREATH_DURATION_MS);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(animation -> {
            fraction = (float) animation.getAnimatedValue();
            invalidate();
        });
        animator.addListener(new AnimatorListenerAdapter() {
            // ValueAnimator.cancel also calls onAnimationEnd. Without this flag, a stopped breath
            // would still tell the listener.
            private boolean cancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (cancelled) return;
                BreathArcListener listener = listenerReference.get();
                if (listener != null) {
                    listener.onBreathEnd();
                }
            }
        });
        animator.start();
    }

    /** Stops the breath animation without telling the listener. */
    public void stopAnimation() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
    }

    /**
     * Shows a score from 0 to 100 as filled arcs. A breath still running goes on to its end, so
     * the listener still hears of it.
     */
    public void setProgress(float score) {
        // Clamped to 0..100, then stored as 0..1. For example, 150 shows full arcs and 42 is
        // stored as 0.42.
        this.score = Math.max(0f, Math.min(100f, score)) / 100f;
        invalidate();
    }

    /** Empties the arcs for a new breath. */
    public void reset() {
        stopAnimation();
        fraction = 0f;
        score = null;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Without an exact height, the view is half its width, which fits half-circles standing on
        // the bottom edge.
        int height = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY
                ? MeasureSpec.getSize(heightMeasureSpec) : width / 2;
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        arcPaint.setColor(ContextCompat.getColor(getContext(), practiceBreath ? R.color.colorPrimaryLight : R.color.colorPrimary));
        float stroke = arcPaint.getStrokeWidth();
        float cx = getWidth() / 2f;
        float cy = getHeight();
        // Keeps the outer arc's stroke inside the view.
        float maxRadius = Math.min(cx, cy) - stroke;
        for (int i = 0; i < ARC_COUNT; i++) {
            // With three arcs, the radii are the full maximum, 2/3 of it and 1/3 of it.
            float radius = maxRadius * (ARC_COUNT - i) / ARC_COUNT;
            if (radius <= 0) continue;
            bounds.set(cx - radius, cy - radius, cx + radius, cy + radius);
            // Start 180 with sweep 180 draws the upper half-circle, left to right.
            canvas.drawArc(bounds, 180f, 180f, false, trackPaint);
            // The inner arcs fill first and the outer arc last.
            float shown = score != null ? score : fraction;
            // Each arc takes a third of the value. At 0.5 the inner arc gets 1.5, clamped to full,
            // the middle gets 0.5, and the outer gets -0.5, clamped to empty.
            float arcFraction = Math.max(0f, Math.min(1f, shown * ARC_COUNT - (ARC_COUNT - 1 - i)));
            if (arcFraction > 0f) {
                canvas.drawArc(bounds, 180f, 180f * arcFraction, false, arcPaint);
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // The animation is stopped so it does not run on or call the listener once the view leaves
        // the window.
        stopAnimation();
        super.onDetachedFromWindow();
    }
}
