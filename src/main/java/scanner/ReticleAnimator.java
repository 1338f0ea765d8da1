package scanner;

import android.animation.ValueAnimator;
import android.view.animation.LinearInterpolator;

import com.prirovo.pressdemo.Barcode.camera.GraphicOverlay;

/**
 * The ripple that pulses around the reticle while the scanner searches for a barcode: the ripple
 * grows out from the reticle, thins and fades, then starts again.
 */
public class ReticleAnimator {

    private static final long DURATION_MS = 1333;

    private final ValueAnimator animator;
    private float fraction = 0f;

    public ReticleAnimator(GraphicOverlay overlay) {
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(DURATION_MS);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new LinearInterpolator());
        // postInvalidate redraws the overlay on every step and may be called from any thread.
        animator.addUpdateListener(a -> {
            fraction = (float) a.getAnimatedValue();
            overlay.postInvalidate();
        });
    }

    public void start() {
        // Guarded so a repeated start does not restart a ripple mid-cycle.
        if (!animator.isRunning()) animator.start();
    }

    public void cancel() {
        animator.cancel();
        // Reset so the getters give start-of-cycle values: alpha 1, size 0, full stroke.
        fraction = 0f;
    }

    public float getRippleAlphaScale() {
        return 1f - fraction;
    }

    public float getRippleSizeScale() {
        return fraction;
    }

    /**
     * At fraction 0.5 alpha is 0.5, size 0.5 and stroke 0.75; the stroke ends at half width.
     */
    public float getRippleStrokeWidthScale() {
        return 1f - 0.5f * fraction;
    }
}
