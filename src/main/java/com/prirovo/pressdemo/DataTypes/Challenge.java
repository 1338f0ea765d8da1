/*
 * Describes a food challenge (a food id, label, amount and units, keyed by uid and creation time)
 * and maps food ids to display data. Built-in substances use negative id constants. Static helpers
 * turn an id into a title, icon, subtitle, long description, default duration and starting
 * interval, and return 0 or a fallback for ids they don't know. A Challenge travels through a
 * Parcel as a six-string array, and it can be turned into a ScheduledChallenge once a schedule
 * time and notification id are known.
 */
package com.prirovo.pressdemo.DataTypes;

import android.os.Parcel;
import android.os.Parcelable;

import com.prirovo.pressdemo.CustomApplication;
import com.prirovo.pressdemo.R;
import com.prirovo.pressdemo.AppSettings;

public class Challenge implements Parcelable{
    public int uid;
    public long challenge_created_on;
    public int food_id;
    public String label;
    public float amount;
    public String units;

    public Challenge (int uid, long challenge_created_on, int food_id, String label, float amount, String units){
        this.uid = uid;
        this.challenge_created_on = challenge_created_on;
        this.food_id = food_id;
        this.label = label;
        this.amount = amount;
        this.units = units;
    }

    /**
     * True only for the seven built-in substance ids (-7 to -13 except -6); CUSTOM_FOOD_ID and any
     * positive id give false. Returns a boxed Boolean.
     */
    public static Boolean isFodmap (int food_id){
        switch (food_id){
            case INULIN_FOOD_ID:
            case SORBITOL_FOOD_ID:
            case LACTOSE_FOOD_ID:
            case FRUCTOSE_FOOD_ID:
            case GLUCOSE_FOOD_ID:
            case LACTULOSE_FOOD_ID:
            case SUCROSE_FOOD_ID:return true;
            default: return false;
        }
    }

    /**
     * Negation of isFodmap, so CUSTOM_FOOD_ID and every id outside the seven built-ins count as
     * custom.
     */
    public Boolean isCustom (){
        return !isFodmap(this.food_id);
    }

    /**
     * When AppSettings reports one particular organization name, fructose, lactose, sorbitol and
     * inulin get numbered titles. That switch has no default, so other ids fall through to the
     * localized names below. Ids matching no case return the literal "No match found".
     */
    public static String getFodmapTitle (int food_id){
        if (AppSettings.getOrganizationName().equals("Lakeside Health Institute"))
            switch (food_id){
                case FRUCTOSE_FOOD_ID:return "No. 2";
                case LACTOSE_FOOD_ID:return "No. 1";
                case SORBITOL_FOOD_ID:return "No. 3";
                case INULIN_FOOD_ID:return "No. 4";
            }
        switch (food_id){
            case INULIN_FOOD_ID:return CustomApplication.getAppContext().getString(R.string.inulin);
            case SORBITOL_FOOD_ID:return CustomApplication.getAppContext().getString(R.string.sorbitol);
            case LACTOSE_FOOD_ID:return CustomApplication.getAppContext().getString(R.string.lactose);
            case FRUCTOSE_FOOD_ID:return CustomApplication.getAppContext().getString(R.string.fructose);
            case GLUCOSE_FOOD_ID:return CustomApplication.getAppContext().getString(R.string.glucose);
            case LACTULOSE_FOOD_ID:return CustomApplication.getAppContext().getString(R.string.lactulose);
            case SUCROSE_FOOD_ID:return CustomApplication.getAppContext().getString(R.string.sucrose);
            case CUSTOM_FOOD_ID:return CustomApplication.getAppContext().getString(R.string.custom_challenge);
            default: return "No match found";
        }
    }

    /**
     * Only four substances and the custom marker have icons; glucose, lactulose, sucrose and
     * unknown ids return 0, which is not a valid resource id.
     */
    public static int getFodmapDrawable (int food_id){
        switch (food_id){
            case INULIN_FOOD_ID:
                return R.drawable.ic_inulin_revised;
            case SORBITOL_FOOD_ID:
                return R.drawable.ic_sorbitol_revised;
            case FRUCTOSE_FOOD_ID:
                return R.drawable.ic_fructose_revised;
            case LACTOSE_FOOD_ID:
                return R.drawable.ic_lactose_revised;
            case CUSTOM_FOOD_ID:
                return R.drawable.ic_custom_discovery;
            default: return 0;
        }
    }

    /**
     * The inverted set has no custom icon, so CUSTOM_FOOD_ID also returns 0 here.
     */
    public static int getFodmapDrawableInverted(int food_id) {
        switch (food_id){
            case INULIN_FOOD_ID:
                return R.drawable.ic_inulin_discovery_inverted;
            case SORBITOL_FOOD_ID:
                return R.drawable.ic_sorbitol_discovery_inverted;
            case FRUCTOSE_FOOD_ID:
                return R.drawable.ic_fructose_discovery_inverted;
            case LACTOSE_FOOD_ID:
                return R.drawable.ic_lactose_discovery_inverted;
            default: return 0;
        }
    }

