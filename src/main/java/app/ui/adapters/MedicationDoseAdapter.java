/*
 * Lists one editable dose time per entry in dosageTimes and keeps the chosen values in doses,
 * which getDoses hands out. setDosageTimes must run before the list is laid out, since
 * getItemCount and onBindViewHolder require dosageTimes to be non-null. On first bind a row copies
 * its given time into doses; tapping the time opens a TimePickerDialog, and the picked time
 * replaces that row's entry as a minutes-of-day string. One calendar, reset whenever a holder is
 * created, is shared by all rows and seeds each picker.
 */
package app.ui.adapters;

import android.app.TimePickerDialog;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.recyclerview.widget.RecyclerView;

import com.prirovo.pressdemo.AppUtils;
import com.prirovo.pressdemo.CustomApplication;
import com.prirovo.pressdemo.MainActivity;
import com.prirovo.pressdemo.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import app.database.ReminderAdapter;

import kotlin.jvm.internal.Intrinsics;

import kotlin.text.Regex;
import kotlin.text.StringsKt;

public final class MedicationDoseAdapter extends RecyclerView.Adapter<MedicationDoseAdapter.DoseViewHolder> {
    private final MainActivity activity;
    private List<String> dosageTimes;
    private int doseCount;
    private List<String> doses;
    /**
     * Shared by all rows: reset to now in onCreateViewHolder and moved to each picked time, so a
     * new picker opens at the last time chosen in any row.
     */
    private Calendar calendar;

    public MedicationDoseAdapter(MainActivity activity) {
        super();
        Intrinsics.checkNotNullParameter(activity, "activity");
        this.activity = activity;
        this.doses = new ArrayList<>();
    }

    /**
     * Without a calendar no dialog is shown; otherwise the picker opens at the calendar's hour and
     * minute and reports to onTimeSet with the position captured at bind.
     */
    private static final void onDoseTimeClicked(MedicationDoseAdapter adapter, boolean is24Hour, DoseViewHolder holder, int position, View v) {
        Intrinsics.checkNotNullParameter(adapter, "this$0");
        Intrinsics.checkNotNullParameter(holder, "$holder");
        Calendar calendar = adapter.calendar;
        TimePickerDialog timePickerDiaog = null;
        if(calendar != null) {
            timePickerDiaog = new TimePickerDialog(adapter.activity,
                    (view, hourOfDay, minutes) -> onTimeSet(adapter, holder, position, view, hourOfDay, minutes),
                    adapter.calendar.get(Calendar.HOUR_OF_DAY),
                    calendar.get(Calendar.MINUTE),
                    is24Hour
            );
        }
        if(timePickerDiaog != null) {
            timePickerDiaog.setTitle("Select Time");
        }
        if(timePickerDiaog != null) {
            timePickerDiaog.show();
        }
    }

