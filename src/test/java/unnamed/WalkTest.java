package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import server.GameServer;
import server.Role;

/**
 * The arrow keys walk and the server keeps the position; the door cell changes the map,
 * asked for with "#map" the first time and taken from the map cache when it comes again.
 */
public class WalkTest {

	/** Presses the key until the condition holds, at most n times. */
	static void walk(int key, int n, Program.Condition until) throws Exception {
		// Stops early once the condition holds; n only caps the presses.
		for (int i = 0; i < n && !until.holds(); i++) {
			Program.press(key);
			World.settle();
		}
		assertTrue(until.holds());
	}

	@Test
	public void walkingThroughTheDoorChangesTheMap() throws Exception {
		final GameServer server = World.enter();
		final Role role = World.role(server);
		// up from (5,5): the client's steps move the server's role with it
		Program.press(-1);
		World.settle();
		Program.waitFor("the server's position to follow", 5000, new Program.Condition() {
			public boolean holds() throws Exception {
				// The role is written by the server's thread, so it is read under the server's
				// lock.
				synchronized (server) {
					return role.y == World.walker().tileY && role.x == World.walker().tileX;
				}
			}
		});
		assertTrue(World.walker().tileY < 5);
		// on the door cell (5,3) "up" goes through it to the field
		walk(-1, 6, new Program.Condition() {
			public boolean holds() {
				synchronized (server) {
					return role.map.equals("m2.sj");
				}
			}
		});
		Login.received(server, "t l 5001");
		Program.waitFor("the field", 10000, new Program.Condition() {
			public boolean holds() throws Exception {
				// 12 columns tells the field apart from the town's 14; a negative loadState means
				// loading is over.
				return World.map().tileCols == 12 && World.walker() != null && World.walker().tileY == 8
						&& MainScreen.loadState < 0;
			}
		});
		Login.received(server, "#map 60 m2.sj");
		Login.received(server, "#maps 60 m1.sj,m2.sj,");
		// The field is entered at column 6.
		assertEquals(6, World.walker().tileX);
		// down through the field's door: the town comes from the map cache
		walk(-2, 6, new Program.Condition() {
			public boolean holds() {
				synchronized (server) {
					return role.map.equals("m1.sj");
				}
			}
		});
		Program.waitFor("the town again", 10000, new Program.Condition() {
			public boolean holds() throws Exception {
				return World.map().tileCols == 14 && World.walker() != null && MainScreen.loadState < 0;
			}
		});
		World.settle();
		// One request only, from the first entry into town; the way back was served from the map
		// cache.
		assertEquals(1, World.count(server, "#map 60 m1.sj"));
		synchronized (server) {
			// Column 5 is the column of the town's door.
			assertEquals(5, role.x);
			assertEquals(role.x, World.walker().tileX);
			assertEquals(role.y, World.walker().tileY);
		}
	}
}
