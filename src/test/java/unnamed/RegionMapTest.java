package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import server.GameServer;
import server.Role;

/** The postmaster's "map" item opens the region map; its cursor picks a place to travel to. */
public class RegionMapTest {

	/** Walks left into the postmaster (next to the start cell) and waits for its menu. */
	static MenuPanel2 postmaster() throws Exception {
		// The postmaster stands left of the start cell, so one step bumps into it.
		Program.press(-3);
		MenuPanel2 menu = World.topWindow(3);
		assertTrue(World.text(menu), World.text(menu).contains("\u9a7f\u4e1e"));
		return menu;
	}

	@Test
	public void travelToAPlaceOfTheRegionMap() throws Exception {
		final GameServer server = World.enter();
		final Role role = World.role(server);
		postmaster();
		// item 1: the map
		Program.press('1');
		Login.received(server, "map show");
		Program.waitFor("the region map", 10000, new Program.Condition() {
			public boolean holds() {
				// A non-null mapScreen is not enough; it must also be among the shown panels.
				return MainScreen.world.mapScreen != null && MainScreen.world.panels.contains(MainScreen.world.mapScreen);
			}
		});
		MapScreen3 map = MainScreen.world.mapScreen;
		// the places are the server's two maps; the cursor starts on the role's own (m1, the first)
		assertEquals(2, ((Integer) Login.field(map, "cellCount")).intValue());
		assertEquals(0, ((Integer) Login.field(map, "cursor")).intValue());
		assertEquals(0, ((Integer) Login.field(map, "targetCell")).intValue());
		// its menu, left with the back key: the map takes the keys again
		Program.press(-6);
		World.topWindow(3);
		Program.press(-7);
		// Only the map is left after its menu closes, so the next key moves its cursor.
		assertEquals(1, MainScreen.world.panels.size());
		Program.press(-4);
		// Right moves the cursor from m1 (0) to m2 (1).
		assertEquals(1, ((Integer) Login.field(map, "cursor")).intValue());
		// its menu again: "go there"
		Program.press(-6);
		World.topWindow(3);
		Program.press('1');
		Login.received(server, "map move \u4e1c\u4eac 2");
		// the server moved the role and sent the new map; the region map marks the new place
		Program.waitFor("the field map", 15000, new Program.Condition() {
			public boolean holds() throws Exception {
				// 12 columns tells m2 apart from m1's 14; targetCell 1 marks the new place.
				return MainScreen.scene instanceof GameMap2 && World.map().tileCols == 12 && World.walker() != null
						&& MainScreen.world.mapScreen != null
						&& ((Integer) Login.field(MainScreen.world.mapScreen, "targetCell")).intValue() == 1;
			}
		});
		assertEquals("m2.sj", role.map);
		assertEquals(role.x, World.walker().tileX);
		assertEquals(role.y, World.walker().tileY);
		// the exit key closes it and frees the keys for walking
		Program.press(-7);
		// The exit key closes the map entirely, leaving no panel.
		assertTrue(MainScreen.world.panels.isEmpty());
		assertFalse(MainScreen.ready);
	}
}
