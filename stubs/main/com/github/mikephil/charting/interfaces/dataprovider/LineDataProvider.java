// Stand-in for MPAndroidChart (com.github.mikephil.charting), written for this project: only the members the app calls.
package com.github.mikephil.charting.interfaces.dataprovider;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.utils.Transformer;

/** A chart that shows lines: LineChart and CombinedChart. */
public interface LineDataProvider {
    LineData getLineData();

    ChartData<?> getData();

    Transformer getTransformer(YAxis.AxisDependency which);
}
