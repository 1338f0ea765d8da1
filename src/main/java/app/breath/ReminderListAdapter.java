/*
 * Lists reminder slots in a RecyclerView and edits the ProfileReminder objects in place: the
 * checkbox writes setSetReminder and the time picker writes the reminder time, so a caller reads
 * the choices back through getReminders. setReminders copies the given list into the adapter's own
 * list, records the notification type for the caller and redraws every row.
 */
package app.breath;

import android.app.TimePickerDialog;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.prirovo.pressdemo.AppUtils;
import com.prirovo.pressdemo.DataTypes.NotificationType;
import com.prirovo.pressdemo.DataTypes.ProfileReminder;
import com.prirovo.pressdemo.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The reminder slots a programme frame offers for one notification type: each row has its label, its time
 * (tap to change it) and a box that chooses it. The frame schedules the chosen ones on confirm. A slot whose
 * time window is already done cannot be chosen.
 */
public final class ReminderListAdapter extends RecyclerView.Adapter<ReminderListAdapter.ViewHolder> {
    private final List<ProfileReminder> reminders = new ArrayList<>();
    private NotificationType notificationType = NotificationType.BREATH;

    public void setReminders(List<ProfileReminder> reminders, NotificationType notificationType) {
        this.reminders.clear();
        this.reminders.addAll(reminders);
        this.notificationType = notificationType;
        notifyDataSetChanged();
    }

    public List<ProfileReminder> getReminders() {
        // Returns the adapter's own list, not a copy, so it holds the objects the rows have
        // edited.
        return reminders;
    }

    public NotificationType getNotificationType() {
        return notificationType;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_profile_reminder, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        ProfileReminder reminder = reminders.get(position);
        holder.label.setText(reminder.getLabel());
        holder.time.setText(AppUtils.formatMinutesOfDay(reminder.getReminderTimeMinsSinceMidnight()));
        // The listener is cleared before setChecked so that a recycled view does not write the new
        // checked state into the reminder it showed before.
        holder.check.setOnCheckedChangeListener(null);
        // A completed slot always shows unchecked and disabled, even if its reminder flag is still
        // set.
        holder.check.setChecked(reminder.getSetReminder() && !reminder.getTimeslotComplete());
        holder.check.setEnabled(!reminder.getTimeslotComplete());
        holder.check.setOnCheckedChangeListener((button, checked) -> reminder.setSetReminder(checked));
        holder.time.setOnClickListener(v -> pickTime(holder, reminder));
    }

    private void pickTime(ViewHolder holder, ProfileReminder reminder) {
        // Minutes since midnight are split into hour and minute for the dialog, so 870 opens it at
        // 14:30. The 12 or 24 hour style follows the device.
        int minutes = reminder.getReminderTimeMinsSinceMidnight();
        new TimePickerDialog(holder.itemView.getContext(), (picker, hour, minute) -> {
            // The picked time is stored back as minutes since midnight: 9:05 gives 9 * 60 + 5 =
            // 545.
            reminder.setReminderTimeMinsSinceMidnight(hour * 60 + minute);
            // The holder's current position is used because the row may have moved since it was
            // bound.
            notifyItemChanged(holder.getAdapterPosition());
        }, minutes / 60, minutes % 60, DateFormat.is24HourFormat(holder.itemView.getContext())).show();
    }

    @Override
    public int getItemCount() {
        return reminders.size();
    }

    public static final class ViewHolder extends RecyclerView.ViewHolder {
        final TextView label;
        final TextView time;
        final CheckBox check;

        ViewHolder(View itemView) {
            super(itemView);
            label = itemView.findViewById(R.id.tv_reminder_label);
            time = itemView.findViewById(R.id.tv_reminder_time);
            check = itemView.findViewById(R.id.cb_reminder);
        }
    }
}
