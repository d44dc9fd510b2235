package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import server.GameServer;
import server.Role;

/**
 * A line typed in the chat input goes to the server and comes back into channel 1; the
 * numbered chat panel selects it, and commandFor gives the reply input to its speaker.
 */
public class ChatTest {

	@Test
	public void chatLinesComeBackToTheChannel() throws Exception {
		final GameServer server = World.enter();
		Role role = World.role(server);
		// personal menu (key 1), item 2: say something in channel 1
		Program.press('1');
		World.topWindow(3);
		Program.press('2');
		Login.type("\u5927\u5bb6\u597d");
		Login.received(server, "chat 1 a \u5927\u5bb6\u597d");
		Program.waitFor("the line in channel 1", 10000, new Program.Condition() {
			public boolean holds() {
				// slotCount[1] is the number of lines in channel 1.
				return MainScreen.world.slotCount != null && MainScreen.world.slotCount[1] == 1;
			}
		});
		// The first line's speaker is stored under "1 0" as name, tab, id.
		assertEquals(role.name + "\t" + role.id, MainScreen.world.hintMap.get("1 0"));
		// item 3: channel 1's panel; key 5 numbers its lines
		Program.press('1');
		World.topWindow(3);
		Program.press('3');
		MenuPanel2 chat = World.topWindow(5);
		assertEquals('1', chat.keyChar);
		assertTrue(World.text(chat), World.text(chat).contains("\u5927\u5bb6\u597d"));
		Program.press('5');
		assertTrue(MainScreen.world.numbered);
		// The reply input is addressed to the speaker's id and prefilled with the speaker's name.
		String reply = "<input(@)(64)(x:chat 1 " + role.id + " )>" + role.name + ":";
		assertEquals(reply, ChatScreen2.commandFor('1'));
		// OK on the selected line: a reply to its speaker
		Program.press(-6);
		Login.type("\u4f60\u597d");
		Login.received(server, "chat 1 " + role.id + " \u4f60\u597d");
		Program.waitFor("the reply in channel 1", 10000, new Program.Condition() {
			public boolean holds() {
				// The reply is the second line in channel 1.
				return MainScreen.world.slotCount[1] == 2;
			}
		});
	}
}
