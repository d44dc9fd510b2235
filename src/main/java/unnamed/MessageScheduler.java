package unnamed;

import java.util.Timer;
import java.util.Vector;

import calrarel.CalraRel;

public final class MessageScheduler {
    public static boolean active;

    private int sentCount = 0;
    private long intervalMs = 3000L;
    private static Timer scheduler;
    private String payload = null;
    private Vector queue = new Vector();
    private String script = "";
    private static Timer sendTimer = null;

    /**
     * Each construction toggles the shared active flag. Odd calls start sending; even calls cancel
     * the repeating timer and reset sentCount. timeParam is the interval in milliseconds and must
     * parse as an int.
     */
    public MessageScheduler(String timeParam, String scriptStr, String presetText) {
        this.intervalMs = Integer.parseInt(timeParam);
        this.script = scriptStr;
        this.payload = presetText;

        if (active = !active) {
            MainScreen.inited = true;
            this.start();
        } else {
            MainScreen.inited = false;
            MessageScheduler self = this;

            // Only the repeating timer is cancelled here. Tasks already placed on the shared
            // scheduler timer stay queued.
            if (sendTimer != null) {
                self.sentCount = 0;
                sendTimer.cancel();
                sendTimer = null;
            }
        }
    }

    private void start() {
        // Script steps are separated by '|'. The first is sent at once, each later one after
        // another interval, and then the repeating phase starts.
        if (this.script.trim().length() > 0) {
            String[] lines = split(this.script.trim(), "|");

            Vector messages = new Vector();
            for (int i = 0; i < lines.length; i++) {
                messages.addElement(lines[i]);
            }

            String nextMessage;
            // A trimmed non-empty script always splits into at least one element.
            MainScreen.enqueueMessage(nextMessage = messages.elementAt(0).toString());
            messages.removeElementAt(0);
            this.scheduleNext(messages);
        } else {
            this.startRepeating();
        }
    }

    private void scheduleNext(Vector messages) {
        if (messages.isEmpty()) {
            this.startRepeating();
        } else {
            TaskRunner runner = new TaskRunner(this, messages);
            long delay = this.intervalMs;
            scheduler.schedule(new RunnableTimerTask3(runner), delay);
        }
    }

    private void startRepeating() {
        if (this.payload != null && this.payload.length() > 0) {
            // While sendTimer exists, further calls do nothing, so at most one repeating timer
            // runs.
            if (sendTimer == null) {
                this.queue.removeAllElements();
                // 将字面量 "\n" 替换为换行符
                String text;
                String replaced;
                if ((text = this.payload) == null) {
                    replaced = null;
                } else {
                    StringBuffer buffer = new StringBuffer();
                    int index;
                    // Turns each two-character backslash-n into a newline. Example: a\nb becomes
                    // "a", newline, "b".
                    for (; (index = text.indexOf("\\n")) != -1; text = text.substring(index + 2)) {
                        buffer.append(text.substring(0, index)).append("\n");
                    }
                    buffer.append(text);
                    replaced = buffer.toString();
                }
                this.payload = replaced;

                String[] messages = split(this.payload, "|");
                for (int i = 0; i < messages.length; i++) {
                    queue.addElement(messages[i]);
                }

                if (this.queue.size() <= 0) return;

                sendTimer = new Timer();
                // The first send comes after 500 ms, then one every intervalMs.
                sendTimer.schedule(new PollTask(this), 500L, this.intervalMs);
            }
        }
    }

    /**
     * Empty tokens are kept. "a||b" gives "a", "", "b", and an empty text gives one empty string.
     */
    static String[] split(String text, String delimiter) {
        Vector tokens = new Vector();
        int pos, offset = 0;

        while ((pos = text.indexOf(delimiter, offset)) >= 0) {
            tokens.addElement(text.substring(offset, pos));
            offset = pos + delimiter.length();
        }

        tokens.addElement(text.substring(offset));

        String[] result = new String[tokens.size()];
        if (tokens.size() > 0) {
            for (int i = 0; i < tokens.size(); i++) {
                result[i] = (String) tokens.elementAt(i);
            }
        }

        return result;
    }

    // 供同包的任务类访问私有成员
    static void scheduleNextFor(MessageScheduler owner, Vector messages) {
        owner.scheduleNext(messages);
    }

    static int nextSentCount(MessageScheduler owner) {
        return owner.sentCount++;
    }

    static Vector getQueue(MessageScheduler owner) {
        return owner.queue;
    }

    static {
        CalraRel.classLoaded("ex");

        sendTimer = null;
        active = false;

        // This single shared Timer runs the script steps. staticSuperCleaningRoutine nulls it and
        // staticClinitSuperClone creates a new one.
        scheduler = new Timer();
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("ex");

        if (sendTimer != null) sendTimer.cancel();
        sendTimer = null;
        active = false;

        if (scheduler != null) scheduler.cancel();
        scheduler = new Timer();
    }

    public static void staticSuperCleaningRoutine() {
        if (sendTimer != null) sendTimer.cancel();
        sendTimer = null;
        active = false;
        if (scheduler != null) scheduler.cancel();
        scheduler = null;
    }
}
