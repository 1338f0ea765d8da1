package app.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.prirovo.pressdemo.DataTypes.NotificationType;
import com.prirovo.pressdemo.MainActivity;
import com.prirovo.pressdemo.R;

/**
 * A notification which can display a title and a body.
 * Each {@link MealNotification} has a specific instance of {@link NotificationType} attached to it.
 */
public class MealNotification extends ScheduledNotification {

    /**
     * Initializes an object with the given parameters, and calls super to do the rest.
     * @param type type of notification represented by an instance of {@link NotificationType}.
     * @param title notification's title.
     * @param text notification's body text.
     * @param tag the fragment to load when the notification is opened.
     * @param when time shown on the notification.
     * @param triggerTime time the notification will be displayed.
     */
    protected MealNotification(final NotificationType type, final String title,
                               final String text, final String tag, final long when,
                               final long triggerTime) {
        super(type, title, text, tag, when, triggerTime);
    }

    /**
     * Builds the notification to display.
     *
     * @param context   application context.
     * @param id        this notification's id.
     * @param channelId the notification channel to post on.
     * @return the built notification object.
     */
    @Override
    public Notification buildNotification(Context context, int id, String channelId) {
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(context, channelId)
                        .setSmallIcon(R.drawable.ic_notifications_active_white_24dp)
                        .setColor(ContextCompat.getColor(context, R.color.colorPrimaryNight))
                        .setContentTitle(title)
                        .setContentText(text)
                        .setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE
                                | NotificationCompat.DEFAULT_LIGHTS)
                        .setPriority(NotificationCompat.PRIORITY_MAX)
                        .setLights(Color.argb(255, 0, 0, 255),
                                1000, 1000)
                        .setAutoCancel(true)
                        .setWhen(when).setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("frag to load", tag);
        intent.putExtra("notification id", id);

        // A second intent without the id sits below the top intent, so pressing back from the
        // opened screen returns to the same fragment without handling the notification again.
        final Intent parentIntent = new Intent(context, MainActivity.class);
        parentIntent.putExtra("frag to load", tag);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addParentStack(MainActivity.class);
        stackBuilder.addNextIntent(parentIntent);
        // The intent added last, which carries the notification id, becomes the top activity that
        // opens.
        stackBuilder.addNextIntent(intent);
        // FLAG_IMMUTABLE is only added from API 23 on, where it first exists.
        int pIntentFlags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                : PendingIntent.FLAG_UPDATE_CURRENT;
        PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent(type.value, pIntentFlags);
        builder.setContentIntent(resultPendingIntent);

        return builder.build();
    }

    /**
     * Builds a bundle representing this notification.
     *
     * @return the built bundle with the notification's data.
     */
    @Override
    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        // Types with no case here get an empty bundle with no "type" or "title" key.
        switch (type) {
            case BREAKFAST:
                bundle.putString("type", "Breakfast");
                bundle.putString("title", "");
                break;
            case LUNCH:
                bundle.putString("type", "Lunch");
                bundle.putString("title", "");
                break;
            case DINNER:
                bundle.putString("type", "Dinner");
                bundle.putString("title", "");
                break;
            case SLEEP:
                // The sleep, stress, breath and medication types share the "VITALS" type and
                // differ only by title.
                bundle.putString("type", "VITALS");
                bundle.putString("title", "Log sleep reminder");
                break;
            case STRESS:
                bundle.putString("type", "VITALS");
                bundle.putString("title", "Log stress reminder");
                break;
            case BREATH:
                bundle.putString("type", "VITALS");
                bundle.putString("title", "Breath reading reminder");
                break;
            case MEDICATION:
                bundle.putString("type", "VITALS");
                bundle.putString("title", "Log medication reminder");
                break;
            case FODMAP_TEST:
                bundle.putString("type", "CHALLENGE");
                bundle.putString("title", "");
                break;
            case STAGES:
                bundle.putString("type", "Stages");
                bundle.putString("title", "");
                break;
            case COME_BACK:
                bundle.putString("type", "COMEBACK");
                bundle.putString("title", "");
                break;
            default:
                break;
        }
        return bundle;
    }

    /**
     * Calls super with the given parameters.
     * @param type type of notification represented by an instance of {@link NotificationType}.
     * @param title notification's title.
     * @param text notification's body text.
     * @param tag the fragment to load when the notification is opened.
     * @param when time shown on the notification.
     * @param triggerTime time the notification will be displayed.
     * @param repeatType represents the repeat interval for the repeating alarm: 0 (no repeat),
     *                   8 (every day), 9 (every two days), 10 (every two weeks), 11 (every 31 days),
     *                   any other value every week.
     */
    protected MealNotification(NotificationType type, String title, String text, String tag,
                               long when, long triggerTime, int repeatType, int flags) {
        super(type, title, text, tag, when, triggerTime, repeatType, flags);
    }
}
