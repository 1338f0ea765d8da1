/*
 * Draws the base reticle plus a primary-colour rounded outline pushed outward from the box. Its
 * alpha, stroke width and outward offset are scaled each frame by the shared ReticleAnimator's
 * current values.
 */
package lorrelio;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import androidx.core.content.ContextCompat;

import com.prirovo.pressdemo.Barcode.camera.GraphicOverlay;
import com.prirovo.pressdemo.R;

import scanner.ReticleAnimator;

class RippleReticle extends ReticleOverlay {
    private final Paint ripplePaint;
    private final int rippleSizeOffset;
    private final int rippleStrokeWidth;
    /**
     * Read once from the colour so each frame scales from the original alpha rather than
     * compounding earlier changes.
     */
    private final int baseAlpha;
    private final ReticleAnimator rippleState;

    RippleReticle(GraphicOverlay overlay, ReticleAnimator rippleState) {
        super(overlay);

        this.rippleState = rippleState;

        Resources resources = overlay.getResources();

        ripplePaint = new Paint();
        ripplePaint.setStyle(Paint.Style.STROKE);
        ripplePaint.setColor(
                ContextCompat.getColor(context, R.color.colorPrimaryNight));

        // Pixel sizes from dimension resources, scaled per frame in draw.
        rippleSizeOffset = resources.getDimensionPixelOffset(R.dimen.barcode_reticle_ripple_size_offset);
        rippleStrokeWidth = resources.getDimensionPixelOffset(R.dimen.barcode_reticle_ripple_stroke_width);
        baseAlpha = ripplePaint.getAlpha();
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        ripplePaint.setAlpha((int) (baseAlpha * rippleState.getRippleAlphaScale()));
        ripplePaint.setStrokeWidth(rippleStrokeWidth * rippleState.getRippleStrokeWidthScale());

        // E.g. a 20-pixel offset at scale 0.5 grows a 600x300 box to 620x320.
        float offset = rippleSizeOffset * rippleState.getRippleSizeScale();

        RectF rippleRect = new RectF(
                reticleRect.left - offset,
                reticleRect.top - offset,
                reticleRect.right + offset,
                reticleRect.bottom + offset
        );

        // Uses the same corner radius as the box outline.
        canvas.drawRoundRect(rippleRect, cornerRadius, cornerRadius, ripplePaint);
    }
}
