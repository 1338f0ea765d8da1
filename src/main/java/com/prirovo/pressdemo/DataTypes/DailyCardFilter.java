/*
 * Holds optional constraints on a day's data and decides whether one daily card passes all of
 * them. Each constraint group has a "not set" value, and its is...Active check only compares the
 * fields against that value, so a group is active only after it has been changed from its cleared
 * state. getFilterResult checks the date window, period days, sleep, stress, breath fermentation
 * scores, symptom logs and meals in that order, and returns false at the first check that fails.
 * The constructors and resetFilter clear every group. The setters store values directly, with no
 * range checks.
 */
package com.prirovo.pressdemo.DataTypes;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Map;

import app.charts.FodmapCalculator;

// This defines a filter for Daily Cards
public class DailyCardFilter {
    /**
     * The cleared date window runs from -1 to this bound, so any key in between passes the date
     * check in getFilterResult.
     */
    public final static long DATE_MIN_NOT_SET = -1;
    public final static long DATE_MAX_NOT_SET = 2000000000000L;
    /**
     * The cleared range for sleep, stress and FODMAP is -1 to 10, and scores in that span pass
     * when the group is not set.
     */
    public final static float FILTER_RANGE_MIN_NOT_SET = -1;
    public final static int BREATH_SCORE_MIN_NOT_SET = -1;
    public final static int BREATH_SCORE_MAX_NOT_SET = 100;
    public final static float FILTER_RANGE_MAX_NOT_SET = 10;
    /**
     * Modes for breath_filter_by. getFilterResult treats any value other than AVG or MIN as MAX.
     */
    public final static int BREATH_FILTER_BY_AVG = 0;
    public final static int BREATH_FILTER_BY_MIN = 1;
    public final static int BREATH_FILTER_BY_MAX = 2;
    public final static boolean SYMPTOM_NOT_SET = false;

    public long date_constraint_start;
    public long date_constraint_end;

    /**
     * clearBreathFilter resets this to AVG, and isBreathFilterActive ignores it, so changing the
     * mode alone does not activate the breath filter.
     */
    public int breath_filter_by;
    public int breath_constraint_min;
    public int breath_constraint_max;

    public float sleep_constraint_min;
    public float sleep_constrant_max;

    public float stress_constraint_min;
    public float stress_constraint_max;

    /**
     * A null term leaves the meal filter inactive. An empty term makes it active and matches any
     * day that has at least one food log.
     */
    public String meal_search_term;
    public float fodmap_constraint_min;
    public float fodmap_constraint_max;

    /**
     * These flags alone decide whether the symptom group is active. custom_symptom selects labels
     * through isDesiredCustomSymptom.
     */
    public boolean bloating;
    public boolean flatulence;
    public boolean abdominal_pain;
    public boolean custom_symptom;
    /**
     * The symptom value range is inclusive at both ends. It does not make the symptom group active
     * on its own.
     */
    public float symptom_constraint_min;
    public float symptom_constraint_max;
    public String symptom_search_term;

    /**
     * This is a separate window applied to the period_dates passed into getFilterResult. The copy
     * constructor sets period to null.
     */
    public long period_date_constraint_start;
    public long period_date_constraint_end;
    public Period period;

    /**
     * Starts with every group cleared, so isActive is false and numberActiveFilters returns 0.
     */
    public DailyCardFilter() {
        resetFilter();
    }

    /**
     * Copies every constraint; period is always left null.
     */
    public DailyCardFilter(DailyCardFilter other_filter) {
        date_constraint_start = other_filter.date_constraint_start;
        date_constraint_end = other_filter.date_constraint_end;
        breath_filter_by = other_filter.breath_filter_by;
        breath_constraint_min = other_filter.breath_constraint_min;
        breath_constraint_max = other_filter.breath_constraint_max;
        sleep_constraint_min = other_filter.sleep_constraint_min;
        sleep_constrant_max = other_filter.sleep_constrant_max;
        stress_constraint_min = other_filter.stress_constraint_min;
        stress_constraint_max = other_filter.stress_constraint_max;
        meal_search_term = other_filter.meal_search_term;
        fodmap_constraint_min = other_filter.fodmap_constraint_min;
        fodmap_constraint_max = other_filter.fodmap_constraint_max;
        bloating = other_filter.bloating;
        flatulence = other_filter.flatulence;
        abdominal_pain = other_filter.abdominal_pain;
        custom_symptom = other_filter.custom_symptom;
        symptom_constraint_min = other_filter.symptom_constraint_min;
        symptom_constraint_max = other_filter.symptom_constraint_max;
        symptom_search_term = other_filter.symptom_search_term;
        period_date_constraint_start = other_filter.period_date_constraint_start;
        period_date_constraint_end = other_filter.period_date_constraint_end;
        period = null;
    }

