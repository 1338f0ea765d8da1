package app.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.prirovo.pressdemo.DataTypes.NotificationType;
import com.prirovo.pressdemo.MainActivity;
import com.prirovo.pressdemo.R;

/**
 * A notification which can display a title, a body and a picture.
 * Each {@link SixWdpNotification} has a specific instance of {@link NotificationType} attached to it.
 */
public class SixWdpNotification extends ScheduledNotification {

    /**
     * Initializes an object with the given parameters, and calls super to do the rest.
     * @param type type of notification represented by an instance of {@link NotificationType}.
     * @param title notification's title.
     * @param text notification's body text.
     * @param tag the fragment to load when the notification is opened.
     * @param when time shown on the notification.
     * @param triggerTime time the notification will be displayed.
     */
    protected SixWdpNotification(final NotificationType type, final String title,
                               final String text, final String tag, final long when,
                               final long triggerTime) {
        super(type, title, text, tag, when, triggerTime);
    }

    /**
     * Builds the notification to display, with a large icon matching its stage.
     *
     * @param context   application context.
     * @param id        this notification's id.
     * @param channelId the notification channel to post on.
     * @return the built notification object.
     */
    @Override
    public Notification buildNotification(Context context, int id, String channelId) {
        int icon;
        // Any type other than baseline or reset gets the discovery icon.
        if(type == NotificationType.SIX_WDP_BASELINE)
            icon = R.drawable.ic_6wdp_notification_baseline_scaled;
        else if(type == NotificationType.SIX_WDP_RESET)
            icon = R.drawable.ic_6wdp_notification_reset_scaled;
        else
            icon = R.drawable.ic_6wdp_notification_discovery_scaled;
        Drawable drawable = VectorDrawableCompat.create(context.getResources(), icon, context.getTheme());
        // If the vector cannot be loaded, the bitmap stays null and the notification is shown
        // without a large icon.
        Bitmap bitmap = null;
        if (drawable != null) {
            // The bitmap size comes from the drawable's intrinsic size, and the bounds cover the
            // whole canvas so the vector fills it.
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
                    drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
        }
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(context, channelId)
                        .setSmallIcon(R.drawable.ic_notifications_active_white_24dp)
                        .setLargeIcon(bitmap)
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

        // The lower intent has no notification id, so going back lands on the same fragment
        // without handling the notification again.
        final Intent parentIntent = new Intent(context, MainActivity.class);
        parentIntent.putExtra("frag to load", tag);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addParentStack(MainActivity.class);
        stackBuilder.addNextIntent(parentIntent);
        stackBuilder.addNextIntent(intent);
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
        switch (type) {
            case SIX_WDP_BASELINE:
                bundle.putString("type", "Baseline");
                // The title is taken from the trigger strategy, so toBundle throws
                // NullPointerException if setTriggerStrategy was never called.
                bundle.putString("title", trigger.getDescription());
                break;
            case SIX_WDP_RESET:
                bundle.putString("type", "Reset");
                bundle.putString("title", trigger.getDescription());
                break;
            case SIX_WDP_DISCOVERY:
                bundle.putString("type", "Discovery");
                bundle.putString("title", trigger.getDescription());
                break;
            // Any other type gives an empty bundle.
            default: break;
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
    protected SixWdpNotification(NotificationType type, String title, String text, String tag,
                               long when, long triggerTime, int repeatType, int flags) {
        super(type, title, text, tag, when, triggerTime, repeatType, flags);
    }
}
