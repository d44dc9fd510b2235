/*
 * Thread that calls execute on the BackgroundJob it was built with; starting the thread performs
 * that single call.
 */
package unnamed;

import calrarel.CalraRel;

public final class TaskRunner2 extends Thread {
    private final BackgroundJob task;

    public TaskRunner2(BackgroundJob task) {
        this.task = task;
    }

    public final void run() {
        BackgroundJob job;
        (job = this.task).execute();
    }

    static {
        CalraRel.classLoaded("ez");
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("ez");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
