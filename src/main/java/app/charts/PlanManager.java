/*
 * Tracks a user's plan through three stages, baseline, reset and discovery, stored as one
 * PlanState plus dated PlanProgress rows, and summarizes and scores each stage from meal logs,
 * breath tests, symptoms and food challenge results. A static snapshot, current, is rebuilt by
 * reloadProgram from the latest state and its rows sorted by active_on, and most methods start
 * from it. Progress counts 1–7, 8–14 and 15 upward map to the stages. updatePlanActive appends the
 * next count, holding at 7 and 14 until startReset or startDiscovery insert 8 or 15. Writers
 * persist through PlanRepository, upload, and several then reload.
 */
package app.charts;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.prirovo.pressdemo.AppSettings;
import com.prirovo.pressdemo.AppUtils;
import com.prirovo.pressdemo.CustomApplication;
import com.prirovo.pressdemo.DataTypes.MealLog;
import com.prirovo.pressdemo.DataTypes.PlanProgress;
import com.prirovo.pressdemo.DataTypes.PlanState;
import com.prirovo.pressdemo.DataTypes.Symptom;
import com.prirovo.pressdemo.DataTypes.Test;

import app.database.BreathLogRepo;
import app.database.ChallengeResultStore;
import app.database.MealDao;
import app.database.PlanRepository;
import app.database.SymptomLogDao;
import app.fragments.ResourceMappings;
import app.notification.NotificationScheduler;

import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.Unit;

import kotlin.collections.CollectionsKt;
import kotlin.collections.LongIterator;
import kotlin.collections.MapsKt;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.TimeUnit;

import kotlin.NoWhenBranchMatchedException;

import kotlin.jvm.internal.Intrinsics;

import kotlin.ranges.RangesKt;

/**
 * Singleton: the private constructor and the static instance mean every caller shares the one
 * static current field.
 */
public final class PlanManager {
   /**
    * Latest plan and its sorted progress rows, or null when no plan state exists. Only
    * reloadProgram replaces it, but the PlanState and PlanProgress objects inside are mutated in
    * place by pause, completeProgram, updatePlanActive and the start methods before being written
    * back.
    */
   private static PlanManager.ProgramDetails current;
   public static final PlanManager instance = new PlanManager();

   static {
      // Runs on class load, after instance is assigned, because reloadProgram calls back through
      // instance; the first use of PlanManager therefore reads the plan repository.
      instance.reloadProgram();
   }

   /**
    * Only a paused state is written: it is flipped to active, stamped with the change time, saved
    * and uploaded. An unpaused state causes no repository call. updateProgress is passed to
    * updatePlanState unchanged.
    */
   private final void resumeIfPaused(PlanState state, boolean updateProgress) {
      if(state.is_paused) {
         state.is_paused = false;
         state.state_changed_on = System.currentTimeMillis();
         (new PlanRepository()).updatePlanState(state, updateProgress);
         (new PlanRepository()).uploadPendingUpdates();
      }

   }

   /**
    * Builds one entry per calendar day spanned by planDays, in ascending order, each holding that
    * day's symptoms from SymptomLogDao. planDays must not be empty: the min and max scans throw
    * NoSuchElementException on an empty list.
    */
   private final Map<Long, LinkedHashMap<Long, Symptom>> groupSymptomsByDay(List<? extends PlanProgress> planDays) {
      SymptomLogDao symptomDao = new SymptomLogDao();
      int userId = AppSettings.getUserId();
      Iterator<? extends PlanProgress> startIterator = planDays.iterator();
      if(!startIterator.hasNext()) {
         throw new NoSuchElementException();
      }
      long startDay = startIterator.next().active_on;
      while(startIterator.hasNext()) {
         long activeOn = startIterator.next().active_on;
         if(startDay > activeOn) {
            startDay = activeOn;
         }
      }
      Iterator<? extends PlanProgress> endIterator = planDays.iterator();
      if(!endIterator.hasNext()) {
         throw new NoSuchElementException();
      }
      long endDay = endIterator.next().active_on;
      while(endIterator.hasNext()) {
         long activeOn = endIterator.next().active_on;
         if(endDay < activeOn) {
            endDay = activeOn;
         }
      }
      // One entry per day from the first to the last plan day
      Iterable dayRange = RangesKt.step(RangesKt.until(startDay, AppUtils.startOfDay(endDay) + 86400000L), 86400000L);
      // The range starts at the raw earliest active_on, not its start of day, and stops before the
      // midnight after the latest day, so every key keeps the first row's time of day. Example:
      // rows at day1 10:00 and day3 08:00 give keys day1 10:00, day2 10:00 and day3 10:00, the
      // next step being past day4 00:00.
      ArrayList days = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(dayRange, 10));
      Iterator dayRangeIterator = dayRange.iterator();

      while(dayRangeIterator.hasNext()) {
         days.add(((LongIterator)dayRangeIterator).nextLong());
      }

      Map<Long, LinkedHashMap<Long, Symptom>> symptomsByDay = new LinkedHashMap<>();
      Iterator daysIterator = days.iterator();

      while(daysIterator.hasNext()) {
         long day = ((Number)daysIterator.next()).longValue();
         // The query bound is normalized to the start of the day so it covers exactly that
         // calendar day, while the map key keeps the unnormalized value.
         long dayStart = AppUtils.startOfDay(day);
         LinkedHashMap<Long, Symptom> daySymptoms = symptomDao.getSymptoms(userId, dayStart, dayStart + 86400000L, true);
         Intrinsics.checkNotNullExpressionValue(daySymptoms, "mealLogs");
         symptomsByDay.put(day, daySymptoms);
      }

