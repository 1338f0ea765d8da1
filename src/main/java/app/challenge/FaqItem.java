/*
 * Represents one FAQ entry as an expandable parent holding question and answer string resource ids
 * and an arrow icon resource. The icon starts as the down arrow, and callers can swap it through
 * the setter. Its children are held as a plain object list that the expandable list library sets
 * and reads.
 */
package app.challenge;

import com.prirovo.pressdemo.R;

import com.bignerdranch.expandablerecyclerview.Model.ParentObject;

import java.util.List;

public class FaqItem implements ParentObject {
    private int questionResId;
    private int answerResId;
    private int iconResId;
    private List<Object> tags;

    public FaqItem(int question, int answer) {
        this.questionResId = question;
        this.answerResId = answer;
        // Every item starts with the down arrow; only setIconResId changes it afterwards.
        iconResId = R.drawable.ic_arrow_down;
    }

    /**
     * Returns null until setChildObjectList is called.
     */
    @Override
    public List<Object> getChildObjectList() {
        return tags;
    }

    public int getAnswerResId() {
        return answerResId;
    }

    public int getIconResId() {
        return iconResId;
    }

    public int getQuestionResId() {
        return questionResId;
    }

    @Override
    public void setChildObjectList(List<Object> tags) {
        // Stores the caller's list itself, so later changes made through that list show up in
        // getChildObjectList.
        this.tags = tags;
    }

    public void setIconResId(int iconResId) {
        this.iconResId = iconResId;
    }
}
