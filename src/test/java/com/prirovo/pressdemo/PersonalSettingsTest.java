/*
 * Edits questionnaire answers from the personal page in Settings, then checks both the phone's
 * AnswerTable and the rows the server received. A third test turns medication tracking on and
 * checks Today for the medication widget. Each test starts the hub and reaches
 * PersonalSettingsFragment with two taps. From a field it opens AboutMeUpdateFragment, whose
 * update button saves the answer. Uploads are polled with await.
 */
package com.prirovo.pressdemo;

import android.widget.CompoundButton;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.prirovo.pressdemo.DataTypes.Answer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import app.database.AnswerTable;
import app.fragments.AboutMeUpdateFragment;
import app.fragments.PersonalSettingsFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Personal settings: an answer of the questionnaire edited from Settings, stored and sent as an update. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PersonalSettingsTest extends SignedInUserTest {

    /**
     * The last matching row wins. For example, rows (2, "1980") then (2, "1990") give "1990". The
     * result is null when the server holds no row for qid.
     */
    private String uploadedAnswer(int qid) {
        String answer = null;
        for (JsonElement row : serverRows("answers")) {
            if (row.getAsJsonObject().get("qid").getAsInt() == qid) answer = row.getAsJsonObject().get("answer").getAsString();
        }
        return answer;
    }

    private static PersonalSettingsFragment openPersonalSettings(MainActivity hub) {
        hub.findViewById(R.id.nav_settings).performClick();
        // Each tap's fragment transaction commits on the main looper, so the looper is idled
        // before the next view lookup.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        hub.findViewById(R.id.rlPersonalSettings).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return shown(hub.getSupportFragmentManager(), PersonalSettingsFragment.class);
    }

    @Test
    public void aChangedBirthYearUpdatesTheStoredAnswerAndTheServer() {
        AnswerTable answers = new AnswerTable();
        // Question 2 is answered 60 000 ms before now, so it predates anything the test saves.
        answers.insertAnswer(new Answer(2, uid, System.currentTimeMillis() - 60_000, "1980"), false);
        answers.uploadAnswersQuietly();
        // Waits for the first answer to reach the server, so the later check for "1990" can only
        // pass through the update.
        await("the questionnaire's answer on the stand-in", () -> "1980".equals(uploadedAnswer(2)));

        MainActivity hub = startHub();
        PersonalSettingsFragment settings = openPersonalSettings(hub);
        TextView year = settings.getView().findViewById(R.id.userYearOfBirth);
        assertEquals("1980", year.getText().toString());

        click(settings, R.id.userYearOfBirth);
        AboutMeUpdateFragment update = shown(hub.getSupportFragmentManager(), AboutMeUpdateFragment.class);
        ((NumberPicker) update.getView().findViewById(R.id.year_picker)).setValue(1990);
        click(update, R.id.btn_update_answer);

        // The answer is read right after the tap, so the local write must have happened within the
        // click and idle.
        assertEquals("1990", new AnswerTable().getLatestAnswer(uid, 2).answer);
        await("the update on the stand-in", () -> "1990".equals(uploadedAnswer(2)));
    }

    @Test
    public void theProblemFoodsAndSymptomsTickedAreStoredAndSentByTheirNames() {
        MainActivity hub = startHub();
        PersonalSettingsFragment settings = openPersonalSettings(hub);

        click(settings, R.id.tvAddFoods);
        AboutMeUpdateFragment foods = shown(hub.getSupportFragmentManager(), AboutMeUpdateFragment.class);
        // Ticks are joined in tap order with commas and no spaces: bread then sodas gives
        // "Bread,Sodas" for question 12.
        click(foods, R.id.answer_bread);
        click(foods, R.id.answer_sodas);
        click(foods, R.id.btn_update_answer);
        click(settings, R.id.tvAddSymptoms);
        AboutMeUpdateFragment symptoms = shown(hub.getSupportFragmentManager(), AboutMeUpdateFragment.class);
        click(symptoms, R.id.answer_nausea);
        click(symptoms, R.id.answer_cramps);
        click(symptoms, R.id.btn_update_answer);
        // Both updates must return to the personal settings page rather than leave the edit screen
        // shown.
        assertTrue(hub.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof PersonalSettingsFragment);

        assertEquals("Bread,Sodas", new AnswerTable().getLatestAnswer(uid, 12).answer);
        assertEquals("Nausea,Cramps", new AnswerTable().getLatestAnswer(uid, 10).answer);
        await("the answers on the stand-in", () -> "Bread,Sodas".equals(uploadedAnswer(12)) && "Nausea,Cramps".equals(uploadedAnswer(10)));
    }

    @Test
    public void todayOpensWithTheMedicationWidgetAfterTrackingIsTurnedOn() {
        MainActivity hub = startHub();
        PersonalSettingsFragment settings = openPersonalSettings(hub);
        ((CompoundButton) settings.getView().findViewById(R.id.switchMedTracking)).setChecked(true);

        // Turning the switch on is the only setup. The only check is the widget call for
        // "Medication" once Home is shown.
        hub.findViewById(R.id.nav_home).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        widget(hub, "Medication");
    }
}