      return symptomsByDay;
   }

   /**
    * Schedules the first Discovery day for tomorrow and closes the row that is last in current;
    * with no plan loaded it only logs a warning and writes nothing.
    */
   public final void startDiscovery() {
      Log.d("PlanManager", "Starting Discovery stage");
      PlanManager.ProgramDetails details = current;
      PlanProgress latestBaseline = null;
      Object result = null;
      if(details != null) {
         long now = System.currentTimeMillis();
         Log.d("PlanManager", "Creating Progress 15 (Discovery Day 1) for tomorrow");
         PlanRepository repo = new PlanRepository();
         // Progress 15 with the DISCOVERY stage index 2, day 1 and completion 0, active exactly 24
         // hours from now; the shared started_on ties it to the current plan.
         repo.insertPlanProgress(new PlanProgress(AppSettings.getUserId(), details.getPlanState().started_on, 86400000L + now, 15, PlanManager.Stage.DISCOVERY.getStageIndex(), 1, 0.0F), false);
         repo.uploadPendingInsertsQuietly();
         // current has not been reloaded since the insert, so lastOrNull still yields the row that
         // was last before progress 15, and that row is marked fully complete.
         PlanManager.ProgramDetails latestDetails = current;
         if(latestDetails != null) {
            List<PlanProgress> progresses = latestDetails.getPlanProgress();
            if(progresses != null) {
               latestBaseline = CollectionsKt.lastOrNull(progresses);
               result = latestBaseline;
            }
         }

         // result is only non-null here if a last progress row exists; the assignment below then
         // sets it unconditionally, so the reload always runs once a plan exists.
         if(result != null) {
            latestBaseline.perc_comp = 1.0F;
            repo.updatePlanProgress(latestBaseline, false);
         }

         result = Unit.INSTANCE;
      }

      if(result == null) {
         Log.w("PlanManager", "No ongoing plan to start discovery");
         return;
      }

      // Rebuilds current so the tomorrow-dated row joins the snapshot; as the row with the
      // greatest active_on, unless a later one exists, it sets the latest progress to 15.
      this.reloadProgram();
   }

   /**
    * Idempotent: returns the ongoing program rather than creating a second plan state.
    */
   public final PlanManager.ProgramDetails startProgram() {
      // A completed plan (ended, or restarted) leaves room for a new one.
      if(current != null && !current.getPlanState().is_completed) {
         Log.w("ProgramHelper", "Skipping startProgram, a current program exist");
         PlanManager.ProgramDetails it = current;
         Intrinsics.checkNotNull(it);
         return it;
      }

      long now = System.currentTimeMillis();
      // The new state is inserted and reloaded at once, so its started_on becomes the key that
      // ties the progress rows created next to this plan.
      PlanState state = new PlanState(AppSettings.getUserId(), now, now, false, false);
      (new PlanRepository()).insertPlanState(state, false);
      this.reloadProgram();
      // The bridge's mask bit 1 forces a null progressCount. With no rows yet the latest count is
      // 0, so updatePlanActive inserts progress 0 + 1 = 1, BASELINE, day 1.
      updatePlanActiveDefault(this, null, 1, null);
      Log.d("ProgramHelper", "New program started");
      PlanManager.ProgramDetails it = current;
      Intrinsics.checkNotNull(it);
      return it;
   }

   /**
    * Moves the plan into Reset Day 1 (progress 8). If the baseline rows dated on other days
    * already pass isBaselineCompliant, Reset starts today; otherwise it starts tomorrow, but only
    * when all baseline rows including today's comply or ignoreCompliance is set. That early exit
    * writes nothing and skips the reload.
    */
   public final void startReset(boolean ignoreCompliance) {
      Log.d("ProgramHelper", "Trying to startReset");
      PlanManager.ProgramDetails details = current;
      Unit result;
      if(details == null) {
         result = null;
      } else {
         List<PlanProgress> baselineDays = instance.getStageProgress(details.getPlanState(), PlanManager.Stage.BASELINE);
         long now = System.currentTimeMillis();
         ArrayList baselineDaysExceptToday = new ArrayList<>();
         Iterator<PlanProgress> iterator = baselineDays.iterator();

         while(iterator.hasNext()) {
            PlanProgress it = iterator.next();
            // Today's row is left out here, so the first check judges only the other days; today's
            // logs count only in the fallback branch below.
            if(!AppUtils.isSameDay(it.active_on, now)) {
               baselineDaysExceptToday.add(it);
            }
         }

         PlanRepository repo = new PlanRepository();
         if(instance.isBaselineCompliant(baselineDaysExceptToday)) {
            // When the repository's latest count-7 row for this plan is dated today, it is
            // rewritten in place as Reset Day 1, so today does not get two rows.
            PlanProgress resetProgress = repo.getLatestPlanProgress(7, details.getPlanState().started_on);
            if(resetProgress != null && AppUtils.isSameDay(resetProgress.active_on, now)) {
               Log.d("ProgramHelper", "Updating lastBaselineDay to Progress 8 (Reset Day 1)");
               resetProgress.progress_count = 8;
               resetProgress.stage_count = PlanManager.Stage.RESET.getStageIndex();
               resetProgress.day_count = 1;
               repo.updatePlanProgress(resetProgress, false);
            } else {
               Log.d("ProgramHelper", "Creating Progress 8 (Reset Day 1) for today");
               repo.insertPlanProgress(new PlanProgress(AppSettings.getUserId(), details.getPlanState().started_on, now, 8, PlanManager.Stage.RESET.getStageIndex(), 1, 0.0F), false);
            }

            // Closes the last baseline row dated on another day at full completion; a row just
            // rewritten as Reset Day 1 was excluded from this list and stays untouched.
            PlanProgress lastBaselineDay = (PlanProgress)CollectionsKt.lastOrNull(baselineDaysExceptToday);
            if(lastBaselineDay != null) {
               lastBaselineDay.perc_comp = 1.0F;
               repo.updatePlanProgress(lastBaselineDay, false);
            }

            repo.uploadPendingUpdates();
            repo.uploadPendingInsertsQuietly();
         } else {
            // Checked against every baseline row, today's included; ignoreCompliance
            // short-circuits the check and forces the reset.
            if(!ignoreCompliance && !instance.isBaselineCompliant(baselineDays)) {
               Log.w("ProgramHelper", "Baseline not compliance");
               return;
            }

            Log.d("ProgramHelper", "Creating Progress 8 (Reset Day 1) for tomorrow");
            // Dated 24 hours ahead. Until then updatePlanActive skips, because a row dated after
            // now already exists.
            repo.insertPlanProgress(new PlanProgress(AppSettings.getUserId(), details.getPlanState().started_on, now + 86400000L, 8, PlanManager.Stage.RESET.getStageIndex(), 1, 0.0F), false);
            PlanProgress lastBaselineDay = CollectionsKt.lastOrNull(baselineDays);
            if(lastBaselineDay != null) {
               lastBaselineDay.perc_comp = 1.0F;
               repo.updatePlanProgress(lastBaselineDay, false);
            }

            repo.uploadPendingUpdates();
            repo.uploadPendingInsertsQuietly();
         }

         result = Unit.INSTANCE;
      }

      if(result == null) {
         Log.w("ProgramHelper", "No ongoing plan to start reset");
         return;
      }

      this.reloadProgram();
   }

   /**
    * Marks the plan completed and saves it without reloading: current keeps the same mutated state
    * object, so a later startProgram sees is_completed and creates a new plan. With
    * triggerDiscovery the last row is closed at 1.0, but only when its stage_count is 2, the
    * DISCOVERY index. Notifications are cleared last.
    */
   public final void completeProgram(boolean triggerDiscovery) {
      PlanManager.ProgramDetails details = current;
      if(details != null) {
         PlanState state = details.getPlanState();
         state.is_completed = true;
         state.state_changed_on = System.currentTimeMillis();
         PlanRepository repository = new PlanRepository();
         if(triggerDiscovery) {
            PlanManager.ProgramDetails latestDetails = current;
            Intrinsics.checkNotNull(latestDetails);
            PlanProgress lastDay = CollectionsKt.lastOrNull(latestDetails.getPlanProgress());
            if(lastDay != null && lastDay.stage_count == 2) {
               lastDay.perc_comp = 1.0F;
               repository.updatePlanProgress(lastDay, false);
            }
         }

         repository.updatePlanState(state, true);
         repository.uploadPendingUpdates();
         instance.clearNotifications();
      }

   }

   /**
    * Appends a progress row dated now. A given progressCount is used as is; otherwise the next
    * count comes from current, and the call returns early when a row dated today or later exists.
    * The new row's completion is also written onto the previous last row, then the state is
    * resumed, inserts uploaded, current reloaded and tutorial preferences set.
    */
   public final void updatePlanActive(Integer progressCount) {
      long now = System.currentTimeMillis();
      PlanManager.ProgramDetails details = current;
      if(details == null) {
         Log.i("ProgramHelper", "Skipping updatePlanActive, no ongoing plan");
         return;
      }

      int nextProgress;
      if(progressCount == null) {
         Intrinsics.checkNotNull(details);
         List<PlanProgress> progresses = details.getPlanProgress();
         // A progress active today or later means today's progress already exists
         boolean alreadyUpdatedToday = false;
         if(!progresses.isEmpty()) {
            Iterator<PlanProgress> iterator = progresses.iterator();

            while(iterator.hasNext()) {
               PlanProgress progress = iterator.next();
               // Includes future rows, such as a Reset or Discovery day that startReset or
               // startDiscovery dated tomorrow.
               if(AppUtils.isSameDay(progress.active_on, now) || progress.active_on > now) {
                  alreadyUpdatedToday = true;
                  break;
               }
            }
         }

         // The early return still resumes a paused plan, here with updateProgress true.
         if(alreadyUpdatedToday) {
            Log.i("ProgramHelper", "Skipping updatePlanActive, already updated");
            PlanManager.ProgramDetails updatedDetails = current;
            Intrinsics.checkNotNull(updatedDetails);
            this.resumeIfPaused(updatedDetails.getPlanState(), true);
            return;
         }

         // Counts 7 and 14 end Baseline and Reset and are repeated rather than advanced; rows 8
         // and 15 come from startReset, startDiscovery or an explicit progressCount. Example:
         // latest 7 gives another 7, latest 9 gives 10.
         List repeatedCounts = CollectionsKt.listOf(new Integer[]{7, 14});
         PlanManager.ProgramDetails latestDetails = current;
         Intrinsics.checkNotNull(latestDetails);
         if(repeatedCounts.contains(latestDetails.getLatestProgress())) {
            Log.i("ProgramHelper", "Repeating plan active progress count, confirmation required");
            PlanManager.ProgramDetails repeatedDetails = current;
            Intrinsics.checkNotNull(repeatedDetails);
            nextProgress = repeatedDetails.getLatestProgress();
         } else {
            PlanManager.ProgramDetails followingDetails = current;
            Intrinsics.checkNotNull(followingDetails);
            nextProgress = followingDetails.getLatestProgress() + 1;
         }
      } else {
         nextProgress = progressCount;
      }

      PlanManager.ProgramDetails lastProgressDetails = current;
      Intrinsics.checkNotNull(lastProgressDetails);
      PlanProgress lastProgress = CollectionsKt.lastOrNull(lastProgressDetails.getPlanProgress());
      Integer lastDayCount;
      if(lastProgress == null) {
         lastDayCount = null;
      } else {
         lastDayCount = lastProgress.day_count;
      }

      Unit dayCountFound;
      int nextDay;
      // day_count continues from the last row: 3 becomes 4, while a last day_count of 0 or below
      // yields -1. With no rows the day starts at 1. A change of count or stage does not reset it
      // here.
      if(lastDayCount == null) {
         dayCountFound = null;
         nextDay = -1;
      } else {
         nextDay = lastDayCount.intValue() > 0 ? lastDayCount.intValue() + 1 : -1;
         dayCountFound = Unit.INSTANCE;
      }

      if(dayCountFound == null) {
         nextDay = 1;
      }

      PlanManager.Stage nextStage = this.stageForProgressCount(nextProgress);
      PlanManager.ProgramDetails start = current;
      Intrinsics.checkNotNull(start);
      Log.d("ProgramHelper", "Progress from progress " + start.getLatestProgress() + " to " + nextProgress + ", from " + nextStage + " day to " + nextDay);
      float progressCompletion;
      // A count below 1 has no stage, giving stage index -1 and completion 0; otherwise completion
      // is getStageCompletion of the next stage for this plan's state.
      if(nextStage == null) {
         progressCompletion = 0.0F;
      } else {
         PlanManager.ProgramDetails stageDetails = current;
         Intrinsics.checkNotNull(stageDetails);
         progressCompletion = this.getStageCompletion(stageDetails.getPlanState(), nextStage);
      }

      int userId = AppSettings.getUserId();
      PlanManager.ProgramDetails startedDetails = current;
      Intrinsics.checkNotNull(startedDetails);
      long startedOn = startedDetails.getPlanState().started_on;
      int stageIndex = nextStage == null ? -1 : nextStage.getStageIndex();
      PlanProgress newDay = new PlanProgress(userId, startedOn, now, nextProgress, stageIndex, nextDay, progressCompletion);
      PlanRepository repo = new PlanRepository();
      PlanManager.ProgramDetails lastDayDetails = current;
      Intrinsics.checkNotNull(lastDayDetails);
      PlanProgress lastDay = CollectionsKt.lastOrNull(lastDayDetails.getPlanProgress());
      // The previous last row is updated to the same completion as the new row before the insert.
      if(lastDay != null) {
         lastDay.perc_comp = progressCompletion;
         repo.updatePlanProgress(lastDay, false);
         repo.uploadPendingUpdates();
      }

      repo.insertPlanProgress(newDay, false);
      PlanManager.ProgramDetails pausedDetails = current;
      Intrinsics.checkNotNull(pausedDetails);
      // The bridge's mask bit 2 forces updateProgress to false here, unlike the early-return path.
      resumeIfPausedDefault(this, pausedDetails.getPlanState(), false, 2, null);
      repo.uploadPendingInsertsQuietly();
      // current is rebuilt here, so once this returns callers see the new row as the latest.
      this.reloadProgram();
      SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(CustomApplication.getAppContext());
      // Counts 2, 3, 8, 12 and 15 turn the tutorial flag on with that count as the tutorial id;
      // any other count turns it off and stores 15. apply updates the in-memory preferences at
      // once and persists them in the background.
      switch(nextProgress) {
      case 2:
         preferences.edit().putBoolean("show tutorial boolean", true).putInt("tutorial to show", 2).apply();
         break;
      case 3:
         preferences.edit().putBoolean("show tutorial boolean", true).putInt("tutorial to show", 3).apply();
         break;
      case 8:
         preferences.edit().putBoolean("show tutorial boolean", true).putInt("tutorial to show", 8).apply();
         break;
      case 12:
         preferences.edit().putBoolean("show tutorial boolean", true).putInt("tutorial to show", 12).apply();
         break;
      case 15:
         preferences.edit().putBoolean("show tutorial boolean", true).putInt("tutorial to show", 15).apply();
         break;
      default:
         preferences.edit().putBoolean("show tutorial boolean", false).putInt("tutorial to show", 15).apply();
      }

   }

   /**
    * Treated as failing when the average of the per-key H2 values across baseline tests is below
    * 30. No plan, or no H2 data, returns false.
    */
   public final boolean isBaselineFailing() {
      PlanManager.ProgramDetails details = current;
      boolean failing = false;
      if(details != null) {
         List<PlanProgress> baselineDays = instance.getStageProgress(details.getPlanState(), PlanManager.Stage.BASELINE);
         List allTests = new ArrayList<>();
         BreathLogRepo breathLogRepo = new BreathLogRepo();
         int userId = AppSettings.getUserId();

         for(PlanProgress day : baselineDays) {
            long dayStart = AppUtils.startOfDay(day.active_on);
            List<Test> testsOfDay = breathLogRepo.getTestsBetween(userId, dayStart, dayStart + 86400000L);
            Intrinsics.checkNotNullExpressionValue(testsOfDay, "testsOfThisDay");
            allTests.addAll(testsOfDay);
         }

         // analyze receives the tests of all baseline days pooled into one list; a plan with no
         // baseline rows analyzes an empty list.
         Map<Integer, Double> h2Values = BreathAnalytics.INSTANCE.analyze(allTests).getAveragesByGas().get(BreathAnalytics.GasType.H2);
         if(h2Values != null && !h2Values.isEmpty() && CollectionsKt.averageOfDouble(h2Values.values()) < 30.0) {
            failing = true;
         }
      }

      return failing;
   }

   /**
    * Called by pause and completeProgram: every per-day preference in DAY_IDS, plus key 18, is set
    * to the string "-1" before all scheduled notifications are cancelled.
    */
   public final void clearNotifications() {
      int[] groups = ResourceMappings.DAY_IDS;
      Intrinsics.checkNotNullExpressionValue(groups, "DAY_IDS");
      int length = groups.length;

      for(int index = 0; index < length; ++index) {
         int group = groups[index];
         AppSettings.setUserPref(group, "-1");
      }

      AppSettings.setUserPref(18, "-1");
      NotificationScheduler.cancelAll();
   }

   /**
    * Same day walk as groupSymptomsByDay over the stage's rows, mapping each day to its breath
    * tests. No plan gives an empty map; a plan with no rows in the stage throws
    * NoSuchElementException.
    */
   public final Map<Long, List<Test>> getTestsByDay(PlanManager.Stage stage) {
      Intrinsics.checkNotNullParameter(stage, "stage");
      Map<Long, List<Test>> testsByDay = new LinkedHashMap<>();
      PlanManager.ProgramDetails details = current;
      if(details != null) {
         BreathLogRepo breathLogRepo = new BreathLogRepo();
         int userId = AppSettings.getUserId();
         Iterable stageDays = instance.getStageProgress(details.getPlanState(), stage);
         Iterator startIterator = stageDays.iterator();
         if(!startIterator.hasNext()) {
            throw new NoSuchElementException();
         }
         long startDay = ((PlanProgress)startIterator.next()).active_on;
         while(startIterator.hasNext()) {
            long activeOn = ((PlanProgress)startIterator.next()).active_on;
            if(startDay > activeOn) {
               startDay = activeOn;
            }
         }
         Iterator endIterator = stageDays.iterator();
         if(!endIterator.hasNext()) {
            throw new NoSuchElementException();
         }
         long endDay = ((PlanProgress)endIterator.next()).active_on;
         while(endIterator.hasNext()) {
            long activeOn = ((PlanProgress)endIterator.next()).active_on;
            if(endDay < activeOn) {
               endDay = activeOn;
            }
         }
         Iterable dayRange = RangesKt.step(RangesKt.until(startDay, AppUtils.startOfDay(endDay) + 86400000L), 86400000L);
         ArrayList days = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(dayRange, 10));
         Iterator dayRangeIterator = dayRange.iterator();

         while(dayRangeIterator.hasNext()) {
            days.add(((LongIterator)dayRangeIterator).nextLong());
         }

         Iterator daysIterator = days.iterator();

         while(daysIterator.hasNext()) {
            long day = ((Number)daysIterator.next()).longValue();
            long dayStart = AppUtils.startOfDay(day);
            // getTestsBetween takes the user id first, unlike MealDao.getMealLogsBetween, which
            // takes it last.
            List<Test> testsOfDay = breathLogRepo.getTestsBetween(userId, dayStart, dayStart + 86400000L);
            Intrinsics.checkNotNullExpressionValue(testsOfDay, "testsOfThisDay");
            testsByDay.put(day, testsOfDay);
         }
      }

      return testsByDay;
   }

   /**
    * Pools the breath tests of each row's calendar day into one list and analyzes them together;
    * two rows on the same day add that day's tests twice, and an empty list of days still calls
    * analyze.
    */
   public final BreathAnalytics.BreathResult summarizeTests(List<? extends PlanProgress> baselineDays) {
      Intrinsics.checkNotNullParameter(baselineDays, "baselineDays");
      List allTests = new ArrayList<>();
      BreathLogRepo breathLogRepo = new BreathLogRepo();
      int userId = AppSettings.getUserId();

      for(PlanProgress day : baselineDays) {
         long dayStart = AppUtils.startOfDay(day.active_on);
         List<Test> testsOfDay = breathLogRepo.getTestsBetween(userId, dayStart, dayStart + 86400000L);
         Intrinsics.checkNotNullExpressionValue(testsOfDay, "testsOfThisDay");
         allTests.addAll(testsOfDay);
      }

      return BreathAnalytics.INSTANCE.analyze(allTests);
   }

   /**
    * No plan yields a default-constructed BreathResult rather than null.
    */
   public final BreathAnalytics.BreathResult getStageSummary(PlanManager.Stage stage) {
      Intrinsics.checkNotNullParameter(stage, "stage");
      PlanManager.ProgramDetails details = current;
      if(details == null) {
         return new BreathAnalytics.BreathResult();
      }
      return instance.summarizeTests(instance.getStageProgress(details.getPlanState(), stage));
   }

   /**
    * Whole days between the stage's earliest and latest active_on, truncated: rows 6 days 20 hours
    * apart give 6, a single row gives 0. With no plan, the null state makes getStageProgress read
    * rows of every plan. No matching rows throws NoSuchElementException.
    */
   public final int getStageSpanDays(PlanManager.Stage stage) {
      Intrinsics.checkNotNullParameter(stage, "stage");
      PlanManager.ProgramDetails details = current;
      Iterable planProgress = instance.getStageProgress(details == null ? null : details.getPlanState(), stage);
      Iterator startIterator = planProgress.iterator();
      if(!startIterator.hasNext()) {
         throw new NoSuchElementException();
      }
      long startDay = ((PlanProgress)startIterator.next()).active_on;
      while(startIterator.hasNext()) {
         long activeOn = ((PlanProgress)startIterator.next()).active_on;
         if(startDay > activeOn) {
            startDay = activeOn;
         }
      }
      Iterator endIterator = planProgress.iterator();
      if(!endIterator.hasNext()) {
         throw new NoSuchElementException();
      }
      long endDay = ((PlanProgress)endIterator.next()).active_on;
      while(endIterator.hasNext()) {
         long activeOn = ((PlanProgress)endIterator.next()).active_on;
         if(endDay < activeOn) {
            endDay = activeOn;
         }
      }
      return (int)TimeUnit.MILLISECONDS.toDays(endDay - startDay);
   }

   /**
    * Same day walk as groupSymptomsByDay, mapping each day to its meal logs for the current user;
    * planDays must not be empty.
    */
   public final Map<Long, List<MealLog>> groupMealLogsByDay(List<? extends PlanProgress> planDays) {
      Intrinsics.checkNotNullParameter(planDays, "planDays");
      MealDao mealDao = new MealDao();
      int userId = AppSettings.getUserId();
      Iterator<? extends PlanProgress> startIterator = planDays.iterator();
      if(!startIterator.hasNext()) {
         throw new NoSuchElementException();
      }
      long startDay = startIterator.next().active_on;
      while(startIterator.hasNext()) {
         long activeOn = startIterator.next().active_on;
         if(startDay > activeOn) {
            startDay = activeOn;
         }
      }
      Iterator<? extends PlanProgress> endIterator = planDays.iterator();
      if(!endIterator.hasNext()) {
         throw new NoSuchElementException();
      }
      long endDay = endIterator.next().active_on;
      while(endIterator.hasNext()) {
         long activeOn = endIterator.next().active_on;
         if(endDay < activeOn) {
            endDay = activeOn;
         }
      }
      Iterable dayRange = RangesKt.step(RangesKt.until(startDay, AppUtils.startOfDay(endDay) + 86400000L), 86400000L);
      ArrayList days = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(dayRange, 10));
      Iterator dayRangeIterator = dayRange.iterator();

      while(dayRangeIterator.hasNext()) {
         days.add(((LongIterator)dayRangeIterator).nextLong());
      }

      Map<Long, List<MealLog>> mealLogsByDay = new LinkedHashMap<>();
      Iterator daysIterator = days.iterator();

      while(daysIterator.hasNext()) {
         long day = ((Number)daysIterator.next()).longValue();
         long dayStart = AppUtils.startOfDay(day);
         List<MealLog> mealLogs = mealDao.getMealLogsBetween(dayStart, dayStart + 86400000L, userId);
         Intrinsics.checkNotNullExpressionValue(mealLogs, "mealLogs");
         mealLogsByDay.put(day, mealLogs);
      }

      return mealLogsByDay;
   }

   /**
    * No plan gives an empty map; otherwise the stage must have rows, or groupMealLogsByDay throws.
    */
   public final Map<Long, List<MealLog>> getMealLogsByDay(PlanManager.Stage stage) {
      Intrinsics.checkNotNullParameter(stage, "stage");
      PlanManager.ProgramDetails details = current;
      if(details == null) {
         return new LinkedHashMap<>();
      }
      return instance.groupMealLogsByDay(instance.getStageProgress(details.getPlanState(), stage));
   }

   /**
    * No plan gives an empty map; otherwise the stage must have rows, or groupSymptomsByDay throws.
    */
   public final Map<Long, LinkedHashMap<Long, Symptom>> getSymptomsByDay(PlanManager.Stage stage) {
      Intrinsics.checkNotNullParameter(stage, "stage");
      PlanManager.ProgramDetails details = current;
      if(details == null) {
         return new LinkedHashMap<>();
      }
      return instance.groupSymptomsByDay(instance.getStageProgress(details.getPlanState(), stage));
   }

   /**
    * Sums the FodmapCalculator breakdown totals of every meal on the first five days, in ascending
    * day order, that have at least two meal logs, then divides by the stage's full row count, not
    * by five. Example: qualifying days totalling 300 in a stage of 7 rows give about 42.9. With no
    * plan the division is 0/0, so NaN.
    */
   public final float averageMealsPerDay(PlanManager.Stage stage) {
      Intrinsics.checkNotNullParameter(stage, "stage");
      Map<Long, List<MealLog>> mealsByDay = this.getMealLogsByDay(stage);
      Map daysWithMeals = new LinkedHashMap<>();
      Iterator<Map.Entry<Long, List<MealLog>>> entryIterator = mealsByDay.entrySet().iterator();

      while(entryIterator.hasNext()) {
         Map.Entry entry = entryIterator.next();
         if(((List)entry.getValue()).size() > 1) {
            daysWithMeals.put(entry.getKey(), entry.getValue());
         }
      }

      // Only the first five days with more than one meal are summed
      Iterable firstDays = CollectionsKt.take(MapsKt.toList(daysWithMeals), 5);
      Collection breakdownsByDay = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(firstDays, 10));

      for(Pair dayMeals : (Iterable<Pair>)firstDays) {
         Iterable meals = (Iterable)dayMeals.getSecond();
         Collection breakdowns = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(meals, 10));

         for(MealLog it : (Iterable<MealLog>)meals) {
            // Each meal is reloaded by its logged_on time for the current user and turned into a
            // percentage breakdown; only its total is used below.
            breakdowns.add((new FodmapCalculator()).breakdownFor((new FodmapCalculator()).loadMeal(it.logged_on, AppSettings.getUserId())));
         }

         breakdownsByDay.add(breakdowns);
      }

      Iterable allBreakdowns = CollectionsKt.flatten(breakdownsByDay);
      Integer first = 0;
      double total = 0.0D;

      for(FodmapCalculator.PercentageBreakdown breakdown : (Iterable<FodmapCalculator.PercentageBreakdown>)allBreakdowns) {
         total += (double)breakdown.getTotal();
      }

      Pair result = TuplesKt.to(first, (float)total);
      PlanManager.ProgramDetails details = current;
      // The divisor counts every stage row, including days skipped above for having fewer than two
      // meals.
      int dayCount = details != null ? instance.getStageProgress(details.getPlanState(), stage).size() : 0;
      return ((Number)result.getSecond()).floatValue() / dayCount;
   }

   /**
    * Rows come from one of three sources: all rows of every plan when state is null, the cached
    * sorted list when state shares current's started_on, or all rows filtered to state's
    * started_on in repository order. They are then kept by progress_count: 1–7 for BASELINE, 8–14
    * for RESET and 15 or more for DISCOVERY.
    */
   public final List<PlanProgress> getStageProgress(PlanState state, PlanManager.Stage stage) {
      Intrinsics.checkNotNullParameter(stage, "stage");
      PlanRepository adapter = new PlanRepository();
      Iterable progresses;
      if(state == null) {
         progresses = adapter.getAllPlanProgress();
         Intrinsics.checkNotNullExpressionValue(progresses, "{\n            adapter.ge\u2026lPlanProgress()\n        }");
      } else {
         PlanManager.ProgramDetails details = current;
         if(details != null && state.started_on == details.getPlanState().started_on) {
            PlanManager.ProgramDetails latestDetails = current;
            Intrinsics.checkNotNull(latestDetails);
            progresses = latestDetails.getPlanProgress();
         } else {
            Iterable allProgress = adapter.getAllPlanProgress();
            Intrinsics.checkNotNullExpressionValue(allProgress, "adapter.getAllPlanProgress()");
            ArrayList progressOfState = new ArrayList<>();

            for(Object element : allProgress) {
               if(((PlanProgress)element).started_on == state.started_on) {
                  progressOfState.add(element);
               }
            }

            progresses = progressOfState;
         }
      }

      int stageStart;
      int stageEnd;
      switch(stage) {
      case BASELINE:
         stageStart = 1;
         stageEnd = 7;
         break;
      case RESET:
         stageStart = 8;
         stageEnd = 14;
         break;
      case DISCOVERY:
         stageStart = 15;
         // -1 marks DISCOVERY as open-ended; the filter below uses only a lower bound when
         // stageEnd is not positive.
         stageEnd = -1;
         break;
      default:
         throw new NoWhenBranchMatchedException();
      }

      ArrayList stageProgress = new ArrayList<>();
      if(stageEnd > 0) {
         for(Object element : progresses) {
            int progressCount = ((PlanProgress)element).progress_count;
            if(stageStart <= progressCount && progressCount <= stageEnd) {
               stageProgress.add(element);
            }
         }
      } else {
         for(Object element : progresses) {
            if(((PlanProgress)element).progress_count >= stageStart) {
               stageProgress.add(element);
            }
         }
      }

      return stageProgress;
   }

   /**
    * Same boundaries as getStageProgress; a count of 0 or less has no stage, so a plan without
    * rows reports a null stage.
    */
   public final PlanManager.Stage stageForProgressCount(int progressCount) {
      if(progressCount < 1) {
         return null;
      } else if(progressCount < 8) {
         return PlanManager.Stage.BASELINE;
      } else if(progressCount < 15) {
         return PlanManager.Stage.RESET;
      } else {
         return PlanManager.Stage.DISCOVERY;
      }
   }

   /**
    * BASELINE combines meal days and breath-log counts; RESET is compliant reset days over 5, so
    * more than 5 such days gives above 1.0; DISCOVERY is the share of four fixed keys present in
    * ChallengeResultStore.getFoodResults.
    */
   public final float getStageCompletion(PlanState plan, PlanManager.Stage stage) {
      Intrinsics.checkNotNullParameter(plan, "plan");
      Intrinsics.checkNotNullParameter(stage, "stage");
      switch(stage) {
      case BASELINE: {
         List<PlanProgress> baselineDays = this.getStageProgress(plan, PlanManager.Stage.BASELINE);
         List allTests = new ArrayList<>();
         MealDao mealDao = new MealDao();
         BreathLogRepo breathLogRepo = new BreathLogRepo();
         int userId = AppSettings.getUserId();
         int mealDays = 0;

         for(PlanProgress day : baselineDays) {
            long dayStart = AppUtils.startOfDay(day.active_on);
            long dayEnd = dayStart + 86400000L;
            if(mealDao.getMealLogsBetween(dayStart, dayEnd, userId).size() >= 2) {
               ++mealDays;
            }

            List<Test> testsOfDay = breathLogRepo.getTestsBetween(userId, dayStart, dayEnd);
            Intrinsics.checkNotNullExpressionValue(testsOfDay, "testsOfThisDay");
            allTests.addAll(testsOfDay);
         }

         // Up to 5 meal days weighted by 5, plus up to 3 points per score entry, out of 49
         int mealScore = RangesKt.coerceAtMost(mealDays, 5);
         int testScore = 0;

         // Each log-count entry adds at most 3. Example: 4 meal days and counts 3, 2 and 5 give (3
         // + 2 + 3 + 4 × 5) / 49 = 28 / 49, about 0.57.
         for(Map.Entry<Integer, Integer> entry : BreathAnalytics.INSTANCE.analyze(allTests).getLogCounts().entrySet()) {
            testScore += RangesKt.coerceAtMost(((Number)entry.getValue()).intValue(), 3);
         }

         return (testScore + mealScore * 5.0F) / 49.0F;
      }
      case RESET:
         return this.countResetCompliantDays(this.getStageProgress(plan, PlanManager.Stage.RESET)) / 5.0F;
      case DISCOVERY: {
         AbstractMap results = (new ChallengeResultStore()).getFoodResults();
         Intrinsics.checkNotNullExpressionValue(results, "ChallengeResultAdapter().fetchLatestFodmapResult()");
         // Each of the keys -7, -10, -9 and -8 adds one when present; two present gives 2 / 4 =
         // 0.5.
         int found = results.containsKey(-7) ? 1 : 0;
         if(results.containsKey(-10)) {
            ++found;
         }

         if(results.containsKey(-9)) {
            ++found;
         }

         return (results.containsKey(Integer.valueOf(-8)) ? found + 1 : found) / 4.0F;
      }
      default:
         throw new NoWhenBranchMatchedException();
      }
   }

   public final boolean isBaselineComplete() {
      PlanManager.ProgramDetails details = current;
      if(details == null) {
         return false;
      }
      return instance.isBaselineCompliant(instance.getStageProgress(details.getPlanState(), PlanManager.Stage.BASELINE));
   }

   /**
    * Compliant when at least 5 rows fall on days with two or more meal logs and the pooled tests
    * give FScore averages for at least 6 keys. The analysis must contain an FScore map, or
    * checkNotNull throws NullPointerException.
    */
   public final boolean isBaselineCompliant(List<? extends PlanProgress> baselineDays) {
      Intrinsics.checkNotNullParameter(baselineDays, "baselineDays");
      List allTests = new ArrayList<>();
      MealDao mealDao = new MealDao();
      BreathLogRepo breathLogRepo = new BreathLogRepo();
      int userId = AppSettings.getUserId();
      int mealDays = 0;

      for(PlanProgress day : baselineDays) {
         long dayStart = AppUtils.startOfDay(day.active_on);
         long dayEnd = dayStart + 86400000L;
         if(mealDao.getMealLogsBetween(dayStart, dayEnd, userId).size() >= 2) {
            ++mealDays;
         }

         List<Test> testsOfDay = breathLogRepo.getTestsBetween(userId, dayStart, dayEnd);
         Intrinsics.checkNotNullExpressionValue(testsOfDay, "testsOfThisDay");
         allTests.addAll(testsOfDay);
      }

      Integer fScoreCount = null;
      Map<Integer, Double> fScores = BreathAnalytics.INSTANCE.analyze(allTests).getAveragesByGas().get(BreathAnalytics.GasType.FScore);
      if(fScores != null) {
         fScoreCount = fScores.size();
      }

      Intrinsics.checkNotNull(fScoreCount);
      return fScoreCount.intValue() >= 6 && mealDays >= 5;
   }

   /**
    * For H2 average keys 0 through 7 present in both stages, takes reset minus baseline and
    * requires a positive mean. Example: differences +4 and -2 average 1, giving true. No shared
    * key yields -1, so false.
    */
   public final boolean hasImproved() {
      BreathAnalytics.BreathResult baselineSummary = this.getStageSummary(PlanManager.Stage.BASELINE);
      BreathAnalytics.BreathResult resetSummary = this.getStageSummary(PlanManager.Stage.RESET);
      ArrayList improvements = new ArrayList<>();

      for(int i = 0; i < 8; ++i) {
         Map<BreathAnalytics.GasType, Map<Integer, Double>> baselineByGas = baselineSummary.getAveragesByGas();
         Map<Integer, Double> baselineH2 = baselineByGas.get(BreathAnalytics.GasType.H2);
         Double baseline = baselineH2 != null ? baselineH2.get(i) : null;
         Map<Integer, Double> resetH2 = resetSummary.getAveragesByGas().get(BreathAnalytics.GasType.H2);
         Double reset = resetH2 != null ? resetH2.get(i) : null;
         if(baseline != null && reset != null) {
            improvements.add(Double.valueOf(reset.doubleValue() - baseline.doubleValue()));
         }
      }

      double averageChange = !improvements.isEmpty() ? CollectionsKt.sumOfDouble(improvements) / improvements.size() : -1.0D;
      return averageChange > 0.0D;
   }

   public final boolean isResetSuccessful() {
      PlanManager.ProgramDetails details = current;
      if(details == null) {
         return false;
      }
      // Requires at least 5 reset rows whose calendar day had two or more meal logs and three or
      // more breath tests.
      return instance.countResetCompliantDays(instance.getStageProgress(details.getPlanState(), PlanManager.Stage.RESET)) >= 5;
   }

   /**
    * True when the reset average exceeds 150, or exceeds 100 and also the baseline average.
    * Example: baseline 90 and reset 110 give true; baseline 120 and reset 110 give false. A NaN
    * reset average gives false.
    */
   public final boolean needsReview() {
      float baselineAvg = this.averageMealsPerDay(PlanManager.Stage.BASELINE);
      float resetAvg = this.averageMealsPerDay(PlanManager.Stage.RESET);
      boolean highlyRestricted = resetAvg > 150.0F;
      return resetAvg > 100.0F ? (resetAvg > baselineAvg ? true : highlyRestricted) : highlyRestricted;
   }

   /**
    * Only BASELINE is evaluated; RESET and DISCOVERY always report false.
    */
   public final boolean isStageComplete(PlanManager.Stage stage) {
      Intrinsics.checkNotNullParameter(stage, "stage");
      switch(stage) {
      case BASELINE:
         return this.isBaselineComplete();
      default:
         return false;
      }
   }

   /**
    * Flags the state paused in place and saves it without reloading; the cached state keeps
    * is_paused, which updatePlanActive later clears through resumeIfPaused. Notifications are
    * cleared as on completion.
    */
   public final void pause() {
      PlanManager.ProgramDetails details = current;
      if(details != null) {
         PlanState state = details.getPlanState();
         state.is_paused = true;
         state.state_changed_on = System.currentTimeMillis();
         PlanRepository adapter = new PlanRepository();
         adapter.updatePlanState(state, true);
         adapter.uploadPendingUpdates();
         instance.clearNotifications();
      }

   }

   /**
    * Rebuilds current from the repository: the latest plan state, its rows matched by started_on
    * and sorted by active_on, the last row's progress_count (0 when none) and that count's stage.
    * With no plan state, current becomes null.
    */
   public final void reloadProgram() {
      PlanRepository adapter = new PlanRepository();
      PlanState state = adapter.getLatestPlanState();
      Unit loaded;
      if(state != null) {
         Iterable allProgress = adapter.getAllPlanProgress();
         Intrinsics.checkNotNullExpressionValue(allProgress, "adapter.getAllPlanProgress()");
         Collection planProgressInState = new ArrayList<>();
         Iterator progressIterator = allProgress.iterator();

         while(progressIterator.hasNext()) {
            Object item = progressIterator.next();
            if(((PlanProgress)item).started_on == state.started_on) {
               planProgressInState.add(item);
            }
         }

         // Sorting makes lastOrNull, here and wherever current's list is used, the row with the
         // greatest active_on, which may be a future-dated row from startReset or startDiscovery.
         List sortedProgress = CollectionsKt.sortedWith(planProgressInState, new ActiveOnComparator<>());
         PlanProgress latest = (PlanProgress)CollectionsKt.lastOrNull(sortedProgress);
         int latestProgress = 0;
         if(latest != null) {
            latestProgress = latest.progress_count;
         }

         PlanManager.Stage stage = instance.stageForProgressCount(latestProgress);
         current = new PlanManager.ProgramDetails(state, sortedProgress, stage, latestProgress);
         loaded = Unit.INSTANCE;
      } else {
         loaded = null;
      }

      if(loaded == null) {
         current = null;
      }

   }

   /**
    * A row counts when its calendar day has at least 2 meal logs and at least 3 breath tests; rows
    * sharing a day are each counted.
    */
   public final int countResetCompliantDays(List<? extends PlanProgress> resetDays) {
      Intrinsics.checkNotNullParameter(resetDays, "resetDays");
      MealDao mealDao = new MealDao();
      BreathLogRepo breathLogRepo = new BreathLogRepo();
      int userId = AppSettings.getUserId();
      int compliantDays = 0;

      for(PlanProgress day : resetDays) {
         long dayStart = AppUtils.startOfDay(day.active_on);
         long dayEnd = dayStart + 86400000L;
         boolean enoughMeals = mealDao.getMealLogsBetween(dayStart, dayEnd, userId).size() >= 2;
         boolean enoughTests = breathLogRepo.getTestsBetween(userId, dayStart, dayEnd).size() >= 3;
         if(enoughMeals && enoughTests) {
            ++compliantDays;
         }
      }

      return compliantDays;
   }

   private PlanManager() {
   }

   // Default-argument bridge: bit 2 of the mask replaces updateProgress with false
   static void resumeIfPausedDefault(PlanManager manager, PlanState state, boolean updateProgress, int mask, Object unused) {
      manager.resumeIfPaused(state, (mask & 2) != 0 ? false : updateProgress);
   }

   // Default-argument bridge: bit 1 of the mask replaces progressCount with null
   public static void updatePlanActiveDefault(PlanManager manager, Integer progressCount, int mask, Object unused) {
      if((mask & 1) != 0) {
         progressCount = null;
      }

      manager.updatePlanActive(progressCount);
   }

   public final boolean isDiscoveryAllowed() {
      return false;
   }

   public final PlanManager.ProgramDetails getCurrentProgram() {
      return current;
   }

   public final PlanManager.Stage getCurrentStage() {
      PlanManager.ProgramDetails details = current;
      return details == null ? null : details.getProgramStage();
   }

   /**
    * Returns 0 both when no plan is loaded and when the plan has no rows.
    */
   public final int getLatestProgressCount() {
      PlanManager.ProgramDetails details = current;
      return details == null ? 0 : details.getLatestProgress();
   }

   /**
    * getStageIndex gives the value stored in stage_count: 0, 1 and 2; completeProgram compares
    * stage_count with 2 directly.
    */
   public static enum Stage {
      BASELINE,
      RESET,
      DISCOVERY;

      public final int getStageIndex() {
         // DISCOVERY keeps the initial 2; the default branch is unreachable for these three
         // constants.
         int stageIndex = 2;
         switch(this) {
         case BASELINE:
            stageIndex = 0;
            break;
         case RESET:
            stageIndex = 1;
            break;
         case DISCOVERY:
            break;
         default:
            throw new NoWhenBranchMatchedException();
         }
         return stageIndex;
      }
   }

   /**
    * Snapshot built by reloadProgram: the fields are final, but PlanManager mutates the state and
    * rows they hold; programStage is null when latestProgress is below 1.
    */
   public static final class ProgramDetails {
      private final PlanState planState;
      private final List<PlanProgress> planProgress;
      private final PlanManager.Stage programStage;
      private final int latestProgress;

      public ProgramDetails(PlanState planState, List<? extends PlanProgress> planProgress, PlanManager.Stage programStage, int latestProgress) {
         Intrinsics.checkNotNullParameter(planState, "planState");
         Intrinsics.checkNotNullParameter(planProgress, "planProgress");
         this.planState = planState;
         // The list is stored as given, not copied, so it is the same sorted list reloadProgram
         // built.
         this.planProgress = (List<PlanProgress>)planProgress;
         this.programStage = programStage;
         this.latestProgress = latestProgress;
      }

      public final int getLatestProgress() {
         return this.latestProgress;
      }

      public final List<PlanProgress> getPlanProgress() {
         return this.planProgress;
      }

      public final PlanState getPlanState() {
         return this.planState;
      }

      public final PlanManager.Stage getProgramStage() {
         return this.programStage;
      }

      @Override
      public boolean equals(Object other) {
         if(this == other) {
            return true;
         }
         if(!(other instanceof ProgramDetails)) {
            return false;
         }
         ProgramDetails details = (ProgramDetails)other;
         if(!Intrinsics.areEqual(this.planState, details.planState)) {
            return false;
         }
         if(!Intrinsics.areEqual(this.planProgress, details.planProgress)) {
            return false;
         }
         if(this.programStage != details.programStage) {
            return false;
         }
         return this.latestProgress == details.latestProgress;
      }

      @Override
      public int hashCode() {
         // Combines the fields with multiplier 31; a null programStage contributes 0.
         int result = (this.planState.hashCode() * 31 + this.planProgress.hashCode()) * 31;
         PlanManager.Stage stage = this.programStage;
         return (result + (stage == null ? 0 : stage.hashCode())) * 31 + this.latestProgress;
      }

      @Override
      public String toString() {
         return "ProgramDetails(planState=" + this.planState + ", planProgress=" + this.planProgress + ", programStage=" + this.programStage + ", latestProgress="
                 + this.latestProgress + ")";
      }
   }
}
