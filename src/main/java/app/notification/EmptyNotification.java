package app.notification;

import android.app.Notification;
import android.content.Context;
import android.os.Bundle;

import com.prirovo.pressdemo.DataTypes.NotificationType;

import app.database.NotificationAdapter;

/**
 * Empty notification for scheduling and displaying.
 */
public class EmptyNotification extends ScheduledNotification {

    /**
     * Super call to initialize the object.
     * @param type type of the notification.
     * @param title the notification's title.
     * @param text the notification's text.
     * @param tag the fragment to load when the notification is opened.
     * @param when time shown on the notification.
     * @param triggerTime time the notification will be displayed.
     */
    protected EmptyNotification(final NotificationType type, final String title,
                                final String text, final String tag, final long when,
                                final long triggerTime) {
        // Title and text may be empty strings; this class never reads them.
        super(type, title, text, tag, when, triggerTime);
    }

    /**
     * Super call to initialize the object.
     * @param type type of the notification.
     * @param title the notification's title.
     * @param text the notification's text.
     * @param tag the fragment to load when the notification is opened.
     * @param when time shown on the notification.
     * @param triggerTime time the notification will be displayed.
     * @param repeatType represents the repeat interval for the repeating alarm: 0 (no repeat),
     *                   8 (every day), 9 (every two days), 10 (every two weeks), 11 (every 31 days),
     *                   any other value every week.
     */
    protected EmptyNotification(final NotificationType type, final String title,
                                final String text, final String tag, final long when,
                                final long triggerTime, final int repeatType, final int flags) {
        super(type, title, text, tag, when, triggerTime, repeatType, flags);
    }

    @Override
    public Notification buildNotification(Context context, int id, String channelId) {
        // The empty notification never builds anything to display; callers have to handle the
        // null.
        return null;
    }

    @Override
    public Bundle toBundle() {
        // There is no bundle for an empty notification, so callers receive null.
        return null;
    }

    /**
     * Doesn't actually create a database entry, as there is nothing to save for an empty
     * notification.
     *
     * @return always returns -1
     */
    @Override
    public int schedule(Context ctxt) {
        // Nothing is inserted and no alarm is set; -1 tells the caller that no database id exists
        // for this notification.
        return -1;
    }

    /**
     * Doesn't actually create a database entry, as there is nothing to save for an empty
     * notification.
     *
     * @return always returns -1
     */
    @Override
    public int scheduleWith(Context ctxt, NotificationAdapter noteAdapter) {
        // Like schedule, this leaves the given adapter untouched and sets no alarm.
        return -1;
    }

    /**
     * Always returns false.
     * @param id this notification's id (not used)
     * @return false
     */
    @Override
    public boolean canTrigger(int id) {
        // The empty notification never triggers, so it is never shown even if an alarm was somehow
        // set for it.
        return false;
    }
}
