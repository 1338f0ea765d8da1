/*
 * Turns millisecond spans and dates into localized text and compares dates by calendar day in the
 * default time zone. formatDuration and formatRelativeDate bucket the span the same way, checking
 * whole hours, then minutes, then seconds, from the largest down. The day checks clear the time
 * fields of Calendar objects and compare what remains.
 */
package im.crisp.client.internal.util;

import android.content.Context;
import android.content.res.Resources;

import androidx.annotation.NonNull;

import im.crisp.client.R;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

public final class DateUtils {
    public static String formatDuration(@NonNull Context context, long millis) {
        Resources resources = context.getResources();
        int secondsInMilli = 1000;

        // The long divisions already truncate, so floor changes nothing, e.g. 3725000 ms gives
        // 3725 s, 62 min and 1 h, so the hour plural with a count of 1.
        int elapsedSeconds = (int) Math.floor(millis / secondsInMilli);
        int elapsedMinutes = (int) Math.floor(elapsedSeconds / 60);
        int elapsedHours = (int) Math.floor(elapsedMinutes / 60);

        // 24 hours or more gives a fixed string with no count; 16 to 59 seconds gives a seconds
        // string; 15 seconds or less, negative spans included, gives "now".
        if (elapsedHours >= 24) {
            return resources.getString(R.string.crisp_duration_days);
        } else if (elapsedHours > 0) {
            return resources.getQuantityString(R.plurals.crisp_duration_hour, elapsedHours, elapsedHours);
        } else if (elapsedMinutes > 0) {
            return resources.getQuantityString(R.plurals.crisp_duration_minute, elapsedMinutes, elapsedMinutes);
        } else if (elapsedSeconds > 15) {
            return resources.getString(R.string.crisp_duration_second);
        }
        return resources.getString(R.string.crisp_duration_now);
    }

    public static String formatRelativeDate(@NonNull Context context, @NonNull Date date) {
        long now = new Date().getTime();
        long then = date.getTime();
        // Positive for dates in the past; a future date gives a negative span, which falls through
        // to the "now" string.
        long interval = now - then;
        Resources resources = context.getResources();

        int secondsInMilli = 1000;

        int elapsedSeconds = (int) Math.floor(interval / secondsInMilli);
        int elapsedMinutes = (int) Math.floor(elapsedSeconds / 60);
        int elapsedHours = (int) Math.floor(elapsedMinutes / 60);

        if (elapsedHours >= 24) {
            // A day or more shows the date itself in the default locale's medium style instead of
            // a count.
            return formatMediumDate(date);
        } else if (elapsedHours > 0) {
            return resources.getQuantityString(R.plurals.crisp_date_hour, elapsedHours, elapsedHours);
        } else if (elapsedMinutes > 0) {
            return resources.getQuantityString(R.plurals.crisp_date_minute, elapsedMinutes, elapsedMinutes);
        } else if (elapsedSeconds > 15) {
            return resources.getString(R.string.crisp_date_second);
        }
        return resources.getString(R.string.crisp_date_now);
    }

    @NonNull
    private static Calendar clearTime(@NonNull final Calendar calendar) {
        // Clearing both hour fields and AM_PM lets the calendar recompute as midnight of its date;
        // clearing only one of them would leave the hour set.
        calendar.clear(Calendar.HOUR);
        calendar.clear(Calendar.HOUR_OF_DAY);
        calendar.clear(Calendar.AM_PM);
        calendar.clear(Calendar.MINUTE);
        calendar.clear(Calendar.SECOND);
        calendar.clear(Calendar.MILLISECOND);
        return calendar;
    }

    public static boolean isToday(@NonNull Date date) {
        Calendar now = clearTime(Calendar.getInstance());
        Calendar target = clearTime(toCalendar(date));
        // Calendar.equals compares the instant and the calendar settings; both come from
        // Calendar.getInstance, so the settings match and only the day decides.
        return target.equals(now);
    }

    public static boolean isSameDay(@NonNull Date date1, @NonNull Date date2) {
        Calendar calendar1 = clearTime(toCalendar(date1));
        Calendar calendar2 = clearTime(toCalendar(date2));

        return calendar1.equals(calendar2);
    }

    @NonNull
    private static Calendar toCalendar(@NonNull Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar;
    }

    private static String formatMediumDate(@NonNull Date date) {
        // Uses the default locale, so the output order and month names follow the device settings.
        return DateFormat.getDateInstance(DateFormat.MEDIUM).format(date);
    }

    public static String formatFullDate(@NonNull Date date) {
        return DateFormat.getDateInstance(DateFormat.FULL).format(date);
    }
}