    /**
     * Runs every clear method, so after this call isActive returns false.
     */
    public void resetFilter() {
        clearDateFilter();
        clearBreathFilter();
        clearSleepFilter();
        clearStressFilter();
        clearMealFilter();
        clearSymptomFilter();
        clearPeriodDateFilter();
    }

    public void clearDateFilter() {
        date_constraint_start = DATE_MIN_NOT_SET;
        date_constraint_end = DATE_MAX_NOT_SET;
    }

    public void clearBreathFilter() {
        breath_constraint_min = BREATH_SCORE_MIN_NOT_SET;
        breath_constraint_max = BREATH_SCORE_MAX_NOT_SET;
        breath_filter_by = BREATH_FILTER_BY_AVG;
    }

    public void clearSleepFilter() {
        sleep_constraint_min = FILTER_RANGE_MIN_NOT_SET;
        sleep_constrant_max = FILTER_RANGE_MAX_NOT_SET;
    }

    public void clearStressFilter() {
        stress_constraint_min = FILTER_RANGE_MIN_NOT_SET;
        stress_constraint_max = FILTER_RANGE_MAX_NOT_SET;
    }

    public void clearMealFilter() {
        meal_search_term = null;
        fodmap_constraint_min = FILTER_RANGE_MIN_NOT_SET;
        fodmap_constraint_max = FILTER_RANGE_MAX_NOT_SET;
    }

    public void clearSymptomFilter() {
        bloating = SYMPTOM_NOT_SET;
        flatulence = SYMPTOM_NOT_SET;
        abdominal_pain = SYMPTOM_NOT_SET;
        custom_symptom = SYMPTOM_NOT_SET;
        symptom_constraint_min = FILTER_RANGE_MIN_NOT_SET;
        // This upper bound is reset to 100, not to FILTER_RANGE_MAX_NOT_SET.
        symptom_constraint_max = 100;
        symptom_search_term = null;
    }

    public void clearPeriodDateFilter() {
        period_date_constraint_start = DATE_MIN_NOT_SET;
        period_date_constraint_end = DATE_MAX_NOT_SET;
    }

    public void setDateFilter(long start, long end) {
        date_constraint_start = start;
        date_constraint_end = end;
    }

    public void setBreathFilter(int min, int max) {
        breath_constraint_min = min;
        breath_constraint_max = max;
    }

    public void setBreathFilterBy(int breath_filter_by) {
        this.breath_filter_by = breath_filter_by;
    }

    public void setSleepFilter(float min, float max) {
        sleep_constraint_min = min;
        sleep_constrant_max = max;
    }

    public void setStressFilter(float min, float max) {
        stress_constraint_min = min;
        stress_constraint_max = max;
    }

    public void setMealSearchTerm(String search_term) {
        this.meal_search_term = search_term;
    }

    public void setMealFodmapFilter(float min, float max) {
        fodmap_constraint_min = min;
        fodmap_constraint_max = max;
    }

    /**
     * Clearing custom_symptom also drops the search term. Set the flags before calling
     * setSymptomSearchTerm, because that method discards the term while custom_symptom is false.
     */
    public void setSymptomFilter(boolean bloating, boolean flatulence, boolean abdominal_pain, boolean custom_symptom) {
        this.bloating = bloating;
        this.flatulence = flatulence;
        this.abdominal_pain = abdominal_pain;
        this.custom_symptom = custom_symptom;
        if (!custom_symptom)
            symptom_search_term = null;
    }

    public void setSymptomFilterConstraint(float min, float max) {
        symptom_constraint_min = min;
        symptom_constraint_max = max;
    }

    public void setSymptomSearchTerm(String symptom_search_term) {
        // The term is kept only when custom_symptom is already true; otherwise it is stored as
        // null.
        this.symptom_search_term = custom_symptom ? symptom_search_term : null;
    }

    public void setPeriodDateFilter(long start, long end) {
        period_date_constraint_start = start;
        period_date_constraint_end = end;
    }

