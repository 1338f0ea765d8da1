package app.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.prirovo.pressdemo.AppSettings;
import com.prirovo.pressdemo.AppUtils;
import com.prirovo.pressdemo.DataTypes.NotificationType;
import com.prirovo.pressdemo.R;

import app.charts.AnalyticsLogger;
import app.database.ReminderAdapter;
import app.dialogs.DeleteReminderDialog;

/**
 * The "Scheduled" tab of the reminders screen: the user's reminders, each with its switch, days, time and type
 * (edited in place by {@link ReminderAdapter}), a button that adds a reminder, and swipe to delete one after
 * confirming. Changes are uploaded as pending reminders.
 */
public class ScheduledRemindersFragment extends Fragment implements DeleteReminderDialog.DeleteListener {
    /** A new reminder: a breath test every day at 9:00 (minutes since midnight). */
    private static final int NEW_REMINDER_TIME = 9 * 60;

    private ReminderAdapter adapter;
    private RecyclerView list;
    private TextView emptyText;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_scheduled_reminders, container, false);
        list = view.findViewById(R.id.rv_reminders);
        emptyText = view.findViewById(R.id.tv_empty_reminders);
        AppCompatButton addButton = view.findViewById(R.id.btn_add_reminder);

        adapter = new ReminderAdapter(requireContext(), AppSettings.getUserId());
        list.setLayoutManager(new LinearLayoutManager(requireContext()));
        list.setAdapter(adapter);
        // Binding sets the rows' views; edits count as the user's only once the list is shown.
        list.post(() -> adapter.setUserEditsEnabled(true));

        // The 0 turns off dragging. A swipe left or right asks to delete.
        new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {
            @Override
            public boolean onMove(@NonNull RecyclerView rv, @NonNull RecyclerView.ViewHolder vh, @NonNull RecyclerView.ViewHolder target) {
                // Rows cannot be reordered.
                return false;
            }

            @Override
            public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
                // The position goes to the dialog, and onDelete gets it back when the user
                // confirms.
                int position = viewHolder.getAdapterPosition();
                // The row comes back until the deletion is confirmed.
                adapter.notifyItemChanged(position);
                DeleteReminderDialog dialog = DeleteReminderDialog.newInstance(position);
                dialog.setListener(ScheduledRemindersFragment.this);
                AppUtils.showDialog(requireActivity(), dialog);
            }
        }).attachToRecyclerView(list);

        addButton.setOnClickListener(this::onAddClick);
        // With no reminders stored, the empty text shows from the start.
        updateEmptyState();
        return view;
    }

    private void onAddClick(View v) {
        AnalyticsLogger.logEvent("pressed_add_reminder");
        // The new row is created in the adapter before the upload below, so it is included in the
        // pending reminders.
        adapter.createReminder(NotificationType.BREATH, 1, NEW_REMINDER_TIME);
        // The new row is bound on the next layout pass; the user's edits count after that.
        list.post(() -> adapter.setUserEditsEnabled(true));
        adapter.uploadPendingReminders();
        updateEmptyState();
    }

    @Override
    public void onDelete(int viewIndex) {
        // The list can change while the dialog is open, and a swipe can report -1 (no position).
        // Out-of-range indexes are ignored.
        if (viewIndex < 0 || viewIndex >= adapter.getItemCount()) {
            return;
        }
        adapter.removeReminder(viewIndex);
        updateEmptyState();
    }

    private void updateEmptyState() {
        emptyText.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
    }
}
