/*
 * Robolectric tests of logging from the hub's log sheet and nearby screens, on top of
 * SignedInUserTest's signed-in user and helpers. Most tests start the hub, open the sheet, pick a
 * kind by its layout, set a seek bar, text or dialog value and press that kind's log button. They
 * then query the local store over today's range, wait for the matching server rows and read
 * Today's texts. Preferences that switch on medication or period tracking, or that dismiss a card,
 * are committed before the hub starts so it sees them. Note deletion goes through the Trends day
 * page, periods through the Period widget's tracker.
 */
package com.prirovo.pressdemo;

import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.EditText;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.TimeUnit;

import app.database.MedicationRepository;
import app.database.NoteStore;
import app.database.PoopRepository;
import app.database.SleepScoreTable;
import app.database.SymptomLogDao;
import app.fragments.LogMenuSheet;
import app.fragments.PeriodTrackerFragment;
import app.database.PeriodLogDao;
import app.dialogs.DurationPickerDialog;
import com.prirovo.pressdemo.DataTypes.Medication;
import com.prirovo.pressdemo.DataTypes.MedsLog;
import start.Screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The log sheet, opened from the hub's log button: each kind of entry is stored, shows on Today and reaches the
 * backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LogSheetTest extends SignedInUserTest {

    /**
     * Each kind is picked, its seek bar set and logged in turn on the same sheet; sleep progress
     * 16 reaches the server as a sleep_score of 8.0, and stool progress 3 is read back from
     * SymptomLogDao as 4.
     */
    @Test
    public void sleepStressAndStoolScoresAreStoredShownAndUploaded() {
        long now = System.currentTimeMillis();
        // Today's breakfast card was dismissed, whatever the hour.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putLong("digestive assistant breakfast dismiss time", now).commit();
        MainActivity hub = startHub();

        LogMenuSheet sheet = openSheet(hub);
        click(sheet, R.id.sleep_layout);
        ((SeekBar) sheet.getView().findViewById(R.id.log_seekbar)).setProgress(16);
        click(sheet, R.id.log_button);
        click(sheet, R.id.stress_layout);
        ((SeekBar) sheet.getView().findViewById(R.id.log_seekbar)).setProgress(4);
        click(sheet, R.id.log_button);
        click(sheet, R.id.poop_layout);
        ((SeekBar) sheet.getView().findViewById(R.id.log_seekbar)).setProgress(3);
        click(sheet, R.id.log_button);

        // Sleep is looked up from the start of yesterday to now, the PoopRepository value from the
        // start of today to a millisecond past now.
        assertEquals(1, new SleepScoreTable().getScoresHistory(uid, AppUtils.addDays(AppUtils.startOfDay(now), -1), now).size());
        assertEquals(1, new PoopRepository().getScoresWithMargin(uid, AppUtils.startOfDay(now), now + 1).size());
        assertEquals(Float.valueOf(4f), new SymptomLogDao().getLatestScore(uid));
        await("uploads", () -> serverRows("sleep_scores").size() == 1 && serverRows("stress_scores").size() == 1
                && serverRows("symptom_entries").size() == 1);
        assertEquals(8.0, serverRows("sleep_scores").get(0).getAsJsonObject().get("sleep_score").getAsDouble(), 0.01);
        // The text following Poop on Today reads 1 once the stool form is logged.
        assertEquals("1", after(today(hub), "Poop"));

        // Today's card turned to the sleep trend; its cross takes it away (a hint points at Trends) and the stress
        // trend follows.
        assertTrue(today(hub).toString(), today(hub).contains(hub.getString(R.string.digestive_assistant_title_sleep_trend)));
        // The idle lets the dismissal's posted work redraw Today before its texts are read again.
        hub.findViewById(R.id.digestive_assistant_dismiss_button).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(today(hub).toString(), today(hub).contains(hub.getString(R.string.digestive_assistant_title_stress_trend)));
    }

    @Test
    public void notesAreSavedAndAnEmptyNoteIsRefused() {
        MainActivity hub = startHub();
        LogMenuSheet sheet = openSheet(hub);
        click(sheet, R.id.notes_layout);
        EditText text = sheet.getView().findViewById(R.id.note_edit_text);
        text.setText("");
        // With an empty field the log button saves nothing and shows the notes_empty toast.
        click(sheet, R.id.log_notes_button);
        assertEquals(hub.getString(R.string.notes_empty), ShadowToast.getTextOfLatestToast());

        click(sheet, R.id.notes_layout);
        text.setText("Bloated after dinner");
        click(sheet, R.id.log_notes_button);
        await("note upload", () -> serverRows("notes").size() == 1);
        assertEquals("Bloated after dinner", serverRows("notes").get(0).getAsJsonObject().get("text").getAsString());
        assertEquals("1", after(today(hub), "Note"));

        // Opened again and logged without typing: the field shows only its hint, so nothing is saved.
        ShadowToast.reset();
        click(sheet, R.id.notes_layout);
        click(sheet, R.id.log_notes_button);
        assertEquals(hub.getString(R.string.notes_empty), ShadowToast.getTextOfLatestToast());
        // The server still holds the single note, so the refused log sent nothing.
        assertEquals(1, serverRows("notes").size());
    }

    @Test
    public void aNoteDeletedThenBroughtBackStaysOnTheBackendWhenAnotherIsDeleted() throws InterruptedException {
        long now = System.currentTimeMillis();
        NoteStore notes = new NoteStore();
        // Two notes a minute apart, both uploaded before the hub starts, so later server changes
        // come only from deletes.
        notes.insertNote(uid, now - 120_000, now - 120_000, "Bloated");
        notes.insertNote(uid, now - 60_000, now - 60_000, "Cramps");
        notes.uploadNotes();
        await("note upload", () -> serverRows("notes").size() == 2);
        MainActivity hub = startHub();
        // Tab index 1 is Trends; its daily page lists the day's notes.
        hub.homeFragment.tabLayout.getTabAt(1).select();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        View day = hub.homeFragment.trendsFragment.dailyFragment.getView();
        deleteNote(hub, day, "Bloated");
        // Undo restores Bloated; the wait ends once the server holds fewer than two notes, and
        // Bloated being the survivor shows the undone delete never reached it.
        click(hub.findViewById(com.google.android.material.R.id.snackbar_action));
        deleteNote(hub, day, "Cramps");
        DeviceTest.waitFor("the note's delete", () -> serverRows("notes").size() < 2);
        assertEquals("Bloated", serverRows("notes").get(0).getAsJsonObject().get("text").getAsString());
    }

    /** Deletes the day page's note of this text through its edit dialog. */
    private static void deleteNote(MainActivity hub, View day, String text) {
        // The note rows share the parent of note_row_container; each child whose texts contain the
        // given text is clicked, opening EditNoteDialog, whose delete button then asks for
        // confirmation.
        ViewGroup list = (ViewGroup) day.findViewById(R.id.note_row_container).getParent();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (Screens.texts(list.getChildAt(i)).contains(text)) click(list.getChildAt(i));
        }
        click(hub.getSupportFragmentManager().findFragmentByTag("EditNoteDialog").getView().findViewById(R.id.delete_note_button));
        click(((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
    }

    @Test
    public void symptomsAreRatedStoredAndUploaded() {
        MainActivity hub = startHub();
        LogMenuSheet sheet = openSheet(hub);
        click(sheet, R.id.symptom_layout);
        // Two seconds of idling let the tracked symptom list load before its rows are read.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        RecyclerView list = sheet.getView().findViewById(R.id.rv);
        // The tracked symptoms (the default ones for a new user), each rated from 0.
        assertEquals("Bloating", Screens.texts(list).get(0));
        SeekBar first = list.getChildAt(0).findViewById(R.id.seekbar);
        // Six DPAD-right presses move the first seek bar one step each; the first server entry
        // then carries a symptom_score of 3.0, half the press count.
        for (int i = 0; i < 6; i++) {
            first.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        }
        click(sheet, R.id.symptom_log_button);
        long now = System.currentTimeMillis();
        // Logging stores one entry per tracked symptom, rated or not, so the local and server
        // counts both equal the adapter's item count.
        assertEquals(list.getAdapter().getItemCount(), new SymptomLogDao().getEntriesInRange(uid, AppUtils.startOfDay(now), now + 1000).size());
        await("symptom upload", () -> serverRows("symptom_entries").size() == list.getAdapter().getItemCount());
        assertEquals(3.0, serverRows("symptom_entries").get(0).getAsJsonObject().get("symptom_score").getAsDouble(), 0.01);
        assertTrue(today(hub).toString(), today(hub).contains("Bloating "));
    }

    @Test
    public void aRecentMedicationIsLoggedAgain() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("track medication", true).commit();
        long yesterday = System.currentTimeMillis() - 86_400_000L;
        MedicationRepository meds = new MedicationRepository();
        // The medication and its log share the same second argument, which ties yesterday's log to
        // this medication, so the sheet offers it among those previously logged.
        meds.insertMedication(new Medication(uid, 1_700_000_000_000L, "Peppermint oil", "", "", 2f, 1, 24, 1, 0L));
        meds.insertMedsLog(new MedsLog(uid, 1_700_000_000_000L, yesterday, yesterday, 2, 1));

        MainActivity hub = startHub();
        LogMenuSheet sheet = openSheet(hub);
        click(sheet, R.id.meds_layout);
        RecyclerView list = sheet.getView().findViewById(R.id.rv_previously_logged_meds);
        assertEquals(List.of("Peppermint oil"), Screens.texts(list));
        // Tapping the label picks the medication for the new log; the date button then opens a
        // date picker, and confirming a date opens the time picker.
        list.getChildAt(0).findViewById(R.id.med_label).performClick();
        // Another date picked, then the time picker cancelled: the button and the log keep today.
        click(sheet, R.id.medication_log_datetime);
        android.app.DatePickerDialog date = (android.app.DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(2020, 0, 1);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        click(((android.app.TimePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE));
        click(sheet, R.id.log_medication_button);
        long now = System.currentTimeMillis();
        // The range ends a second after now, to include the log just written.
        assertEquals(1, meds.getMedsLogsBetween(uid, AppUtils.startOfDay(now), now + 1000).size());
        await("medication upload", () -> serverRows("medication_entries").size() == 2);
        assertEquals("1", after(today(hub), "Medication"));
    }

    @Test
    public void aCustomMedicationsRemindersFollowTheFrequencyChosenAfterGoingBack() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("track medication", true).commit();
        MainActivity hub = startHub();
        LogMenuSheet sheet = openSheet(hub);
        click(sheet, R.id.meds_layout);
        sheet.getView().findViewById(R.id.et_med_search).requestFocus();
        click(sheet, R.id.add_custom_medication);
        View custom = MealTest.find(hub.getSupportFragmentManager(), app.dialogs.CustomMedDialog.class).getView();
        ((TextView) custom.findViewById(R.id.med_label_edittext)).setText("Zinc");
        ((TextView) custom.findViewById(R.id.med_dosage_edittext)).setText("10");
        ((TextView) custom.findViewById(R.id.dropdown_frequency)).setText(hub.getString(R.string.med_custom_frequency_1));
        ((android.widget.CheckBox) custom.findViewById(R.id.checkbox_set_reminders)).setChecked(true);
        // With reminders on, the first press moves to the reminder page instead of saving; the
        // first frequency option yields two dose times.
        click(custom.findViewById(R.id.add_custom_medication_button));
        RecyclerView times = custom.findViewById(R.id.rv_dose_time);
        assertEquals(2, times.getAdapter().getItemCount());
        // Back on the first page, three times a day: the next press shows three reminder times, then saves.
        click(custom.findViewById(R.id.meds_reminders_back));
        ((TextView) custom.findViewById(R.id.dropdown_frequency)).setText(hub.getString(R.string.med_custom_frequency_2));
        click(custom.findViewById(R.id.add_custom_medication_button));
        assertEquals(3, times.getAdapter().getItemCount());
        // On the reminder page the same button saves: three doses a day upload a regimen with
        // interval_hrs 8, the 24 hours split in three.
        click(custom.findViewById(R.id.add_custom_medication_button));
        await("regimen upload", () -> serverRows("medication_regimens").size() == 1);
        assertEquals(8, serverRows("medication_regimens").get(0).getAsJsonObject().get("interval_hrs").getAsInt());
    }

    @Test
    public void aPeriodIsLoggedFromTodayAndAnOverlappingOneIsRefused() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("track period", true).commit();
        // The second period, started the same day, overlaps the first.
        for (int attempt = 0; attempt < 2; attempt++) {
            // Each attempt starts a fresh hub and reaches the tracker through the Period widget's
            // container.
            MainActivity hub = startHub();
            widget(hub, "Period").findViewById(R.id.widget_container).performClick();
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            Fragment tracker = hub.getSupportFragmentManager().findFragmentById(R.id.content_frame);
            assertTrue(tracker instanceof PeriodTrackerFragment);
            // The empty duration field opens the picker at 3 days: 5, then 6.
            click(tracker, R.id.period_duration_et);
            DurationPickerDialog picker = shown(hub.getSupportFragmentManager(), DurationPickerDialog.class);
            for (int i = 0; i < 2 + attempt; i++) click(picker, R.id.plus_button);
            click(picker, R.id.save_button);
            // The update button submits the period; on the second pass the overlap check refuses
            // it with a toast.
            click(tracker, R.id.btn_update_answer);
        }
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.toast_period_overlapping), ShadowToast.getTextOfLatestToast());
        // Only the first period is kept, locally and on the server, with its five-day duration.
        assertEquals(5, new PeriodLogDao().getLatestPeriod(uid).duration);
        await("period upload", () -> serverRows("period_logs").size() == 1);
        assertEquals(5, serverRows("period_logs").get(0).getAsJsonObject().get("duration").getAsInt());
    }
}
