/*
 * Lists notification kinds, each carrying an int value. @SerializedName makes Gson read and write
 * each constant as the decimal string of that value, and get maps an int back to its constant.
 */
package com.prirovo.pressdemo.DataTypes;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import com.google.gson.annotations.SerializedName;

public enum NotificationType
{
    /**
     * The SerializedName strings are kept separately from the constructor values, so each pair
     * must stay in sync by hand.
     */
    @SerializedName("0")
    NONE(0),
    @SerializedName("1")
    FOOD(1),
    @SerializedName("2")
    BREATH(2),
    @SerializedName("3")
    SLEEP(3),
    @SerializedName("4")
    STRESS(4),
    @SerializedName("5")
    FODMAP_TEST(5),
    @SerializedName("6")
    POOP(6),
    @SerializedName("7")
    NOTE(7),
    @SerializedName("8")
    SYMPTOM(8),
    @SerializedName("9")
    SIX_WDP_BASELINE(9),
    @SerializedName("10")
    SIX_WDP_RESET(10),
    @SerializedName("11")
    SIX_WDP_DISCOVERY(11),
    @SerializedName("12")
    BREAKFAST(12),
    @SerializedName("13")
    LUNCH(13),
    @SerializedName("14")
    DINNER(14),
    @SerializedName("15")
    STAGES(15),
    @SerializedName("16")
    MEDICATION(16),
    @SerializedName("95")
    JUVIA_PILOT_POOP(95),
    @SerializedName("96")
    ATRANTIL_POOP(96),
    @SerializedName("97")
    JOHNS_HOPKINS_POOP(97),
    @SerializedName("98")
    JOHNS_HOPKINS_QUESTIONNAIRE(98),
    @SerializedName("99")
    COME_BACK(99);

    public final int value;

    NotificationType(int value) {this.value = value;}

    /**
     * Scans every constant for a matching value, so get(12) returns BREAKFAST. An unknown value
     * such as 17 is reported to Crashlytics as a non-fatal exception and null is returned, so
     * callers must handle null.
     */
    public static NotificationType get(int n)
    {
        for(NotificationType nType : NotificationType.values()) if (n == nType.value) return nType;

        FirebaseCrashlytics.getInstance()
                .recordException(new RuntimeException("Notification type not found"));
        return null;
    }
}
