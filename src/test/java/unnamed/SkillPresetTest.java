package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;

import org.junit.Test;

import calrarel.FakeDisplay;
import server.GameServer;

/**
 * '9' in battle turns auto battle on ("f9", "<r>auto 1": the server plays the rounds) and
 * off again; '#' opens the skill form, whose presets are kept and sent with each round
 * (SkillConfigScreen.buildSkillScript), so a fight runs on them without a key.
 */
public class SkillPresetTest {

	/**
	 * The screen the emulated display shows now.
	 */
	static Displayable shown() {
		return FakeDisplay.getDisplay(MainScreen.midlet).getCurrent();
	}

	/** '#' and the form it shows. */
	static Form openForm() throws Exception {
		Program.press('#');
		Program.waitFor("the skill form", 5000, new Program.Condition() {
			public boolean holds() {
				return shown() instanceof Form;
			}
		});
		return (Form) shown();
	}

	/** Sets a choice as the user does: the form tells its listener. */
	static void choose(Form form, int item, int index, boolean on) throws Exception {
		ChoiceGroup group = (ChoiceGroup) form.get(item);
		group.setSelectedIndex(index, on);
		// Under MIDP, a choice set by code does not notify the ItemStateListener, so the form's
		// own non-public hook is called by reflection, as a key press would call it.
		Method fire = Form.class.getDeclaredMethod("fireItemStateListener", Item.class);
		fire.setAccessible(true);
		fire.invoke(form, group);
	}

	/** The form's OK command; the game screen comes back. */
	static void ok(Form form) throws Exception {
		// Displayable keeps its commands and listener in non-public members, so reflection is the
		// only way to reach the OK command from outside.
		Method commands = Displayable.class.getDeclaredMethod("getCommands");
		Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
		commands.setAccessible(true);
		listener.setAccessible(true);
		for (Object c : (Vector<?>) commands.invoke(form)) {
			// The command is matched by its label, so a change to that label makes this loop find
			// nothing and the wait below time out.
			if ("\u786e\u5b9a".equals(((Command) c).getLabel())) {
				((CommandListener) listener.invoke(form)).commandAction((Command) c, form);
			}
		}
		// The OK action returns to the game screen; later presses would reach the form if this
		// wait were dropped.
		Program.waitFor("the game screen", 5000, new Program.Condition() {
			public boolean holds() {
				return shown() == MainScreen.instance;
			}
		});
	}

	@Test
	public void autoBattleAndSkillPresetsFightWithoutTheMenu() throws Exception {
		final GameServer server = World.enter();
		Fight.toField(server);

		// auto battle: on with '9', a round is played with no command, then off again
		Fight.meetMonsters();
		assertTrue(Fight.awaitMenu());
		Program.press('9');
		Login.received(server, "f9");
		Program.waitFor("auto battle on", 5000, new Program.Condition() {
			public boolean holds() {
				return MainScreen.inited;
			}
		});
		// Counted first so the wait needs a new "eft", not one left from an earlier round.
		final int before = World.count(server, "eft");
		Program.waitFor("a round played by the server", 10000, new Program.Condition() {
			public boolean holds() {
				return World.count(server, "eft") > before;
			}
		});
		// Auto battle sent no attack on either monster, so the round above was played by the
		// server alone.
		assertEquals(0, World.count(server, "attack 2001") + World.count(server, "attack 2002"));
		Program.press('9');
		Program.waitFor("auto battle off", 5000, new Program.Condition() {
			public boolean holds() {
				// Two "f9" lines, one to turn auto battle on and one to turn it off.
				return World.count(server, "f9") == 2 && !MainScreen.inited;
			}
		});
		// the menu is back for the next round
		assertTrue(Fight.awaitMenu());
		Fight.attackToTheEnd();

		// presets: the player's second skill; the form shows them again when reopened
		Form form = openForm();
		choose(form, 0, 0, true);
		choose(form, 1, 1, true);
		ok(form);
		// The form's choices become this script, one command per line.
		assertEquals("skill 1 20\npeta 20", SkillConfigScreen.buildSkillScript());
		form = openForm();
		// Reopening the form shows the kept preset still selected.
		assertTrue(((ChoiceGroup) form.get(0)).isSelected(0));
		ok(form);

		// the next fight runs on them: sent at "<r>fight" and after each round, no key pressed
		final int attacks = World.count(server, "attack 2001") + World.count(server, "attack 2002");
		Fight.meetMonsters();
		Login.received(server, "skill 1 20");
		Fight.backOnMap();
		// At least two: one at "<r>fight" and one after a round.
		assertTrue(World.count(server, "skill 1 20") >= 2);
		assertTrue(World.count(server, "peta 20") >= 2);
		assertEquals(attacks, World.count(server, "attack 2001") + World.count(server, "attack 2002"));
	}
}
