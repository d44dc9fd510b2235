/*
 * Wraps a Runnable so a java.util.Timer can schedule it; each timer firing calls the wrapped run
 * once.
 */
package unnamed;

import java.util.TimerTask;

import calrarel.CalraRel;

final class RunnableTimerTask2 extends TimerTask {
  private final Runnable task;

  RunnableTimerTask2(Runnable task) {
    super();
    this.task = task;
  }

  public final void run() {
    this.task.run();
  }

    static {
        CalraRel.classLoaded("cx");
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("cx");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
