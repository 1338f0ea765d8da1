/*
 * Shows the reminder screen as a tab strip over a ViewPager with two pages, scheduled reminders
 * and recent meal notifications, under a heading and a back arrow that calls the activity's
 * onBackPressed.
 */
package app.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.prirovo.pressdemo.MainActivity;
import com.prirovo.pressdemo.R;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.charts.AnalyticsLogger;
import app.database.TabPagerAdapter;

/**
 * Tabs Fragment of reminders that houses the scheduled reminders and the recent meal reminders
 */
public class ReminderTabFragment extends Fragment {

    /**
     * Creates the view and logs an analytics event for it
     * @return - the inflated view
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Logged before the null checks, so the view event is recorded even when the screen is
        // returned unwired.
        AnalyticsLogger.logEvent("viewed_reminder_screen");
        View view = inflater.inflate(R.layout.fragment_reminder_tab, container, false);
        final MainActivity parentActivity = (MainActivity) getActivity();

        final Context context = getContext();
        // On a missing context or activity the exception is reported and the inflated layout is
        // returned without tabs or listeners.
        if (context == null) {
            FirebaseCrashlytics.getInstance().recordException(new Exception("Unable to get the context associated with ReminderFragment"));
            return view;
        }
        if (parentActivity == null) {
            FirebaseCrashlytics.getInstance().recordException(new Exception("Unable to get MainActivity from the ReminderFragment."));
            return view;
        }

        final ImageView backButton = view.findViewById(R.id.back_arrow);
        final TextView headingNameText = view.findViewById(R.id.heading_name);
        headingNameText.setText(R.string.user_settings_notifications);

        backButton.setOnClickListener(v -> goBack(parentActivity, v));
        TabLayout tabLayout = view.findViewById(R.id.tlTabs);

        ViewPager viewPager =  view.findViewById(R.id.vpPager);
        // Uses the child fragment manager because the pages are fragments nested inside this one.
        TabPagerAdapter adapter = new TabPagerAdapter(getChildFragmentManager());

        // Pages are added before setAdapter; their order sets the tab order and each title becomes
        // the tab label.
        adapter.addPage(new ScheduledRemindersFragment(), getString(R.string.reminders_scheduled));
        adapter.addPage(new NotificationFragment(), getString(R.string.reminders_recent_meal));

        viewPager.setAdapter(adapter);
        // A limit of 3 exceeds the two pages, so both stay created while the other tab is shown.
        viewPager.setOffscreenPageLimit(3);

        // Called after the adapter is set so the tabs are built from the adapter's page titles.
        tabLayout.setupWithViewPager(viewPager);
        return view;
    }

    /**
     * Click handler of the back arrow ImageView.
     * @param view The View that handles the onClick event.
     */
    private static void goBack(final MainActivity activity, final View view) {
        activity.onBackPressed();
    }
}
