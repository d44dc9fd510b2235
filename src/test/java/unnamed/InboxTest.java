package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

import server.Account;
import server.GameServer;
import server.InboxCommands;
import server.Role;

/**
 * The player writes to another from the friends list; a private message from another
 * player is kept in the record store "im"; with the inbox
 * started afresh (as after a restart) the letters read it back from the store; the user reads
 * it, replies (the reply reaches the server) and deletes the conversation.
 */
public class InboxTest {

	/** The conversations in the record store "im", as MessageInbox3 stores them. */
	static List<HistoryRecord> stored() throws Exception {
		List<HistoryRecord> list = new ArrayList<HistoryRecord>();
		// With true, the store is created when missing. It is closed in finally so the shared open
		// flag is released.
		RecordStore store = RecordStore.openRecordStore("im", true);
		try {
			// With no filter and no comparator, every record comes back, in no defined order.
			RecordEnumeration e = store.enumerateRecords(null, null, false);
			while (e.hasNextElement()) {
				int id = e.nextRecordId();
				HistoryRecord record = new HistoryRecord();
				record.load(store.getRecord(id), id);
				list.add(record);
			}
		} finally {
			store.closeRecordStore();
		}
		return list;
	}

	/** The stored conversation with this sender, or null. */
	static HistoryRecord stored(String name) throws Exception {
		// The first match by name; null when no conversation has that sender.
		for (HistoryRecord record : stored()) {
			if (record.name.equals(name)) {
				return record;
			}
		}
		return null;
	}

	/** The conversations the world's inbox holds in memory, as it has them while it writes the store. */
	@SuppressWarnings("unchecked")
	static List<HistoryRecord> held() throws Exception {
		// The inbox is read by reflection from the world's ChatScreen2 field.
		Field field = ChatScreen2.class.getDeclaredField("inbox");
		field.setAccessible(true);
		Object inbox = field.get(MainScreen.world);
		// No inbox yet means no conversations.
		if (inbox == null) {
			return new ArrayList<HistoryRecord>();
		}
		field = MessageInbox3.class.getDeclaredField("entries");
		field.setAccessible(true);
		// A copy, so the test walks a snapshot while the program's Vector may change.
		return new ArrayList<HistoryRecord>((Vector<HistoryRecord>) field.get(inbox));
	}

	/**
	 * Waits until the inbox holds what is asked, lets the frame that saved it end, then reads the
	 * store once: MicroEmulator shares one open flag among all who open a store, so the test
	 * reads it only while the program leaves it alone.
	 */
	static void waitStored(final String what, final int conversations, final String name, final int messages) throws Exception {
		Program.waitFor(what, 10000, new Program.Condition() {
			public boolean holds() throws Exception {
				List<HistoryRecord> held = held();
				for (HistoryRecord record : held) {
					if (record.name.equals(name)) {
						// Holds only when both the total of conversations and this sender's
						// message count match.
						return held.size() == conversations && record.entries.size() == messages;
					}
				}
				return false;
			}
		});
		Program.frames(3);
		assertEquals(what, conversations, stored().size());
		assertEquals(what, messages, stored(name).entries.size());
	}

	/** Opens a line of the inbox list by its number key (1 is the friends list), then a submenu item. */
	static void chooseInList(char line, int submenuItem) throws Exception {
		final MenuPanel2 list = World.topWindow(3);
		Program.press(line);
		Program.waitFor("the submenu", 5000, new Program.Condition() {
			public boolean holds() {
				return list.submenu != null;
			}
		});
		// At most 10 presses down; the assert then catches a menu that stopped short.
		for (int i = 0; i < 10 && list.submenu.selected < submenuItem; i++) {
			Program.press(-2);
		}
		assertEquals(submenuItem, list.submenu.selected);
		Program.press(-6);
	}

