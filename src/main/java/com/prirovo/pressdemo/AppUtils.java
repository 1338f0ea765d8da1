package com.prirovo.pressdemo;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.prirovo.pressdemo.Barcode.dataclasses.QueryDetails;
import com.prirovo.pressdemo.Barcode.dataclasses.ServingDetails;
import com.prirovo.pressdemo.Barcode.dataclasses.UserDetails;
import com.prirovo.pressdemo.BreathTest.BreathActivity;
import com.prirovo.pressdemo.DataTypes.Challenge;
import com.prirovo.pressdemo.DataTypes.Food;
import com.prirovo.pressdemo.DataTypes.NotificationType;
import com.prirovo.pressdemo.DataTypes.Units;
import com.prirovo.pressdemo.Notifications.ExitStrategy.Delete;
import com.prirovo.pressdemo.Notifications.TriggerStrategy.NextChallengeBreathTest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import app.charts.AnalyticsLogger;
import app.fragments.LogMenuSheet;
import app.notification.NotificationFactory;
import app.notification.ScheduledNotification;

/**
 * Static helpers: day arithmetic in the default time zone, formatting, the form POST to the app's
 * server, permissions, and opening screens and dialogs.
 */
public class AppUtils {

    // ---- days and times ----

    public static long startOfDay(long time) {
        // Calendar.getInstance uses the default time zone, so every day boundary in this class is
        // local.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        return startOfDay(calendar).getTimeInMillis();
    }

