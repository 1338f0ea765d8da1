package app.notification;

/**
 * Brings the programme notifications in line with the user's progress: the stages passed are recorded and their
 * notifications dismissed, then the current groups are scheduled (a type already stored is not scheduled twice).
 */
public final class NotificationRefresher {

    private NotificationRefresher() {
    }

    public static void refresh() {
        // Progress is recorded first, so initAll schedules from the stages already passed.
        NotificationScheduler.updateProgress();
        NotificationScheduler.initAll();
    }
}
