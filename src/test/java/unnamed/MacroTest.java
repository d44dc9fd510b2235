package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

import server.GameServer;

/**
 * A packet task picked in the skill form, then '*': its first steps go out one interval
 * apart (TaskRunner, RunnableTimerTask3), then its packet lines repeat on their timer (PollTask);
 * '*' again stops them.
 */
public class MacroTest {

	@Test
	public void starStartsAndStopsTheMacro() throws Exception {
		final GameServer server = World.enter();
		Form form = SkillPresetTest.openForm();
		// task 1: three steps, then "5 3" and "99" again and again; 300 ms apart
		SkillPresetTest.choose(form, 3, 1, true);
		((TextField) form.get(4)).setString("300");
		SkillPresetTest.ok(form);

		// Taken just before '*', so the elapsed time covers all the first steps.
		long start = System.currentTimeMillis();
		Program.press('*');
		assertTrue(MainScreen.inited);
		Login.received(server, "map move mapds/quz 108");
		Login.received(server, "npc 1000 j");
		// the third step comes two intervals after the first
		assertTrue(System.currentTimeMillis() - start >= 500);
		Login.received(server, "99");
		long repeat = System.currentTimeMillis();
		Program.waitFor("the packet lines three times", 10000, new Program.Condition() {
			public boolean holds() {
				return World.count(server, "99") >= 3;
			}
		});
		// Two more rounds of "99" follow the first, at least two intervals later.
		assertTrue(System.currentTimeMillis() - repeat >= 500);
		List<String> got;
		synchronized (server) {
			got = new ArrayList<String>(server.received);
		}
		assertTrue(got.indexOf("map move mapds/quz 108") < got.indexOf("t l 6001"));
		assertTrue(got.indexOf("t l 6001") < got.indexOf("npc 1000 j"));
		assertTrue(got.indexOf("npc 1000 j") < got.indexOf("5 3"));
		// "5 3" and "99" go out next to each other, as lines of one packet.
		assertEquals(got.indexOf("5 3") + 1, got.indexOf("99"));

		Program.press('*');
		assertTrue(!MainScreen.inited);
		// The pause lets a send already under way arrive before counting; then the count must not
		// move.
		Thread.sleep(400);
		int stopped = World.count(server, "99");
		Thread.sleep(1200);
		assertEquals(stopped, World.count(server, "99"));
	}
}
