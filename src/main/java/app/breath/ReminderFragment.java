/*
 * Shows a list of reminder slots in a RecyclerView and, on confirm, replaces the scheduled alarms
 * with the slots left enabled. The Companion factory puts a notification type code and a reset
 * flag into the arguments, and onCreate reads them back before onCreateView inflates the layout,
 * wires the list and fills the adapter. The BREAKFAST type gets three meal slots; any other type
 * gets breath slots, three when reset and eight otherwise. onConfirm reads the reminders back from
 * the adapter, cancels alarms once per distinct type, creates an alarm for each enabled slot, then
 * passes their times to NotificationAdapter.
 */
package app.breath;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.prirovo.pressdemo.AppSettings;
import com.prirovo.pressdemo.DataTypes.NotificationType;
import com.prirovo.pressdemo.DataTypes.ProfileReminder;
import com.prirovo.pressdemo.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import app.database.NotificationAdapter;
import app.database.ReminderAdapter;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class ReminderFragment extends BaseFragment {
    /**
     * Holds the newInstance factory that callers reach through this single static instance.
     */
    public static final Companion Companion = new Companion(null);

    private LinearLayoutManager layoutManager;
    private boolean isReset;
    private NotificationType notificationType;
    /**
     * Created in the constructor so it exists before any view; onConfirm later reads the slots
     * back from it.
     */
    private ReminderListAdapter adapter;
    private RecyclerView reminderList;

    /**
     * These defaults stay when the fragment has no arguments: type BREATH, and isReset false from
     * the field default.
     */
    public ReminderFragment() {
        notificationType = NotificationType.BREATH;
        adapter = new ReminderListAdapter();
    }

    /**
     * Each slot's time is its hour in minutes since midnight, for example toMinutes(13) = 780 for
     * the "12-5pm" slot.
     */
    private List<ProfileReminder> buildReminders(boolean isReset) {
        if (isReset) {
            return CollectionsKt.listOf(
                    new ProfileReminder("7-12pm", this.toMinutes(9), true, false, NotificationType.BREATH),
                    new ProfileReminder("12-5pm", this.toMinutes(13), true, false, NotificationType.BREATH),
                    new ProfileReminder("5-10pm", this.toMinutes(18), true, false, NotificationType.BREATH));
        } else {
            // Eight slots at two-hour steps from hour 8 (480) to hour 22 (1320), all of type
            // BREATH.
            return CollectionsKt.listOf(
                    new ProfileReminder("7-9am", this.toMinutes(8), true, false, NotificationType.BREATH),
                    new ProfileReminder("9-11am", this.toMinutes(10), true, false, NotificationType.BREATH),
                    new ProfileReminder("11-1pm", this.toMinutes(12), true, false, NotificationType.BREATH),
                    new ProfileReminder("1-3pm", this.toMinutes(14), true, false, NotificationType.BREATH),
                    new ProfileReminder("3-5pm", this.toMinutes(16), true, false, NotificationType.BREATH),
                    new ProfileReminder("5-7pm", this.toMinutes(18), true, false, NotificationType.BREATH),
                    new ProfileReminder("7-9pm", this.toMinutes(20), true, false, NotificationType.BREATH),
                    new ProfileReminder("9-11pm", this.toMinutes(22), true, false, NotificationType.BREATH));
        }
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        /**
         * The keys written here are the ones onCreate reads, so renaming either side breaks the
         * handoff.
         */
        public ReminderFragment newInstance(int notificationType, boolean isReset) {
            ReminderFragment fragment = new ReminderFragment();
            Bundle arguments = new Bundle();
            arguments.putInt("notification_type", notificationType);
            arguments.putBoolean("is_reset", isReset);
            fragment.setArguments(arguments);
            return fragment;
        }

        /**
         * Bit 2 of mask means isReset was not given, so it falls back to false; notificationType
         * has no default and is always passed through.
         */
        public static ReminderFragment newInstance$default(Companion companion, int notificationType, boolean isReset, int mask, Object object) {
            if ((mask & 2) != 0) {
                isReset = false;
            }
            return companion.newInstance(notificationType, isReset);
        }
    }

    /**
     * Each meal has its own type, so onConfirm cancels three types here: 480, 840 and 1200
     * minutes.
     */
    private List<ProfileReminder> breakfastReminders() {
        return CollectionsKt.listOf(
            new ProfileReminder("Breakfast", this.toMinutes(8), true, false, NotificationType.BREAKFAST),
            new ProfileReminder("Lunch", this.toMinutes(14), true, false, NotificationType.LUNCH),
            new ProfileReminder("Dinner", this.toMinutes(20), true, false, NotificationType.DINNER));
    }

    /**
     * The type is passed along with the list, and BREAKFAST is the only type that picks the meal
     * list.
     */
    private void updateAdapter() {
        if (this.notificationType == NotificationType.BREAKFAST) {
            this.adapter.setReminders(breakfastReminders(), this.notificationType);
        } else {
            this.adapter.setReminders(buildReminders(this.isReset), this.notificationType);
        }

    }

    /**
     * Attaches the adapter, then a new vertical LinearLayoutManager that is also kept in
     * layoutManager.
     */
    private void setupRecyclerView(View v) {
        View listView = v.findViewById(R.id.rv_reminder_list);
        Intrinsics.checkNotNullExpressionValue(listView, "v.findViewById(R.id.rv_reminder_list)");
        this.reminderList = (RecyclerView) listView;
        RecyclerView recycler = this.reminderList;
        if (recycler == null) {
            Intrinsics.throwUninitializedPropertyAccessException("rvReminder");
            recycler = null;
        }

        recycler.setAdapter(this.adapter);
        LinearLayoutManager manager = new LinearLayoutManager(this.getContext());
        manager.setOrientation(LinearLayoutManager.VERTICAL);
        this.layoutManager = manager;

        RecyclerView target = this.reminderList;
        if (target == null) {
            Intrinsics.throwUninitializedPropertyAccessException("rvReminder");
            target = null;
        }

        LinearLayoutManager currentManager = this.layoutManager;
        if (currentManager == null) {
            Intrinsics.throwUninitializedPropertyAccessException("layoutManager");
            currentManager = null;
        }

        target.setLayoutManager(currentManager);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are null when the plain constructor is used without the factory, leaving the
        // constructor defaults.
        Bundle arguments = this.getArguments();
        if (arguments != null) {
            // NotificationType.get maps the stored int back to a type; the check throws
            // NullPointerException if it returns null.
            NotificationType type = NotificationType.get(arguments.getInt("notification_type"));
            Intrinsics.checkNotNullExpressionValue(type, "get(it.getInt(ARG_NOTIFICATION_TYPE))");
            this.notificationType = type;
            this.isReset = arguments.getBoolean("is_reset");
        }

    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(inflater, "inflater");
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View view = inflater.inflate(R.layout.fragment_p_f_reminder, container, false);
        Intrinsics.checkNotNullExpressionValue(view, "view");
        setupRecyclerView(view);
        // Runs after setupRecyclerView, so the list already has its adapter when the slots are
        // set.
        updateAdapter();
        return view;
    }

    @Override
    public void onConfirm() {
        // Keeps only slots whose getSetReminder is true, in adapter order.
        List<ProfileReminder> enabled = new ArrayList<>();
        for (ProfileReminder item : this.adapter.getReminders()) {
            if (item.getSetReminder()) {
                enabled.add(item);
            }
        }

        // Presized to the enabled count; times[i] matches enabled[i].
        List<Integer> times = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(enabled, 10));
        for (ProfileReminder reminder : enabled) {
            times.add(reminder.getReminderTimeMinsSinceMidnight());
        }

        // Alarms are created and cancelled for the current user id.
        ReminderAdapter reminderAdapter = new ReminderAdapter(this.getActivity(), AppSettings.getUserId());
        NotificationAdapter notificationAdapter = new NotificationAdapter();
        // Cancelling always runs, so with nothing enabled, reminders already scheduled are
        // cancelled. Every type in the list is cancelled, enabled or not, and
        // this must come before the scheduling loop so new reminders are not cancelled.
        {
            // clear existing reminders once per reminder type before scheduling the new ones
            HashSet<Object> seenTypes = new HashSet<>();
            // Keeps the first reminder of each type; the breath lists give one entry, the meal
            // list three.
            List<ProfileReminder> distinctTypes = new ArrayList<>();
            for (ProfileReminder item : this.adapter.getReminders()) {
                if (seenTypes.add(item.getReminderType())) {
                    distinctTypes.add(item);
                }
            }

            for (ProfileReminder reminder : distinctTypes) {
                reminderAdapter.cancelAlarmsOfType(reminder.getReminderType());
            }
        }

        // Each enabled slot gets its own alarm at its minutes-since-midnight time.
        for (ProfileReminder reminder : enabled) {
            int minutes = reminder.getReminderTimeMinsSinceMidnight();
            reminderAdapter.createReminder(reminder.getReminderType(), 1, minutes);
        }

        // The flag comes from the first enabled slot only, e.g. with meals and only Lunch enabled
        // it is false.
        if (!enabled.isEmpty()) {
            notificationAdapter.scheduleReminderTimes(times, enabled.get(0).getReminderType() == NotificationType.BREATH);
        }

       // Runs only after cancelling and scheduling have finished.
       super.onConfirm();
    }

    /**
     * Whole hours only, e.g. 22 gives 1320.
     */
    private int toMinutes(int hour) {
        return hour * 60;
    }

}
