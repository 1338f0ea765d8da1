// Stand-in for MPAndroidChart (com.github.mikephil.charting), written for this project: only the members the app calls.
package com.github.mikephil.charting.renderer;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import com.github.mikephil.charting.utils.Utils;
import com.github.mikephil.charting.utils.ViewPortHandler;

/** Draws a chart's data inside the content rectangle; the chart calls drawData, drawHighlighted, then drawValues. */
public abstract class DataRenderer {
    protected ChartAnimator mAnimator;
    protected ViewPortHandler mViewPortHandler;
    protected final Paint mRenderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final Paint mHighlightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final Paint mValuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public DataRenderer(ChartAnimator animator, ViewPortHandler viewPortHandler) {
        mAnimator = animator;
        mViewPortHandler = viewPortHandler;
        mValuePaint.setColor(Color.BLACK);
        mValuePaint.setTextAlign(Paint.Align.CENTER);
    }

    public abstract void drawData(Canvas c);

    public abstract void drawHighlighted(Canvas c, Highlight h);

    public abstract void drawValues(Canvas c);

    /** Draws a value text (one or more lines) centred on x, its last line ending at y. */
    protected void drawValue(Canvas c, IDataSet<?> set, String text, float x, float y) {
        mValuePaint.setTextSize(Utils.convertDpToPixel(set.getValueTextSize()));
        // This stub splits the text on newlines and stacks the lines upward. MPAndroidChart draws
        // the value text as one line.
        String[] lines = text.split("\n");
        float lineHeight = mValuePaint.getFontSpacing();
        for (int i = 0; i < lines.length; i++) {
            c.drawText(lines[i], x, y - (lines.length - 1 - i) * lineHeight, mValuePaint);
        }
    }
}
