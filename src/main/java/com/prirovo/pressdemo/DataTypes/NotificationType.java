package com.prirovo.pressdemo.DataTypes;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import pb.c_2;

/**
 * Each constant carries its numeric code both in value and as the string in its annotation; the
 * two are kept equal.
 */
public enum NotificationType
{
    @c_2("0")
    NONE(0),
    @c_2("1")
    FOOD(1),
    @c_2("2")
    BREATH(2),
    @c_2("3")
    SLEEP(3),
    @c_2("4")
    STRESS(4),
    @c_2("5")
    FODMAP_TEST(5),
    @c_2("6")
    POOP(6),
    @c_2("7")
    NOTE(7),
    @c_2("8")
    SYMPTOM(8),
    @c_2("9")
    SIX_WDP_BASELINE(9),
    @c_2("10")
    SIX_WDP_RESET(10),
    @c_2("11")
    SIX_WDP_DISCOVERY(11),
    @c_2("12")
    BREAKFAST(12),
    @c_2("13")
    LUNCH(13),
    @c_2("14")
    DINNER(14),
    @c_2("15")
    STAGES(15),
    @c_2("16")
    MEDICATION(16),
    @c_2("95")
    JUVIA_PILOT_POOP(95),
    @c_2("96")
    ATRANTIL_POOP(96),
    @c_2("97")
    JOHNS_HOPKINS_POOP(97),
    @c_2("98")
    JOHNS_HOPKINS_QUESTIONNAIRE(98),
    @c_2("99")
    COME_BACK(99);

    public final int value;

    NotificationType(int value) {this.value = value;}

    /**
     * Unknown codes are reported to Crashlytics and give null, so callers have to handle a null
     * result.
     */
    public static NotificationType get(int n)
    {
        for(NotificationType nType : NotificationType.values()) if (n == nType.value) return nType;

        FirebaseCrashlytics.getInstance()
                .recordException(new RuntimeException("Notification type not found"));
        return null;
    }
}
