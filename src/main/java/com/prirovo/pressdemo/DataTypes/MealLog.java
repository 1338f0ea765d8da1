/*
 * Records one logging of a meal: when it was consumed, logged and created, plus photo and
 * thumbnail strings. The six @Expose fields are the ones a Gson instance limited to exposed fields
 * reads and writes, while label exists only in memory. equals compares those six fields, clone
 * copies all seven, and toString shows the formatted consumption time.
 */
package com.prirovo.pressdemo.DataTypes;


import java.util.Objects;

import com.google.gson.annotations.Expose;
import com.prirovo.pressdemo.AppUtils;

public class MealLog {
    @Expose
    public int uid;
    @Expose
    public long consumed_on;
    @Expose
    public long logged_on;
    @Expose
    public long created_on;
    @Expose
    public String photo;
    @Expose
    public String thumbnail;

    public String label;

    public MealLog(int _uid, long _consumed_on, long _logged_on, long _created_on, String _photo, String _thumbnail){
        uid=_uid;
        consumed_on=_consumed_on;
        logged_on=_logged_on;
        created_on=_created_on;
        photo=_photo;
        thumbnail=_thumbnail;
    }

    public MealLog(int _uid, long _consumed_on, long _logged_on, long _created_on, String _photo, String _thumbnail, String _label){
        uid=_uid;
        consumed_on=_consumed_on;
        logged_on=_logged_on;
        created_on=_created_on;
        photo=_photo;
        thumbnail=_thumbnail;
        label=_label;
    }

    /**
     * Sets only logged_on; the other times stay 0 and the strings stay null.
     */
    public MealLog(long _logged_on){
        logged_on=_logged_on;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Uses getClass() rather than instanceof, so an instance of a subclass is never equal to a
        // plain MealLog; label is left out of the comparison.
        if (o == null || getClass() != o.getClass()) return false;
        MealLog mealLog = (MealLog) o;
        return uid == mealLog.uid && consumed_on == mealLog.consumed_on && logged_on == mealLog.logged_on && created_on == mealLog.created_on && Objects.equals(photo, mealLog.photo) && Objects.equals(thumbnail, mealLog.thumbnail);
    }

    @Override
    public MealLog clone() {
        // Goes through the seven-argument constructor, so label is carried over as well.
        return new MealLog(uid,consumed_on,logged_on,created_on,photo,thumbnail,label);
    }

    public String toString(){
        return AppUtils.formatDateTime(consumed_on);
    }
}
