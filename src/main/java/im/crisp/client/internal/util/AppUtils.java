/*
 * Shared helpers that read device and app state through Crisp.getContext() and return a neutral
 * value when no context is set: 0 for resource ids, an empty list for locales, a density of 4 and
 * "<unknown>" for the user agent. They convert between px and dp, look up resource ids by name,
 * build local ids and socket request ids, and report locales, time zone offset, layout direction
 * and a user-agent string. The only shared state is in static fields: a date formatter, the
 * reserved id list and the request counter.
 */
package im.crisp.client.internal.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.LocaleList;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.core.content.pm.PackageInfoCompat;

import im.crisp.client.Crisp;
import im.crisp.client.internal.data.Message;
import im.crisp.client.internal.network.SocketEvent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;

public final class AppUtils {

    /**
     * Exclusive upper bound for the random part of buildRequestId, so that part is in 0..99999.
     */
    private static final int RANDOM_BOUND = 100000;

    /**
     * Built from Long.MIN_VALUE milliseconds, so no other Date is earlier; MAX_DATE below is the
     * matching upper extreme.
     */
    public static final Date MIN_DATE = new Date(Long.MIN_VALUE);

    public static final Date MAX_DATE = new Date(Long.MAX_VALUE);

    /**
     * Four fixed negative ids that isReserved matches message ids against, through RESERVED_IDS.
     */
    public static final long RESERVED_ID_A = -10001L;
    public static final long RESERVED_ID_B = -10002L;
    public static final long RESERVED_ID_C = -10003L;
    public static final long RESERVED_ID_D = -10004L;

    @SuppressLint("SimpleDateFormat")
    private static final SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-HH-mm");

    /**
     * Holds the four ids above in list form, so isReserved can test membership with contains.
     */
    private static final List<Long> RESERVED_IDS = Arrays.asList(
      RESERVED_ID_A,
      RESERVED_ID_B,
      RESERVED_ID_C,
      RESERVED_ID_D
    );

    /**
     * Pre-incremented in buildRequestId, so the first request id ends in "/1"; it counts up for
     * the life of the process across all event names.
     */
    private static int counter = 0;

    /**
     * Divides by the current density, e.g. 300 px at density 3 gives 100 dp; with no context the
     * fallback 4 gives 75.
     */
    public static float pxToDp(float px) {
        return px / getDensity();
    }

    /**
     * Multiplies by the current density, e.g. 16 dp at density 2.5 gives 40 px.
     */
    public static float dpToPx(int dp) {
        return dp * getDensity();
    }

    /**
     * Returns the resource matching the given drawable name.
     * @param drawableName The resource name. (Ex. {@code R.drawable.attachment_dark} -> {@code "attachment_dark"}).
     * @return The drawable resource identifier, or 0 if none is found.
     */
    public static @DrawableRes int getDrawableId(@Nullable String drawableName) {
        if (drawableName == null) {
            return 0;
        }
        Context context = Crisp.getContext();
        // With no context, the result is 0, the same as a name that is not found.
        if (context == null) {
            return 0;
        } else {
            String packageName = context.getPackageName();
            // Looks the name up in the app's own package under the drawable type.
            return context.getResources().getIdentifier(drawableName, "drawable", packageName);
        }
    }

    /**
     * Generates a local unique ID based on the given date.
     * To avoid local collisions, six random nonce bits are appended to the timestamp.
     * @param now The date the ID is based on.
     */
    public static long generateUniqueId(@NonNull Date now) {
        int nonceSize = 6; // Add 6 bits from nonce
        // The left shift frees the low 6 bits for the nonce, which is in 0..63, e.g. 1000 ms with
        // nonce 5 gives 1000 * 64 + 5 = 64005; ids from different milliseconds keep their time
        // order because the nonce never reaches 64.
        long localId = now.getTime();
        long nonce = (new Random()).nextInt((int) (Math.pow(2, nonceSize)));
        return (localId << nonceSize) + nonce;
    }

    /**
     * Formats the current time using the format {@code yyyy-MM-HH-mm} in the default time zone.
     * @return The formatted timestamp
     */
    @NonNull
    public static String getTimestamp() {
        return timestampFormat.format(new Date());
    }

