/*
 * Runnable that passes the first queued element's string form to MainScreen.enqueueMessage,
 * removes it, then gives the shortened Vector back to MessageScheduler.scheduleNextFor with the
 * same owner.
 */
package unnamed;

import java.util.Vector;

import calrarel.CalraRel;

final class TaskRunner implements Runnable {
    private final Vector tasks;
    private final MessageScheduler owner;

    TaskRunner(MessageScheduler owner, Vector tasks) {
        this.owner = owner;
        this.tasks = tasks;
    }

    public final void run() {
        // The Vector must hold at least one element when this runs, since elementAt(0) throws on
        // an empty Vector.
        String msg = this.tasks.elementAt(0).toString();
        MainScreen.enqueueMessage(msg);
        this.tasks.removeElementAt(0);
        MessageScheduler.scheduleNextFor(owner, this.tasks);
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("ee");
    }

    public static void staticSuperCleaningRoutine() {}

    static {
        CalraRel.classLoaded("ee");
    }
}
