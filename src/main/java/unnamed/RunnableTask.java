/*
 * Adapts a Runnable into a TimerTask for java.util.Timer; each time the timer calls run, the
 * wrapped Runnable's run is called once.
 */
package unnamed;

import java.util.TimerTask;

import calrarel.CalraRel;

final class RunnableTask extends TimerTask{

    private final Runnable r;

    static {
        CalraRel.classLoaded("h");
    }

    RunnableTask(Runnable r) {
        this.r = r;
    }

    public void run() {
        r.run();
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("h");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
