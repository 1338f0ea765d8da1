/*
 * Bundles one day's data for a summary card: title and subtitle, day offset, fermentation scores,
 * meal results, symptoms, medications, notes, sleep and stress scores, period and stool-log count.
 * The maps are LinkedHashMaps keyed by Float, so they keep the order in which entries were
 * inserted.
 */
package com.prirovo.pressdemo.DataTypes;

import java.util.LinkedHashMap;
import java.util.List;

import app.charts.FodmapCalculator;

public class DailyCard {
    public String card_title;
    public int day_offset;
    public List<Note> note_logs;
    public LinkedHashMap<Float, FodmapCalculator.MealResult> food_logs;
    public int poop_logs_count;
    public LinkedHashMap<Float,Symptom> symptom_logs;
    public LinkedHashMap<Float, FermentationScore> f_scores;
    public float sleep_score;
    public float stress_score;
    public Period period;
    public LinkedHashMap<Float, String> medication_logs;
    public String card_subtitle;

    /**
     * Stores the passed maps and list themselves, not copies, so later changes by the caller show
     * up in the card.
     */
    public DailyCard(String card_title, String card_subtitle, int day_offset, LinkedHashMap<Float, FermentationScore> f_scores, LinkedHashMap<Float, FodmapCalculator.MealResult> food_logs, LinkedHashMap<Float,Symptom> symptom_logs, LinkedHashMap<Float, String> medication_logs, List<Note> note_logs, float sleep_score, float stress_score, Period period, int poop_logs_count){
        this.card_title = card_title;
        this.card_subtitle = card_subtitle;
        this.day_offset = day_offset;
        this.f_scores = f_scores;
        this.food_logs = food_logs;
        this.symptom_logs = symptom_logs;
        this.medication_logs = medication_logs;
        this.note_logs = note_logs;
        this.sleep_score = sleep_score;
        this.stress_score = stress_score;
        this.period = period;
        this.poop_logs_count = poop_logs_count;
    }
}
