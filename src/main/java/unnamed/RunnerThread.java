/*
 * Calls runSession on the given ChatScreen in a separate thread once started.
 */
package unnamed;

import calrarel.CalraRel;

public final class RunnerThread extends Thread {
    private final ChatScreen task;

    static {
        CalraRel.classLoaded("a");
    }

    public RunnerThread(ChatScreen task) {
        this.task = task;
    }

    public final void run() {
        this.task.runSession();
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("a");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
