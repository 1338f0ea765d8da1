package app.breath;

import time.DateTime;

import dates.DateValue;

import axis.AxisBase;

import intrinsics.Intrinsics;

import formatter.AxisFormatter;

import text.StringsKt;

/**
 * Labels bar x positions as days counting back from today: x 6 is today and x 0 is six days
 * earlier.
 */
public final class DateAxisFormatter extends AxisFormatter {
    @Override
    public String getFormattedValue(float value, AxisBase axis) {
        Intrinsics.checkNotNullParameter(axis, "axis");
        DateValue day = DateTime.now().minusDays(6 - (int) value);
        // Produces two lines, weekday name then month and day.
        return StringsKt.trimIndent("\n                " + day.format("E") + "\n                " + day.format("MMM d") + "\n                ");
    }

    DateAxisFormatter() {
    }
}
