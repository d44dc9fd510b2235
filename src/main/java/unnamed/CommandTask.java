/*
 * Runs one step of a command chain: dispatches the first command in the shared Vector through
 * GameCanvas3, drops it, then gives the rest back to MessageSender2.scheduleFrom.
 */
package unnamed;

import java.util.Vector;

import calrarel.CalraRel;

final class CommandTask implements Runnable
{
	private final Vector queue;

	private final MessageSender2 owner;

	CommandTask(MessageSender2 msgSender, Vector commandList)
	{
		this.owner = msgSender;
		this.queue = commandList;
	}

	/**
	 * The queue must not be empty. The head is removed only after dispatchMessage returns, so an
	 * exception there leaves the command queued.
	 */
	public final void run()
	{
		String command = queue.elementAt(0).toString();
		GameCanvas3.dispatchMessage(command);
		queue.removeElementAt(0);
		
		MessageSender2.scheduleFrom(owner, queue);
	}

	public static void staticClinitSuperClone()
	{
		CalraRel.classLoaded("fm");
	}

	public static void staticSuperCleaningRoutine()
	{
	}

	static{
		CalraRel.classLoaded("fm");
	}
}
