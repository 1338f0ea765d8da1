/*
 * Draws the base reticle plus a white segment 30% of the perimeter long that moves clockwise
 * around the box, placed by the animator's current value. Edge i starts at corners[i] and runs
 * along directions[i] to corners[i+1], so the two arrays must stay in the same order. The first
 * loop turns the animated value into a start point on an edge, and the second loop walks the edges
 * from there, turning at each corner until the segment length is used up.
 */
package lorrelio;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;

import com.prirovo.pressdemo.Barcode.camera.GraphicOverlay;

public class MarchingReticle extends ReticleOverlay {

    private final ValueAnimator animator;

    private final PointF cursor;
    /**
     * Copied from reticleRect once, at construction.
     */
    private final PointF[] corners;
    /**
     * Unit steps for edges 0 to 3: top, right, bottom, left.
     */
    private final Point[] directions;

    public MarchingReticle(GraphicOverlay overlay, ValueAnimator animator) {
        super(overlay);

        this.animator = animator;
        this.cursor = new PointF();
        this.corners = new PointF[] {
                new PointF(reticleRect.left,  reticleRect.top),
                new PointF(reticleRect.right, reticleRect.top),
                new PointF(reticleRect.right, reticleRect.bottom),
                new PointF(reticleRect.left,  reticleRect.bottom)
        };
        this.directions = new Point[] {
                new Point(1,  0), // right
                new Point(0,  1), // down
                new Point(-1, 0), // left
                new Point(0, -1)  // up
        };
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        // Perimeter, e.g. a 600x300 box gives 1800.
        final float length = (reticleRect.width() + reticleRect.height()) * 2;
        final Path cornerPath = new Path();
        // Animated value as a fraction of the perimeter; % length wraps 1.0 back to 0. A value of
        // 0.5 gives 900.
        float bump = (float) animator.getAnimatedValue() * length % length;

        // find the edge and the point on it where the marching segment starts
        int startEdge = 0;
        // With 900: top edge 600 leaves 300, right edge 300 fits, so the start is corners[1] +
        // (0,1)*300, the bottom-right corner.
        for (; startEdge < 4; startEdge++) {
            float edgeLength = (startEdge % 2 == 0) ? reticleRect.width() : reticleRect.height();

            if (bump <= edgeLength) {
                cursor.x = corners[startEdge].x + directions[startEdge].x * bump;
                cursor.y = corners[startEdge].y + directions[startEdge].y * bump;

                cornerPath.moveTo(cursor.x, cursor.y);
                break;
            }
            else {
                bump -= edgeLength;
            }
        }

        // 30% of the perimeter, 540 in the example.
        float remaining = length * 0.3f;

        // follow the edges clockwise from the start edge for 30% of the perimeter
        for (int i = 0; i < 4; i++) {
            int a = (startEdge + i) % 4;
            int b = (startEdge + i + 1) % 4;

            // The cursor lies on edge a, so this Manhattan distance is the straight distance to
            // its end corner.
            float distance = Math.abs(corners[b].x - cursor.x) +
                    Math.abs(corners[b].y - cursor.y);

            if (distance >= remaining) {
                cornerPath.lineTo(cursor.x + directions[a].x * remaining,
                        cursor.y + directions[a].y * remaining);
                break;
            }
            else {
                // In the example the cursor is already at corners[2], so distance 0; the next edge
                // (600 ≥ 540) ends the segment 540 pixels left of the bottom-right corner.
                cursor.x = corners[b].x;
                cursor.y = corners[b].y;
                cornerPath.lineTo(cursor.x, cursor.y);
                remaining -= distance;
            }
        }

        canvas.drawPath(cornerPath, cornerPaint);
    }
}
