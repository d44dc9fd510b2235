package unnamed;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import server.GameServer;

/** Steps of the log-in that several tests take, done as the user does them. */
final class Login {
	private Login() {
	}

	/** The stand-in game server on the port "newproxy" names, quiet. */
	static GameServer server() throws Exception {
		// The server is started before it is returned, so the client can connect at once.
		GameServer server = new GameServer(GameServer.PORT);
		server.start();
		return server;
	}

	/** Starts the program and accepts the rules page, so the cover shows. */
	static void toCover() throws Exception {
		Program.start();
		// the first-run network test has its own test; here it counts as done
		MainScreen.putSetting("ua_finish", "1");
		CoverMenuTest.toCover();
	}

	/** From the cover: entry (0 play, 1 account), then OK on the settings info page. */
	static void coverEntry(int entry) throws Exception {
		// Each -2 moves one entry down from entry 0.
		for (int i = 0; i < entry; i++) {
			Program.press(-2);
		}
		Program.press(-6);
		waitWindows(1);
		Program.press(-6);
	}

	/** The cover's entry 0 leads to the server menu ("borough"); its first server is taken. */
	static void chooseServer() throws Exception {
		coverEntry(0);
		waitWindows(1);
		Program.press('1');
		// Either sign may come first: a connection object, or login progress above zero.
		Program.waitFor("a connection", 5000, new Program.Condition() {
			public boolean holds() {
				return MainScreen.connection != null || MainScreen.loginProgress > 0;
			}
		});
	}

	/** Notes, every millisecond, whether a connection was open while the bar and text showed. */
	static final class BarWatch extends Thread {
		/**
		 * Both flags are volatile because they cross threads: this thread sets seen, the test sets
		 * done.
		 */
		volatile boolean seen;
		volatile boolean done;

		BarWatch() {
			// A daemon thread, so a test that fails before setting done does not keep the JVM
			// alive.
			setDaemon(true);
			start();
		}

		public void run() {
			while (!done) {
				// All three must hold at once: a connection, the bar (loadState above 0) and the
				// login text (loginProgress above 0).
				if (MainScreen.connection != null && MainScreen.loadState > 0 && MainScreen.loginProgress > 0) {
					seen = true;
				}
				try {
					Thread.sleep(1);
				} catch (InterruptedException e) {
					return;
				}
			}
		}
	}

	static void waitWindows(final int n) throws Exception {
		Program.waitFor(n + " windows", 5000, new Program.Condition() {
			public boolean holds() {
				return MainScreen.world.panels.size() == n;
			}
		});
	}

	/** Waits for the input screen, types the text and presses its OK command. */
	static void type(String text) throws Exception {
		Program.waitFor("the input screen", 5000, new Program.Condition() {
			public boolean holds() {
				return MainScreen.currentDisplayable instanceof Form;
			}
		});
		Displayable shown = MainScreen.currentDisplayable;
		((TextField) ((Form) shown).get(0)).setString(text);
		// The listener is reached by reflection on Displayable's declared methods and called as if
		// the user chose the command.
		Method commands = Displayable.class.getDeclaredMethod("getCommands");
		Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
		commands.setAccessible(true);
		listener.setAccessible(true);
		for (Object c : (Vector<?>) commands.invoke(shown)) {
			// The command is found by its label. With no match, an AssertionError is thrown.
			if ("\u786e\u5b9a".equals(((Command) c).getLabel())) {
				((CommandListener) listener.invoke(shown)).commandAction((Command) c, shown);
				return;
			}
		}
		throw new AssertionError("no OK command on " + shown);
	}

	/** Waits until the server has received this line. */
	static void received(final GameServer server, final String line) throws Exception {
		Program.waitFor("the server to get " + line, 10000, new Program.Condition() {
			public boolean holds() {
				synchronized (server) {
					// The server adds lines to received, so it is read under the server's lock.
					return server.received.contains(line);
				}
			}
		});
	}

	/** The login scene's state: 0 cover, 60 sex, 80 role list, 90 enter/delete. */
	static int state() throws Exception {
		return ((Integer) field(MainScreen.scene, "state")).intValue();
	}

	static Object field(Object o, String name) throws Exception {
		// Only fields declared on the runtime class itself are found, not those of a superclass.
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	static void waitState(final int state) throws Exception {
		Program.waitFor("login state " + state, 10000, new Program.Condition() {
			public boolean holds() throws Exception {
				return MainScreen.scene instanceof LoginScreen3 && state() == state;
			}
		});
	}
}
