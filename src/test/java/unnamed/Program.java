package unnamed;

import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator's headless host, in this JVM (each test class gets a JVM of
 * its own), and drives it as a user would: keys go to the shown canvas, and tests read the
 * program's own state.
 */
public final class Program {

	public interface Condition {
		boolean holds() throws Exception;
	}

	private static boolean started;

	private Program() {
	}

	/** Starts unnamed.MainMidlet2 once and waits until the main screen runs its frames. */
	public static synchronized void start() throws Exception {
		if (!started) {
			// Set before the thread starts and under the class lock, so a later call never starts
			// a second MIDlet; it only waits.
			started = true;
			new Thread(new Runnable() {
				public void run() {
					// Loading with the system class loader lets the tests read the very same
					// MainScreen statics the MIDlet uses.
					Headless.main(new String[] {"--usesystemclassloader", "unnamed.MainMidlet2"});
				}
			}).start();
		}
		waitFor("the main screen runs", 30000, new Condition() {
			public boolean holds() {
				return MainScreen.world != null && MainScreen.frameCount > 2;
			}
		});
	}

	/** Waits for the condition, failing the test after the timeout. */
	public static void waitFor(String what, long timeoutMs, Condition condition) throws Exception {
		long end = System.currentTimeMillis() + timeoutMs;
		// The condition is checked before the deadline, so one that already holds passes even with
		// a zero timeout.
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting until " + what);
			}
			Thread.sleep(20);
		}
	}

	/** Lets the frame loop run the given number of frames. */
	public static void frames(int n) throws Exception {
		final int target = MainScreen.frameCount + n;
		waitFor(n + " frames", 10000, new Condition() {
			public boolean holds() {
				return MainScreen.frameCount >= target;
			}
		});
	}

	/** Presses and releases a key on the main screen, as the host does. */
	public static void press(int keyCode) throws Exception {
		MainScreen.instance.keyPressed(keyCode);
		// Frames run while the key is down and again after release, so the frame loop sees both
		// states.
		frames(3);
		MainScreen.instance.keyReleased(keyCode);
		frames(2);
	}
}