    /**
     * True when any of the seven groups differs from its cleared values, using the same checks
     * that numberActiveFilters counts.
     */
    public boolean isActive() {
        return (isDateFilterActive() || isBreathFilterActive() || isMealFilterActive() || isSymptomFilterActive()
                || isSleepFilterActive() || isStressFilterActive() || isPeriodFilterActive());
    }

    public boolean isDateFilterActive() {
        return date_constraint_start != DATE_MIN_NOT_SET || date_constraint_end != DATE_MAX_NOT_SET;
    }

    public boolean isBreathFilterActive() {
        return breath_constraint_min != BREATH_SCORE_MIN_NOT_SET || breath_constraint_max != BREATH_SCORE_MAX_NOT_SET;
    }

    public boolean isMealFilterActive() {
        return meal_search_term != null || fodmap_constraint_min != FILTER_RANGE_MIN_NOT_SET || fodmap_constraint_max != FILTER_RANGE_MAX_NOT_SET;
    }

    /**
     * The symptom range and search term are not checked here, so a group with all flags false is
     * inactive whatever its range is.
     */
    public boolean isSymptomFilterActive() {
        return bloating || flatulence || abdominal_pain || custom_symptom;
    }

    public boolean isSleepFilterActive() {
        return sleep_constraint_min != FILTER_RANGE_MIN_NOT_SET || sleep_constrant_max != FILTER_RANGE_MAX_NOT_SET;
    }

    public boolean isStressFilterActive() {
        return stress_constraint_min != FILTER_RANGE_MIN_NOT_SET || stress_constraint_max != FILTER_RANGE_MAX_NOT_SET;
    }

    public boolean isPeriodFilterActive() {
        return period_date_constraint_start != DATE_MIN_NOT_SET || period_date_constraint_end != DATE_MAX_NOT_SET;
    }

    /**
     * Returns a value from 0 to 7, one for each active group.
     */
    public int numberActiveFilters() {
        int count = 0;

        if (isDateFilterActive())
            count++;

        if (isBreathFilterActive())
            count++;

        if (isMealFilterActive())
            count++;

        if (isSymptomFilterActive())
            count++;

        if (isSleepFilterActive())
            count++;

        if (isStressFilterActive())
            count++;

        if (isPeriodFilterActive())
            count++;

        return count;
    }

    /**
     * Example: with Date and Meal active the text grows to " filters applied: Date, Meal, ", and
     * the result is "2 filters applied: Date, Meal".
     */
    public String getActiveFilterString() {
        int count = 0;
        String filter_str = " filters applied: ";
        if (isDateFilterActive()) {
            filter_str += "Date, ";
            count++;
        }

        if (isBreathFilterActive()) {
            filter_str += "Breath, ";
            count++;
        }

        if (isMealFilterActive()) {
            filter_str += "Meal, ";
            count++;
        }

        if (isSymptomFilterActive()) {
            filter_str += "Symptoms, ";
            count++;
        }

        if (isSleepFilterActive()) {
            filter_str += "Sleep, ";
            count++;
        }

        if (isStressFilterActive()) {
            filter_str += "Stress, ";
            count++;
        }

        if (isPeriodFilterActive()) {
            filter_str += "Period, ";
            count++;
        }

        // Drops the trailing ", ". With nothing active it drops the ": " instead, giving "0
        // filters applied".
        return count + filter_str.substring(0, filter_str.length()-2);
    }

