package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.Test;

import server.GameServer;

/**
 * Job 21: with no answer the client shows its retry text and sends the log-in again on a new
 * connection, giving up after 5 retries; with the server stopped it retries the same way, and
 * once the server is started again the log-in goes through.
 */
public class ReconnectTest {

	/** Notes whether the retry text showed (loginProgress above 133 under the bar). */
	static final class RetryWatch extends Thread {
		volatile boolean seen;

		RetryWatch() {
			setDaemon(true);
			start();
		}

		public void run() {
			while (!seen) {
				seen = MainScreen.loadState > 0 && MainScreen.loginProgress > 133;
				try {
					Thread.sleep(1);
				} catch (InterruptedException e) {
					return;
				}
			}
		}
	}

	private static int logins(GameServer server) {
		synchronized (server) {
			return Collections.frequency(server.received, "new");
		}
	}

	@Test
	public void retriesFiveTimesThenGivesUpAndLogsInOnceTheServerIsBack() throws Exception {
		final GameServer server = Login.server();
		server.silent = true;
		Login.toCover();
		RetryWatch retry = new RetryWatch();
		Login.chooseServer();
		Program.waitFor("the client to give up", 30000, new Program.Condition() {
			public boolean holds() {
				return MainScreen.connection == null && MainScreen.loadState == -1;
			}
		});
		assertTrue(retry.seen);
		// the first log-in and 5 more, each on a new connection
		assertEquals(6, logins(server));
		assertEquals(6, server.accepted);
		// the page that says no connection could be made
		Login.waitWindows(1);
		Program.frames(200);
		assertEquals(6, logins(server));

		// now the server is down: the client retries on its own until it is back
		Program.press(-6);
		Login.waitWindows(0);
		server.stop();
		server.silent = false;
		retry = new RetryWatch();
		Login.chooseServer();
		final RetryWatch again = retry;
		Program.waitFor("the retry text", 10000, new Program.Condition() {
			public boolean holds() {
				return again.seen;
			}
		});
		assertEquals(6, logins(server));
		server.start();
		Login.waitState(80);
		assertEquals(7, logins(server));
		assertEquals(-1, MainScreen.loadState);
	}
}
