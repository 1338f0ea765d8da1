/*
 * Holds static lookup data with no methods: a map from integer ids 5 to 21 to string-array
 * resources, a list of the ids 5 to 17, a boolean flag, and a cutoff in epoch milliseconds. All
 * members are public and static, and the map is filled once when the class loads.
 */
package app.fragments;

import com.prirovo.pressdemo.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps ids to their string-array resources.
 */
public class ResourceMappings {
    /**
     * A boxed Boolean fixed at false.
     */
    public static final Boolean DISABLED = false;

    /**
     * Thirteen ids, 5 through 17 in order; every one is a key of RESOURCE_BY_DAY, while keys 18 to
     * 21 are not listed here.
     */
    public static final int[] DAY_IDS = new int[]{
            5,
            6,
            7,
            8,
            9,
            10,
            11,
            12,
            13,
            14,
            15,
            16,
            17,
    };

    /**
     * The map is public and mutable. Keys 5 to 6 go to baseline-missed-day arrays, 7 to 12 to
     * reset arrays, 13 to 18 to discovery arrays, and 19 to 21 to the breakfast, lunch and dinner
     * notification arrays. Looking up any other key with get returns null.
     */
    public static Map<Integer, Integer> RESOURCE_BY_DAY = new HashMap<Integer, Integer>();
    static {
        RESOURCE_BY_DAY.put(5, R.array.six_wdp_baseline_missed_day_group_1_array);
        RESOURCE_BY_DAY.put(6, R.array.six_wdp_baseline_missed_day_group_2_array);

        RESOURCE_BY_DAY.put(7, R.array.six_wdp_reset_0days_nothing_logged_array);
        RESOURCE_BY_DAY.put(8, R.array.six_wdp_reset_0days_nothing_logged_2plus_days_array);
        RESOURCE_BY_DAY.put(9, R.array.six_wdp_reset_1plus_nothing_logged_array);

        RESOURCE_BY_DAY.put(10, R.array.six_wdp_reset_1day_1orZeromeals_2orFewerBreathsOrSymptoms_array);
        RESOURCE_BY_DAY.put(11, R.array.six_wdp_reset_1day_1meal_fewer_than_required_array);
        RESOURCE_BY_DAY.put(12, R.array.six_wdp_reset_1plus_days_nothing_logged_1plus_array);

        RESOURCE_BY_DAY.put(13, R.array.six_wdp_discovery_no_dd_array);
        RESOURCE_BY_DAY.put(14, R.array.six_wdp_discovery_some_dd_not_scheduled_array);
        RESOURCE_BY_DAY.put(15, R.array.six_wdp_discovery_complete_1dd_but_not_all_array);
        RESOURCE_BY_DAY.put(16, R.array.six_wdp_discovery_complete_2dd_but_not_all_array);
        RESOURCE_BY_DAY.put(17, R.array.six_wdp_discovery_complete_3dd_but_not_all_array);
        RESOURCE_BY_DAY.put(18, R.array.six_wdp_discovery_missed_dd_yesterday_array);

        RESOURCE_BY_DAY.put(19, R.array.meal_notifications_breakfast);
        RESOURCE_BY_DAY.put(20, R.array.meal_notifications_lunch);
        RESOURCE_BY_DAY.put(21, R.array.meal_notifications_dinner);
    }

    // 2050-01-01T00:00:00Z in epoch milliseconds
    public static final Long CUTOFF_MILLIS = 2524608000000L;
}