    /**
     * key is compared directly with the date and period bounds and looked up in period_dates, so
     * it must use the same units. period_dates must not be null. When no group is active the
     * method returns true without reading the card.
     */
    public boolean getFilterResult(long key, DailyCard card, LinkedHashSet<Long> period_dates) {
        if (!isActive())
            return true;

        if (key < date_constraint_start || key > date_constraint_end)
            return false;

        // When period_dates is not empty, the day must lie inside the period window and be one of
        // the listed dates, even if the period filter is cleared. When it is empty, the day fails
        // only if the period filter is active.
        if (period_dates.size() != 0) {
            // if there is a filter, we want to check if the day is in the filter; otherwise keep going
            if (key < period_date_constraint_start || key > period_date_constraint_end || ! period_dates.contains(key))
                return false;
        }
        else if (isPeriodFilterActive() && period_dates.size() == 0)
            return false;

        // Sleep and stress are checked without testing whether their groups are active. The
        // cleared -1 to 10 range lets scores in that span through.
        if (card.sleep_score < sleep_constraint_min || card.sleep_score > sleep_constrant_max)
            return false;

        if (card.stress_score < stress_constraint_min || card.stress_score > stress_constraint_max)
            return false;

        if (isBreathFilterActive()) {
            // A day with no fermentation scores fails whenever the breath filter is active. This
            // also keeps the averaging below from dividing by zero.
            if (card.f_scores.size() == 0)
                return false;

            // Starting max at -1 and min at 100 lets the first score set both. Example: scores 2,
            // 5 and 8 give average 5, min 2 and max 8. With a range of 3 to 9, AVG and MAX pass
            // but MIN fails.
            float score = 0;
            float max_score = -1;
            float min_score = 100;
            for (Map.Entry<Float, FermentationScore> entry : card.f_scores.entrySet()) {
                float fermentation_score = entry.getValue().fermentation_score;
                score += fermentation_score;
                max_score = Math.max(max_score, fermentation_score);
                min_score = Math.min(min_score, fermentation_score);
            }

            if (breath_filter_by == BREATH_FILTER_BY_AVG) {
                score /= card.f_scores.size();
                if (score < breath_constraint_min || score > breath_constraint_max)
                    return false;
            } else if (breath_filter_by == BREATH_FILTER_BY_MIN) {
                if (min_score < breath_constraint_min || min_score > breath_constraint_max)
                    return false;
            } else {
                if (max_score < breath_constraint_min || max_score > breath_constraint_max)
                    return false;
            }
        }


        if (isSymptomFilterActive()){
            // A day with no symptom logs fails. Otherwise at least one log must have a selected
            // label and a value inside the inclusive range.
            if (card.symptom_logs.size() == 0)
                return false;

            boolean valid_sym = false;
            for (Symptom sym : card.symptom_logs.values()) {
                String sym_lbl = sym.label.toLowerCase();
                // && binds tighter than ||, so each flag is paired only with its own lowercase
                // label.
                if (bloating && sym_lbl.equals("bloating") || flatulence && sym_lbl.equals("flatulence") ||
                        abdominal_pain && sym_lbl.equals("abdominal pain") ||
                        (custom_symptom && isDesiredCustomSymptom(sym_lbl))) {
                    if (sym.value >= symptom_constraint_min && sym.value <= symptom_constraint_max) {
                        valid_sym = true;
                        break;
                    }
                }
            }
            if (!valid_sym)
                return false;
        }


        if (isMealFilterActive()) {
            boolean match_found = false;
            // The search is case-insensitive and checks both the label and the optional sub-label.
            // Once match_found is true, the first condition short-circuits and later meals change
            // nothing.
            String upper_search = meal_search_term.toUpperCase();
            for (FodmapCalculator.MealResult meal : card.food_logs.values()) {
                if (!match_found && !meal_search_term.isEmpty() &&
                        !meal.getLabel().toUpperCase().contains(upper_search) &&
                        (meal.getSubLabel() == null || !meal.getSubLabel().toUpperCase().contains(upper_search)))
                    continue;

                match_found = true;
            }

            // The average covers all of the day's meals, not only the matching ones. It is scaled
            // by 10 and capped at 10. Example: 0.45 becomes 4.5, and 1.3 becomes 13 and is capped
            // to 10.
            float fodmap_score = new FodmapCalculator().averageTotal(new ArrayList<>(card.food_logs.values()));
            fodmap_score = Math.min(fodmap_score * 10, 10);

            // The day passes only if some meal matched and the scaled score lies inside the
            // inclusive range.
            if (!(match_found && fodmap_score >= fodmap_constraint_min && fodmap_score <= fodmap_constraint_max))
                return false;
        }

        return true;
    }

    /**
     * With a non-empty term, a label matches if it contains the lowercased term, so "Nau" matches
     * "nausea". With a null or empty term, any label except the three built-in ones matches.
     */
    private boolean isDesiredCustomSymptom(String sym_lbl) {
        return (symptom_search_term != null && !symptom_search_term.isEmpty()) ?
                sym_lbl.contains(symptom_search_term.toLowerCase()) :
                !(sym_lbl.equals("bloating") || sym_lbl.equals("flatulence") || sym_lbl.equals("abdominal pain"));
    }
}
