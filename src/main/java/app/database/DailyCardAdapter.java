/*
 * Supplies a RecyclerView with one card per day of logs, newest first. buildCards pulls per-day
 * maps from several stores for a time range, labels each day, attaches the matching period and
 * keeps only the days that pass the activity's dailyCardFilter. loadInitialCards fills dailyCards
 * at construction. loadOlderCards then appends earlier weeks, using oldestLoadedTime and
 * reachedEnd to track how far back loading has gone. reloadData refreshes the answers and
 * thresholds shared with view holders and bumps refreshCount, which each holder copies into
 * viewMode on bind. Meal deletion runs through removeMealLog, which shows an undo snackbar.
 */
package app.database;

import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.recyclerview.widget.RecyclerView;

import app.charts.FodmapCalculator.MealResult;
import app.dialogs.ScoreCalculator;
import app.fragments.DailyCardViewHolder;
import app.fragments.DailyFragment;
import app.fragments.PeriodTrackerFragment;
import app.notification.ScheduledNotification;

import com.prirovo.pressdemo.AppUtils;
import com.prirovo.pressdemo.AppSettings;
import com.prirovo.pressdemo.DataTypes.Answer;
import com.prirovo.pressdemo.DataTypes.Challenge;
import com.prirovo.pressdemo.DataTypes.DailyCard;
import com.prirovo.pressdemo.DataTypes.MealLog;
import com.prirovo.pressdemo.DataTypes.Note;
import com.prirovo.pressdemo.DataTypes.Period;
import com.prirovo.pressdemo.DataTypes.Symptom;
import com.prirovo.pressdemo.MainActivity;
import com.prirovo.pressdemo.R;
import com.google.android.material.snackbar.Snackbar;

import org.joda.time.DateTime;
import org.joda.time.Days;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import static com.prirovo.pressdemo.AppSettings.getEarliestLogTime;
import static com.prirovo.pressdemo.AppSettings.getOrganizationName;
import static com.prirovo.pressdemo.AppSettings.getUserId;
import static com.prirovo.pressdemo.AppSettings.isPeriodTrackedByDefault;
import static com.prirovo.pressdemo.AppUtils.addDays;
import static com.prirovo.pressdemo.AppUtils.scoreForDay;
import static com.prirovo.pressdemo.AppUtils.startOfDay;
import static java.lang.Math.min;
import static java.lang.Math.round;