    /**
     * A copy of calendar set to midnight of its day.
     */
    public static Calendar startOfDay(Calendar calendar) {
        // The calendar is cloned so the caller's calendar is left unchanged.
        Calendar start = (Calendar) calendar.clone();
        start.set(Calendar.HOUR_OF_DAY, 0);
        start.set(Calendar.MINUTE, 0);
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);
        return start;
    }

    /**
     * The last millisecond of time's day.
     */
    public static long endOfDay(long time) {
        // Next midnight minus 1 ms lands on 23:59:59.999 even on a 23- or 25-hour daylight-saving
        // day.
        return addDays(startOfDay(time), 1) - 1;
    }

    /**
     * Moves time by whole calendar days, keeping the time of day across daylight-saving changes.
     */
    public static long addDays(long time, int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        // Adding to DAY_OF_MONTH rolls over months and years, e.g. 31 Jan + 1 gives 1 Feb.
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return calendar.getTimeInMillis();
    }

    public static long addMinutes(long time, int minutes) {
        // This is a fixed 60000 ms per minute, so unlike addDays the wall-clock time shifts across
        // a daylight-saving change.
        return time + TimeUnit.MINUTES.toMillis(minutes);
    }

    public static boolean isSameDay(long first, long second) {
        // The two times are compared by their local midnights, so 23:59 and 00:00 on the next day
        // differ.
        return startOfDay(first) == startOfDay(second);
    }

    public static int getYear(long time) {
        return field(time, Calendar.YEAR);
    }

    /**
     * The month as Calendar counts it, from 0 for January.
     */
    public static int getMonth(long time) {
        return field(time, Calendar.MONTH);
    }

    public static int getDay(long time) {
        return field(time, Calendar.DAY_OF_MONTH);
    }

    public static int getHourOfDay(long time) {
        return field(time, Calendar.HOUR_OF_DAY);
    }

    public static int getMinuteOfHour(long time) {
        return field(time, Calendar.MINUTE);
    }

    public static long getMinutesOfDay(long time) {
        // Wall-clock minutes, e.g. 13:30 gives 13 * 60 + 30 = 810.
        return getHourOfDay(time) * 60L + getMinuteOfHour(time);
    }

    public static long getSecondsFromMidnight(long time) {
        return getMinutesOfDay(time) * 60L + field(time, Calendar.SECOND);
    }

    /**
     * Minutes since the start of time's day, e.g. 810 at 13:30: the Today charts' keys (minuteToSlot).
     */
    public static float getTimeOfDay(long time) {
        // This counts elapsed time, so on a day that skipped an hour, 03:00 gives 120 while
        // getMinutesOfDay gives 180.
        return (time - startOfDay(time)) / 60000f;
    }

    private static int field(long time, int field) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        return calendar.get(field);
    }

    /**
     * Time from now until the next repeat of a notification at timeOfDay (ms after midnight): for
     * repeat types 1 to 7 (Calendar.SUNDAY to SATURDAY) the next such weekday, today if its time is
     * still to come; 2 days for repeat type 9, 14 for 10, 31 for 11, otherwise a week.
     */
    public static long getRepeatDelay(int repeatType, long timeOfDay) {
        // Every type other than 9, 10 and 11 falls back to a week, including types 1 to 7 before
        // the weekday check below.
        int days = repeatType == 9 ? 2 : repeatType == 10 ? 14 : repeatType == 11 ? 31 : 7;
        long now = System.currentTimeMillis();
        if (repeatType >= Calendar.SUNDAY && repeatType <= Calendar.SATURDAY) {
            // Days ahead to the wanted weekday, e.g. Wednesday (4) to Monday (2) gives (2 - 4 + 7)
            // % 7 = 5.
            days = (repeatType - field(now, Calendar.DAY_OF_WEEK) + 7) % 7;
            // If it is the same weekday but today's time has passed, the next repeat is a week
            // away.
            if (days == 0 && now >= startOfDay(now) + timeOfDay) days = 7;
        }
        // Counted from today's midnight, so type 9 at 08:00 fires two days from today at 08:00,
        // whatever the current time.
        return addDays(startOfDay(now), days) + timeOfDay - now;
    }

    // ---- formatting ----

    private static String format(String pattern, long time) {
        // A new SimpleDateFormat is made on every call because the class is not thread-safe. Day
        // and month names follow the default locale.
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(time));
    }

    private static boolean is24Hour() {
        return DateFormat.is24HourFormat(CustomApplication.getAppContext());
    }

    /**
     * The time of day as "HH:mm", e.g. 09:05 or 20:30: the form ReminderAdapter.parseTimeToMinutes reads back.
     */
    public static String formatTime(long time) {
        // This always uses 24-hour format and ignores the user's setting, so the text stays
        // parseable.
        return formatTime24Hour(time);
    }

    public static String formatTime12Hour(long time) {
        return format("h:mm aa", time);
    }

    public static String formatTime24Hour(long time) {
        return format("HH:mm", time);
    }

    /**
     * A time given in minutes after midnight, e.g. 450 as 07:30.
     */
    public static String formatMinutesOfDay(int minutes) {
        Calendar calendar = Calendar.getInstance();
        // Only the time is formatted, and the lenient Calendar rolls values past a day over, so
        // 1500 minutes shows as 01:00.
        calendar.set(Calendar.HOUR_OF_DAY, minutes / 60);
        calendar.set(Calendar.MINUTE, minutes % 60);
        return formatTime(calendar.getTimeInMillis());
    }

    public static String formatDate(long time) {
        return format("EEE, d MMM", time);
    }

    public static String formatDateTime(long time) {
        // Of the formats here, only this one follows the device's 12/24-hour setting.
        return format(is24Hour() ? "EEE, d MMM HH:mm" : "EEE, d MMM h:mm aa", time);
    }

    /**
     * Short day name and day of month, e.g. "Mon 5".
     */
    public static String getDayNumberString(long time) {
        return format("EEE d", time);
    }

    public static String getDayName(Calendar calendar) {
        return format("EEEE", calendar.getTimeInMillis());
    }

    /**
     * How long until endTime, e.g. "In 2 hours".
     */
    public static String formatTimeUntil(long endTime) {
        // Resolution is one minute, and a time already past reads as "N minutes ago".
        return DateUtils.getRelativeTimeSpanString(endTime, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS).toString();
    }

    /**
     * text cut to maxLength characters, ending in an ellipsis when it was longer.
     */
    public static String truncate(String text, int maxLength) {
        if (text == null || text.length() <= maxLength) return text;
        // The ellipsis takes one of the maxLength characters, e.g. "Breakfast" with 5 gives
        // "Brea…". A maxLength of 0 or less gives just "…".
        return text.substring(0, Math.max(0, maxLength - 1)) + "…";
    }

    /**
     * text with every occurrence of each word in bold.
     */
    public static CharSequence highlightWords(String text, List<String> words) {
        SpannableString result = new SpannableString(text);
        for (String word : words) {
            // Empty words are skipped, since searching for them would never move on. The search
            // resumes after each match and is case-sensitive, so in "aaa" the word "aa" is bolded
            // once.
            for (int i = text.indexOf(word); i >= 0 && !word.isEmpty(); i = text.indexOf(word, i + word.length())) {
                result.setSpan(new StyleSpan(Typeface.BOLD), i, i + word.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return result;
    }

    /**
     * The arguments of the notification message patterns: {0} is the user's name.
     */
    public static Object[] getFormatArgs() {
        return new Object[]{AppSettings.getUserName()};
    }

    /**
     * Colour of a 0-10 score: low below 3.3, medium below 6.7, high from there.
     */
    public static int scoreColor(float score) {
        Context context = CustomApplication.getAppContext();
        // The bounds belong to the higher band: 3.3 is medium and 6.7 is high.
        int color = score < 3.3f ? R.color.resultLow : score < 6.7f ? R.color.resultMed : R.color.resultHigh;
        return ContextCompat.getColor(context, color);
    }

    // ---- numbers ----

    public static float dpToPx(Context context, float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    public static int getScreenWidth() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight() {
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }

    public static boolean isNumeric(String text) {
        if (text == null) return false;
        try {
            // Float.parseFloat also accepts surrounding whitespace, "NaN", "Infinity" and a
            // trailing f or d, e.g. "2d".
            Float.parseFloat(text);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * The largest value, or 0 for an empty list.
     */
    public static float getMax(List<Float> values) {
        float max = 0f;
        for (int i = 0; i < values.size(); i++) {
            // Seeding from the first element lets an all-negative list give its real maximum, e.g.
            // [-3, -1] gives -1, not 0.
            if (i == 0 || values.get(i) > max) max = values.get(i);
        }
        return max;
    }

    /**
     * Pearson correlation of two paired series and the least-squares slope of y on x. Throws
     * AssertionError when the series differ in length, hold fewer than two pairs or do not vary.
     */
    public static float[] correlate(List<Float> x, List<Float> y) {
        int n = x.size();
        // AssertionError is an Error, so a catch (Exception) around this call won't catch it.
        if (n != y.size() || n < 2) throw new AssertionError("need two paired series of at least 2 values");
        double meanX = 0, meanY = 0;
        for (int i = 0; i < n; i++) {
            meanX += x.get(i);
            meanY += y.get(i);
        }
        meanX /= n;
        meanY /= n;
        double sxy = 0, sxx = 0, syy = 0;
        for (int i = 0; i < n; i++) {
            double dx = x.get(i) - meanX, dy = y.get(i) - meanY;
            sxy += dx * dy;
            sxx += dx * dx;
            syy += dy * dy;
        }
        if (sxx == 0 || syy == 0) throw new AssertionError("a series does not vary");
        // Returns {r, slope}, e.g. x = [1, 2, 3] and y = [2, 4, 6] give r = 1 and slope = 2.
        return new float[]{(float) (sxy / Math.sqrt(sxx * syy)), (float) (sxy / sxx)};
    }

    /**
     * The score stored for date's day, or -1 when there is none.
     */
    public static float scoreForDay(Map<Date, Float> scores, Date date) {
        for (Map.Entry<Date, Float> entry : scores.entrySet()) {
            // Returns the first entry in the map's iteration order that falls on date's day.
            if (isSameDay(entry.getKey().getTime(), date.getTime())) return entry.getValue();
        }
        return -1f;
    }

    /**
     * Grams (or millilitres) in one unit of food: a natural unit weighs serving_si over
     * serving_natural, ounces convert, and grams and millilitres count as 1.
     */
    public static float gramsPerUnit(int unit, Food food) {
        switch (unit) {
            case Units.WHOLE_UNITS:
            case Units.NATURAL_UNITS:
                // For example, serving_si 150 over serving_natural 3 gives 50 g per piece. A food
                // without a natural unit counts 1 per unit.
                return food.hasNaturalUnit() ? food.serving_si / food.serving_natural : 1f;
            case Units.WEIGHT_OUNCES:
                return Units.GRAM_PER_OUNCE;
            case Units.VOLUME_OUNCES:
                return Units.ML_PER_FL_OUNCE;
            default:
                return 1f;
        }
    }

    // ---- server ----

    /**
     * POSTs params as a UTF-8 form to the app's server and returns the response body.
     */
    public static String sendPostRequest(Map<String, String> params) throws IOException {
        StringBuilder form = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (form.length() > 0) form.append('&');
            // Null values are sent as empty strings, and fields go in the map's iteration order.
            // URLEncoder encodes a space as '+'.
            form.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), "UTF-8"));
        }
        byte[] body = form.toString().getBytes(StandardCharsets.UTF_8);
        URL url = new URL(CustomApplication.getAppContext().getString(R.string.BASE_URL));
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(60000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            // The body length is known up front, so it is sent with a Content-Length instead of in
            // chunks.
            connection.setFixedLengthStreamingMode(body.length);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
            int status = connection.getResponseCode();
            // Error statuses are thrown before reading, since getInputStream would throw without
            // the status for them.
            if (status >= 400) throw new IOException("HTTP " + status + " from " + url);
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream response = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) response.write(buffer, 0, n);
                // The body is decoded as UTF-8 whatever charset the response declares.
                return response.toString("UTF-8");
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * The food scanner request: the barcode, the user's credentials, the scanner database and what
     * the label says.
     */
    public static Map<String, String> getScannerParams(Context context, String barcode, String foodName, String brandName,
                                                       List<String> ingredients, int servingSize, String servingUnit) {
        Gson gson = new Gson();
        Map<String, String> params = new LinkedHashMap<>();
        // sendPostRequest posts every form to BASE_URL itself, so the script to run goes in the
        // form as script_name.
        params.put("script_name", "get_barcode_details.php");
        params.put("upc", barcode);
        params.put("user_details", gson.toJson(new UserDetails(AppSettings.getUserEmail(), AppSettings.getUserPassword())));
        params.put("fm_db", context.getString(R.string.FOODSCANNER_DB));
        // Ingredients are joined with ", ", and an empty list sends an empty string.
        params.put("query_details", gson.toJson(new QueryDetails(foodName, brandName, TextUtils.join(", ", ingredients),
                new ServingDetails(servingSize, servingUnit))));
        return params;
    }

    public static Bundle buildDownloadBundle(String type, int count) {
        Bundle bundle = new Bundle();
        bundle.putString("type", type);
        bundle.putInt("count", count);
        return bundle;
    }

    public static Bundle buildErrorBundle(String message) {
        Bundle bundle = new Bundle();
        bundle.putString("message", message);
        return bundle;
    }

    public static void logScreenView(String screenName) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, screenName);
        AnalyticsLogger.logEventWithBundle(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);
    }

    // ---- breath tests in the user's database ----

    /**
     * Whether the user has taken a practice breath test, which counts as the breath test tutorial.
     */
    public static boolean hasPracticeTest() {
        String sql = "SELECT COUNT(*) FROM tests WHERE uid = ? AND is_practice = 1";
        try (Cursor cursor = AppSettings.getDatabaseHelper().getReadableDatabase().rawQuery(sql, new String[]{String.valueOf(AppSettings.getUserId())})) {
            // With no row, the user counts as having no practice test.
            return cursor.moveToFirst() && cursor.getInt(0) > 0;
        }
    }

    /**
     * Seconds since the user's last breath test, or Long.MAX_VALUE before the first.
     */
    public static long getSensorRestSeconds() {
        String sql = "SELECT MAX(t_ms) FROM tests WHERE uid = ?";
        try (Cursor cursor = AppSettings.getDatabaseHelper().getReadableDatabase().rawQuery(sql, new String[]{String.valueOf(AppSettings.getUserId())})) {
            // MAX over no matching rows still returns one row holding NULL, hence the isNull
            // check.
            if (!cursor.moveToFirst() || cursor.isNull(0)) return Long.MAX_VALUE;
            // t_ms is in milliseconds, so this divides down to seconds.
            return (System.currentTimeMillis() - cursor.getLong(0)) / 1000;
        }
    }

    // ---- permissions ----

    public static boolean hasCameraPermission(Activity activity) {
        return ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Asks for the camera with request code 1343, which BarcodeCaptureActivity answers.
     */
    public static void requestCameraPermission(Activity activity) {
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, 1343);
    }

    public static boolean hasLocationPermission() {
        return ContextCompat.checkSelfPermission(CustomApplication.getAppContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isScanPermissionMissing(Context context) {
        // The Bluetooth scan and connect runtime permissions exist only from Android 12 (S), so
        // below that they never count as missing.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isConnectPermissionMissing(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED;
    }

    // ---- screens and dialogs ----

    public static void showDialog(FragmentActivity activity, DialogFragment dialog) {
        // The tag is the dialog's simple class name, so two dialogs of the same class share a tag.
        dialog.show(activity.getSupportFragmentManager(), dialog.getClass().getSimpleName());
    }

    public static void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Opens the log sheet at panel type (3 sleep, 4 stress, 6 stool, 7 notes, 8 symptoms,
     * 9 medication) for the day dayOffset days from today.
     */
    public static void openLogScreen(FragmentActivity activity, int type, int dayOffset) {
        LogMenuSheet.newInstance(type, dayOffset).show(activity.getSupportFragmentManager(), "LogMenuSheet");
    }

    public static void openHomeScreen(Activity activity) {
        activity.startActivity(new Intent(activity, MainActivity.class));
    }

    public static void startBreathTest(Context context, boolean practice) {
        Intent intent = new Intent(context, BreathActivity.class);
        intent.putExtra("is_practice", practice);
        // Starting an activity from a context that is not an activity requires
        // FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Opens device pairing; once a device is paired it goes on to nextDestination
     * ("BreathActivity", "ChallengeTabFragment", "oldSettingsFragment", anything else: home).
     */
    public static void startDevicePairing(Context context, String nextDestination) {
        Intent intent = new Intent(context, DeviceScanActivity.class);
        // The extra key, space included, must match what DeviceScanActivity reads.
        intent.putExtra("Next destination", nextDestination);
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Opens the device debug screen.
     */
    public static void enableDeveloperMode(Activity activity) {
        activity.startActivity(new Intent(activity, DeviceDebugActivity.class));
    }

    /**
     * Schedules the breath-test reminders of a challenge that starts at challengeTime, one at each
     * default interval of its food until its default duration ends. Each fires only while a
     * challenge runs and no breath test was taken lately. Returns their notification ids.
     */
    public static Collection<Integer> scheduleChallengeNotifications(Activity activity, long challengeTime, SharedPreferences prefs,
                                                                     Challenge challenge, int prepNotificationId) {
        List<Integer> ids = new ArrayList<>();
        // Both interval and duration are in minutes. The interval must be positive for the loop
        // below to end.
        int interval = Challenge.getDefaultStartingInterval(challenge.food_id);
        int duration = Challenge.getDefaultDuration(challenge.food_id);
        String title = challenge.label + " " + activity.getString(R.string.notification_challenge_test);
        String text = activity.getString(R.string.notification_title_breath);
        // For example, an interval of 30 and a duration of 180 give six reminders at 30, 60 … 180
        // minutes after challengeTime.
        for (int minutes = interval; minutes <= duration; minutes += interval) {
            ScheduledNotification reminder = NotificationFactory.createSimple(NotificationType.BREATH, title, text, "BreathActivity",
                    TimeUnit.MINUTES.toMillis(interval), challengeTime + TimeUnit.MINUTES.toMillis(minutes));
            reminder.setTriggerStrategy(new NextChallengeBreathTest());
            reminder.setExitStrategy(new Delete());
            // Ids are collected in firing order so the caller can cancel these reminders later.
            ids.add(reminder.schedule(activity));
        }
        return ids;
    }
}
