package unnamed;

import java.util.Vector;

import server.Account;
import server.GameServer;
import server.Role;

/** Steps into the world as a player with one role does them. */
final class World {
	/**
	 * Only this account and this single role are set up, and role() reads its first role.
	 */
	static final String USER = "wang";
	static final String PASSWORD = "123456";

	private World() {
	}

	/**
	 * Starts the stand-in with an account that has one role, logs in with it, takes the role
	 * ("sel 1") and waits until its map is drawn and the keys are free.
	 */
	static GameServer enter() throws Exception {
		// a free port of its own, so that it may run beside other tests
		java.net.ServerSocket probe = new java.net.ServerSocket(0);
		int port = probe.getLocalPort();
		probe.close();
		GameServer server = new GameServer(port).start();
		Account account = new Account(USER, PASSWORD);
		// nextRole++ gives the role an id not used before on this server.
		account.roles.add(new Role(server.nextRole++, "\u738b\u4e94", "91"));
		server.accounts.put(USER, account);
		Login.toCover();
		MainScreen.putSetting("usr", USER);
		MainScreen.putSetting("pwd", PASSWORD);
		// The proxy setting points both entries at the local server's port.
		MainScreen.putSetting("newproxy", "#1_s127.0.0.1:" + port + "|h127.0.0.1:" + port + ":" + port);
		Login.chooseServer();
		Login.waitState(80);
		// the role, then "enter"
		Program.press(-6);
		Program.press(-6);
		Program.waitFor("the map and its figures", 15000, new Program.Condition() {
			public boolean holds() throws Exception {
				return MainScreen.scene instanceof GameMap2 && walker() != null && MainScreen.loadState < 0;
			}
		});
		// the figures drawn: a frame has drawn them, and the sprite it asked the server for has come
		Program.frames(2);
		Program.waitFor("the figures' sprites", 15000, new Program.Condition() {
			public boolean holds() {
				return NpcSprite.pendingResource == null;
			}
		});
		return server;
	}

	static Role role(GameServer server) {
		// The account's first and only role.
		return server.accounts.get(USER).roles.get(0);
	}

	static GameMap2 map() {
		return (GameMap2) MainScreen.scene;
	}

	/** The figure the keys move. */
	static NpcSprite walker() throws Exception {
		return (NpcSprite) Login.field(MainScreen.scene, "walker");
	}

	static NpcSprite figure(int id) throws Exception {
		Vector<?> figures = (Vector<?>) Login.field(MainScreen.scene, "entities");
		for (Object o : figures) {
			if (((NpcSprite) o).npcId == id) {
				return (NpcSprite) o;
			}
		}
		return null;
	}

	/** Waits until the figure stands still on a cell. */
	static void settle() throws Exception {
		Program.waitFor("the figure to stand", 5000, new Program.Condition() {
			public boolean holds() throws Exception {
				NpcSprite w = walker();
				// Standing means at its target with no queued moves; a frame may still be pending.
				return w != null && w.pixelX == w.targetTileX && w.pixelY == w.targetTileY
						&& (w.pendingMoves == null || w.pendingMoves.length() == 0);
			}
		});
		// A few frames let the drawing catch up with the stop.
		Program.frames(3);
	}

	static MenuPanel2 topWindow(final int kind) throws Exception {
		Program.waitFor("a window of kind " + kind, 10000, new Program.Condition() {
			public boolean holds() {
				// The top window is the last panel; loadState must show loading is over too.
				Vector<?> panels = MainScreen.world.panels;
				return panels.size() > 0 && panels.lastElement() instanceof MenuPanel2
						&& ((MenuPanel2) panels.lastElement()).kind == kind && MainScreen.loadState < 0;
			}
		});
		return (MenuPanel2) MainScreen.world.panels.lastElement();
	}

	/** The text of a window's lines. */
	static String text(MenuPanel2 window) {
		StringBuilder s = new StringBuilder();
		for (Object o : window.items) {
			s.append(((RichText) o).output).append('\n');
		}
		return s.toString();
	}

	static int count(GameServer server, String line) {
		// received is filled on the server's thread, so it is read under its lock. Only exact
		// matches are counted.
		synchronized (server) {
			int n = 0;
			for (String s : server.received) {
				if (s.equals(line)) {
					n++;
				}
			}
			return n;
		}
	}
}
