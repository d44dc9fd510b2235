package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import server.Account;
import server.GameServer;

/**
 * A first log-in without an account makes a new one, which the client stores; an account
 * and password typed in at the cover are stored as "usr"/"pwd" and sent at the next log-in.
 */
public class AccountTest {

	@Test
	public void newAccountThenTypedAccount() throws Exception {
		GameServer server = Login.server();
		Login.toCover();
		Login.chooseServer();
		Login.waitState(80);
		// "new" made an account whose user name and password the client now keeps
		Account made = server.account(MainScreen.getSetting("usr"));
		assertTrue(made != null && made.user.startsWith("\u001f"));
		assertEquals(made.password, MainScreen.getSetting("pwd"));
		assertEquals("new", made.logins.get(0));

		// back to the cover, entry 1: account and password
		Program.press(-7);
		Login.waitState(0);
		Login.coverEntry(1);
		Login.type("alice");
		Login.type("secret");
		Program.waitFor("the stored account", 5000, new Program.Condition() {
			public boolean holds() {
				return "alice".equals(MainScreen.getSetting("usr"));
			}
		});
		assertEquals("secret", MainScreen.getSetting("pwd"));
		// the server menu follows; its first server gets the typed account
		Login.waitWindows(1);
		Program.press('1');
		Login.received(server, "alice\u001fsecret\u001eds");
		// The same state the first log-in reached.
		Login.waitState(80);
	}
}
