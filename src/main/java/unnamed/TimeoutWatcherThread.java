/*
 * Watches a PageLoader2 request and cancels it once its interval has passed, polling every 150 ms.
 * A zero interval means nothing is watched, and the watch stops as soon as the request's running
 * flag is false. On timeout it clears running; CLIENTUA mode finishes the user-agent step with
 * null, and any other mode queues "<jump>timeout".
 */
package unnamed;

import calrarel.CalraRel;

public final class TimeoutWatcherThread extends Thread {
    private final PageLoader2 request;

    private TimeoutWatcherThread(PageLoader2 request, byte b) {
        this.request = request;
    }

    @Override
    public final void run() {
        if (this.request.interval == 0L) {
            return;
        }
        long start = System.currentTimeMillis();
        while (true) {
            try {
                Thread.sleep(150L);
            }
            catch (Exception exception) {
            }
            if (!this.request.running) break;
            // The check happens only after a sleep: with an interval of 2000, the timeout fires on
            // the first poll after 2000 ms, about 2100 ms in (14 polls).
            if (System.currentTimeMillis() - start <= this.request.interval) continue;
            this.request.running = false;
            if ("CLIENTUA".equals(this.request.mode)) {
                this.request.finishUserAgent(null);
                break;
            }
            Game.messages.addElement("<jump>timeout");
            break;
        }
    }

    public TimeoutWatcherThread(PageLoader2 request) {
        this(request, (byte) 0);
    }

    static {
        CalraRel.classLoaded("fc");
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("fc");
    }

    public static void staticSuperCleaningRoutine() {}
}
