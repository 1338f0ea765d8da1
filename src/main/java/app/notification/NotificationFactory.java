package app.notification;

import com.prirovo.pressdemo.AppSettings;
import com.prirovo.pressdemo.AppUtils;
import com.prirovo.pressdemo.CustomApplication;
import com.prirovo.pressdemo.DataTypes.NotificationType;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.database.NotificationAdapter;
import app.fragments.ResourceMappings;

import java.text.MessageFormat;
import java.util.List;

/**
 * Factory for building {@link ScheduledNotification} objects.
 */
public class NotificationFactory {

    /**
     * Builds a new {@link MealNotification} object from the stage message for the given day.
     * The built notification will be set to repeat daily.
     *
     * @param dayId       the day of the cycle the alarm refers to.
     * @param type        the type of notification, see {@link NotificationType} for details.
     * @param tag         the fragment to load when the notification is opened.
     * @param when        the time shown on the notification.
     * @param triggerTime the time the notification should be displayed.
     * @return the completed notification object, or an {@link EmptyNotification} if there is no
     * message for the day or a notification of this type is already stored.
     */
    private static ScheduledNotification buildMealNotification(final int dayId, final NotificationType type,
                                                               final String tag, final long when, final long triggerTime,
                                                               final int flags) {
        try {
            final NotificationScheduler stageScheduler = new NotificationScheduler();
            // An index of -1 means there is no stage message for this day, so an empty
            // notification is returned.
            final int index = stageScheduler.getStageIndex(dayId);
            if (index == -1) {
                return new EmptyNotification(type, "", "", tag, when, triggerTime);
            }
            final NotificationAdapter noteAdapter = new NotificationAdapter();
            List<Integer> foundNotes = noteAdapter.getIdsOfType(type);
            // Only one meal notification of each type is allowed; if one is already stored, an
            // empty notification stops a duplicate daily alarm from being created.
            if (foundNotes.size() != 0) {
                return new EmptyNotification(type, "", "", tag, when, triggerTime);
            }
            String[] dayMessages = CustomApplication.getAppContext().getResources().getStringArray(
                            ResourceMappings.RESOURCE_BY_DAY.get(dayId));
            // The day's message is a MessageFormat pattern whose placeholders are filled from
            // AppUtils.getFormatArgs.
            MessageFormat messageFormat = new MessageFormat(dayMessages[index]);
            // Repeat type 8 makes this a daily notification.
            return new MealNotification(type, stageScheduler.getStageMessage(dayId),
                    messageFormat.format(AppUtils.getFormatArgs()), tag, when, triggerTime, 8, flags);
        } catch (NumberFormatException nfe) {
            FirebaseCrashlytics.getInstance().recordException(nfe);
            return new EmptyNotification(type, "", "", tag, when, triggerTime);
        }
    }

    /**
     * Builds a {@link ScheduledNotification} of given {@link NotificationType}, depending on which
     * is appropriate. The created notification is a resource-based notification, i.e. one that gets
     * its contents from the resource file according to the given parameters.
     *
     * @param dayId       the day of the cycle the alarm refers to.
     * @param type        the type of the notification to be built.
     * @param tag         the fragment to load when the notification is opened.
     * @param when        the time shown on the notification.
     * @return an instance of {@link ScheduledNotification} built with the given parameters.
     */
    public static ScheduledNotification createByType(final int dayId, final NotificationType type, final String tag,
                                                     final long when, final long triggerTime, final int flags) {
        // When notifications are disabled, every type comes back as an empty notification, whose
        // schedule stores nothing.
        if (!AppSettings.isNotificationsEnabled(CustomApplication.getAppContext())) {
            return new EmptyNotification(type, "", "", tag, when, triggerTime);
        }
        switch (type) {
            case NONE:
            case BREATH:
            case SLEEP:
            case STRESS:
            case POOP:
            case NOTE:
            case SYMPTOM:
            case FODMAP_TEST:
            case STAGES:
            case JOHNS_HOPKINS_QUESTIONNAIRE:
            case JOHNS_HOPKINS_POOP:
            case ATRANTIL_POOP:
            case JUVIA_PILOT_POOP:
            case COME_BACK:
                // These types have no resource-based content and always produce an empty
                // notification here.
                return new EmptyNotification(type, "", "", tag, when, triggerTime);
            case BREAKFAST:
            case LUNCH:
            case DINNER:
                return buildMealNotification(dayId, type, tag, when, triggerTime,
                        flags);
            case SIX_WDP_BASELINE:
            case SIX_WDP_RESET:
            case SIX_WDP_DISCOVERY:
                return buildSixWdpNotification(dayId, type, tag, when, triggerTime);
            default:
                break;
        }
        // Types that no case lists, such as MEDICATION and FOOD, reach this point and return null.
        return null;
    }

