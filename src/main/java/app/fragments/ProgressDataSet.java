/*
 * Bar data set whose color depends on its label and each bar's y value, so the chart picks colors
 * per bar. "Home" uses three bands at 40 and 70. "Meals" always uses the first color. Any other
 * label uses four bands at 100, 150 and 200. The color list must hold at least three entries for
 * "Home" and four for other labels, or getColor throws IndexOutOfBoundsException.
 */
package app.fragments;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;

/**
 * Custom DataSet to add colors for each value
 */
public final class ProgressDataSet extends BarDataSet {

	public ProgressDataSet(final List<? extends BarEntry> values, final String label) {
		// The raw List cast lets a list of any BarEntry subtype reach the superclass constructor.
		super((List) values, label);
	}

	@Override
	public int getEntryIndex(BarEntry entry) {
		return super.getEntryIndex(entry);
	}

	/**
	 * Here index is a bar index, not a color index. The bar's entry is looked up and its y value
	 * decides which color slot is used.
	 */
	@Override
	public int getColor(final int index) {
		int color;
		if (Intrinsics.areEqual(this.getLabel(), "Home")) {
			Integer barColor;
			// For example, y = 55 is below 70 but at least 40, so it gets mColors[1]. Exactly 70
			// gets mColors[2].
			if (getEntryForIndex(index).getY() >= 70.0f) {
				barColor = this.mColors.get(2);
			} else if (getEntryForIndex(index).getY() >= 40.0f) {
				barColor = this.mColors.get(1);
			} else {
				barColor = this.mColors.get(0);
			}
			Intrinsics.checkNotNullExpressionValue(barColor, "{\n            when {\n   …r\n            }\n        }");
			color = barColor;
		} else if (Intrinsics.areEqual(this.getLabel(), "Meals")) {
			Integer first = this.mColors.get(0);
			Intrinsics.checkNotNullExpressionValue(first, "{\n            mColors[0]\n        }");
			color = first;
		} else {
			Integer barColor;
			// For example, y = 160 gets mColors[2], y = 100 gets mColors[1] and y = 99.9 gets
			// mColors[0].
			if (getEntryForIndex(index).getY() >= 200.0f) {
				barColor = this.mColors.get(3);
			}
			else if (getEntryForIndex(index).getY() >= 150.0f) {
				barColor = this.mColors.get(2);
			}
			else if (getEntryForIndex(index).getY() >= 100.0f) {
				barColor = this.mColors.get(1);
			}
			else {
				barColor = this.mColors.get(0);
			}
			Intrinsics.checkNotNullExpressionValue(barColor, "{\n            when {\n   …r\n            }\n        }");
			color = barColor;
		}
		return color;
	}
}
