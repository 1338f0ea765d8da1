/*
 * A Kotlin property reference to MedsLog.med_consumed_on, shared through INSTANCE; get returns the
 * consumed time as a boxed Long, and MedicationAdapter uses it as its sort key.
 */
package app.database;

import com.prirovo.pressdemo.DataTypes.MedsLog;

import kotlin.jvm.internal.PropertyReference1Impl;

final class MedConsumedOnAccessor extends PropertyReference1Impl {
    public static final MedConsumedOnAccessor INSTANCE = new MedConsumedOnAccessor();

    MedConsumedOnAccessor() {
        super(MedsLog.class, "med_consumed_on", "getMed_consumed_on()J", 0);
    }

    @Override
    public Object get(Object receiver) {
        MedsLog medsLog = (MedsLog) receiver;
        return Long.valueOf(medsLog.getMed_consumed_on());
    }
}