    /**
     * Builds a new {@link SixWdpNotification} object from the stage message for the given day.
     * Day 18 gives a non-repeating notification even if one of this type is already stored; other days
     * give a daily notification only if none of this type is stored yet.
     *
     * @param dayId       the day of the cycle the alarm refers to.
     * @param type        the type of notification, see {@link NotificationType} for details.
     * @param tag         the fragment to load when the notification is opened.
     * @param when        the time shown on the notification.
     * @param triggerTime the time the notification should be displayed.
     * @return the completed notification object, or an {@link EmptyNotification} if it should not be created.
     */
    private static ScheduledNotification buildSixWdpNotification(final int dayId,
                                                                 final NotificationType type, final String tag, final long when, final long triggerTime) {
        try {
            final NotificationScheduler stageScheduler = new NotificationScheduler();
            final int index = stageScheduler.getStageIndex(dayId);
            if (index == -1) {
                return new EmptyNotification(type, "", "", tag, when, triggerTime);
            }
            final NotificationAdapter noteAdapter = new NotificationAdapter();
            List<Integer> foundNotes = noteAdapter.getIdsOfType(type);
            // Day 18 skips the duplicate check, so a stored notification of the same type does not
            // block it.
            if (foundNotes.size() != 0 && dayId != 18) {
                return new EmptyNotification(type, "", "", tag, when, triggerTime);
            }

            // Day 18 is a one-shot notification (0); every other day repeats daily (8).
            final int repeatType = dayId == 18 ? 0 : 8;
            String[] dayMessages = CustomApplication.getAppContext().getResources().getStringArray(
                            ResourceMappings.RESOURCE_BY_DAY.get(dayId));
            MessageFormat messageFormat = new MessageFormat(dayMessages[index]);
            return new SixWdpNotification(type, stageScheduler.getStageMessage(dayId),
                    messageFormat.format(AppUtils.getFormatArgs()), tag, when, triggerTime, repeatType, -1);
        } catch (NumberFormatException nfe) {
            FirebaseCrashlytics.getInstance().recordException(nfe);
            return new EmptyNotification(type, "", "", tag, when, triggerTime);
        }
    }

    /**
     * Builds a {@link ScheduledNotification} with the given parameters if notifications are enabled.
     *
     * @param type        type of the notification to be created.
     * @param title       the notification's title.
     * @param text        the notification's text.
     * @param tag         the fragment to load when the notification is opened.
     * @param when        time shown on the notification.
     * @param triggerTime time the notification will be displayed.
     * @return the created {@link ScheduledNotification}, or an {@link EmptyNotification} if notifications are disabled.
     */
    public static ScheduledNotification createSimple(final NotificationType type, final String title,
                                                     final String text, final String tag, final long when,
                                                     final long triggerTime) {
        if (!AppSettings.isNotificationsEnabled(CustomApplication.getAppContext())) {
            return new EmptyNotification(type, "", "", tag, when, triggerTime);
        }
        switch (type) {
            case NONE:
                // NONE keeps the title and text it was given but is still an empty notification
                // that is never scheduled.
                return new EmptyNotification(type, title, text, tag, when, triggerTime);
            case BREATH:
            case SLEEP:
            case STRESS:
            case POOP:
            case NOTE:
            case SYMPTOM:
            case FODMAP_TEST:
            case STAGES:
            case JOHNS_HOPKINS_QUESTIONNAIRE:
            case JOHNS_HOPKINS_POOP:
            case JUVIA_PILOT_POOP:
            case ATRANTIL_POOP:
            case COME_BACK:
            case BREAKFAST:
            case LUNCH:
            case DINNER:
            case MEDICATION:
            case FOOD:
                // MealNotification is the general two-line notification for every type listed
                // above, not only for meals.
                return new MealNotification(type, title, text, tag, when, triggerTime);
            case SIX_WDP_BASELINE:
            case SIX_WDP_RESET:
            case SIX_WDP_DISCOVERY:
                return new SixWdpNotification(type, title, text, tag, when, triggerTime);
            default:
                break;
        }
        // Types that no case lists fall through to here and return null.
        return null;
    }

    /**
     * Builds a {@link ScheduledNotification} with the given parameters if notifications are enabled.
     *
     * @param type        type of the notification to be created.
     * @param title       the notification's title.
     * @param text        the notification's text.
     * @param tag         the fragment to load when the notification is opened.
     * @param when        time shown on the notification.
     * @param triggerTime time the notification will be displayed.
     * @param repeatType  represents the repeat interval for the repeating alarm: 0 (no repeat),
     *                    8 (every day), 9 (every two days), 10 (every two weeks), 11 (every 31 days),
     *                    any other value every week.
     * @return the created {@link ScheduledNotification}, or an {@link EmptyNotification} if notifications are disabled.
     */
    public static ScheduledNotification createWithOptions(final NotificationType type, final String title,
                                                          final String text, final String tag, final long when,
                                                          final long triggerTime, final int repeatType, final int flags) {
        if (!AppSettings.isNotificationsEnabled(CustomApplication.getAppContext())) {
            return new EmptyNotification(type, "", "", tag, when, triggerTime);
        }
        switch (type) {
            case NONE:
                return new EmptyNotification(type, title, text, tag, when, triggerTime, repeatType, flags);
            case BREATH:
            case SLEEP:
            case STRESS:
            case POOP:
            case NOTE:
            case SYMPTOM:
            case FODMAP_TEST:
            case STAGES:
            case JOHNS_HOPKINS_QUESTIONNAIRE:
            case JOHNS_HOPKINS_POOP:
            case ATRANTIL_POOP:
            case JUVIA_PILOT_POOP:
            case COME_BACK:
            case BREAKFAST:
            case LUNCH:
            case DINNER:
            case MEDICATION:
            case FOOD:
                return new MealNotification(type, title, text, tag, when, triggerTime, repeatType, flags);
            case SIX_WDP_BASELINE:
            case SIX_WDP_RESET:
            case SIX_WDP_DISCOVERY:
                return new SixWdpNotification(type, title, text, tag, when, triggerTime, repeatType, flags);
            default:
                break;
        }
        // Types that no case lists fall through to here and return null.
        return null;
    }
}
