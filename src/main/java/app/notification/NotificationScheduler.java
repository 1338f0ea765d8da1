/*
 * Schedules, dismisses and tracks a staged programme of plan notifications, using the
 * progress_count of the first PlanProgress row to decide which stage applies. The three init
 * methods each check a progress range and that PlanManager.instance has a current program. They
 * then create notifications through NotificationFactory one group id at a time, moving to the next
 * id only when the factory yields an EmptyNotification. updateProgress marks finished stages
 * through recordStage and dismisses their notifications. getStageIndex reads those stored values
 * back, so a stage whose stored value equals its message array length reports -1.
 */
package app.notification;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;

import com.prirovo.pressdemo.AppUtils;
import com.prirovo.pressdemo.CustomApplication;
import com.prirovo.pressdemo.AppSettings;
import com.prirovo.pressdemo.DataTypes.NotificationType;
import com.prirovo.pressdemo.DataTypes.PlanProgress;
import com.prirovo.pressdemo.DataTypes.UserPref;
import com.prirovo.pressdemo.Notifications.ExitStrategy.NextInGroup;
import com.prirovo.pressdemo.Notifications.TriggerStrategy.DiscoveryDayCompleteButNotScheduled;
import com.prirovo.pressdemo.Notifications.TriggerStrategy.DiscoveryDaysScheduled;
import com.prirovo.pressdemo.Notifications.TriggerStrategy.FewerMealsThanStated;
import com.prirovo.pressdemo.Notifications.TriggerStrategy.MealsBreathsSymptoms;
import com.prirovo.pressdemo.Notifications.TriggerStrategy.MissedLog;

import app.charts.PlanManager;
import app.database.NotificationAdapter;
import app.database.PlanRepository;
import app.database.ScheduledChallengeDao;
import app.database.UserPrefRepository;
import app.fragments.ResourceMappings;

import java.util.List;

public class NotificationScheduler {

    /**
     * Looks up ids through NotificationAdapter and dismisses every notification of the baseline,
     * reset and discovery types; notifications of any other type stay scheduled.
     */
    public static void cancelAll() {
        NotificationAdapter adapter = new NotificationAdapter();
        Context context = CustomApplication.getAppContext();
        for(Integer id : adapter.getIdsOfType(NotificationType.SIX_WDP_BASELINE)) {
            ScheduledNotification.dismiss(context, id);
        }
        for(Integer id : adapter.getIdsOfType(NotificationType.SIX_WDP_RESET)) {
            ScheduledNotification.dismiss(context, id);
        }
        for(Integer id : adapter.getIdsOfType(NotificationType.SIX_WDP_DISCOVERY)) {
            ScheduledNotification.dismiss(context, id);
        }
    }

    /**
     * Marks a stage as fully completed for the current user, creating the pref row on first use
     * and overwriting it afterwards.
     */
    private static void recordStage(int stage) {
        UserPrefRepository repo = new UserPrefRepository();
        int currentUserId =  AppSettings.getUserId();
        UserPref preexisting = repo.getPref(currentUserId, stage);
        // The stage id selects a string array through RESOURCE_BY_DAY, and its length is the value
        // that counts as finished; a stage whose array has 4 entries is stored as "4".
        String[] stringArray = CustomApplication.getAppContext().getResources().getStringArray(ResourceMappings.RESOURCE_BY_DAY.get(stage));

        // getStageIndex compares this stored length with the array length and returns -1 when they
        // match, so a recorded stage reads back as done.
        UserPref up = new UserPref(stage, currentUserId, System.currentTimeMillis(), Integer.toString(stringArray.length));
        if (preexisting == null) {
            repo.insertPref(up, false);
        } else {
            // The update passes the existing row's answered_on value through, so only the other
            // fields come from the new record.
            repo.updatePref(preexisting.upqid, preexisting.answered_on, up);
        }
    }

    /**
     * Returns the entry just before id in DAY_IDS, so stages unlock in array order; the loop
     * starts at index 1, so the first entry and any id not in the array both give -1.
     */
    private int findPreviousId(int id) {
        for (int i = 1; i < ResourceMappings.DAY_IDS.length; ++i) {
            if (id == ResourceMappings.DAY_IDS[i]) {
                return ResourceMappings.DAY_IDS[i-1];
            }
        }
        return -1;
    }

