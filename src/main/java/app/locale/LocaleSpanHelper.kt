package app.locale

import android.os.LocaleList
import android.text.style.LocaleSpan
import localelist.LocaleListCompat
import paint.TextPaintCompat

/**
 * Converts a [LocaleListCompat] into platform locale objects.
 */
object LocaleSpanHelper {

    /**
     * Each entry is converted in order, so the span keeps the order of the given locales.
     */
    fun toLocaleSpan(localeList: LocaleListCompat): Any {
        val locales =
            localeList.map { LocaleConverter.toLocale(it) }.toTypedArray()
        return LocaleSpan(LocaleList(*locales))
    }

    fun applyTextLocales(textPaint: TextPaintCompat, localeList: LocaleListCompat) {
        val locales =
            localeList.map { LocaleConverter.toLocale(it) }.toTypedArray()
        LocaleList(*locales)
        // The paint never receives the list; this call always fails
        throw NullPointerException()
    }
}
