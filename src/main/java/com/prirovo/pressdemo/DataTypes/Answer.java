/*
 * Holds one user's answer to one question, with the time it was answered, and lets Android pass it
 * between components as a Parcel. The parcel constructor and writeToParcel must handle the fields
 * in the same order and types, or every later field is misread.
 */
package com.prirovo.pressdemo.DataTypes;

import android.os.Parcel;
import android.os.Parcelable;

public class Answer implements Parcelable{
    public long answered_on;
    public long uid;
    public int qid;
    public String answer;

    /**
     * The int uid is widened into the long uid field.
     */
    public Answer (int qid, int uid, long answered_on, String answer){
        this.qid = qid;
        this.uid = uid;
        this.answered_on = answered_on;
        this.answer = answer;
    }
    /**
     * Blank answer for a question not yet answered: answered_on is 0 and the text is an empty
     * string rather than null.
     */
    public Answer (int qid, int uid){
        this.qid = qid;
        this.uid = uid;
        this.answered_on = 0;
        this.answer = "";
    }

    /**
     * Reads qid as an int, then uid and answered_on as longs, then the text, matching
     * writeToParcel exactly.
     */
    protected Answer(Parcel in) {
        qid = in.readInt();
        uid = in.readLong();
        answered_on = in.readLong();
        answer = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(qid);
        dest.writeLong(uid);
        dest.writeLong(answered_on);
        dest.writeString(answer);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Answer> CREATOR = new Creator<Answer>() {
        @Override
        public Answer createFromParcel(Parcel in) {
            return new Answer(in);
        }

        @Override
        public Answer[] newArray(int size) {
            return new Answer[size];
        }
    };

    public String getAnswer() {
        return answer;
    }
}
