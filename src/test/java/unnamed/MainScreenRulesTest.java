package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** MainScreen's rules: message routing, server sections, tokens, version, settings, map cache. */
public class MainScreenRulesTest {

	/** A scene that takes every frame's turn and leaves the queue alone, so tests can read it. */
	static final class Holder implements Drawable {
		public void draw(Graphics graphics) {
		}

		/**
		 * Index maps to itself; encode always gives 1.
		 */
		public int resolveIndex(int index) {
			return index;
		}

		public byte encode(Vector vector) {
			return 1;
		}
	}

	@BeforeClass
	public static void start() throws Exception {
		Program.start();
		MainScreen.world.loggedIn = true;
		MainScreen.scene = new Holder();
		Program.frames(3);
	}

	@Before
	public void quiet() {
		// a connection that is never started: messages only queue up
		MainScreen.connection = new NetworkConnection();
		MainScreen.messageQueue.removeAllElements();
		MainScreen.outbox.removeAllElements();
		// -1 means no bar.
		MainScreen.loadState = -1;
	}

	@Test
	public void enqueueMessageRoutesByFirstChar() {
		// ESC: posted here, nothing sent; a bare ESC posts nothing
		MainScreen.enqueueMessage("\u001b<r>walk");
		MainScreen.enqueueMessage("\u001b");
		assertEquals(Arrays.asList("<r>walk"), MainScreen.messageQueue);
		// 0x1C: a stored setting is served locally, its key's first char becomes the priority
		MainScreen.putSetting("zrt", "<pmg>kept");
		MainScreen.enqueueMessage("\u001czrt");
		assertEquals("<pmg>kept", MainScreen.messageQueue.lastElement());
		// The key's first char becomes the priority.
		assertEquals('z', MainScreen.world.priority);
		assertTrue(MainScreen.outbox.isEmpty());
		assertEquals(-1, MainScreen.loadState);
		// ... a missing one is asked for with "cache <key>" and the bar starts
		MainScreen.enqueueMessage("\u001cbrt");
		assertEquals("cache brt", MainScreen.outbox.lastElement());
		assertEquals('b', MainScreen.world.priority);
		assertEquals(1, MainScreen.loadState);
		// '`' starts the bar at 201, '~' at 1; a plain line leaves it
		MainScreen.enqueueMessage("`sel 1");
		assertEquals(201, MainScreen.loadState);
		MainScreen.loadState = -1;
		MainScreen.enqueueMessage("~look");
		assertEquals(1, MainScreen.loadState);
		MainScreen.loadState = -1;
		MainScreen.enqueueMessage("say hi");
		assertEquals(-1, MainScreen.loadState);
		// The lead chars are stripped before lines go out, and the order is kept.
		assertEquals(Arrays.asList("cache brt", "sel 1", "look", "say hi"), MainScreen.outbox);
	}

	@Test
	public void noUsableServerDropsTheOutboxAndSaysSo() {
		String name = MainScreen.serverName;
		try {
			MainScreen.connection = null;
			// a section that "newproxy" lacks
			MainScreen.serverName = "east#97";
			MainScreen.outbox.addElement("older");
			MainScreen.enqueueMessage("~login");
			assertNull(MainScreen.connection);
			assertTrue(MainScreen.outbox.isEmpty());
			assertEquals(-1, MainScreen.loadState);
			assertEquals(Arrays.asList("<pmg> \u65e0\u6cd5\u5efa\u7acb\u7f51\u7edc\u8fde\u63a5"), MainScreen.messageQueue);
		} finally {
			MainScreen.serverName = name;
		}
	}

	@Test
	public void parseTaggedTakesOnlyItsSection() throws Exception {
		Method parse = MainScreen.class.getDeclaredMethod("parseTagged", String.class, String.class);
		parse.setAccessible(true);
		String[] hints = MainScreen.hints;
		String[] shops = MainScreen.shops;
		try {
			// Sections are "#n_". Fields are split at '|', and a field's first char sorts it: 's'
			// goes to shops, 'h' to hints, any other letter is skipped.
			String proxy = "#1_sA:1|xQ|hB:1:2#2_sC:3";
			assertEquals(Boolean.TRUE, parse.invoke(MainScreen.instance, proxy, "1"));
			assertArrayEquals(new String[] {"A:1"}, MainScreen.shops);
			assertArrayEquals(new String[] {"B:1:2"}, MainScreen.hints);
			// the tag as enqueueMessage passes it from the server name ("east#2")
			assertEquals(Boolean.TRUE, parse.invoke(MainScreen.instance, proxy, "#2"));
			assertArrayEquals(new String[] {"C:3"}, MainScreen.shops);
			// A section with no 'h' field gives empty hints, not the earlier ones.
			assertArrayEquals(new String[0], MainScreen.hints);
			// an absent section leaves both lists alone
			assertEquals(Boolean.FALSE, parse.invoke(MainScreen.instance, proxy, "3"));
			assertArrayEquals(new String[] {"C:3"}, MainScreen.shops);
		} finally {
			MainScreen.hints = hints;
			MainScreen.shops = shops;
		}
	}

