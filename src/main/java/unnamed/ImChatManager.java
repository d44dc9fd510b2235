/*
 * Keeps private chat messages grouped by sender, stored in the "im" record store, and runs the
 * menus for reading, replying to and deleting them. handleCommand dispatches text commands that
 * begin with "<im" markers. parseMessage files each incoming message under its sender's
 * DataRecord, updates unread counts and stamps, sorts and trims the list, and saves the changed
 * record. buildFriendMenu turns the list into menu markup, fetchNextMessage shows it in a panel,
 * and choices made in that menu come back through handleCommand. The state field decides whether a
 * new message refreshes the menu or is added to the open chat.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

import calrarel.CalraRel;

public final class ImChatManager implements Renderable {
    public byte state; // 0=idle, 1=friend menu, 2=chat with friend, 3=input dialog
    /**
     * DataRecord entries, one per sender name; each holds rows of String[3] {stamp, text, unread
     * flag "1" or "0"}. Each parseMessage call sorts it ascending by maxTime and caps it at 22
     * entries.
     */
    private Vector friends;
    /**
     * Largest stamp seen, either from loaded records' maxTime or from parsed messages.
     */
    public long latestStamp;
    /**
     * Starts at 0 and only moves down. It is lowered to the smallest negative stamp seen and
     * decremented before each local reply, so the first reply in a fresh store gets stamp -1, the
     * next -2, and so on.
     */
    private long oldestStamp;
    /**
     * When true, closing a chat with a trailing '0' only resets state and does not reopen the
     * friend menu.
     */
    public boolean keepOpen;
    /**
     * Running total of unread rows. It rises in parseMessage, falls when a chat is opened or an
     * entry is deleted, and buildFriendMenu recomputes it from every entry's count.
     */
    public int unreadCount;
    public MenuPanel alertItem;
    public MenuPanel chatItem;
    /**
     * Record of the chat now open. The "look" branch sets it, and buildFriendMenu clears it. Reply
     * handling and parseMessage's in-chat check read it.
     */
    private DataRecord currentFriend;
    /**
     * Name of the last entry, in list order, that had unread rows when the menu was last built.
     */
    public String lastFriendId;

    static {
        CalraRel.classLoaded("bf");
    }

    public ImChatManager() {
        // The store is read before any message is parsed, so later duplicate checks and stamp
        // tracking see the saved history.
        loadRecords();
    }

    /**
     * Always answers 0, whatever list is passed.
     */
    public final byte pick(Vector list) {
        return 0;
    }

    public final void paint(Graphics graphics) {
    }

    /**
     * Always answers 0 for any index.
     */
    public final int itemAt(int index) {
        return 0;
    }

    /**
     * Shows the friend menu, or posts a notice when there are no entries. Returns true only when a
     * menu was built and state became 1.
     */
    public final boolean fetchNextMessage() {
        // The chat panel and the main menu are taken off screen first, so the friend menu is the
        // panel left in view.
        if (this.chatItem != null) {
            Game.screen.menuList.removeElement(this.chatItem);
            this.chatItem = null;
        }
        Game.screen.menuList.removeElement(Game.screen.mainMenu);
        String menu;
        if ((menu = this.buildFriendMenu(false)) != null) {
            this.state = 1;
            // The old menu panel is removed before a new one is made, so repeated calls leave only
            // one in menuList.
            if (this.alertItem != null) {
                Game.screen.menuList.removeElement(this.alertItem);
            }
            this.alertItem = Game.screen.createMenu(menu, true);
            // Insets the panel 5 px on the left and top, makes it 10 px narrower than the screen,
            // and ends it 25 px above the bottom edge.
            this.alertItem.left = 5;
            this.alertItem.top = 5;
            this.alertItem.width = Game.screenWidth - 10;
            this.alertItem.bottom = Game.screenHeight - 25;
            this.alertItem.background = -1;
            this.alertItem.border = 2;
            return true;
        } else {

            Game.messages.addElement("<smg>{@22}\u76ee\u524d\u60a8\u6ca1\u6709\u6536\u5230\u4efb\u4f55\u4ea4\u53cb\u6d88\u606f\u3002");
            // With no entries, both the manager and the screen return to mode 0.
            this.state = 0;
            Game.screen.mode = 0;
            return false;
        }
    }

    /**
     * Returns 1 when the command has one of the "<im" prefixes handled here and 0 otherwise, so
     * the caller can pass unmatched commands on.
     */
    public final byte handleCommand(String command) {
        int rowIndex;
        int separator;
        String[] row;
        if (command.startsWith("<imshow")) {
            Game.screen.mode = 2;
            // The screen is set to mode 2 before the menu is tried, and set back to 0 if there is
            // nothing to show.
            if (!this.fetchNextMessage()) {
                Game.screen.mode = 0;
            }
            Game.waitState = -1;
            Game.messages.addElement("<msg>\u6e38\u620f\u4e2d\u6309\u4e24\u4e0b#\u952e\u4e5f\u53ef\u8fdb\u5165\u79c1\u804a\u8bb0\u5f55.");
            return 1;
        } else {
            if (command.startsWith("<imold")) {
                // "<imold" messages go through the same filing path as new ones. markRead is
                // false, so they keep the unread flag that parseMessage derives.
                return this.parseMessage(command, false);
            } else if (command.startsWith("<imAcc ")) {

                // "<imAcc " is 7 characters, so the name starts at index 7 and runs to the next
                // space. For "<imAcc bob look", separator is 10 and the name is "bob". With no
                // second space, the menu is closed.
                if ((separator = command.indexOf(" ", 7)) < 0) {
                    this.state = 0;
                    Game.screen.mode = 0;
                    return 1;
                } else {
                    if (command.startsWith("look", separator + 1)) {
                        this.chatItem = new MenuPanel(7);
                        this.chatItem.background = -1;
                        this.state = 2;
                        // The name is cut out only here. The info, photo and fnd branches forward
                        // the whole command.
                        command = command.substring(7, separator);
                        // The panel header names this sender, so the panel's reply choice produces
                        // "<imMsg bob" plus the chosen digit.
                        StringBuffer buffer = new StringBuffer("<qmsg(x:\u001b<imMsg " + command + ")(c:[1]\u56de\u590d|[0]\u8fd4\u56de)>");

                        for (int index = 0; index < this.friends.size(); ++index) {
                            DataRecord friend;
                            if (command.equals((friend = (DataRecord) this.friends.elementAt(index)).name)) {
                                // This sender's unread rows leave the total because they are all
                                // marked read below.
                                this.unreadCount -= friend.count;

                                for (rowIndex = 0; rowIndex < friend.rows.size(); ++rowIndex) {
                                    row = (String[]) friend.rows.elementAt(rowIndex);
                                    buffer.append(row[1]);
                                    buffer.append("\u001a");
                                    // Every row is cleared in memory, but the record is saved only
                                    // when count was above zero.
                                    if ("1".equals(row[2])) {
                                        row[2] = "0";
                                    }
                                }

                                if (friend.count > 0) {
                                    friend.count = 0;
                                    this.saveRecord(friend);
                                }

                                // Remembered so that a later "<im ... say" reply and
                                // parseMessage's in-chat check refer to this sender. If the name
                                // matches no entry, the panel shows only the header.
                                this.currentFriend = friend;
                                break;
                            }
                        }

                        command = buffer.toString();
                        Game.screen.addText(this.chatItem, command, true);
                        return 1;
                    }

                    if (command.startsWith("info", separator + 1)) {
                        // Drops the leading '<' and prefixes '~'. For example, "<imAcc bob info"
                        // is sent as "~imAcc bob info".
                        Game.sendCommand("~" + command.substring(1));
                        return 1;
                    }

                    if (command.startsWith("photo", separator + 1)) {
                        Game.sendCommand("~" + command.substring(1));
                        return 1;
                    }

                    if (command.startsWith("fnd", separator + 1)) {
                        Game.sendCommand("~" + command.substring(1));
                        return 1;
                    }

                    if (command.startsWith("dsel", separator + 1)) {
                        // The name lies between index 7 and the last space, so "<imAcc bob dsel"
                        // gives "bob".
                        command = command.substring(7, command.lastIndexOf(' '));

                        for (int index = 0; index < this.friends.size(); ++index) {
                            DataRecord friend;
                            if (command.equals((friend = (DataRecord) this.friends.elementAt(index)).name)) {
                                // The entry's unread count is subtracted before the entry is
                                // removed from the store and the list. Then the menu is rebuilt,
                                // which recomputes the total anyway.
                                this.unreadCount -= friend.count;
                                deleteRecord(friend);
                                this.friends.removeElement(friend);
                                this.fetchNextMessage();
                                break;
                            }
                        }

                        return 1;
                    }

                    if (command.startsWith("dall", separator + 1)) {
                        // Only posts a confirmation prompt. The answer comes back as an "<imSure"
                        // command.
                        Game.messages.addElement("<pmg(x:\u001b<imSure)(g:X)(c:[1]\u786e\u5b9a|[0]\u53d6\u6d88)>\u4f60\u786e\u5b9e\u8981\u5220\u9664\u001b1\u5168\u90e8\u001ba\u7684\u4fe1\u606f\u5417\uff1f");
                        return 1;
                    }

                    if (command.startsWith("flist", separator + 1)) {
                        this.state = 0;
                        // state is reset before the request is sent, so messages that arrive later
                        // are not treated as menu updates.
                        Game.sendCommand("\u001cxy_flist");
                        return 1;
                    }

                    return 1;
                }
            } else if (command.startsWith("<imSure")) {
                // "<imSure" is 7 characters, so index 7 is the answer digit; "<imSure1" confirms.
                // Confirming deletes the whole store, empties the list and zeroes the unread
                // total. Any other digit returns to the friend menu.
                if (command.charAt(7) == '1') {
                    deleteRecord(null);
                    this.friends.removeAllElements();
                    Game.screen.mode = 1;
                    this.state = 0;
                    this.unreadCount = 0;
                } else {
                    this.fetchNextMessage();
                }

                return 1;
            } else if (command.startsWith("<imDel ")) {
                // A trailing '?' or '0' returns to the friend menu. Otherwise the name lies between
                // index 7 and the last space.
                if (command.charAt(command.length() - 1) == '?' || command.charAt(command.length() - 1) == '0') {
                    this.fetchNextMessage();
                    return 1;
                } else {
                    command = command.substring(7, command.lastIndexOf(' '));

                    for (int index = 0; index < this.friends.size(); ++index) {
                        DataRecord friend;
                        if (command.equals((friend = (DataRecord) this.friends.elementAt(index)).name)) {
                            this.unreadCount -= friend.count;
                            deleteRecord(friend);
                            this.friends.removeElement(friend);
                            // After a deletion, the delete menu is posted again while entries
                            // remain. When none are left, a notice is posted instead.
                            if (this.friends.size() > 0) {
                                Game.messages.addElement(this.buildFriendMenu(true));
                            } else {
                                Game.screen.mode = 1;
                                Game.messages.addElement("<pmg(g:X)>\u60a8\u5df2\u7ecf\u5220\u9664\u4e86\u5168\u90e8\u7684\u6d88\u606f\u3002");
                            }
                            break;
                        }
                    }
                    return 1;
                }
            } else {
                if (command.startsWith("<imMsg ")) {
                    // A trailing '0' closes the chat. Any other digit opens a prompt for a reply
                    // to the name between index 7 and the last character, so "<imMsg bob1" prompts
                    // for a reply to "bob".
                    if (command.charAt(command.length() - 1) == '0') {
                        if (this.keepOpen) {
                            this.state = 0;
                        } else {
                            this.fetchNextMessage();
                        }
                    } else {
                        command = command.substring(7, command.length() - 1);
                        // The prompt's callback text is "<im bob say ", so the typed text comes
                        // back as the next branch's command.
                        command = "<input(@)(64)(x:\u001b<im " + command + " say )>\u4f60\u8981\u8bf4\u4ec0\u4e48\uff1f(\u7a7a\u8f93\u5165\u8fd4\u56de)";
                        Game.messages.addElement(command);
                        this.state = 3;
                    }
                    return 1;
                } else if (command.startsWith("<im ")) {
                    // " say " is 5 characters, so text follows it only when separator < length -
                    // 5. For "<im bob say hi", separator is 7 and the length is 14, so the text is
                    // "hi". For "<im bob say " (length 12), nothing was typed.
                    if ((separator = command.indexOf(" say ")) > 0) {
                        if (separator < command.length() - 5) {
                            // The command minus its leading '<' is queued, and the same text is
                            // stored locally as a read row so it appears in the chat history.
                            Game.commandQueue.addElement(command.substring(1));
                            // locally written replies get decreasing negative stamps
                            --this.oldestStamp;
                            (row = new String[3])[0] = this.oldestStamp + "";
                            row[1] = "\u4f60\u56de\u590d\u9053\uff1a" + command.substring(separator + 5);
                            row[2] = "0";
                            this.currentFriend.rows.addElement(row);
                            this.saveRecord(this.currentFriend);
                            Game.screen.addText(this.chatItem, "<msg>" + row[1], true);
                        } else {
                            // Empty input puts the chat panel back on screen, if it exists,
                            // instead of sending anything.
                            if (this.chatItem == null) {
                                return 1;
                            }

                            if (!Game.screen.menuList.contains(this.chatItem)) {
                                Game.screen.menuList.addElement(this.chatItem);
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

    // Message layout: ...(im:stamp\u001dfriend\u001dcategory\u001dextra)...>text
    public final byte parseMessage(String message, boolean markRead) {
        // Fields 1 to 6 hold the stamp, sender name, category, extra, text and unread flag; index
        // 0 is unused. Each field is cut between the 0x1D separators after "(im:", the closing
        // parenthesis and the next '>'.
        String[] fields = new String[7];
        int end = message.indexOf("(im:");
        int start = message.indexOf("\u001d", end);
        fields[1] = message.substring(end + 4, start);
        start++;
        end = message.indexOf("\u001d", start);
        fields[2] = message.substring(start, end);
        start = end + 1;
        end = message.indexOf("\u001d", start);
        fields[3] = message.substring(start, end);
        start = end + 1;
        end = message.indexOf(")", start);
        fields[4] = message.substring(start, end);
        start = message.indexOf(">", end + 1);
        fields[5] = message.substring(start + 1);
        // A message from the sender whose chat is open (state 2) is shown at once and stored as
        // read. Any other message is stored as unread ("1").
        int showInChat = this.state == 2 && fields[2].equals(this.currentFriend.name) ? 1 : 0;
        fields[6] = showInChat != 0 ? "0" : "1";
        // markRead stores the row as read and keeps it out of the chat panel.
        if (markRead) {
            showInChat = 0;
            fields[6] = "0";
        }

        int found = 0;
        if (this.friends == null) {
            this.friends = new Vector();
        }

        long stamp;
        // Long.parseLong throws on a malformed stamp, and nothing here catches it.
        if ((stamp = Long.parseLong(fields[1])) > this.latestStamp) {
            this.latestStamp = stamp;
        }

        if (stamp < 0L && this.oldestStamp > stamp) {
            this.oldestStamp = stamp;
        }

        DataRecord record = null;

        int duplicate = 0;
        String[] row;
        // Looks up the sender by name. If found, its rows are scanned for the same stamp string to
        // spot a message delivered twice.
        for (int index = 0; index < this.friends.size(); ++index) {
            DataRecord candidate;
            if (fields[2].equals((candidate = (DataRecord) this.friends.elementAt(index)).name)) {
                record = candidate;
                found = 1;

                for (int rowIndex = 0; rowIndex < candidate.rows.size(); ++rowIndex) {
                    String[] existing;
                    if (fields[1].equals((existing = (String[]) candidate.rows.elementAt(rowIndex))[0])) {
                        duplicate = 1;
                        break;
                    }
                }
                break;
            }
        }

        if (found != 0) {
            DataRecord updated;
            // A duplicate leaves record null, so below neither maxTime nor the store is touched.
            // The list is still sorted.
            if (duplicate != 0) {
                updated = null;
            } else {
                (row = new String[3])[0] = fields[1];
                row[1] = fields[5];
                row[2] = fields[6];
                record.rows.addElement(row);
                if ("1".equals(fields[6])) {
                    ++record.count;
                    ++this.unreadCount;
                }

                updated = record;
            }

            record = updated;
        } else {
            (record = new DataRecord()).name = fields[2];
            record.rows = new Vector();
            record.category = fields[3];
            record.extra = fields[4];
            (row = new String[3])[0] = fields[1];
            row[1] = fields[5];
            row[2] = fields[6];
            record.rows.addElement(row);
            this.friends.addElement(record);
            if ("1".equals(fields[6])) {
                ++record.count;
                ++this.unreadCount;
            }
        }

        DataRecord changed = record;
        // maxTime only grows, so sorting by it orders entries by their newest message.
        if (changed != null && stamp > changed.maxTime) {
            changed.maxTime = stamp;
        }

        sortAndTrim(this.friends);
        if (changed != null) {
            saveRecord(changed);
        }

        // In state 1 the whole menu is rebuilt to show new counts. In state 4 the delete-menu
        // panel is replaced. Otherwise only a message for the open chat is appended.
        if (this.state == 1) {
            this.fetchNextMessage();
        } else if (this.state == 4) {
            if (this.alertItem != null) {
                Game.screen.menuList.removeElement(this.alertItem);
            }

            this.alertItem = Game.screen.createMenu(this.buildFriendMenu(true), true);
        } else if (showInChat != 0) {
            Game.screen.addText(this.chatItem, "<qmsg>" + fields[5], true);
        }

        return 1;
    }

    /**
     * Returns null for an empty list, which fetchNextMessage treats as nothing to show. Otherwise
     * it returns either the delete menu or the action menu, followed by one item per entry.
     */
    public final String buildFriendMenu(boolean forDelete) {
        if (this.friends.size() == 0) {
            return null;
        }
        // Building the menu leaves any open chat, and the unread total is recomputed from scratch
        // in the loop.
        this.currentFriend = null;
        this.unreadCount = 0;
        StringBuffer buffer = new StringBuffer();
        if (forDelete) {
            buffer.append("<menu(x:\u001b<imDel )(g:X)(c:[ 1]\u5220\u9664|[ 0]\u8fd4\u56de)>\u8981\u5220\u9664\u54ea\u4e9b\uff1f");
        } else {
            buffer.append("<menu(x:\u001b<imAcc )(g:X)(c:[ look]\u67e5\u770b\u6d88\u606f|[ info]\u4ea4\u53cb\u4fe1\u606f|[ photo]\u001b3\u4ea4\u53cb\u76f8\u518c|[ fnd]\u52a0\u4e3a\u597d\u53cb|[ dall]\u5168\u90e8\u5220\u9664|[ dsel]\u9009\u62e9\u5220\u9664)>{p}\u79c1\u804a\u8bb0\u5f55|[ flist]{f}\u597d\u53cb\u5217\u8868");
        }

        for (int index = 0; index < this.friends.size(); ++index) {
            DataRecord friend = (DataRecord) this.friends.elementAt(index);
            this.unreadCount += friend.count;
            // Each item reads "|[name]" then "{nb} " for entries with unread rows or "{b} "
            // otherwise, then "category[extra](rows)". The bracketed name is what the menu command
            // carries back.
            buffer.append("|[");
            buffer.append(friend.name);
            buffer.append("]");
            if (friend.count > 0) {
                buffer.append("{nb} ");
                this.lastFriendId = friend.name;
            } else {
                buffer.append("{b} ");
            }

            buffer.append(friend.category);
            buffer.append("[");
            buffer.append(friend.extra);
            buffer.append("](");
            buffer.append(friend.rows.size());
            buffer.append(")");
            buffer.append("\u0018z");
        }

        return buffer.toString();
    }

    /**
     * Replaces the list with every record in the store, each parsed by DataRecord.parse with its
     * record id, and widens latestStamp and oldestStamp from each record's maxTime and minTime.
     * Records are appended in enumeration order and not sorted. If reading fails, the entries read
     * so far are kept and the error is printed.
     */
    private void loadRecords() {
        RecordStore store = null;
        RecordEnumeration enumeration = null;
        this.friends = new Vector();

        try {
            // The second argument is true, so a missing store is created instead of failing.
            store = CalraRel.openRecordStore("im", true, "bf");
            enumeration = store.enumerateRecords(null, null, false);

            while (enumeration.hasNextElement()) {
                int recordId = enumeration.nextRecordId();
                byte[] data = store.getRecord(recordId);
                DataRecord record = new DataRecord();
                record.parse(data, recordId);
                if (this.latestStamp < record.maxTime) {
                    this.latestStamp = record.maxTime;
                }

                if (this.oldestStamp > record.minTime) {
                    this.oldestStamp = record.minTime;
                }

                this.friends.addElement(record);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception e) {
                }
            }

            if (enumeration != null) {
                try {
                    enumeration.destroy();
                } catch (Exception e) {
                }
            }
        }

    }

    // A null record rewrites the whole store from the friend list.
    private boolean saveRecord(DataRecord record) {
        RecordStore store = null;
        try {
            if (record != null) {
                store = CalraRel.openRecordStore("im", true, "bf");
                // The 2048-byte check only posts a warning; the write is still tried.
                if (store.getSizeAvailable() < 2048) {
                    Game.messages.addElement("<pmg(g:X)>\u60a8\u7684\u5b58\u50a8\u7a7a\u95f4\u592a\u5c0f\uff0c\u8bf7\u9a6c\u4e0a\u5220\u9664\u65e0\u7528\u4fe1\u606f\uff0c\u5426\u5219\u5c06\u4e22\u5931\u6700\u65b0\u53d1\u9001\u7ed9\u60a8\u7684\u4fe1\u606f");
                }

                byte[] data = record.serialize();
                // A record already stored (parsed true) overwrites its own record id. Otherwise it
                // is added and the returned id is kept, so later saves overwrite that record
                // instead of adding a copy.
                if (record.parsed) {
                    store.setRecord(record.index, data, 0, data.length);
                } else {
                    record.index = store.addRecord(data, 0, data.length);
                }

                record.parsed = true;
            } else {
                // The store is deleted and recreated, then each entry is added in list order and
                // its index reassigned to the new record id.
                CalraRel.deleteRecordStore("im", "bf");
                store = CalraRel.openRecordStore("im", true, "bf");

                for (int index = 0; index < this.friends.size(); ++index) {
                    byte[] data = (record = (DataRecord) this.friends.elementAt(index)).serialize();
                    record.index = store.addRecord(data, 0, data.length);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure returns false. A full store also posts a notice asking the user to
            // delete records.
            if (e instanceof RecordStoreFullException) {
                Game.messages.addElement("<pmg(g:X)>\u624b\u673a\u5b58\u50a8\u5df2\u6ee1\u3002\u8bf7\u5220\u9664\u60a8\u7684\u90e8\u5206\u8bb0\u5f55\uff0c\u4ee5\u4fbf\u7a7a\u51fa\u7a7a\u95f4\u3002");
            }

            return false;
        } finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception e) {
                }
            }

        }

        return true;
    }

    // A null record deletes the whole store.
    private static boolean deleteRecord(DataRecord record) {
        // The screen cache is cleared before any deletion, even when the store is not touched.
        Game.screen.cache = null;
        RecordStore store = null;

        try {
            if (record == null) {
                CalraRel.deleteRecordStore("im", "bf");
            } else if (record.parsed) {
                store = CalraRel.openRecordStore("im", true, "bf");
                store.deleteRecord(record.index);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception e) {
                }
            }

        }

        return true;
    }

    // Sorts by newest stamp ascending and keeps only the 22 most recent.
    private static void sortAndTrim(Vector list) {
        // Selection sort: each pass finds the smallest maxTime in the rest of the list and swaps
        // it into the current position.
        for (int index = 0; index < list.size(); ++index) {
            int minIndex = index;
            DataRecord min = (DataRecord) list.elementAt(index);
            for (int next = index + 1; next < list.size(); ++next) {
                DataRecord candidate;
                if ((candidate = (DataRecord) list.elementAt(next)).maxTime < min.maxTime) {
                    minIndex = next;
                    min = candidate;
                }
            }

            if (minIndex != index) {
                DataRecord current = (DataRecord) list.elementAt(index);
                list.setElementAt(min, index);
                list.setElementAt(current, minIndex);
            }
        }

        // After sorting, index 0 holds the smallest maxTime, so removing from the front drops the
        // entries with the oldest newest message. With 24 entries, the two smallest go.
        while (list.size() > 22) {
            list.removeElementAt(0);
        }

    }

    public static void staticClinitSuperClone() {
        // Makes the same CalraRel.classLoaded("bf") call as the static initializer.
        CalraRel.classLoaded("bf");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
