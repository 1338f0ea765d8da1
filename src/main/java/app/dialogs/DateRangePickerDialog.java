/*
 * Shows a calendar in a dialog, lets the user pick a start and an end date, and hands both to a
 * listener as epoch milliseconds when Save is tapped. The calendar listener stores the range and
 * sets rangeSelected, and the Save handler reports and dismisses only while that flag is true.
 * Cancel closes the dialog without reporting. setDateRangeListener is expected to be called before
 * a range can be saved.
 */
package app.dialogs;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.archit.calendardaterangepicker.customviews.DateRangeCalendarView;
import com.prirovo.pressdemo.R;

import java.util.Calendar;

public class DateRangePickerDialog extends DialogFragment {

    /**
     * Receives the saved range; supplied from outside through setDateRangeListener.
     */
    private DateRangeListener dateRangeListener;
    /**
     * True only after the calendar reports a full range. A new first-date tap resets it, so Save
     * is ignored until an end date is picked again.
     */
    private boolean rangeSelected = false;
    /**
     * Set from Calendar.getTimeInMillis on a full range. Stays 0 until then, and keeps the
     * previous range's value after a new first-date tap.
     */
    private long startMillis = 0L;
    private long endMillis = 0L;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_date_range_picker, container);

        final TextView saveView = view.findViewById(R.id.tv_save);
        saveView.setOnClickListener(this::onSaveClicked);

        view
                .findViewById(R.id.tv_cancel)
                .setOnClickListener(this::onCancelClicked);

        DateRangeCalendarView calendar = view.findViewById(R.id.date_range_calendar);
        Typeface font = Typeface.create("san-serif-thin", Typeface.NORMAL);
        calendar.setFonts(font);
        // onFirstDateSelected fires with a start date only, onDateRangeSelected with a full range;
        // Save is drawn in the secondary color until a full range is picked.
        calendar.setCalendarListener(new DateRangeCalendarView.CalendarListener() {
            @Override
            public void onFirstDateSelected(Calendar startDate) {
                rangeSelected = false;
                saveView.setTextColor(getResources().getColor(R.color.textSecondary));
            }

            @Override
            public void onDateRangeSelected(Calendar startDate, Calendar endDate) {
                rangeSelected = true;
                saveView.setTextColor(getResources().getColor(R.color.textColorOnTertiary1));
                startMillis = startDate.getTimeInMillis();
                endMillis = endDate.getTimeInMillis();
            }
        });

        return view;
    }

    /**
     * Reports and closes only when a full range is held. A tap before that does nothing, and the
     * dialog stays open.
     */
    private void onSaveClicked(View theView) {
        if (rangeSelected) {
            dateRangeListener.onDateRangeSelected(startMillis, endMillis);
            dismiss();
        }
    }

    /**
     * Closes without calling the listener, so the caller keeps whatever range it had.
     */
    private void onCancelClicked(View theView) {
        dismiss();
    }

    public void setDateRangeListener(DateRangeListener dateRangeListener) {
        this.dateRangeListener = dateRangeListener;
    }

    public interface DateRangeListener {
        void onDateRangeSelected(long startDate, long endDate);
    }
}
