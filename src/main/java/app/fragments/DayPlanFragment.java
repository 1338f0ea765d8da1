/*
 * Inflates the day plan tab, sets its heading text and makes the back arrow trigger the host
 * activity's back press. If the context or the host activity is missing, it records an exception
 * with Crashlytics and returns the inflated layout without a heading or listener. The cast to
 * MainActivity throws ClassCastException if the host is some other activity.
 */
package app.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.prirovo.pressdemo.MainActivity;
import com.prirovo.pressdemo.R;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import kotlin.jvm.internal.Intrinsics;

public final class DayPlanFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Throws if inflater is null, before any inflation happens.
		Intrinsics.checkNotNullParameter(inflater, "inflater");
		final View rootView = inflater.inflate(R.layout.fragment_discovery_day_plan_tab, container, false);

		MainActivity activity = (MainActivity) getActivity();
		if (getContext() == null) {
			FirebaseCrashlytics.getInstance().recordException(new Exception("Unable to get the context associated with DiscoveryFragment"));
			return rootView;
		}
		if (activity == null) {
			FirebaseCrashlytics.getInstance().recordException(new Exception("Unable to get MainActivity from the DiscoveryFragment."));
			return rootView;
		}
		final View backArrow = (ImageView) rootView.findViewById(R.id.back_arrow);
		final TextView headingName = (TextView) rootView.findViewById(R.id.heading_name);

		headingName.setText(R.string.prirovo_program);
		// The lambda captures the activity checked above, so a click always goes back through the
		// same MainActivity.
		backArrow.setOnClickListener(v -> goBack(activity, v));
		return rootView;
	}

	private static final void goBack(MainActivity activity, View view) {
		activity.onBackPressed();
	}


}
