package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import calrarel.CalraRel;

/**
 * The world: owns the windows over the scene and handles every message the scene leaves.
 */
public class ChatScreen2 {
	public Vector panels = new Vector();
	public Vector pendingList = new Vector();
	public int cursor;
	public boolean busy;
	public int retryCount;
	public boolean loggedIn;
	public boolean paused;
	public boolean enabled;
	public char priority;
	public HistoryRecord player = new HistoryRecord();
	public String[] labels;
	public boolean fuActive;
	public String pendingBattle;
	public String pendingScript;
	public int[] slotCount;
	public int[] slotTop;
	public int[] slotSel;
	public int[] slotScroll = new int[10];
	public Vector[] slotItems;
	public Vector[] slotHits;
	public boolean recording;
	public String keyA;
	public String keyB;
	public Hashtable hintMap = new Hashtable();
	public boolean numbered;
	public int scrollOffset;
	public int focusLevel;
	public boolean menuOpen;
	public MapScreen3 mapScreen;
	public String mapMenuItems;
	public Vector activeTips = new Vector();
	public RichText tipText;
	public int tipTick;
	public int tipOffsetY;
	public int tipState;
	public MenuPanel2 mainWindow;
	public MenuPanel2 cachedWindow;
	public int displayMode;

	static {
		CalraRel.classLoaded("dz");
	}

	public ChatScreen2() {
	}

	public final int handleKey(int key) {
		return key;
	}

	public final void processMessages(Vector queue) {
	}

	public final void draw(Graphics g) {
	}

	public final void execute() {
	}

	public static void request(int kind, String arg) {
	}

	public static String commandFor(char keyChar) {
		return null;
	}

	public final MenuPanel2 openMenu(String markup, boolean add) {
		return null;
	}

	public final void addPage(String page) {
	}

	public final void showOption(String option, boolean add) {
	}

	public final void showText(MenuPanel2 window, String text, boolean add) {
	}

	public final void addLine(String line) {
	}

	public final void addMessage(String message) {
	}

	public static void staticClinitSuperClone() {
		CalraRel.classLoaded("dz");
	}

	public static void staticSuperCleaningRoutine() {
	}
}
