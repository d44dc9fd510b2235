/*
 * Wraps a Runnable as a TimerTask so a java.util.Timer can schedule it; run just delegates to the
 * wrapped object on the timer's thread.
 */
package unnamed;

import java.util.TimerTask;

import calrarel.CalraRel;

final class RunnableTimerTask extends TimerTask
{
    
    //
    // Static initializer: registers the class with CalraRel
    //
    static
    {
        CalraRel.classLoaded("bp");
    }
    
    
    //
    // Fields declarations
    //
    private final java.lang.Runnable task;

    //
    // RunnableTimerTask methods
    //
    RunnableTimerTask(Runnable toRun) {
        task = toRun;
    }

    /**
     * {@inheritDoc}
     */
    public final void run() {
        task.run();
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("bp");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
