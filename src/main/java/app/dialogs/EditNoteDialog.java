package app.dialogs;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import app.ui.adapters.NoteAdapter;

import com.prirovo.pressdemo.AppSettings;
import com.prirovo.pressdemo.AppUtils;
import com.prirovo.pressdemo.CustomApplication;
import com.prirovo.pressdemo.DataTypes.Note;
import com.prirovo.pressdemo.MainActivity;
import com.prirovo.pressdemo.R;
import com.google.android.material.snackbar.Snackbar;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import app.charts.ToastMessage;

import app.database.NoteLogDeleter;
import app.database.NoteStore;
import app.database.NoteUpdater;

/**
 * Edit dialog for one note. The activity, adapter, list position and note are kept in final fields
 * and are used by the delete, undo and save handlers.
 */
public final class EditNoteDialog extends DialogFragment {
    private final MainActivity activity;
    private final NoteAdapter adapter;
    private final int position;
    private final Note note;
    private Calendar selectedDate, selectedTime;

    public EditNoteDialog(MainActivity activity, NoteAdapter adapter, int position, Note note) {
        super();

        this.activity = activity;
        this.adapter = adapter;
        this.position = position;
        this.note = note;
    }

    /** Used by the framework when it restores the dialog; the list it edits is gone then, so it closes. */
    public EditNoteDialog() {
        this(null, null, -1, null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) dismiss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Remove the title and the default background from the dialog fragment
        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }

        // Inflate the dialog layout
        View view = inflater.inflate(R.layout.dialog_edit_note, container, false);

        // Get references to the dialog's views
        EditText edit_note = view.findViewById(R.id.edit_note_et);
        EditText edit_note_log_date = view.findViewById(R.id.edit_note_log_date);
        EditText edit_note_log_time = view.findViewById(R.id.edit_note_log_time);
        CheckBox all_day_check = view.findViewById(R.id.all_day_cb);
        Button delete_button = view.findViewById(R.id.delete_note_button);
        Button save_button = view.findViewById(R.id.save_note_button);

        // Prepare for lambda expressions by landing onto 'effectively final' local variables
        final EditText final_edit_note = edit_note;
        final EditNoteDialog final_this = this;
        // The note's original creation time identifies the note for the update queue, because
        // saving stamps the edited note with a new created_on.
        final long note_created = note.created_on;

        // Initialize the dialog's view
        edit_note.setText(note.text);

        // Set up the day selection. Check if this note was logged for an 'all day' event
        String display_time;
        boolean use_24hr_time = android.text.format.DateFormat.is24HourFormat(requireActivity().getApplicationContext());
        // Both patterns use Locale.US, so digits and the AM/PM marker stay in ASCII whatever the
        // device locale is.
        if(use_24hr_time)
            display_time = new SimpleDateFormat("HH:mm", Locale.US).format(new Date(note.pertains_to));
        else
            display_time = new SimpleDateFormat("h:mm aa", Locale.US).format(new Date(note.pertains_to));

        // Adjust the date and time next to this activity
        selectedDate = Calendar.getInstance();
        selectedDate.setTimeInMillis(note.pertains_to);
        selectedDate = AppUtils.startOfDay(selectedDate);
        // A note counts as 'all day' only when its pertains_to falls exactly on the start of its
        // day. A note logged at 00:00 is therefore shown as All Day.
        if(selectedDate.getTimeInMillis() == note.pertains_to) {
            all_day_check.setChecked(true);
            edit_note_log_time.setEnabled(false);
            edit_note_log_time.setBackground(ResourcesCompat.getDrawable(getResources(),
                    R.drawable.rounded_rectangle_black_border_disabled, null));
            display_time = "All Day";
        }
        edit_note_log_time.setText(display_time);

        // Calculate the day offset of this note relative to the current time / date
        long time_delta = selectedDate.getTimeInMillis() - System.currentTimeMillis();
        // TimeUnit.convert truncates toward zero. The start of today minus now is between 0 and -1
        // day, so it gives 0. The start of yesterday gives -1, for example -30 hours becomes -1.
        // Future dates also give 0 up to just under one day ahead.
        int delta_days = (int) TimeUnit.DAYS.convert(time_delta, TimeUnit.MILLISECONDS);
        Log.d("FM", "delta_days = " + delta_days);