	@Test
	public void aMessageIsKeptReadAnsweredAndDeleted() throws Exception {
		final GameServer server = World.enter();
		Role me = World.role(server);
		final Role other = InboxCommands.roleNamed(server, "\u674e\u56db");
		// nextRole++ gives a fresh role id. The account is added under the server's lock.
		final Role zhang = new Role(server.nextRole++, "\u5f20\u4e09", "91");
		synchronized (server) {
			Account account = new Account("zhang", "zhang");
			account.roles.add(zhang);
			server.accounts.put(account.user, account);
		}
		// the player writes first, to 张三 from the friends list (the personal menu's last item)
		Program.press('1');
		World.topWindow(3);
		Program.press('5');
		Login.received(server, "cache xy_flist");
		String friends = World.text(World.topWindow(3));
		assertTrue(friends, friends.contains(other.name) && !friends.contains(me.name));
		// The key is the char just before ".name" in the list text, which is that line's number.
		Program.press(friends.charAt(friends.indexOf("." + zhang.name) - 1));
		Login.type("\u5728\u5417");
		Login.received(server, "im \u5f20\u4e09 say \u5728\u5417");
		// two other players write; the server hands their messages over at once
		InboxCommands.send(server, other, me, "\u660e\u5929\u89c1");
		InboxCommands.send(server, zhang, me, "\u4f60\u597d");
		waitStored("the messages stored", 2, zhang.name, 1);
		HistoryRecord kept = stored(other.name);
		// count is 1 here and drops to 0 once the conversation is read, below.
		assertEquals(1, kept.count);
		assertEquals("\u660e\u5929\u89c1", ((String[]) kept.entries.elementAt(0))[1]);
		// The server's inbox for the player is empty once the messages were handed over.
		assertTrue(me.inbox.isEmpty());
		// a new world, as the program makes it at start (MainScreen.run): its inbox has only the store
		ChatScreen2 world = new ChatScreen2();
		world.loggedIn = true;
		MainScreen.world = world;
		// the postmaster's item 2: the letters, one line a sender, numbered after the friends list
		RegionMapTest.postmaster();
		Program.press('2');
		Login.received(server, "imget");
		MenuPanel2 letters = World.topWindow(3);
		String list = World.text(letters);
		// Three lines past the fixed items: the friends list and the two senders.
		assertEquals(list, 3, letters.items.size() - letters.fixedCount);
		assertTrue(list, list.contains(other.name));
		final char line = list.charAt(list.indexOf(". " + zhang.name) - 1);
		// read 张三's conversation ("look"), then answer it
		chooseInList(line, 0);
		MenuPanel2 talk = World.topWindow(7);
		assertTrue(World.text(talk), World.text(talk).contains("\u4f60\u597d"));
		Program.press(-6);
		Login.type("\u597d\u7684");
		Login.received(server, "im \u5f20\u4e09 say \u597d\u7684");
		synchronized (server) {
			assertEquals(2, zhang.inbox.size());
			// Each server entry ends in ")>" and the text. The first is the player's opening
			// message, the second the reply.
			assertTrue(zhang.inbox.get(0), zhang.inbox.get(0).endsWith(")>\u5728\u5417"));
			assertTrue(zhang.inbox.get(1), zhang.inbox.get(1).endsWith(")>\u597d\u7684"));
		}
		// the store has that conversation read, with the reply
		waitStored("the reply stored", 2, zhang.name, 2);
		assertEquals(0, stored(zhang.name).count);
		assertEquals(1, stored(other.name).count);
		// back to the list, and delete that conversation (submenu item 6); the other one stays
		World.topWindow(7);
		Program.press(-7);
		chooseInList(line, 5);
		waitStored("the conversation deleted", 1, other.name, 1);
		// "delete all" (submenu item 5) asks first; its page is below the NPC menu's level
		chooseInList('2', 4);
		MenuPanel2 sure = World.topWindow(2);
		assertTrue(World.text(sure), World.text(sure).contains("\u5168\u90e8"));
		Program.press(-6);
		Program.waitFor("the inbox emptied", 10000, new Program.Condition() {
			public boolean holds() throws Exception {
				return held().isEmpty();
			}
		});
		Program.frames(3);
		assertTrue(stored().isEmpty());
		assertTrue(MainScreen.world.panels.isEmpty());

		// 22 conversations are kept; after a restart a 23rd sender's takes the place of the oldest
		final Role[] senders = new Role[23];
		for (int i = 0; i < senders.length; i++) {
			// Names r0 to r22.
			senders[i] = new Role(server.nextRole++, "r" + i, "91");
		}
		for (int i = 0; i < 22; i++) {
			InboxCommands.send(server, senders[i], me, "hi");
		}
		waitStored("22 conversations stored", 22, senders[21].name, 1);
		// The restart leaves the 22 in the store only. The 23rd sender's arrival must drop r0 and
		// land last, at index 21.
		world = new ChatScreen2();
		world.loggedIn = true;
		MainScreen.world = world;
		InboxCommands.send(server, senders[22], me, "hi");
		Program.waitFor("the newest conversation kept", 10000, new Program.Condition() {
			public boolean holds() throws Exception {
				List<HistoryRecord> held = held();
				return held.size() == 22 && held.get(21).name.equals(senders[22].name);
			}
		});
		for (HistoryRecord record : held()) {
			assertTrue(!record.name.equals(senders[0].name));
		}
	}
}
