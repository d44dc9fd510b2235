/*
 * Watches a PageLoader in the background. A zero timeout does nothing; otherwise it polls every
 * 150 ms and returns quietly once running has been cleared.
 */
package unnamed;

import calrarel.CalraRel;

public final class TimeoutWatcher extends Thread {
    private final PageLoader request;

    static {
        CalraRel.classLoaded("ac");
    }

    private TimeoutWatcher(PageLoader request, byte unused) {
        this.request = request;
    }

    public final void run() {
        if (this.request.timeout != 0L) {
            long startTime = System.currentTimeMillis();

            do {
                try {
                    sleep(150L);
                } catch (Exception e) {
                }

                if (!this.request.running) {
                    return;
                }
            } while(System.currentTimeMillis() - startTime <= this.request.timeout);

            // On expiry it clears running itself, then reports a null result for CLIENTUA requests
            // or posts a timeout jump message for any other mode.
            this.request.running = false;
            if ("CLIENTUA".equals(this.request.mode)) {
                this.request.reportFinish(null);
            } else {
                ChatApp.messages.addElement("<jump>timeout");
            }

        }
    }

    public TimeoutWatcher(PageLoader request) {
        this(request, (byte)0);
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("ac");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