        // Use the number of days to define what string is displayed, ie, "Yesterday", "Last " plus the day name, etc.
        String day_str;
        // Days from -2 to -6 show 'Last' and the weekday name. Anything else, including future
        // dates, shows the locale's date format.
        switch (delta_days) {
            case 0: day_str = getString(R.string.general_today);                      break;
            case -1: day_str = getString(R.string.general_yesterday);                 break;
            case -2:
            case -3:
            case -4:
            case -5:
            case -6: day_str = "Last " + AppUtils.getDayName(selectedDate);        break;
            default: day_str = DateFormat.getDateInstance().format(selectedDate.getTime());
                break;
        }
        edit_note_log_date.setText(day_str);

        // Set up the time selection for this activity
        selectedTime = Calendar.getInstance();
        selectedTime.setTimeInMillis(note.pertains_to);

        // Prepare for lambda expressions by landing onto 'effectively final' local variables
        EditText final_log_time = edit_note_log_time;
        boolean final_use_24hr_time = use_24hr_time;

        // Update the stored activity's date / time if it changes
        edit_note_log_time.setOnClickListener((clicked_view) ->{
            MainActivity mainActivity = final_this.activity;
            int hr = selectedTime.get(Calendar.HOUR_OF_DAY);
            int min = selectedTime.get(Calendar.MINUTE);
            TimePickerDialog timePickerDialog = new TimePickerDialog(mainActivity, (tp, newHour, newMinute) ->{
                // Only the hour and minute change here. Year, month and day come from the current
                // selectedTime, so any earlier date pick is kept.
                selectedTime = new GregorianCalendar(
                        selectedTime.get(Calendar.YEAR),
                        selectedTime.get(Calendar.MONTH),
                        selectedTime.get(Calendar.DATE),
                        newHour, newMinute);

                if(final_use_24hr_time)
                    final_log_time.setText(AppUtils.formatTime24Hour(selectedTime.getTimeInMillis()));
                else
                    final_log_time.setText(AppUtils.formatTime12Hour(selectedTime.getTimeInMillis()));
            }, hr, min, final_use_24hr_time);

            timePickerDialog.setTitle("Select Time");
            timePickerDialog.show();
        });

        // Prepare for lambda expressions by landing onto 'effectively final' local variables
        EditText final_log_date = edit_note_log_date;

        // Set up logic to handle changing the date
        edit_note_log_date.setOnClickListener((clicked_view) ->{
            FragmentActivity hostActivity = final_this.requireActivity();
            DatePickerDialog datePickerDialog = new DatePickerDialog(hostActivity, (dp, newYear, newMonth, newDay) ->{
                // The hour and minute already picked are kept, so the date and time pickers can be
                // used in either order.
                selectedTime = new GregorianCalendar(newYear, newMonth, newDay,
                        selectedTime.get(Calendar.HOUR_OF_DAY),
                        selectedTime.get(Calendar.MINUTE));

                DateFormat dateFormat = DateFormat.getDateInstance();
                final_log_date.setText(dateFormat.format(selectedTime.getTime()));
            }, selectedTime.get(Calendar.YEAR), selectedTime.get(Calendar.MONTH),
                    selectedTime.get(Calendar.DATE));
            datePickerDialog.setTitle("Select Date");
            // Future dates cannot be picked. The limit is taken at the moment the picker opens.
            datePickerDialog.getDatePicker().setMaxDate(System.currentTimeMillis());
            datePickerDialog.show();
        });