    /**
     * Returns a string resource id, or 0 for ids with no subtitle.
     */
    public static int getFodmapSubtitle (int food_id){
        switch (food_id){
            case INULIN_FOOD_ID: return R.string.choose_fodmap_inulin_subtitle;
            case SORBITOL_FOOD_ID: return R.string.choose_fodmap_sorbitol_subtitle;
            case LACTOSE_FOOD_ID: return R.string.choose_fodmap_lactose_subtitle;
            case FRUCTOSE_FOOD_ID: return R.string.choose_fodmap_fructose_subtitle;
            case GLUCOSE_FOOD_ID: return R.string.choose_fodmap_glucose_subtitle;
            case LACTULOSE_FOOD_ID: return R.string.choose_fodmap_lactulose_subtitle;
            case SUCROSE_FOOD_ID: return R.string.choose_fodmap_sucrose_subtitle;
            case CUSTOM_FOOD_ID: return R.string.custom_challenge_subtitle;
            default: return 0;
        }
    }

    /**
     * In patient mode, the four main substances and the default branch use patient-worded text,
     * while glucose, lactulose and sucrose have one text each. Unlike the other helpers, the
     * default covers CUSTOM_FOOD_ID and unknown ids alike and never returns 0.
     */
    public static int getFodmapLongDescription (int food_id){
        boolean patientTerms = AppSettings.isPatientMode();
        switch (food_id){
            case INULIN_FOOD_ID: return patientTerms ? R.string.inulin_patient_body_text : R.string.inulin_body_text;
            case SORBITOL_FOOD_ID: return patientTerms ? R.string.sorbitol_patient_body_text : R.string.sorbitol_body_text;
            case LACTOSE_FOOD_ID: return patientTerms ? R.string.lactose_patient_body_text : R.string.lactose_body_text;
            case FRUCTOSE_FOOD_ID: return patientTerms ? R.string.fructose_patient_body_text : R.string.fructose_body_text;
            case GLUCOSE_FOOD_ID: return R.string.glucose_body_text;
            case LACTULOSE_FOOD_ID: return R.string.lactulose_body_text;
            case SUCROSE_FOOD_ID: return R.string.sucrose_body_text;
            default: return patientTerms ? R.string.custom_patient_body_text : R.string.custom_body_test;
        }
    }

    /**
     * Glucose gets 120; every other id, custom included, gets 180.
     */
    public static int getDefaultDuration (int food_id){
        if (food_id == GLUCOSE_FOOD_ID)
            return 120;
        else return 180;
    }

    /**
     * Inulin gets 30; every other id gets 15.
     */
    public static int getDefaultStartingInterval (int food_id){
        if (food_id == INULIN_FOOD_ID)
            return 30;
        else return 15;
    }

    /**
     * Copies every field and adds the schedule time and notification id; the argument order must
     * match the ScheduledChallenge constructor.
     */
    public ScheduledChallenge toScheduledChallenge (long challenge_scheduled_on, int notificationId){
        return new ScheduledChallenge(uid, challenge_created_on, challenge_scheduled_on, food_id, label, amount, units, notificationId);
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Fields go out as six strings in this fixed order; createFromParcel parses them back by
        // position. A null units value is written as the text "null".
        String array[] = {String.valueOf(uid), String.valueOf(challenge_created_on),
                String.valueOf(food_id), label, String.valueOf(amount), String.valueOf(units)
        };
        parcel.writeStringArray(array);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Challenge> CREATOR = new Creator<Challenge>() {
        @Override
        public Challenge createFromParcel(Parcel in) {
            // The array must have the same length the writer used, six. Each string is parsed back
            // to its type; for example, an amount written as "2.5" reads back as 2.5f.
            String[] array = new String[6];
            in.readStringArray(array);
            return new Challenge(Integer.valueOf(array[0]), Long.valueOf(array[1]), Integer.valueOf(array[2]), array[3],
                    Float.valueOf(array[4]), array[5]);
        }

        @Override
        public Challenge[] newArray(int size) {
            return new Challenge[size];
        }
    };

    /**
     * Built-in ids span -13 to -6; the switches above compare food_id against these values.
     */
    public static final int FRUCTOSE_FOOD_ID = -10;
    public static final int LACTOSE_FOOD_ID = -9;
    public static final int SORBITOL_FOOD_ID = -8;
    public static final int INULIN_FOOD_ID = -7;
    public static final int CUSTOM_FOOD_ID = -6;
    public static final int GLUCOSE_FOOD_ID = -11;
    public static final int LACTULOSE_FOOD_ID = -12;
    public static final int SUCROSE_FOOD_ID = -13;

}
