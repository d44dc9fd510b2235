/*
 * Sends chat commands through GameCanvas.sendCommand, and each new instance flips the static
 * running flag. When the flag turns on, the first piece of the pipe-separated first text is sent
 * at once, and the rest go to a QueueRunner on the shared timer after intervalMs. When no pieces
 * remain, the pipe-separated body is queued and a RotateTask is started on its own repeating
 * timer. When the flag turns off, that repeating timer is cancelled. Timers and flag are static,
 * so only one rotation exists across all instances.
 */
package unnamed;

import java.util.Timer;
import java.util.Vector;

import calrarel.CalraRel;

public final class MessageSender {

	private Vector queue;
	private String body, text;
	private int index;
	private long intervalMs;
	/**
	 * Non-null while a body rotation is scheduled; loadAndStart starts no new rotation while it is
	 * set.
	 */
	private static Timer sendTimer;
	public static boolean running;
	private static Timer sharedTimer;

	static {
		CalraRel.classLoaded("dp");
		sendTimer = null;
		running = false;
		sharedTimer = new Timer();
	}
	
	public MessageSender(String intervalStr, String firstText, String messageBody) {
		index = 0;
		intervalMs = 3000;
		body = null;
		queue = new Vector();
		text = "";
		// A non-numeric interval makes parseInt throw here, before running is flipped.
		intervalMs = Integer.parseInt(intervalStr);
		text = firstText;
		body = messageBody;
		// each construction toggles sending on or off
		running = !running;
		if (running) {
			GameCanvas.connecting = true;
			sendNext();
		} else {
			GameCanvas.connecting = false;
			stopSending();
		}
	}

	private void sendNext() {
		if (text.trim().length() > 0) {
			String[] batch = split(text.trim(), "|");
			Vector pending = new Vector();
			for (int i = 0; i < batch.length; i++) {
				pending.addElement(batch[i]);
			}
			GameCanvas.sendCommand(pending.elementAt(0).toString());
			pending.removeElementAt(0);
			scheduleRest(pending);
		} else {
			loadAndStart();
		}
	}

	private void scheduleRest(Vector remaining) {
		if (remaining.isEmpty()) {
			loadAndStart();
			return;
		}
		QueueRunner task = new QueueRunner(this, remaining);
		long delay = intervalMs;
		sharedTimer.schedule(new RunnableTimerTask2(task), delay);
	}

	private void loadAndStart() {
		if (body != null && body.length() > 0) {
			if (sendTimer == null) {
				queue.removeAllElements();
				body = normalize(body);
				String[] parts = split(body, "|");
				for (int i = 0; i < parts.length; i++) {
					queue.addElement(parts[i]);
				}
				if (queue.size() > 0) {
					sendTimer = new Timer();
					sendTimer.schedule(new RotateTask(this), 500, intervalMs);
				}
			}
		}
	}

	/**
	 * Splits on every delimiter, keeps empty tokens and always returns at least one token: "a|b|"
	 * gives "a", "b" and "".
	 */
	private static String[] split(String text, String delimiter) {
		Vector tokens = new Vector();
		int idx = text.indexOf(delimiter);
		while (idx >= 0) {
			tokens.addElement(text.substring(0, idx));
			text = text.substring(idx + delimiter.length());
			idx = text.indexOf(delimiter);
		}
		tokens.addElement(text);
		String[] result = new String[tokens.size()];
		if (tokens.size() > 0) {
			for (int i = 0; i < tokens.size(); i++) {
				result[i] = (String) tokens.elementAt(i);
			}
		}
		return result;
	}

	// turns each two-character sequence backslash-n into a line break
	private static String normalize(String s) {
		if (s == null) {
			return null;
		}
		StringBuffer buf = new StringBuffer();
		int idx;
		while ((idx = s.indexOf("\\n")) != -1) {
			buf.append(s.substring(0, idx)).append("\n");
			s = s.substring(idx + 2);
		}
		buf.append(s);
		return buf.toString();
	}

	/**
	 * index is reset only when a rotation timer exists.
	 */
	private void stopSending() {
		if (sendTimer != null) {
			index = 0;
			sendTimer.cancel();
			sendTimer = null;
		}
	}

	static void scheduleNext(MessageSender sender, Vector remaining) {
		sender.scheduleRest(remaining);
	}

	static int nextIndex(MessageSender sender) {
		return sender.index++;
	}

	static Vector getQueue(MessageSender sender) {
		return sender.queue;
	}

	public static void staticClinitSuperClone() {
		calrarel.CalraRel.classLoaded("dp");
		if (sendTimer != null) {
			sendTimer.cancel();
		}
		sendTimer = null;
		running = false;
		if (sharedTimer != null) {
			sharedTimer.cancel();
		}
		sharedTimer = new Timer();
	}

	/**
	 * Leaves sharedTimer null, so staticClinitSuperClone must run before another instance
	 * schedules pieces.
	 */
	public static void staticSuperCleaningRoutine() {
		if (sendTimer != null) {
			sendTimer.cancel();
		}
		sendTimer = null;
		running = false;
		if (sharedTimer != null) {
			sharedTimer.cancel();
		}
		sharedTimer = null;
	}

}
