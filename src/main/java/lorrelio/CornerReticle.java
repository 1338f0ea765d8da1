/*
 * Draws the base reticle, then white brackets at the top-left and bottom-right corners whose arms
 * grow with the barcode's size progress, closing into the full outline near full size.
 */
package lorrelio;

import android.graphics.Canvas;
import android.graphics.Path;

import com.google.mlkit.vision.barcode.common.Barcode;
import com.prirovo.pressdemo.Barcode.camera.GraphicOverlay;

import utils.ReticleUtils;

class CornerReticle extends ReticleOverlay {

    private final Barcode barcode;

    CornerReticle(GraphicOverlay overlay, Barcode barcode) {
        super(overlay);
        this.barcode = barcode;
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        // Arm length is this fraction of each side, e.g. 0.5 on a 600-wide box gives a 300-pixel
        // horizontal arm.
        final float rectProgress = ReticleUtils.getSizeProgress(overlay, barcode);
        final Path cornerPath = new Path();

        // Above 0.95 each arm would already cover over 95% of its side, so the closed rectangle is
        // drawn instead.
        if (rectProgress > 0.95f) {
            cornerPath.moveTo(reticleRect.left, reticleRect.top);
            cornerPath.lineTo(reticleRect.right, reticleRect.top);
            cornerPath.lineTo(reticleRect.right, reticleRect.bottom);
            cornerPath.lineTo(reticleRect.left, reticleRect.bottom);
            cornerPath.close();
        }
        else {
            // top left
            cornerPath.moveTo(reticleRect.left, reticleRect.top + reticleRect.height() * rectProgress);
            cornerPath.lineTo(reticleRect.left, reticleRect.top);
            cornerPath.lineTo(reticleRect.left + reticleRect.width() * rectProgress, reticleRect.top);

            // bottom right
            cornerPath.moveTo(reticleRect.right, reticleRect.bottom - reticleRect.height() * rectProgress);
            cornerPath.lineTo(reticleRect.right, reticleRect.bottom);
            cornerPath.lineTo(reticleRect.right - reticleRect.width() * rectProgress, reticleRect.bottom);
        }

        canvas.drawPath(cornerPath, cornerPaint);
    }
}
