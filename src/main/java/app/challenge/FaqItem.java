package app.challenge;

import com.prirovo.pressdemo.R;

import java.util.List;

/**
 * One expandable FAQ entry made of question, answer and icon resource ids.
 */
public class FaqItem implements app.expandable.ExpandableItem {
    private int questionResId;
    private int answerResId;
    private int iconResId;
    private List<Object> tags;

    public FaqItem(int question, int answer) {
        this.questionResId = question;
        this.answerResId = answer;
        iconResId = R.drawable.ic_arrow_down;
    }

    /**
     * Returns null until setTags is called.
     */
    @Override
    public List<Object> getTags() {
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

    public void setTags(List<Object> tags) {
        this.tags = tags;
    }

    public void setIconResId(int iconResId) {
        this.iconResId = iconResId;
    }
}
