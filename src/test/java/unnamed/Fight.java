package unnamed;

import java.util.Vector;

import server.GameServer;
import server.Role;

/** Steps of a battle that several tests take, done with the keys as the player does them. */
final class Fight {
	private Fight() {
	}

	/** From the town: up through the door onto the field, where monsters roam. */
	static void toField(final GameServer server) throws Exception {
		// The role is taken before walking so the condition below reads the server's own Role
		// while it changes map.
		final Role role = World.role(server);
		WalkTest.walk(-1, 6, new Program.Condition() {
			public boolean holds() {
				// The server's state is read under its lock, as every helper here reads it.
				synchronized (server) {
					return role.map.equals("m2.sj");
				}
			}
		});
		// The server moves the role first; the client follows when its scene is a GameMap2 with 12
		// tile columns, a walker, and no bar (loadState below zero).
		Program.waitFor("the field", 10000, new Program.Condition() {
			public boolean holds() throws Exception {
				return MainScreen.scene instanceof GameMap2 && World.map().tileCols == 12 && World.walker() != null
						&& MainScreen.loadState < 0;
			}
		});
	}

	/** Walks left and right on the field until a monster meets the role. */
	static BattleScreen meetMonsters() throws Exception {
		// Two presses each way, cycled by i % 4, so the walk goes back and forth and stays on the
		// field.
		int[] keys = {-3, -3, -4, -4};
		// At most 80 steps. If no battle comes, the cast at the end throws ClassCastException and
		// the test fails.
		for (int i = 0; i < 80 && !(MainScreen.scene instanceof BattleScreen); i++) {
			Program.waitFor("the map ready", 10000, new Program.Condition() {
				public boolean holds() throws Exception {
					return MainScreen.scene instanceof BattleScreen
							|| (MainScreen.scene instanceof GameMap2 && World.walker() != null && MainScreen.loadState < 0);
				}
			});
			// A battle may have started during the wait above, and then no key is pressed.
			if (MainScreen.scene instanceof GameMap2) {
				Program.press(keys[i % 4]);
				Program.waitFor("a step or a battle", 5000, new Program.Condition() {
					public boolean holds() throws Exception {
						if (MainScreen.scene instanceof BattleScreen) {
							return true;
						}
						NpcSprite w = MainScreen.scene instanceof GameMap2 ? World.walker() : null;
						// A step has ended when pixelX and pixelY equal targetTileX and
						// targetTileY.
						return w != null && w.pixelX == w.targetTileX && w.pixelY == w.targetTileY;
					}
				});
			}
		}
		return (BattleScreen) MainScreen.scene;
	}

	static int menu() throws Exception {
		// Read by reflection from the scene's own class, so this throws when the scene is not a
		// BattleScreen.
		return ((Byte) Login.field(MainScreen.scene, "menuIndex")).intValue();
	}

	static boolean petMenu() throws Exception {
		return ((Boolean) Login.field(MainScreen.scene, "skillMode")).booleanValue();
	}

	static int selectType() throws Exception {
		return ((Byte) Login.field(MainScreen.scene, "selectType")).intValue();
	}

	/** The fighters as BattleScreen has them ("<r>person"). */
	static Vector<?> fighters() throws Exception {
		return (Vector<?>) Login.field(MainScreen.scene, "pets");
	}

	/**
	 * Null when no fighter has that id.
	 */
	static NpcSprite fighter(int id) throws Exception {
		for (Object o : fighters()) {
			if (((NpcSprite) o).npcId == id) {
				return (NpcSprite) o;
			}
		}
		return null;
	}

	/** The highlighted target of the picker. */
	static NpcSprite picked() throws Exception {
		// The first visible fighter counts; null when none is visible.
		for (Object o : fighters()) {
			if (((NpcSprite) o).visible) {
				return (NpcSprite) o;
			}
		}
		return null;
	}

	/** Waits until the action menu is up (player's or pet's) with the keys free, or the map is back. */
	static boolean awaitMenu() throws Exception {
		Program.waitFor("the battle menu or the map", 20000, new Program.Condition() {
			public boolean holds() throws Exception {
				// Keys reach the menu only when menu index is 0, no bar shows, no panel is open
				// and inFight is set.
				return MainScreen.scene instanceof GameMap2
						|| (MainScreen.scene instanceof BattleScreen && menu() == 0 && MainScreen.loadState < 0
								&& MainScreen.world.panels.isEmpty()
								&& ((Boolean) Login.field(MainScreen.scene, "inFight")).booleanValue());
			}
		});
		return MainScreen.scene instanceof BattleScreen;
	}

	/** Fights on with "attack" on the first target (for the pet too) until the map is back. */
	static void attackToTheEnd() throws Exception {
		while (awaitMenu()) {
			// Two presses make a turn: one takes the first menu item, the other the first target.
			Program.press(-6);
			Program.press(-6);
		}
		backOnMap();
	}

	static void backOnMap() throws Exception {
		Program.waitFor("the map after the battle", 20000, new Program.Condition() {
			public boolean holds() throws Exception {
				return MainScreen.scene instanceof GameMap2 && World.walker() != null && World.map().tileCols == 12
						&& MainScreen.loadState < 0;
			}
		});
	}
}
