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
		super((List) values, label);
	}

	@Override
	public int getEntryIndex(BarEntry entry) {
		return super.getEntryIndex(entry);
	}

	@Override
	public int getColor(final int index) {
		int indicatorIndex;
		if (Intrinsics.areEqual(this.getLabel(), "Home")) {
			Integer n;
			if (getEntryForIndex(index).getY() >= 70.0f) {
				n = this.mColors.get(2);
			} else if (getEntryForIndex(index).getY() >= 40.0f) {
				n = this.mColors.get(1);
			} else {
				n = this.mColors.get(0);
			}
			Intrinsics.checkNotNullExpressionValue(n, "{\n            when {\n   …r\n            }\n        }");
			indicatorIndex = n;
		} else if (Intrinsics.areEqual(this.getLabel(), "Meals")) {
			Integer first = this.mColors.get(0);
			Intrinsics.checkNotNullExpressionValue(first, "{\n            mColors[0]\n        }");
			indicatorIndex = first;
		} else {
			Integer n2;
			if (getEntryForIndex(index).getY() >= 200.0f) {
				n2 = (Integer) this.mColors.get(3);
			}
			else if (getEntryForIndex(index).getY() >= 150.0f) {
				n2 = (Integer) this.mColors.get(2);
			}
			else if (getEntryForIndex(index).getY() >= 100.0f) {
				n2 = (Integer) this.mColors.get(1);
			}
			else {
				n2 = (Integer) this.mColors.get(0);
			}
			Intrinsics.checkNotNullExpressionValue(n2, "{\n            when {\n   …r\n            }\n        }");
			indicatorIndex = n2;
		}
		return indicatorIndex;
	}
}
