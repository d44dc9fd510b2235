/*
 * A thread that runs process() on the ChatScreen given at construction, so starting it moves that
 * work off the caller's thread.
 */
package unnamed;

import calrarel.CalraRel;

public final class WorkerThread extends Thread {
	private final ChatScreen task;

	static {
		CalraRel.classLoaded("cj");
	}

	public WorkerThread(ChatScreen chatScreen) {
		this.task = chatScreen;
	}

	public final void run() {
		ChatScreen chatScreen = this.task;
		chatScreen.process();
	}

	public static void staticClinitSuperClone() {
		CalraRel.classLoaded("cj");
	}

	public static void staticSuperCleaningRoutine() {
	}

}
