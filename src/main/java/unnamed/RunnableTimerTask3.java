/*
 * Adapts a Runnable to java.util.TimerTask so a Timer can schedule it; each firing runs the
 * wrapped Runnable on the timer's thread.
 */
package unnamed;

import java.util.TimerTask;

import calrarel.CalraRel;

final class RunnableTimerTask3 extends TimerTask {
    private final Runnable task;

    RunnableTimerTask3(Runnable task) {
        this.task = task;
    }

    public final void run() {
        this.task.run();
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("ef");
    }

    public static void staticSuperCleaningRoutine() {}

    static {
        CalraRel.classLoaded("ef");
    }
}
