/*
 * Shows a mixed, scrollable log of breath tests, meals, symptoms, stool forms, notes, medications,
 * sleep and stress entries, and handles deleting them with undo. Each row is a LogItem whose
 * ItemType code doubles as the RecyclerView view type: getItemViewType returns it,
 * onCreateViewHolder picks a layout and holder for it, and onBindViewHolder fills that holder,
 * querying repositories for meals and medications and wiring the click handlers. A delete removes
 * the row from dataLogs, notifies the RecyclerView, marks the stored record deleted and asks for a
 * sync; most delete paths then show a Snackbar whose undo reinserts the row at the same index and
 * restores the record. Symptom, breath and meal deletes call the data-changed listener without a
 * null check, so setDataChangedListener must run before any of them.
 */
package app.ui.adapters;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.prirovo.pressdemo.AppSettings;
import com.prirovo.pressdemo.AppUtils;
import com.prirovo.pressdemo.BreathExplanationActivity;
import com.prirovo.pressdemo.CustomApplication;
import com.prirovo.pressdemo.DataTypes.Device;
import com.prirovo.pressdemo.DataTypes.Meal;
import com.prirovo.pressdemo.DataTypes.MealLog;
import com.prirovo.pressdemo.DataTypes.MealWrapper;
import com.prirovo.pressdemo.DataTypes.Medication;
import com.prirovo.pressdemo.DataTypes.SleepScore;
import com.prirovo.pressdemo.DataTypes.StressScore;
import com.prirovo.pressdemo.DataTypes.Symptom;
import com.prirovo.pressdemo.DataTypes.SymptomLogEntry;
import com.prirovo.pressdemo.DataTypes.Test;
import com.prirovo.pressdemo.Dialogs.MealOverviewFragment;
import com.prirovo.pressdemo.LogTutorials.TutorialOutroActivity;
import com.prirovo.pressdemo.MainActivity;
import com.prirovo.pressdemo.R;
import com.google.android.material.snackbar.Snackbar;

import app.fragments.LogListFragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import app.database.BreathLogRepo;
import app.database.DeviceTable;
import app.database.MealDao;
import app.database.MealLogRepository;
import app.database.MedLogAdapter;
import app.database.MedicationRepository;
import app.database.NoteStore;
import app.database.NotificationAdapter;
import app.database.PoopRepository;
import app.database.SleepScoreTable;
import app.database.SymptomLogDao;
import app.database.SymptomLogDeleter;
import app.database.TestDeleter;
import app.notification.ScheduledNotification;
import app.charts.AnalyticsLogger;
import app.charts.FodmapCalculator;

