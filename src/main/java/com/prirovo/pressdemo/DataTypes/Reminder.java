/*
 * Describes a user reminder: the days it repeats on, a time, whether it is on, and the kind of
 * notification it raises. Day codes are the int constants 1 to 13. The static block maps each
 * code, and each notification type, to a localized label from the application context, kept in
 * insertion order. getDayOptions and getTypeOptions return those labels as lists in that same
 * order, so for the day list a position plus one equals the day code.
 */
package com.prirovo.pressdemo.DataTypes;

import com.prirovo.pressdemo.CustomApplication;
import com.prirovo.pressdemo.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Reminder {

    /**
     * Day codes stored in the day field. They run from 1 with no gaps, which keeps each list
     * position aligned with its code.
     */
    public static final int NOTIFY_EVERY_DAY = 1;
    public static final int NOTIFY_WEEKDAYS = 2;
    public static final int NOTIFY_WEEKENDS = 3;
    public static final int NOTIFY_MONDAY = 4;
    public static final int NOTIFY_TUESDAY = 5;
    public static final int NOTIFY_WEDNESDAY = 6;
    public static final int NOTIFY_THURSDAY = 7;
    public static final int NOTIFY_FRIDAY = 8;
    public static final int NOTIFY_SATURDAY = 9;
    public static final int NOTIFY_SUNDAY = 10;
    public static final int NOTIFY_EVERY_OTHER_DAY = 11;
    public static final int NOTIFY_EVERY_OTHER_WEEK = 12;
    public static final int NOTIFY_ONCE_A_MONTH = 13;

    /**
     * Values 1 and 0 for an enabled state. This class itself stores enabled as a boolean, so any
     * conversion is left to the caller.
     */
    public static final int IS_ENABLED = 1;
    public static final int IS_NOT_ENABLED = 0;

    /**
     * A LinkedHashMap keeps insertion order, so its values come out in day-code order, 1 to 13.
     */
    public static final Map<Integer, String> day_labels = new LinkedHashMap<>();
    /**
     * Filled in the static block as a LinkedHashMap, so labels keep the order BREATH, SLEEP,
     * STRESS, MEDICATION, BREAKFAST, LUNCH, DINNER.
     */
    public static final Map<NotificationType, String> type_labels;

    static {
        // Runs once, when the class is first used, so the labels stay in the locale active at that
        // moment. If getAppContext returns null at that point, getString throws and class
        // initialization fails.
        day_labels.put(NOTIFY_EVERY_DAY, CustomApplication.getAppContext().getString(R.string.reminder_spinner_everyday));
        day_labels.put(NOTIFY_WEEKDAYS, CustomApplication.getAppContext().getString(R.string.reminder_spinner_weekdays));
        day_labels.put(NOTIFY_WEEKENDS, CustomApplication.getAppContext().getString(R.string.reminder_spinner_weekends));
        day_labels.put(NOTIFY_MONDAY, CustomApplication.getAppContext().getString(R.string.reminder_spinner_monday));
        day_labels.put(NOTIFY_TUESDAY, CustomApplication.getAppContext().getString(R.string.reminder_spinner_tuesday));
        day_labels.put(NOTIFY_WEDNESDAY, CustomApplication.getAppContext().getString(R.string.reminder_spinner_wednesday));
        day_labels.put(NOTIFY_THURSDAY, CustomApplication.getAppContext().getString(R.string.reminder_spinner_thursday));
        day_labels.put(NOTIFY_FRIDAY, CustomApplication.getAppContext().getString(R.string.reminder_spinner_friday));
        day_labels.put(NOTIFY_SATURDAY, CustomApplication.getAppContext().getString(R.string.reminder_spinner_saturday));
        day_labels.put(NOTIFY_SUNDAY, CustomApplication.getAppContext().getString(R.string.reminder_spinner_sunday));
        // The last three codes use the medication frequency strings, whose numeric suffixes don't
        // follow code order: code 12 uses suffix 11 and code 13 uses suffix 10.
        day_labels.put(NOTIFY_EVERY_OTHER_DAY, CustomApplication.getAppContext().getString(R.string.med_custom_frequency_9));
        day_labels.put(NOTIFY_EVERY_OTHER_WEEK, CustomApplication.getAppContext().getString(R.string.med_custom_frequency_11));
        day_labels.put(NOTIFY_ONCE_A_MONTH, CustomApplication.getAppContext().getString(R.string.med_custom_frequency_10));

        type_labels = new LinkedHashMap<>();
        type_labels.put(NotificationType.BREATH, CustomApplication.getAppContext().getString(R.string.reminder_spinner_breath));
        type_labels.put(NotificationType.SLEEP, CustomApplication.getAppContext().getString(R.string.reminder_spinner_sleep));
        type_labels.put(NotificationType.STRESS, CustomApplication.getAppContext().getString(R.string.reminder_spinner_stress));
        type_labels.put(NotificationType.MEDICATION, CustomApplication.getAppContext().getString(R.string.reminder_spinner_medication));
        type_labels.put(NotificationType.BREAKFAST, CustomApplication.getAppContext().getString(R.string.reminder_spinner_breakfast));
        type_labels.put(NotificationType.LUNCH, CustomApplication.getAppContext().getString(R.string.reminder_spinner_lunch));
        type_labels.put(NotificationType.DINNER, CustomApplication.getAppContext().getString(R.string.reminder_spinner_dinner));
    }

    public int row_id;
    public int user_id;
    public long created_on;
    public boolean enabled;
    public int day;
    public int time;
    /**
     * Both constructors convert this from an int with NotificationType.get.
     */
    public NotificationType type;

    /**
     * Sets every field, including row_id. type arrives as an int and is converted through
     * NotificationType.get.
     */
    public Reminder(int row_id,
                    int user_id,
                    long created_on,
                    boolean enabled,
                    int day,
                    int time,
                    int type
    ) {
        this.row_id = row_id;
        this.user_id = user_id;
        this.created_on = created_on;
        this.enabled = enabled;
        this.day = day;
        this.time = time;
        this.type = NotificationType.get(type);
    }

    /**
     * Same as the other constructor but takes no row id, so row_id stays 0.
     */
    public Reminder(int user_id,
                    long created_on,
                    boolean enabled,
                    int day,
                    int time,
                    int type
    ) {
        this.user_id = user_id;
        this.created_on = created_on;
        this.enabled = enabled;
        this.day = day;
        this.time = time;
        this.type = NotificationType.get(type);
    }

    /**
     * Builds a new list on each call, so callers can change it without touching day_labels. Index
     * i holds the label for day code i + 1.
     */
    public static List<String> getDayOptions() {
        return new ArrayList<>(Reminder.day_labels.values());
    }
    /**
     * Builds a new list each call, in type_labels insertion order.
     */
    public static List<String> getTypeOptions() {
        return new ArrayList<>(Reminder.type_labels.values());
    }
}
