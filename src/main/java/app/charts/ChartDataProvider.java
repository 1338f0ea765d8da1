/*
 * Builds chart datasets and summary numbers for the user returned by AppSettings.getUserId(), from
 * logged breath fermentation scores, meals, symptoms, poop, stress and sleep scores, and
 * medications. Each public method creates its own repository or DAO objects, then queries one
 * window per day. Windows are either whole-day slices found by stepping back in multiples of
 * dayMillis from a reference time, or sub-ranges given as offsets added to each day's midnight.
 * Per-day results are combined into means, minima, maxima or counts and wrapped in MPAndroidChart
 * entries. Line series get their colors and drawing flags from styleSeries. The only shared state
 * is the activity, used to look up colors, so the methods can be called in any order.
 */
package app.charts;

import com.amazonaws.transform.MapEntry;
import com.prirovo.pressdemo.CustomApplication;
import com.prirovo.pressdemo.DataTypes.DayScore;
import com.prirovo.pressdemo.DataTypes.FermentationScore;
import com.prirovo.pressdemo.DataTypes.MealLog;
import com.prirovo.pressdemo.DataTypes.Medication;
import com.prirovo.pressdemo.DataTypes.Poop;
import com.prirovo.pressdemo.DataTypes.Symptom;
import com.prirovo.pressdemo.MainActivity;
import com.prirovo.pressdemo.R;
import com.prirovo.pressdemo.AppUtils;
import com.prirovo.pressdemo.AppSettings;

import app.fragments.ProgressDataSet;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.database.SleepScoreTable;
import app.database.PoopRepository;
import app.database.MedicationRepository;
import app.database.SymptomLogDao;
import app.database.MealDao;
import app.database.BreathLogRepo;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import org.apache.commons.text.WordUtils;

public class ChartDataProvider {

    /**
     * Used to resolve color resources in styleSeries, fermentationSeries, currentWeekBreathChart
     * and mealBreakdownChart, so it must be non-null before any of those run.
     */
    MainActivity activity;

