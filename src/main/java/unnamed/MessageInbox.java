/*
 * Keeps a private-message inbox made of per-sender threads, each thread stored as one record in
 * the "im" record store and all of them held in memory in the threads vector. The constructor
 * loads every record. Incoming message strings go through handleCommand, which either hands them
 * to parseMessage or drives the inbox menu, the thread view and reply input. The state byte
 * selects which screen is refreshed when new data arrives. Changes are written back through
 * saveThread or removed through deleteThread.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

import calrarel.CalraRel;

public final class MessageInbox implements Drawable {
	/**
	 * Screen the inbox is on: 0 closed, 1 menu shown, 2 a thread is shown, 3 waiting for reply
	 * text; parseMessage also rebuilds the menu in delete form when it is 4.
	 */
	public byte state;
	public String lastSender;
	/**
	 * Highest message id seen, taken from loaded threads and raised by each parsed message.
	 */
	public long maxId;
	/**
	 * Lowest id, kept at or below 0; replies written here are given ids below it, so their ids are
	 * negative and never clash with positive server ids.
	 */
	private long minId;
	private Vector threads;
	/**
	 * Text item that shows the open thread; created by the "look" action and updated when replies
	 * or new messages for that sender arrive.
	 */
	public UiItem chatItem;
	/**
	 * When set, backing out of the reply prompt closes the inbox instead of reopening the menu.
	 */
	public boolean keepOpen;	
	/**
	 * Total unread messages; buildMenu recomputes it from the thread counts, and the view and
	 * delete paths subtract a thread's count.
	 */
	public int unreadCount;
	public UiItem menuItem;

	/**
	 * Thread opened by "look"; the "<im " reply path and parseMessage read it, so they assume a
	 * thread was opened first.
	 */
	private MessageThread currentThread;
	
	static {
		CalraRel.classLoaded("ad");
	}
	
	public MessageInbox() {
		loadRecords();
	}
	
	/**
	 * Returns false, closing the inbox, when there are no threads; otherwise replaces any previous
	 * menu item with a new one sized to the screen minus margins.
	 */
	public boolean showInbox() {
		if(chatItem != null) {
			Main.game.chatItems.removeElement(chatItem);
			chatItem = null;
		}
		
		Main.game.chatItems.removeElement(Main.game.inputItem);
		
		String str = buildMenu(false);
		
		if(str == null) {
			Main.messages.addElement("<smg>{@22}目前您没有收到任何交友消息。");
			state = 0;
			Main.game.mode = 0;
			return false;
		}
		
		state = 1;

		if(menuItem != null) {
			Main.game.chatItems.removeElement(menuItem);
		}
		
		menuItem = Main.game.addItem(str, true);
		menuItem.left = 5;
		menuItem.top = 5;
		menuItem.width = Main.screenWidth - 10;
		menuItem.bottom = Main.screenHeight - 25;
		menuItem.bgColor = -1;
		menuItem.scrollFlag = 2;
		
		return true;
	}
	
	/**
	 * Returns 1 when the string was one of the inbox commands and 0 when it was not, so callers
	 * can try other handlers.
	 */
	public byte handleCommand(String str) {
		if(str.startsWith("<imshow")) {
			Main.game.mode = 2;
			
			if(!showInbox()) {
				Main.game.mode = 0;
			}
			
			Main.loadProgress = -1;
			Main.messages.addElement("<msg>游戏中按两下#键也可进入私聊记录.");

		} else if(str.startsWith("<imold")) {
			return parseMessage(str, false);
			
		} else if(str.startsWith("<imAcc ")) {
			// The user name runs from index 7 to this space, and the action word comes right after
			// it.
			int sep = str.indexOf(" ", 7);
			
			if(sep < 0) {
				state = 0;
				Main.game.mode = 0;
				return 1;
			}
			
			if(str.startsWith("look", sep + 1)) { // 查看消息
				chatItem = new UiItem(7);				
				chatItem.bgColor = -1;
				state = 2;
				String user = str.substring(7, sep);
				
				StringBuffer buf = new StringBuffer("<qmsg(x:\u001b<imMsg " + user + ")(c:[1]回复|[0]返回)>");
				
				for(int i = 0; i < threads.size(); ++i) {
					MessageThread thread = (MessageThread)threads.elementAt(i);
					
					if(!user.equals(thread.name)) {
						continue;
					}
					
					// Opening a thread reads all its messages, so its unread count comes off the
					// total.
					unreadCount -= thread.count;
					
					for(int j = 0; j < thread.rows.size(); ++j) {
						String[] row = (String[])thread.rows.elementAt(j);	
						buf.append(row[1]);
						buf.append("\u001a");
						
						if("1".equals(row[2])) {
							row[2] = "0";
						}
					}
					
					// The read flags are changed in memory for every row, but the record is
					// rewritten only when the thread had unread messages.
					if(thread.count > 0) {
						thread.count = 0;
						saveThread(thread);
					}
					
					currentThread = thread;
					
					break;
				}
				
				String msg = buf.toString();
	
				Main.game.updateText(chatItem, msg, true);

				return 1;
				
			} else if(str.startsWith("info", sep + 1)) {// 用户信息
				Main.queueMessage("~" + str.substring(1));

			} else if(str.startsWith("photo", sep + 1)) {// 用户相册
				Main.queueMessage("~" + str.substring(1));

			} else if(str.startsWith("fnd", sep + 1)) {// 加为好友
				Main.queueMessage("~" + str.substring(1));
				
			} else if(str.startsWith("dsel", sep + 1)) {// 删一条
				// Here the name is taken up to the last space, which is the space before the
				// action word.
				String usr = str.substring(7, str.lastIndexOf(' '));
				
				for(int i = 0; i < threads.size(); ++i) {
					MessageThread thread = (MessageThread)threads.elementAt(i);
					
					if(!usr.equals(thread.name)) {
						continue;
					}
	
					unreadCount -= thread.count;
					deleteThread(thread);
					threads.removeElement(thread);
					showInbox();

					return 1;
				}

			} else if(str.startsWith("dall", sep + 1)) {// 删除全部
				Main.messages.addElement("<pmg(x:\u001b<imSure)(g:X)(c:[1]确定|[0]取消)>你确实要删除\u001b1全部\u001ba的信息吗？");
				
			} else if(str.startsWith("flist", sep + 1)) {// 好友列表
				state = 0;
				Main.queueMessage("\u001cxy_flist");
			}			
			
		} else if(str.startsWith("<imSure")) {
			// Index 7 is the first character after "<imSure", and '1' confirms the delete-all
			// prompt.
			if(str.charAt(7) == '1') {
				deleteThread(null);
				this.threads.removeAllElements();
				Main.game.mode = 1;
				state = 0;
				unreadCount = 0;
				
			} else {
				showInbox();
			}
			
		} else if(str.startsWith("<imDel ")) {
			// A trailing '?' or '0' means no thread was picked, so the normal menu comes back.
			if(str.charAt(str.length() - 1) == '?' || str.charAt(str.length() - 1) == '0') {
				showInbox();
				
			} else {
				String usr = str.substring(7, str.lastIndexOf(' '));
				
				for(int i = 0; i < threads.size(); ++i) {
					MessageThread thread = (MessageThread)threads.elementAt(i);
					
					if(!usr.equals(thread.name)) {
						continue;
					}
	
					unreadCount -= thread.count;
					deleteThread(thread);
					threads.removeElement(thread);
						
					if(threads.size() > 0) {
						Main.messages.addElement(buildMenu(true));
					} else {
						Main.game.mode = 1;

						Main.messages.addElement("<pmg(g:X)>您已经删除了全部的消息。");
					}

					break;
				}
			}

		} else if(str.startsWith("<imMsg ")) {
			// The final character carries the choice; '0' backs out, anything else opens the reply
			// prompt for the user between index 7 and that character.
			if(str.charAt(str.length() - 1) == '0') {
				 if(keepOpen) {
					 state = 0;
				 } else {
					 showInbox(); // Return to inbox
				 }
				
			} else {
				String user = str.substring(7, str.length() - 1);
				String str1 = "<input(@)(64)(x:\u001b<im " + user + " say )>你要说什么？(空输入返回)";
				Main.messages.addElement(str1);
				state = 3;
			}
			
		} else if(str.startsWith("<im ")) {
			int sep = str.indexOf(" say ");
			
			if(sep > 0) {
				// True only when text follows " say "; for "<im bob say hi" sep is 7 and the
				// length is 14, so 7 < 9 sends, while "<im bob say " gives 7 < 7 and is treated as
				// empty.
				if(sep < str.length() - 5) {
					Main.pendingMessages.addElement(str.substring(1));
					
					// Each reply takes the next negative id, for example 0 then -1 then -2.
					minId--;
					
					String row[] = new String[3];
					row[0] = "" + minId;
					row[1] = "你回复道：" + str.substring(sep + 5);
					row[2] = "0";
					currentThread.rows.addElement(row);
					this.saveThread(currentThread);
					
					Main.game.updateText(chatItem, "<msg>" + row[1], true);
					
				} else { // 空消息不发
					if(this.chatItem == null) {
						return 1;
					}

					if(!Main.game.chatItems.contains(chatItem)) {
						Main.game.chatItems.addElement(chatItem);
					}
				}
				
				state = 2;
			}
			
		} else {
			return 0;
		}
		
		return 1;
	}
	
	public byte parseMessage(String msg, boolean sent) {
		String row[] = new String[7];
		
		int sep = msg.indexOf("(im:");
		int next = msg.indexOf("\u001d", sep);
		
		row[1] = msg.substring(sep + 4, next);

		sep = next + 1;
		next = msg.indexOf("\u001d", sep);
		row[2] = msg.substring(sep, next);
		
		sep = next + 1;
		next = msg.indexOf("\u001d", sep);
		row[3] = msg.substring(sep, next);

		sep = next + 1;
		next = msg.indexOf(")", sep);
		row[4] = msg.substring(sep, next);
		
		sep = msg.indexOf(">", next + 1);
		row[5] = msg.substring(sep + 1);
		
		boolean showQMsg = state == 2 && row[2].equals(currentThread.name); // 新消息在聊天窗口显示
		// A message counts as unread unless its sender's thread is already open, or the message
		// was sent by this user.
		row[6] = showQMsg  ? "0" : "1";
		
		if(sent) {
			showQMsg = false;
			row[6] = "0";	
		}
		
		// A null thread means the id was already stored, so nothing is saved.
		MessageThread thread = addMessage(row);
		
		// Sorting runs before the save, so the new message's thread may be moved or dropped from
		// the list.
		sortAndTrim(threads);
		
		if(thread != null) {
			saveThread(thread);
		}
		
		if(state == 1) { // 更新菜单
			showInbox();
			
		} else if(state == 4) { // 更新菜单
			if(menuItem != null)  {
				Main.game.chatItems.removeElement(menuItem);
				
			}
			
			menuItem = Main.game.addItem(buildMenu(true), true);
			
		} else if(showQMsg) {
			Main.game.updateText(chatItem, "<qmsg>" + row[5], true);
		}
		
		return 1;
	}
	
	/**
	 * Rebuilds unreadCount from scratch and clears currentThread, so any thread view must be
	 * reopened afterwards; returns null when there are no threads.
	 */
	public String buildMenu(boolean del) {
		if(threads.size() == 0) {
			return null;
		}
		
		currentThread = null;
		unreadCount = 0;
		
		StringBuffer buf = new StringBuffer();
		
		if(del) {
			buf.append("<menu(x:\u001b<imDel )(g:X)(c:[ 1]删除|[ 0]返回)>要删除哪些？");
		} else {
			buf.append("<menu(x:\u001b<imAcc )(g:X)(c:[ look]查看消息|[ info]交友信息|[ photo]\u001b3交友相册|[ fnd]加为好友|[ dall]全部删除|[ dsel]选择删除)>{p}私聊记录|[ flist]{f}好友列表");
		}
		
		for(int i = 0; i < threads.size(); ++i) {
			MessageThread thread = (MessageThread)threads.elementAt(i);
			
			unreadCount += thread.count;
			
			buf.append("|[");
			buf.append(thread.name);
			buf.append("]");
			
			// 是否有未读消息
			if(thread.count > 0) {
				buf.append("{nb} ");
				// Since threads are walked in list order, the last thread with unread messages is
				// the one left here.
				lastSender = thread.name;
			} else {
				buf.append("{b} ");
			}
			
			buf.append(thread.label);
			buf.append("[");
			buf.append(thread.note);
			buf.append("](");
			buf.append(thread.rows.size());
			buf.append(")");
			
			buf.append("\u0018z");
		}
		
		return buf.toString();
	}
	
	// Loads the stored message threads and the highest / lowest message ids
	private void loadRecords() {
		RecordStore rs = null;
		RecordEnumeration re = null;
		threads = new Vector();
		
		try {
			// Open the message record store.
			rs = CalraRel.openRecordStore("im", true, "ad");
			re = rs.enumerateRecords(null, null, false);
			
			// Read every record into a thread
			while (re.hasNextElement()) {
				int index = re.nextRecordId();
				byte[] data = rs.getRecord(index);
				
				MessageThread thread = new MessageThread();
				thread.parse(data, index);
				
				if(maxId < thread.maxValue) {
					maxId = thread.maxValue;
				}
				
				// minId starts at 0, so only negative minimum values lower it.
				if(minId > thread.minValue) {
					minId = thread.minValue;
				}
				
				threads.addElement(thread);
			}
		} catch (Exception e) {
			e.printStackTrace();
			
		} finally {
			if (rs != null) {
				try {
					rs.closeRecordStore();
				} catch (Exception ignored) {}
			}
			
			if (re != null) {
				try {
					re.destroy();
				} catch (Exception ignored) {}
			}
		}
	}
	
	/**
	 * A thread that was loaded or saved before (parsed) overwrites its record by index; a new
	 * thread gets a fresh record and keeps its id. A null thread rewrites the whole store from the
	 * threads vector. Returns false if any store call throws.
	 */
	private boolean saveThread(MessageThread thread) {
		RecordStore rs = null;

		try {
			if(thread != null) {
				rs = CalraRel.openRecordStore("im", true, "ad");
				
				// Only a warning below 2048 free bytes; the save still goes ahead.
				if(rs.getSizeAvailable() < 2048) {
					Main.messages.addElement("<pmg(g:X)>您的存储空间太小，请马上删除无用信息，否则将丢失最新发送给您的信息");
				}
				
				byte[] data = thread.toBytes();
				
				if(thread.parsed) {
					rs.setRecord(thread.index, data, 0, data.length);
				} else {
					thread.index = rs.addRecord(data, 0, data.length);
				}
				
				thread.parsed = true;
				
			} else { // Save all
				CalraRel.deleteRecordStore("im", "ad");
				rs = CalraRel.openRecordStore("im", true, "ad");
				
				for(int i = 0; i < threads.size(); ++i){
					thread = (MessageThread)threads.elementAt(i);
					
					byte[] data = thread.toBytes();
					
					thread.index = rs.addRecord(data, 0, data.length);
				}

			}
		 
		} catch (Exception e) {
			e.printStackTrace();
			
			if(e instanceof RecordStoreFullException) {
				Main.messages.addElement("<pmg(g:X)>手机存储已满。请删除您的部分记录，以便空出空间。");
			}

			return false;
	 
		} finally {
			if (rs != null) {
				try {
					rs.closeRecordStore();
				} catch (Exception ignored) {}
			}
		}
		
		return true;

	}
	
	/**
	 * A null thread deletes the whole store; a thread never saved has no record, so nothing is
	 * removed for it.
	 */
	private static boolean deleteThread(MessageThread thread) {
		Main.game.selectedItem = null;
		
		RecordStore rs = null;
		
		try {
			if(thread == null) {
				CalraRel.deleteRecordStore("im", "ad");
				
			} else if(thread.parsed) {
				rs = CalraRel.openRecordStore("im", true, "ad");
				rs.deleteRecord(thread.index);
			}
		 
		} catch (Exception e) {
			e.printStackTrace();
			return false;
	 
		} finally {
			if (rs != null) {
				try {
					rs.closeRecordStore();
				} catch (Exception ignored) {}
			}
		}
		
		return true;
	}
	
	/**
	 * Selection sort in ascending order of maxValue, so the thread with the newest message ends up
	 * last.
	 */
	private static void sortAndTrim(Vector threads) {
		// Sort by the max value
		
		for(int i = 0; i < threads.size(); ++i){
			int maxIdx = i;
			MessageThread max = (MessageThread)threads.elementAt(i);
			
			for(int j = i + 1; j < threads.size(); ++j) {
				MessageThread tmp = (MessageThread)threads.elementAt(j);
				
				if(tmp.maxValue < max.maxValue) {
					max = tmp;
					maxIdx = j;
				}
			}
			
			if(maxIdx != i) {
				MessageThread tmp = (MessageThread)threads.elementAt(i);
				threads.setElementAt(max, i);
				threads.setElementAt(tmp, maxIdx);
			}
		}
		
		// Keep at most 22 threads, dropping the oldest
		while(threads.size() > 22) {
			threads.removeElementAt(0);
		}
	}
	
	private MessageThread addMessage(String[] row) {
		if(threads == null) {
			threads = new Vector();
		}
		
		long svrId = Long.parseLong(row[1]);
		
		if(svrId > maxId) {
			maxId = svrId;
		}
		
		// Only negative ids can lower minId, which keeps it at or below 0.
		if(svrId < 0 && minId > svrId) {
			minId = svrId;
		}
		
		for(int i = 0; i < threads.size(); ++i){
			MessageThread thread = (MessageThread)threads.elementAt(i);
			
			boolean match = false;
			boolean dup = false;
			
			if(row[2].equals(thread.name)) {
				match = true;
				
				for(int j = 0; j < thread.rows.size(); ++j) {
					String[] old = (String[])thread.rows.elementAt(j);
					
					// Stored rows hold the id in slot 0, the text in slot 1 and the unread flag in
					// slot 2, so a repeated id is recognised and skipped.
					if(row[1].equals(old[0])) {
						dup = true;
						break;
					}
				}
			}
			
			if(!match) {
				continue;
			}
			
			if(dup) { // The message already exists
				return null;
			}
			
			String[] entry = new String[3];
			entry[0] = row[1];
			entry[1] = row[5];
			entry[2] = row[6];
			thread.rows.addElement(entry);
			
			if(svrId > thread.maxValue) {
				thread.maxValue = svrId;
			}

			if("1".equals(row[6])) {
				thread.count++;
				unreadCount++;
			}
			
			return thread;
		}
		
		// Create a new thread
		MessageThread thread = new MessageThread();
		
		thread.name = row[2];
		thread.rows = new Vector();
		thread.label = row[3];
		thread.note = row[4];
		thread.maxValue = svrId;
		
		String[] entry = new String[3];
		entry[0] = row[1];
		entry[1] = row[5];
		entry[2] = row[6];
		thread.rows.addElement(entry);
		
		threads.addElement(thread);
		
		if("1".equals(row[6])) {
			thread.count++;
			unreadCount++;
		}
		
		return thread;
	}
	
	/**
	 * Drawing and key handling do no work here; the two lookup methods always return 0.
	 */
	public void draw(Graphics g) {
		return;
	}

	public int keyToIndex(int keyCode) {
		return 0;
	}
	
	public byte selectCode(Vector vector) {
		return 0;
	}

	public static void staticClinitSuperClone() {
		CalraRel.classLoaded("ad");
	}

	public static void staticSuperCleaningRoutine() {}

}
