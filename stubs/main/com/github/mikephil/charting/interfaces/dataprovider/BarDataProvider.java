// Stand-in for MPAndroidChart (com.github.mikephil.charting), written for this project: only the members the app calls.
package com.github.mikephil.charting.interfaces.dataprovider;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.utils.Transformer;

/** A chart that shows bars: BarChart and CombinedChart. */
public interface BarDataProvider {
    BarData getBarData();

    ChartData<?> getData();

    Transformer getTransformer(YAxis.AxisDependency which);
}
