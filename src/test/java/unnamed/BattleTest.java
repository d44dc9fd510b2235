package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import org.junit.Test;

import server.GameServer;
import server.Role;

/**
 * A monster meets the role on the field ("kill", "<r>combat"): BattleScreen shows the
 * fighters; attack and a target go to the server, whose "<r>act..." answer is played (ScriptAction,
 * AnimationSet2, FlyingText2) and changes the hit points; the end of the fight returns to the map.
 */
public class BattleTest {

	@Test
	public void attackingATargetPlaysTheRoundAndTheEndReturnsToTheMap() throws Exception {
		final GameServer server = World.enter();
		final Role role = World.role(server);
		Fight.toField(server);
		Fight.meetMonsters();
		Login.received(server, "kill");
		assertTrue(Fight.awaitMenu());
		// the role and the two monsters, all at full health
		assertEquals(3, Fight.fighters().size());
		assertEquals(role.id, Fight.fighter(role.id).npcId);
		// offsetX holds health as a percentage, so full health reads 100.
		assertEquals(100, Fight.fighter(2002).offsetX);
		assertTrue(!Fight.petMenu());
		// quick key 7 ("<keys>", "cache f7"): its menu, then the fighters' state from the server
		Program.press('7');
		Login.received(server, "cache f7");
		World.topWindow(3);
		Program.press(-6);
		Login.received(server, "f3");
		assertTrue(World.text(World.topWindow(2)).contains("\u5c71\u732b \u6c14\u884024/24"));
		Program.press(-6);
		assertTrue(Fight.awaitMenu());

		// "attack", then the second monster as the target
		Program.press(-6);
		assertEquals(1, Fight.selectType());
		assertEquals(2001, Fight.picked().npcId);
		// -2 moves the pick to the next monster.
		Program.press(-2);
		assertEquals(2002, Fight.picked().npcId);
		// The "eft" count is taken first, so the loop below waits for a new one.
		final int before = World.count(server, "eft");
		Program.press(-6);
		Login.received(server, "attack 2002");
		// the answer is played: its damage flies over the target, then the round ends with "eft"
		final Set<String> shown = new HashSet<String>();
		long end = System.currentTimeMillis() + 10000;
		// Flying texts are short-lived, so they are polled every 2 ms and every text seen is kept.
		while (World.count(server, "eft") == before && System.currentTimeMillis() < end) {
			Vector<?> effects = (Vector<?>) Login.field(MainScreen.scene, "effects");
			// A snapshot is iterated because the game thread keeps changing the vector.
			for (Object fx : effects.toArray()) {
				shown.add(((FlyingText2) fx).text);
			}
			Thread.sleep(2);
		}
		assertTrue("the round was played", World.count(server, "eft") > before);
		assertTrue(shown.toString(), shown.contains("-15"));
		AnimationSet2 animation = (AnimationSet2) Login.field(MainScreen.scene, "animation");
		assertNotNull(animation);
		assertNotNull(animation.sprites);
		// hit points changed: 24 - 15 of the monster's, and the monsters struck back
		assertEquals(9 * 100 / 24, Fight.fighter(2002).offsetX);
		assertTrue(Fight.fighter(role.id).offsetX < 100);

		Fight.attackToTheEnd();
		synchronized (server) {
			// Read under the server's lock because the server thread writes the role.
			assertTrue(role.hp > 0 && role.hp < role.maxHp);
			assertEquals("m2.sj", role.map);
			assertEquals(role.x, World.walker().tileX);
		}
	}
}