    public ChartDataProvider(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * 24 × 60 × 60 × 1000 milliseconds. Every day window in this class is a fixed step of this
     * length from a reference time.
     */
    final long dayMillis = 86400000L;

    /**
     * A bar entry that also carries a symptom name, so the value formatter in symptomDetailChart
     * can print the name instead of the number. Because BarEntry is a subclass of Entry, these
     * points can go into line dataset lists.
     */
    public class SymptomPoint extends BarEntry {
        String label = "";
        public SymptomPoint(float x, float y, String label) {
            super(x, y);
            // A null label keeps the "" default, so the label field is never null when the
            // formatter wraps it.
            if(label != null)
                this.label = label;
        }
    }

    // Half-hour slot of the day: two slots per hour, the second one after minute 30
    private int timeBucket(long date) {
        // Example: 14:45 gives 2 × 14 = 28, and minute 45 is above 30, so the slot is 29. 14:30
        // stays at slot 28, so a day spans slots 0 to 47.
        int val = 2 * AppUtils.getHourOfDay(date);
        if(AppUtils.getMinuteOfHour(date) > 30)
            val++;

        return val;
    }

    /**
     * Returns up to five symptom labels from the DAO's top ranking for a seven-day window. week 0
     * ends with the current day, and each higher week moves the window back seven days.
     */
    public ArrayList<String> weekTopSymptomLabels(int week) {
        SymptomLogDao dao = new SymptomLogDao();
        org.joda.time.DateTime dt = org.joda.time.DateTime.now();
        // Example: week 1 gives wM1 = 6. The window then runs from the start of the day 13 days
        // ago to the start of the day 6 days ago. Week 0 gives wM1 = -1, so the end is the start
        // of tomorrow.
        int wM1 = (week * 7) - 1;
        long startDate = AppUtils.startOfDay(dt.minusDays(wM1 + 7).getMillis());
        long endDate = AppUtils.startOfDay(org.joda.time.DateTime.now().minusDays(wM1).getMillis());
        ArrayList<String> labels = dao.getTopSymptomLabels(AppSettings.getUserId(), startDate, endDate, 5);
        return labels;
    }

    /**
     * Returns seven keys, 0 to 6, with the mean symptom value per day scaled to an integer percent
     * of a 0–10 scale. Key 6 is the day ending at epoch. A null symName averages every symptom in
     * each day.
     */
    public LinkedHashMap<Integer, Integer> symptomIntensityByDay(long epoch, String symName) {
        SymptomLogDao dao = new SymptomLogDao();
        LinkedHashMap<Integer, Integer> dayIntensity = new LinkedHashMap<>();

        for (int i = 6; i >= 0; i--) {
            float total = 0;
            float count = 0;
            // Day window for key 6 - i: from epoch - (i+1) days up to epoch - i days. With i = 6,
            // that is the oldest day, from epoch - 7 days to epoch - 6 days.
            LinkedHashMap<Long, Symptom> symptoms = dao.getSymptoms(AppSettings.getUserId(), epoch - (i + 1) * dayMillis, epoch - (i * dayMillis), true);
            for (Symptom s : symptoms.values()) {
                //If null, fetch all symptoms, otherwise only fetch the selected one
                if(symName != null && !symName.equals(s.label))
                    continue;
                total += s.value;
                count++;
            }
            // Example: values 4 and 6 give 10 / 2 / 10 = 0.5, which rounds to 50. Any logged day
            // is floored at 0.1, which gives 10. A day with no match divides 0 by 0. Math.max
            // passes the resulting NaN through, and the next line turns it into 0.
            Float meanIntensity = Math.max(total / count / 10, .1f);
            meanIntensity = meanIntensity.isNaN() ? 0 : meanIntensity;
            Integer val = Math.round(meanIntensity * 100);

            // The loop counts i down, so keys go into the LinkedHashMap in the order 0 to 6,
            // oldest day first.
            dayIntensity.put(6 - i, val);
        }

        return dayIntensity;
    }

    /**
     * Same per-day calculation as symptomIntensityByDay, done once for each label in list order.
     * The outer map keeps that order. A null element in labels averages all symptoms under a null
     * key.
     */
    public LinkedHashMap<String, LinkedHashMap<Integer, Integer>> symptomIntensityByLabel(long epoch, List<String> labels) {
        SymptomLogDao dao = new SymptomLogDao();
        LinkedHashMap<String, LinkedHashMap<Integer, Integer>> symptomIntensities = new LinkedHashMap<>();
        for(String symName : labels) {
            LinkedHashMap<Integer, Integer> dayIntensity = new LinkedHashMap<>();
            for (int i = 6; i >= 0; i--) {
                float total = 0;
                float count = 0;
                // The same day's symptoms are fetched again for every label, so the query count is
                // 7 × labels.size().
                LinkedHashMap<Long, Symptom> symptoms = dao.getSymptoms(AppSettings.getUserId(), epoch - (i + 1) * dayMillis, epoch - (i * dayMillis), true);
                for (Symptom s : symptoms.values()) {
                    if(symName != null && !symName.equals(s.label))
                        continue;
                    total += s.value;
                    count++;
                }
                Float meanIntensity = Math.max(total / count / 10, .1f);
                meanIntensity = meanIntensity.isNaN() ? 0 : meanIntensity;
                Integer val = Math.round(meanIntensity * 100);

                dayIntensity.put(6 - i, val);
            }

            symptomIntensities.put(symName, dayIntensity);
        }

        return symptomIntensities;
    }

    /**
     * Sums counts from five repositories over the same week, epoch and date arguments. Symptoms
     * add two terms: countEntries and the size of getEntriesInRange.
     */
    public int totalEntryCount(int week, long epoch, long date) {
        BreathLogRepo breathDao = new BreathLogRepo();
        MealDao mealDao = new MealDao();
        SymptomLogDao symptomDao = new SymptomLogDao();
        PoopRepository dailyDao = new PoopRepository();
        SleepScoreTable sleepDao = new SleepScoreTable();

        int total = breathDao.countTests(week, epoch, date, true) +
                mealDao.countMealLogs(week, epoch, date) + symptomDao.countEntries(week, epoch, date, true) +
                symptomDao.getEntriesInRange(week, epoch, date).size() + dailyDao.countScores(week, epoch, date, true) + sleepDao.countScoreDays(week, epoch, date, true);

        return total;
    }

    /**
     * The base style is applied first. Case blocks then override it, for example turning off the
     * circles and their holes and setting the line width to 0 for the breath charts. An unknown type
     * keeps only the base style.
     */
    public LineDataSet styleSeries(LineDataSet areaSery, String type) {
        areaSery.setDrawValues(false);
        areaSery.setValueTextSize(10);
        areaSery.setLineWidth(2);
        areaSery.setDrawCircleHole(false);
        areaSery.setDrawCircles(true);

        // A switch on a String throws NullPointerException for a null type. A type must match a
        // case string exactly, including case and the space, to get colors.
        switch(type) {

            // Sleep sets line, fill and circle to the same color but keeps the base circles.
            // Drawing fill is not enabled here, so the fill color only shows if a caller turns
            // fill on.
            case "Sleep Chart":
                areaSery.setFillColor(activity.getResources().getColor(R.color.sleepPrimary));
                areaSery.setCircleColor(activity.getResources().getColor(R.color.sleepPrimary));
                areaSery.setColor(activity.getResources().getColor(R.color.sleepPrimary));
                break;
            // Breath series draw no circles and a solid filled area (alpha 255). A line width of 0
            // means only the filled shape is visible. Methane below repeats this with its own
            // color.
            case "Hydrogen Chart":
                areaSery.setDrawCircleHole(false);
                areaSery.setDrawCircles(false);
                areaSery.setDrawFilled(true);
                areaSery.setDrawCircleHole(false);
                areaSery.setColors(activity.getResources().getColor(R.color.breathHydrogen));
                areaSery.setFillColor(activity.getResources().getColor(R.color.breathHydrogen));
                areaSery.setFillAlpha(255);
                areaSery.setLineWidth(0);
                break;
            case "Methane Chart":
                areaSery.setDrawCircleHole(false);
                areaSery.setDrawCircles(false);
                areaSery.setDrawFilled(true);
                areaSery.setDrawCircleHole(false);
                areaSery.setColors(activity.getResources().getColor(R.color.breathMethane));
                areaSery.setFillColor(activity.getResources().getColor(R.color.breathMethane));
                areaSery.setFillAlpha(255);
                areaSery.setLineWidth(0);
                break;
            // The line color comes from the activity, while fill and circle colors come from the
            // application context. Both resolve the same color id.
            case "Poop Chart":
                areaSery.setColor(activity.getResources().getColor(R.color.poopPrimary));
                areaSery.setFillColor(CustomApplication.getAppContext().getResources().getColor(R.color.poopPrimary));
                areaSery.setCircleColor(CustomApplication.getAppContext().getResources().getColor(R.color.poopPrimary));
                break;
            case "Stress Chart":
                areaSery.setColor(activity.getResources().getColor(R.color.stressPrimary));
                areaSery.setFillColor(CustomApplication.getAppContext().getResources().getColor(R.color.stressPrimary));
                areaSery.setCircleColor(CustomApplication.getAppContext().getResources().getColor(R.color.stressPrimary));
                break;
            // Only the circle and line colors are set. The fill stays at the dataset default, and
            // circles stay on from the base style.
            case "Symptom Chart":
                areaSery.setCircleColor(activity.getResources().getColor(R.color.symptomPrimary));
                areaSery.setColor(activity.getResources().getColor(R.color.symptomPrimary));

                break;
        }

        return areaSery;
    }

    /**
     * Mean fermentation score for tests created from epoch - 6 days to epoch - 1 day.
     */
    public float averageFermentation(long epoch) {
        BreathLogRepo dao = new BreathLogRepo();
        LinkedHashMap<Long, Float> scores = new LinkedHashMap<>();
        float total = 0;

        List<FermentationScore> localScores = dao.getFermentationScores(AppSettings.getUserId(), epoch - (6 * dayMillis), epoch - (1 * dayMillis));
        for (FermentationScore s : localScores) {
            // Scores are keyed by creation time, so two tests with the same timestamp count once,
            // and the later one in list order wins.
            scores.put(s.getTest_created_on(), s.getFermentation_score());
        }

        for (Map.Entry<Long, Float> entry : scores.entrySet()) {
            total += entry.getValue();
        }


        // With no scores this is 0f / 0, which gives NaN in float arithmetic.
        return total / scores.size();
    }

    /**
     * Loads every meal logged from six days before the start of epoch's day up to that start, then
     * scores them together.
     */
    public float averageMealScore(long epoch) {
        MealDao dao = new MealDao();
        FodmapCalculator calc = new FodmapCalculator();

        long date = AppUtils.startOfDay(epoch);
        List<MealLog> meals = dao.getMealLogsBetween(date - (6 * dayMillis), date, AppSettings.getUserId());
        List<FodmapCalculator.MealResult> mealResults = new ArrayList<>();

        for(MealLog m : meals)
            mealResults.add(calc.loadMeal(m.logged_on, AppSettings.getUserId()));


        // The combined score from calc.scoreFor with selector 0 is divided by a fixed 7 days, not
        // by the number of meals. For example, a total of 14 returns 2.
        float totalAverage = calc.scoreFor(mealResults, 0);

        return totalAverage / 7;
    }

    /**
     * Plots one calendar day, week days before today. Each poop score is placed at its half-hour
     * slot.
     */
    public LineDataSet poopChart(int week) {
        SymptomLogDao dao = new SymptomLogDao();
        List<Entry> poopEntries = new ArrayList<>();

        long startTime = AppUtils.startOfDay(org.joda.time.DateTime.now().minusDays(week).getMillis());
        long endTime = AppUtils.endOfDay(org.joda.time.DateTime.now().minusDays(week).getMillis());

        // Poop scores come from SymptomLogDao.getScoresByTime, keyed by time in milliseconds. Each
        // key becomes an x value through timeBucket.
        LinkedHashMap<Long, Float> scores = dao.getScoresByTime(AppSettings.getUserId(), startTime, endTime);
        if (scores.size() != 0) {
            for (Map.Entry<Long, Float> entry : scores.entrySet()) {
                float timeBucket = timeBucket(entry.getKey());
                poopEntries.add(new Entry(timeBucket, entry.getValue()));
            }
        }

        // A single point is padded with copies one slot either side, so the line has a visible
        // segment. For example, slot 20 becomes slots 19, 20 and 21.
        if (poopEntries.size() == 1) {
            Entry first = poopEntries.get(0);
            Entry last = poopEntries.get(poopEntries.size() - 1);
            poopEntries.add(0, new Entry(first.getX() - 1, first.getY()));
            poopEntries.add(new Entry(last.getX() + 1, last.getY()));

        }

        LineDataSet poopSery = new LineDataSet(poopEntries, "Daily");

        String chartType = "Poop Chart";

        return styleSeries(poopSery, chartType);
    }

    /**
     * Same single-day layout as poopChart, but stress scores come from
     * PoopRepository.getScoresWithMargin, keyed by Date.
     */
    public LineDataSet stressChart(int week) {
        PoopRepository dao = new PoopRepository();
        List<Entry> stressEntries = new ArrayList<>();

        long startTime = AppUtils.startOfDay(org.joda.time.DateTime.now().minusDays(week).getMillis());
        long endTime = AppUtils.endOfDay(org.joda.time.DateTime.now().minusDays(week).getMillis());

        LinkedHashMap<Date, Float> scores = dao.getScoresWithMargin(AppSettings.getUserId(), startTime, endTime);
        if (scores.size() != 0) {
            for (Map.Entry<Date, Float> entry : scores.entrySet()) {
                float timeBucket = timeBucket(entry.getKey().getTime());
                stressEntries.add(new Entry(timeBucket, entry.getValue()));
            }
        }

        // A single point is padded by half a slot either side, not a full slot as in poopChart.
        // For example, slot 20 becomes 19.5, 20 and 20.5.
        if (stressEntries.size() == 1) {
            Entry first = stressEntries.get(0);
            Entry last = stressEntries.get(stressEntries.size() - 1);
            stressEntries.add(0, new Entry(first.getX() - .5f, first.getY()));
            stressEntries.add(new Entry(last.getX() + .5f, last.getY()));

        }

        LineDataSet stressSery = new LineDataSet(stressEntries, "Stress");

        String chartType = "Stress Chart";

        return styleSeries(stressSery, chartType);
    }

    /**
     * Up to five top symptom labels for the one calendar day week days before today, from its
     * start to its end.
     */
    public ArrayList<String> dayTopSymptomLabels(int week) {
        SymptomLogDao dao = new SymptomLogDao();

        long startDate = AppUtils.startOfDay(org.joda.time.DateTime.now().minusDays(week).getMillis());
        long endDate = AppUtils.endOfDay(org.joda.time.DateTime.now().minusDays(week).getMillis());
        ArrayList<String> labels = dao.getTopSymptomLabels(AppSettings.getUserId(), startDate, endDate, 5);
        return labels;
    }

    /**
     * Builds one line series per symptom label for a single day, week days back. x is the
     * half-hour slot and y is the symptom value.
     */
    public LineData symptomChart(int week, String symName) {
        SymptomLogDao lineChartDB = new SymptomLogDao();
        LineData data = new LineData();

        long startDate = AppUtils.startOfDay(org.joda.time.DateTime.now().minusDays(week).getMillis());
        long endDate = AppUtils.endOfDay(org.joda.time.DateTime.now().minusDays(week).getMillis());

        LinkedHashMap<Long, Symptom> aggregatedScore = lineChartDB.getSymptoms(AppSettings.getUserId(), startDate, endDate, false);
        LinkedHashMap<String, ArrayList<Entry>> symptomScores = new LinkedHashMap<>();

        if (aggregatedScore.size() > 0) {
            for (Symptom s : aggregatedScore.values()) {
                //If null, fetch all symptoms, otherwise only fetch the selected one
                if(symName != null && !symName.equals(s.label))
                    continue;

                // pertains_to, not a creation time, decides which half-hour slot a symptom falls
                // in.
                float timeBucket = timeBucket(s.pertains_to);
                ArrayList<Entry> point = new ArrayList<>();

                // Symptoms are grouped by label. Groups appear in the order each label is first
                // seen, and that sets the order of the datasets.
                if (symptomScores.containsKey(s.label)) {
                    symptomScores.get(s.label).add(new SymptomPoint(timeBucket, s.value, s.label));
                } else {

                    point.add(new SymptomPoint(timeBucket, s.value, s.label));
                    symptomScores.put(s.label, point);

                }

            }

            // Each label becomes its own dataset with an empty legend label, styled as a symptom
            // chart.
            for (String key : symptomScores.keySet()) {
                LineDataSet chartSery = new LineDataSet(symptomScores.get(key), "");


                // A label with only one point gets two extra plain Entry points, half a slot
                // either side. The cast is valid because this method adds only SymptomPoints
                // before this step.
                if (symptomScores.get(key).size() == 1) {
                    SymptomPoint point = (SymptomPoint) symptomScores.get(key).get(0);
                    symptomScores.get(key).add(new Entry(point.getX() - .5f, point.getY()));
                    symptomScores.get(key).add(new Entry(point.getX() + .5f, point.getY()));


                }

                String chartType = "Symptom Chart";
                styleSeries(chartSery, chartType);
                data.addDataSet(chartSery);
            }

        }

        return data;
    }

    /**
     * Maps a day index to one medication for each of the last 30 days (monthMode) or 7 days before
     * epoch. Days with nothing logged get no key, so callers must expect gaps.
     */
    public LinkedHashMap<Integer, Medication> medicationByDay(long epoch, boolean monthMode) {
        MedicationRepository dao = new MedicationRepository();
        LinkedHashMap<Integer, Medication> dayMeds = new LinkedHashMap<>();

        if (monthMode) {
            for (int i = 29; i >= 0; i--) {
                LinkedHashMap<Long, Medication> meds = dao.getMedicationsBetween(AppSettings.getUserId(), epoch - (i + 1) * dayMillis, epoch - (i * dayMillis));
                if (!meds.isEmpty()) {
                    // Only the first medication in the map's iteration order is kept for a day,
                    // and any others that day are dropped.
                    Map.Entry<Long,Medication> entry = meds.entrySet().iterator().next();
                    Medication value = entry.getValue();
                    dayMeds.put(29 - i, value);
                }
            }
        } else {
            for (int i = 6; i >= 0; i--) {
                LinkedHashMap<Long, Medication> meds = dao.getMedicationsBetween(AppSettings.getUserId(), epoch - (i + 1) * dayMillis, epoch - (i * dayMillis));
                if (!meds.isEmpty()) {
                    Map.Entry<Long,Medication> entry = meds.entrySet().iterator().next();
                    Medication value = entry.getValue();
                    dayMeds.put(6 - i, value);
                }
            }
        }

        return dayMeds;
    }

    /**
     * Loads the same six-day meal window as averageMealScore. It returns whatever
     * calc.maxContributor reports for those meals.
     */
    public Map.Entry<Integer, Float> mealScoreSummary(long epoch) {
        MealDao dao = new MealDao();
        FodmapCalculator calc = new FodmapCalculator();
        Map.Entry<Integer, Float> foodScoreAverage = new MapEntry();

        long date = AppUtils.startOfDay(epoch);
        List<MealLog> meals = dao.getMealLogsBetween(date - (6 * dayMillis), date, AppSettings.getUserId());
        List<FodmapCalculator.MealResult> mealResults = new ArrayList<>();

        for(MealLog m : meals)
            mealResults.add(calc.loadMeal(m.logged_on, AppSettings.getUserId()));

        return calc.maxContributor(mealResults);
    }

    /**
     * Returns keys 0 to 6, oldest first, each holding that day's poop count and mean score. A day
     * with nothing logged gets Poop(0, 0).
     */
    public LinkedHashMap<Integer, Poop> poopCountsByDay(long epoch) {
        SymptomLogDao dao = new SymptomLogDao();
        LinkedHashMap<Integer, Poop> dayPoops = new LinkedHashMap<>();

        for (int i = 6; i >= 0; i--) {
            LinkedHashMap<Long, Float> poopScores = dao.getScoresByTime(AppSettings.getUserId(), epoch - (i + 1) * dayMillis, epoch - (i * dayMillis));

            float avgScore = 0;
            for(Map.Entry<Long, Float> entry : poopScores.entrySet())
                avgScore += entry.getValue();

            int poopCt = poopScores.size();
            // The divide only runs when the sum is positive, which also avoids dividing by a count
            // of 0. Example: scores 3 and 5 give a sum of 8, a count of 2 and a mean of 4.
            if(avgScore > 0)
                avgScore = avgScore / poopCt;

            Poop s = new Poop(poopCt, avgScore);

            dayPoops.put(6 - i, s);
        }

        return dayPoops;
    }

    /**
     * Plots every poop score over 7 days (or 31 in monthMode). Each day is narrowed to the
     * startTime–endTime offsets from that day's midnight.
     */
    public LineDataSet poopSeries(int week, long startTime, long endTime, boolean monthMode) {
        SymptomLogDao dao = new SymptomLogDao();
        List<Entry> poopEntries = new ArrayList<>();

        long iterStart = 0;
        int iterEnd = 6;
        long sTime = 0, eTime = 0;

        // In monthMode the loop covers i = 30 down to 0, which is 31 days. The anchor is the start
        // of the day week*30 - 1 days ago. For week 0 that is the start of tomorrow, so the newest
        // window is today.
        if(monthMode) {
            iterEnd = 30;
            iterStart = AppUtils.startOfDay(org.joda.time.DateTime.now().minusDays(week*30 - 1).getMillis());
        } else {
            iterStart = AppUtils.startOfDay(org.joda.time.DateTime.now().minusDays(week*7 - 1).getMillis());
        }

        for(int i = iterEnd; i >= 0; i--) {
            sTime = startTime;
            eTime = endTime;

            // startTime and endTime are offsets added to the anchor midnight, and each iteration
            // then steps back (i+1) days.
            sTime += iterStart;
            eTime += iterStart;

            // Here epoch is a length of time, (i+1) days, not a point in time.
            long epoch = (i + 1) * dayMillis;

            LinkedHashMap<Long, Float> poopScores = dao.getScoresByTime(AppSettings.getUserId(), sTime - epoch, eTime - epoch);

            if (poopScores.size() != 0) {
                // Several scores on one day are spread evenly across that day's unit of x. For
                // example, three scores on day 2 land at 2, 2.33 and 2.67, in map order.
                float incr = poopScores.size();
                float add = 0;
                for (Map.Entry<Long, Float> entry : poopScores.entrySet()) {
                    poopEntries.add(new Entry(iterEnd - i + add, entry.getValue()));
                    add+= 1/incr;
                }

            }
        }

        LineDataSet poopSery = new LineDataSet(poopEntries, "Daily");
        String chartType = "Poop Chart";

        return styleSeries(poopSery, chartType);
    }

    /**
     * Same x layout as poopSeries, but each window is a whole day with no time-of-day offsets.
     */
    public LineDataSet poopSeriesForPeriod(int week, boolean monthMode) {
        SymptomLogDao dao = new SymptomLogDao();
        List<Entry> poopEntries = new ArrayList<>();

        long startDate = 0;
        int end = 6;

        if(monthMode) {
            startDate = AppUtils.startOfDay(org.joda.time.DateTime.now().minusDays(week*30 - 1).getMillis());
            end = 30;
        } else
            startDate = AppUtils.startOfDay(org.joda.time.DateTime.now().minusDays(week*7 - 1).getMillis());

        for(int i = end; i >= 0; i--) {

            long epoch = (i + 1) * dayMillis;

            // The window runs from startDate - (i+1) days for exactly one dayMillis. With week 0
            // and i = 0 it covers today, because startDate is the start of tomorrow.
            LinkedHashMap<Long, Float> poopScores = dao.getScoresByTime(AppSettings.getUserId(), startDate - epoch, startDate - epoch + dayMillis);

            if (poopScores.size() != 0) {
                float incr = poopScores.size();
                float add = 0;
                for (Map.Entry<Long, Float> entry : poopScores.entrySet()) {
                    poopEntries.add(new Entry(end - i + add, entry.getValue()));
                    add+= 1/incr;
                }

            }
        }

        LineDataSet ch = new LineDataSet(poopEntries, "Daily");

        String chartType = "Poop Chart";

        return styleSeries(ch, chartType);
    }


    /**
     * Builds line datasets of per-day fermentation, hydrogen and methane scores over 7 or 30 days.
     * Each day is limited to the startTime–endTime offsets, and intensity picks the mean (0), max
     * (1) or min (2).
     */
    public ArrayList<ILineDataSet> fermentationSeries(int week, long startTime, long endTime, boolean compressed, int intensity, boolean monthMode) {
        BreathLogRepo dao = new BreathLogRepo();
        ArrayList<ILineDataSet> dataSets = new ArrayList<>();

        List<Entry> fermentationEntries = new ArrayList<>();
        List<Entry> methaneEntries = new ArrayList<>();
        List<Entry> hydrogenEntries = new ArrayList<>();


        int numDays = 6;
        if(monthMode)
            numDays = 29;

        // Example: week 0 gives minusDays(-1), which is the start of tomorrow, so the loop ends
        // with today. Week 1 gives minusDays(6), which moves the whole range back by 7 days (or 30
        // days in monthMode).
        long currentDate = AppUtils.startOfDay(org.joda.time.DateTime.now().minusDays(week*(numDays + 1) - 1).getMillis());

        for(int i = numDays; i >= 0; i--) {

            long epoch = (i + 1) * dayMillis;
            // Minima start at 100 and maxima at 0, so any score from 0 to 100 replaces them on the
            // first comparison.
            float maxHy = 0, minHy = 100, aveHy = 0, maxFe = 0, minFe = 100, aveFe = 0, maxME = 0, minME = 100, aveME = 0;

            LinkedHashMap<Long, FermentationScore> ferSco = new LinkedHashMap<>();

            List<FermentationScore> localScores = dao.getFermentationScores(AppSettings.getUserId(), currentDate + startTime - epoch, currentDate + endTime - epoch);
            for (FermentationScore s : localScores) {
                // Tests are keyed by creation time, so duplicate timestamps collapse to the last
                // score in the list.
                ferSco.put(s.getTest_created_on(), s);
            }

            if (ferSco.size() != 0) {

                for (Map.Entry<Long, FermentationScore> entry : ferSco.entrySet()) {
                    aveFe += entry.getValue().getFermentation_score();
                    minFe = Math.min(minFe, entry.getValue().getFermentation_score());
                    maxFe = Math.max(maxFe, entry.getValue().getFermentation_score());

                    aveHy += entry.getValue().getFermentation_score_h2();
                    minHy = Math.min(minHy, entry.getValue().getFermentation_score_h2());
                    maxHy = Math.max(maxHy, entry.getValue().getFermentation_score_h2());

                    aveME += entry.getValue().getFermentation_score_ch4();
                    minME = Math.min(minME, entry.getValue().getFermentation_score_ch4());
                    maxME = Math.max(maxME, entry.getValue().getFermentation_score_ch4());

                }

                aveFe = aveFe / ferSco.size();
                aveHy = aveHy / ferSco.size();
                aveME = aveME / ferSco.size();

                // Every value is floored at 1. Days with no tests add no entry, so the x values 0
                // to numDays can have gaps. An intensity other than 0, 1 or 2 adds nothing for
                // that day.
                switch (intensity) {
                    case 0:
                        fermentationEntries.add(new BarEntry(numDays - i, Math.max(aveFe, 1)));
                        methaneEntries.add(new BarEntry(numDays - i, Math.max(aveME, 1)));
                        hydrogenEntries.add(new BarEntry(numDays - i, Math.max(aveHy, 1)));
                        break;
                    case 1:
                        fermentationEntries.add(new BarEntry(numDays - i, Math.max(maxFe, 1)));
                        methaneEntries.add(new BarEntry(numDays - i, Math.max(maxME, 1)));
                        hydrogenEntries.add(new BarEntry(numDays - i, Math.max(maxHy, 1)));
                        break;
                    case 2:
                        fermentationEntries.add(new BarEntry(numDays - i, Math.max(minFe, 1)));
                        methaneEntries.add(new BarEntry(numDays - i, Math.max(minME, 1)));
                        hydrogenEntries.add(new BarEntry(numDays - i, Math.max(minHy, 1)));
                        break;
                }
            }
        }

        // The compressed view adds only two datasets: the filled fermentation area, then the
        // filled methane area. Hydrogen values are computed but not added.
        if(compressed) {
            LineDataSet fermentationSery = new LineDataSet(fermentationEntries, "");
            fermentationSery.setDrawCircleHole(false);
            fermentationSery.setDrawCircles(false);
            fermentationSery.setDrawFilled(true);
            fermentationSery.setDrawCircleHole(false);
            fermentationSery.setColors(activity.getResources().getColor(R.color.primaryColor));
            fermentationSery.setFillColor(activity.getResources().getColor(R.color.breathHydrogen));
            fermentationSery.setFillAlpha(255);
            fermentationSery.setLineWidth(1.5f);
            fermentationSery.setDrawValues(false);
            fermentationSery.setDrawHighlightIndicators(false);



            dataSets.add(fermentationSery);
        } else {
            // The expanded view draws unfilled 2-pixel lines, in the order fermentation, hydrogen,
            // then methane.
            LineDataSet fermentationSery = new LineDataSet(fermentationEntries, "");
            fermentationSery.setDrawCircleHole(false);
            fermentationSery.setDrawCircles(false);
            fermentationSery.setDrawCircleHole(false);
            fermentationSery.setColors(activity.getResources().getColor(R.color.primaryColor));
            fermentationSery.setFillAlpha(255);
            fermentationSery.setLineWidth(2f);

            fermentationSery.setDrawValues(false);
            fermentationSery.setDrawHighlightIndicators(false);

            dataSets.add(fermentationSery);

            LineDataSet hydrogenSery = new LineDataSet(hydrogenEntries, "");
            hydrogenSery.setDrawCircleHole(false);
            hydrogenSery.setDrawCircles(false);
            hydrogenSery.setDrawCircleHole(false);
            hydrogenSery.setColors(activity.getResources().getColor(R.color.breathHydrogen));


            hydrogenSery.setFillAlpha(255);
            hydrogenSery.setLineWidth(2f);
            hydrogenSery.setDrawValues(false);
            hydrogenSery.setDrawHighlightIndicators(false);

            dataSets.add(hydrogenSery);
        }

        // Methane is always the last dataset, so it draws over the others in both layouts.
        LineDataSet methaneSery = new LineDataSet(methaneEntries, "");
        if(compressed) {
            methaneSery.setDrawCircleHole(false);
            methaneSery.setDrawCircles(false);
            methaneSery.setDrawFilled(true);
            methaneSery.setDrawCircleHole(false);
            methaneSery.setColors(activity.getResources().getColor(R.color.breathMethane));
            methaneSery.setFillColor(activity.getResources().getColor(R.color.breathMethane));
            methaneSery.setFillAlpha(255);
            methaneSery.setLineWidth(0);
        } else {
            methaneSery.setDrawCircleHole(false);
            methaneSery.setDrawCircles(false);
            methaneSery.setDrawCircleHole(false);
            methaneSery.setColors(activity.getResources().getColor(R.color.breathMethane));


            methaneSery.setFillAlpha(255);
            methaneSery.setLineWidth(2f);
            methaneSery.setDrawValues(false);
            methaneSery.setDrawHighlightIndicators(false);
        }

        // These two settings apply in both branches, covering the compressed branch, which does
        // not set them itself.
        methaneSery.setDrawValues(false);
        methaneSery.setDrawHighlightIndicators(false);
        dataSets.add(methaneSery);

        return  dataSets;
    }

    /**
     * Computes per-day values the same way as fermentationSeries, but returns one raw list:
     * hydrogen when hydrogen is true, otherwise methane. The fermentation list is built but never
     * returned.
     */
    public ArrayList<Entry> fermentationTrendValues(int week, long startTime, long endTime, int intensity, boolean monthMode, boolean hydrogen) {
        BreathLogRepo dao = new BreathLogRepo();

        ArrayList<Entry> fermentationEntries = new ArrayList<>();
        ArrayList<Entry> methaneEntries = new ArrayList<>();
        ArrayList<Entry> hydrogenEntries = new ArrayList<>();

        int numDays = 6;
        if(monthMode)
            numDays = 29;

        long currentDate = AppUtils.startOfDay(org.joda.time.DateTime.now().minusDays(week*(numDays + 1) - 1).getMillis());

        for(int i = numDays; i >= 0; i--) {

            long epoch = (i + 1) * dayMillis;
            float maxHy = 0, minHy = 100, aveHy = 0, maxFe = 0, minFe = 100, aveFe = 0, maxME = 0, minME = 100, aveME = 0;

            LinkedHashMap<Long, FermentationScore> ferSco = new LinkedHashMap<>();

            List<FermentationScore> localScores = dao.getFermentationScores(AppSettings.getUserId(), currentDate + startTime - epoch, currentDate + endTime - epoch);
            for (FermentationScore s : localScores) {
                ferSco.put(s.getTest_created_on(), s);
            }

            if (!ferSco.isEmpty()) {

                for (Map.Entry<Long, FermentationScore> entry : ferSco.entrySet()) {
                    aveFe += entry.getValue().getFermentation_score();
                    minFe = Math.min(minFe, entry.getValue().getFermentation_score());
                    maxFe = Math.max(maxFe, entry.getValue().getFermentation_score());

                    aveHy += entry.getValue().getFermentation_score_h2();
                    minHy = Math.min(minHy, entry.getValue().getFermentation_score_h2());
                    maxHy = Math.max(maxHy, entry.getValue().getFermentation_score_h2());

                    aveME += entry.getValue().getFermentation_score_ch4();
                    minME = Math.min(minME, entry.getValue().getFermentation_score_ch4());
                    maxME = Math.max(maxME, entry.getValue().getFermentation_score_ch4());

                }

                aveFe = aveFe / ferSco.size();
                aveHy = aveHy / ferSco.size();
                aveME = aveME / ferSco.size();

                switch (intensity) {
                    case 0:
                        fermentationEntries.add(new BarEntry(numDays - i, Math.max(aveFe, 1)));
                        methaneEntries.add(new BarEntry(numDays - i, Math.max(aveME, 1)));
                        hydrogenEntries.add(new BarEntry(numDays - i, Math.max(aveHy, 1)));
                        break;
                    case 1:
                        fermentationEntries.add(new BarEntry(numDays - i, Math.max(maxFe, 1)));
                        methaneEntries.add(new BarEntry(numDays - i, Math.max(maxME, 1)));
                        hydrogenEntries.add(new BarEntry(numDays - i, Math.max(maxHy, 1)));
                        break;
                    case 2:
                        fermentationEntries.add(new BarEntry(numDays - i, Math.max(minFe, 1)));
                        methaneEntries.add(new BarEntry(numDays - i, Math.max(minME, 1)));
                        hydrogenEntries.add(new BarEntry(numDays - i, Math.max(minHy, 1)));
                        break;
                }
            }
        }

        if(hydrogen)
            return hydrogenEntries;
        else
            return methaneEntries;
    }

    /**
     * Builds one styled line of daily sleep scores (isSleepChart) or stress scores over 7 or 31
     * days. Days without a score are left out, so the line skips them.
     */
    public LineData sleepOrStressChart(int week, boolean isSleepChart, boolean monthMode) {
        List<Entry> sleepEntries = new ArrayList<>();
        LinkedHashMap<Date, Float> sleepScores = null;
        long endTime, startTime;

        if(isSleepChart) {
            SleepScoreTable dao = new SleepScoreTable();

            if(monthMode) {

                // Sleep windows end at the start of yesterday, shifted back by week periods.
                // Stress windows below end at the start of today. The sleep range is therefore one
                // day earlier.
                endTime = AppUtils.addDays(AppUtils.startOfDay(System.currentTimeMillis()), -1 - (week*30));
                startTime = endTime - 30*dayMillis;
            } else {
                endTime = AppUtils.addDays(AppUtils.startOfDay(System.currentTimeMillis()), -1 -(week*7));
                startTime = endTime - 7*dayMillis;
            }
            sleepScores = dao.getScoresHistory(AppSettings.getUserId(), startTime, endTime);
        } else {
            PoopRepository dao = new PoopRepository();
            if(monthMode) {
                endTime = AppUtils.addDays(AppUtils.startOfDay(System.currentTimeMillis()), -(week*30));
                startTime = endTime - 30*dayMillis;
            } else {
                endTime = AppUtils.addDays(AppUtils.startOfDay(System.currentTimeMillis()), -(week*7));
                startTime = endTime - 7*dayMillis;
            }
            sleepScores = dao.getScoresWithMargin(AppSettings.getUserId(), startTime, endTime);
        }

        // The month loop runs i = 30 down to 0, giving 31 day points with x values 0 to 30. The
        // range fetched just above spans 30 days back from endTime.
        if(monthMode) {
            for (int i = 30; i >= 0; i--) {
                Date d = new Date(AppUtils.addDays(endTime, -i));
                float score = AppUtils.scoreForDay(sleepScores, d);
                // AppUtils.scoreForDay returns -1 when a day has no score, and those days get no
                // entry.
                if(score != -1)
                    sleepEntries.add(new Entry((30 - i), score));
            }
        } else {
            for (int i = 6; i >= 0; i--) {
                Date d = new Date(AppUtils.addDays(endTime, -i));
                float score = AppUtils.scoreForDay(sleepScores, d);
                if(score != -1)
                    sleepEntries.add(new Entry((6 - i), score));
            }
        }

        LineDataSet sleepSery = new LineDataSet(sleepEntries, "Sleep");


        String chartType = isSleepChart ? "Sleep Chart" : "Stress Chart";
        // Highlighting is turned off on the whole LineData, so tapping the chart selects no point.
        LineData dataSets = new LineData(styleSeries(sleepSery, chartType));
        dataSets.setHighlightEnabled(false);
        return dataSets;
    }

    /**
     * One point per day with the mean, max or min symptom value inside the startTime–endTime
     * offsets of each day. Each point carries a label shown by the custom value formatter.
     */
    public LineData symptomDetailChart(int week, long startTime, long endTime, int intensity, String symName, boolean monthMode) {
        SymptomLogDao lineChartDB = new SymptomLogDao();
        List<Entry> segmentEntries = new ArrayList<>();

        int numDays = 6;
        long currentDate = 0;
        if(monthMode) {
            // In monthMode, numDays becomes 29, and the anchor steps back week*30 - 1 days. The
            // same tomorrow-start anchor as fermentationSeries makes week 0 end with today.
            currentDate = AppUtils.startOfDay(org.joda.time.DateTime.now().minusDays(week*(numDays + 1 + 23) - 1).getMillis());
            numDays += 23;
        } else {
            currentDate = AppUtils.startOfDay(org.joda.time.DateTime.now().minusDays(week*(numDays + 1) - 1).getMillis());
        }

        for (int i = numDays; i >= 0; i--) {

            long epoch = (i + 1) * dayMillis;

            // Each day queries from its own midnight plus startTime to its midnight plus endTime,
            // going back (i+1) days from the anchor.
            LinkedHashMap<Long, Symptom> aggregatedScore = lineChartDB.getSymptoms(AppSettings.getUserId(), currentDate + startTime - epoch, currentDate + endTime - epoch, true);
            // The max starts at 0 and the min at 10. A day whose values are all 0 keeps 0 as its
            // max, and the label stays "" unless some value moves one of the bounds.
            float score = 0, maxScore = 0, minScore = 10;
            // Label of the symptom that last changed the maximum or the minimum
            String label = "";
            int ct = 0;

            if (aggregatedScore.size() > 0) {
                for (Symptom s : aggregatedScore.values()) {
                    //If null, fetch all symptoms, otherwise only fetch the selected one
                    if(symName != null && !symName.equals(s.label))
                        continue;
                    ct++;
                    score += s.value;
                    if(s.value > maxScore) {
                        label = s.label;
                        maxScore = s.value;
                    }
                    if(s.value < minScore) {
                        label = s.label;
                        minScore = s.value;
                    }
                }

                // Days where nothing matched symName add no point. An intensity outside 0, 1 and 2
                // still adds a point, with value 0.
                if (ct > 0)
                switch (intensity) {
                    case 0:
                        // A day where symName matches nothing adds no point, so ct is above 0 here.
                        segmentEntries.add(new SymptomPoint((numDays - i), score / ct, label));
                        break;
                    case 1:
                        segmentEntries.add(new SymptomPoint((numDays - i), maxScore, label));
                        break;
                    case 2:
                        segmentEntries.add(new SymptomPoint((numDays - i), minScore, label));
                        break;
                    default:
                        segmentEntries.add(new SymptomPoint((numDays - i), 0, label));

                }
            }
        }

        // A single day is padded with copies half a day either side so that a segment is drawn.
        // The padding points are plain Entry, not SymptomPoint, so their value labels fall back to
        // the default formatter.
        if (segmentEntries.size() == 1) {
            Entry onlyEntry = segmentEntries.get(0);
            segmentEntries.add(0, new Entry(onlyEntry.getX() - .5f, onlyEntry.getY()));
            segmentEntries.add(new Entry(onlyEntry.getX() + .5f, onlyEntry.getY()));

        }

        LineDataSet symptomSery = new LineDataSet(segmentEntries, "");
        // Labels are wrapped at about 9 characters with newlines. Words longer than that are not
        // split because wrapLongWords is false. Plain Entry points fall back to the default label.
        symptomSery.setValueFormatter(new ValueFormatter() {
            @Override
            public String getBarLabel(BarEntry chartEntry) {
                if(chartEntry instanceof SymptomPoint)
                    return WordUtils.wrap(((SymptomPoint)chartEntry).label, 9, "\n", false, " ");
                else
                    return super.getBarLabel(chartEntry);
            }
        });



        String chartType = "Symptom Chart";
        LineData dataSets = new LineData(styleSeries(symptomSery, chartType));

        return dataSets;
    }

    /**
     * Number of meal logs from six days before the start of epoch's day up to that start.
     */
    public int mealCountLastWeek(long epoch) {
        MealDao dao = new MealDao();

        long date = AppUtils.startOfDay(epoch);
        return dao.getMealLogsBetween(date - (6 * dayMillis), date, AppSettings.getUserId()).size();
    }

    /**
     * Total poop scores across the seven day windows before epoch, using the same windows as
     * poopCountsByDay.
     */
    public int poopCount(long epoch) {
        SymptomLogDao dao = new SymptomLogDao();
        int poopCt = 0;

        for (int i = 6; i >= 0; i--)
            poopCt += dao.getScoresByTime(AppSettings.getUserId(), epoch - (i + 1) * dayMillis, epoch - (i * dayMillis)).size();

        return poopCt;
    }

    /**
     * Returns a one-element list with the fermentation score entry that has the highest value
     * between epoch - 6 days and epoch - 1 day.
     */
    public List<Map.Entry<Long, Float>> maxFermentationEntry(long epoch) {
        BreathLogRepo dao = new BreathLogRepo();
        List<Map.Entry<Long, Float>> entries = new ArrayList<>();
        Map.Entry<Long, Float> maxEntry = null;
        LinkedHashMap<Long, Float> scores = new LinkedHashMap<>();

        List<FermentationScore> localScores = dao.getFermentationScores(AppSettings.getUserId(), epoch - (6 * dayMillis), epoch - (1 * dayMillis));
        for (FermentationScore s : localScores) {
            scores.put(s.getTest_created_on(), s.getFermentation_score());
        }

        for (Map.Entry<Long, Float> entry : scores.entrySet())
        {
            // The comparison is strictly greater than, so on a tie the earliest entry in map order
            // is kept.
            if (maxEntry == null || entry.getValue().compareTo(maxEntry.getValue()) > 0)
            {
                maxEntry = entry;
            }
        }
        // With no scores, maxEntry stays null, and the list holds a single null element.
        entries.add(maxEntry);
        return entries;
    }

    /**
     * Scores each meal from the six-day window on its own and returns a one-element list with the
     * highest-scoring meal. With no meals, that element is null.
     */
    public List<Map.Entry<MealLog, Float>> maxMealEntry(long epoch) {
        MealDao dao = new MealDao();
        FodmapCalculator calc = new FodmapCalculator();
        List<Map.Entry<MealLog, Float>> entries = new ArrayList<>();
        Map.Entry<MealLog, Float> maxEntry = null;
        LinkedHashMap<MealLog, Float> scores = new LinkedHashMap<>();

        long date = AppUtils.startOfDay(epoch);
        List<MealLog> meals = dao.getMealLogsBetween(date - (6 * dayMillis), date, AppSettings.getUserId());

        for(MealLog m : meals) {
            List<FodmapCalculator.MealResult> result = new ArrayList<>();
            result.add(calc.loadMeal(m.logged_on, AppSettings.getUserId()));
            // Each meal gets its own one-item result list, so its score is calc.scoreFor for that
            // meal alone with selector 0.
            scores.put(m, calc.scoreFor(result, 0));
        }

        for (Map.Entry<MealLog, Float> entry : scores.entrySet())
        {
            if (maxEntry == null || entry.getValue().compareTo(maxEntry.getValue()) > 0)
            {
                maxEntry = entry;
            }
        }
        entries.add(maxEntry);
        return entries;
    }

    /**
     * Returns the mean fermentation score per day as an integer for the last 7 or 14 days before
     * epoch. Keys run 0 to numDaysToLook, oldest first.
     */
    public LinkedHashMap<Integer, Integer> hydrogenAverages(long epoch, boolean monthMode) {
        BreathLogRepo dao = new BreathLogRepo();
        LinkedHashMap<Integer, Integer> dayIntensity = new LinkedHashMap<>();
        LinkedHashMap<Long, Float> scores;
        int numDaysToLook = 6;
        if(monthMode)
            numDaysToLook = 13;

        for (int i = numDaysToLook; i >= 0; i--) {
            float intensity = 0;
            scores = new LinkedHashMap<>();

            List<FermentationScore> localScores = dao.getFermentationScores(AppSettings.getUserId(), epoch - (i + 1) * dayMillis, epoch - (i * dayMillis));
            for (FermentationScore s : localScores) {
                scores.put(s.getTest_created_on(), s.getFermentation_score());
            }

            for (Float val : scores.values())
                intensity += val;

            // Dividing by 10 and then multiplying by 10 returns the mean rounded. For example, 45
            // → 4.5 → 45, and the 0.1 floor gives 1. A day with no tests yields NaN, which becomes
            // 0.
            Float meanIntensity = Math.max(intensity / scores.size() / 10, .1f);
            meanIntensity = meanIntensity.isNaN() ? 0 : meanIntensity;
            Integer val = Math.round(meanIntensity * 10);

            dayIntensity.put(numDaysToLook - i, val);
        }

        return dayIntensity;
    }

    /**
     * Builds grouped daily bars of the min, max and mean fermentation score for seven days. Each
     * bar is divided by 10 and floored at 0.1.
     */
    public BarData currentWeekBreathChart(int week) {
        BreathLogRepo dao = new BreathLogRepo();
        List<BarEntry> averageEntries = new ArrayList<>();
        List<BarEntry> minEntries = new ArrayList<>();
        List<BarEntry> maxEntries = new ArrayList<>();

        // The anchor is the start of the day week*7 - 1 days ago. For week 0 that is tomorrow's
        // start, so the last bar covers today.
        long currentDate = AppUtils.startOfDay(org.joda.time.DateTime.now().minusDays(week*7 - 1).getMillis());

        for(int i = 6; i >= 0; i--) {

            long epoch = (i + 1) * dayMillis;
            float max = 0, min = 100, avg = 0;
            LinkedHashMap<Long, Float> scores = new LinkedHashMap<>();

            List<FermentationScore> localScores = dao.getFermentationScores(AppSettings.getUserId(), currentDate - epoch, currentDate - (i) * dayMillis);
            for (FermentationScore s : localScores) {
                scores.put(s.getTest_created_on(), s.getFermentation_score());
            }

            if (scores.size() != 0) {

                for (Float val : scores.values()){
                    avg += val;
                    min = Math.min(min, val);
                    max = Math.max(max, val);
                }

                avg = avg / scores.size();

                // Bars are grouped around each day index: min at x - 0.25, max at x, and mean at x
                // + 0.25. Example: a day with scores 20 and 40 gives min 2, max 4 and mean 3.
                averageEntries.add(new BarEntry(6 - i + .25f, Math.max(avg / 10,.1f)));
                minEntries.add(new BarEntry(6 - i - .25f, Math.max(min / 10,.1f)));
                maxEntries.add(new BarEntry(6 - i, Math.max(max / 10,.1f)));
            }
        }

        // Each set also gets a zero bar at x = 0, even when it already has a point there.
        averageEntries.add(new BarEntry(0, 0));
        minEntries.add(new BarEntry(0, 0));
        maxEntries.add(new BarEntry(0, 0));

        BarDataSet averageSery = new BarDataSet(averageEntries, "Avg");
        averageSery.setColor(activity.getResources().getColor(R.color.white));
        averageSery.setDrawValues(false);

        BarDataSet minSery = new BarDataSet(minEntries, "Min");
        minSery.setColor(activity.getResources().getColor(R.color.resultLow));
        minSery.setDrawValues(false);


        BarDataSet maxSery = new BarDataSet(maxEntries, "Max");
        maxSery.setColor(activity.getResources().getColor(R.color.resultHigh));
        maxSery.setDrawValues(false);

        // The raw List lets BarDataSet objects be passed to the BarData constructor. The order
        // min, max, mean sets the draw order.
        List dataSets = new ArrayList<>();
        dataSets.add(minSery);
        dataSets.add(maxSery);
        dataSets.add(averageSery);

        BarData combinedData = new BarData(dataSets);
        // A width of 0.2 with offsets of 0.25 leaves a gap of 0.05 between neighboring bars in a
        // group.
        combinedData.setBarWidth(.2f);

        return  combinedData;
    }


    /**
     * Builds one bar per day for 7 or 30 days. Each bar is calc.averageFor over the meals inside
     * that day's startTime–endTime offsets, and intensity is passed straight through as the
     * selector. Days without meals still get a bar.
     */
    public BarData mealBreakdownChart(int week, long startTime, long endTime, int intensity, boolean monthMode) {
        MealDao dao = new MealDao();
        List<BarEntry> currentDay = new ArrayList<>();

        int numDays = 6;
        if(monthMode)
            numDays = 29;
        long currentDate = AppUtils.startOfDay(org.joda.time.DateTime.now().minusDays(week*(numDays + 1) - 1).getMillis());

        FodmapCalculator calc = new FodmapCalculator();
        for(int i = numDays; i >= 0; i--) {

            long epoch = (i + 1) * dayMillis;

            List<MealLog> mealLogs = dao.getMealLogsBetween(currentDate + startTime - epoch, currentDate + endTime - epoch, AppSettings.getUserId());
            List<FodmapCalculator.MealResult> results = new ArrayList<>();
            for(MealLog m : mealLogs)
                results.add(calc.loadMeal(m.logged_on, AppSettings.getUserId()));

            float meanScore = calc.averageFor(results, intensity);
            BarEntry mealEntry = new BarEntry(numDays - i, meanScore);
            currentDay.add(mealEntry);
        }

        List<Integer> colors = new ArrayList<>();
        ProgressDataSet mealSery;
        // Selector 0 gets four colors and an empty legend label, and ProgressDataSet receives the
        // whole list.
        if(intensity == 0) {
            colors.add(activity.getResources().getColor(R.color.mealPrimary, null));
            colors.add(activity.getResources().getColor(R.color.mealModerateResult, null));
            colors.add(activity.getResources().getColor(R.color.resultMed, null));
            colors.add(activity.getResources().getColor(R.color.resultHigh, null));
            mealSery = new ProgressDataSet(currentDay, "");
        } else {
            // Each other selector with a matching branch (1–4 and 6–8) adds exactly one color.
            // Selectors with no branch leave colors empty.
            if(intensity == 1)
                colors.add(activity.getResources().getColor(R.color.fructose, null));
            else if(intensity == 2)
                colors.add(activity.getResources().getColor(R.color.lactose, null));
            else if(intensity == 3)
                colors.add(activity.getResources().getColor(R.color.sorbitol, null));
            else if(intensity == 4)
                colors.add(activity.getResources().getColor(R.color.inulin, null));
            else if(intensity == 6)
                colors.add(activity.getResources().getColor(R.color.mannitol, null));
            else if(intensity == 7)
                colors.add(activity.getResources().getColor(R.color.fos, null));
            else if(intensity == 8)
                colors.add(activity.getResources().getColor(R.color.gos, null));

            mealSery = new ProgressDataSet(currentDay, "Meals");
        }

        mealSery.setColors(colors);
        mealSery.setDrawValues(false);

        BarData dataSets = new BarData(mealSery);
        // A bar width of 0.3 of one x unit, since the x values are whole day indices.
        dataSets.setBarWidth(.3f);

        return  dataSets;
    }

    /**
     * Always returns seven DayScore items with indices 0 to 6. A day with no score gets -1, so
     * callers must treat -1 as missing.
     */
    public List<DayScore> dayScores(long epoch, boolean isSleepChart) {
        List<DayScore> scores = new ArrayList<>();
        long stop;
        LinkedHashMap<Date, Float> sleepScores;

        if(isSleepChart) {
            SleepScoreTable dao = new SleepScoreTable();
            // Sleep ends at the start of the day before epoch's day, while the stress branch ends
            // at the start of epoch's day. Each range is seven days.
            stop = AppUtils.addDays(AppUtils.startOfDay(epoch), -1);
            sleepScores = dao.getScoresHistory(AppSettings.getUserId(), stop - 1*7*dayMillis, stop);
        } else {
            PoopRepository dao = new PoopRepository();
            stop = AppUtils.startOfDay(epoch);
            sleepScores = dao.getScoresWithMargin(AppSettings.getUserId(), stop - 1*7*dayMillis, stop);
        }

        for (int i = 6; i >= 0; i--) {
            Date d = new Date(AppUtils.addDays(stop, -i));
            float score = AppUtils.scoreForDay(sleepScores, d);
            if(score != -1)
                scores.add(new DayScore((6 - i), score));
            else
                scores.add(new DayScore((6 - i), -1));
        }

        return scores;
    }

    /**
     * Shortcut for the seven-day breath bars ending today (week 0).
     */
    public BarData currentWeekBreathChart() {
        return currentWeekBreathChart(0);
    }

    /**
     * Returns the per-day meal score divided by the number of meals, as an integer, for the last 7
     * or 14 days before epoch. Keys run 0 to loopStop, oldest first.
     */
    public LinkedHashMap<Integer, Integer> mealAverages(long epoch, boolean monthMode) {
        MealDao dao = new MealDao();
        LinkedHashMap<Integer, Integer> dayScores = new LinkedHashMap<>();

        int loopStop = 6;
        if(monthMode)
            loopStop = 13;

        FodmapCalculator calc = new FodmapCalculator();
        for (int i = loopStop; i >= 0; i--) {

            List<MealLog> mealLogs = dao.getMealLogsBetween(epoch - (i + 1) * dayMillis, epoch - (i * dayMillis), AppSettings.getUserId());
            List<FodmapCalculator.MealResult> calculatedScores = new ArrayList<>();
            for(MealLog s : mealLogs)
                calculatedScores.add(calc.loadMeal(s.logged_on, AppSettings.getUserId()));

            // Example: a day score of 3 over 2 meals gives 1.5, which becomes 150. A lower result
            // is floored at 0.1, which gives 10. If the division gives NaN, the next line stores
            // 0.
            Float dayIntensity = Math.max(calc.scoreFor(calculatedScores, 0) / (float)(mealLogs.size()), .1f);
            dayIntensity = dayIntensity.isNaN() ? 0 : dayIntensity;
            Integer val = Math.round(dayIntensity * 100f);

            // The key is loopStop - i, so the map fills in oldest-to-newest order.
            dayScores.put(loopStop - i, val);
            dayScores.put(loopStop - i, val);
        }

        return dayScores;
    }

}
