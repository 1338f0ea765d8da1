package app.fragments;

import android.content.Context;

import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.Utils;

/**
 * Chart marker that moves itself before each draw.
 */
public final class MarkerOffsetView extends MarkerView {
    @Override
    public void refreshContent(Entry e, Highlight highlight) {
        // Both branches set the same offset, so every entry type draws the marker 5 dp left of and
        // 100 dp above the highlighted point. The offset is set before super.refreshContent so it
        // applies to this refresh.
        if (e instanceof BarEntry) {
            this.setOffset(Utils.convertDpToPixel(-5.0F), Utils.convertDpToPixel(-100.0F));
        } else {
            this.setOffset(Utils.convertDpToPixel(-5.0F), Utils.convertDpToPixel(-100.0F));
        }

        super.refreshContent(e, highlight);
    }

    public MarkerOffsetView(Context context, int layoutResource) {
        super(context, layoutResource);
    }
}
