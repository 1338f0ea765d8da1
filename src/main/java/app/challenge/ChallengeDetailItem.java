package app.challenge;

/**
 * The child row of a challenge food in the challenge list: the food's long description and its
 * food id, which the row's start and reschedule actions act on.
 */
public class ChallengeDetailItem {
    private final String title;
    /**
     * Only the food id is passed to the row's actions; the title is shown only.
     */
    private final int foodId;

    public ChallengeDetailItem(String title, int foodId) {
        this.title = title;
        this.foodId = foodId;
    }

    public String getTitle() {
        return title;
    }

    public int getFoodId() {
        return foodId;
    }
}
