package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import server.Account;
import server.GameServer;

/** The role list; create two roles, delete one, enter the world with the other. */
public class RoleTest {

	private static String[] entries() throws Exception {
		// The scene's list of slot texts, read by reflection.
		return (String[]) Login.field(MainScreen.scene, "entries");
	}

	/** On the "new role" slot: sex (cursor 1 = the second figure), then the name. */
	private static void create(String name) throws Exception {
		Program.press(-6);
		Login.waitState(60);
		Program.press(-6);
		Login.type(name);
		Login.waitState(80);
	}

	@Test
	public void createDeleteAndEnter() throws Exception {
		GameServer server = Login.server();
		Login.toCover();
		Login.chooseServer();
		Login.waitState(80);
		Account account = server.account(MainScreen.getSetting("usr"));
		create("\u7532\u4e00");
		// The create request is the last line the server got: nothing follows it.
		assertEquals("<create>95:\u7532\u4e00", server.received.get(server.received.size() - 1));
		// A slot's text starts with its number in brackets.
		assertEquals("[1]95:\u7532\u4e00", entries()[0]);
		// the new-role slot is now the second one
		Program.press(-2);
		create("\u4e59\u4e8c");
		assertEquals(2, account.roles.size());
		assertEquals("[2]95:\u4e59\u4e8c", entries()[1]);

		// delete the second: choose it, then the second choice
		Program.press(-2);
		Program.press(-6);
		Login.waitState(90);
		Program.press(-2);
		Program.press(-6);
		Login.received(server, "del 2");
		Login.waitState(80);
		assertEquals(1, account.roles.size());
		// The deleted slot becomes null, and the remaining slots keep their places.
		assertEquals(null, entries()[1]);

		// enter with the first
		Program.press(-6);
		Login.waitState(90);
		Program.press(-6);
		Login.received(server, "sel 1");
		Program.waitFor("the map scene", 5000, new Program.Condition() {
			public boolean holds() {
				return MainScreen.scene instanceof GameMap2;
			}
		});
		// the map named in the first record is asked for
		Login.received(server, "#map 60 " + account.roles.get(0).map);
		assertTrue(account.roles.get(0).name.equals("\u7532\u4e00"));
	}
}
