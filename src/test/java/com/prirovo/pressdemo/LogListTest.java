/*
 * Robolectric tests of the past-log list, built on SignedInUserTest's helpers for the signed-in
 * user, the hub, widgets, waiting and server rows. Each list test writes entries into local stores
 * at minute offsets from the start of today, uploads them and waits until the server holds them.
 * It then opens the list from the Poop widget, widens it with the filter dialog and deletes rows
 * through a confirmation dialog, checking row labels, local queries and server rows. A last test
 * checks that the breath explanation's dialog keeps its text across a rotation.
 */
package com.prirovo.pressdemo;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.TimeUnit;

import app.database.NoteStore;
import app.database.PoopRepository;
import app.database.SleepScoreTable;
import app.database.SymptomLogDao;
import app.dialogs.LogListFilterDialog;
import app.fragments.LogListFragment;
import com.prirovo.pressdemo.DataTypes.SleepScore;
import com.prirovo.pressdemo.DataTypes.StressScore;
import com.prirovo.pressdemo.DataTypes.Symptom;
import com.prirovo.pressdemo.DataTypes.SymptomLogEntry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Past logs: a Today widget's title opens the day's list of its kind, the filter adds other kinds, and deleting an
 * entry removes it on the device and on the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LogListTest extends SignedInUserTest {

    /**
     * Seeds four kinds a minute apart: a stool form of 4, a PoopRepository value of 6 that shows
     * as a stress label and lands among stress_scores, a note, and a sleep score of 7, which is
     * not among the awaited uploads.
     */
    @Test
    public void theListShowsTheDaysLogsNewestFirstFiltersThemAndDeletesOne() {
        long day = AppUtils.startOfDay(System.currentTimeMillis());
        SymptomLogDao symptoms = new SymptomLogDao();
        symptoms.insertEntry(new SymptomLogEntry(uid, day + 60_000, day + 60_000, Symptom.POOP, 4f), false);
        symptoms.upload();
        new PoopRepository(uid, day + 120_000, day + 120_000, 6f).uploadPending();
        new NoteStore(uid, day + 180_000, day + 180_000, "Felt fine").uploadNotes();
        new SleepScoreTable().insertScore(uid, day + 240_000, day, 7f);
        await("uploads", () -> serverRows("symptom_entries").size() == 1 && serverRows("stress_scores").size() == 1
                && serverRows("notes").size() == 1);

        MainActivity hub = startHub();
        widget(hub, "Poop").findViewById(R.id.widget_title).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Fragment list = hub.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        assertTrue(list instanceof LogListFragment);
        String stool = Symptom.simplifiedStoolFormScoreToText(4f);
        assertEquals(List.of(stool), labels(list));

        click(list, R.id.btn_log_list_filter);
        LogListFilterDialog filter = (LogListFilterDialog) hub.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof LogListFilterDialog).findFirst().get();
        View dialog = filter.getView();
        dialog.findViewById(R.id.stress_checkbox).performClick();
        dialog.findViewById(R.id.notes_checkbox).performClick();
        dialog.findViewById(R.id.sleep_checkbox).performClick();
        // After the filter adds stress, notes and sleep, rows are ordered newest first by the
        // third constructor value: note at 180000, stress at 120000, stool at 60000, then sleep,
        // whose third value is the day's start, so it falls last although its second value is the
        // latest.
        dialog.findViewById(R.id.filter_btn).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        String sleep = SleepScore.sleepScoreToText(7f);
        assertEquals(List.of("Felt fine", StressScore.stressScoreToText(6f), stool, sleep), labels(list));

        RecyclerView rows = list.getView().findViewById(R.id.rv_log_list);
        // Row 2 is the stool form; its delete needs the confirmation dialog's positive button, and
        // the idles let the dialog open and the deletion finish.
        rows.getChildAt(2).findViewById(R.id.cancel_button).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(List.of("Felt fine", StressScore.stressScoreToText(6f), sleep), labels(list));
        // The local range spans the whole day, 86,400,000 ms; on the server the symptom entry goes
        // while the note stays.
        assertTrue(symptoms.getEntriesInRange(uid, day, day + 86_400_000L).isEmpty());
        await("deletion on the stand-in", () -> serverRows("symptom_entries").size() == 0);
        assertEquals(1, serverRows("notes").size());
    }

    @Test
    public void undoBringsADeletedStoolFormOrSymptomBackAndOnlyAFinalDeleteReachesTheBackend() throws InterruptedException {
        long day = AppUtils.startOfDay(System.currentTimeMillis());
        SymptomLogDao symptoms = new SymptomLogDao();
        symptoms.insertEntry(new SymptomLogEntry(uid, day + 60_000, day + 60_000, Symptom.BLOATING, 5f), false);
        symptoms.insertEntry(new SymptomLogEntry(uid, day + 120_000, day + 120_000, Symptom.POOP, 4f), false);
        // Both entries are on the server before the list opens, so any later change there comes
        // from a delete.
        symptoms.uploadUnsent(null);
        await("symptom upload", () -> serverRows("symptom_entries").size() == 2);
        MainActivity hub = startHub();
        widget(hub, "Poop").findViewById(R.id.widget_title).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Fragment list = hub.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        click(list, R.id.btn_log_list_filter);
        LogListFilterDialog filter = (LogListFilterDialog) hub.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof LogListFilterDialog).findFirst().get();
        filter.getView().findViewById(R.id.symptoms_checkbox).performClick();
        filter.getView().findViewById(R.id.filter_btn).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        RecyclerView rows = list.getView().findViewById(R.id.rv_log_list);
        // With the symptoms filter on, the list holds two rows: the stool form at index 0, then
        // the bloating entry.
        assertEquals(2, rows.getChildCount());
        // The stool form (the newer row), then the symptom: each deleted, then undone.
        long[] logged = {day + 120_000, day + 60_000};
        float[] scores = {4f, 5f};
        for (int row = 0; row < 2; row++) {
            deleteRow(rows, row);
            // A delete removes the entry from the local store at once; the snackbar's undo action
            // puts it back with its score.
            assertEquals(null, symptoms.getEntryByLoggedMs(uid, logged[row]));
            hub.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            assertEquals(scores[row], symptoms.getEntryByLoggedMs(uid, logged[row]).toSymptomLogEntry().symptom_score, 0f);
        }
        // The symptom deleted again, for good: the backend loses it alone.
        deleteRow(rows, 1);
        // The wait ends once fewer than two symptom entries remain; the survivor's created_on
        // being the stool form's time shows that the undone deletes never reached the server.
        DeviceTest.waitFor("the symptom's delete", () -> serverRows("symptom_entries").size() < 2);
        assertEquals(List.of(day + 120_000), serverRows("symptom_entries").asList().stream()
                .map(entry -> entry.getAsJsonObject().get("created_on").getAsLong()).collect(java.util.stream.Collectors.toList()));
    }

    /**
     * Deletes the laid-out row at this index: its cancel button opens a confirmation dialog whose
     * positive button confirms, and each idle runs the work posted by the step before.
     */
    private static void deleteRow(RecyclerView rows, int row) {
        rows.getChildAt(row).findViewById(R.id.cancel_button).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    @Test
    public void aBreathResultsExplanationKeepsItsScoreWhenTheScreenTurns() {
        // A high score at noon, as a breath row of the list opens it.
        android.content.Intent row = new android.content.Intent(org.robolectric.RuntimeEnvironment.getApplication(), BreathExplanationActivity.class)
                .putExtra("breath score", 80f).putExtra("breath date", AppUtils.startOfDay(System.currentTimeMillis()) + 12 * 3_600_000L);
        // The date extra is noon, 12 × 3,600,000 ms after the start of today; the activity is
        // fully set up before its info icon is clicked.
        BreathExplanationActivity screen = org.robolectric.Robolectric.buildActivity(BreathExplanationActivity.class, row).setup().get();
        screen.findViewById(R.id.iv_breath_explanation).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Rotation yields a new activity, so the dialog is looked up by tag in the new fragment
        // manager; its text for a high score without a meal shows it came back with the same
        // score.
        BreathExplanationActivity turned = start.Screens.rotate(screen);
        View learnMore = ((androidx.fragment.app.DialogFragment) turned.getSupportFragmentManager()
                .findFragmentByTag("LearnMoreBreathDialog")).getView();
        assertEquals(turned.getString(R.string.high_score_no_meal_what_i_do),
                ((android.widget.TextView) learnMore.findViewById(R.id.tv_what_i_do)).getText().toString());
    }

    /** The label of each row of the list, top to bottom. */
    private static List<String> labels(Fragment list) {
        RecyclerView rows = list.getView().findViewById(R.id.rv_log_list);
        List<String> out = new java.util.ArrayList<>();
        // Reads only the rows laid out on screen, top to bottom.
        for (int i = 0; i < rows.getChildCount(); i++) {
            out.add(((android.widget.TextView) rows.getChildAt(i).findViewById(R.id.log_label_text)).getText().toString());
        }
        return out;
    }
}
