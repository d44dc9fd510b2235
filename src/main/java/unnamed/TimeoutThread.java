/*
 * Enforces the owner's timeout: it polls every 150 ms and stops quietly once owner.running turns
 * false. If the time runs out first, it clears running and then either calls finishUa(null) in
 * "CLIENTUA" mode or queues "<jump>timeout". A timeout of 0 disables it.
 */
package unnamed;

import calrarel.CalraRel;

public final class TimeoutThread
  extends Thread
{
  private final PageFetcher2 owner;

  static
  {
    CalraRel.classLoaded("cm");
  }

  public TimeoutThread(PageFetcher2 owner)
  {
    this.owner = owner;
  }

  public final void run() {
    if (this.owner.timeout == 0L) return;
    long start = System.currentTimeMillis();
    do { try { Thread.sleep(150L); }
      catch (Exception e) {
      }
      if (!this.owner.running) return; 
    }while (System.currentTimeMillis() - start <= this.owner.timeout);

    this.owner.running = false;
    if ("CLIENTUA".equals(this.owner.mode)) this.owner.finishUa(null); else {
      AppState.messages.addElement("<jump>timeout");
    }
  }

  public static void staticClinitSuperClone()
  {
    CalraRel.classLoaded("cm");
  }

  public static void staticSuperCleaningRoutine()
  {
  }
}