    private static final void onTimeSet(MedicationDoseAdapter adapter, DoseViewHolder holder, int position, TimePicker view, int hourOfDay, int minutes) {
        Intrinsics.checkNotNullParameter(adapter, "this$0");
        Intrinsics.checkNotNullParameter(holder, "$holder");
        Calendar calendar = adapter.calendar;
        // Keeps the calendar's date and takes only the hour and minute from the picker.
        adapter.calendar = calendar == null ? null : new GregorianCalendar(
                adapter.calendar.get(Calendar.YEAR),
                adapter.calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH),
                hourOfDay, minutes);
        // The row shows the 24-hour text from AppUtils whatever is24Hour says; that flag only
        // affects the picker.
        holder.getDoseTimeView().setText(AppUtils.formatTime24Hour(adapter.calendar.getTimeInMillis()));
        String timeString = AppUtils.formatTime24Hour(adapter.calendar.getTimeInMillis());
        Intrinsics.checkNotNullExpressionValue(timeString, "getTimeString(calendar)");
        adapter.updateDose(position, timeString);
    }

    /**
     * Replaces the entry at position, or appends when the list ends exactly there; add needs
     * position no larger than the size, so a row can be added only right after those already held,
     * otherwise add throws.
     */
    private void updateDose(int position, String time) {
        if(doses.size() > position) {
            doses.remove(position);
        }
        // Brackets and single quotes are stripped and spaces removed before parsing, so "[ '08:30'
        // ]" becomes "08:30"; the stored value is the parsed minute count as decimal text.
        String sdose = (new Regex("[\\[\\]']")).replace(time, "");

        doses.add(position, String.valueOf(ReminderAdapter.parseTimeToMinutes(StringsKt.replace(sdose, " ", "", false))));
    }

    public void onBindViewHolder(MedicationDoseAdapter.DoseViewHolder holder, int position) {
        Intrinsics.checkNotNullParameter(holder, "holder");
        List times = this.dosageTimes;
        Intrinsics.checkNotNull(times);
        String time = (String) times.get(position);
        // A row already held in doses shows that entry, so a time picked earlier is kept when the
        // row is scrolled back into view.
        if(doses.size() > position) {
            time = doses.get(position);
        } else {
            this.updateDose(position, time);
        }
        // The counter grows on every bind and is never reset. The dose number shown is taken from
        // the row's position.
        ++this.doseCount;
        boolean is24Hour = DateFormat.is24HourFormat(CustomApplication.getAppContext());
        holder.getDoseLabel().setText("Dose #" + (position + 1));

        String strippedTime = (new Regex("[\\[\\]']")).replace(time, "");
        String doseTimeText = strippedTime;
        // Text with no colon is taken as a minute count, so a stored parsed entry goes through
        // formatMinutesOfDay while text such as 08:30 is shown as given; colon-free text that is
        // not a whole number makes parseInt throw.
        doseTimeText = isMinutesOnly(doseTimeText) ?
                (AppUtils.formatMinutesOfDay(Integer.parseInt(
                        (new Regex(" ")).replace(doseTimeText, ""))
                )
        ) : doseTimeText;
        holder.getDoseTimeView().setText(doseTimeText);
        // The listener is replaced on each bind, so it carries the position of the latest bind of
        // this holder.
        holder.getDoseTimeView().setOnClickListener((v)
                -> onDoseTimeClicked(this, is24Hour, holder, position, v));

    }

    public MedicationDoseAdapter.DoseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Intrinsics.checkNotNullParameter(parent, "parent");
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Every new holder resets the shared calendar to now, dropping the last picked time as the
        // picker's starting point.
        this.calendar = Calendar.getInstance();
        View item_view = inflater.inflate(R.layout.item_medication_dose_time, parent, false);
        Intrinsics.checkNotNullExpressionValue(item_view, "item_view");
        return new MedicationDoseAdapter.DoseViewHolder(item_view);
    }

    private boolean isMinutesOnly(String input) {
        return !StringsKt.contains(input, ":", false);
    }

    @Override
    public int getItemCount() {
        List times = this.dosageTimes;
        Intrinsics.checkNotNull(times);
        return times.size();
    }

    /**
     * Returns the adapter's own list, not a copy, so later picks show up in it.
     */
    public final List<String> getDoses() {
        return this.doses;
    }

    public final void setDosageTimes(List<String> dosage_times) {
        Intrinsics.checkNotNullParameter(dosage_times, "dosage_times");
        this.dosageTimes = dosage_times;
        // Cleared so rows refill from the new times on their next bind; redrawing is left to the
        // caller.
        this.doses.clear();
    }

    public static final class DoseViewHolder extends RecyclerView.ViewHolder {
        private TextView doseLabel;
        private TextView doseTimeView;
        private LinearLayout rowContainer;

        public TextView getDoseLabel() {
            return this.doseLabel;
        }

        public TextView getDoseTimeView() {
            return this.doseTimeView;
        }

        /**
         * Looks up the three children once; a layout lacking one of these ids fails with an
         * exception when the holder is created.
         */
        public DoseViewHolder(View itemView) {
            super(itemView);
            Intrinsics.checkNotNullParameter(itemView, "itemView");
            View view = this.itemView.findViewById(R.id.med_dose);
            Intrinsics.checkNotNullExpressionValue(view, "itemView.findViewById(R.id.med_dose)");
            this.doseLabel = (TextView)view;
            view = this.itemView.findViewById(R.id.med_dose_time);
            Intrinsics.checkNotNullExpressionValue(view, "itemView.findViewById(R.id.med_dose_time)");
            this.doseTimeView = (TextView)view;
            view = this.itemView.findViewById(R.id.medication_dosage_row_container);
            Intrinsics.checkNotNullExpressionValue(view, "itemView.findViewById(R.…ion_dosage_row_container)");
            this.rowContainer = (LinearLayout)view;
        }
    }
}
