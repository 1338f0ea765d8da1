/*
 * Mirrors a connected device on screen: updateDeviceState turns the device's state into a count of
 * lit lights out of eight and drops the cached score outside the score states, setScoreCache
 * supplies the number drawn in the centre, and startButtonPulse runs a timer that shows and hides
 * an outline circle every 500 ms. onDraw reads only these fields, and updateDeviceState,
 * setScoreCache and the timer task each redraw the view after changing them. The pulse ends when a
 * working state arrives, when stopButtonPulse is called or when the view leaves its window.
 */
package com.prirovo.pressdemo.BreathTest;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.prirovo.pressdemo.R;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import app.ble.ConnectedDevice;

/**
 * Status view for second-generation devices: the device's ring of eight lights as the device shows
 * them (warm-up steps, ready, countdown, breathing, score), the score in the middle once known,
 * and a pulsing button hint while the device is being woken up.
 */
public final class DeviceStateViewGen2 extends View {
    private static final int LIGHT_COUNT = 8;

    private ConnectedDevice.DeviceState state;
    /**
     * Lights 0 to litCount - 1 are drawn lit, counting clockwise from the top.
     */
    private int litCount = 0;
    /**
     * Null draws no score; any state other than WaitingForFScore and DisplayFScore clears it.
     */
    private Float scoreCache;
    /**
     * Null whenever no pulse runs; startButtonPulse replaces it and stopButtonPulse cancels and
     * clears it.
     */
    private Timer timer;
    /**
     * Toggled on the timer's own thread, which is why the task calls postInvalidate rather than
     * invalidate.
     */
    private boolean pulseOn = false;

    private final Paint offPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint onPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint buttonPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public DeviceStateViewGen2(Context context) {
        this(context, null);
    }

    public DeviceStateViewGen2(Context context, AttributeSet attrs) {
        super(context, attrs);
        offPaint.setColor(ContextCompat.getColor(context, R.color.iconGrey));
        onPaint.setColor(ContextCompat.getColor(context, R.color.colorPrimary));
        buttonPaint.setStyle(Paint.Style.STROKE);
        buttonPaint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
        buttonPaint.setColor(ContextCompat.getColor(context, R.color.colorPrimary));
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(28 * getResources().getDisplayMetrics().scaledDensity);
        textPaint.setColor(ContextCompat.getColor(context, R.color.colorPrimary));
    }

    public Timer getTimer() {
        return timer;
    }

    /** The score the device shows once the test is over. */
    public void setScoreCache(Float score) {
        scoreCache = score;
        invalidate();
    }

    public Float getScoreCache() {
        return scoreCache;
    }

    /** Lights the ring as the device does for its state; no device turns every light off. */
    public void updateDeviceState(ConnectedDevice device) {
        state = device == null ? null : device.getState();
        // Every state except Off and Idle ends the pulse, so a pulse started while waking the
        // device stops once the device reports anything else; a missing state leaves it running.
        if (state != null && state != ConnectedDevice.DeviceState.Off && state != ConnectedDevice.DeviceState.Idle) {
            stopButtonPulse();
        }
        if (state == null) {
            litCount = 0;
        } else {
            switch (state) {
                case WarmingUp:
                    Integer step = device.getWarmUpStep();
                    // The warm-up step is clamped to 0..8: step 5 lights five lights, step 12
                    // lights all eight, and a negative or missing step lights none.
                    litCount = step == null ? 0 : Math.max(0, Math.min(LIGHT_COUNT, step));
                    break;
                case WarmedUp:
                case Countdown:
                case WaitingForTrigger:
                case Breathing:
                case WaitingForFScore:
                case DisplayFScore:
                    litCount = LIGHT_COUNT;
                    break;
                case Cancelled:
                case Off:
                case Idle:
                default:
                    litCount = 0;
                    break;
            }
        }
        // Also true for a null state, so losing the device drops the cached score.
        if (state != ConnectedDevice.DeviceState.DisplayFScore && state != ConnectedDevice.DeviceState.WaitingForFScore) {
            scoreCache = null;
        }
        invalidate();
    }

    /** Pulses the device button every half second until the device reports a working state. */
    public void startButtonPulse() {
        stopButtonPulse();
        timer = new Timer();
        // The first toggle comes at once (delay 0), then one every 500 ms, so the circle shows for
        // half a second and hides for half a second.
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                pulseOn = !pulseOn;
                postInvalidate();
            }
        }, 0, 500);
    }

    public void stopButtonPulse() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        pulseOn = false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY
                ? MeasureSpec.getSize(heightMeasureSpec) : Math.min(width, (int) (200 * getResources().getDisplayMetrics().density));
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // Both sizes follow the shorter half side: a 400 by 200 px view gives a ring of radius 70
        // px and lights of radius 8 px.
        float ringRadius = Math.min(cx, cy) * 0.7f;
        float lightRadius = Math.min(cx, cy) * 0.08f;
        for (int i = 0; i < LIGHT_COUNT; i++) {
            // Angle -π/2 is the top, and since canvas y grows downward, larger angles go
            // clockwise; with eight lights, i = 2 sits at the right.
            double angle = -Math.PI / 2 + 2 * Math.PI * i / LIGHT_COUNT;
            float x = cx + (float) (ringRadius * Math.cos(angle));
            float y = cy + (float) (ringRadius * Math.sin(angle));
            canvas.drawCircle(x, y, lightRadius, i < litCount ? onPaint : offPaint);
        }
        if (pulseOn) {
            canvas.drawCircle(cx, cy, ringRadius * 0.4f, buttonPaint);
        }
        if (scoreCache != null) {
            // Rounds to a whole number with half-up rounding, so 72.5 shows as 73; the digits
            // follow the default locale.
            String score = String.format(Locale.getDefault(), "%.0f", scoreCache);
            // Ascent is negative, so subtracting half of ascent plus descent lowers the baseline
            // until the text's middle sits on cy.
            canvas.drawText(score, cx, cy - (textPaint.descent() + textPaint.ascent()) / 2, textPaint);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancels the timer so it stops firing once the view is gone.
        stopButtonPulse();
        super.onDetachedFromWindow();
    }
}
