// Stand-in for MPAndroidChart (com.github.mikephil.charting), written for this project: only the members the app calls.
package com.github.mikephil.charting.renderer;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.dataprovider.BarDataProvider;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.Utils;
import com.github.mikephil.charting.utils.ViewPortHandler;

/**
 * Bars from 0 up to each entry's y. Subclasses that shape the bars override drawBar; mBarRect holds the
 * bar in pixels.
 */
public class BarChartRenderer extends DataRenderer {
    protected BarDataProvider mChart;
    protected final RectF mBarRect = new RectF();

    public BarChartRenderer(BarDataProvider chart, ChartAnimator animator, ViewPortHandler viewPortHandler) {
        super(animator, viewPortHandler);
        mChart = chart;
        mRenderPaint.setStyle(Paint.Style.FILL);
        mHighlightPaint.setStyle(Paint.Style.FILL);
    }

    @Override
    public void drawData(Canvas c) {
        BarData data = mChart.getBarData();
        if (data == null) return;
        for (int i = 0; i < data.getDataSetCount(); i++) {
            IBarDataSet set = data.getDataSetByIndex(i);
            if (set.getEntryCount() > 0) drawDataSet(c, set, i);
        }
    }

    protected void drawDataSet(Canvas c, IBarDataSet set, int index) {
        for (int j = 0; j < set.getEntryCount(); j++) {
            BarEntry e = set.getEntryForIndex(j);
            float[] vals = e.getYVals();
            if (vals == null) {
                prepareBarRect(e.getX(), 0f, e.getY());
                mRenderPaint.setColor(set.getColor(j));
                drawBar(c, mBarRect, mRenderPaint);
            } else {
                // Parts are stacked upward from zero in order, whatever their sign; the library
                // stacks negative parts downward from zero on their own.
                float bottom = 0f;
                for (int k = 0; k < vals.length; k++) {
                    prepareBarRect(e.getX(), bottom, bottom + vals[k]);
                    bottom += vals[k];
                    mRenderPaint.setColor(set.getColor(k));
                    drawBar(c, mBarRect, mRenderPaint);
                }
            }
        }
    }

    /** Puts the bar at x spanning y1..y2 (chart values) into mBarRect, in pixels. */
    protected void prepareBarRect(float x, float y1, float y2) {
        float half = mChart.getBarData().getBarWidth() / 2f;
        mBarRect.set(x - half, Math.max(y1, y2), x + half, Math.min(y1, y2));
        // The left axis is always used here; the library takes the transformer of the data set's
        // own axis dependency.
        Transformer trans = mChart.getTransformer(YAxis.AxisDependency.LEFT);
        trans.rectValueToPixel(mBarRect);
    }

    protected void drawBar(Canvas c, RectF bar, Paint paint) {
        c.drawRect(bar, paint);
    }

    @Override
    public void drawHighlighted(Canvas c, Highlight h) {
        // This draws even when the set has highlighting turned off, and for a stacked bar it
        // covers the whole bar; the library skips such sets and by default fills only the touched
        // part.
        IDataSet<?> set = mChart.getData().getDataSetByIndex(h.getDataSetIndex());
        if (!(set instanceof IBarDataSet)) return;
        IBarDataSet bars = (IBarDataSet) set;
        mHighlightPaint.setColor(bars.getHighLightColor());
        mHighlightPaint.setAlpha(bars.getHighLightAlpha());
        prepareBarRect(h.getX(), 0f, h.getY());
        drawBar(c, mBarRect, mHighlightPaint);
    }

    @Override
    public void drawValues(Canvas c) {
        BarData data = mChart.getBarData();
        if (data == null) return;
        for (IBarDataSet set : data.getDataSets()) {
            if (!set.isDrawValuesEnabled()) continue;
            for (int j = 0; j < set.getEntryCount(); j++) {
                BarEntry e = set.getEntryForIndex(j);
                prepareBarRect(e.getX(), 0f, e.getY());
                drawValue(c, set, set.getValueFormatter().getBarLabel(e), mBarRect.centerX(),
                        mBarRect.top - Utils.convertDpToPixel(4f));
            }
        }
    }
}