    @NonNull
    public static String buildRequestId(@NonNull SocketEvent.SocketEventName eventName) {
        // E.g. random 4821 with the counter at 7 gives "<event value>/4821/8".
        int random = new Random().nextInt(RANDOM_BOUND);
        return eventName.getValue() + "/" + random + "/" + ++counter;
    }

    public static boolean isReserved(@NonNull Message message) {
        // Compares the message id with each of the four reserved ids through List.contains.
        return RESERVED_IDS.contains(message.getId());
    }

    public static float getDensity() {
        Context context = Crisp.getContext();
        if (context == null) {
            return 4F; // Fallback when no context is available
        } else {
            return context.getResources().getDisplayMetrics().density;
        }
    }

    public static @StringRes int getStringId(@Nullable String stringName) {
        if (stringName == null) {
            return 0;
        }
        Context context = Crisp.getContext();
        if (context == null) {
            return 0;
        } else {
            String packageName = context.getPackageName();
            // As in getDrawableId, a null name returns 0 before reaching getIdentifier.
            return context.getResources().getIdentifier(stringName, "string", packageName);
        }
    }

    public static @NonNull List<String> getLocales2() {
        Context context = Crisp.getContext();
        if (context == null) {
            return Collections.emptyList();
        }

        // API 24 and later read the whole LocaleList in preference order; older versions have only
        // the single configuration locale.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            LocaleList locales = context.getResources().getConfiguration().getLocales();
            int size = locales.size();

            List<String> out = new ArrayList<>(size);
            for (int i = 0; i < size; i++) {
                Locale localeItem = locales.get(i);
                String language = localeItem.getLanguage();
                String country = localeItem.getCountry();
                // Each entry is "language" or "language-COUNTRY", e.g. fr with FR gives "fr-FR";
                // locales with an empty language are skipped, so the list can be empty.
                if (!language.isEmpty()) {
                    out.add(language + (country.isEmpty() ? "" : '-' + country));
                }
            }
            return out;
        } else {
            List<String> out = new ArrayList<>(1);
            Locale localeItem = context.getResources().getConfiguration().locale;
            String language = localeItem.getLanguage();
            String country = localeItem.getCountry();
            if (!language.isEmpty()) {
                out.add(language + (country.isEmpty() ? "" : '-' + country));
            }
            return out;
        }
    }

    public static int getTimezoneOffsetMinutes() {
        // getOffset gives milliseconds at the current instant, daylight saving included, e.g.
        // UTC+05:30 gives 19800000 / 1000 / 60 = 330; zones west of UTC are negative.
        return TimeZone.getDefault().getOffset((new Date()).getTime()) / 1000 / 60;
    }

    public static @NonNull String getUserAgent() {
        Context context = Crisp.getContext();
        if (context != null) {
            try {
                PackageManager pm = context.getPackageManager();
                PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);

                String appName = context.getApplicationInfo().loadLabel(pm).toString();

                // The long version code holds the major version in its top 32 bits and versionCode
                // in the low 32; the major part is printed only when nonzero, e.g. major 2 with
                // code 15 gives "<label>/2.15 (Version <release> (Build <incremental>))".
                long versionCode = PackageInfoCompat.getLongVersionCode(packageInfo);
                int versionHigh = (int) (versionCode >> 32);
                String versionLow = String.valueOf((int) versionCode);

                String osVersion = Build.VERSION.RELEASE;
                String osBuildNumber = Build.VERSION.INCREMENTAL;
                return appName + '/' + (versionHigh != 0 ? versionHigh +  "." : "") + versionLow + " (Version " + osVersion + " (Build " + osBuildNumber + "))";
            } catch (PackageManager.NameNotFoundException exception) {
                // After logging, control falls through to the same "<unknown>" result as the
                // no-context case.
                Log.w("Crisp","Unable to retrieve app versionCode, set userAgent to " + "<unknown>");
            }
        }
        return "<unknown>";
    }

    public static boolean isRtl() {
        // TextUtils returns 1 (View.LAYOUT_DIRECTION_RTL) for a right-to-left default locale.
        return 1 == TextUtils.getLayoutDirectionFromLocale(Locale.getDefault());
    }
}
