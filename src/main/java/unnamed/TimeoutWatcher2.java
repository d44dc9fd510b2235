/*
 * Watches a PageFetcher on its own thread and stops it when it runs too long. It polls every 150
 * ms while session.running stays true. Once timeoutMillis has passed, it clears running and either
 * reports a null user agent for a CLIENTUA fetch or queues a "<jump>timeout" message.
 */
package unnamed;

import calrarel.CalraRel;

public final class TimeoutWatcher2 extends Thread
{

    private TimeoutWatcher2(final PageFetcher connection, final byte b)
    {
        this.session = connection;
    }

    public final void run()
    {
        // A timeout of zero turns the watch off.
        if(session.timeoutMillis == 0L)
            return;
        final long startTime = System.currentTimeMillis();
        do
        {
            try
            {
                Thread.sleep(150L);
            }
            catch(Exception e) { }
            if(!session.running)
                return;
        } while(System.currentTimeMillis() - startTime <= session.timeoutMillis);
        session.running = false;
        if("CLIENTUA".equals(session.kind))
        {
            session.reportUserAgent(null);
            return;
        } else
        {
            RpgCanvas.messages.addElement("<jump>timeout");
            return;
        }
    }

    public TimeoutWatcher2(final PageFetcher connection)
    {
        this(connection, (byte)0);
    }

    public static void staticClinitSuperClone()
    {
        CalraRel.classLoaded("be");
    }

    public static void staticSuperCleaningRoutine()
    {
    }

    private final PageFetcher session;

    static 
    {
        calrarel.CalraRel.classLoaded("be");
    }
}
