/*
 * Holds one reading as public fields that only the constructor sets. Three accessors return the
 * reading type, the value and the elapsed seconds; callers read every other field directly.
 */
package com.prirovo.pressdemo.DataTypes;

public class Reading {
	public int uid;
	public long challenge_created_on;
	public long test_created_on;
	public long reading_created_on;
	public int ctid;
	public int trid;
	public float secs_elapsed;
	public int reading_type;
	public float reading_value;
		
	/**
	 * Arguments come in the same order as the fields are declared and are stored unchanged, so
	 * callers must keep that order.
	 */
	public Reading(
		int uid,
		long challenge_created_on,
		long test_created_on,
		long reading_created_on,
		int ctid,
		int trid,
		float secs_elapsed,
		int reading_type,
		float reading_value
	) {
		this.uid = uid;
		this.challenge_created_on = challenge_created_on;
		this.test_created_on = test_created_on;
		this.reading_created_on = reading_created_on;
		this.ctid = ctid;
		this.trid = trid;
		this.secs_elapsed = secs_elapsed;
		this.reading_type = reading_type;
		this.reading_value = reading_value;
	}
	
	public int readingType() {
		return reading_type;
	}

    public float readingValue() {
        return reading_value;
    }

    public float secsElapsed() {
        return secs_elapsed;
    }
}
