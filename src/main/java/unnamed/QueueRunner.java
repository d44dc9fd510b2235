/*
 * Sends one queued command per run and hands the rest of the queue back to
 * MessageSender.scheduleRest to schedule the next step.
 */
package unnamed;

import java.util.Vector;

import calrarel.CalraRel;

final class QueueRunner implements Runnable {
  private final Vector queue;
  private final MessageSender owner;

  QueueRunner(MessageSender owner, Vector queue) {
    super();
    this.owner = owner;
    this.queue = queue;
  }

  public final void run() {
    String command;
    // The queue must hold at least one element here; the head is sent before it is removed.
    GameCanvas.sendCommand(command = queue.elementAt(0).toString());
    queue.removeElementAt(0);
    MessageSender.scheduleRest(this.owner, queue);
  }

    static {
        CalraRel.classLoaded("cw");
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("cw");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
