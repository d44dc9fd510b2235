/*
 * Timer task that on each run takes the next message from its scheduler's queue in round-robin
 * order and hands its text to MainScreen; the queue must hold at least one message or the modulo
 * throws.
 */
package unnamed;

import java.util.TimerTask;

import calrarel.CalraRel;

final class PollTask extends TimerTask
{
    private final MessageScheduler owner;

    static
    {
        CalraRel.classLoaded("c");
    }
    
    PollTask(MessageScheduler scheduler)
    {
        owner = scheduler;
    }
    
    public final void run()
    {
		MainScreen.enqueueMessage(MessageScheduler.getQueue(owner).elementAt(MessageScheduler.nextSentCount(owner) % MessageScheduler.getQueue(owner).size()).toString());
    }

    public static void staticClinitSuperClone()
    {
        CalraRel.classLoaded("c");
    }

    public static void staticSuperCleaningRoutine() {}
}
