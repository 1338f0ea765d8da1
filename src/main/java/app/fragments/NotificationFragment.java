/*
 * Lists the user's breath-test reminders and offers to set reminders for recent meals that have
 * none. A NotificationAdapter holds the reminder list, and getUnmatchedMeals compares recent meal
 * logs against the adapter's reminders. updateEmptyState uses that result to show or hide the
 * missing-meal button and to set the empty-list text. Adapter callbacks, the missing-meal button
 * and preference changes all call back into updateEmptyState, so both are recomputed after each
 * change. getUnmatchedMeals returns an empty map while mealAdapter is still null.
 */
package app.fragments;

import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.database.MealDao;
import app.database.BreathLogRepo;
import app.database.NotificationAdapter;
import app.dialogs.BreathReminderDialog;
import app.dialogs.MissingBreathRemindersDialog;

import com.prirovo.pressdemo.DataTypes.MealLog;
import com.prirovo.pressdemo.MainActivity;
import com.prirovo.pressdemo.R;
import com.prirovo.pressdemo.AppUtils;
import com.prirovo.pressdemo.AppSettings;

import java.util.LinkedHashMap;
import java.util.Map;

@SuppressWarnings("unused")
public class NotificationFragment extends Fragment implements NotificationAdapter.NotificationListener {
    private RecyclerView recyclerView;
    private TextView emptyNotificationView;
    private AppCompatButton missingMealButton;
    private AppCompatButton breathSettingsButton;

    // Adapters
    private NotificationAdapter mealAdapter = null;
    private SharedPreferences preferences;
    private MainActivity activity;
    /**
     * Held in a field because SharedPreferences keeps only weak references to registered
     * listeners; a lambda with no strong reference could be collected and stop firing.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener preferenceListener;

    /**
     * Fetches the current user's meal logs from a lookback start until now, keyed by a Long that
     * onMissingMealClicked uses as the meal id. One named organization gets a 90-minute window and
     * everyone else 180 minutes, so at 12:00 the window starts at 10:30 or 09:00.
     */
    private LinkedHashMap<Long, MealLog> loadRecentMeals() {
        long now = System.currentTimeMillis();
        long breathTestSeekTime = AppSettings.isOrganizationUser() && AppSettings.getOrganizationName().equals("Johns Hopkins Medicine")
                ? now - (90 * 60 * 1000) // 1.5 hours
                : now - (180 * 60 * 1000); // 3 hours

        return new MealDao().getMealLogsInRange(AppSettings.getUserId(), breathTestSeekTime, now);
    }

    private void onMissingMealClicked(View v) {
        // this button is only visible when there are missing meals
        LinkedHashMap<Long, MealLog> missingMeals = getUnmatchedMeals();

        // With exactly one missing meal, its reminders are scheduled directly;
        // otherwise a dialog lists the missing meals
        if (missingMeals.size() == 1) {
            // Find the meal with the largest time
            long mealID = -1;
            // With a single entry this loop just yields that entry's key; starting from -1 means
            // any positive key replaces it.
            for (long id : missingMeals.keySet()) {
                if (id > mealID) {
                    mealID = id;
                }
            }

            // A key of zero or below schedules no follow-ups, but the list is still reloaded
            // below.
            if (mealID > 0) {
                int visitCount = 0;
                long now = System.currentTimeMillis();
                long dayStart = AppUtils.startOfDay(now);

                // Counts the breath tests logged between AppUtils.startOfDay(now) and now; that
                // count goes to scheduleBreathFollowUps together with the meal id.
                visitCount = new BreathLogRepo()
                        .getTestsBetween(AppSettings.getUserId(), dayStart, now).size();

                NotificationAdapter mealNotificationAdapter = new NotificationAdapter();
                mealNotificationAdapter.scheduleBreathFollowUps(mealID, visitCount);
            }
        } else {
            MissingBreathRemindersDialog dialog = MissingBreathRemindersDialog.newInstance(this, missingMeals);
            AppUtils.showDialog(activity, dialog);
        }

        // Reloads in both branches so the list and the missing-meal button reflect any reminders
        // just scheduled.
        mealAdapter.reload(activity);
        updateEmptyState(mealAdapter.getItemCount() == 0);
    }

