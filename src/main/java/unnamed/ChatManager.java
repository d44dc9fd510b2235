/*
 * Keeps the private-chat history on the device, one TextRecord per friend, and drives the screens
 * for browsing, replying to and deleting it. Incoming message lines go through storeMessage, which
 * parses them, appends them to the friend's thread or creates one, keeps the 22 newest threads and
 * writes the changed thread to the record store. Menu and input replies go through handleCommand,
 * which dispatches on the command prefix. The threads list, unreadCount, currentThread and the
 * state byte are shared by all of these: buildMenu recomputes unreadCount and clears
 * currentThread, while the look action sets currentThread, which the reply branch then writes
 * into.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

import calrarel.CalraRel;

public final class ChatManager implements CellRenderer {
    /**
     * One TextRecord per friend, matched by title; each row is a String[3] of message key, text
     * and unread flag ("1" or "0"), and level counts that thread's unread rows.
     */
    private Vector /* <TextRecord> */ threads;
    /**
     * Lowest message key seen; locally written replies take minTime - 1 as their key, so starting
     * from 0 the first reply gets key "-1", the next "-2", and so on.
     */
    private long minTime;
    /**
     * Largest message key seen, taken from the loaded records and from every stored message.
     */
    public long maxTime;
    private TextRecord currentThread; // 当前正在浏览的私聊记录
    public MenuScreen menuForm; // 私聊列表
    public MenuScreen chatForm; // “查看消息”表单
    public String lastFriend;
    /**
     * Running total of unread rows; buildMenu recomputes it as the sum of every thread's level,
     * and the other paths adjust it by a thread's level as they read or delete it.
     */
    public int unreadCount;
    public byte state; // 0：无新消息 1：显示私聊列表 2：显示私聊详细 3：回复某交友信息
    public boolean canReply; // “手动回复”由系统私聊还是回复私聊产生的。

    static {
        CalraRel.classLoaded("cn");
    }

    public ChatManager() {
        loadThreads();
    }

    public final void paint(Graphics g) {
    }

    public final int indexFor(int index) {
        return 0;
    }

    public final byte codeFor(Vector v) {
        return 0;
    }

    /**
     * Drops any open chat form and the current screen, then opens the friend list in the 5-pixel
     * inset window. It returns false and resets state and world mode to 0 when there are no
     * threads.
     */
    public final boolean showFriendMenu() {
        if (chatForm != null) {
            AppState.world.screens.removeElement(chatForm);
            chatForm = null;
        }

        AppState.world.screens.removeElement(AppState.world.current);

        String menuText = buildMenu(false);
        if (menuText != null) {
            state = 1;

            // The old list is removed first so repeated calls leave only one list screen on the
            // stack.
            if (menuForm != null) {
                AppState.world.screens.removeElement(menuForm);
            }

            menuForm = AppState.world.openMenu(menuText, true);
            menuForm.left = 5;
            menuForm.top = 5;
            menuForm.width = AppState.width - 10;
            menuForm.bottom = AppState.height - 25;
            menuForm.background = -1;
            menuForm.borderStyle = 2;

            return true;
        } else {
            AppState.messages.addElement("<smg>{@22}目前您没有收到任何交友消息。");
            state = 0;
            AppState.world.mode = 0;

            return false;
        }
    }

    /**
     * Returns 1 when the command belongs to the chat system and 0 otherwise, so the caller can try
     * other handlers.
     */
    public final byte handleCommand(String cmd) {
        int index;

        if (cmd.startsWith("<imshow")) {
            AppState.world.mode = 2;
            if (!showFriendMenu()) {
                AppState.world.mode = 0;
            }

            AppState.loadProgress = -1;
            AppState.messages.addElement("<msg>游戏中按两下#键也可进入私聊记录.");
        } else if (cmd.startsWith("<imold")) {
            storeMessage(cmd, false);
        } else if (cmd.startsWith("<imAcc ")) {
            // "<imAcc " is 7 characters long, so the friend name runs from 7 to the next space and
            // the action word follows it. For "<imAcc Tom look", index is 10 and "look" is matched
            // at 11.
            index = cmd.indexOf(" ", 7);

            if (index < 0) {
                state = 0;
                AppState.world.mode = 0;
                return 1;
            }

            if (cmd.startsWith("look", index + 1)) {
                // 查看消息
                chatForm = new MenuScreen(7);
                chatForm.background = -1;
                state = 2;

                String fr = cmd.substring(7, index);
                StringBuffer buff = new StringBuffer("<qmsg(x:\u001b<imMsg ").append(fr).append(")(c:[1]回复|[0]返回)>");
                String[] rx;
                for (int i = 0; i < threads.size(); i++) {
                    TextRecord rec = (TextRecord) threads.elementAt(i);

                    if (fr.equals(rec.title)) {
                        unreadCount -= rec.level;

                        for (int j = 0; j < rec.rows.size(); j++) {
                            rx = (String[]) rec.rows.elementAt(j);
                            buff.append(rx[1]);
                            buff.append("\u001a");

                            if ("1".equals(rx[2])) {
                                rx[2] = "0";
                            }
                        }

                        if (rec.level > 0) {
                            rec.level = 0;
                            saveThread(rec);
                        }

                        // Only this branch sets currentThread, which the "<im " reply branch
                        // appends to.
                        currentThread = rec;
                        break;
                    }
                }

                fr = buff.toString();
                AppState.world.addMessage(chatForm, fr, true);
            } else if (cmd.startsWith("info", index + 1)) {
                // These actions are forwarded unchanged except that the leading '<' becomes '~',
                // e.g. "<imAcc Tom info" is sent as "~imAcc Tom info".
                AppState.sendCommand("~" + cmd.substring(1));
            } else if (cmd.startsWith("photo", index + 1)) {
                AppState.sendCommand("~" + cmd.substring(1));
            } else if (cmd.startsWith("fnd", index + 1)) {
                AppState.sendCommand("~" + cmd.substring(1));
            } else if (cmd.startsWith("dsel", index + 1)) {
                // Here the name ends at the last space instead of the first one.
                index = cmd.lastIndexOf(' ');

                String friend = cmd.substring(7, index);
                TextRecord rec;
                for (int i = 0; i < threads.size(); i++) {
                    rec = (TextRecord) threads.elementAt(i);

                    if (friend.equals(rec.title)) {
                        unreadCount -= rec.level;
                        deleteThread(rec);
                        threads.removeElement(rec);
                        showFriendMenu();

                        break;
                    }
                }
            } else if (cmd.startsWith("dall", index + 1)) {
                // The confirmation answers with "<imSure" followed by the chosen key, which the
                // next branch reads at index 7.
                AppState.messages.addElement("<pmg(x:\u001b<imSure)(g:X)(c:[1]确定|[0]取消)>你确实要删除\u001b1全部\u001ba的信息吗？");
            } else if (cmd.startsWith("flist", index + 1)) {
                state = 0;
                AppState.sendCommand("\u001cxy_flist");
            }

            return 1;
        } else if (cmd.startsWith("<imSure")) {
            // '1' wipes the whole record store and the list; any other answer returns to the
            // friend list.
            if (cmd.charAt(7) == '1') {
                deleteThread(null);
                threads.removeAllElements();
                AppState.world.mode = 1;
                state = 0;
                unreadCount = 0;
            } else {
                showFriendMenu();
            }
        } else if (cmd.startsWith("<imDel ")) {
            // A trailing '?' or '0' means the user backed out of the delete list.
            if (cmd.charAt(cmd.length() - 1) == '?' || cmd.charAt(cmd.length() - 1) == '0') {
                showFriendMenu();
            } else {
                // On a real choice the command ends in " 1" after the name, so the name is cut at
                // the last space. The delete list is reopened while threads remain.
                index = cmd.lastIndexOf(' ');

                String friend = cmd.substring(7, index);
                TextRecord rec;
                for (int i = 0; i < threads.size(); i++) {
                    rec = (TextRecord) threads.elementAt(i);

                    if (friend.equals(rec.title)) {
                        unreadCount -= rec.level;
                        deleteThread(rec);
                        threads.removeElement(rec);

                        if (threads.size() > 0) {
                            AppState.messages.addElement(buildMenu(true));
                        } else {
                            AppState.world.mode = 1;
                            AppState.messages.addElement("<pmg(g:X)>您已经删除了全部的消息。");
                        }

                        break;
                    }
                }
            }
        } else if (cmd.startsWith("<imMsg ")) {
            // A trailing '0' is the back key: a dialog opened for a system message just closes,
            // otherwise the friend list comes back.
            if (cmd.charAt(cmd.length() - 1) == '0') {
                if (canReply) {
                    state = 0;
                } else {
                    showFriendMenu();
                }
            } else {
                // The last character is the chosen key, e.g. "<imMsg Tom1" gives "Tom". The input
                // prompt answers with "<im Tom say " plus the typed text, at most 64 characters.
                String friend = cmd.substring(7, cmd.length() - 1);
                cmd = "<input(@)(64)(x:\u001b<im " + friend + " say )>你要说什么？(空输入返回)";
                AppState.messages.addElement(cmd);
                state = 3;
            }
        } else if (cmd.startsWith("<im ")) {
            // index must be positive so the " say " marker follows the friend name.
            index = cmd.indexOf(" say ");

            if (index > 0) {
                // True only when text follows " say ": for "<im Tom say hi" (length 14) index is 7
                // and 7 < 9. An empty reply "<im Tom say " (length 12) fails and just restores the
                // chat form.
                if (index < cmd.length() - 5) {
                    // The command without its '<' is queued for sending, while a local copy of the
                    // reply is kept under a fresh negative key.
                    AppState.pending.addElement(cmd.substring(1));
                    minTime -= 1L;

                    String[] rx = new String[3]; // ｜消息主键｜消息内容｜是否未读｜
                    rx[0] = "" + minTime;
                    rx[1] = "你回复道：" + cmd.substring(index + 5);
                    rx[2] = "0";
                    // currentThread must have been set by the look action before a reply can be
                    // recorded here.
                    currentThread.rows.addElement(rx);
                    saveThread(currentThread);

                    AppState.world.addMessage(chatForm, "<msg>" + rx[1], true);
                } else if (chatForm == null) {
                    return 1;
                } else if (!AppState.world.screens.contains(chatForm)) {
                    AppState.world.screens.addElement(chatForm);
                }

                state = 2;
            }
        } else {
            return 0;
        }

        return 1;
    }

    public final byte storeMessage(String cmd, boolean isOld) {
        int index = 0;
        int index2;
        String segment = "\u001d"; // 消息分隔符

        String[] rx = new String[7];
        index = cmd.indexOf("(im:");

        index2 = cmd.indexOf(segment, index);
        rx[1] = cmd.substring(index + 4, index2);

        index = index2 + 1;
        index2 = cmd.indexOf(segment, index);
        rx[2] = cmd.substring(index, index2);

        index = index2 + 1;
        index2 = cmd.indexOf(segment, index);
        rx[3] = cmd.substring(index, index2);

        index = index2 + 1;
        index2 = cmd.indexOf(")", index);
        rx[4] = cmd.substring(index, index2);

        index = cmd.indexOf(">", index2 + 1);
        rx[5] = cmd.substring(index + 1);

        // A message for the thread open in the chat view is stored as read and shown straight away
        // instead of raising the unread count.
        boolean flag = (state == 2 && rx[2].equals(currentThread.title));
        rx[6] = flag ? "0" : "1";

        // 历史消息一律视为已读
        if (isOld) {
            flag = false;
            rx[6] = "0";
        }

        if (threads == null) {
            threads = new Vector();
        }

        // The key must be a decimal number; Long.parseLong throws NumberFormatException otherwise.
        long time = Long.parseLong(rx[1]);

        if (time > maxTime) {
            maxTime = time;
        }

        // Only negative keys lower minTime, which keeps later local reply keys below every stored
        // key.
        if (time < 0 && minTime > time) {
            minTime = time;
        }

        boolean added = false;
        boolean newFriend = false;
        TextRecord rec, targetRec = null;
        String[] rx1;

        // added ends true only when a thread with this friend's title exists. newFriend is set
        // when that thread already holds a row with the same key, in which case the message is
        // dropped and nothing is saved.
        for (int i = 0; i < threads.size(); i++) {
            rec = (TextRecord) threads.elementAt(i);

            added = false;
            newFriend = false;

            if (rx[2].equals(rec.title)) {
                added = true;
                for (int j = 0; j < rec.rows.size(); j++) {
                    rx1 = (String[]) rec.rows.elementAt(j);

                    if (rx[1].equals(rx1[0])) {
                        newFriend = true;
                        break;
                    }
                }
            }

            if (!added) {
                continue;
            }

            if (newFriend) {
                break;
            }

            rx1 = new String[3]; // ｜消息主键｜消息内容｜是否未读｜
            rx1[0] = rx[1];
            rx1[1] = rx[5];
            rx1[2] = rx[6];
            rec.rows.addElement(rx1);

            if ("1".equals(rx[6])) {
                rec.level++;
                unreadCount++;
            }

            targetRec = rec;
            break;
        }

        // No thread matched, so a new one is created with the message's subtitle and note as its
        // list text.
        if (!added) {
            rec = new TextRecord();
            targetRec = rec;
            rec.title = rx[2];
            rec.rows = new Vector();
            rec.subtitle = rx[3];
            rec.note = rx[4];

            rx1 = new String[3]; // ｜消息主键｜消息内容｜是否未读｜
            rx1[0] = rx[1];
            rx1[1] = rx[5];
            rx1[2] = rx[6];
            rec.rows.addElement(rx1);
            threads.addElement(rec);

            if ("1".equals(rx[6])) {
                rec.level++;
                unreadCount++;
            }
        }

        if (targetRec != null && time > targetRec.maxTime) {
            targetRec.maxTime = time;
        }

        // Runs after each stored message, so the list never holds more than 22 threads.
        trimThreads(threads);

        if (targetRec != null) {
            saveThread(targetRec);
        }

        // An open friend list is rebuilt so its unread markers and counts include the new message;
        // state 4 reopens the list in delete mode instead.
        if (state == 1) {
            showFriendMenu();
        } else if (state == 4) {
            if (menuForm != null) {
                AppState.world.screens.removeElement(menuForm);
            }

            menuForm = AppState.world.openMenu(buildMenu(true), true);
        } else if (flag) {
            AppState.world.addMessage(chatForm, "<qmsg>" + rx[5], true);
        }

        return 1;
    }

    /**
     * Returns null when there are no threads. Each entry is "|[friend]" with {nb} for unread or
     * {b} for read, then subtitle, [note] and (row count). The menu's x: prefix is the command
     * that handleCommand receives back.
     */
    public final String buildMenu(boolean deleteMode) {
        if (threads.size() == 0) {
            return null;
        }

        currentThread = null;
        unreadCount = 0;
        TextRecord rec;
        StringBuffer buff = new StringBuffer();

        if (deleteMode) {
            buff.append("<menu(x:\u001b<imDel )(g:X)(c:" + "[ 1]删除|[ 0]返回" + ")>要删除哪些？");
        } else {
            buff.append("<menu(x:\u001b<imAcc )(g:X)(c:"
                    + "[ look]查看消息|[ info]交友信息|[ photo]\u001b3交友相册|[ fnd]加为好友|[ dall]全部删除|[ dsel]选择删除" + ")>"
                    + "{p}私聊记录|[ flist]{f}好友列表");
        }

        for (int i = 0; i < threads.size(); i++) {
            rec = (TextRecord) threads.elementAt(i);
            unreadCount += rec.level;

            buff.append("|[").append(rec.title).append("]");
            if (rec.level > 0) {
                buff.append("{nb} ");
                // After the loop this holds the last thread in list order that still has unread
                // rows.
                lastFriend = rec.title;
            } else {
                buff.append("{b} ");
            }

            buff.append(rec.subtitle).append("[").append(rec.note).append("](").append(rec.rows.size()).append(")");
            buff.append("\u0018").append("z");
        }

        return buff.toString();
    }

    /**
     * Fills threads from every record in the store, using each record id as the thread's version.
     * minTime and maxTime are widened to the extremes found. An exception stops loading but keeps
     * the threads already read.
     */
    private void loadThreads() {
        RecordStore recordStore = null;
        RecordEnumeration enumeration = null;

        threads = new Vector();

        try {
            recordStore = CalraRel.openRecordStore("im", true, "cn");
            enumeration = recordStore.enumerateRecords(null, null, false);

            while (enumeration.hasNextElement()) {
                int version = enumeration.nextRecordId();

                byte[] record = recordStore.getRecord(version);
                TextRecord rec;
                (rec = new TextRecord()).parse(record, version);

                if (maxTime < rec.maxTime) {
                    maxTime = rec.maxTime;
                }

                if (minTime > rec.minTime) {
                    minTime = rec.minTime;
                }

                threads.addElement(rec);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (recordStore != null) {
                try {
                    recordStore.closeRecordStore();
                } catch (Exception e1) {
                }
            }

            if (enumeration != null) {
                try {
                    enumeration.destroy();
                } catch (Exception e1) {
                }
            }
        }
    }

    /**
     * A thread already loaded overwrites its record by id; a new one is added and keeps the id it
     * gets. Returns true only if the write finished.
     */
    private boolean saveThread(TextRecord rec) {
        boolean isOk = false;
        RecordStore recordStore = null;

        try {
            if (rec != null) {
                recordStore = CalraRel.openRecordStore("im", true, "cn");

                // Below 2048 free bytes the user is warned, but the write is still attempted.
                if (recordStore.getSizeAvailable() < 2048) {
                    AppState.messages.addElement("<pmg(g:X)>您的存储空间太小，请马上删除无用信息，否则将丢失最新发送给您的信息");
                }

                byte[] bits = rec.toBytes();

                if (rec.loaded) {
                    recordStore.setRecord(rec.version, bits, 0, bits.length);
                } else {
                    rec.version = recordStore.addRecord(bits, 0, bits.length);
                }

                rec.loaded = true;
            } else {
                // 重建整个记录库
                CalraRel.deleteRecordStore("im", "cn");

                recordStore = CalraRel.openRecordStore("im", true, "cn");

                byte[] bs;
                TextRecord rec2;
                for (int i = 0; i < threads.size(); i++) {
                    rec2 = (TextRecord) threads.elementAt(i);
                    bs = rec2.toBytes();
                    rec2.version = recordStore.addRecord(bs, 0, bs.length);
                }
            }

            isOk = true;
        } catch (Exception e2) {
            e2.printStackTrace();

            if (e2 instanceof RecordStoreFullException) {
                AppState.messages.addElement("<pmg(g:X)>手机存储已满。请删除您的部分记录，以便空出空间。");
            }
        } finally {
            if (recordStore != null) {
                try {
                    recordStore.closeRecordStore();
                } catch (Exception e2) {
                }
            }
        }

        return isOk;
    }

    /**
     * Given null, deletes the whole store. A thread never saved has no record and is skipped but
     * still counts as deleted. Returns false only when the store throws.
     */
    private static boolean deleteThread(TextRecord rec) {
        AppState.world.cache = null;
        boolean deleted = true;
        RecordStore recordStore = null;

        try {
            if (rec == null) {
                CalraRel.deleteRecordStore("im", "cn");
            } else if (rec.loaded) {
                recordStore = CalraRel.openRecordStore("im", true, "cn");
                recordStore.deleteRecord(rec.version);
            }
        } catch (Exception e1) {
            e1.printStackTrace();
            deleted = false;
        } finally {
            if (recordStore != null) {
                try {
                    recordStore.closeRecordStore();
                } catch (Exception e1) {
                }
            }
        }

        return deleted;
    }

    // 按最新时间升序排列，只保留最后 22 个会话
    private static void trimThreads(Vector rs) {
        // Selection sort by maxTime, oldest first, so dropping from index 0 removes the oldest
        // threads; e.g. 24 threads lose the two oldest.
        int j;
        for (int i = 0; i < rs.size(); i++) {
            j = i;
            TextRecord rec = (TextRecord) rs.elementAt(i);
            for (int k = i + 1; k < rs.size(); k++) {
                TextRecord rec2 = (TextRecord) rs.elementAt(k);
                if (rec2.maxTime < rec.maxTime) {
                    j = k;
                    rec = (TextRecord) rs.elementAt(k);
                }
            }

            if (j != i) {
                TextRecord rec1 = (TextRecord) rs.elementAt(i);
                rs.setElementAt(rec, i);
                rs.setElementAt(rec1, j);
            }
        }

        while (rs.size() > 22) {
            rs.removeElementAt(0);
        }
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("cn");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
