package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import server.GameServer;

/**
 * Walking into the NPC opens its menu from the server; its items bring a text input and
 * pages, and the answer to the input comes back in the next page.
 */
public class NpcTest {

	@Test
	public void talkingToTheNpc() throws Exception {
		final GameServer server = World.enter();
		// the NPC stands at (8,5), three cells right of the role
		for (int i = 0; i < 6 && MainScreen.world.panels.isEmpty(); i++) {
			Program.press(-4);
			World.settle();
		}
		MenuPanel2 menu = World.topWindow(3);
		Login.received(server, "o 1 1001");
		assertTrue(World.text(menu), World.text(menu).contains("\u901a\u62a5\u59d3\u540d"));
		// item 3 "tell your name": the server asks for it with an input
		Program.press('3');
		Login.received(server, "npc 1001 n");
		Login.type("\u5c0f\u660e");
		// The typed text reaches the server inside the "npc 1001 name" request.
		Login.received(server, "npc 1001 name \u5c0f\u660e");
		MenuPanel2 page = World.topWindow(2);
		assertTrue(World.text(page), World.text(page).contains("\u5c0f\u660e"));
		// closing the page goes back to the menu (its level is kept on MainScreen.sceneStack)
		Program.press(-6);
		World.topWindow(3);
		// item 1 "talk": the NPC knows the name now
		Program.press('1');
		Login.received(server, "npc 1001 a");
		page = World.topWindow(2);
		assertTrue(World.text(page), World.text(page).contains("\u5c0f\u660e\uff0c\u53c8\u89c1\u9762\u4e86"));
		Program.press(-6);
		World.topWindow(3);
		// leaving the menu frees the keys for walking
		Program.press(-7);
		// The exit key sends "?" before the menu closes.
		Login.received(server, "?");
		Login.waitWindows(0);
		assertFalse(MainScreen.ready);
	}
}