    /**
     * Discovery groups are not started here. A progress of exactly 7 passes both the baseline
     * check (at most 7) and the reset check (7 to 14), so both chains are set up.
     */
    public static void initAll() {
        NotificationScheduler.initBaselineGroups();
        NotificationScheduler.initResetGroups();
    }

    /**
     * Starts the discovery chain once progress reaches 15; the start time is the shifted start of
     * day computed below.
     */
    public static void initDiscoveryGroups() {
        long currentTime = System.currentTimeMillis();
        // 115200000 ms is 32 hours, added after AppUtils.startOfDay adjusts the current time. The same
        // offset is used by the baseline and reset groups.
        long offset = 115200000L;
        currentTime = AppUtils.startOfDay(currentTime) + offset;

        PreferenceManager.getDefaultSharedPreferences(CustomApplication.getAppContext());

        PlanRepository planRepo = new PlanRepository();
        List<PlanProgress> pps = planRepo.getAllPlanProgress();

        PlanManager pm = PlanManager.instance;
        // With no PlanProgress rows, or a progress below 15, nothing is scheduled.
        if (pps.size() > 0) {
            int progress = pps.get(0).progress_count;
            if (progress < 15) {
                return;
            }
        } else {
            return;
        }

        if (pm.getCurrentProgram() == null) {
            return;
        }

        Log.e("FM", "Attempting to initialise Discovery Day Group 1 notifications");
        // Group ids 13 to 17 are tried in order, and each fallback runs only when the previous
        // notification is an EmptyNotification. As a result, the first group that yields a real
        // notification is the last one scheduled in the call.
        ScheduledNotification sn = NotificationFactory.createByType(13, NotificationType.SIX_WDP_DISCOVERY, "MainActivity", 1800000L, currentTime, -1);
        sn.setTriggerStrategy(new DiscoveryDaysScheduled(0, 0));
        sn.setExitStrategy(new NextInGroup(13, new DiscoveryDaysScheduled(0, 0)));
        sn.schedule(CustomApplication.getAppContext());
        // The check tests the object the factory returned, and schedule has already been called on
        // it even when it is an EmptyNotification.
        if(sn instanceof EmptyNotification) {
            Log.e("FM", "Initialisation of Discovery Day group 1 Failed");
            Log.e("FM", "Attempting to initialise Discovery Day Group 2 notifications");

            sn = NotificationFactory.createByType(14, NotificationType.SIX_WDP_DISCOVERY, "MainActivity", 1800000L, currentTime, -1);
            sn.setTriggerStrategy(new DiscoveryDaysScheduled(1, 3));
            sn.setExitStrategy(new NextInGroup(14, new DiscoveryDaysScheduled(1, 3)));
            sn.schedule(CustomApplication.getAppContext());
            if(sn instanceof EmptyNotification) {
                Log.e("FM", "Initialisation of Discovery Day 2 Failed");
                Log.e("FM", "Attempting to initialise Discovery Day Group 3 notifications");
                sn = NotificationFactory.createByType(15, NotificationType.SIX_WDP_DISCOVERY, "MainActivity", 1800000L, currentTime, -1);
                // Groups 15 to 17 switch to DiscoveryDayCompleteButNotScheduled, passing 1, 2 and
                // 3 to the trigger and to the matching NextInGroup exit.
                sn.setTriggerStrategy(new DiscoveryDayCompleteButNotScheduled(1));
                sn.setExitStrategy(new NextInGroup(15, new DiscoveryDayCompleteButNotScheduled(1)));
                sn.schedule(CustomApplication.getAppContext());
                if(sn instanceof EmptyNotification) {
                    Log.e("FM", "Initialisation of Discovery Day 3 Failed");
                    Log.e("FM", "Attempting to initialise Discovery Day Group 4 notifications");
                    sn = NotificationFactory.createByType(16, NotificationType.SIX_WDP_DISCOVERY, "MainActivity", 1800000L, currentTime, -1);
                    sn.setTriggerStrategy(new DiscoveryDayCompleteButNotScheduled(2));
                    sn.setExitStrategy(new NextInGroup(16, new DiscoveryDayCompleteButNotScheduled(2)));
                    sn.schedule(CustomApplication.getAppContext());
                    if(sn instanceof EmptyNotification) {
                        Log.e("FM", "Initialisation of Discovery Day 4 Failed");
                        Log.e("FM", "Attempting to initialise Discovery Day Group 5 notifications");
                        sn = NotificationFactory.createByType(17, NotificationType.SIX_WDP_DISCOVERY, "MainActivity", 1800000L, currentTime, -1);
                        sn.setTriggerStrategy(new DiscoveryDayCompleteButNotScheduled(3));
                        sn.setExitStrategy(new NextInGroup(17, new DiscoveryDayCompleteButNotScheduled(3)));
                        sn.schedule(CustomApplication.getAppContext());
                        if (sn instanceof EmptyNotification) {
                            Log.e("FM", "Initialisation of Discovery Day 5 Failed");
                        }
                    }
                }
            }
        }
    }

