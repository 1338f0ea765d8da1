/*
 * Holds one help topic's question and answer string resource ids, an arrow icon resource that
 * callers may change, and optional tutorial resources. The two-argument constructor leaves both
 * tutorial fields at zero. The three-argument one stores the tutorial resource and sets the button
 * field to the tutorial button's view id.
 */
package app.challenge;

import com.prirovo.pressdemo.R;

public class HelpTopic {
    private final int questionResId;
    private final int answerResId;
    /**
     * Starts as the down arrow in both constructors; it is the only field with a setter.
     */
    private int iconResId;

    /**
     * Zero when the two-argument constructor was used.
     */
    private int tutorialResId;

    private int tutorialButtonResId;

    public HelpTopic(int question, int answer) {
        this.questionResId = question;
        this.answerResId = answer;
        iconResId = R.drawable.ic_arrow_down;
    }

    public HelpTopic(int question, int answer, int tutorialId) {
        this.questionResId = question;
        this.answerResId = answer;
        this.iconResId = R.drawable.ic_arrow_down;
        this.tutorialResId = tutorialId;
        // This holds a view id rather than a string or drawable id, and it is set only on topics
        // that have a tutorial.
        this.tutorialButtonResId = R.id.btnTutorial;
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

    public void setIconResId(int iconResId) {
        this.iconResId = iconResId;
    }
}
