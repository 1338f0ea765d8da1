/*
 * Turns a chart x value into a two-line day label, where x 6 is today and each lower step is one
 * day earlier.
 */
package app.breath;

import org.joda.time.DateTime;

import com.github.mikephil.charting.components.AxisBase;

import kotlin.jvm.internal.Intrinsics;

import com.github.mikephil.charting.formatter.ValueFormatter;

import kotlin.text.StringsKt;

public final class DateAxisFormatter extends ValueFormatter {
    @Override
    public String getAxisLabel(float value, AxisBase axis) {
        Intrinsics.checkNotNullParameter(axis, "axis");
        // The cast truncates toward zero, so 4.7 gives 4, two days before now.
        DateTime day = DateTime.now().minusDays(6 - (int) value);
        // trimIndent drops the blank first and last lines and the shared indent, leaving the
        // weekday over month and day.
        return StringsKt.trimIndent("\n                " + day.toString("E") + "\n                " + day.toString("MMM d") + "\n                ");
    }

    DateAxisFormatter() {
    }
}
