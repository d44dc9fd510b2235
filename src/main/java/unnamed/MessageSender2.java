/*
 * Runs a timed sending session that each new instance switches on or off through the static
 * running flag. Starting sets MainScreen.paused, dispatches the first "|"-separated part of raw at
 * once and passes the rest to scheduleNext, which queues a task on the shared scheduler; an empty
 * queue moves on to startTimer, which splits text into the instance queue and runs RandomSendTask2
 * on sendTimer. Stopping clears paused and cancels sendTimer. scheduleFrom, nextIndex and getQueue
 * give package code access to the private state.
 */
package unnamed;

import java.util.Timer;
import java.util.Vector;

import calrarel.CalraRel;

public final class MessageSender2{

    private String raw;
    private long delayMs;
    private int index;
    private Vector queue;
    private String text;
    public static boolean running;
    private static Timer scheduler;
    private static Timer sendTimer;

    static {
        CalraRel.classLoaded("gf");
        sendTimer = null;
        running = false;
        scheduler = new Timer();
    }

    /**
     * delay is parsed before running flips, so a non-numeric delay throws NumberFormatException
     * and leaves running unchanged.
     */
    public MessageSender2(String delay, String raw, String text) {
        index = 0;
        delayMs = 3000L;
        this.text = null;
        queue = new Vector();
        this.raw = "";
        delayMs = Integer.parseInt(delay);
        this.raw = raw;
        this.text = text;
        // each call toggles sending on or off
        running = !running;
        if (running) {
            MainScreen.paused = true;
            startSending();
        } else {
            MainScreen.paused = false;
            if (sendTimer != null) {
                index = 0;
                sendTimer.cancel();
                sendTimer = null;
            }
        }
    }

    private void scheduleNext(Vector queue) {
        if (queue.isEmpty()) {
            startTimer();
            return;
        }
        // The CommandTask is wrapped in a DelayedTask and runs once after delayMs on the shared
        // scheduler.
        CommandTask task = new CommandTask(this, queue);
        long delay = this.delayMs;
        scheduler.schedule(new DelayedTask(task), delay);
    }

    private void startSending() {
        if (raw.trim().length() > 0) {
            String raw = this.raw.trim();
            String[] split = splitText(raw, "|");
            Vector queue = new Vector();
            for (int i = 0; i < split.length; i++) {
                queue.addElement(split[i]);
            }
            // splitText always returns at least one element, so the queue has a first entry;
            // "a|b|c" dispatches "a" now and hands ["b", "c"] on.
            String cmd = queue.elementAt(0).toString();
            MainScreen.dispatchMessage(cmd);
            queue.removeElementAt(0);
            scheduleNext(queue);
        } else {
            startTimer();
        }
    }

    /**
     * Splits at every occurrence and keeps empty parts: "a||b|" gives ["a", "", "b", ""], and text
     * without the delimiter gives a one-element array.
     */
    private static String[] splitText(String text, String delimiter) {
        Vector vector = new Vector();
        int idx = text.indexOf(delimiter);
        while (idx >= 0) {
            vector.addElement(text.substring(0, idx));
            text = text.substring(idx + delimiter.length());
            idx = text.indexOf(delimiter);
        }
        vector.addElement(text);

        String[] result = new String[vector.size()];
        if (vector.size() > 0) {
            for (int i = 0; i < vector.size(); i++) {
                result[i] = (String) vector.elementAt(i);
            }
        }
        return result;
    }

    private void startTimer() {
        if (text == null || text.length() <= 0) {
            return;
        }
        // sendTimer is static, so while any instance's timer exists, later calls neither rebuild
        // the queue nor start another timer.
        if (sendTimer == null) {
            queue.removeAllElements();
            String text = this.text;
            if (text == null) {
                text = null;
            } else {
                // turn literal "\n" sequences into line breaks
                StringBuffer sb = new StringBuffer();
                int idx;
                // For example the characters "a\nb" with a real backslash become "a", a line
                // break, "b".
                while ((idx = text.indexOf("\\n")) != -1) {
                    sb.append(text.substring(0, idx)).append("\n");
                    text = text.substring(idx + 2);
                }
                sb.append(text);
                text = sb.toString();
            }
            this.text = text;

            String[] split = splitText(this.text, "|");
            for (int i = 0; i < split.length; i++) {
                queue.addElement(split[i]);
            }
            if (queue.size() <= 0) {
                return;
            }
            sendTimer = new Timer();
            // First run after 500 ms, then every delayMs.
            sendTimer.schedule(
                    new RandomSendTask2(this),
                    500L,
                    delayMs);
        }
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("gf");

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

    static void scheduleFrom(
            MessageSender2 sender,
            Vector queue) {
        sender.scheduleNext(queue);
    }

    /**
     * Returns the current index and then advances it, so successive calls give 0, 1, 2.
     */
    static int nextIndex(MessageSender2 sender) {
        int idx = sender.index;
        sender.index = idx + 1;
        return idx;
    }

    static Vector getQueue(MessageSender2 sender) {
        return sender.queue;
    }

    public static void staticSuperCleaningRoutine() {
        if (sendTimer != null) {
            sendTimer.cancel();
        }
        sendTimer = null;
        running = false;
        if (scheduler != null) {
            scheduler.cancel();
        }
        // With scheduler left null, staticClinitSuperClone must create a new one before any sender
        // schedules again.
        scheduler = null;
    }
}
