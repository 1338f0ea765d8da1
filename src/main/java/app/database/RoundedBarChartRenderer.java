package app.database;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.interfaces.dataprovider.BarDataProvider;
import com.github.mikephil.charting.renderer.BarChartRenderer;
import com.github.mikephil.charting.utils.ViewPortHandler;

/**
 * Draws each bar of a bar chart with rounded corners of the radius set (in pixels).
 */
public class RoundedBarChartRenderer extends BarChartRenderer {

    /**
     * At 0, drawBar's minimum gives square corners.
     */
    private float cornerRadius = 0f;

    public RoundedBarChartRenderer(BarDataProvider chart, ChartAnimator animator, ViewPortHandler viewPortHandler) {
        super(chart, animator, viewPortHandler);
    }

    public void setCornerRadius(float cornerRadius) {
        this.cornerRadius = cornerRadius;
    }

    @Override
    protected void drawBar(Canvas c, RectF bar, Paint paint) {
        // A short bar gets at most half its height and width as radius, so it stays a pill.
        float radius = Math.min(cornerRadius, Math.min(Math.abs(bar.width()), Math.abs(bar.height())) / 2f);
        c.drawRoundRect(bar, radius, radius, paint);
    }
}
