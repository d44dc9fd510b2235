/*
 * Sends a '|'-separated list of messages to GameScreen one at a time, delayMillis apart. If a
 * source list is given, it then starts a repeating poll over that list. Each construction toggles
 * the static running flag: an odd call starts the sequence and sets GameScreen.ready, and an even
 * call clears it and stops polling. All instances share the send timer, and only one static poll
 * timer exists at a time.
 */
package unnamed;

import java.util.Timer;
import java.util.Vector;

import calrarel.CalraRel;

public final class MessageScheduler2 {
   private int sentCount = 0;
   private long delayMillis = 3000L;
   private static Timer pollTimer = null;
   private String source = null;
   private Vector pending = new Vector();
   private String messages = "";
   public static boolean running = false;
   private static Timer sendTimer;
   static {
      CalraRel.classLoaded("z");
      sendTimer = new Timer();
   }

   public MessageScheduler2(String delay, String messages, String source) {
      // A non-integer delay makes parseInt throw here, before running is toggled. The value is
      // passed to Timer as milliseconds.
      this.delayMillis = (long)Integer.parseInt(delay);
      this.messages = messages;
      this.source = source;
      if (running = !running) {
         GameScreen.ready = true;
         this.start();
      } else {
         GameScreen.ready = false;
         MessageScheduler2 scheduler = this;
         // Stopping only cancels the poll timer and resets sentCount; sends already scheduled on
         // sendTimer stay in place.
         if (pollTimer != null) {
            scheduler.sentCount = 0;
            pollTimer.cancel();
            pollTimer = null;
         }
      }

   }

   private void start() {
      if (this.messages.trim().length() > 0) {
         Vector queue = new Vector();
         String[] parts = split(this.messages.trim(), "|");

         for (int i = 0; i < parts.length; ++i) {
            queue.addElement(parts[i]);
         }

         // The first message goes out at once; each of the rest waits delayMillis through
         // scheduleNext.
         String first = queue.elementAt(0).toString();
         GameScreen.queueMessage(first);
         queue.removeElementAt(0);
         this.scheduleNext(queue);
      } else {
         this.startPolling();
      }

   }

   private void scheduleNext(Vector queue) {
      if (queue.isEmpty()) {
         this.startPolling();
      } else {
         SendJob job = new SendJob(this, queue);
         long delay = this.delayMillis;
         RunnableTask task = new RunnableTask(job);
         // This is a one-shot task on the shared sendTimer, which must not have been cancelled, or
         // schedule throws IllegalStateException.
         sendTimer.schedule(task, delay);
      }

   }

   private void startPolling() {
      if (this.source != null && this.source.length() > 0) {
         // pollTimer is static, so while any instance is polling, another call returns without
         // touching pending.
         if (pollTimer != null) {
            return;
         }

         this.pending.removeAllElements();
         // turn literal "\n" sequences into line breaks
         String remaining;
         String converted;
         if ((remaining = this.source) == null) {
            converted = null;
         } else {
            StringBuffer result = new StringBuffer();
            int indexOf;
            for (; (indexOf = remaining.indexOf("\\n")) != -1; remaining = remaining.substring(indexOf + 2)) {
               result.append(remaining.substring(0, indexOf)).append("\n");
            }
            result.append(remaining);
            converted = result.toString();
         }
         // source is overwritten with the converted text. For example, a\nb|c written with a
         // backslash and n yields two entries, the first holding a real line break.
         this.source = converted;
         String[] parts = split(this.source, "|");

         for (int i = 0; i < parts.length; ++i) {
            this.pending.addElement(parts[i]);
         }

         if (this.pending.size() <= 0) {
            return;
         }

         pollTimer = new Timer();
         long initialDelay = 500L;
         long period = this.delayMillis;
         PollTask task = new PollTask(this);
         // The first run comes after 500 ms, then it repeats with a fixed delay of delayMillis
         // until the timer is cancelled.
         pollTimer.schedule(task, initialDelay, period);
      }

   }

   /**
    * Always returns at least one element: empty text gives one empty string, and a|b| gives a, b
    * and an empty string.
    */
   private static String[] split(String text, String separator) {
      Vector parts = new Vector();

      for (int index = text.indexOf(separator); index >= 0; index = text.indexOf(separator)) {
         parts.addElement(text.substring(0, index));
         text = text.substring(index + separator.length());
      }

      parts.addElement(text);
      String[] result = new String[parts.size()];
      if (parts.size() > 0) {
         for (int i = 0; i < parts.size(); ++i) {
            result[i] = (String)parts.elementAt(i);
         }
      }

      return result;
   }

   static void scheduleVia(MessageScheduler2 scheduler, Vector queue) {
      scheduler.scheduleNext(queue);
   }

   static int takeCounter(MessageScheduler2 scheduler) {
      // Post-increment returns the count from before this call, so the first call gives 0.
      return scheduler.sentCount++;
   }

   static Vector pendingOf(MessageScheduler2 scheduler) {
      // Hands out the live vector, not a copy, so callers see and change pending directly.
      return scheduler.pending;
   }

    /**
     * Resets static state: it cancels both timers, clears running and makes a new sendTimer, since
     * a cancelled Timer cannot schedule again.
     */
    public static void staticClinitSuperClone() {
   	   CalraRel.classLoaded("z");
   	   if (pollTimer != null) pollTimer.cancel();
   	   pollTimer = null;
   	   running = false;
   	   if (sendTimer != null) sendTimer.cancel();
   	   sendTimer = new Timer();
   }

   public static void staticSuperCleaningRoutine() {
  	   if (pollTimer != null) pollTimer.cancel();
  	   pollTimer = null;
  	   running = false;
  	   if (sendTimer != null) sendTimer.cancel();
  	   // sendTimer stays null after this, so staticClinitSuperClone must run before any further
  	   // scheduleNext.
  	   sendTimer = null;
   }
}