public class DailyCardAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
    /**
     * Read once in initialize and used for card building and meal deletion. reloadData reads the
     * user id from AppSettings separately.
     */
    private int userId;
    private long oldestLoadedTime; // earliest day in the cards list
    private long earliestLogTime; // earliest day when logs exist
    private boolean reachedEnd; // reached beginning of logging history
    /**
     * Raised by reloadData. onBindViewHolder lifts each holder's viewMode up to this value, never
     * down.
     */
    public int refreshCount = 0;
    /**
     * Set in loadInitialCards from the "track period" preference and passed to every holder's bind
     * and bindListeners.
     */
    public boolean showPeriods = true;
    public MainActivity activity;
    public List<DailyCard> dailyCards;
    public List<Answer> answers;
    /**
     * Keys are the nutrient ids -7 to -10. Each pair holds the challenge result value, or -1 when
     * there is none, and the threshold.
     */
    public LinkedHashMap<Integer, Pair<Float,Float>> thresholds; // values and threshold for each nutrient
    /**
     * Both lists are handed to each holder's bind and are emptied whenever loadInitialCards runs.
     */
    public ArrayList<Integer> expandedItems = new ArrayList<>();
    public ArrayList<Integer> collapsedItems = new ArrayList<>();
    /**
     * Start-of-day millis of every period day, filled by addPeriodDays during each buildCards and
     * passed to the filter. As a set, it ignores days added twice.
     */
    public LinkedHashSet<Long> periodDays = new LinkedHashSet<>();

    public DailyCardAdapter(@NonNull MainActivity context)
    {
        initialize(context);
    }

    /**
     * activity must be assigned first, because loadInitialCards reads preferences and fragments
     * through it. earliestLogTime must be set before any loadOlderCards call.
     */
    private void initialize(@NonNull MainActivity context)
    {
        activity = context;
        userId = getUserId();
        // older boundary
        earliestLogTime = getEarliestLogTime();
        loadInitialCards();
    }

    /**
     * Flips the card according to its current visibility and returns true when the card is now
     * open. The arrow is at 90 degrees when open and 270 when closed.
     */
    private boolean toggleDetails(@NonNull DailyCardViewHolder dcvh)
    {
        boolean expanded;
        if (dcvh.cardContentBox.getVisibility() == View.GONE)
        {
            // open card contents box for this card
            dcvh.cardContentBox.setVisibility(RelativeLayout.VISIBLE);
            dcvh.cardArrow.setRotation(90);
            expanded = true;
        }
        else // already expanded
        {
            // close card contents box for this card
            dcvh.cardContentBox.setVisibility(RelativeLayout.GONE);
            dcvh.cardArrow.setRotation(270);
            expanded = false;
        }
        return expanded;
    }

    /**
     * With position -1 the log is looked up directly by loggedOn. Otherwise the entry under key is
     * removed from that card's food_logs map, and the removed entry's getMealId() is passed to the
     * same lookup.
     */
    private void removeMealLog(int position, float key , long loggedOn )
    {
        MealDao mealDao = new MealDao();
        MealLog log;
        if(position==-1)
            log =  mealDao.getMealLogByLoggedOn(loggedOn, userId);
        else
            log = mealDao.getMealLogByLoggedOn(dailyCards.get(position).food_logs.remove(key).getMealId(), userId);

        MealLogRepository repository = new MealLogRepository();
        // The upload is given 3500, matching the snackbar's 3500 ms duration, and UNDO calls
        // cancel on this same repository.
        repository.deleteMealLog(userId, log.logged_on);
        repository.uploadDeletedMeals(3500);

        // after delete, remove notifications scheduled within 3 hours
        for (int i=1; i<=3; i++)
        {
            int id = new NotificationAdapter().getIdAtTime( log.consumed_on + (3600000L * i) );
            if (id != -1)
                ScheduledNotification.dismiss(activity, id);
        }

        View view = activity.findViewById(android.R.id.content);
        String msg = "Deleted meal log";
        Snackbar snackBar = Snackbar.make(view, msg, 3500);

        // if undo is selected, cancel deletion and insert the meal log again
        MealLog finalLog = log;
        snackBar.setAction("UNDO",  actionView -> {
            undoMealDelete(repository, finalLog, actionView);
        });
        snackBar.setActionTextColor(activity.getResources().getColor(R.color.alt_text_link));
        snackBar.show();

        // The -1 path has no card position, so it refreshes the whole activity. Otherwise only the
        // item at position + 1 is redrawn.
        if(position==-1)
            activity.refreshAll();
        else
            refreshItem(position +1 );
    }

    @NonNull
    private List<DailyCard> buildCards(int id, long from, long to, boolean ignoreFilter)
    {
        // Sleep scores are fetched from one day earlier because each card shows the night before
        // it (see sleepDate below).
        long oneDayBefore = addDays(from, -1);
        LinkedHashMap fScores;
        // Only dates that are keys in this breath-log map become cards. The other maps are looked
        // up by the same Date key and may give null for a day.
        fScores = new BreathLogRepo().getBreathLogs(id, from, to);

        LinkedHashMap<Date, LinkedHashMap<Float, MealResult>> foodLogs =
                new MealDao().getMealLogsByDay(id, from, to);
        SymptomLogDao symptomLogDao = new SymptomLogDao();
        LinkedHashMap<Date, LinkedHashMap<Float, Symptom>> symptomLogs =
                buildSymptomMap(symptomLogDao, id, from, to);
        LinkedHashMap<Date, LinkedHashMap<Float, String>> medicationLogs =
                new MedicationRepository().getDailyTradeNames(id, from, to);
        LinkedHashMap<Date, List<Note>> noteLogs =
                new NoteStore().groupNotesByDay(id, from, to);
        LinkedHashMap<Date, Float> sleepScores =
                new SleepScoreTable().getScoresHistory(id, oneDayBefore, to);
        LinkedHashMap<Date, Float> stressScores =
                new PoopRepository().getScoresWithMargin(id, from, to);
        List<Period> periods = new PeriodLogDao().getPeriodsBefore(id, to);
        // Period days are added before the loop because the filter call below receives periodDays.
        if (periods != null)
            addPeriodDays(periods);

        List<DailyCard> cards = new ArrayList<>();
        List<Date> dates = new ArrayList<>(fScores.keySet());
        // Reverses the map's order so that the list runs opposite to it, newest first.
        // loadOlderCards relies on this when it appends older cards at the end.
        Collections.reverse(dates);

        Format formatter = new SimpleDateFormat("EEE MMM d");
        long todayStart = startOfDay(System.currentTimeMillis());
        long yesterdayStart = addDays(todayStart, -1);
        DateTime today = DateTime.now();
        for (Date breathLogDate : dates)
        {
            String cardTitle;
            String cardSubtitle;
            // This is an exact millisecond comparison, so a day matches only when its key equals
            // the start of today or yesterday. Those days get a word title with the "EEE MMM d"
            // date as subtitle, and other days get the date as title and no subtitle.
            if (breathLogDate.getTime() == todayStart)
            {
                cardSubtitle = formatter.format(breathLogDate);
                cardTitle = "Today";
            }
            else if (breathLogDate.getTime() == yesterdayStart)
            {
                cardSubtitle = formatter.format(breathLogDate);
                cardTitle = "Yesterday";
            }
            else
            {
                cardTitle = formatter.format(breathLogDate);
                cardSubtitle = "";
            }

            DateTime date = new DateTime(breathLogDate);
            int dayOffset = Days.daysBetween(date.withTimeAtStartOfDay(), today.withTimeAtStartOfDay()).getDays(); // offset from today by calendar days, not 24 hours

            // The card's sleep score is the one stored under the previous calendar day.
            Date sleepDate = new Date(addDays(breathLogDate.getTime(), -1));
            float prevNightSleepScore = scoreForDay(sleepScores, sleepDate);
            float stressScore = scoreForDay(stressScores, breathLogDate);

            // An all-zero Period stands for no period. The loop takes the first period, in list
            // order, that starts on or before this day.
            Period period = new Period(0,0,0,0);
            for (int i=0; i<=periods.size()-1; i++)
            {
                if (breathLogDate.getTime() >= periods.get(i).pertains_to)
                {
                    period = periods.get(i);
                    break;
                }
            }
            long dayStart = AppUtils.startOfDay(breathLogDate.getTime());
            // Counts the symptom scores logged between the day's start and 24 hours later.
            long dayEnd = dayStart + 86400000L;
            int symptomScoreLogs = symptomLogDao.getScoresByTime(id, dayStart, dayEnd).size();


            // first store the card in memory
            DailyCard card = new DailyCard(cardTitle, cardSubtitle, dayOffset,
                    (LinkedHashMap) fScores.get(breathLogDate), foodLogs.get(breathLogDate),
                    symptomLogs.get(breathLogDate), medicationLogs.get(breathLogDate),
                    noteLogs.get(breathLogDate), prevNightSleepScore, stressScore,period,symptomScoreLogs);

            // if no filter, bypass filter checks!
            if (ignoreFilter)
            {
                cards.add(card);
            }
            else if (activity.dailyCardFilter.getFilterResult(breathLogDate.getTime(), card, periodDays))
            {
                cards.add(card);
            }
        }

        return cards;
    }

    /**
     * Walks day by day from `from` to `to` and moves through the raw symptom timestamps in their
     * map order, giving each symptom to the day whose next-day boundary it falls before. This
     * expects the timestamps in ascending order. Every day in the range gets an entry, empty if no
     * symptom falls in it.
     */
    @NonNull
    private LinkedHashMap<Date, LinkedHashMap<Float, Symptom>>
    buildSymptomMap(SymptomLogDao symptomLogDao, int id, long from, long to)
    {
        LinkedHashMap<Long, Symptom> rawSymptomLogs = symptomLogDao.getSymptoms(id, from, to, false);
        LinkedHashMap<Date, LinkedHashMap<Float, Symptom>> symptomLogs = new LinkedHashMap<>();
        List<Long> symptomKeys = new ArrayList<>(rawSymptomLogs.keySet());
        List<Symptom> symptomValues = new ArrayList<>(rawSymptomLogs.values());
        long nextDay = addDays(from, 1);

        int symptomIndex = 0;
        while (from <= to)
        {
            LinkedHashMap<Float, Symptom> daysSymptoms = new LinkedHashMap<>();
            while (symptomIndex < symptomKeys.size() && symptomKeys.get(symptomIndex) < nextDay)
            {
                Symptom symptom = new Symptom(symptomValues.get(symptomIndex).label,
                                              symptomValues.get(symptomIndex).value);
                // The symptom's time of day is used as the key within its day.
                float scoreTime = AppUtils.getTimeOfDay(symptomKeys.get(symptomIndex));

                // avoid key collisions before finalising key..
                while (daysSymptoms.containsKey(scoreTime))
                    scoreTime += 0.1;

                daysSymptoms.put(scoreTime, symptom);
                ++symptomIndex;
            }
            symptomLogs.put(new Date(from), daysSymptoms);
            from = nextDay;
            nextDay = addDays(nextDay, 1);
        }

        return symptomLogs;
    }

    /**
     * Builds thresholds for ids -7, -8, -9 and -10 in that order. Each id matching a Challenge
     * constant reads its own "threshold …" float preference, and an id matching none gets -1.
     */
    private void loadThresholds()
    {
        // get all reactions regardless of food/nutrient
        ChallengeResultStore challengeResultStore = new ChallengeResultStore();
        LinkedHashMap<Integer, Float> nutrientResults = challengeResultStore.getFoodResults();

        // get the tested nutrients with their threshold values
        thresholds = new LinkedHashMap<>();
        float value;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        float threshold;

        for (int i = -7; i>= -10; i--)
        {
            switch (i)
            {
            case Challenge.INULIN_FOOD_ID:
                threshold = prefs.getFloat("threshold inulin", -1);
                break;
            case Challenge.SORBITOL_FOOD_ID:
                threshold = prefs.getFloat("threshold sorbitol", -1);
                break;

            case Challenge.LACTOSE_FOOD_ID:
                threshold = prefs.getFloat("threshold lactose", -1);
                break;

            case Challenge.FRUCTOSE_FOOD_ID:
                threshold = prefs.getFloat("threshold fructose", -1);
                break;

            default:
                threshold = -1f;
            }

            // set values if present
            if (nutrientResults.containsKey(i))
                value = nutrientResults.get(i);
            else
                value = -1; // invalid value

            // if no threshold is stored, compute it from the value, or from a default of 50
            if (threshold == -1)
            {
                // With no stored threshold, it is computed from the recorded value, or from 50
                // when no value was recorded.
                if (value != -1)
                    threshold = ScoreCalculator.computeScore(value);
                else
                    threshold = ScoreCalculator.computeScore(50.0F);
            }

            thresholds.put(i, new Pair<>(value, threshold));
        }
    }

    /**
     * Cancels the pending deleted-meal upload, reinserts the same MealLog object, and refreshes
     * everything so the card shows it again.
     */
    private void undoMealDelete(MealLogRepository repository, MealLog log, View view)
    {
        repository.cancel();
        MealDao mealDao = new MealDao();
        mealDao.insertMealLog(log, true);
        activity.refreshAll();
    }

    /**
     * Binds only when opening, so closing just hides the box. The value received as position is
     * the scrollToMinutes computed in onBindViewHolder, and it is passed to bind unchanged.
     */
    private void onFoldClick(@NonNull DailyCardViewHolder dcvh, int position, DailyCard card, View view)
    {
        boolean expand = toggleDetails(dcvh);
        if (expand)
            dcvh.bind(position, card, expandedItems, collapsedItems ,showPeriods);
    }

    /**
     * Runs from a posted Handler message in loadInitialCards. It appends older cards, then clears
     * the empty state that loadInitialCards set.
     */
    private void loadMoreOnEmpty()
    {
        loadOlderCards();
        if(activity.homeFragment!=null)
        {
            DailyFragment fragment = activity.homeFragment.trendsFragment.dailyFragment;
            if (fragment != null)
            {
                fragment.setEmptyState(false);
            }
        }
    }

    /**
     * Reloads answers and thresholds and redraws all cards, without creating a new card list.
     */
    public void reloadData()
    {
        answers = new AnswerTable().getRecentAnswers(AppSettings.getUserId());
        loadThresholds();
        refreshCount++;  // stored by each card view holder on its next bind
        notifyDataSetChanged();
    }

    /**
     * Expands each period into one timestamp per day: start + 86400000 × day. A period of duration
     * 3 adds start, start + 86400000 and start + 172800000, and duration 0 adds nothing.
     */
    public void addPeriodDays(List<Period> periods)
    {
        for (int i=0; i<=periods.size()-1; i++)
        {
            for (int day=0; day<=periods.get(i).duration-1; day++)
            {
                periodDays.add(periods.get(i).pertains_to + (86400000L * day));
            }
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder dch, int nothing)
    {
        DailyCardViewHolder dcvh = (DailyCardViewHolder)dch;

        // first the position (can change and is reusable)
        int position = dcvh.getBindingAdapterPosition();
        dcvh.position = position;
        DailyCard card = dailyCards.get(position);

        // remember the card's day offset
        dcvh.dayOffset = card.day_offset;

        // earliest logged time in hours (at most 6), rounded down to a multiple of 3
        float smallestTimeSoFar = min(360, minValue(card.f_scores.keySet()));
        smallestTimeSoFar = min(smallestTimeSoFar, minValue(card.food_logs.keySet()));
        smallestTimeSoFar = min(smallestTimeSoFar, minValue(card.symptom_logs.keySet()));
        // For example, an earliest key of 250 gives floor(250 / 60 / 3) × 3 = 3. Cards with no
        // keys fall back to 360, which gives 6.
        int scrollToMinutes = (int)round(Math.floor(smallestTimeSoFar/60/ 3) * 3);

        // now set card title (Today, Yesterday or date) and subtitle (date)
        dcvh.cardTitle.setText(card.card_title);
        dcvh.cardSubtitle.setText(card.card_subtitle);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // show or hide period tracking box based on settings
        boolean trackPeriod = prefs.getBoolean("track period", isPeriodTrackedByDefault());
        if(trackPeriod)
        {
            dcvh.periodTrendsLayout.setVisibility(View.VISIBLE);
            dcvh.dividerLine.setVisibility(View.VISIBLE);
        }
        else
        {
            dcvh.periodTrendsLayout.setVisibility(View.GONE);
            dcvh.dividerLine.setVisibility(View.GONE);
        }
        dcvh.periodTrendsLayout.setOnClickListener(
            view -> openPeriodTracking(dcvh, view));

        // store the latest refresh count in the view holder
        if (refreshCount > dcvh.viewMode)
            dcvh.viewMode = refreshCount;

        // A card starts collapsed only when it has no breath, food, symptom, note or medication
        // logs, both scores are -1, and it is not today's card (day_offset 0 always opens).
        if (card.f_scores.size() == 0
                && card.sleep_score == -1
                && card.stress_score == -1
                && card.symptom_logs.size() == 0
                && card.food_logs.size() == 0
                && card.note_logs.size() == 0
                && card.day_offset != 0
                && card.medication_logs.size() == 0)
        {
            // nothing to show, so collapse the card
            dcvh.cardContentBox.setVisibility(RelativeLayout.GONE);
            dcvh.cardArrow.setRotation(270);
        }
        else
        {
            dcvh.cardContentBox.setVisibility(RelativeLayout.VISIBLE);
            dcvh.cardArrow.setRotation(90);
            dcvh.bind(scrollToMinutes, card, expandedItems,collapsedItems,showPeriods);

        }
        // Tapping the title toggles this card through onFoldClick, using the card and value
        // captured in this bind.
        dcvh.cardTitleHitbox.setOnClickListener(
                view->onFoldClick(dcvh, scrollToMinutes, card, view));
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);

        View view = inflater.inflate(R.layout.item_daily_card, parent, false);

        DailyCardViewHolder dcvh = new DailyCardViewHolder(view, activity);
        // Listeners get the answers, thresholds and showPeriods values current when the holder is
        // created.
        dcvh.bindListeners(answers, thresholds, showPeriods);

        return dcvh;
    }



    /**
     * Creates an initial list of Cards based on recent logs
     *
     * @param ignoreFilter include days that do not match the current filter
     * @return recent day cards with logs
     */
    @NonNull
    public List<DailyCard> loadRecentCards(int id, boolean ignoreFilter)
    {
        long now = System.currentTimeMillis();
        // Six days before today's start, plus today, gives seven calendar days, loaded up to the
        // present moment.
        oldestLoadedTime = addDays(startOfDay(System.currentTimeMillis()), -6);
        return buildCards(id, oldestLoadedTime, now, ignoreFilter);
    }

    /**
     * Loads another week of older cards and adds them at the end of the card list,
     * continuing while a week yields no cards and the earliest log is not yet reached.
     *
     * @return the number of cards added
     */
    public int loadOlderCards()
    {
        // One millisecond before the oldest loaded day, so that day is not loaded twice. For
        // example, if oldestLoadedTime is D, this call covers D − 7 days up to D − 1 ms and leaves
        // oldestLoadedTime at D − 7 days.
        long from = oldestLoadedTime - 1;
        long to = addDays(oldestLoadedTime, -7);

        if (to <= earliestLogTime)
        {
            // look only as far back as the earliest day with logs
            to = startOfDay(earliestLogTime);
            reachedEnd = true;
        }
        oldestLoadedTime = startOfDay(to);

        // buildCards takes the older bound first, so `to` and `from` are passed in swapped order
        // here.
        List<DailyCard> olderCards = buildCards(userId, to, from, false);
        int size = olderCards.size();

        dailyCards.addAll(olderCards);
        // An empty week before the earliest log makes the method recurse. Only the innermost call
        // notifies, and since the empty weeks added nothing, getItemCount minus size still points
        // at the first new card.
        if (size == 0 && !reachedEnd)
        {
            return loadOlderCards();
        }

        notifyItemRangeInserted(getItemCount() - size, size);
        return size;
    }

    /**
     * Replaces present list of daily cards with a fresh load, going back far enough
     * to include the saved card to scroll to.
     */
    public void loadInitialCards()
    {
        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(activity);

        // forget which cards were expanded or collapsed
        expandedItems.clear();
        collapsedItems.clear();

        // The stored value is a day offset, 0 by default. For example, -10 gives an offset of -16,
        // so loading starts 16 days before today.
        int daysBefore = prefs.getInt("daily card to scroll to", 0);
        if (daysBefore < -6)
        {
            // offset can go back further than 6 days
            int offset = daysBefore - 6;
            oldestLoadedTime = addDays(startOfDay(System.currentTimeMillis()), offset);
            dailyCards = new ArrayList<>(
                    buildCards(userId, oldestLoadedTime, System.currentTimeMillis(), false));
        }
        else // actual card to scroll to is < 7 days back
            dailyCards = new ArrayList<>(loadRecentCards(userId, false));

        // period tracking is off by default for one institution
        showPeriods = prefs.getBoolean("track period",(isPeriodTrackedByDefault() && !getOrganizationName().equals("Johns Hopkins Medicine")));
        // Called after dailyCards is replaced, so its notifyDataSetChanged redraws the new list.
        reloadData();

        // With fewer than two cards the empty state is shown. Loading older cards is posted to run
        // after this call returns, which includes the case where it runs inside the constructor.
        if(dailyCards.size() < 2)
        {
            if(activity.homeFragment!=null)
            {
                DailyFragment fragment = activity.homeFragment.trendsFragment.dailyFragment;
                if (fragment != null)
                {
                    fragment.setEmptyState(true);
                }
            }

            Handler handler = new Handler();
            handler.post(() -> loadMoreOnEmpty());
        }
        else
        {
            if(activity.homeFragment!=null)
            {
                DailyFragment fragment = activity.homeFragment.trendsFragment.dailyFragment;
                if (fragment != null)
                {
                    fragment.setEmptyState(false);
                }
            }
        }
    }

    /**
     * Returns Float.MAX_VALUE for an empty set, so the min with 360 in onBindViewHolder keeps 360.
     */
    private float minValue(Set<Float> set)
    {
        float min = Float.MAX_VALUE;
        for (float each : set)
        {
            if (each < min)
                min = each;
        }
        return min;
    }

    private void openPeriodTracking(@NonNull DailyCardViewHolder dcvh, View view)
    {
        // Opens the period tracker at the day offset that the holder stored on its last bind.
        activity.showFragment(PeriodTrackerFragment.newInstance(dcvh.dayOffset), "PeriodTrackingFragment", true);
    }

    @Override
    public int getItemCount()
    {
        return dailyCards.size();
    }

    /**
     * True once loadOlderCards has reached the day of the earliest log, so no older cards remain
     * to load.
     */
    public boolean isReachedEnd()
    {
        return reachedEnd;
    }

    public void deleteMealLog(long loggedOn)
    {
        // Uses the position -1 path. The key argument is not read on that path.
        removeMealLog(-1,-1, loggedOn);
    }

    public void refreshItem(int position)
    {
        notifyItemChanged(position);
    }
}
