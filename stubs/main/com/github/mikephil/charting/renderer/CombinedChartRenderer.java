// Stand-in for MPAndroidChart (com.github.mikephil.charting), written for this project: only the members the app calls.
package com.github.mikephil.charting.renderer;

import android.graphics.Canvas;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.charts.CombinedChart;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.util.ArrayList;
import java.util.List;

/** Draws the bar and line parts of a CombinedChart in the chart's draw order. */
public class CombinedChartRenderer extends DataRenderer {
    private final List<DataRenderer> mRenderers = new ArrayList<>();

    public CombinedChartRenderer(CombinedChart chart, ChartAnimator animator, ViewPortHandler viewPortHandler) {
        super(animator, viewPortHandler);
        for (CombinedChart.DrawOrder order : chart.getDrawOrder()) {
            // Any order but BAR becomes a line renderer here, unlike MPAndroidChart's bubble,
            // candle and scatter renderers.
            mRenderers.add(order == CombinedChart.DrawOrder.BAR
                    ? new BarChartRenderer(chart, animator, viewPortHandler)
                    : new LineChartRenderer(chart, animator, viewPortHandler));
        }
    }

    @Override
    public void drawData(Canvas c) {
        for (DataRenderer r : mRenderers) r.drawData(c);
    }

    @Override
    public void drawHighlighted(Canvas c, Highlight h) {
        for (DataRenderer r : mRenderers) r.drawHighlighted(c, h);
    }

    @Override
    public void drawValues(Canvas c) {
        for (DataRenderer r : mRenderers) r.drawValues(c);
    }
}
