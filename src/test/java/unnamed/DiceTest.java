package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

import server.DiceCommands;
import server.GameServer;
import server.Role;

/**
 * The postmaster's "dice" item starts the board game on the map: the dice roll, the piece
 * walks the ring and its prize cell reaches the server ("award"), "income" banks the prizes, and
 * leaving gives the map back.
 */
public class DiceTest {

	static Object dice() throws Exception {
		return Login.field(MainScreen.scene, "fuEvent");
	}

	static int diceField(String name) throws Exception {
		Object value = Login.field(dice(), name);
		// The field may be held as a byte or an int; both are read as int.
		return value instanceof Byte ? ((Byte) value).intValue() : ((Integer) value).intValue();
	}

	@Test
	public void playTheBoardGameAndLeave() throws Exception {
		final GameServer server = World.enter();
		final Role role = World.role(server);
		RegionMapTest.postmaster();
		// item 3: the board game
		Program.press('3');
		Login.received(server, "fuweng");
		Program.waitFor("the dice", 5000, new Program.Condition() {
			public boolean holds() throws Exception {
				return dice() != null;
			}
		});
		final DiceCommands.Board board = DiceCommands.boards.get(role);
		assertNotNull(board);
		// the piece stands on the ring's start cell, below the role
		assertEquals(board.cell(0)[0], World.walker().tileX);
		assertEquals(board.cell(0)[1], World.walker().tileY);
		// the dice roll and the piece walks until it stops on a prize cell, which the server pays
		Program.waitFor("a prize", 20000, new Program.Condition() {
			public boolean holds() {
				synchronized (server) {
					// Read under the server's lock because the server thread updates the board.
					return board.awards > 0;
				}
			}
		});
		// The piece's current cell as [x, y, value sent with "award"].
		int[] cell = board.cell(board.cell);
		assertEquals(cell[0], World.walker().tileX);
		assertEquals(cell[1], World.walker().tileY);
		// Exactly one award is sent for the cell it stopped on.
		assertEquals(1, World.count(server, "award " + cell[2]));
		// the server's answer is shown as a notice
		Program.waitFor("the prize notice", 5000, new Program.Condition() {
			public boolean holds() {
				Object[] notices = MainScreen.world.pendingList.toArray();
				// The first pending notice carries the server's answer.
				return notices.length > 0 && ((RichText) notices[0]).output.indexOf("\u83b7\u5f97") >= 0;
			}
		});
		// the left soft key banks the winnings; it counts while the dice wait for the next roll
		Program.waitFor("the income", 20000, new Program.Condition() {
			public boolean holds() throws Exception {
				if (World.count(server, "income") > 0) {
					return true;
				}
				// The key is pressed only while the dice are idle: a press during a roll or a walk
				// would not be taken as "income".
				if (diceField("result") != 1 && diceField("targetY") <= 0) {
					Program.press(-6);
				}
				return false;
			}
		});
		// The gold entry appears once the server has handled "income".
		Program.waitFor("the income banked", 5000, new Program.Condition() {
			public boolean holds() {
				synchronized (server) {
					return DiceCommands.gold.get(role) != null;
				}
			}
		});
		// the right soft key leaves: no dice, the figure back where the role stands, keys free
		Program.press(-7);
		Login.received(server, "quitfuweng");
		Program.waitFor("the map back", 5000, new Program.Condition() {
			public boolean holds() throws Exception {
				// The dice are gone, and the figure stands on the role's own tile again.
				return dice() == null && World.walker().tileX == role.x && World.walker().tileY == role.y;
			}
		});
		// Board mode is off again.
		assertFalse(MainScreen.world.fuActive);
		assertFalse(MainScreen.ready);
	}
}
