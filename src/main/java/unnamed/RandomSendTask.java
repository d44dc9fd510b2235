package unnamed;

import java.util.TimerTask;

import calrarel.CalraRel;

/**
 * The timer task of MessageScheduler: each run queues the next of the owner's lines, in turn.
 */
final class RandomSendTask extends TimerTask
{
    private final MessageScheduler owner;

    static
    {
        CalraRel.classLoaded("ea");
    }

    RandomSendTask(MessageScheduler scheduler)
    {
        owner = scheduler;
    }

    public final void run()
    {
        MainScreen.enqueueMessage(MessageScheduler.getQueue(owner).elementAt(MessageScheduler.nextSentCount(owner) % MessageScheduler.getQueue(owner).size()).toString());
    }

    public static void staticClinitSuperClone()
    {
        CalraRel.classLoaded("ea");
    }

    public static void staticSuperCleaningRoutine() {}
}
