/*
 * Represents a symptom in one of two ways, depending on the constructor used. One form is a
 * defined symptom with an id, creation time, label and hidden flag; the other is a single logged
 * or plotted value keyed by label or time. The long constants name particular symptoms by fixed
 * values. Static helpers turn a severity score or a stool form score into text; the stool helpers
 * use either localized resources or fixed English.
 */
package com.prirovo.pressdemo.DataTypes;

import com.prirovo.pressdemo.CustomApplication;
import com.prirovo.pressdemo.R;

public class Symptom {
	public int uid;
	/**
	 * Defaults to 0 for not set. Within this class only setPertains_to changes it.
	 */
	public long pertains_to = 0;
    public long symptom_created_on;
	public String label;
	public boolean hidden;
	/**
	 * Defaults to 0. Within this class only the label, value and log time constructor sets it.
	 */
	public long symptom_log_created_on = 0;
    public float time;
    public float value;

    /**
     * Compare these by value, not by position: the offsets skip 2, 3 and 11, and the declaration
     * order does not follow value order.
     */
    public static final long BLOATING = 946684800000L;
    public static final long ABDOMINAL_PAIN = 946684800001L;
    public static final long FLATULENCE = 946684800004L;
    public static final long POOP = 946684800005L;
    public static final long NAUSEA = 946684800006L;
    public static final long BELCHING = 946684800007L;
    public static final long HEADACHE = 946684800008L;
    public static final long DIZZINESS = 946684800009L;
    public static final long DISTENTION = 946684800010L;
    public static final long BOWEL_URGENCY = 946684800014L;
    public static final long EARLY_SATIETY = 946684800012L;
    public static final long REFLUX = 946684800013L;
    public static final long HEARTBURN = 946684800015L;


    public Symptom(
		int uid,
		long symptom_created_on,
		String label,
		boolean hidden
	) {
		this.uid = uid;
		this.symptom_created_on = symptom_created_on;
		this.label = label;
		this.hidden = hidden;
	}

	public Symptom(
			int uid,
			long symptom_created_on,
			String label,
			boolean hidden,
			float value
	) {
		this.uid = uid;
		this.symptom_created_on = symptom_created_on;
		this.label = label;
		this.hidden = hidden;
		this.value = value;
	}

	/**
	 * Sets only label and value. uid and symptom_created_on stay 0 and hidden stays false.
	 */
	public Symptom(
			String label,
			float value
	) {
		this.label = label;
		this.value = value;
	}

	public Symptom(
			String label,
			float value,
			long symptom_log_created_on
	) {
		this.label = label;
		this.value = value;
		this.symptom_log_created_on = symptom_log_created_on;
	}

    /**
     * Time-series form. label stays null, so toString returns null for objects built this way.
     */
    public Symptom(
		float time,
		float value
	) {
        this.time = time;
        this.value = value;
    }

    public Symptom(
            float time,
            boolean hidden
    ) {
        this.time = time;
        this.hidden = hidden;
    }

	@Override
	public String toString() {
		return label;
	}

    public String getLabel() {
        return label;
    }

	/**
	 * Uses cut points at 10/3 (about 3.33) and 20/3 (about 6.67), all strict. For example, 5 gives
	 * Moderate, exactly 10/3 gives Mild, and 7 gives Severe. Zero, negatives and NaN give None.
	 * The strings are fixed English, not resources.
	 */
	public static String symptomScoreToText(float score) {
		if (score > (float)20/(float)3) {
			return "Severe";
		} else if (score > (float)10/(float)3) {
			return "Moderate";
		} else if (score > 0) {
			return "Mild";
		} else {
			return "None";
		}
	}

	public void setPertains_to(long pertains_to) {
		this.pertains_to = pertains_to;
	}

    /**
     * Half-point cutoffs round to the nearest whole stool type. 4.0 gives smooth sausage, exactly
     * 6.5 gives mushy, and anything above 6.5 gives watery. Anything at or below 1.5, including
     * negatives and NaN, gives hard lumps.
     */
    public static String stoolFormScoreToText(float stoolFormScore) {
		if (stoolFormScore > 6.5) {
			return CustomApplication.getAppContext().getResources().getString(R.string.stool_scale_watery);
		} else if (stoolFormScore > 5.5) {
			return CustomApplication.getAppContext().getResources().getString(R.string.stool_scale_mushy); 
		} else if (stoolFormScore > 4.5) {
			return CustomApplication.getAppContext().getResources().getString(R.string.stool_scale_soft_blobs);
        } else if (stoolFormScore > 3.5) {
			return CustomApplication.getAppContext().getResources().getString(R.string.stool_scale_smooth_sausage);
		} else if (stoolFormScore > 2.5) {
			return CustomApplication.getAppContext().getResources().getString(R.string.stool_scale_cracked_sausage);
        } else if (stoolFormScore > 1.5) {
			return CustomApplication.getAppContext().getResources().getString(R.string.stool_scale_lumpy_sausage);
        } else {
			return CustomApplication.getAppContext().getResources().getString(R.string.stool_scale_hard_lumps);
		}
    }

    /**
     * Uses the same cutoffs as stoolFormScoreToText but returns fixed English text, so it does not
     * need the application context.
     */
    public static String stoolFormScoreToShortText(float stoolFormScore) {
        if (stoolFormScore > 6.5) {
            return "Entirely Liquid";
        } else if (stoolFormScore > 5.5) {
            return "Soft & mushy";
        } else if (stoolFormScore > 4.5) {
            return "Soft pieces";
        } else if (stoolFormScore > 3.5) {
            return "Smooth sausage";
        } else if (stoolFormScore > 2.5) {
            return "Sausage with cracks";
        } else if (stoolFormScore > 1.5) {
            return "Lumpy sausage";
        } else {
            return "Lumps, hard to pass";
        }
    }

	/**
	 * Uses the same cutoffs again with the simplified resource strings. If one method's thresholds
	 * change, change all three to keep them in step.
	 */
	public static String simplifiedStoolFormScoreToText(float stoolFormScore) {
		if (stoolFormScore > 6.5) {
			return CustomApplication.getAppContext().getResources().getString(R.string.stool_scale_simplified_watery);
		} else if (stoolFormScore > 5.5) {
			return CustomApplication.getAppContext().getResources().getString(R.string.stool_scale_simplified_mushy); 
		} else if (stoolFormScore > 4.5) {
			return CustomApplication.getAppContext().getResources().getString(R.string.stool_scale_simplified_soft_blobs);
        } else if (stoolFormScore > 3.5) {
			return CustomApplication.getAppContext().getResources().getString(R.string.stool_scale_simplified_smooth_sausage);
		} else if (stoolFormScore > 2.5) {
			return CustomApplication.getAppContext().getResources().getString(R.string.stool_scale_simplified_cracked_sausage);
        } else if (stoolFormScore > 1.5) {
			return CustomApplication.getAppContext().getResources().getString(R.string.stool_scale_simplified_lumpy_sausage);
        } else {
			return CustomApplication.getAppContext().getResources().getString(R.string.stool_scale_simplified_hard_lumps);
		}
    }

}
