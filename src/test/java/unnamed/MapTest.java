package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import server.GameServer;
import server.Records;
import server.Role;

/** After "sel 1" the map file and records build GameMap2 and its figures are drawn. */
public class MapTest {

	@Test
	public void enteringTheWorldDrawsTheMapAndItsFigures() throws Exception {
		final GameServer server = World.enter();
		Role role = World.role(server);
		// the map file was asked for and is kept in the map cache
		Login.received(server, "#map 60 m1.sj");
		Login.received(server, "#maps 60 m1.sj,");
		assertEquals(14, World.map().tileCols);
		assertEquals(12, World.map().tileRows);
		// the pond's tileset (ImageStrip) with its two frames
		assertEquals(2, ((ImageStrip[]) Login.field(World.map(), "tilesets"))[0].frameCount);
		// own figure, the other player and the NPC, where the server has them
		assertEquals(role.id, World.walker().npcId);
		assertEquals(role.x, World.walker().tileX);
		final NpcSprite other = World.figure(500);
		final NpcSprite npc = World.figure(1001);
		assertNotNull(other);
		assertNotNull(npc);
		assertEquals(8, npc.tileX);
		// the NPC's sprite is not shipped: it is asked for and arrives from the server
		Login.received(server, "#ch 60 120");
		Program.waitFor("the figures drawn", 10000, new Program.Condition() {
			public boolean holds() throws Exception {
				// drawAnimated takes a figure's size from its sprite when it first draws it
				return World.walker().frameTime > 0 && other.frameTime > 0 && npc.frameTime > 0;
			}
		});
		// The fetched sprite is cached under its id as text.
		assertTrue(NpcSprite.resourceCache.containsKey("120"));
		Login.received(server, "#chs 120");

		// an id with its top bit set carries colour index 9 (yellow) in its top four bits
		byte[] body = new Records().string("x").value(91).value(0).value(0x9123).value(3).value(3)
				.string("y").value(91).value(0).value(2000).value(4).value(4).bytes();
		// Record frame: byte 0 is left zero, byte 1 is the body length plus one for the type byte,
		// byte 2 is the type (4), and the body starts at byte 3. The length is one byte, so the
		// body must stay under 255 bytes.
		byte[] record = new byte[body.length + 3];
		record[1] = (byte) (body.length + 1);
		record[2] = 4;
		System.arraycopy(body, 0, record, 3, body.length);
		// Posted straight onto the client's message queue; the world reads records from there, so
		// no server is involved.
		MainScreen.messageQueue.addElement(record);
		Program.waitFor("the yellow figure", 5000, new Program.Condition() {
			public boolean holds() throws Exception {
				// 0x9123 is looked up without its top four bits (9), as 0x123.
				return World.figure(0x123) != null;
			}
		});
		assertEquals(0xFFFF00, World.figure(0x123).entryColors[0]);
	}
}