	@Test
	public void nextTokenStopsAtAnEmptyField() {
		MainScreen m = MainScreen.instance;
		m.setTokenSource("sX|hY", 0, "|");
		assertEquals("sX", m.nextToken());
		assertEquals("hY", m.nextToken());
		assertNull(m.nextToken());
		// The empty field between "||" ends the tokens, so "hB" is never reached.
		m.setTokenSource("sA||hB", 0, "|");
		assertEquals("sA", m.nextToken());
		assertNull(m.nextToken());
		// a start position skips the lead
		m.setTokenSource("#1_sA|hB", 3, "|");
		assertEquals("sA", m.nextToken());
	}

	@Test
	public void getVersionReplacesTheFifthFieldAndKeepsTheMajor() {
		// ver.dat says 3.1.0.0.0.1
		assertEquals("3.1.0.0.0.1", MainScreen.instance.getVersion(null));
		// The fifth dot field is replaced: 3.1.0.0.0.1 with "x" gives 3.1.0.0.x.1, and the result
		// is stored as "uaver".
		assertEquals("3.1.0.0.x.1", MainScreen.instance.getVersion("x"));
		assertEquals("3.1.0.0.x.1", MainScreen.getSetting("uaver"));
		// a stored version of another major is read with this program's major
		MainScreen.putSetting("uaver", "7.2.5");
		// Major 7 is read as 3: 7.2.5 gives 3.2.5.
		assertEquals("3.2.5", MainScreen.instance.getVersion(null));
	}

	@Test
	public void settingsSurviveSaveAndLoad() {
		// The ':' chars inside the value must survive, because a line is split at its first ':'
		// only.
		MainScreen.putSetting("rt_url", "http://127.0.0.1:1/a:b");
		MainScreen.putSetting("rt_n", "\u738b");
		assertTrue(MainScreen.saveSettings());
		MainScreen.putSetting("rt_url", "changed");
		MainScreen.putSetting("rt_n", "changed");
		MainScreen.loadSettings();
		// split at the first ':' only
		assertEquals("http://127.0.0.1:1/a:b", MainScreen.getSetting("rt_url"));
		assertEquals("\u738b", MainScreen.getSetting("rt_n"));
	}

	@Test
	public void mapCacheKeepsTheEightLastUsed() throws Exception {
		Field f = MainScreen.class.getDeclaredField("mapCache");
		f.setAccessible(true);
		((Vector<?>) f.get(null)).removeAllElements();
		// Slot i holds map "m" + i; slots 0 and 9 stay unused.
		byte[][] data = new byte[10][];
		for (int i = 1; i <= 8; i++) {
			data[i] = new byte[] {(byte) i};
			MainScreen.pendingMapName = "m" + i;
			MainScreen.pendingMapData = data[i];
			MainScreen.flushMapCache();
		}
		// After each flush a "#maps 60" line lists the cached names, oldest first.
		assertEquals("#maps 60 m1,m2,m3,m4,m5,m6,m7,m8,", MainScreen.outbox.lastElement());
		assertNull(MainScreen.pendingMapName);
		assertNull(MainScreen.pendingMapData);
		// a hit becomes the newest, so the next map pushes out m2, not m1
		assertSame(data[1], MainScreen.fetchMapData("m1"));
		MainScreen.pendingMapName = "m9";
		MainScreen.pendingMapData = new byte[] {9};
		MainScreen.flushMapCache();
		assertEquals("#maps 60 m3,m4,m5,m6,m7,m8,m1,m9,", MainScreen.outbox.lastElement());
		// m2 was the oldest when m9 came, so it was pushed out.
		assertNull(MainScreen.fetchMapData("m2"));
		assertSame(data[3], MainScreen.fetchMapData("m3"));
	}
}
