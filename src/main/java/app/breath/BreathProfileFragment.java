/*
 * Shows a four-column grid of breath time slots through BreathTimeslotAdapter. createGridData
 * builds an ordered map from each slot index to one starting value. onCreateView attaches the
 * adapter and a grid layout manager, then gives the adapter a map filled with zeros.
 */
package app.breath;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.adapters.BreathTimeslotAdapter;

import com.prirovo.pressdemo.R;

import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;

import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import kotlin.ranges.RangesKt;
import kotlin.ranges.IntRange;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link BreathProfileFragment.Factory#create} factory
 * method to create an instance of this fragment.
 */
public final class BreathProfileFragment extends BaseFragment {
	public static final Factory factory = new Factory(null);

	public static final class Factory {
		private Factory() {
		}

		public Factory(DefaultConstructorMarker marker) {
			this();
		}

		public final BreathProfileFragment create() {
			return new BreathProfileFragment();
		}
	}

	private final BreathTimeslotAdapter adapter = new BreathTimeslotAdapter();

	private RecyclerView gridView;
	private Map<Integer, Integer> breathValues = new LinkedHashMap<Integer, Integer>();

	/**
	 * IntRange is inclusive, so the map holds eight keys, 0 through 7, in ascending insertion
	 * order.
	 */
	private final Map<Integer, Integer> createGridData(int defaultValue) {
		Iterable<Integer> iterable = new IntRange( 0, 7 );

		// The capacity comes from the range size: 8 gives 11 from mapCapacity, and coerceAtLeast
		// raises that to 16, so filling the map never forces a resize.
		int mapCapacity = MapsKt.mapCapacity(CollectionsKt.collectionSizeOrDefault(iterable, 10));
		Map destination = new LinkedHashMap(RangesKt.coerceAtLeast(mapCapacity, 16));

		// every slot of the range starts with the same value
		for (Object element : iterable) {
			destination.put(element, defaultValue);
		}

		// The result is returned as a mutable map, so callers can change slot values.
		return MapsKt.toMutableMap(destination);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		Intrinsics.checkNotNullParameter(inflater, "inflater");
		View v = inflater.inflate(R.layout.fragment_p_f_breath_profile, container, false);

		View viewById = v.findViewById(R.id.breath_grid_rv);
		Intrinsics.checkNotNullExpressionValue(viewById, "v.findViewById(R.id.breath_grid_rv)");

		this.gridView = (RecyclerView) viewById;
		this.gridView.setAdapter(this.adapter);
		// Four columns per row.
		this.gridView.setLayoutManager((new GridLayoutManager(this.getContext(), 4)));

		// Initialize the grid values
		breathValues = createGridData( 0);
		// The adapter receives this map; BreathTimeslotAdapter decides how the values are shown.
		adapter.setBreathLogs(breathValues);

		return v;
	}
}
