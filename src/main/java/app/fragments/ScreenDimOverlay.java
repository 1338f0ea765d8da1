/*
 * Background for the tap-target prompt that draws the library's circle over a black rectangle
 * covering the whole display. prepare sizes the rectangle to the screen, update sets its alpha
 * from the prompt's alpha modifier, and draw paints the rectangle first so the circle sits on top.
 */
package app.fragments;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.DisplayMetrics;

import uk.co.samuelwall.materialtaptargetprompt.extras.PromptOptions;
import uk.co.samuelwall.materialtaptargetprompt.extras.backgrounds.CirclePromptBackground;

public class ScreenDimOverlay extends CirclePromptBackground {

    /**
     * Empty until prepare runs, so nothing is dimmed before the first prepare.
     */
    private final RectF bounds = new RectF();

    private final Paint paint;

    public ScreenDimOverlay() {
        paint = new Paint();
        paint.setColor(Color.BLACK);
    }

    @Override
    public void draw(Canvas canvas) {
        // The rectangle is drawn before the circle so the circle stays visible above the dimmed
        // screen.
        canvas.drawRect(bounds, paint);
        super.draw(canvas);
    }

    @Override
    public void prepare(PromptOptions options, boolean clipToBounds, Rect clipBounds) {
        super.prepare(options, clipToBounds, clipBounds);
        // Uses the system display size, so the dim covers the full screen whatever clipBounds or
        // clipToBounds say.
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        bounds.set(0, 0, metrics.widthPixels, metrics.heightPixels);
    }

    @Override
    public void update(PromptOptions options, float revealModifier, float alphaModifier) {
        super.update(options, revealModifier, alphaModifier);
        // Example: alphaModifier 0.5 gives alpha 100; at most it gives 200 of 255, so the screen
        // never goes fully black.
        int alpha = (int) (200 * alphaModifier);
        paint.setAlpha(alpha);
    }
}
