/*
 * Base graphic for every reticle: it dims the whole canvas, clears a rounded box so the camera
 * image shows through, and outlines the box in grey. Paints, corner radius and the box are built
 * once in the constructor from resources and the overlay. Subclasses call super.draw first, then
 * draw on top with cornerPaint inside reticleRect.
 */
package lorrelio;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;

import androidx.core.content.ContextCompat;

import com.prirovo.pressdemo.Barcode.camera.GraphicOverlay;
import com.prirovo.pressdemo.R;

import utils.ReticleUtils;

/** A camera Graphic overlay that draws the reticle. */
abstract class ReticleOverlay extends GraphicOverlay.Graphic {

    /**
     * Shared with subclasses so their round rects and corner paths match the box.
     */
    final int cornerRadius;
    private final Paint strokePaint;
    private final Paint dimPaint;
    /**
     * The CLEAR mode erases pixels to transparent instead of painting over them.
     */
    private final Paint clearPaint;
    final Paint cornerPaint;
    final RectF reticleRect;

    ReticleOverlay(GraphicOverlay overlay) {
        super(overlay);

        strokePaint = new Paint();
        strokePaint.setColor(ContextCompat.getColor(context, R.color.iconGrey));
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(
                context.getResources().getDimensionPixelOffset(R.dimen.barcode_reticle_stroke_width));

        dimPaint = new Paint();
        dimPaint.setColor(
                ContextCompat.getColor(context, R.color.blackTransScreen));

        clearPaint = new Paint();
        clearPaint.setStrokeWidth(strokePaint.getStrokeWidth());
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        cornerRadius = context.getResources()
                .getDimensionPixelOffset(R.dimen.barcode_reticle_corner_radius);

        // CornerPathEffect rounds the joins of subclass paths with the same radius as the box
        // corners.
        cornerPaint = new Paint();
        cornerPaint.setColor(Color.WHITE);
        cornerPaint.setStyle(Paint.Style.STROKE);
        cornerPaint.setStrokeWidth(strokePaint.getStrokeWidth());
        cornerPaint.setPathEffect(
                new CornerPathEffect(cornerRadius));

        // Fixed for this graphic's lifetime; a new graphic is needed to pick up a new box.
        reticleRect = ReticleUtils.getReticleBox(overlay);
    }

    @Override
    protected void draw(Canvas canvas) {
        // Draw the darkened background
        canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), dimPaint);

        // Fill in the reticleRect area with a clearPaint so it overwrites the dimPaint.
        // Then, stroke it.
        clearPaint.setStyle(Paint.Style.FILL);
        canvas.drawRoundRect(reticleRect, cornerRadius, cornerRadius, clearPaint);
        clearPaint.setStyle(Paint.Style.STROKE);
        // Stroking with clearPaint also erases the part of the border band outside the box, so the
        // grey outline below is drawn on transparent pixels rather than over dim ones.
        canvas.drawRoundRect(reticleRect, cornerRadius, cornerRadius, clearPaint);
        canvas.drawRoundRect(reticleRect, cornerRadius, cornerRadius, strokePaint);
    }
}
