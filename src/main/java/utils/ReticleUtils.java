package utils;

import android.graphics.RectF;

import com.google.mlkit.vision.barcode.common.Barcode;
import com.prirovo.pressdemo.Barcode.camera.GraphicOverlay;

/**
 * Where the scanner's reticle lies on the overlay, and how close a barcode is to filling it.
 */
public class ReticleUtils {

    /** The reticle's width as a share of the overlay's width, and its height as a share of that width. */
    private static final float BOX_WIDTH = 0.8f;
    private static final float BOX_ASPECT = 0.45f;
    /** A barcode must span this share of the reticle's width to be read. */
    private static final float NEEDED_WIDTH = 0.5f;

    private ReticleUtils() {
    }

    /**
     * The reticle box, centred on the overlay.
     */
    public static RectF getReticleBox(GraphicOverlay overlay) {
        // The height follows from the width, not the overlay's height: an overlay 1000 px wide
        // gives a box 800 × 360, centred.
        float width = overlay.getWidth() * BOX_WIDTH;
        float height = width * BOX_ASPECT;
        float cx = overlay.getWidth() / 2f;
        float cy = overlay.getHeight() / 2f;
        return new RectF(cx - width / 2, cy - height / 2, cx + width / 2, cy + height / 2);
    }

    /**
     * How near the barcode is to the size needed, from 0 to 1: 1 once it is wide enough.
     */
    public static float getSizeProgress(GraphicOverlay overlay, Barcode barcode) {
        float needed = getReticleBox(overlay).width() * NEEDED_WIDTH;
        // A zero-size overlay or a barcode with no bounding box counts as wide enough, so the
        // progress never divides by zero.
        if (needed <= 0 || barcode.getBoundingBox() == null) return 1f;
        float width = overlay.translateRect(barcode.getBoundingBox()).width();
        // For a 1000 px overlay the needed width is 400; a barcode 200 wide gives 0.5, and
        // anything past 400 is held at 1.
        return Math.min(1f, width / needed);
    }
}
