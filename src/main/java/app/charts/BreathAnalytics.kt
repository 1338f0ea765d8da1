package app.charts

import app.database.BreathLogRepo
import com.prirovo.pressdemo.AppSettings
import com.prirovo.pressdemo.DataTypes.Test
import java.util.Calendar
import java.util.Locale

/**
 * Breath scores by time of day. The day from 06:00 to 22:00 is cut into eight two-hour slots
 * (slot 0 starts at 06:00); tests are averaged per slot, for the overall score and each gas.
 */
object BreathAnalytics {
    const val FIRST_SLOT_HOUR = 6
    const val SLOT_HOURS = 2
    /**
     * Eight two-hour slots from 06:00 end at 22:00; changing any of these three constants moves
     * the window that getTimeslot and the labels use.
     */
    const val SLOT_COUNT = 8

    enum class GasType { FScore, H2, CH4 }

    /** Average score per slot for each gas, and how many tests each slot holds. */
    class BreathResult @JvmOverloads constructor(
        val averagesByGas: Map<GasType, Map<Int, Double>> = emptyAverages(),
        val logCounts: Map<Int, Int> = LinkedHashMap()
    )

    /** The slot a time falls in, or null outside 06:00 to 22:00. */
    fun getTimeslot(timeMs: Long): Int? {
        /**
         * The hour is taken in the device's default time zone, so the same test can move slots
         * when that zone changes.
         */
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = timeMs
        val hour = calendar.get(Calendar.HOUR_OF_DAY)
        /**
         * Slots cover hours 6 to 21. A test from 22:00 on, or before 06:00, belongs to no slot.
         */
        if (hour < FIRST_SLOT_HOUR || hour >= FIRST_SLOT_HOUR + SLOT_COUNT * SLOT_HOURS) return null
        /**
         * 09:40 gives hour 9, and (9 - 6) / 2 = 1, the 08:00 - 10:00 slot.
         */
        return (hour - FIRST_SLOT_HOUR) / SLOT_HOURS
    }

    /** The hour a slot starts at, or null for a slot that does not exist. */
    fun getTimeslotStartHour(slot: Int): Int? {
        if (slot < 0 || slot >= SLOT_COUNT) return null
        return FIRST_SLOT_HOUR + slot * SLOT_HOURS
    }

    /** The slot's hours, such as "08:00 - 10:00", or null for a slot that does not exist. */
    @JvmOverloads
    fun getTimeslotLabel(slot: Int, locale: Locale = Locale.getDefault()): String? {
        val start = getTimeslotStartHour(slot) ?: return null
        // Slot 7, the last, gives "20:00 - 22:00".
        return String.format(locale, "%02d:00 - %02d:00", start, start + SLOT_HOURS)
    }

    /** Averages the tests per slot; tests outside the slots are left out. */
    fun analyze(tests: List<Test>): BreathResult {
        val sums = GasType.values().associateWith { LinkedHashMap<Int, Double>() }
        val counts = LinkedHashMap<Int, Int>()
        for (test in tests.sortedBy { it.test_created_on }) {
            val slot = getTimeslot(test.test_created_on) ?: continue
            counts[slot] = (counts[slot] ?: 0) + 1
            sums.getValue(GasType.FScore)[slot] = (sums.getValue(GasType.FScore)[slot] ?: 0.0) + test.f_score
            sums.getValue(GasType.H2)[slot] = (sums.getValue(GasType.H2)[slot] ?: 0.0) + test.f_score_h2
            sums.getValue(GasType.CH4)[slot] = (sums.getValue(GasType.CH4)[slot] ?: 0.0) + test.f_score_ch4
        }
        val averages = LinkedHashMap<GasType, Map<Int, Double>>()
        for ((gas, slotSums) in sums) {
            val slotAverages = LinkedHashMap<Int, Double>()
            for (slot in slotSums.keys.sorted()) {
                // Each slot with a sum has a count of at least 1, so getValue cannot throw and
                // nothing divides by zero. Slots without tests are absent, not 0.
                slotAverages[slot] = slotSums.getValue(slot) / counts.getValue(slot)
            }
            averages[gas] = slotAverages
        }
        return BreathResult(averages, counts)
    }

    /**
     * The user's breath profile from the scored tests taken from `from` (default: all) to `to`
     * (default: now), or null when there are none.
     */
    @JvmOverloads
    fun getSummary(from: Long? = null, to: Long? = null): BreathResult? {
        // A null from counts from time 0, and a null to counts up to this moment.
        val tests = BreathLogRepo().getTestsBetween(AppSettings.getUserId(), from ?: 0L, to ?: System.currentTimeMillis())
        // Returns null rather than an empty result when no scored tests fall in the range.
        if (tests.isEmpty()) return null
        return analyze(tests)
    }

    /** The slot averages as (slot, value) pairs, by slot. */
    fun toSortedPairs(map: Map<Int, Double>): List<Pair<Int, Double>> =
        map.entries.sortedBy { it.key }.map { Pair(it.key, it.value) }

    private fun emptyAverages(): Map<GasType, Map<Int, Double>> =
        GasType.values().associateWith { LinkedHashMap<Int, Double>() }
}
