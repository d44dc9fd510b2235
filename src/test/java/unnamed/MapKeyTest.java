package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import server.GameServer;
import server.Role;

/**
 * A map key's menu is looked up with "\u001c<key>": the first time the server answers
 * "cache <key>" and the world stores the menu as a setting; later it comes from the settings.
 */
public class MapKeyTest {

	@Test
	public void mapKeyMenusAreCached() throws Exception {
		final GameServer server = World.enter();
		Role role = World.role(server);
		// Key 1 has no stored menu yet, so its first press has to ask the server.
		assertEquals(null, MainScreen.getSetting("1"));
		Program.press('1');
		Login.received(server, "cache 1");
		MenuPanel2 menu = World.topWindow(3);
		assertTrue(MainScreen.getSetting("1").startsWith("<menu"));
		assertEquals('1', MainScreen.world.priority);
		// item 1: the status page, from the server's state of the role
		Program.press('1');
		Login.received(server, "me");
		MenuPanel2 page = World.topWindow(2);
		assertTrue(World.text(page), World.text(page).contains(role.x + "," + role.y));
		Program.press(-6);
		World.topWindow(3);
		Program.press(-7);
		Login.waitWindows(0);
		// the left soft key looks up the same key: now from the settings, not the server
		Program.press(-6);
		menu = World.topWindow(3);
		assertTrue(World.text(menu), World.text(menu).contains("\u72b6\u6001"));
		// Still one request: the second lookup was served from the stored setting, not from the
		// server.
		assertEquals(1, World.count(server, "cache 1"));
		Program.press(-7);
		Login.waitWindows(0);
		// the right soft key: the system menu, asked for once
		Program.press(-7);
		World.topWindow(3);
		// Key 0 had no setting either, so this lookup goes to the server once.
		Login.received(server, "cache 0");
		assertTrue(MainScreen.getSetting("0").startsWith("<menu"));
	}
}
