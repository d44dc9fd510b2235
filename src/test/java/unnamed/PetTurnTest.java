package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import server.GameServer;
import server.Role;

/**
 * The monster beaten in the first fight follows the role as its pet; in the next fight the
 * pet's own action menu comes after the player's, and its command (a skill on a picked target)
 * reaches the server, which plays the round only when both commands are in.
 */
public class PetTurnTest {

	@Test
	public void thePetChoosesItsOwnActionAfterThePlayer() throws Exception {
		final GameServer server = World.enter();
		Role role = World.role(server);
		Fight.toField(server);
		Fight.meetMonsters();
		Fight.attackToTheEnd();
		// The pet's id is the role's id plus 1000: role 5 gives pet 1005.
		final int pet = 1000 + role.id;

		Fight.meetMonsters();
		assertTrue(Fight.awaitMenu());
		// Four fighters: the role, its pet and the two monsters 2001 and 2002.
		assertEquals(4, Fight.fighters().size());
		assertEquals(1, ((Integer) Login.field(MainScreen.scene, "ownPetCount")).intValue());
		// the pet stands in front of its master
		assertTrue(Fight.fighter(pet).moving);
		// The player's menu always comes first; the pet's comes only after the player's command.
		assertTrue(!Fight.petMenu());

		// the player's turn: attack the first monster
		Program.press(-6);
		Program.press(-6);
		Login.received(server, "attack 2001");
		// then the pet's own menu, while the server waits for the pet's command
		Program.waitFor("the pet's menu", 5000, new Program.Condition() {
			public boolean holds() throws Exception {
				// Keys pressed before all three hold could still go to the player's menu.
				return Fight.petMenu() && Fight.menu() == 0 && MainScreen.loadState < 0;
			}
		});
		// Lines counted so far; the round counts as played only once this number grows.
		final int before = World.count(server, "eft");
		// its skills (third entry), the first of them, then the target
		Program.press(-2);
		Program.press(-2);
		Program.press(-6);
		MenuPanel2 skills = World.topWindow(3);
		assertTrue(World.text(skills), World.text(skills).contains("\u6495\u54ac"));
		Program.press(-6);
		Login.received(server, "pets 0");
		Program.waitFor("the target picker", 5000, new Program.Condition() {
			public boolean holds() throws Exception {
				return Fight.selectType() == 1 && MainScreen.loadState < 0 && MainScreen.world.panels.isEmpty();
			}
		});
		assertEquals(2001, Fight.picked().npcId);
		// Choosing the skill alone plays no round: nothing new arrives until the target is
		// confirmed.
		assertEquals(before, World.count(server, "eft"));
		Program.press(-6);
		Login.received(server, "pets 0 2001");
		Program.waitFor("the round played", 10000, new Program.Condition() {
			public boolean holds() {
				return World.count(server, "eft") > before;
			}
		});
		// the next round starts with the player's menu again
		assertTrue(Fight.awaitMenu());
		assertTrue(!Fight.petMenu());
		assertTrue(Fight.fighter(2001).offsetX < 100);
		Fight.attackToTheEnd();
		// The pet's commands in that fight may name either monster, so both counts are summed.
		assertTrue(World.count(server, "peta 2001") + World.count(server, "peta 2002") > 0);

		// in the next fight the pet withdraws (its last entry, "pete"): the round after is the player's
		Fight.meetMonsters();
		assertTrue(Fight.awaitMenu());
		Program.press(-6);
		Program.press(-6);
		Program.waitFor("the pet's menu", 5000, new Program.Condition() {
			public boolean holds() throws Exception {
				return Fight.petMenu() && Fight.menu() == 0 && MainScreen.loadState < 0;
			}
		});
		// Up from the first entry wraps round to the last one, "pete".
		Program.press(-1);
		Program.press(-6);
		Login.received(server, "pete");
		assertTrue(Fight.awaitMenu());
		assertTrue(!Fight.petMenu());
	}
}
