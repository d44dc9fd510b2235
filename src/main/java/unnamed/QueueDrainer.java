/*
 * Sends queued commands one per run: the first element of the Vector shared with TextSender goes
 * to RpgCanvas.sendCommand, is removed, and TextSender schedules the next step.
 */
package unnamed;

import java.util.Vector;

import calrarel.CalraRel;

final class QueueDrainer implements Runnable
{
    
    //
    // Static initializer: registers the class with CalraRel
    //
    static
    {
        CalraRel.classLoaded("bo");
    }
    
    
    //
    // Fields declarations
    //
    private final java.util.Vector queue;
    private final TextSender owner;

    //
    // QueueDrainer methods
    //
    QueueDrainer(TextSender owner, Vector queue) {
        this.owner = owner;
        this.queue = queue;
    }

    /*
     * {@inheritDoc}
     */
    public final void run() {
        // An empty queue makes elementAt throw; removal follows the send, so a failing send keeps
        // the element.
        final String next = queue.elementAt(0).toString();
        RpgCanvas.sendCommand(next);
        queue.removeElementAt(0);
        TextSender.scheduleFrom(owner, queue);
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("bo");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
