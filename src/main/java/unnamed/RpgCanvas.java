/*
 * Drives a single-screen game client. The constructor sets up a 176x208 off-screen buffer and
 * starts run on its own thread. run shows a splash image, loads the bundled name lists, defaults
 * and version text, and merges the saved settings. It then loops, painting the current scene and
 * the world into the buffer and copying it to the screen. Key events only store the latest key,
 * which the loop later translates and hands to the scene and world. Outgoing text goes through
 * sendCommand, which routes it by a leading marker and starts a Connection thread when none
 * exists; waitState, shared by these paths, blocks keys and drives the waiting bar.
 */
package unnamed;

import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import calrarel.FakeDisplay;
import calrarel.FakeMIDlet;
import calrarel.CalraRel;

public final class RpgCanvas extends FullCanvas implements Runnable{

	static {
		CalraRel.classLoaded("br");
	}
	
	/**
	 * Set by the constructor; static helpers such as loadResource, sendCommand and login reach
	 * instance methods through it, so they need a constructed canvas.
	 */
	public static RpgCanvas instance;
	public static Displayable currentDisplayable;
	
	public static Font font;
	public static int fontHeight;
	
	private static Image backBuffer;
	public static Graphics backGraphics;
	
	public static int screenWidth;
	public static int screenHeight;
	
	/**
	 * Incremented once per loop pass; it stays 0 until run reaches the loop, so keyPressed and
	 * keyReleased ignore keys during loading.
	 */
	public static volatile int frameCount;
	
	public static FakeMIDlet midlet;
	private static FakeDisplay display;
	
	public static String proxyAddress;
	public static int sequenceNumber;
	
	
	
	/**
	 * Text waiting to be shown; sendCommand adds local and cached lines here, and each frame
	 * passes it to scene.pick and world.updateItems.
	 */
	public static Vector messages = new Vector();
	
	/**
	 * Outgoing lines added by sendCommand, which also clears them when no connection can be set
	 * up.
	 */
	public static Vector commandQueue = new Vector();
	/**
	 * -1000 means no key; keyPressed stores the raw code, and the loop replaces it first by
	 * world.translate and then by scene.itemAt.
	 */
	private static volatile int pressedKey;
	
	public volatile static boolean keyHeld;
	public volatile static boolean ready;
	
	
	
	/**
	 * Flat list alternating map name and map data, oldest first, at most 16 elements (8 maps).
	 */
	private static Vector mapCache = new Vector();
	
	public static String mapName;
	public static byte[] mapData;
	
	public static Scene scene;
	public static KeyLabels world;
	
	public static String pendingText = "";
	public static Connection networkThread;
	
	public static Random random;
	
	public volatile static boolean stopped;
	
	public static Stack stateStack;
	
	/**
	 * Flat list alternating key and value strings; see getSetting and setSetting.
	 */
	private static Vector settings;
	
	/**
	 * -1 means idle; any value of 0 or above blocks key input, and above 0 the loop draws the
	 * waiting bar with this as the fill width, advancing it by 3 per frame.
	 */
	public static int waitState = -1;
	
	public static Hashtable imageCache;
	
	public static String[] nameList;
	public static String[] altNameList;
	public static Hashtable lookupTable;
	
	
	
	public static int settingMode = 2;
	public static int capacity;
	
	public static boolean enabled;
	
	public static byte mapType = 1;
	
	
	
	public static boolean active;
	
	public static volatile long lastTime = 1;
	
	
	/**
	 * Per-frame result of scene.pick; 0 lets the key and messages go on to the world.
	 */
	private byte sceneResult;
	
	public Vector pendingObjects;
	
	
	
	
	
	
	public static String[] headerNames;
	public static String[] soundNames;
	
	/**
	 * Text before the first dot of the bundled version; getVersion forces stored versions to start
	 * with it.
	 */
	private String versionMajor;
	
	
	public static int counter = 0;
	public static Vector queue = new Vector();
	
	public static String extraParams;
	
	public static int loginProgress = 0;
	
	/**
	 * Text, next read position and delimiter used by nextToken; set by setParseSource, one parse
	 * at a time per instance.
	 */
	private String parseText;
	private int parsePos;
	private String parseDelimiter;
	
	
	
	
	public RpgCanvas(FakeMIDlet m, FakeDisplay d) {
		midlet = m;
		display = d;
		
		instance = this;
		currentDisplayable = this;
		
		font = Font.getFont(0, 0, Font.SIZE_SMALL);
		fontHeight = font.getHeight();

		// Fixed screen size, not read from the device; every layout helper below uses these two
		// values.
		screenWidth = 176;
		screenHeight = 208; 
		
		font.stringWidth("\u786e\u5b9a");
		
		backBuffer = Image.createImage(screenWidth, screenHeight);
		backGraphics = backBuffer.getGraphics();
		backGraphics.setFont(font);
		
		
		
		imageCache = new Hashtable();
		lookupTable = new Hashtable();
		commandQueue = new Vector();

		settings = new Vector();
		stateStack = new Stack();
		random = new Random();
		pendingObjects = new Vector();
		
		
		// Marks no pending key, the value the loop checks before translating.
		pressedKey = -1000;
		

		capacity = 1000;
		settingMode = 2;
		
		// Started last, because run uses the buffer, caches and tables made above.
		new Thread(this).start();
	}
	
	
	
