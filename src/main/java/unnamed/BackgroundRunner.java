/*
 * Runs the given ChatScreen2's execute method on its own thread once start is called, and reports
 * the class load to CalraRel.
 */
package unnamed;

import calrarel.CalraRel;

public final class BackgroundRunner extends Thread {

	private final ChatScreen2 task;

	static {
		CalraRel.classLoaded("dr");
	}

	public BackgroundRunner(ChatScreen2 task) {
		super();
		this.task = task;
	}

	public final void run() {
		task.execute();
	}

	public static void staticClinitSuperClone() {
		calrarel.CalraRel.classLoaded("dr");
	}

	public static void staticSuperCleaningRoutine() {
	}

}
