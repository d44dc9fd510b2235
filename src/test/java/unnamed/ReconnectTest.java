package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import server.GameServer;
import server.Role;

/**
 * With no answer the client shows its retry text and sends the log-in again on a new
 * connection, giving up after 5 retries; with the server stopped it retries the same way, and
 * once the server is started again the log-in goes through. A log-in again from the map brings
 * the role list back, and the role enters once more.
 */
public class ReconnectTest {

	/** Notes whether the retry text showed (loginProgress above 133 under the bar). */
	static final class RetryWatch extends Thread {
		/**
		 * Written by this thread and read by the test thread.
		 */
		volatile boolean seen;

		RetryWatch() {
			setDaemon(true);
			start();
		}

		public void run() {
			while (!seen) {
				seen = MainScreen.loadState > 0 && MainScreen.loginProgress > 133;
				try {
					// Polled every millisecond, faster than waitFor, since the retry text may show
					// only briefly.
					Thread.sleep(1);
				} catch (InterruptedException e) {
					return;
				}
			}
		}
	}

	private static int logins(GameServer server) {
		synchronized (server) {
			int n = 0;
			for (String line : server.received) {
				if (GameServer.keyOf(line).equals("login")) {
					n++;
				}
			}
			return n;
		}
	}

	@Test
	public void retriesFiveTimesThenGivesUpAndLogsInOnceTheServerIsBack() throws Exception {
		final GameServer server = Login.server();
		// The server accepts connections but never answers, so every log-in times out.
		server.silent = true;
		Login.toCover();
		RetryWatch retry = new RetryWatch();
		Login.chooseServer();
		Program.waitFor("the client to give up", 30000, new Program.Condition() {
			public boolean holds() {
				// No connection and loadState -1 together mean the client gave up.
				return MainScreen.connection == null && MainScreen.loadState == -1;
			}
		});
		assertTrue(retry.seen);
		// the first log-in and 5 more, each on a new connection
		assertEquals(6, logins(server));
		assertEquals(6, server.accepted);
		// the page that says no connection could be made
		Login.waitWindows(1);
		// 200 more frames with the count unchanged show that no retry follows the giving-up.
		Program.frames(200);
		assertEquals(6, logins(server));

		// now the server is down: the client retries on its own until it is back
		Program.press(-6);
		Login.waitWindows(0);
		server.stop();
		// Once started again it answers, so the log-in can go through.
		server.silent = false;
		retry = new RetryWatch();
		Login.chooseServer();
		final RetryWatch again = retry;
		Program.waitFor("the retry text", 10000, new Program.Condition() {
			public boolean holds() {
				return again.seen;
			}
		});
		// A stopped server records nothing, so the count stays at 6 while the client retries.
		assertEquals(6, logins(server));
		server.start();
		// 80 is the role list's state, reached once the log-in goes through.
		Login.waitState(80);
		// Exactly one more log-in after the restart.
		assertEquals(7, logins(server));
		assertEquals(-1, MainScreen.loadState);

		// a role on the map, the server stopped: a key's request retries its log-in
		Program.press(-6);
		Login.waitState(60);
		Program.press(-6);
		Login.type("\u738b\u4e94");
		Login.waitState(80);
		Program.press(-6);
		Login.waitState(90);
		Program.press(-6);
		Program.waitFor("the map", 15000, new Program.Condition() {
			public boolean holds() throws Exception {
				return MainScreen.scene instanceof GameMap2 && World.walker() != null && MainScreen.loadState < 0;
			}
		});
		server.stop();
		// The key's request fails on the stopped server, and that failure starts a log-in.
		Program.press('1');
		Program.waitFor("a log-in again", 10000, new Program.Condition() {
			public boolean holds() {
				return MainScreen.loginProgress > 133;
			}
		});
		// with the server back the role list comes and the log-ins stop; the role enters again
		final int before = logins(server);
		server.start();
		Login.waitState(80);
		final int after = logins(server);
		assertTrue(after > before);
		Program.frames(300);
		// 300 frames without a new log-in show the retries stopped once the role list came.
		assertEquals(after, logins(server));
		Program.press(-6);
		Program.press(-6);
		Program.waitFor("the map again", 15000, new Program.Condition() {
			public boolean holds() throws Exception {
				return MainScreen.scene instanceof GameMap2 && World.walker() != null && MainScreen.loadState < 0;
			}
		});
		Program.press('1');
		World.topWindow(3);
		Program.press('1');
		World.topWindow(2);
		Program.press(-6);
		World.topWindow(3);
		Program.press(-7);
		Login.waitWindows(0);
		final Role role = server.account(MainScreen.getSetting("usr")).roles.get(0);
		// Read before the step, so the wait below needs a real move.
		final int y = role.y;
		// down, away from the door: a press may take more than one step
		Program.press(-2);
		World.settle();
		Program.waitFor("the server to follow a step", 5000, new Program.Condition() {
			public boolean holds() throws Exception {
				synchronized (server) {
					// Both server and client must have moved, so the request went over the new
					// connection.
					return role.y > y && role.y == World.walker().tileY;
				}
			}
		});
		// Walking needed no further log-in.
		assertEquals(after, logins(server));
	}
}
