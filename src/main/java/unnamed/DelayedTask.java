/*
 * Wraps any Runnable as a java.util.TimerTask, so each timer firing simply calls the wrapped
 * task's run on the timer thread.
 */
package unnamed;

import java.util.TimerTask;

import calrarel.CalraRel;

final class DelayedTask extends TimerTask
{
	private final Runnable task;

	DelayedTask(Runnable task)
	{
		this.task = task;
	}

	public final void run()
	{
		task.run();
	}

	public static void staticClinitSuperClone()
	{
		CalraRel.classLoaded("fn");
	}

	public static void staticSuperCleaningRoutine()
	{
	}

	static{
		CalraRel.classLoaded("fn");
	}
}
