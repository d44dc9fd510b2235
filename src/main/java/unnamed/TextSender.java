/*
 * Sends text commands on timers. Each construction flips the static running flag. Turned on, it
 * sends the first '|'-separated command of the separator argument at once and the rest one delay
 * apart through the shared scheduler. It then starts sendTimer running a RotatingTextTask every
 * delay ms after 500 ms, with queue filled from the '|'-separated source. Turned off, it cancels
 * sendTimer, and the tasks reach counter and queue through the static accessors.
 */
package unnamed;

import java.util.Timer;
import java.util.Vector;

import calrarel.CalraRel;

public final class TextSender {
	private int counter = 0;
	private long delay = 3000L;
	private static Timer sendTimer;
	private String source = null;
	private Vector queue = new Vector();
	private String separator = "";
	public static boolean running;
	private static Timer scheduler;

	static {
		CalraRel.classLoaded("ch");
		sendTimer = null;
		running = false;
		scheduler = new Timer();
	}

	public TextSender(String delayStr, String separatorStr, String source) {
		// The timers use delay in milliseconds. A non-numeric delayStr throws
		// NumberFormatException before running is toggled.
		this.delay = (long)Integer.parseInt(delayStr);
		this.separator = separatorStr;
		this.source = source;
		// Each construction toggles sending on or off
		if (running = !running) {
			RpgCanvas.active = true;
			this.sendNext();
		} else {
			RpgCanvas.active = false;
			if (sendTimer != null) {
				this.counter = 0;
				sendTimer.cancel();
				sendTimer = null;
			}
		}

	}

	private void sendNext() {
		if (this.separator.trim().length() > 0) {
			String[] parameters = split(this.separator.trim(), "|");
			Vector v = new Vector();

			for (int i = 0; i < parameters.length; ++i) {
				v.addElement(parameters[i]);
			}

			// Example: separator "a|b|c" sends a now and hands b and c to scheduleNext, which
			// calls restart once the list is empty.
			RpgCanvas.sendCommand(v.elementAt(0).toString());
			v.removeElementAt(0);
			this.scheduleNext(v);
		} else {
			this.restart();
		}

	}

	private void scheduleNext(Vector v) {
		if (v.isEmpty()) {
			this.restart();
		} else {
			QueueDrainer qd = new QueueDrainer(this, v);
			long wait = (long)(this.delay * 1);
			scheduler.schedule(new RunnableTimerTask(qd), wait);
		}
	}

	private void restart() {
		if (this.source != null && this.source.length() > 0) {
			// An existing sendTimer means rotation is already active, so nothing is rebuilt.
			if (sendTimer == null) {
				this.queue.removeAllElements();
				// Turn literal backslash-n sequences into line breaks
				String src = this.source;
				String replaced;
				if (src == null) {
					replaced = null;
				} else {
					StringBuffer sb = new StringBuffer();
					int pos;
					while ((pos = src.indexOf("\\n")) != -1) {
						sb.append(src.substring(0, pos)).append("\n");
						src = src.substring(pos + 2);
					}
					sb.append(src);
					replaced = sb.toString();
				}
				// The converted text replaces source, so later restarts see real line breaks.
				this.source = replaced;
				String[] messages = split(this.source, "|");

				for (int i = 0; i < messages.length; ++i) {
					this.queue.addElement(messages[i]);
				}

				if (this.queue.size() <= 0) {
					return;
				}

				sendTimer = new Timer();
				sendTimer.schedule(new RotatingTextTask(this), 500L, this.delay);
			}

		}
	}

	/**
	 * The result always has at least one element, and empty pieces are kept. For example,
	 * split("a||b","|") gives ["a","","b"], and a string without the delimiter gives just itself.
	 */
	private static String[] split(String s, String delimiter) {
		Vector vector = new Vector();

		int idx;
		for (idx = s.indexOf(delimiter); idx >= 0; idx = s.indexOf(delimiter)) {
			vector.addElement(s.substring(0, idx));
			s = s.substring(idx + delimiter.length());
		}

		vector.addElement(s);
		String[] ret = new String[vector.size()];
		if (vector.size() > 0) {
			for (idx = 0; idx < vector.size(); ++idx) {
				ret[idx] = (String)vector.elementAt(idx);
			}
		}

		return ret;
	}

	static void scheduleFrom(TextSender sender, Vector vector) {
		sender.scheduleNext(vector);
	}

	static int nextCounter(TextSender sender) {
		return sender.counter++;
	}

	static Vector getQueue(TextSender sender) {
		return sender.queue;
	}

	public static void staticClinitSuperClone() {
		CalraRel.classLoaded("ch");
		if (sendTimer != null) {
			sendTimer.cancel();
		}
		sendTimer = null;
		running = false;
		if (scheduler != null) {
			scheduler.cancel();
		}
		scheduler = new Timer();
	}

	/**
	 * Unlike staticClinitSuperClone, this leaves scheduler null rather than replacing it.
	 */
	public static void staticSuperCleaningRoutine() {
		if (sendTimer != null) {
			sendTimer.cancel();
		}
		sendTimer = null;
		running = false;
		if (scheduler != null) {
			scheduler.cancel();
		}
		scheduler = null;
	}
}