    /**
     * Returns the recent meals for which the adapter has no reminder at 1, 2 or 3 hours after
     * consumed_on. For a meal eaten at 09:00 it looks up 10:00, 11:00 and 12:00, adding 3600000,
     * 7200000 and 10800000 ms.
     */
    private LinkedHashMap<Long, MealLog> getUnmatchedMeals() {
        LinkedHashMap<Long, MealLog> mealLogs = loadRecentMeals();
        LinkedHashMap<Long, MealLog> unmatchedMeals = new LinkedHashMap<>();

        if (mealAdapter == null)
            return unmatchedMeals;

        // getIdAtTime is summed across the three offsets (1h, 2h, 3h after consumed_on). A
        // total of -3 is taken to mean all three lookups returned -1.
        for (Map.Entry<Long, MealLog> mealEntry : mealLogs.entrySet()) {
            // a meal is unmatched when none of its 1h, 2h and 3h reminders exist
            if (mealAdapter.getIdAtTime(mealEntry.getValue().consumed_on + 3600000L)
                    + mealAdapter.getIdAtTime(mealEntry.getValue().consumed_on + 7200000L)
                    + mealAdapter.getIdAtTime(mealEntry.getValue().consumed_on + 10800000L) == -3) {
                unmatchedMeals.put(mealEntry.getKey(), mealEntry.getValue());
            }
        }

        return unmatchedMeals;
    }

    private void updateEmptyState(boolean isEmpty) {
        // Re-queries the meal logs on each call, so the button tracks both new meals and meals
        // ageing out of the lookback window.
        if (hasUnmatchedMeals()) {
            missingMealButton.setVisibility(View.VISIBLE);
        } else {
            missingMealButton.setVisibility(View.GONE);
        }

        // Three or more rejections of hourly reminders switch the empty text to the reminders-off
        // variant.
        if (preferences.getInt("hourly breath reminders rejection count", 0) >= 3) {
            emptyNotificationView.setText(activity.getResources().getString(R.string.empty_notification_with_reminders_off));
        } else {
            emptyNotificationView.setText(activity.getResources().getString(R.string.empty_notification_with_reminders_on));
        }

        // Shown first and hidden only when the list has items, so the text is visible exactly when
        // isEmpty is true.
        emptyNotificationView.setVisibility(View.VISIBLE);
        if (!isEmpty) {
            emptyNotificationView.setVisibility(View.GONE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity = (MainActivity) getActivity();
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_notification, container, false);

        missingMealButton = v.findViewById(R.id.btn_set_for_missing_meal);
        breathSettingsButton = v.findViewById(R.id.btn_breath_reminders_settings);

        emptyNotificationView = v.findViewById(R.id.tv_empty_notification);

        recyclerView = v.findViewById(R.id.rv_notification);

        DividerItemDecoration itemDecor = new DividerItemDecoration(requireContext(), DividerItemDecoration.VERTICAL);

        ColorDrawable dr = new ColorDrawable(getResources().getColor(R.color.colorSecondary));
        itemDecor.setDrawable(dr);

        recyclerView.addItemDecoration(itemDecor);
        mealAdapter = new NotificationAdapter();
        // Loaded before the first updateEmptyState so the item count and the reminder lookups in
        // getUnmatchedMeals see current data.
        mealAdapter.reload(activity);
        mealAdapter.setListener(this);

        recyclerView.setAdapter(mealAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));

        preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        preferenceListener = this::onPreferenceChanged;

        preferences.registerOnSharedPreferenceChangeListener(preferenceListener);

        updateEmptyState(mealAdapter.getItemCount() == 0);

        missingMealButton.setOnClickListener(this::onMissingMealClicked);
        breathSettingsButton.setOnClickListener(this::onBreathSettingsClicked);
        return v;
    }

    @Override
    public void onRemindersUpdated() {
        mealAdapter.reload(activity);
        updateEmptyState(mealAdapter.getItemCount() == 0);
    }

    private boolean hasUnmatchedMeals() {
        LinkedHashMap<Long, MealLog> missingMeals = getUnmatchedMeals();
        return missingMeals.size() > 0;
    }

    /**
     * Any preference key triggers a refresh, which also picks up a change to the rejection count
     * used for the empty text.
     */
    private void onPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        updateEmptyState(mealAdapter.getItemCount() == 0);
    }

    private void onBreathSettingsClicked(View v) {
        BreathReminderDialog dialog = new BreathReminderDialog();
        AppUtils.showDialog(activity, dialog);
    }

    @Override
    public void onNotificationsChanged() {
        // Passes true regardless of the adapter's count, so the empty text is shown after this
        // callback.
        updateEmptyState(true);
    }
}
