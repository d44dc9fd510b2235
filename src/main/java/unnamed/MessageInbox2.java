/*
 * Keeps the player's private-message conversations in memory and in the "im" record store, and
 * turns them into menu markup that the game world shows. The constructor loads every stored
 * conversation. parseMessage merges each incoming message into its sender's conversation, skips
 * ids already stored, then sorts, trims, saves and refreshes whichever view state says is open.
 * handleCommand reads back the callback strings that this markup emits ("<imAcc", "<imDel",
 * "<imMsg", "<im … say", "<imSure") and moves state between the list, an open conversation and
 * reply input. unreadCount and the two stamps follow the per-conversation counts and message ids
 * as messages arrive, are read or are deleted.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

import calrarel.CalraRel;

public final class MessageInbox2 implements SymbolRenderer {
    /**
     * Read only when "<imMsg" ends in '0'. When true, going back just sets state 0; otherwise the
     * conversation list is rebuilt.
     */
    public boolean isOpen;
    /**
     * Highest message id seen, taken from each loaded log's maxTime and from every parsed id.
     */
    public long latestStamp;
    /**
     * Values set here are 0 for nothing shown, 1 for the conversation list, 2 for an open
     * conversation and 3 for waiting on reply input. parseMessage also tests for 4 and rebuilds
     * the delete menu in that case.
     */
    public byte state;
    /**
     * Set by buildMenu to the key of the last listed conversation that has unread messages.
     */
    public String currentFriend;
    /**
     * After each parse this is ordered by maxTime, oldest first, and holds at most 22 entries.
     */
    private Vector conversations;
    /**
     * The conversation opened by "look". Replies are appended here, and buildMenu resets it to
     * null. parseMessage reads its key whenever state is 2.
     */
    private MessageLog currentConversation;
    public MenuScreen2 alertItem;
    public MenuScreen2 chatItem;
    /**
     * Lowest negative id known. It starts at 0, so the first own reply gets id -1, the next -2,
     * and so on. Loaded minTime values and negative parsed ids can push it lower.
     */
    private long earliestStamp;
    /**
     * Sum of the count fields of all conversations. buildMenu recomputes it from scratch, and
     * reading or deleting a conversation subtracts that conversation's count.
     */
    public int unreadCount;

    public final void paint(Graphics graphics) {
    }

    public final int symbolAt(int index) {
        return 0;
    }

    public final byte pickFrom(Vector items) {
        return 0;
    }

    public MessageInbox2() {
        // loadRecords assigns a new Vector before its try block, so conversations is non-null even
        // when the store cannot be read.
        this.loadRecords();
    }

    public final boolean showMenu() {
        // An open conversation widget is dropped first, so only the list stays on screen.
        if (this.chatItem != null) {
            GameCanvas3.world.list.removeElement(this.chatItem);
            this.chatItem = null;
        }

        GameCanvas3.world.list.removeElement(GameCanvas3.world.anchor);
        String menu;
        // A null result means there are no conversations, which leads to the "no messages" notice
        // in the else branch.
        if ((menu = this.buildMenu(false)) != null) {
            this.state = 1;
            if (this.alertItem != null) {
                GameCanvas3.world.list.removeElement(this.alertItem);
            }

            // Any earlier list widget was removed above, so a repeated call replaces the menu
            // rather than stacking a second one.
            this.alertItem = GameCanvas3.world.createMenu(menu, true);
            this.alertItem.left = 5;
            this.alertItem.topY = 5;
            // The menu leaves a 5-pixel margin at the top and sides and 25 pixels at the bottom;
            // bottomY is set to screenHeight - 25.
            this.alertItem.width = GameCanvas3.screenWidth - 10;
            this.alertItem.bottomY = GameCanvas3.screenHeight - 25;
            this.alertItem.bgColor = -1;
            this.alertItem.borderStyle = 2;
            return true;
        } else {
            GameCanvas3.messages.addElement("<smg>{@22}目前您没有收到任何交友消息。");
            this.state = 0;
            GameCanvas3.world.menuState = 0;
            return false;
        }
    }

    /**
     * Returns 1 when the command carries one of this inbox's prefixes and 0 for anything else.
     */
    public final byte handleCommand(String command) {
        int spaceIndex;
        String key;
        if (command.startsWith("<imshow")) {
            // menuState is set to 2 before showMenu runs and falls back to 0 when there is nothing
            // to list.
            GameCanvas3.world.menuState = 2;
            if (!this.showMenu()) {
                GameCanvas3.world.menuState = 0;
            }

            GameCanvas3.progressState = -1;
            GameCanvas3.messages.addElement("<msg>游戏中按两下#键也可进入私聊记录.");
            return 1;
        } else if (command.startsWith("<imold")) {
            return this.parseMessage(command, false);
        } else if (command.startsWith("<imAcc ")) {
            // "<imAcc " is 7 characters long, so the conversation key runs from index 7 to the
            // next space and the action word follows. For "<imAcc bob look", spaceIndex is 10, the
            // key is "bob" and "look" starts at 11.
            if ((spaceIndex = command.indexOf(" ", 7)) < 0) {
                this.state = 0;
                GameCanvas3.world.menuState = 0;
                return 1;
            } else if (command.startsWith("look", spaceIndex + 1)) {
                this.chatItem = new MenuScreen2(7);
                this.chatItem.bgColor = -1;
                this.state = 2;
                String friendKey = command.substring(7, spaceIndex);
                StringBuffer buffer = new StringBuffer("<qmsg(x:" + (char) 27 + "<imMsg " + friendKey + ")(c:[1]回复|[0]返回)>");

                for (int i = 0; i < this.conversations.size(); ++i) {
                    MessageLog log;
                    if (friendKey.equals((log = (MessageLog) this.conversations.elementAt(i)).key)) {
                        // Opening a conversation counts all of its messages as read, so its unread
                        // count leaves the global total.
                        this.unreadCount -= log.count;

                        for (int r = 0; r < log.rows.size(); ++r) {
                            String[] row = (String[]) log.rows.elementAt(r);
                            buffer.append(row[1]);
                            buffer.append("\u001a");
                            if ("1".equals(row[2])) {
                                row[2] = "0";
                            }
                        }

                        // The rows marked read above are written back only when the log actually
                        // had unread messages.
                        if (log.count > 0) {
                            log.count = 0;
                            this.saveConversation(log);
                        }

                        this.currentConversation = log;
                        break;
                    }
                }

                key = buffer.toString();
                GameCanvas3.world.appendMessage(this.chatItem, key, true);
                return 1;
            } else {
                if (command.startsWith("info", spaceIndex + 1)) {
                    // Forwarded with '<' swapped for '~', so "<imAcc bob info" is dispatched as
                    // "~imAcc bob info".
                    GameCanvas3.dispatchMessage("~" + command.substring(1));
                } else if (command.startsWith("photo", spaceIndex + 1)) {
                    GameCanvas3.dispatchMessage("~" + command.substring(1));
                } else if (command.startsWith("fnd", spaceIndex + 1)) {
                    GameCanvas3.dispatchMessage("~" + command.substring(1));
                } else if (command.startsWith("dsel", spaceIndex + 1)) {
                    // The key runs from index 7 up to the last space (char 32), which drops the
                    // trailing action word.
                    key = command.substring(7, command.lastIndexOf(32));

                    for (int i = 0; i < this.conversations.size(); ++i) {
                        MessageLog log;
                        if (key.equals((log = (MessageLog) this.conversations.elementAt(i)).key)) {
                            this.unreadCount -= log.count;
                            deleteConversation(log);
                            this.conversations.removeElement(log);
                            this.showMenu();
                            return 1;
                        }
                    }

                    return 1;
                } else if (command.startsWith("dall", spaceIndex + 1)) {
                    // The answer to this prompt comes back as "<imSure" followed by the chosen
                    // digit at index 7.
                    GameCanvas3.messages.addElement("<pmg(x:" + (char) 27 + "<imSure)(g:X)(c:[1]确定|[0]取消)>你确实要删除" + (char) 27 + "1全部" + (char) 27 + "a的信息吗？");
                } else if (command.startsWith("flist", spaceIndex + 1)) {
                    this.state = 0;
                    GameCanvas3.dispatchMessage("" + (char) 28 + "xy_flist");
                }

                return 1;
            }
        } else {
            if (command.startsWith("<imSure")) {
                // '1' wipes the whole store and the in-memory list. Any other choice returns to
                // the list.
                if (command.charAt(7) == '1') {
                    deleteConversation((MessageLog) null);
                    this.conversations.removeAllElements();
                    GameCanvas3.world.menuState = 1;
                    this.state = 0;
                    this.unreadCount = 0;
                } else {
                    this.showMenu();
                }

                return 1;
            }

            if (command.startsWith("<imDel ")) {
                // A trailing '?' or '0' means nothing was picked, so the full list comes back.
                if (command.charAt(command.length() - 1) == '?' || command.charAt(command.length() - 1) == '0') {
                    this.showMenu();
                } else {
                    // Same key extraction as "dsel": "<imDel bob 1" gives "bob".
                    key = command.substring(7, command.lastIndexOf(32));

                    for (spaceIndex = 0; spaceIndex < this.conversations.size(); ++spaceIndex) {
                        MessageLog log;
                        if (key.equals((log = (MessageLog) this.conversations.elementAt(spaceIndex)).key)) {
                            this.unreadCount -= log.count;
                            deleteConversation(log);
                            this.conversations.removeElement(log);
                            if (this.conversations.size() > 0) {
                                // While conversations remain, the delete menu is posted again so
                                // more can be removed.
                                GameCanvas3.messages.addElement(this.buildMenu(true));
                            } else {
                                GameCanvas3.world.menuState = 1;
                                GameCanvas3.messages.addElement("<pmg(g:X)>您已经删除了全部的消息。");
                            }

                            return 1;
                        }
                    }
                }

                return 1;
            } else if (command.startsWith("<imMsg ")) {
                // The conversation header's choices are [1] reply and [0] back, appended right
                // after the key. A trailing '0' leaves the conversation.
                if (command.charAt(command.length() - 1) == '0') {
                    if (this.isOpen) {
                        this.state = 0;
                    } else {
                        this.showMenu();
                    }
                } else {
                    // Drops the trailing choice digit: "<imMsg bob1" gives "bob".
                    String friendKey = command.substring(7, command.length() - 1);
                    // The input's callback is "<im bob say " followed by the typed text. An empty
                    // input therefore ends right after " say ".
                    key = "<input(@)(64)(x:" + (char) 27 + "<im " + friendKey + " say )>你要说什么？(空输入返回)";
                    GameCanvas3.messages.addElement(key);
                    this.state = 3;
                }

                return 1;
            } else {
                if (command.startsWith("<im ")) {
                    // For "<im bob say hi", " say " is found at index 7 and the length is 14.
                    // Since 7 < 9, the text "hi" after it is sent. An empty reply ("<im bob say ",
                    // length 12) only puts the conversation widget back.
                    if ((spaceIndex = command.indexOf(" say ")) > 0) {
                        if (spaceIndex < command.length() - 5) {
                            // The outbox gets the command without its leading '<', for example "im
                            // bob say hi".
                            GameCanvas3.outbox.addElement(command.substring(1));
                            // Own replies get negative ids so they never clash with server ids
                            --this.earliestStamp;
                            String[] row;
                            (row = new String[3])[0] = "" + this.earliestStamp;
                            row[1] = "你回复道：" + command.substring(spaceIndex + 5);
                            row[2] = "0";
                            this.currentConversation.rows.addElement(row);
                            this.saveConversation(this.currentConversation);
                            GameCanvas3.world.appendMessage(this.chatItem, "<msg>" + row[1], true);
                        } else {
                            if (this.chatItem == null) {
                                return 1;
                            }

                            if (!GameCanvas3.world.list.contains(this.chatItem)) {
                                GameCanvas3.world.list.addElement(this.chatItem);
                            }
                        }

                        this.state = 2;
                    }

                    return 1;
                } else {
                    return 0;
                }
            }
        }
    }

    public final byte parseMessage(String text, boolean markRead) {
        // fields: [1] message id, [2] sender key, [3] label, [4] note, [5] body, [6] unread flag
        String[] fields = new String[7];
        int start = text.indexOf("(im:");
        int sep1 = text.indexOf("\u001d", start);
        fields[1] = text.substring(start + 4, sep1);
        int pos = sep1 + 1;
        int sep2 = text.indexOf("\u001d", pos);
        fields[2] = text.substring(pos, sep2);
        pos = sep2 + 1;
        int sep3 = text.indexOf("\u001d", pos);
        fields[3] = text.substring(pos, sep3);
        pos = sep3 + 1;
        int close = text.indexOf(")", pos);
        fields[4] = text.substring(pos, close);
        fields[5] = text.substring(text.indexOf(">", close + 1) + 1);
        // A message from the sender whose conversation is open right now is stored as read and
        // appended to the view below.
        boolean showNow = this.state == 2 && fields[2].equals(this.currentConversation.key);
        fields[6] = showNow ? "0" : "1";

        if (markRead) {
            showNow = false;
            fields[6] = "0";
        }

        if (this.conversations == null) {
            this.conversations = new Vector();
        }

        long stamp;
        if ((stamp = Long.parseLong(fields[1])) > this.latestStamp) {
            this.latestStamp = stamp;
        }

        // Negative ids come from own replies, so tracking the lowest one keeps later local ids
        // below all stored ones.
        if (stamp < 0L && this.earliestStamp > stamp) {
            this.earliestStamp = stamp;
        }

        MessageLog changed;
        int index = 0;
        // Searches by sender key. With no match, a new conversation is created with this single
        // row. With a match, the row is added unless a row already carries the same id.
        while (true) {
            if (index >= this.conversations.size()) {
                MessageLog log;
                (log = new MessageLog()).key = fields[2];
                log.rows = new Vector();
                log.label = fields[3];
                log.note = fields[4];
                String[] row;
                (row = new String[3])[0] = fields[1];
                row[1] = fields[5];
                row[2] = fields[6];
                log.rows.addElement(row);
                this.conversations.addElement(log);
                if ("1".equals(fields[6])) {
                    ++log.count;
                    ++this.unreadCount;
                }

                changed = log;
                break;
            }

            MessageLog log = (MessageLog) this.conversations.elementAt(index);
            if (!fields[2].equals(log.key)) {
                ++index;
                continue;
            }

            boolean duplicate = false;
            for (int r = 0; r < log.rows.size(); ++r) {
                String[] row = (String[]) log.rows.elementAt(r);
                if (fields[1].equals(row[0])) {
                    duplicate = true;
                    break;
                }
            }

            if (duplicate) {
                // A repeated id leaves the conversation untouched, so nothing is saved and the
                // unread counts do not change.
                changed = null;
            } else {
                String[] row;
                (row = new String[3])[0] = fields[1];
                row[1] = fields[5];
                row[2] = fields[6];
                log.rows.addElement(row);
                if ("1".equals(fields[6])) {
                    ++log.count;
                    ++this.unreadCount;
                }

                changed = log;
            }
            break;
        }

        // maxTime drives the sort order, so a new message moves its conversation toward the end of
        // the list.
        if (changed != null && stamp > changed.maxTime) {
            changed.maxTime = stamp;
        }

        // Sorts and trims even when nothing changed.
        updateMinMax(this.conversations);

        if (changed != null) {
            this.saveConversation(changed);
        }

        // Refreshes whichever view is open. Rebuilding the list also recomputes unreadCount
        // through buildMenu.
        if (this.state == 1) {
            this.showMenu();
        } else if (this.state == 4) {
            if (this.alertItem != null) {
                GameCanvas3.world.list.removeElement(this.alertItem);
            }

            this.alertItem = GameCanvas3.world.createMenu(this.buildMenu(true), true);
        } else if (showNow) {
            GameCanvas3.world.appendMessage(this.chatItem, "<qmsg>" + fields[5], true);
        }

        return 1;
    }

    /**
     * Resets currentConversation to null and rebuilds unreadCount and currentFriend while it
     * builds the markup, so calling it has side effects even if the string is thrown away.
     */
    public final String buildMenu(boolean forDelete) {
        if (this.conversations.size() == 0) {
            return null;
        } else {
            this.currentConversation = null;
            this.unreadCount = 0;
            StringBuffer buffer = new StringBuffer();
            if (forDelete) {
                buffer.append("<menu(x:" + (char) 27 + "<imDel )(g:X)(c:[ 1]删除|[ 0]返回)>要删除哪些？");
            } else {
                // The browse header's options make up the "<imAcc" action words, with a leading
                // space that becomes the separator after the key. Its first item is the
                // friend-list entry.
                buffer.append("<menu(x:" + (char) 27 + "<imAcc )(g:X)(c:[ look]查看消息|[ info]交友信息|[ photo]" + (char) 27 + "3交友相册|[ fnd]加为好友|[ dall]全部删除|[ dsel]选择删除)>{p}私聊记录|[ flist]{f}好友列表");
            }

            // Each entry reads "|[key]" then "{nb} " if unread or "{b} " otherwise, then label,
            // "[note]", "(row count)" and a (char) 24 + "z" suffix. For key bob, label Bob, note x
            // and 3 rows with unread messages, that gives "|[bob]{nb} Bob[x](3)" followed by the
            // suffix.
            for (int i = 0; i < this.conversations.size(); ++i) {
                MessageLog log;
                this.unreadCount += (log = (MessageLog) this.conversations.elementAt(i)).count;
                buffer.append("|[");
                buffer.append(log.key);
                buffer.append("]");
                if (log.count > 0) {
                    buffer.append("{nb} ");
                    this.currentFriend = log.key;
                } else {
                    buffer.append("{b} ");
                }

                buffer.append(log.label);
                buffer.append("[");
                buffer.append(log.note);
                buffer.append("](");
                buffer.append(log.rows.size());
                buffer.append(")");
                buffer.append((char) 24 + "z");
            }

            return buffer.toString();
        }
    }

    private void loadRecords() {
        RecordStore store = null;
        RecordEnumeration enumeration = null;
        this.conversations = new Vector();

        try {
            // The store is created if it is missing. Each record becomes one MessageLog that
            // remembers its record id for later setRecord or deleteRecord calls.
            store = CalraRel.openRecordStore("im", true, "fd");
            enumeration = store.enumerateRecords(null, null, false);

            while (enumeration.hasNextElement()) {
                int recordId = enumeration.nextRecordId();
                byte[] record = store.getRecord(recordId);
                MessageLog log;
                (log = new MessageLog()).parse(record, recordId);
                if (this.latestStamp < log.maxTime) {
                    this.latestStamp = log.maxTime;
                }

                if (this.earliestStamp > log.minTime) {
                    this.earliestStamp = log.minTime;
                }

                this.conversations.addElement(log);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception e) {
            }

            try {
                if (enumeration != null) {
                    enumeration.destroy();
                }
            } catch (Exception e) {
            }

        }

    }

    // Saves one conversation, or rewrites the whole store when log is null
    private boolean saveConversation(MessageLog log) {
        // With a log, only its record is written. With null, the store is deleted and every
        // in-memory conversation is added back under a new record id.
        RecordStore store = null;
        try {
            if (log != null) {
                store = CalraRel.openRecordStore("im", true, "fd");
                // Below 2048 free bytes the player is warned, but the write still goes ahead.
                if (store.getSizeAvailable() < 2048) {
                    GameCanvas3.messages.addElement("<pmg(g:X)>" + "您的存储空间太小，请马上删除无用信息，否则将丢失最新发送给您的信息");
                }

                byte[] data = log.serialize();
                // loaded marks a log that already has a record under sourceId. Otherwise addRecord
                // creates one, and its new id is kept for later updates.
                if (log.loaded) {
                    store.setRecord(log.sourceId, data, 0, data.length);
                } else {
                    log.sourceId = store.addRecord(data, 0, data.length);
                }

                log.loaded = true;
            } else {
                CalraRel.deleteRecordStore("im", "fd");
                store = CalraRel.openRecordStore("im", true, "fd");

                for (int i = 0; i < this.conversations.size(); ++i) {
                    byte[] data = (log = (MessageLog) this.conversations.elementAt(i)).serialize();
                    log.sourceId = store.addRecord(data, 0, data.length);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // A full store gets its own notice. Any failure returns false, leaving the in-memory
            // data as it was.
            if (e instanceof RecordStoreFullException) {
                GameCanvas3.messages.addElement("<pmg(g:X)>手机存储已满。请删除您的部分记录，以便空出空间。");
            }

            return false;
        } finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception e) {
            }

        }

        return true;
    }

    // Deletes one conversation record, or the whole store when log is null
    private static boolean deleteConversation(MessageLog log) {
        // Clears the world's active item before any record is removed.
        GameCanvas3.world.activeItem = null;
        RecordStore store = null;

        try {
            if (log == null) {
                CalraRel.deleteRecordStore("im", "fd");
            } else if (log.loaded) {
                store = CalraRel.openRecordStore("im", true, "fd");
                store.deleteRecord(log.sourceId);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception e) {
            }

        }

        return true;
    }

    // Sorts conversations by newest message time, oldest first, and keeps at most 22
    private static void updateMinMax(Vector logs) {
        // Selection sort by maxTime. For maxTimes [5, 2, 9], pass 0 finds 2 at index 1 and swaps
        // it, giving [2, 5, 9]; later passes find nothing smaller.
        for (int i = 0; i < logs.size(); ++i) {
            int minIndex = i;
            MessageLog min = (MessageLog) logs.elementAt(i);

            for (int j = i + 1; j < logs.size(); ++j) {
                MessageLog other;
                if ((other = (MessageLog) logs.elementAt(j)).maxTime < min.maxTime) {
                    minIndex = j;
                    min = other;
                }
            }

            if (minIndex != i) {
                MessageLog current = (MessageLog) logs.elementAt(i);
                logs.setElementAt(min, i);
                logs.setElementAt(current, minIndex);
            }
        }

        // After the sort, index 0 holds the conversation with the oldest latest message. Entries
        // are removed from the in-memory list only; their records stay in the store, and
        // loadRecords reads them back.
        while (logs.size() > 22) {
            logs.removeElementAt(0);
        }

    }

    public static void staticClinitSuperClone() {
        // Makes the same CalraRel.classLoaded("fd") call as the static initializer.
        CalraRel.classLoaded("fd");
    }

    public static void staticSuperCleaningRoutine() {
    }

    static {
        // Runs once when the class is initialised and passes CalraRel the same "fd" tag used for
        // every store call here.
        CalraRel.classLoaded("fd");
    }
}
