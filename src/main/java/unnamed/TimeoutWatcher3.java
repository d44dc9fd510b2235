/*
 * Watches one PageFetcher3 on its own thread, polling every 150 ms and returning quietly once
 * running is cleared. When delay passes first it clears running, then resends the user agent for
 * CLIENTUA or queues "<jump>timeout".
 */
package unnamed;

import calrarel.CalraRel;

public final class TimeoutWatcher3 extends Thread {
  private final PageFetcher3 ticket;

  static {
    CalraRel.classLoaded("du");
  }

  private TimeoutWatcher3(PageFetcher3 ticket, byte flag) {
    this.ticket = ticket;
  }

  public final void run() {
    // A delay of zero turns the watch off.
    if (this.ticket.delay == 0L) {
      return;
    }
    long currentTimeMillis = System.currentTimeMillis();
    do {
      try {
        Thread.sleep(150L);
      } catch (Exception exception) {}
      if (!this.ticket.running)
        return; 
    } while (System.currentTimeMillis() - currentTimeMillis <= this.ticket.delay);
    // Cleared first so the fetcher sees itself stopped; polling can fire up to 150 ms late.
    this.ticket.running = false;
    if ("CLIENTUA".equals(this.ticket.kind)) {
      this.ticket.sendUserAgent(null);
    } else {
      MainScreen.messageQueue.addElement("<jump>timeout");
    } 
  }

  public TimeoutWatcher3(PageFetcher3 ticket) {
    this(ticket, (byte)0);
  }

  public static void staticClinitSuperClone() {
    CalraRel.classLoaded("du");
  }

  public static void staticSuperCleaningRoutine() {}
}
