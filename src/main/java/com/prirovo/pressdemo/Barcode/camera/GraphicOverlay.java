package com.prirovo.pressdemo.Barcode.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws graphics (reticles, loading animation) over the camera preview. Boxes found in a camera
 * frame are mapped to the view with translateRect, the frame scaled to fill the view.
 */
public class GraphicOverlay extends View {

    private final List<Graphic> graphics = new ArrayList<>();
    private int imageWidth;
    private int imageHeight;

    /**
     * One drawing on the overlay.
     */
    public abstract static class Graphic {
        protected final GraphicOverlay overlay;
        protected final Context context;

        protected Graphic(GraphicOverlay overlay) {
            this.overlay = overlay;
            this.context = overlay.getContext();
        }

        protected abstract void draw(Canvas canvas);
    }

    public GraphicOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Size of the camera frames as shown (turned upright), so that their boxes can be mapped.
     */
    public void setImageSize(int width, int height) {
        imageWidth = width;
        imageHeight = height;
        postInvalidate();
    }

    /**
     * Unlike clear, this does not ask for a redraw.
     */
    public void add(Graphic graphic) {
        // The list is locked so it can change off the main thread while onDraw walks it.
        synchronized (graphics) {
            graphics.add(graphic);
        }
    }

    public void clear() {
        synchronized (graphics) {
            graphics.clear();
        }
        postInvalidate();
    }

    /**
     * Scales to fill the view, cropping the frame on one axis. For example, a 720x1280 image in a
     * 1080x2000 view gives max(1.5, 1.5625) = 1.5625. The scale is 1 until a size is set.
     */
    private float scale() {
        if (imageWidth <= 0 || imageHeight <= 0) return 1f;
        return Math.max((float) getWidth() / imageWidth, (float) getHeight() / imageHeight);
    }

    /**
     * A box in frame coordinates as a box in this view.
     */
    public RectF translateRect(Rect rect) {
        float scale = scale();
        // Centres the scaled frame; a negative offset is half the cropped part. In the example
        // above, the width scales to 1125, so offsetX = (1080 - 1125) / 2 = -22.5.
        float offsetX = (getWidth() - imageWidth * scale) / 2f;
        float offsetY = (getHeight() - imageHeight * scale) / 2f;
        return new RectF(rect.left * scale + offsetX, rect.top * scale + offsetY,
                rect.right * scale + offsetX, rect.bottom * scale + offsetY);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        synchronized (graphics) {
            for (Graphic graphic : graphics) {
                graphic.draw(canvas);
            }
        }
    }
}