    /**
     * Starts the baseline chain (group ids 5 and 6) while progress is still at most 7.
     */
    public static void initBaselineGroups() {
        long currentTime = System.currentTimeMillis();
        long offset = 115200000L;
        currentTime = AppUtils.startOfDay(currentTime) + offset;

        PlanRepository planRepo = new PlanRepository();
        List<PlanProgress> pps = planRepo.getAllPlanProgress();

        PlanManager pm = PlanManager.instance;
        // A progress from 0 to 7 continues; a missing progress row or any larger value returns at
        // once.
        if (pps.size() > 0) {
            int progress = pps.get(0).progress_count;
            if (progress > 7) {
                return;
            }
        } else {
            return;
        }

        // This log line is written before the program check, so it can appear even when nothing
        // gets scheduled.
        Log.e("FM", "Attempting to initialise Baseline Group 1 notifications");
        PreferenceManager.getDefaultSharedPreferences(CustomApplication.getAppContext());
        if (pm.getCurrentProgram() == null) {
            return;
        }

        ScheduledNotification sn = NotificationFactory.createByType(5, NotificationType.SIX_WDP_BASELINE, "MainActivity", 1800000L, currentTime, -1);
        sn.setTriggerStrategy(new MissedLog(1440));
        sn.setExitStrategy(new NextInGroup(5, new MissedLog(1440)));
        sn.schedule(CustomApplication.getAppContext());
        if(sn instanceof EmptyNotification) {
            Log.e("FM", "Initialisation of Group 1 Failed");
            Log.e("FM", "Attempting to initialise Baseline Group 2 notifications");

            sn = NotificationFactory.createByType(6, NotificationType.SIX_WDP_BASELINE, "MainActivity", 1800000L, currentTime, -1);
            // Group 6 passes 2880 to its trigger but 1440 to the strategy given to NextInGroup;
            // reset group 8 uses the same pair.
            sn.setTriggerStrategy(new MissedLog(2880));
            sn.setExitStrategy(new NextInGroup(6, new MissedLog(1440)));
            sn.schedule(CustomApplication.getAppContext());
            if(sn instanceof EmptyNotification) {
                Log.e("FM", "Initialisation of Group 2 Failed");
            }
        }
    }
    /**
     * Starts the reset chain (group ids 7 to 12) for progress values from 7 to 14 inclusive.
     */
    public static void initResetGroups() {
        long currentTime = System.currentTimeMillis();
        long offset = 115200000L;
        currentTime = AppUtils.startOfDay(currentTime) + offset;

        PreferenceManager.getDefaultSharedPreferences(CustomApplication.getAppContext());

        PlanRepository planRepo = new PlanRepository();
        List<PlanProgress> pps = planRepo.getAllPlanProgress();

        PlanManager pm = PlanManager.instance;
        if (pps.size() > 0) {
            int progress = pps.get(0).progress_count;
            if (progress < 7 || progress > 14) {
                return;
            }
        } else {
            return;
        }

        if (pm.getCurrentProgram() == null) {
            return;
        }

        Log.e("FM", "Attempting to initialise Reset Group 1 notifications");
        // Trigger strategies differ along the chain: 7, 8, 9 and 12 use MissedLog, 10 uses
        // MealsBreathsSymptoms(1,2,2) and 11 uses FewerMealsThanStated.
        ScheduledNotification sn = NotificationFactory.createByType(7, NotificationType.SIX_WDP_RESET, "MainActivity", 1800000L, currentTime, -1);
        sn.setTriggerStrategy(new MissedLog(1440));
        sn.setExitStrategy(new NextInGroup(7, new MissedLog(1440)));
        sn.schedule(CustomApplication.getAppContext());
        if(sn instanceof EmptyNotification) {
            Log.e("FM", "Initialisation of Reset 1 Failed");
            Log.e("FM", "Attempting to initialise Reset Group 2 notifications");

            sn = NotificationFactory.createByType(8, NotificationType.SIX_WDP_RESET, "MainActivity", 1800000L, currentTime, -1);
            sn.setTriggerStrategy(new MissedLog(2880));
            sn.setExitStrategy(new NextInGroup(8, new MissedLog(1440)));
            sn.schedule(CustomApplication.getAppContext());
            if(sn instanceof EmptyNotification) {
                Log.e("FM", "Initialisation of Reset 2 Failed");
                Log.e("FM", "Attempting to initialise Reset Group 3 notifications");
                sn = NotificationFactory.createByType(9, NotificationType.SIX_WDP_RESET, "MainActivity", 1800000L, currentTime, -1);
                sn.setTriggerStrategy(new MissedLog(1440));
                sn.setExitStrategy(new NextInGroup(9, new MissedLog(1440)));
                sn.schedule(CustomApplication.getAppContext());
                if(sn instanceof EmptyNotification) {
                    Log.e("FM", "Initialisation of Reset 3 Failed");
                    Log.e("FM", "Attempting to initialise Reset Group 4 notifications");
                    sn = NotificationFactory.createByType(10, NotificationType.SIX_WDP_RESET, "MainActivity", 1800000L, currentTime, -1);
                    sn.setTriggerStrategy(new MealsBreathsSymptoms(1,2,2));
                    sn.setExitStrategy(new NextInGroup(10, new MealsBreathsSymptoms(1,2,2)));
                    sn.schedule(CustomApplication.getAppContext());
                    if(sn instanceof EmptyNotification) {
                        Log.e("FM", "Initialisation of Reset 4 Failed");
                        Log.e("FM", "Attempting to initialise Reset Group 5 notifications");
                        sn = NotificationFactory.createByType(11, NotificationType.SIX_WDP_RESET, "MainActivity", 1800000L, currentTime, -1);
                        sn.setTriggerStrategy(new FewerMealsThanStated());
                        sn.setExitStrategy(new NextInGroup(11, new FewerMealsThanStated()));
                        sn.schedule(CustomApplication.getAppContext());
                        if (sn instanceof EmptyNotification) {
                            Log.e("FM", "Initialisation of Reset 5 Failed");
                            Log.e("FM", "Attempting to initialise Reset Group 6 notifications");
                            // Group 12 reads the clock again instead of reusing currentTime, so
                            // its start matches the others unless midnight passes during the call.
                            sn = NotificationFactory.createByType(12, NotificationType.SIX_WDP_RESET, "MainActivity", 1800000L, AppUtils.startOfDay(System.currentTimeMillis()) + offset, -1);
                            sn.setTriggerStrategy(new MissedLog(1440));
                            sn.setExitStrategy(new NextInGroup(12, new MissedLog(1440)));
                            sn.schedule(CustomApplication.getAppContext());
                            if(sn instanceof EmptyNotification) {
                                Log.e("FM", "Initialisation of Reset 6 Failed");
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Applies every threshold the current progress has passed, recording stages and dismissing the
     * notifications of finished phases. For progress 9 the code records stages 5 to 8 and
     * dismisses baseline notifications twice and reset notifications twice.
     */
    public static void updateProgress() {
        PlanRepository planRepo = new PlanRepository();
        List<PlanProgress> pps = planRepo.getAllPlanProgress();
        Context context = CustomApplication.getAppContext();
        if (pps.size() > 0) {
            int progress = pps.get(0).getProgress_count();
            // The checks are cumulative rather than exclusive; each later block runs in addition
            // to the earlier ones.
            if (progress >= 2) {
                recordStage(5);
                NotificationAdapter adapter = new NotificationAdapter();
                List<Integer> ids = adapter.getIdsOfType(NotificationType.SIX_WDP_BASELINE);
                for (Integer id : ids) {
                    ScheduledNotification.dismiss(context, id);
                }
            }
            if (progress >= 7) {
                recordStage(6);
                NotificationAdapter adapter = new NotificationAdapter();
                List<Integer> ids = adapter.getIdsOfType(NotificationType.SIX_WDP_BASELINE);
                for (Integer id : ids) {
                    ScheduledNotification.dismiss(context, id);
                }
            }
            if (progress == 8) {
                // Schedules reset group 7 two minutes from now, and only when progress is exactly
                // 8. Reset notifications are dismissed only when progress is above 8, so this one
                // is not cancelled later in the same call.
                long currentTime = System.currentTimeMillis() + 120000L;
                PreferenceManager.getDefaultSharedPreferences(context);

                PlanManager pm = PlanManager.instance;
                if (pm.getCurrentProgram() != null) {
                    ScheduledNotification sn = NotificationFactory.createByType(7, NotificationType.SIX_WDP_RESET, "MainActivity", 1800000L, currentTime, -1);
                    sn.setTriggerStrategy(new MissedLog(1440));
                    sn.setExitStrategy(new NextInGroup(7, new MissedLog(1440)));
                    sn.schedule(context);
                }
            }
            // For integers, "> 8" and ">= 9" select the same values, so this block and the next
            // always run together.
            if (progress > 8) {
                recordStage(7);
                NotificationAdapter adapter = new NotificationAdapter();
                List<Integer> ids = adapter.getIdsOfType(NotificationType.SIX_WDP_RESET);
                for (Integer id : ids) {
                    ScheduledNotification.dismiss(context, id);
                }
            }
            if (progress >= 9) {
                recordStage(8);
                NotificationAdapter adapter = new NotificationAdapter();
                List<Integer> ids = adapter.getIdsOfType(NotificationType.SIX_WDP_RESET);
                for (Integer id : ids) {
                    ScheduledNotification.dismiss(context, id);
                }
            }
            if (progress >= 14) {
                // mark stages 9 to 12 as fully completed
                recordStage(9);
                recordStage(10);
                recordStage(11);
                recordStage(12);
                NotificationAdapter adapter = new NotificationAdapter();
                List<Integer> ids = adapter.getIdsOfType(NotificationType.SIX_WDP_RESET);
                for (Integer id : ids) {
                    ScheduledNotification.dismiss(context, id);
                }
            }
            // Counts the scheduled challenges of the current user from AppSettings; this part runs
            // only when a progress row exists.
            ScheduledChallengeDao sd = new ScheduledChallengeDao();
            int count = sd.getChallengesForUser(AppSettings.getUserId()).size();
            if (count > 0) {
                recordStage(13);
            }
            // With exactly 4 challenges, stage 13 is recorded a second time, which updates the row
            // written just above, and stage 14 is added. With 1 to 3 challenges only stage 13 is
            // recorded.
            if (count == 4) {
                recordStage(13);
                recordStage(14);
            }
        }
    }

    /**
     * Returns the position of the next message within the string array for the given id, or -1
     * when that stage is locked or already finished. A stored val that is not an integer raises
     * NumberFormatException from parseInt.
     */
    public int getStageIndex(int id) throws NumberFormatException {
        UserPrefRepository repo = new UserPrefRepository();
        UserPref storedPref = null;

        // Ids 19 to 21 are handled apart from the staged days. With several matching rows the last
        // one wins, and a missing row gives 0.
        if (id == 19 || id == 20 || id == 21) {
            List<UserPref> ups = repo.getPrefsForQuestions(new int[] {19,20,21});
            for (UserPref up : ups) {
                if (up.upqid == id) {
                    storedPref = up;
                }
            }
            if (storedPref == null) {
                return 0;
            } else {
                String[] stringArray = CustomApplication.getAppContext().getResources().getStringArray(ResourceMappings.RESOURCE_BY_DAY.get(id));
                // The stored count wraps around the array: val "7" with 5 messages gives 2. A
                // negative val leaves a negative remainder, which max clamps to 0.
                return Math.max(Integer.parseInt(storedPref.val) % stringArray.length, 0);
            }
        }

        // The day prefs are read before the progress check. Without any progress row every id
        // other than 19 to 21 returns -1.
        List<UserPref> ups = repo.getPrefsForQuestions(ResourceMappings.DAY_IDS);
        PlanRepository planRepo = new PlanRepository();
        int progress = 0;
        List<PlanProgress> pps = planRepo.getAllPlanProgress();
        if (pps.size() > 0) {
            progress = pps.get(0).getProgress_count();
        } else {
            return -1;
        }

        // Id 18 takes this branch only from progress 12 onwards; below that it falls through to
        // the general previous-stage logic.
        if (id == 18 && progress >= 12) {
            List<UserPref> up18 = repo.getPrefsForQuestions(new int[] {18});
            for (UserPref up : up18) {
                if (up.upqid == id) {
                    storedPref = up;
                }
            }
            if (storedPref == null) {
                int stage = 0;
                NotificationAdapter adapter = new NotificationAdapter();
                List<ScheduledNotification> ns = adapter.getNotificationsOfType(NotificationType.SIX_WDP_DISCOVERY);
                // count discovery notifications with a repeat type of 0
                for (ScheduledNotification n : ns) {
                    if (n.repeatType == 0) {
                        stage++;
                    }
                }
                String[] stringArray = CustomApplication.getAppContext().getResources().getStringArray(ResourceMappings.RESOURCE_BY_DAY.get(id));
                // With no stored 18 value, the count of discovery notifications whose repeatType
                // is 0 wraps: 7 counted against 5 messages gives 2.
                if (stage >= stringArray.length) {
                    stage = stage % stringArray.length;
                }
                return stage;
            } else {
                String[] stringArray = CustomApplication.getAppContext().getResources().getStringArray(ResourceMappings.RESOURCE_BY_DAY.get(id));
                int stage = 0;
                NotificationAdapter adapter = new NotificationAdapter();
                List<ScheduledNotification> ns = adapter.getNotificationsOfType(NotificationType.SIX_WDP_DISCOVERY);

                for (ScheduledNotification n : ns) {
                    if (n.repeatType == 0) {
                        stage++;
                    }
                }

                // The stored 18 value is added to the notification count without wrapping. A sum
                // equal to or past the array length reports -1.
                int stage18 = Math.max(Integer.parseInt(storedPref.val), 0);
                // For example, 2 counted notifications plus a stored "2" gives 4, which is
                // returned for a 5-message array and becomes -1 for a 4-message array.
                stage += stage18;

                return stage >= stringArray.length ? -1 : stage;
            }
        } else {
            // A stage unlocks only when the stage before it in DAY_IDS has a stored value equal to
            // that stage's array length, which is what recordStage writes.
            int stage = 0;
            // The loop is skipped only for id 5 when no day prefs exist at all, so stage 5 starts
            // at 0 for a new user.
            if (ups.size() != 0 || id != 5) {
                int prevId = findPreviousId(id);
                UserPref previous = null;
                UserPref current = null;
                for (UserPref up : ups) {
                    if (up.upqid == prevId) {
                        previous = up;
                    } else if (up.upqid == id) {
                        current = up;
                    }
                }
                // If the previous stage is complete, the current stored value is used, or 0 if
                // none is stored. If it is incomplete, the stage is locked (-1). With no previous
                // row, a stored current value is used as is and otherwise the result is -1.
                if (previous != null) {
                    if (CustomApplication.getAppContext().getResources().getStringArray(ResourceMappings.RESOURCE_BY_DAY.get(prevId)).length == Integer.parseInt(previous.val)) {
                        if (current != null) {
                            stage = Math.max(Integer.parseInt(current.val), 0);
                        }
                    } else {
                        stage = -1;
                    }
                } else if (current != null) {
                    stage = Math.max(Integer.parseInt(current.val), 0);
                } else {
                    stage = -1;
                }
            }
            // A stage that has reached its array length is reported as -1. With 4 messages, a
            // stored "4" gives -1 and a stored "2" gives 2.
            return CustomApplication.getAppContext().getResources().getStringArray(ResourceMappings.RESOURCE_BY_DAY.get(id)).length == stage ? -1 : stage;
        }
    }

    /**
     * Maps each stage or meal id to a fixed heading: 5–6 baseline, 7–12 reset, 13–18 discovery,
     * 19–21 meals. Any other id yields an empty string.
     */
    public String getStageMessage(int id) {
        switch (id) {
            case 5:
            case 6:
                return "Baseline Stage!";
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
                return "Reset Stage!";
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
                return "Discovery Stage!";
            case 19:
                return "Breakfast time!";
            case 20:
                return "Lunch time!";
            case 21:
                return "Dinner time!";
            default:
                return "";
        }
    }
}