        // Configure the 'all day' check-box. Disable manual time selection if it's checked
        all_day_check.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // Unchecking the box does not restore the time text, so it can still read "All Day"
            // until a time is picked.
            if (isChecked) {
                final_log_time.setEnabled(false);
                final_log_time.setBackground(ResourcesCompat.getDrawable(final_this.getResources(),
                        R.drawable.rounded_rectangle_black_border_disabled, null));
            } else {
                final_log_time.setEnabled(true);
                final_log_time.setBackground(ResourcesCompat.getDrawable(final_this.getResources(),
                        R.drawable.rounded_rectangle_black_border, null));
            }
        });

        // Prepare for lambda expressions by landing onto 'effectively final' local variables
        Note deleted_note = note;

        // Set up the delete button's logic
        delete_button.setOnClickListener((clicked_view) ->{
            MainActivity mainActivity = final_this.activity;

            // Prompt the user to confirm if they really want to delete the note
            String dialog_string = String.format(final_this.requireActivity().getString(
                    R.string.dialog_delete_note), AppUtils.formatDate(selectedDate.getTimeInMillis()));
            AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
            builder.setMessage(dialog_string)
                    .setPositiveButton(R.string.dialog_delete, (dialog, which) -> {

                        // Remove the note from the adapter
                        final_this.adapter.removeNote(final_this.position);

                        // Delay before the delete is synced, also how long the snackbar is shown
                        final int sleep_ms = 3500;

                        // Move the deleted note out and prepare for a potential undo
                        NoteLogDeleter delete_adapter = new NoteLogDeleter(mainActivity);
                        // The row is removed from the adapter first, then the note is moved to the
                        // deleted store, then a delayed sync is scheduled. Undo reverses all three
                        // steps.
                        delete_adapter.moveNoteToDeleted(deleted_note.uid, deleted_note.created_on);

                        // Sync the deleted note after a brief delay for quick undos
                        delete_adapter.syncDeletedNotes(sleep_ms);

                        // Display a Snackbar with an Undo button
                        Snackbar snackbar = Snackbar.make(final_this.requireActivity().findViewById(
                                android.R.id.content), R.string.snackbar_delete_note, sleep_ms);
                        snackbar.setAction(R.string.snackbar_undo, (undo_view) -> {
                            // Add back the note and cancel the pending delete
                            final_this.adapter.insertNote(final_this.position, deleted_note);
                            // Undo cancels the pending deleted-note sync and takes the note off
                            // the delete queue, then inserts the note again with its original
                            // uid, created_on, pertains_to and text.
                            delete_adapter.cancel();
                            delete_adapter.removeDeletedNote(deleted_note.uid, deleted_note.created_on);
                            NoteStore note_store = new NoteStore();
                            note_store.insertNote(deleted_note.uid, deleted_note.created_on,
                                    deleted_note.pertains_to, deleted_note.text);
                        });

                        // Color the undo action, then show the snackbar
                        snackbar.setActionTextColor(final_this.requireActivity().getResources().
                                getColor(R.color.alt_text_link));
                        snackbar.show();

                        // Get rid of the dialog
                        final_this.dismiss();
                    })
                    .setNegativeButton(R.string.dialog_cancel, (dialog, which) -> final_this.dismiss());
            builder.show();
        });

        // Set up the save button's logic
        final CheckBox final_all_day_check = all_day_check;
        save_button.setOnClickListener((clicked_view) -> {
            // An empty note cannot be saved. Text made only of whitespace is not empty and is
            // accepted.
            if(final_edit_note.getText().toString().equals("")) {
                Context context = final_this.activity;
                Toast.makeText(context, R.string.notes_empty, Toast.LENGTH_SHORT).show();
                return;
            }

            // Save this modified note
            MainActivity mainActivity = final_this.activity;
            NoteUpdater note_updater = new NoteUpdater(mainActivity);
            long created_on = System.currentTimeMillis();
            if(final_all_day_check.isChecked()) {
                // When All Day is checked, the saved time is snapped to the start of the chosen
                // day, so the all-day check passes when the dialog is opened again.
                final_this.selectedTime = AppUtils.startOfDay(final_this.selectedTime);
            }
            long pertains_to = final_this.selectedTime.getTimeInMillis();
            String note_text = final_edit_note.getText().toString();
            Note note = new Note(AppSettings.getUserId(), created_on, pertains_to, note_text);
            // The update is keyed by the original creation time, while the new Note carries the
            // current time as its created_on.
            note_updater.queueNoteUpdate(AppSettings.getUserId(), note_created, note);
            note_updater.uploadPendingNotes();

            // Display a message for the user
            new ToastMessage(CustomApplication.getAppContext().getString(
                    R.string.toast_note_updated), Toast.LENGTH_LONG).show(mainActivity);

            // Refresh the notes list for the current day
            if(mainActivity != null)
                mainActivity.refreshNotes();
            final_this.dismiss();
        });
        return view;
    }
}
