package unnamed;

import java.util.TimerTask;

import calrarel.CalraRel;

final class PollTask extends TimerTask
{
    private final MessageScheduler2 owner;

    static
    {
        CalraRel.classLoaded("c");
    }
    
    PollTask(MessageScheduler2 scheduler)
    {
        owner = scheduler;
    }
    
    /**
     * The index wraps modulo the message count. An empty vector makes % throw ArithmeticException.
     */
    public final void run()
    {
		GameScreen.queueMessage(MessageScheduler2.messages(owner).elementAt(MessageScheduler2.nextIndex(owner) % MessageScheduler2.messages(owner).size()).toString());
    }

    public static void staticClinitSuperClone()
    {
        CalraRel.classLoaded("c");
    }

    public static void staticSuperCleaningRoutine() {}
}
