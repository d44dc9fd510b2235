package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Random;
import java.util.Stack;
import java.util.Vector;

import org.junit.Test;

/** Rules that need no running program: byte chains, the menu level stack, inbox records, macro text. */
public class PureRulesTest {

	@Test
	public void encodeChainUndoesDecodeChain() {
		// the worked example in MainScreen.encodeChain
		byte[] small = {5, 7, 2};
		MainScreen.encodeChain(small, (byte) 3);
		assertArrayEquals(new byte[] {6, 2, 5}, small);
		assertArrayEquals(new byte[] {5, 7, 2}, MainScreen.decodeChain(small));
		// resources are stored with decodeChain and read back keyed with their length as a byte
		byte[] plain = new byte[300];
		new Random(7).nextBytes(plain);
		byte[] stored = MainScreen.decodeChain(plain.clone());
		// Keyed with the length as a byte: 300 becomes (byte) 300 = 44.
		MainScreen.encodeChain(stored, (byte) stored.length);
		assertArrayEquals(plain, stored);
	}

	/** The stack as level+tag pairs, bottom first: "(g:b)1" reads "b1". */
	private static String levels() {
		StringBuilder s = new StringBuilder();
		for (Object o : MainScreen.sceneStack) {
			s.append(((String) o).replace("<menu(g:", "").replace(")>", ""));
		}
		return s.toString();
	}

	private static void push(char level, int tag) {
		MainScreen.pushByPriority("<menu(g:" + level + ")>" + tag, level);
	}

	@Test
	public void pushByPriorityKeepsLevelsInOrder() {
		// The stack is static and shared by every test in this JVM, so each run starts from an
		// empty one.
		MainScreen.sceneStack = new Stack();
		push('a', 1);
		// higher goes on top
		push('b', 2);
		push('z', 3);
		assertEquals("a1b2z3", levels());
		// equal replaces the top
		push('z', 4);
		assertEquals("a1b2z4", levels());
		// lower pops the higher ones, then replaces an equal one
		push('b', 5);
		assertEquals("a1b5", levels());
		// an inbox page (g:X) is lower than every entry: it ends up alone
		push('X', 6);
		// 'X' (88) sorts below 'a' (97), so it pops everything.
		assertEquals("X6", levels());
		// 'a' empties the stack first, even above a lower entry
		push('b', 7);
		push('a', 8);
		assertEquals("a8", levels());
	}

	private static HistoryRecord record(int messages) {
		HistoryRecord r = new HistoryRecord();
		r.name = "\u674e\u56db";
		r.description = "desc:1";
		r.extra = "91";
		r.count = 2;
		r.entries = new Vector();
		for (int i = 0; i < messages; i++) {
			// MessageInbox3 keeps its own replies under falling negative ids
			r.entries.addElement(new String[] {String.valueOf(i % 2 == 0 ? 1000 + i : -1 - i), "m" + i, "1"});
		}
		return r;
	}

	@Test
	public void historyRecordRoundTripKeepsTheNewest22AndTheTimeRange() throws Exception {
		HistoryRecord r = record(25);
		HistoryRecord back = new HistoryRecord();
		back.load(r.toBytes(), 4);
		assertEquals("\u674e\u56db", back.name);
		assertEquals("desc:1", back.description);
		assertEquals("91", back.extra);
		assertEquals(2, back.count);
		assertEquals(4, back.version);
		// the 3 oldest went, the rest kept their order and fields
		assertEquals(22, back.entries.size());
		// toBytes trims the source record too, down to the same 22 entries.
		assertEquals(22, r.entries.size());
		assertArrayEquals(new String[] {"-4", "m3", "1"}, (String[]) back.entries.elementAt(0));
		assertArrayEquals(new String[] {"1024", "m24", "1"}, (String[]) back.entries.elementAt(21));
		// the first string of an entry is its time id: the highest, and the lowest reply id
		assertEquals(1024, back.maxTime);
		// Of the kept entries 3 to 24, the lowest reply id is -1 - 23 = -24.
		assertEquals(-24, back.minTime);
		// an empty conversation
		back = new HistoryRecord();
		back.load(record(0).toBytes(), 1);
		assertEquals(0, back.entries.size());
		assertEquals("91", back.extra);
	}

	@Test
	public void macroTextKeepsEmptySteps() throws Exception {
		// A private static method, invoked with a null receiver.
		Method split = MessageScheduler.class.getDeclaredMethod("split", String.class, String.class);
		split.setAccessible(true);
		assertEquals(Arrays.asList("a", "", "b"), Arrays.asList((String[]) split.invoke(null, "a||b", "|")));
		// A trailing separator leaves an empty last step, and empty text gives one empty step.
		assertEquals(Arrays.asList("5 3", ""), Arrays.asList((String[]) split.invoke(null, "5 3|", "|")));
		assertEquals(Arrays.asList(""), Arrays.asList((String[]) split.invoke(null, "", "|")));
	}
}