	/**
	 * Only blits the back buffer; all drawing happens in run on backGraphics, and
	 * repaint/serviceRepaints there bring it to the screen.
	 */
	public final void paint(Graphics g) {
		if (backBuffer != null) {
			g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);


		}
	}
	
	public final void keyPressed(int key) {
		// Star and pound are handled before the wait check, so they work even while a request is
		// pending or before the loop has started.
		if (key == Canvas.KEY_STAR) {
			
			new TextSender(SkillSettingsForm.intervalText, SkillSettingsForm.initialCommand, SkillSettingsForm.packageContent);
			return;
		}
		if (key == Canvas.KEY_POUND) {
			
			new SkillSettingsForm(midlet, display);
			return;
		}
		
		// keys are only taken while no request is pending and the loop is running
		if (waitState >= 0) {
			return;
		}
		
		if (frameCount <= 0) {
			return;
		}
		// Only the last key is kept; a second press before the next frame replaces the first.
		pressedKey = key;
		keyHeld = true;
	}
	
	public final void keyReleased(int key) {
		
		if (waitState >= 0) {
			return;
		}
		
		if (frameCount <= 0) {
			return;
		}
		
		keyHeld = false;
	}
	
	/**
	 * Keeps currentDisplayable in step with what the display shows.
	 */
	public static void showDisplayable(Displayable d) {
		display.setCurrent(d);
		currentDisplayable = d;
	}
	
	
	
	/**
	 * Writes all pairs as UTF-8 "key:value\n" lines into record 1 of store "rpg", adding the
	 * record on the first save. Keys must not contain ':' and neither part may contain a newline,
	 * or loadSettings splits them differently. Example: pairs usr=a and ver=2 give
	 * "usr:a\nver:2\n". Returns false if any step throws; the store is closed in every case.
	 */
	public static boolean saveSettings() {
		RecordStore store = null;
		try {
			store = CalraRel
					.openRecordStore("rpg", true, "br");
			byte[] data = new byte[0];
			for (int i = 0; i < settings.size(); i += 2) {
				byte[] temp = (((String) settings.elementAt(i)) + ":" + ((String) settings.elementAt(i + 1)))
						.getBytes("UTF-8");
				byte[] temp2 = new byte[data.length + temp.length + 1];
				System.arraycopy(data, 0, temp2, 0, data.length);
				System.arraycopy(temp, 0, temp2, data.length, temp.length);
				temp2[temp2.length - 1] = (byte) '\n';
				data = temp2;
			}
			// Record 1 is the first id a new store hands out, so setRecord updates the record
			// added by the first save.
			if (store.getNumRecords() == 0) {
				store.addRecord(data, 0, data.length);
			} else {
				store.setRecord(1, data, 0, data.length);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		} finally {
			try {
				if (store != null) {
					store.closeRecordStore();
				}
			} catch (Exception e) {
			}
		}
		return true;
	}
	
	/**
	 * Reads record 1 back line by line and merges each pair through setSetting, so loaded values
	 * replace earlier ones with the same key, and keys not stored keep their current value. Empty
	 * lines are skipped, and the split is at the first ':', so values may hold colons. A line
	 * without ':' makes substring throw, which ends loading at that line.
	 */
	public static void loadSettings() {
		RecordStore store = null;
		if (settings == null) {
			settings = new Vector();
		}
		try {
			store = CalraRel
					.openRecordStore("rpg", true, "br");
			// No record yet means nothing was saved; the current settings are left as they are.
			if (store.getNumRecords() == 0) {
				return;
			}
			byte[] data = store.getRecord(1);
			int start = 0;
			for (int i = 0; i < data.length; i++) {
				if (data[i] == (byte) '\n') {
					if (i > start) {
						byte[] temp = new byte[i - start];
						System.arraycopy(data, start, temp, 0, temp.length);
						String pair = new String(temp, "UTF-8");
						int index = pair.indexOf(":");
						setSetting(pair.substring(0, index), pair
								.substring(index + 1));
					}
					start = i + 1;
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			try {
				if (store != null) {
					store.closeRecordStore();
				}
			} catch (Exception e) {
			}
		}
	}
	
	/**
	 * Linear scan over the even positions; returns the value of the first matching key, or null if
	 * the key is absent.
	 */
	public static String getSetting(String key) {
		for (int i = 0; i < settings.size(); i += 2) {
			if (key.equals((String) settings.elementAt(i))) {
				return (String) settings.elementAt(i + 1);
			}
		}
		return null;
	}
	
	/**
	 * Replaces the value of an existing key in place, otherwise appends the pair, so each key
	 * occurs at most once.
	 */
	public static void setSetting(String key, String value) {
		for (int i = 0; i < settings.size(); i += 2) {
			if (key.equals((String) settings.elementAt(i))) {
				settings.setElementAt(value, i + 1);
				return;
			}
		}
		settings.addElement(key);
		settings.addElement(value);
	}
	
	
	/**
	 * Reads the whole resource into memory in 128-byte chunks; any failure, including a missing
	 * resource, returns null.
	 */
	public static byte[] loadResource(String s) {
		try {
			byte[] temp = new byte['\200'];
			InputStream s2 = CalraRel
					.getResourceAsStream(instance.getClass(), s, "br");
			ByteArrayOutputStream bs = new ByteArrayOutputStream();
			int len;
			while ((len = s2.read(temp)) != -1) {
				bs.write(temp, 0, len);
			}
			return bs.toByteArray();
		} catch (Exception ex) {
		}
		return null;
	}
	
	/**
	 * Reads /csys/<name>.dat, undoes the chained XOR keyed with the low byte of its length, and
	 * decodes the result as an image; any failure returns null.
	 */
	public static Image loadEncryptedImage(String img_name_String) {
		try {
			String some_path = "/csys/" + img_name_String + ".dat";
			byte[] data = loadResource(some_path);
			byte param = (byte) data.length;
			decrypt2_if_already_encrypted(data, param);
			return Image.createImage(data, 0, data.length);
		} catch (Exception ex) {
		}
		return null;
	}
	
	/**
	 * Each image is loaded once and then served from imageCache by name.
	 */
	public static Image getImage(String name) {
		Image i = (Image) imageCache.get(name);
		if (i == null) {
			i = loadEncryptedImage(name);
			imageCache.put(name, i);
		}
		return i;
	}
	
	// returns the cached map data and moves the entry to the end (most recently used)
	public static byte[] getCachedMap(String cacheId) {
		for (int i = 0; i < mapCache.size(); i += 2) {
			if (cacheId.equals((String) mapCache.elementAt(i))) {
				byte[] v = (byte[]) mapCache.elementAt(i + 1);
				String key = (String) mapCache.elementAt(i);
				mapCache.removeElementAt(i + 1);
				mapCache.removeElementAt(i);
				mapCache.addElement(key);
				mapCache.addElement(v);
				return v;
			}
		}
		return null;
	}
	
	
	/**
	 * Adds the current map as the newest pair and drops the oldest pair once more than 8 maps are
	 * held, then sends the names as a comma list. The name is not checked against existing
	 * entries, so a repeat adds a second pair. Example: cached "a" and "b" give "#maps 60 a,b,".
	 * The text has no marker, so sendCommand only queues it. mapName and mapData are cleared
	 * afterwards and must be set again before the next call.
	 */
	public static void sendMapList() {
		
		mapCache.addElement(mapName);
		mapCache.addElement(mapData);
		if (mapCache.size() > 16) {
			mapCache.removeElementAt(1);
			mapCache.removeElementAt(0);
		}
		
		
		StringBuffer uncompr = new StringBuffer();
		for (int i = 0; i < mapCache.size(); i += 2) {
			uncompr.append((String) mapCache.elementAt(i));
			uncompr.append(",");
		}
		sendCommand("#maps 60 " + uncompr.toString());
		
		mapName = null;
		mapData = null;
	}
	
	
	
	public static void drawClock(Graphics g, int x, int y, int millis) {
		
		// Clock frames sit side by side 16 pixels apart; the clip shows one 16x16 frame, and the
		// last argument picks which one by shifting the sheet left.
		g.setClip(x, y, 16, 16);
		g.drawImage((getImage("clock")), x - millis * 16, y, Graphics.TOP
				| Graphics.LEFT);
	}
	
	
	/**
	 * The icon sheet has 9 columns of 16x16 cells; index 20 selects column 2, row 2, so the sheet
	 * is drawn 32 pixels left of and above the clip.
	 */
	public static void drawIcon(Graphics g, int x, int y, int i) {
		g.setClip(x, y, 16, 16);
		g.drawImage((getImage("ico")), x - ((i % 9) << 4), y
				- ((i / 9) << 4), Graphics.TOP | Graphics.LEFT);
	}
	
	
	/**
	 * Small icons are 9x9 cells in a single row, picked by i.
	 */
	public static void drawSmallIcon(Graphics g, int x, int y, int i) {
		g.setClip(x, y, 9, 9);
		g.drawImage((getImage("si")), x - i * 9, y, Graphics.TOP | Graphics.LEFT);
	}
	
	
	/**
	 * Draws a 22-pixel bar at the bottom of the screen. With both labels and maximized, the full
	 * bar is drawn with s1 left-aligned and s2 right-aligned. Otherwise each label gets its own
	 * box, as wide as the text plus 6, built from the left part of the comm image with its last 3
	 * columns as the end cap.
	 */
	public static void drawCommandBar(Graphics g, String s1, String s2,
			boolean maximized) {
		Image img = getImage("comm");
		if (s1 == null || s2 == null || !maximized) {
			if (s1 != null) {
				int width = font.stringWidth(s1);
				g.setClip(0, screenHeight - 22, width + 3, 22);
				g.drawImage(img, 0, screenHeight - 22, Graphics.TOP
						| Graphics.LEFT);
				// Right cap: the image is placed so its last 3 columns land in the 3-pixel clip
				// after the text area.
				g.setClip(width + 3, screenHeight - 22, 3, 22);
				g.drawImage(img, width + 6 - img.getWidth(), screenHeight - 22,
						Graphics.TOP | Graphics.LEFT);
				g.setClip(0, screenHeight - 22, width + 3, 22);
				g.setColor(0xffffff);
				g.drawString(s1, 3, screenHeight - 19, Graphics.TOP
						| Graphics.LEFT);
			}
			if (s2 != null) {
				int width = font.stringWidth(s2);
				g.setClip(screenWidth - width - 6, screenHeight - 22,
						width + 3, 22);
				g.drawImage(img, screenWidth - width - 6, screenHeight - 22,
						Graphics.TOP | Graphics.LEFT);
				// Mirrored for the right label: the box starts width+6 from the right edge, and
				// the image's last 3 columns fill the final 3 pixels.
				g.setClip(screenWidth - 3, screenHeight - 22, 3, 22);
				g.drawImage(img, screenWidth - img.getWidth(), screenHeight
						- 22, Graphics.TOP | Graphics.LEFT);
				g.setClip(screenWidth - width - 6, screenHeight - 22,
						width + 3, 22);
				g.setColor(0xffffff);
				g.drawString(s2, screenWidth - width - 3, screenHeight - 19,
						Graphics.TOP | Graphics.LEFT);
			}
		} else {
			g.setClip(0, screenHeight - 22, screenWidth, 22);
			g.drawImage(img, 0, screenHeight - 22, Graphics.TOP | Graphics.LEFT);
			g.setColor(0xffffff);
			g.drawString(s1, 3, screenHeight - 19, Graphics.TOP | Graphics.LEFT);
			g.drawString(s2, screenWidth - 3, screenHeight - 19, Graphics.TOP
					| Graphics.RIGHT);
		}
	}
	
	
	/**
	 * Fills height in 32-pixel strips of the tou image, each drawn 2 pixels above its clip so the
	 * image's top two rows are cut; a shorter last strip covers the remainder. Example: height 110
	 * gives three full strips and one of 14.
	 */
	public static void drawTiledPanel(Graphics g, int x, int y, int width, int height) {
		int length = height / 32;
		for (int i = 0; i < length; i++) {
			g.setClip(x, y, width, 32);
			g.drawImage(getImage("tou"), x, y - 2,
					Graphics.TOP | Graphics.LEFT);
			y += 32;
		}
		if (height % 32 != 0) {
			g.setClip(x, y, width, height % 32);
			g.drawImage(getImage("tou"), x, y - 2,
					Graphics.TOP | Graphics.LEFT);
		}
	}
	
	
	/**
	 * A fixed 132x105 panel cut from the top-left of fback.
	 */
	public static void drawBackPanel(Graphics g, int x, int y) {
		int width = 132;
		int height = 105;
		g.setClip(x, y, width, height);
		g.drawImage(getImage("fback"), x, y, Graphics.TOP | Graphics.LEFT);
	}
	
	public final void drawMenu(Graphics g, int x, int y) {
		// A tiled panel 12 pixels down, then the fmenu frame over the whole 80x128 area.
		drawTiledPanel(g, x, y + 12, 80, 110);
		g.setClip(x, y, 80, 128);
		g.drawImage(getImage("fmenu"), x, y, Graphics.TOP | Graphics.LEFT);
	}
	
	/**
	 * Tiles b2 in 64x46 cells; on 176x208 that gives rows at y 0, 46, 92, 138 and 184 and columns
	 * at x 0, 64 and 128, with the last ones cut by the screen edge.
	 */
	public static void drawBackground(Graphics g) {
		
		for (int i = 0; i < screenHeight / 46 + 1; i++) {
			int y = i * 46;
			if (y >= screenHeight) {
				return;
			}
			for (int j = 0; j < screenWidth / 64 + 1; j++) {
				int x = j << 6;
				if (x >= screenWidth) {
					break;
				}
				g.setClip(x, y, 64, 46);
				g.drawImage(getImage("b2"), x, y, Graphics.TOP | Graphics.LEFT);
			}
		}
	}
	
	
	/**
	 * Draws each char as a 7x9 cell of the num sheet: digits use columns 0 to 9, '-' column 10,
	 * and '+' and ':' column 11, while rowNo picks the 9-pixel row. Other chars draw nothing but
	 * still advance x by 7. Example: "12" shows column 1 at x and column 2 at x+7.
	 */
	public static void drawNumber(Graphics g, int x, int y, String value, int rowNo) {
		Image b = getImage("num");
		int n = value.length();
		for (int i = 0; i < n; i++) {
			char ch = value.charAt(i);
			g.setClip(x, y, 7, 9);
			if (ch >= '0' && ch <= '9') {
				g.drawImage(b, x - 7 * (ch - 48), y - rowNo * 9,
						Graphics.TOP | Graphics.LEFT);
			} else if (ch == '-') {
				g.drawImage(b, x - 7 * 10, y - rowNo * 9, Graphics.TOP
						| Graphics.LEFT);
			} else if (ch == '+') {
				g.drawImage(b, x - 7 * 11, y - rowNo * 9, Graphics.TOP
						| Graphics.LEFT);
			} else if (ch == ':') {
				g.drawImage(b, x - 7 * 11, y - rowNo * 9, Graphics.TOP
						| Graphics.LEFT);
			}
			x += 7;
		}
	}
	
	public static void fillBar(Graphics g, int x, int y, int percent, int color) {
		// The filled width is percent pixels, at font height.
		g.setClip(x, y, percent, fontHeight);
		g.setColor(0x30d0ff);
		g.fillRect(x, y, percent, fontHeight);
	}
	
	public static void drawText(Graphics g, int x, int y, String text, int color) {
		// The clip is one text line, screenWidth wide starting at x.
		g.setClip(x, y, screenWidth, fontHeight);
		g.setColor(color);
		g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
	}
	
	
	/**
	 * Borders the rectangle (x,y)-(x2,y2) with 5-pixel edges: shu gives the left and right sides,
	 * heng the top and bottom. The bottom edge shows heng's rows 5 to 9, since the image starts 10
	 * pixels above y2 inside a 5-pixel clip, and each right end shows heng's last 5 columns.
	 */
	public static void drawFrame(Graphics g, int x, int y, int x2, int y2) {
		Image shu = getImage("shu");
		g.setClip(x, y, 5, y2 - y);
		g.drawImage(shu, x, y, Graphics.TOP | Graphics.LEFT);
		g.setClip(x2 - 5, y, 5, y2 - y);
		g.drawImage(shu, x2 - 5, y, Graphics.TOP | Graphics.LEFT);
		
		
		Image heng = getImage("heng");
		g.setClip(x, y, x2 - x, 5);
		g.drawImage(heng, x, y, Graphics.TOP | Graphics.LEFT);
		g.setClip(x2 - 5, y, 5, 5);
		g.drawImage(heng, x2 - heng.getWidth(), y, Graphics.TOP
				| Graphics.LEFT);
		g.setClip(x, y2 - 5, x2 - x, 5);
		g.drawImage(heng, x, y2 - 10, Graphics.TOP | Graphics.LEFT);
		g.setClip(x2 - 5, y2 - 5, x2 - x, 5);
		g.drawImage(heng, x2 - heng.getWidth(), y2 - 10,
				Graphics.TOP | Graphics.LEFT);
	}
	
	
	// picks the "id_" section out of the proxy list and splits its 's' and 'h' entries
	private boolean parseTagged(String verString, String id) {
		if (!id.endsWith("_")) {
			id = id + "_";
		}
		int index = verString.indexOf(id);
		if (index < 0) {
			return false;
		}
		// The section ends at the next '#' after the id, or at the end of the text. Example:
		// verString "#1_sA|hB#2_..." with id "1" gives section "sA|hB", so soundNames becomes
		// {"A"} and headerNames {"B"}.
		int index2 = verString.indexOf("#", index + 2);
		if (index2 < 0) {
			index2 = verString.length();
		}
		String t = verString.substring(index + id.length(), index2);
		Vector s = new Vector();
		Vector h = new Vector();
		setParseSource(t, 0, "|");
		// nextToken returns null for an empty token, so "||" ends the loop and later entries are
		// ignored; tokens starting with any other letter are dropped.
		while ((t = nextToken()) != null) {
			char ch = t.charAt(0);
			String value = t.substring(1);
			if (ch == 's') {
				s.addElement(value);
				continue;
			}
			if (ch == 'h') {
				h.addElement(value);
				continue;
			}
		}
		// Both arrays are replaced even when empty; true only means the id was found.
		headerNames = new String[h.size()];
		h.copyInto(headerNames);
		soundNames = new String[s.size()];
		s.copyInto(soundNames);
		return true;
	}
	
	/**
	 * The first char routes the text. ESC posts the rest as a local message and sends nothing.
	 * 0x1C looks the rest up as a setting key and, if it is found, posts the stored value instead
	 * of asking. '~' and '`' queue the rest and start the waiting bar at 1 and 201. Anything else
	 * is queued without touching waitState.
	 */
	public static void sendCommand(String text) {
		if (text.startsWith("\33")) {
			if (text.length() > 1) {
				messages.addElement(text.substring(1));
			}
			return;
		}
		if (text.startsWith("\34")) {
			String cacheId = getSetting(text.substring(1));
			// world.kind is set from the first char of the key even when the answer comes from the
			// settings.
			world.kind = text.substring(1).charAt(0);
			
			if (cacheId != null) {
				messages.addElement(cacheId);
				return;
			}
			commandQueue.addElement("cache " + text.substring(1));
			waitState = 1;
		} else if (text.startsWith("~")) {
			commandQueue.addElement(text.substring(1));
			waitState = 1;
		} else if (text.startsWith("`")) {
			commandQueue.addElement(text.substring(1));
			waitState = 201;
		} else {
			commandQueue.addElement(text);
		}
		if (networkThread == null && commandQueue.size() > 0) {

			String verString = getSetting("newproxy");
			if (proxyAddress != null) {
				int index = proxyAddress.indexOf("#");
				// Without a '#' past position 0, a section is chosen at random, but only while
				// none has been parsed yet: with 3 '#' in newproxy, abs(nextInt()) % 3 + 1 gives
				// 1, 2 or 3.
				if (index <= 0) {
					
					int count = 0;
					if (headerNames == null && soundNames == null) {
						for (int i = 0; i < verString.length(); i++) {
							if (verString.charAt(i) == '#') {
								count++;
							}
						}
						int nextPlace = Math.abs(random.nextInt()) % count
								+ 1;
						instance.parseTagged(verString, nextPlace + "");
					}
					networkThread = new Connection();
					networkThread.start();
					return;
				}
				// Otherwise the id is the tail starting at '#', and the thread starts only if that
				// section exists.
				String id = proxyAddress.substring(index);
				if (instance.parseTagged(verString, id)) {
					networkThread = new Connection();
					networkThread.start();
					return;
				}
			}
			
			// Reached when proxyAddress is null or its section is missing: queued lines are
			// dropped, the wait ends and an error line is posted.
			commandQueue.removeAllElements();
			waitState = -1;
			messages.addElement("<pmg> 无法建立网络连接");
		}
	}
	
	
	/**
	 * Runs once per canvas: loading first, then the endless frame loop; any exception ends the
	 * thread.
	 */
	public void run() {
		try {
			backGraphics.setClip(0, 0, screenWidth, screenHeight);
			
			Image image = loadEncryptedImage("first");
			
			backGraphics.drawImage(image, screenWidth / 2 - image.getWidth()
					/ 2, screenHeight / 2 - image.getHeight() / 2,
					Graphics.TOP | Graphics.LEFT);
			
			repaint();
			serviceRepaints();
			// The splash stays on screen for one second before loading starts.
			Thread.sleep(1000);
			
			byte[] data = loadResource("/csys/list.dat");
			byte l = (byte) data.length;
			// The bundled lists use the same chained XOR, keyed by the low byte of their length.
			decrypt2_if_already_encrypted(data, l);
			
			
			// sections separated by empty lines: names, alternative names, lookup pairs, setting pairs
			int pru = 0;
			Vector strings = new Vector();
			int g = 0;
			while (pru < data.length) {
				int i = pru;
				for (; i < data.length; i++) {
					if (data[i] == '\n') {
						break;
					}
				}
				// An empty line closes the section built so far; a section is stored only when
				// such a line follows it, and sections after the fourth are ignored.
				if (i == pru) {
					pru++;
					if (g == 0) {
						nameList = new String[strings.size()];
						for (int f = 0; f < nameList.length; f++) {
							nameList[f] = (String) strings.elementAt(f);
						}
					} else if (g == 1) {
						altNameList = new String[strings.size()];
						for (int f = 0; f < altNameList.length; f++) {
							altNameList[f] = (String) strings.elementAt(f);
						}
					} else if (g == 2) {
						// Pairs are consecutive lines: key, then value.
						for (int f = 0; f < strings.size(); f += 2) {
							lookupTable.put(strings.elementAt(f),
									strings.elementAt(f + 1));
						}
					} else if (g == 3) {
						for (int f = 0; f < strings.size(); f += 2) {
							setSetting((String) strings.elementAt(f),
									(String) strings.elementAt(f + 1));
						}
					}
					strings.removeAllElements();
					g++;
					continue;
				}
				byte[] temp = new byte[i - pru];
				System.arraycopy(data, pru, temp, 0, temp.length);
				strings.addElement(new String(temp, "UTF-8"));
				pru = i + 1;
			}
			
			
			data = loadResource("/csys/ver.dat");
			l = (byte) data.length;
			decrypt2_if_already_encrypted(data, l);
			String uaver = new String(data).trim();
			CalraRel.out.println(uaver);
			
			// The version text must contain a dot; the part before it becomes versionMajor.
			int dotIndex = uaver.indexOf(".");
			this.versionMajor = uaver.substring(0, dotIndex);
			
			proxyAddress = "dshx";
			
			// Loaded after the bundled defaults, so saved values override them for the same key.
			loadSettings();
			
			String settingValue = getSetting("setting");
			if (settingValue != null)
				settingMode = Integer.parseInt(settingValue);
			settingValue = getSetting("capacity");
			if (settingValue != null) {
				capacity = Integer.parseInt(settingValue);
				settingValue = null;
			}
			
			world = new KeyLabels();
			// Without a stored user, the first-run notice is queued; otherwise a SettingsScreen
			// starts as the scene.
			if (getSetting("usr") == null) {
				messages
						.addElement("<pmg(i)(c:[1]进入|[0]退出)(x:\u001b<rule)>\u001d{chat}欢迎进入《大宋豪侠》网络游戏。\u001a  《玩家守则》已于大宋豪侠官网\u001b3http://wap.game.example\u001b9公布，进入游戏后即被默认阅读并同意此守则，请自觉遵守。\u001a \u001b3每周一上午\u001b9为例行停机维护时间，如果无法登录，请换个时间再试。");
			} else {
				scene = new SettingsScreen();
			}
			
			while (true) {
				frameCount++;
				
				long currentTime = System.currentTimeMillis();
				backGraphics.setClip(0, 0, screenWidth, screenHeight);
				
				sceneResult = 0;
				
				// The key is first translated by the world, then offered to the scene unless the
				// scene took the frame.
				if (pressedKey != -1000) {
					pressedKey = world.translate(pressedKey);
				}
				
				
				if (scene != null) {
					sceneResult = scene.pick(messages);
					// A nonzero result from pick means the scene handled this frame, so the world
					// skips updateItems.
					if (sceneResult == 0) {
						pressedKey = scene.itemAt(pressedKey);
					}
				}
				if (sceneResult == 0) {
					world.updateItems(messages);
				}
				
				
				// The scene is drawn first and the world on top of it.
				if (scene != null) {
					scene.paint(backGraphics);
				}

				world.paint(backGraphics);
				
				int len = 86;
				if (waitState > 0) {
					int p = screenWidth / 2 - 44;
					int q = screenHeight * 3 / 4 - 6;
					g = waitState;
					int j = g;
					
					// waiting bar, its fill grows with waitState
					backGraphics.setClip(p, q, len, 9);
					backGraphics.drawImage(getImage("jd"), p, q,
							Graphics.TOP | Graphics.LEFT);
					backGraphics.setClip(p + 2, q + 2, j, 5);
					backGraphics.drawImage(getImage("jd"), p + 2 + j - 17, q
							- 9 + 2, Graphics.TOP | Graphics.LEFT);
					// Steps run 1, 4, 7 up to 82, then 85 wraps back to 1, so the fill cycles
					// every 28 frames; a start at 201 wraps after one frame.
					waitState += 3;
					if (waitState > 82) {
						waitState = 1;
					}
					
					if (loginProgress >= 0) {
						
						if (settingMode > 1) {
							String text = null;
							// Above 133 a fixed message is shown; otherwise loginProgress*150/1000
							// is appended, so 100 shows 15. The value drops by one per frame until
							// it reaches 0.
							if (loginProgress > 133) {
								text = "再次尝试登录！";
							} else if (loginProgress >= 0) {
								text = "登录中...." + loginProgress * 150 / 1000;
							}
							
							Graphics gg = backGraphics;
							int centerX = screenWidth / 2;
							int bottomY = screenHeight * 3 / 4 + 6;
							int tp = Graphics.HCENTER | Graphics.TOP;
							
							gg.setClip(0, 0, screenWidth, screenHeight);
							// Four black copies, one pixel off on each side under the white text,
							// give an outline.
							gg.setColor(0x0);
							gg.drawString(text, centerX - 1, bottomY, tp);
							gg.drawString(text, centerX + 1, bottomY, tp);
							gg.drawString(text, centerX, bottomY - 1, tp);
							gg.drawString(text, centerX, bottomY + 1, tp);
							gg.setColor(0xffffff);
							gg.drawString(text, centerX, bottomY, tp);
							
							
							if (loginProgress > 0)
								loginProgress--;
						}
					}
					
				} else {
					// Any non-positive waitState resets loginProgress to -1, which hides the text
					// until something sets it again.
					loginProgress = -1;
				}
				
				repaint();
				serviceRepaints();
				
				
				// Sleeps the rest of a 10 ms frame, or a full 10 ms when the frame took longer, so
				// the thread always yields.
				long elapsedTime = System.currentTimeMillis() - currentTime;
				if (elapsedTime < 10) {
					Thread.sleep(10 - elapsedTime);
				} else {
					Thread.sleep(10);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	
	
	
	/**
	 * Resets the connection and world state, drops the map cache and sends the login block: a
	 * header line, a version line and the map and character requests. The header is the stored
	 * user and password joined by 0x1F and followed by 0x1E and "ds", or "new" when either is
	 * missing. networkThread is cleared first so that sendCommand starts a fresh Connection.
	 */
	public static void login() {
		
		networkThread = null;
		world.connected = false;
		world.sequence = 0;
		mapCache.removeAllElements();
		world.paused = false;
		world.items.removeAllElements();
		String username = getSetting("usr");
		String password_string = getSetting("pwd");
		
		// getVersion with null only reads, and relies on versionMajor from run when uaver is
		// stored.
		String verString = instance.getVersion(null);
		
		// Example: version "1.2", ver "5" and record name r give "1.2.5", then 0x1D, then "r";
		// extraParams follows after '|'.
		String extra = verString + "." + getSetting("ver")
				+ "\35"
				+ world.record.name;
		
		String header = "new";
		if (username != null && password_string != null) {
			header = username + "\37" + password_string + "\36ds";
		}
		
		if (extraParams != null) {
			extra += "|" + extraParams;
		}
		
		pendingText = "";
		sequenceNumber = 0;
		sendCommand(header + "\n" + extra + "\n" + "#maps 60\n#chs");
		
		// The block has no marker, so the wait is started here explicitly.
		waitState = 1;
	}
	
	public final String getVersion(String sequence) {
		String ret = getSetting("uaver");
		if (ret == null) {
			byte[] data = loadResource("/csys/ver.dat");
			int len = data.length;
			decrypt2_if_already_encrypted(data, (byte) len);
			ret = new String(data).trim();
			// Stores the version with its fifth dot-separated field replaced by sequence. Example:
			// with "9", "1.2.3.4.5.6" gives "1.2.3.4.9.6" and "1.2.3.4.5" gives "1.2.3.4.9", while
			// fewer than four dots just appends ".9".
			if (sequence != null) {
				int lastDotIndex = -1;
				int dotIndex = -1;
				int dotCount = 0;
				for (int i = 0; i < ret.length(); i++) {
					if (ret.charAt(i) == '.') {
						dotCount++;
						if (dotCount == 4) {
							lastDotIndex = i;
						}
						if (dotCount == 5) {
							dotIndex = i;
							break;
						}
					}
				}
				if (lastDotIndex > 0 && dotIndex > 0) {
					ret = ret.substring(0, lastDotIndex) + "." + sequence
							+ ret.substring(dotIndex);
				} else if (lastDotIndex > 0 && dotIndex < 0) {
					ret = ret.substring(0, lastDotIndex) + "." + sequence;
				} else {
					ret = ret + "." + sequence;
				}
				// Kept only in memory until saveSettings runs.
				setSetting("uaver", ret);
			}
		} else {
			// A stored version keeps its tail but takes the bundled major part: stored "2.5.1"
			// with versionMajor "3" becomes "3.5.1".
			if (!ret.startsWith(versionMajor)) {
				ret = versionMajor + ret.substring(ret.indexOf("."));
			}
		}
		return ret;
	}
	
	// chained xor, each byte with the previous result, seeded by the length
	public static byte[] decrypt(byte[] data) {
		byte l = (byte) data.length;
		// Example: {1,2} with length 2 gives {3,1}; decrypt2_if_already_encrypted with key 2 turns
		// it back into {1,2}.
		for (int i = 0; i < data.length; i++) {
			data[i] ^= l;
			l = data[i];
		}
		return data;
	}
	
	// undoes the chained xor in place
	public static void decrypt2_if_already_encrypted(byte[] data, byte l)
	{
		// Runs from the end, so each byte is XORed with its still-unchanged predecessor.
		for (int i = data.length - 1; i > 0; i--) {
			data[i] ^= data[i - 1];
		}
		if (data.length > 0) {
			data[0] ^= l;
		}
	}
	
	
	
	
	public static void pushState(String prompt, char replyType) {
		
		
		// An empty stack, or reply type 'a', starts over with just this prompt.
		if (stateStack.empty()) {
			stateStack.addElement(prompt);
			return;
		}
		
		if (replyType == 'a') {
			stateStack.removeAllElements();
			stateStack.addElement(prompt);
			return;
		}
		
		// the level after "(g:" decides whether to push, replace or pop
		while (true) {
			if (stateStack.empty()) {
				stateStack.push(prompt);
				return;
			}
			String tried = (String) stateStack.peek();
			char tt = tried.charAt(tried.indexOf("(g:") + 3);
			// Example: levels [1,3] with new level 2 pop 3, then push on top of 1, giving [1,2];
			// an equal level replaces the top.
			if (replyType > tt) {
				stateStack.push(prompt);
				return;
			}
			if (replyType == tt) {
				stateStack.pop();
				stateStack.push(prompt);
				return;
			}
			if (replyType < tt) {
				stateStack.pop();
			}
			
		}
	}
	
	/**
	 * Returns the text up to the next delimiter and moves past it. An empty token (delimiter right
	 * at parsePos) yields null but still advances. After the last token, parsePos goes past the
	 * end, so further calls return null. Example: "a|b" gives "a", "b", then null.
	 */
	public final String nextToken() {
		int index = parseText.indexOf(parseDelimiter, parsePos);
		String t = null;
		if (index == parsePos) {
			parsePos = index + 1;
		} else if (index > parsePos) {
			t = parseText.substring(parsePos, index);
			parsePos = index + 1;
		} else if (parsePos < parseText.length()) {
			t = parseText.substring(parsePos);
			parsePos = parseText.length() + 1;
		}
		return t;
	}
	
	/**
	 * Must be called before nextToken; it restarts the shared parse state.
	 */
	public final void setParseSource(String text, int pos, String delimiter) {
		parseText = text;
		parsePos = pos;
		parseDelimiter = delimiter;
	}
	
	
	
	/**
	 * Returns null when the resource can't be read.
	 */
	public static FontGlyph loadChunk(String name) {
		byte[] bdata = loadResource("c/" + name + ".chj");
		if (bdata != null) {
			return new FontGlyph(bdata, name);
		}
		return null;
	}
	
	
	/**
	 * Keypad 2, 4, 5, 6 and 8 map to the directions and fire; other codes go through
	 * getGameAction, and a code it rejects gives -1.
	 */
	public static int mapKeyCode(int key) {
		switch (key) {
			case Canvas.KEY_NUM2: return Canvas.UP;
			case Canvas.KEY_NUM4: return Canvas.LEFT;
			case Canvas.KEY_NUM5: return Canvas.FIRE;
			case Canvas.KEY_NUM6: return Canvas.RIGHT;
			case Canvas.KEY_NUM8: return Canvas.DOWN;
			// soft keys are passed through unchanged
			case -7: case -6:
			return key;
		}
		
		try {
			return instance.getGameAction(key);
		} catch (Exception ex) {
			return -1;
		}
	}
	
	/**
	 * The arrow sheet has 17x10 cells side by side; dir picks the cell.
	 */
	public static void drawArrow(Graphics g, int x, int y, int dir) {
		g.setClip(x, y, 17, 10);
		g.drawImage(getImage("arr"), x - 17 * dir, y, Graphics.TOP
				| Graphics.LEFT);
	}
	
	public static void drawOutlinedText(Graphics g, String s, int x, int y, int color1,
			int color2) {
		int x2 = 10;
		// Black copies at all nine offsets of a 3x3 grid, then white on top, give a one-pixel
		// outline.
		g.setColor(0x0);
		for (int i = -1; i <= 1; i++) {
			for (int j = -1; j <= 1; j++) {
				g.drawString(s, x2 + i, y + j, 0);
			}
		}
		g.setColor(0xffffff);
		g.drawString(s, x2, y, 0);
	}
	
	/**
	 * Sets every static field to null, zero or false.
	 */
	public static void staticSuperCleaningRoutine()
	{
		instance = null;
		currentDisplayable = null;
		font = null;
		fontHeight = 0;
		backBuffer = null;
		backGraphics = null;
		screenWidth = 0;
		screenHeight = 0;
		frameCount = 0;
		midlet = null;
		display = null;
		proxyAddress = null;
		sequenceNumber = 0;
		messages = null;
		commandQueue = null;
		pressedKey = 0;
		keyHeld = false;
		ready = false;
		mapCache = null;
		scene = null;
		world = null;
		pendingText = null;
		networkThread = null;
		random = null;
		stopped = false;
		stateStack = null;
		settings = null;
		waitState = 0;
		imageCache = null;
		nameList = null;
		altNameList = null;
		lookupTable = null;
		settingMode = 0;
		capacity = 0;
		enabled = false;
		mapType = 0;
		active = false;
		mapName = null;
		mapData = null;
		lastTime = 0;
		headerNames = null;
		soundNames = null;
		counter = 0;
		queue = null;
		extraParams = null;
		loginProgress = 0;		
	}
	
	/**
	 * Restores the values the static initializers give and repeats the classLoaded call, so
	 * running it after staticSuperCleaningRoutine leaves these statics as on first load; the
	 * others stay cleared until set again.
	 */
	public static void staticClinitSuperClone()
	{
		CalraRel.classLoaded("br");
		messages = new Vector();
		commandQueue = new Vector();
		mapCache = new Vector();
		pendingText = "";
		waitState = -1;
		settingMode = 2;
		mapType = 1;
		lastTime = 1;	
		counter = 0;
		queue = new Vector();
	}
}
