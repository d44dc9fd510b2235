package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import server.GameServer;

/** A server chosen from "borough" gets the log-in on a new connection; its answer arrives. */
public class LogInTest {

	@Test
	public void choosingAServerLogsIn() throws Exception {
		GameServer server = Login.server();
		Login.toCover();
		Login.BarWatch bar = new Login.BarWatch();
		Login.chooseServer();
		Login.received(server, "new");
		Login.received(server, "#chs");
		assertTrue(server.received.contains("#maps 60"));
		// The line after "new" is the version: this program's version, then ".1" and a 0x1D
		// separator.
		String version = server.received.get(server.received.indexOf("new") + 1);
		assertTrue(version, version.startsWith(MainScreen.instance.getVersion(null) + ".1\u001d"));
		// the role list came back: the login scene lists the (no) roles and the bar is gone
		Login.waitState(80);
		// Stops the watcher before its flag is read.
		bar.done = true;
		// the bar and the login text showed while the answer was awaited
		assertTrue(bar.seen);
		assertEquals(-1, MainScreen.loadState);
		assertEquals(1, ((Integer) Login.field(MainScreen.scene, "entryCount")).intValue());
		assertTrue(MainScreen.connection instanceof NetworkConnection);
	}
}