public final class LogListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
   /**
    * Holds the device-generation lookup, which the constructor calls once to fill isGen2.
    */
   public static final Companion Companion = new Companion();
   /**
    * Index into dataLogs of the selected breath row, or -1 for none; every delete path except
    * medication resets it to -1.
    */
   private int selectedPosition;
   /**
    * Called after symptom, breath and meal deletes; never null-checked before use.
    */
   private LogListAdapter.OnDataChangedListener onDataChangedListener;
   private MainActivity activity;
   private final BreathLogRepo breathTestRepo;
   /**
    * Despite its name, this flag only decides whether each row's cancel (delete) button is
    * visible; when it is false no row can be deleted from this list.
    */
   private final boolean showTimes;
   private final int viewMode;
   /**
    * Read once at construction and passed to the breath explanation screen; a later change of
    * paired device is not seen by this adapter instance.
    */
   private boolean isGen2;
   /**
    * Read once at construction; when true, meal rows hide their points text.
    */
   private boolean hidePoints;
   private final MealDao mealRepo;
   /**
    * Display order equals list order, and click lambdas capture indexes into this list, so every
    * structural change here is followed by notifyItemRangeChanged to rebind later rows with their
    * new positions.
    */
   private List<LogItem> dataLogs;
   private final SymptomLogDao symptomRepo;
   private final SleepScoreTable sleepRepo;
   private final PoopRepository poopRepo;
   private final MedicationRepository medicationRepo;
   private final NoteStore noteRepo;
   private final LogListFragment logListFragment;

   /**
    * Creates one instance of each repository for the adapter's lifetime and reads the points
    * setting and device generation eagerly, so both are fixed for this adapter.
    */
   public LogListAdapter(MainActivity activity, boolean showTimes, int viewMode, LogListFragment logListFragment) {
      super();
      this.activity = activity;
      this.hidePoints = AppSettings.isPointsHidden();
      this.dataLogs = new ArrayList<>();
      this.breathTestRepo = new BreathLogRepo();
      this.mealRepo = new MealDao();
      this.symptomRepo = new SymptomLogDao();
      this.sleepRepo = new SleepScoreTable();
      this.poopRepo = new PoopRepository();
      this.medicationRepo = new MedicationRepository();
      this.noteRepo = new NoteStore();
      this.selectedPosition = -1;
      this.showTimes = showTimes;
      this.viewMode = viewMode;
      this.logListFragment = logListFragment;
      this.isGen2 = Companion.isGen2Device();
   }

   /**
    * Maps a symptom value to a colour with cut-offs 3.3 and 6.7: for example 2.0 gives resultLow,
    * 5.0 gives resultMed and 7.0 gives resultHigh; exactly 6.7 is not below 6.7, so it gives
    * resultHigh.
    */
   private final int getScoreColor(float score) {
      return (double)score < 3.3
         ? this.activity.getResources().getColor(R.color.resultLow, null)
         : ((double)score < 6.7
            ? this.activity.getResources().getColor(R.color.resultMed, null)
            : this.activity.getResources().getColor(R.color.resultHigh, null));
   }

   /**
    * Toggles breath-row selection using isSelected as captured at bind time: an unselected row
    * refreshes the previously selected row (if any) and becomes selected, while a selected row
    * clears the selection to -1; the tapped row is rebound in both cases.
    */
   private static final void onBreathRowSelected(LogListAdapter listAdapter, boolean isSelected, int position, View view) {
      int newSelection = -1;
      if (!isSelected) {
         int previousSelection = listAdapter.selectedPosition;
         if (previousSelection != -1) {
            listAdapter.notifyItemChanged(previousSelection);
         }
         newSelection = position;
      }
      listAdapter.selectedPosition = newSelection;
      listAdapter.notifyItemChanged(position);
   }

   /**
    * Logs an analytics event, then opens BreathExplanationActivity with the row's three scores,
    * its timestamp and the device generation as extras; the receiving screen must read these exact
    * string keys.
    */
   private static final void openBreathExplanation(
      LogListAdapter listAdapter, float hydrogenScore, float methaneScore, float breathScore, long breathDate, View view
   ) {
      AnalyticsLogger.logEvent("pressed_breath_from_list");
      Intent intent = new Intent(
         listAdapter.activity, BreathExplanationActivity.class
      );
      intent.putExtra("device is gen2", listAdapter.isGen2);
      intent.putExtra("hydrogen score", hydrogenScore);
      intent.putExtra("methane score", methaneScore);
      intent.putExtra("breath score", breathScore);
      intent.putExtra("breath date", breathDate);
      // A fixed origin tag sent with the other extras.
      intent.putExtra("Previous destination", "BreathListFragment");
      listAdapter.activity.startActivity(intent);
   }

   /**
    * Fills the dialog_delete_symptom format with the symptom label and whenText, the time string
    * formatted at bind time; only the Delete button acts, with the position captured when the row
    * was bound.
    */
   private static final void confirmDeleteSymptom(LogListAdapter listAdapter, LogItem log, String whenText, int position, View view) {
      String format = listAdapter.activity.getString(R.string.dialog_delete_symptom);
      Object[] args = new Object[2];
      Symptom symptom = log.getSymptom();
      args[0] = symptom.label;
      args[1] = whenText;
      String message = String.format(format, args);
      new AlertDialog.Builder(listAdapter.activity)
         .setMessage(message)
         .setPositiveButton(R.string.dialog_delete, (dialog, which) -> deleteSymptom(listAdapter, position, log, dialog, which))
         .setNegativeButton(R.string.dialog_cancel, (dialog, which) -> onDeleteSymptomCancelled(dialog, which))
         .show();
   }

   private static final void deleteSymptom(LogListAdapter listAdapter, int position, LogItem log, DialogInterface dialog, int which) {
      // position is the position captured at bind time; remove throws IndexOutOfBoundsException
      // if the list has shrunk below it since.
      LogItem deletedSymptom = listAdapter.dataLogs.remove(position);
      // The removed row may have been the selected one, and indexes after it have shifted, so the
      // old selection index no longer means anything.
      listAdapter.selectedPosition = -1;
      listAdapter.notifyItemRemoved(position);
      listAdapter.notifyItemRangeChanged(position, listAdapter.dataLogs.size());
      SymptomLogDeleter deleteAdapter = new SymptomLogDeleter(listAdapter.activity);
      int userId = AppSettings.getUserId();
      Symptom symptom = log.getSymptom();
      // The full entry is read before the symptom is marked deleted so the undo lambda can
      // reinsert this copy; the lookup key is the symptom's symptom_log_created_on.
      SymptomLogEntry deletedEntry = new SymptomLogDao().getEntryByLoggedMs(userId, symptom.symptom_log_created_on).toSymptomLogEntry();
      deleteAdapter.moveSymptomToDeleted(userId, symptom.symptom_log_created_on);
      // Passes 3500, the same value used below as the Snackbar duration in milliseconds; the undo
      // handler calls cancel on this same deleter instance.
      deleteAdapter.syncDeletedSymptoms(3500);
      listAdapter.onDataChangedListener.onDataChanged();
      // Anchored to the activity's content view, so the Snackbar shows regardless of which
      // fragment hosts the list.
      Snackbar snackBar = Snackbar.make(listAdapter.activity.findViewById(android.R.id.content), R.string.snackbar_delete_symptom, 3500);
      // The undo lambda captures the removed row, the stored entry and this deleter, so undo needs
      // no further lookup.
      snackBar.setAction(R.string.snackbar_undo, v -> undoDeleteSymptom(listAdapter, position, deletedSymptom, deletedEntry, deleteAdapter, v));
      snackBar.setActionTextColor(listAdapter.activity.getResources().getColor(R.color.alt_text_link, null));
      snackBar.show();
   }

   /**
    * Puts the row back at its old index, cancels the pending delete, takes it off the delete
    * queue and reinserts the stored entry.
    */
   private static final void undoDeleteSymptom(
      LogListAdapter listAdapter, int position, LogItem deletedSymptom, SymptomLogEntry deletedEntry, SymptomLogDeleter deleteAdapter, View view
   ) {
      // Reinserts at the index the row had when deleted; add throws IndexOutOfBoundsException if
      // the list has since shrunk below that index.
      listAdapter.dataLogs.add(position, deletedSymptom);
      listAdapter.notifyItemInserted(position);
      listAdapter.notifyItemRangeChanged(position, listAdapter.dataLogs.size());
      // Cancels the pending sync before the record is taken off the deleted store and written
      // back.
      deleteAdapter.cancel();
      deleteAdapter.removeDeletedSymptom(deletedEntry.uid, deletedEntry.created_on);
      new SymptomLogDao().insertEntry(deletedEntry, true);
   }

   /**
    * Uses a fixed message with no time or name; only the Delete button acts, with the bind-time
    * position.
    */
   private static final void confirmDeleteMedication(LogListAdapter listAdapter, int position, View view) {
      new AlertDialog.Builder(listAdapter.activity)
         .setMessage(R.string.dialog_delete_med_entry)
         .setPositiveButton(
            R.string.dialog_delete, (dialog, which) -> deleteMedication(listAdapter, position, dialog, which)
         )
         .setNegativeButton(
            R.string.dialog_cancel, (dialog, which) -> onDeleteMedicationCancelled(dialog, which)
         )
         .show();
   }

   /**
    * Has no undo and does not call the data-changed listener; the record is marked deleted by the
    * row's secondaryTimestamp and a sync is requested with 3500.
    */
   private static final void deleteMedication(LogListAdapter listAdapter, int position, DialogInterface dialog, int which) {
      LogListAdapter.LogItem log = listAdapter.dataLogs.remove(position);
      listAdapter.notifyItemRemoved(position);
      listAdapter.notifyItemRangeChanged(position, listAdapter.dataLogs.size());
      // remove returns null only if the list held a null element; the row is already gone from the
      // screen at this point, and only the database work is skipped.
      if (log == null) {
         return;
      }
      MedLogAdapter medAdapter = new MedLogAdapter(listAdapter.activity);
      // The key is secondaryTimestamp, while onBindViewHolder looks the medication up by
      // timestamp.
      medAdapter.moveMedLogToDeleted(AppSettings.getUserId(), log.getSecondaryTimestamp());
      medAdapter.syncDeletedMedLogs(3500);
   }

   /**
    * Reuses the symptom delete message, with the stool-form label in place of a symptom name and
    * whenText as the time.
    */
   private static final void confirmDeletePoop(LogListAdapter listAdapter, String whenText, int position, LogItem log, View view) {
      String format = listAdapter.activity.getString(R.string.dialog_delete_symptom);
      String message = String.format(format, listAdapter.activity.getString(R.string.symptom_stool_form), whenText);
      new AlertDialog.Builder(listAdapter.activity)
         .setMessage(message)
         .setPositiveButton(R.string.dialog_delete, (dialog, which) -> deletePoop(listAdapter, position, log, dialog, which))
         .setNegativeButton(R.string.dialog_cancel, (dialog, which) -> onDeletePoopCancelled(dialog, which))
         .show();
   }

   /**
    * Follows the same steps as deleteSymptom, but keys the stored entry by the row's
    * secondaryTimestamp and does not call the data-changed listener.
    */
   private static final void deletePoop(LogListAdapter listAdapter, int position, LogItem log, DialogInterface dialog, int which) {
      LogItem deletedPoop = listAdapter.dataLogs.remove(position);
      listAdapter.selectedPosition = -1;
      listAdapter.notifyItemRemoved(position);
      listAdapter.notifyItemRangeChanged(position, listAdapter.dataLogs.size());
      SymptomLogDeleter deleteAdapter = new SymptomLogDeleter(listAdapter.activity);
      // Read before marking it deleted so the undo can reinsert this copy.
      SymptomLogEntry deletedEntry = new SymptomLogDao().getEntryByLoggedMs(AppSettings.getUserId(), log.getSecondaryTimestamp()).toSymptomLogEntry();
      deleteAdapter.moveSymptomToDeleted(AppSettings.getUserId(), log.getSecondaryTimestamp());
      deleteAdapter.syncDeletedSymptoms(3500);
      Snackbar snackBar = Snackbar.make(listAdapter.activity.findViewById(android.R.id.content), R.string.snackbar_delete_symptom, 3500);
      snackBar.setAction(R.string.snackbar_undo, v -> undoDeletePoop(listAdapter, position, deletedPoop, deletedEntry, deleteAdapter, v));
      snackBar.setActionTextColor(listAdapter.activity.getResources().getColor(R.color.alt_text_link, null));
      snackBar.show();
   }

   /**
    * Reverses deletePoop: the row returns to its old index, the pending sync is cancelled, the
    * deleted marker is removed and the stored entry is written back.
    */
   private static final void undoDeletePoop(
      LogListAdapter listAdapter, int position, LogItem deletedPoop, SymptomLogEntry deletedEntry, SymptomLogDeleter deleteAdapter, View view
   ) {
      listAdapter.dataLogs.add(position, deletedPoop);
      listAdapter.notifyItemInserted(position);
      listAdapter.notifyItemRangeChanged(position, listAdapter.dataLogs.size());
      deleteAdapter.cancel();
      deleteAdapter.removeDeletedSymptom(deletedEntry.uid, deletedEntry.created_on);
      new SymptomLogDao().insertEntry(deletedEntry, true);
   }

   /**
    * Uses a fixed message; only the Delete button acts, with the bind-time position.
    */
   private static final void confirmDeleteBreath(LogListAdapter listAdapter, int position, View view) {
      new AlertDialog.Builder(listAdapter.activity)
         .setMessage(R.string.dialog_delete_breath)
         .setPositiveButton(
            R.string.dialog_delete, (dialog, which) -> deleteBreath(listAdapter, position, dialog, which)
         )
         .setNegativeButton(
            R.string.dialog_cancel, (dialog, which) -> onDeleteBreathCancelled(dialog, which)
         )
         .show();
   }

   /**
    * Removes the row first, then looks up the breath Test by the row's timestamp.
    */
   private static final void deleteBreath(LogListAdapter listAdapter, int position, DialogInterface dialog, int which) {
      LogListAdapter.LogItem deletedBreathMeal = listAdapter.dataLogs.remove(position);
      Test test = listAdapter.breathTestRepo.findTest(
         AppSettings.getUserId(), deletedBreathMeal.getTimestamp()
      );
      listAdapter.selectedPosition = -1;
      listAdapter.notifyItemRemoved(position);
      listAdapter.notifyItemRangeChanged(position, listAdapter.dataLogs.size());
      // With no matching test the row stays off the list, but nothing is marked deleted and no
      // undo is offered.
      if (test == null) {
         return;
      }
      TestDeleter deleteAdapter = new TestDeleter(listAdapter.activity);
      deleteAdapter.markDeleted(test.uid, test.test_created_on);
      // Passes 0, unlike the 3500 used for symptoms, poops and medications; undo still calls
      // cancel on this deleter.
      deleteAdapter.syncDeletions(0);
      listAdapter.onDataChangedListener.onDataChanged();
      // LENGTH_LONG is the library's standard long duration, not the 3500 used elsewhere.
      Snackbar snackBar = Snackbar.make(
         listAdapter.activity.findViewById(android.R.id.content), R.string.snackbar_delete_breath, Snackbar.LENGTH_LONG
      );
      snackBar.setAction(
         R.string.snackbar_undo, v -> undoDeleteBreath(listAdapter, position, deletedBreathMeal, deleteAdapter, test, v)
      );
      snackBar.setActionTextColor(listAdapter.activity.getResources().getColor(R.color.alt_text_link, null));
      snackBar.show();
   }

   /**
    * Reinserts the row at its old index, cancels the pending deletion and hands the Test captured
    * before deletion back to the repository.
    */
   private static final void undoDeleteBreath(LogListAdapter listAdapter, int position, LogListAdapter.LogItem deletedBreathMeal, TestDeleter deleteAdapter, Test test, View view) {
      listAdapter.dataLogs.add(position, deletedBreathMeal);
      listAdapter.notifyItemInserted(position);
      listAdapter.notifyItemRangeChanged(position, listAdapter.dataLogs.size());
      deleteAdapter.cancel();
      listAdapter.breathTestRepo.restoreTest(test);
   }

   /**
    * Loads the meal and its contents by the log's created_on and uid, wraps them with the log in a
    * MealWrapper and shows the overview fragment through the activity under the given tag.
    */
   private static final void openMealOverview(LogListAdapter listAdapter, MealLog mealLog, View view) {
      Meal meal = listAdapter.mealRepo.getMealByCreatedOn(mealLog.created_on, mealLog.uid);
      ArrayList mealContents = new ArrayList<>(listAdapter.mealRepo.getMealContents(mealLog.created_on, mealLog.uid));
      MealWrapper wrapper = new MealWrapper(meal, mealLog, mealContents, false, true);
      MealOverviewFragment fragment = MealOverviewFragment.Companion.create(wrapper);
      listAdapter.activity.showFragment(fragment, "BreathTestScheduleFragment", true);
   }

   /**
    * Reinserts the row, cancels the deleter's pending work, then writes the captured meal log back
    * and asks the repository to upload every unsynced record.
    */
   private static final void undoDeleteMealLog(
      LogListAdapter listAdapter, int position, LogItem deletedLog, MealLogRepository deleteAdapter, MealLog log, View view
   ) {
      listAdapter.dataLogs.add(position, deletedLog);
      listAdapter.notifyItemInserted(position);
      listAdapter.notifyItemRangeChanged(position, listAdapter.dataLogs.size());
      deleteAdapter.cancel();
      // The delete has reached the server at once (delay 0): the restored log goes up again.
      listAdapter.mealRepo.insertMealLog(log, false);
      listAdapter.mealRepo.uploadAllUnsyncedData();
   }

   /**
    * Colours sleep scores with the scale reversed compared with getScoreColor: above 6 gives
    * resultLow, above 3 gives resultMed, otherwise resultHigh. For example 7 gives resultLow, 4
    * gives resultMed and 3 gives resultHigh, since 3 is not above 3.
    */
   private final void applyScoreColor(TextView view, float score) {
      int color;
      if (score > 6.0F) {
         color = ResourcesCompat.getColor(this.activity.getResources(), R.color.resultLow, null);
      } else if (score > 3.0F) {
         color = ResourcesCompat.getColor(this.activity.getResources(), R.color.resultMed, null);
      } else {
         color = ResourcesCompat.getColor(this.activity.getResources(), R.color.resultHigh, null);
      }
      view.setTextColor(color);
      // mutate gives this view's background its own drawable state, so the tint does not spread to
      // other views built from the same drawable resource.
      DrawableCompat.setTint(DrawableCompat.wrap(view.getBackground()).mutate(), color);
   }

   private final void setSymptomIcon(String symptomName, ImageView image, TextView imageText) {
      Drawable drawable;
      // Matches the label exactly and case-sensitively; any other spelling or an unknown symptom
      // falls to the default branch.
      switch (symptomName) {
         case "Heartburn":
            drawable = this.activity.getResources().getDrawable(R.drawable.heartburn_icon);
            break;
         case "Nausea":
            drawable = this.activity.getResources().getDrawable(R.drawable.nausea_icon);
            break;
         case "Constipation":
            drawable = this.activity.getResources().getDrawable(R.drawable.constipation_icon);
            break;
         case "Bloating":
            drawable = this.activity.getResources().getDrawable(R.drawable.bloating_icon);
            break;
         case "Diarrhea":
            drawable = this.activity.getResources().getDrawable(R.drawable.diarrhea_icon);
            break;
         case "Fatigue":
            drawable = this.activity.getResources().getDrawable(R.drawable.fatigue_icon);
            break;
         case "Abdominal Pain":
            drawable = this.activity.getResources().getDrawable(R.drawable.abdominal_pain_icon);
            break;
         case "Cramps":
            drawable = this.activity.getResources().getDrawable(R.drawable.cramps_icon);
            break;
         case "Flatulence":
            drawable = this.activity.getResources().getDrawable(R.drawable.flatulence_icon);
            break;
         default:
            drawable = null;
            break;
      }
      if (drawable != null) {
         image.setImageDrawable(drawable);
      } else {
         // Symptoms without their own icon show their first letter instead
         image.setVisibility(View.GONE);
         imageText.setVisibility(View.VISIBLE);
         // The label must be non-empty here, since charAt(0) throws on an empty string.
         imageText.setText(String.valueOf(symptomName.charAt(0)));
      }
   }

   /**
    * Finds the first meal row whose timestamp equals the log's logged_on, then removes it, marks
    * the log deleted, uploads the deletion, cancels the meal's follow-up notifications and offers
    * an undo; meal rows have no confirmation dialog before this.
    */
   public final void deleteMealLog(MealLog deletedMealLog) {
      Iterator<LogItem> iterator = this.dataLogs.iterator();
      int index;
      while (true) {
         if (!iterator.hasNext()) {
            index = -1;
            break;
         }
         LogItem logItem = iterator.next();
         // Meal rows carry the log's logged_on as their timestamp, which is also how
         // onBindViewHolder finds the log.
         if (logItem.getType() == LogListAdapter.ItemType.Meal && logItem.getTimestamp() == deletedMealLog.logged_on) {
            // LogItem does not override equals, so indexOf finds this same object by identity; the
            // search is a second pass over the list.
            index = this.dataLogs.indexOf(logItem);
            break;
         }
      }
      // When no row matches, nothing is removed and nothing is deleted from storage.
      if (index != -1) {
         LogItem deletedLog = this.dataLogs.remove(index);
         MealLog log = this.mealRepo.getMealLogByLoggedOn(deletedLog.getTimestamp(), AppSettings.getUserId());
         this.selectedPosition = -1;
         this.notifyItemRemoved(index);
         this.notifyItemRangeChanged(index, this.dataLogs.size());
         // If the stored log is gone the row still stays removed, but no deletion, notification
         // cancel or undo follows.
         if (log == null) {
            return;
         }
         MealLogRepository deleteAdapter = new MealLogRepository();
         deleteAdapter.deleteMealLog(log.uid, log.logged_on);
         deleteAdapter.uploadDeletedMeals(0);
         this.onDataChangedListener.onDataChanged();
         // Cancel the notifications scheduled for the three hours after the meal
         for (int hour = 1; hour < 4; hour++) {
            // Probes one, two and three hours after consumed_on: for a meal eaten at time T the
            // lookups are T+3,600,000, T+7,200,000 and T+10,800,000 milliseconds; -1 means no
            // notification is scheduled at that time.
            int notificationId = new NotificationAdapter().getIdAtTime(log.consumed_on + hour * 3600000L);
            if (notificationId != -1) {
               ScheduledNotification.dismiss(this.activity, notificationId);
            }
         }
         Snackbar snackBar = Snackbar.make(this.activity.findViewById(android.R.id.content), "Deleted meal log", Snackbar.LENGTH_LONG);
         // Only when the activity's flow state is 7, the state moves to 10, the fragment reloads
         // its list and the meal-log outro screen is started, all before the Snackbar is shown.
         if (this.activity.getFlowState() == 7) {
            this.activity.setFlowState(10);
            this.logListFragment.refreshLogs();
            // Writes back the value already stored, or false if the key was absent, so afterwards
            // the key always exists.
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.activity);
            prefs.edit()
               .putBoolean("tutorial flow boolean", prefs.getBoolean("tutorial flow boolean", false))
               .apply();
            Intent intent = new Intent(this.activity, TutorialOutroActivity.class);
            intent.putExtra("ARG_TUTORIAL_SCREEN_TYPE", TutorialOutroActivity.OutroScreen.MealLogOutro.name());
            this.activity.startActivity(intent);
         }
         // index is reassigned inside the loop, so it is not effectively final; this copy is what
         // the lambda may capture.
         final int position = index;
         snackBar.setAction("UNDO", v -> undoDeleteMealLog(this, position, deletedLog, deleteAdapter, log, v));
         snackBar.setActionTextColor(this.activity.getResources().getColor(R.color.alt_text_link, null));
         snackBar.show();
      }
   }

   @Override
   public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
      // Each branch reads from this one LogItem; which fields hold data depends on the constructor
      // that built it.
      LogListAdapter.LogItem item = this.dataLogs.get(position);
      if (holder instanceof LogListAdapter.BreathViewHolder) {
         LogListAdapter.BreathViewHolder breathHolder = (LogListAdapter.BreathViewHolder)holder;
         float breathScore = item.getBreathScore();
         float hydrogenScore = item.getHydrogenScore();
         float methaneScore = item.getMethaneScore();
         long timestamp = item.getTimestamp();
         // A methane score of -2 hides the bar; INVISIBLE keeps its space so rows stay
         // aligned.
         if (methaneScore == -2.0F) {
            breathHolder.getProgressBar().setVisibility(View.INVISIBLE);
         } else {
            // The secondary bar shows the whole breath score and the primary bar the methane share
            // of it; for example breath 60, hydrogen 30, methane 10 gives secondary 60 and
            // progress 10 / 40 × 60 = 15. A zero total gives progress 0 rather than dividing by
            // zero.
            int secondary = (int)breathScore;
            float total = methaneScore + hydrogenScore;
            int barProgress = total > 0.0F ? (int)(methaneScore / total * secondary) : 0;
            breathHolder.getProgressBar().setProgress(barProgress);
            breathHolder.getProgressBar().setSecondaryProgress(secondary);
         }

         if (this.showTimes) {
            breathHolder.getCancelButton().setVisibility(View.VISIBLE);
         } else {
            breathHolder.getCancelButton().setVisibility(View.GONE);
         }

         SimpleDateFormat dfTime;
         // Follows the device's 24-hour setting; Locale.US fixes the AM/PM markers.
         if (DateFormat.is24HourFormat(this.activity)) {
            dfTime = new SimpleDateFormat("HH:mm", Locale.US);
         } else {
            dfTime = new SimpleDateFormat("h:mm aa", Locale.US);
         }

         String time = dfTime.format(new Date(timestamp));
         String level;
         // Scores run on a 0–100 scale with cut-offs 34 and 67; only NaN fails all three tests,
         // giving an empty level and leaving the text colour unchanged.
         if ((double)breathScore < 34.0) {
            breathHolder.getScoreText().setTextColor(this.activity.getResources().getColor(R.color.resultLow, null));
            level = "- Low";
         } else if ((double)breathScore < 67.0) {
            breathHolder.getScoreText().setTextColor(this.activity.getResources().getColor(R.color.resultMed, null));
            level = "- Medium";
         } else if ((double)breathScore >= 67.0) {
            breathHolder.getScoreText().setTextColor(this.activity.getResources().getColor(R.color.resultHigh, null));
            level = "- High";
         } else {
            level = "";
         }

         // Shows the score divided by ten with one decimal: 72 becomes "7.2 - High"; the default
         // locale decides the decimal separator.
         String scoreText = String.format("%.1f %s", breathScore / 10.0F, level);
         breathHolder.getScoreText().setText(scoreText);
         breathHolder.getTimeText().setText(time);
         // Captured at bind time, so it reflects the selection as of this bind.
         boolean isSelected = this.selectedPosition == position;
         breathHolder.getRowContainer().setOnClickListener(v -> onBreathRowSelected(this, isSelected, position, v));
         // Tapping the row opens the explanation screen with this item's scores and timestamp.
         breathHolder
            .getRowContainer()
            .setOnClickListener(v -> openBreathExplanation(this, hydrogenScore, methaneScore, breathScore, timestamp, v));
         breathHolder
            .getCancelButton()
            .setOnClickListener(v -> confirmDeleteBreath(this, position, v));
      } else if (holder instanceof LogListAdapter.MealViewHolder) {
         // Both lookups must succeed; otherwise the method returns without writing anything to the
         // holder.
         MealLog mealLog = this.mealRepo.getMealLogByLoggedOn(item.getTimestamp(), AppSettings.getUserId());
         if (mealLog == null) {
            return;
         }
         Meal meal = this.mealRepo.getMealByCreatedOn(mealLog.created_on, mealLog.uid);
         if (meal == null) {
            return;
         }
         // A stored value of 0 is replaced by the adjusted FODMAP figure computed for this log;
         // the value is set on the loaded Meal object and no save call follows here.
         if (meal.p_points == 0) {
            meal.p_points = (int) new FodmapCalculator().loadMeal(mealLog.logged_on, mealLog.uid).getFodmapAdjusted();
         }

         String time;
         if (DateFormat.is24HourFormat(this.activity)) {
            time = AppUtils.formatTime24Hour(mealLog.consumed_on);
         } else {
            time = AppUtils.formatTime12Hour(mealLog.consumed_on);
         }

         LogListAdapter.MealViewHolder mealHolder = (LogListAdapter.MealViewHolder)holder;
         if (this.showTimes) {
            mealHolder.getCancelButton().setVisibility(View.VISIBLE);
         } else {
            mealHolder.getCancelButton().setVisibility(View.GONE);
         }

         mealHolder.getLabelText().setText(meal.getSuggestionLabel());
         // Points are shown as a percentage, for example 40 becomes "40%".
         mealHolder.getPointsText().setText(meal.p_points + "%");
         mealHolder.getTimeText().setText(time);
         if (this.hidePoints) {
            mealHolder.getPointsText().setVisibility(View.GONE);
         }

         // Flow states 1 and 7 also hide the points text.
         if (this.activity.getFlowState() == 1 || this.activity.getFlowState() == 7) {
            mealHolder.getPointsText().setVisibility(View.GONE);
         }

         mealHolder
            .getRowContainer()
            .setOnClickListener(v -> openMealOverview(this, mealLog, v));
         // Goes straight to deleteMealLog, with no confirmation dialog.
         mealHolder
            .getCancelButton()
            .setOnClickListener(v -> onMealCancelClicked(this, mealLog, v));
      } else if (holder instanceof LogListAdapter.SymptomViewHolder) {
         String time;
         if (DateFormat.is24HourFormat(this.activity)) {
            // Symptom, medication, stool and stress rows show their secondaryTimestamp as the
            // time.
            time = AppUtils.formatTime24Hour(item.getSecondaryTimestamp());
         } else {
            time = AppUtils.formatTime12Hour(item.getSecondaryTimestamp());
         }

         LogListAdapter.SymptomViewHolder symptomHolder = (LogListAdapter.SymptomViewHolder)holder;
         if (this.showTimes) {
            symptomHolder.getCancelButton().setVisibility(View.VISIBLE);
         } else {
            symptomHolder.getCancelButton().setVisibility(View.GONE);
         }

         symptomHolder.getLabelText().setText(item.getSymptom().label);
         symptomHolder.getPointsText().setText(String.valueOf(item.getSymptom().value));
         // Uses getScoreColor's cut-offs of 3.3 and 6.7.
         symptomHolder.getPointsText().setTextColor(this.getScoreColor(item.getSymptom().value));
         symptomHolder.getTimeText().setText(time);
         String label = item.getSymptom().label;
         this.setSymptomIcon(label, symptomHolder.getImage(), symptomHolder.getImageText());
         symptomHolder
            .getCancelButton()
            .setOnClickListener(v -> confirmDeleteSymptom(this, item, time, position, v));
      } else if (holder instanceof LogListAdapter.MedicationViewHolder) {
         // Medications are looked up by the row's timestamp; a missing one leaves the holder
         // untouched.
         Medication medication = this.medicationRepo.getMedication(item.getTimestamp());
         if (medication == null) {
            return;
         }
         String time;
         if (DateFormat.is24HourFormat(this.activity)) {
            time = AppUtils.formatTime24Hour(item.getSecondaryTimestamp());
         } else {
            time = AppUtils.formatTime12Hour(item.getSecondaryTimestamp());
         }

         LogListAdapter.MedicationViewHolder medicationHolder = (LogListAdapter.MedicationViewHolder)holder;
         if (this.showTimes) {
            medicationHolder.getCancelButton().setVisibility(View.VISIBLE);
         } else {
            medicationHolder.getCancelButton().setVisibility(View.GONE);
         }

         medicationHolder.getLabelText().setText(medication.getTrade_name());
         medicationHolder.getTimeText().setText(time);
         // Shows the trade name's first letter as the avatar, so the name must be non-empty.
         medicationHolder.getImageText().setText(String.valueOf(medication.getTrade_name().charAt(0)));
         medicationHolder
            .getImageBackground()
            .setBackgroundTintList(this.activity.getResources().getColorStateList(R.color.medicationPrimary, null));
         medicationHolder.getCancelButton().setOnClickListener(v -> confirmDeleteMedication(this, position, v));
      } else if (holder instanceof LogListAdapter.PoopViewHolder) {
         // Note rows also get a PoopViewHolder, so only rows of type Poop get a delete handler.
         boolean isDeletablePoop = item.getType() == LogListAdapter.ItemType.Poop;
         String time;
         if (DateFormat.is24HourFormat(this.activity)) {
            time = AppUtils.formatTime24Hour(item.getSecondaryTimestamp());
         } else {
            time = AppUtils.formatTime12Hour(item.getSecondaryTimestamp());
         }

         LogListAdapter.PoopViewHolder poopHolder = (LogListAdapter.PoopViewHolder)holder;
         if (this.showTimes) {
            poopHolder.getCancelButton().setVisibility(View.VISIBLE);
         } else {
            poopHolder.getCancelButton().setVisibility(View.GONE);
         }

         // Stool rows turn their value into stool-form text; Note rows show their text field.
         poopHolder.getLabelText().setText(
            item.getType().getCode() == LogListAdapter.ItemType.Poop.getCode()
               ? Symptom.simplifiedStoolFormScoreToText(item.getValue())
               : item.getText()
         );
         poopHolder.getTimeText().setText(time);
         if (isDeletablePoop) {
            poopHolder
               .getCancelButton()
               .setOnClickListener(v -> confirmDeletePoop(this, time, position, item, v));
         }
      } else if (holder instanceof LogListAdapter.StressViewHolder) {
         String time;
         if (DateFormat.is24HourFormat(this.activity)) {
            time = AppUtils.formatTime24Hour(item.getSecondaryTimestamp());
         } else {
            time = AppUtils.formatTime12Hour(item.getSecondaryTimestamp());
         }

         LogListAdapter.StressViewHolder stressHolder = (LogListAdapter.StressViewHolder)holder;
         if (this.showTimes) {
            stressHolder.getCancelButton().setVisibility(View.VISIBLE);
         } else {
            stressHolder.getCancelButton().setVisibility(View.GONE);
         }

         // Stress rows show the raw value and its text label; no delete handler is set for them.
         stressHolder.getPointsText().setText(String.valueOf(item.getValue()));
         stressHolder.getTimeText().setText(time);
         stressHolder.getLabelText().setText(StressScore.stressScoreToText(item.getValue()));
      } else if (holder instanceof LogListAdapter.SleepViewHolder) {
         LogListAdapter.SleepViewHolder sleepHolder = (LogListAdapter.SleepViewHolder)holder;
         if (this.showTimes) {
            sleepHolder.getCancelButton().setVisibility(View.VISIBLE);
         } else {
            sleepHolder.getCancelButton().setVisibility(View.GONE);
         }

         // Sleep rows have no time text; the score is coloured by applyScoreColor's reversed
         // scale.
         sleepHolder.getScoreText().setText(String.valueOf(item.getValue()));
         this.applyScoreColor(sleepHolder.getScoreText(), item.getValue());
         sleepHolder.getLabelText().setText(SleepScore.sleepScoreToText(item.getValue()));
      }
   }

   @Override
   public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      LayoutInflater inflater = LayoutInflater.from(parent.getContext());
      if (viewType == LogListAdapter.ItemType.Breath.getCode()) {
         View view = inflater.inflate(R.layout.item_breath, parent, false);
         return new LogListAdapter.BreathViewHolder(view);
      } else if (viewType == LogListAdapter.ItemType.Meal.getCode()) {
         View view = inflater.inflate(R.layout.item_log_list_label_score, parent, false);
         return new LogListAdapter.MealViewHolder(view);
      } else if (viewType == LogListAdapter.ItemType.Symptom.getCode()) {
         View view = inflater.inflate(R.layout.item_log_list_label_score, parent, false);
         return new LogListAdapter.SymptomViewHolder(view);
      } else if (viewType == LogListAdapter.ItemType.Poop.getCode()) {
         View view = inflater.inflate(R.layout.item_log_list_label_score, parent, false);
         return new LogListAdapter.PoopViewHolder(view);
      } else if (viewType == LogListAdapter.ItemType.Note.getCode()) {
         View view = inflater.inflate(R.layout.item_log_list_label_score, parent, false);
         return new LogListAdapter.PoopViewHolder(view);
      } else if (viewType == LogListAdapter.ItemType.Medication.getCode()) {
         View view = inflater.inflate(R.layout.item_log_list_label_score, parent, false);
         return new LogListAdapter.MedicationViewHolder(view);
      } else if (viewType == LogListAdapter.ItemType.Sleep.getCode()) {
         View view = inflater.inflate(R.layout.item_log_list_sleep, parent, false);
         return new LogListAdapter.SleepViewHolder(view);
      } else if (viewType == LogListAdapter.ItemType.Stress.getCode()) {
         View view = inflater.inflate(R.layout.item_log_list_label_score, parent, false);
         return new LogListAdapter.StressViewHolder(view);
      } else {
         View view = inflater.inflate(R.layout.item_log_list_label_score, parent, false);
         return new LogListAdapter.StressViewHolder(view);
      }
   }

   /**
    * Cancel needs no action here: AlertDialog dismisses itself after a button click.
    */
   private static final void onDeleteSymptomCancelled(DialogInterface dialog, int which) {
   }

   private static final void onDeleteMedicationCancelled(DialogInterface dialog, int which) {
   }

   private static final void onDeletePoopCancelled(DialogInterface dialog, int which) {
   }

   private static final void onDeleteBreathCancelled(DialogInterface dialog, int which) {
   }

   private static final void onMealCancelClicked(LogListAdapter listAdapter, MealLog mealLog, View view) {
      listAdapter.deleteMealLog(mealLog);
   }

   /**
    * Stores the caller's list itself, without a copy or a change notification, so the list must
    * allow add and remove, and deletes and undos change the caller's list too.
    */
   public final void setDataLogs(List<LogListAdapter.LogItem> dataLogs) {
      this.dataLogs = dataLogs;
   }

   /**
    * Must be set before any symptom, breath or meal delete, since those call it without a null
    * check.
    */
   public final void setDataChangedListener(LogListAdapter.OnDataChangedListener listener) {
      this.onDataChangedListener = listener;
   }

   @Override
   public int getItemCount() {
      return this.dataLogs.size();
   }

   @Override
   public int getItemViewType(int position) {
      // The ItemType code is the view type that onCreateViewHolder switches on.
      return this.dataLogs.get(position).getType().getCode();
   }

   /**
    * One row of any kind; which fields hold data depends on the constructor used. timestamp is the
    * key for breath tests, meal logs and medication lookups; secondaryTimestamp is the time shown
    * on most rows and the key for symptom, stool and medication deletes.
    */
   public static final class LogItem {
      private float breathScore;
      private float hydrogenScore;
      private float methaneScore;
      private long timestamp;
      private long secondaryTimestamp;
      private Symptom symptom;
      private String text;
      private float value;
      private LogListAdapter.ItemType type;

      /**
       * Breath rows use one time for both timestamps.
       */
      public LogItem(long timestamp, float breathScore, float hydrogenScore, float methaneScore) {
         this.timestamp = timestamp;
         this.secondaryTimestamp = timestamp;
         this.type = LogListAdapter.ItemType.Breath;
         this.breathScore = breathScore;
         this.hydrogenScore = hydrogenScore;
         this.methaneScore = methaneScore;
      }

      /**
       * A typed row with no payload; breathScore is set to -1.
       */
      public LogItem(long timestamp, long secondaryTimestamp, LogListAdapter.ItemType type) {
         this.timestamp = timestamp;
         this.secondaryTimestamp = secondaryTimestamp;
         this.type = type;
         this.breathScore = -1.0F;
      }

      /**
       * Text rows, such as notes, whose label shows this text.
       */
      public LogItem(long timestamp, long secondaryTimestamp, String text, LogListAdapter.ItemType type) {
         this.timestamp = timestamp;
         this.secondaryTimestamp = secondaryTimestamp;
         this.text = text;
         this.type = type;
      }

      /**
       * Symptom rows; label, value and icon come from the Symptom.
       */
      public LogItem(long timestamp, long secondaryTimestamp, Symptom symptom, LogListAdapter.ItemType type) {
         this.timestamp = timestamp;
         this.secondaryTimestamp = secondaryTimestamp;
         this.type = type;
         this.symptom = symptom;
      }

      /**
       * Valued rows, such as stool, sleep or stress scores; breathScore is set to -1.
       */
      public LogItem(long timestamp, long secondaryTimestamp, float value, LogListAdapter.ItemType type) {
         this.timestamp = timestamp;
         this.secondaryTimestamp = secondaryTimestamp;
         this.value = value;
         this.type = type;
         this.breathScore = -1.0F;
      }

      public final float getBreathScore() {
         return this.breathScore;
      }

      public final float getMethaneScore() {
         return this.methaneScore;
      }

      public final float getHydrogenScore() {
         return this.hydrogenScore;
      }

      public final long getTimestamp() {
         return this.timestamp;
      }

      public final long getSecondaryTimestamp() {
         return this.secondaryTimestamp;
      }

      public final Symptom getSymptom() {
         return this.symptom;
      }

      public final String getText() {
         return this.text;
      }

      public final LogListAdapter.ItemType getType() {
         return this.type;
      }

      public final float getValue() {
         return this.value;
      }
   }

   /**
    * Invoked after symptom, breath and meal deletes, not after their undos.
    */
   public interface OnDataChangedListener {
      void onDataChanged();
   }

   /**
    * Each code is returned as a RecyclerView view type, so codes must stay distinct.
    */
   public enum ItemType {
      Breath(0),
      Meal(1),
      Symptom(2),
      Sleep(3),
      Poop(4),
      Stress(5),
      Medication(6),
      PeriodTracking(7),
      Note(8);

      private final int code;

      private ItemType(int code) {
         this.code = code;
      }

      public final int getCode() {
         return this.code;
      }
   }

   /**
    * Looks its views up once per holder; recycled holders keep these references.
    */
   public final class BreathViewHolder extends RecyclerView.ViewHolder {
      private TextView scoreText;
      private ProgressBar progressBar;
      private TextView timeText;
      private ImageView cancelButton;
      private ConstraintLayout rowContainer;

      public BreathViewHolder(View itemView) {
         super(itemView);
         this.scoreText = (TextView) itemView.findViewById(R.id.breath_list_f_score_text);
         this.progressBar = (ProgressBar) itemView.findViewById(R.id.pb_f_score_breakdown_list);
         this.timeText = (TextView) itemView.findViewById(R.id.breath_list_time_text);
         this.rowContainer = (ConstraintLayout) itemView.findViewById(R.id.breath_row_container);
         this.cancelButton = (ImageView) itemView.findViewById(R.id.cancel_button);
      }

      public final TextView getScoreText() {
         return this.scoreText;
      }

      public final ProgressBar getProgressBar() {
         return this.progressBar;
      }

      public final TextView getTimeText() {
         return this.timeText;
      }

      public final ImageView getCancelButton() {
         return this.cancelButton;
      }

      public final ConstraintLayout getRowContainer() {
         return this.rowContainer;
      }
   }

   public final class MealViewHolder extends RecyclerView.ViewHolder {
      private TextView labelText;
      private TextView pointsText;
      private ImageView cancelButton;
      private TextView timeText;
      private View rowContainer;

      /**
       * cancel_button, row_container and the log_* ids are shared with the other label-score
       * holders built from the same layout.
       */
      public MealViewHolder(View itemView) {
         super(itemView);
         this.labelText = (TextView) itemView.findViewById(R.id.log_label_text);
         this.pointsText = (TextView) itemView.findViewById(R.id.log_points_text);
         this.timeText = (TextView) itemView.findViewById(R.id.log_details_time);
         this.rowContainer = itemView.findViewById(R.id.row_container);
         this.cancelButton = (ImageView) itemView.findViewById(R.id.cancel_button);
      }

      public final ImageView getCancelButton() {
         return this.cancelButton;
      }

      public final TextView getTimeText() {
         return this.timeText;
      }

      public final TextView getLabelText() {
         return this.labelText;
      }

      public final TextView getPointsText() {
         return this.pointsText;
      }

      public final View getRowContainer() {
         return this.rowContainer;
      }
   }

   /**
    * Hides the points text and shows the letter avatar once at creation, so bind only fills the
    * text and tint.
    */
   public final class MedicationViewHolder extends RecyclerView.ViewHolder {
      private TextView labelText;
      private TextView timeText;
      private ImageView cancelButton;
      private View rowContainer;
      private TextView pointsText;
      private TextView imageText;
      private View imageBackground;

      public MedicationViewHolder(View itemView) {
         super(itemView);
         this.timeText = (TextView) itemView.findViewById(R.id.log_details_time);
         this.labelText = (TextView) itemView.findViewById(R.id.log_label_text);
         this.pointsText = (TextView) itemView.findViewById(R.id.log_points_text);
         this.pointsText.setVisibility(View.GONE);
         this.rowContainer = itemView.findViewById(R.id.row_container);
         this.cancelButton = (ImageView) itemView.findViewById(R.id.cancel_button);
         this.imageBackground = itemView.findViewById(R.id.log_image_background);
         this.imageText = (TextView) itemView.findViewById(R.id.log_image_text);
         this.imageBackground.setVisibility(View.VISIBLE);
         this.imageText.setVisibility(View.VISIBLE);
      }

      public final ImageView getCancelButton() {
         return this.cancelButton;
      }

      public final TextView getTimeText() {
         return this.timeText;
      }

      public final View getImageBackground() {
         return this.imageBackground;
      }

      public final TextView getImageText() {
         return this.imageText;
      }

      public final TextView getLabelText() {
         return this.labelText;
      }
   }

   /**
    * Shared by stool and note rows; the points text is hidden once at creation.
    */
   public final class PoopViewHolder extends RecyclerView.ViewHolder {
      private TextView labelText;
      private TextView timeText;
      private ImageView cancelButton;
      private TextView pointsText;
      private View rowContainer;

      public PoopViewHolder(View itemView) {
         super(itemView);
         this.timeText = (TextView) itemView.findViewById(R.id.log_details_time);
         this.labelText = (TextView) itemView.findViewById(R.id.log_label_text);
         this.pointsText = (TextView) itemView.findViewById(R.id.log_points_text);
         this.pointsText.setVisibility(View.GONE);
         this.rowContainer = itemView.findViewById(R.id.row_container);
         this.cancelButton = (ImageView) itemView.findViewById(R.id.cancel_button);
      }

      public final ImageView getCancelButton() {
         return this.cancelButton;
      }

      public final TextView getTimeText() {
         return this.timeText;
      }

      public final TextView getLabelText() {
         return this.labelText;
      }
   }

   /**
    * Built on item_log_list_sleep, which supplies the score view; this holder has no time view.
    */
   public final class SleepViewHolder extends RecyclerView.ViewHolder {
      private TextView scoreText;
      private TextView labelText;
      private ImageView cancelButton;
      private View rowContainer;

      public SleepViewHolder(View itemView) {
         super(itemView);
         this.scoreText = (TextView) itemView.findViewById(R.id.log_details_score);
         this.labelText = (TextView) itemView.findViewById(R.id.log_label_text);
         this.rowContainer = itemView.findViewById(R.id.row_container);
         this.cancelButton = (ImageView) itemView.findViewById(R.id.cancel_button);
      }

      public final ImageView getCancelButton() {
         return this.cancelButton;
      }

      public final TextView getScoreText() {
         return this.scoreText;
      }

      public final TextView getLabelText() {
         return this.labelText;
      }
   }

   /**
    * Also serves any view type without a dedicated holder.
    */
   public final class StressViewHolder extends RecyclerView.ViewHolder {
      private TextView labelText;
      private TextView timeText;
      private ImageView cancelButton;
      private TextView pointsText;
      private View rowContainer;

      public StressViewHolder(View itemView) {
         super(itemView);
         this.timeText = (TextView) itemView.findViewById(R.id.log_details_time);
         this.labelText = (TextView) itemView.findViewById(R.id.log_label_text);
         this.pointsText = (TextView) itemView.findViewById(R.id.log_points_text);
         this.rowContainer = itemView.findViewById(R.id.row_container);
         this.cancelButton = (ImageView) itemView.findViewById(R.id.cancel_button);
      }

      public final ImageView getCancelButton() {
         return this.cancelButton;
      }

      public final TextView getTimeText() {
         return this.timeText;
      }

      public final TextView getLabelText() {
         return this.labelText;
      }

      public final TextView getPointsText() {
         return this.pointsText;
      }
   }

   /**
    * Makes the icon and its background visible at creation; setSymptomIcon may later swap the icon
    * for a letter.
    */
   public final class SymptomViewHolder extends RecyclerView.ViewHolder {
      private TextView labelText;
      private TextView timeText;
      private ImageView cancelButton;
      private ImageView image;
      private TextView pointsText;
      private TextView imageText;
      private View imageBackground;
      private View rowContainer;

      public SymptomViewHolder(View itemView) {
         super(itemView);
         this.labelText = (TextView) itemView.findViewById(R.id.log_label_text);
         this.pointsText = (TextView) itemView.findViewById(R.id.log_points_text);
         this.timeText = (TextView) itemView.findViewById(R.id.log_details_time);
         this.rowContainer = itemView.findViewById(R.id.row_container);
         this.cancelButton = (ImageView) itemView.findViewById(R.id.cancel_button);
         this.imageBackground = itemView.findViewById(R.id.log_image_background);
         this.image = (ImageView) itemView.findViewById(R.id.log_image);
         this.imageText = (TextView) itemView.findViewById(R.id.log_image_text);
         this.imageBackground.setVisibility(View.VISIBLE);
         this.image.setVisibility(View.VISIBLE);
      }

      public final ImageView getCancelButton() {
         return this.cancelButton;
      }

      public final TextView getTimeText() {
         return this.timeText;
      }

      public final ImageView getImage() {
         return this.image;
      }

      public final TextView getLabelText() {
         return this.labelText;
      }

      public final TextView getPointsText() {
         return this.pointsText;
      }

      public final TextView getImageText() {
         return this.imageText;
      }
   }

   /**
    * Holds only the device-generation lookup, so it needs no adapter instance.
    */
   public static final class Companion {
      private Companion() {
      }

      /**
       * Resolves the generation in order: an enabled test tool with setting 2 gives true and 1
       * gives false, while any other non-default value falls through; next, a paired device with
       * device_gen_id above 0 decides; otherwise the stored flag is used, defaulting to false.
       */
      public final boolean isGen2Device() {
         // Uses the application context, so the lookup needs no activity.
         SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(CustomApplication.getAppContext());
         DeviceTable deviceTable = new DeviceTable();
         // An id of -1 is used when none is stored; the result may be null, which the later check
         // handles.
         Device pairedDevice = deviceTable.getDevice(prefs.getInt("BLE device ID", -1));
         // The test tool can force a device generation
         if (AppSettings.isTestToolEnabled() && prefs.getInt("Test Tool Device Generation", -1) != -1) {
            if (prefs.getInt("Test Tool Device Generation", -1) == 2) {
               return true;
            }

            if (prefs.getInt("Test Tool Device Generation", -1) == 1) {
               return false;
            }
         }

         if (pairedDevice != null && pairedDevice.device_gen_id > 0) {
            return pairedDevice.isGen2();
         } else {
            return prefs.getBoolean("BLE device is gen 2", false);
         }
      }
   }
}
