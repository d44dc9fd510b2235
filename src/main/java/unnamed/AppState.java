/*
 * Runs a full-screen 176x208 canvas that holds the client's shared state in statics, draws every
 * frame into an off-screen image and copies that image to the screen in paint. The constructor
 * sets up the state and starts run on its own thread. run shows a splash, loads the scrambled
 * resource list and the saved settings, then loops about every 10 ms: it feeds the latched key to
 * world and screen, lets them consume the messages vector, draws both and repaints. sendCommand
 * queues outgoing text in pending and starts a Connection2 when none exists. The drawing helpers
 * clip to one cell of a cached sprite-strip image.
 */
package unnamed;

import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import calrarel.FakeDisplay;
import calrarel.FakeMIDlet;
import calrarel.CalraRel;

public final class AppState extends FullCanvas implements Runnable {

	public static AppState instance;
	public static Displayable current;
	public static Font font;
	public static int fontHeight;
	private static Image buffer;
	public static Graphics graphics;
	public static int width;
	public static int height;
	public static volatile int frames;
	public static FakeMIDlet midlet;
	private static FakeDisplay display;
	public static String serverHost;
	public static int cursor;
	/**
	 * Incoming lines that screen.update and world.update consume each frame; sendCommand also
	 * appends local lines here.
	 */
	public static Vector messages;
	/**
	 * Outgoing commands that wait for the network; sendCommand adds to it and clears it when no
	 * connection can be started.
	 */
	public static Vector pending;
	/**
	 * Key code latched by keyPressed and consumed by the run loop; -1000 means no key is waiting.
	 */
	private static volatile int lastKey;
	public static volatile boolean keyDown;
	public static volatile boolean busy;
	/**
	 * Alternating key String and byte[] pairs, with the most recently used pair at the end;
	 * saveMapCache keeps at most 8 pairs.
	 */
	private static Vector mapCache;
	public static CellRenderer screen;
	public static ChatScreen world;
	public static String lastInput;
	public static Connection2 network;
	public static Random random;
	public static volatile boolean ready;
	public static Stack stateStack;
	/**
	 * Flat list of alternating key and value strings; getSetting and putSetting scan only the even
	 * indices.
	 */
	private static Vector settings;
	/**
	 * -1 means idle; a positive value draws the animated progress bar and stops keyPressed from
	 * latching keys.
	 */
	public static int loadProgress;
	public static Hashtable imageCache;
	public static String[] mapNames;
	public static String[] itemNames;
	public static Hashtable aliases;
	public static int mode;
	public static int capacity;
	public static boolean debug;
	public static byte protocolType;
	public static boolean connecting;
	public static String pendingKey;
	public static byte[] pendingData;
	private byte updateResult;
	public Vector extras;
	public static volatile long timestamp;
	public static String[] hintNames;
	public static String[] statNames;
	private String baseVersion;
	public static int lastError;
	public static Vector eventQueue;
	public static String clientTag;
	/**
	 * Counts down once per frame while the progress bar shows, and is set to -1 whenever loading
	 * ends.
	 */
	public static int loginTimer;
	/**
	 * State shared by setTokens and nextToken: the text, the next scan position and the delimiter.
	 */
	private String scriptText;
	private int scanPos;
	private String delimiter;

	static {
		// Sets the startup values that staticClinitSuperClone sets again later.
		CalraRel.classLoaded("cz");
		messages = new Vector();
		pending = new Vector();
		mapCache = new Vector();
		lastInput = "";
		loadProgress = -1;
		mode = 2;
		protocolType = 1;
		timestamp = 1L;
		lastError = 0;
		eventQueue = new Vector();
	}

	/**
	 * Must run before any helper that uses instance, because readResource calls
	 * instance.getClass(); the thread starts last, so run sees every field already set.
	 */
	public AppState(FakeMIDlet midlet, FakeDisplay display) {
		AppState.midlet = midlet;
		AppState.display = display;
		instance = this;
		AppState.current = this;
		AppState.font = Font.getFont(0, 0, 8);
		AppState.fontHeight = AppState.font.getHeight();
		width = 176;
		height = 208;
		AppState.font.stringWidth("确定");
		buffer = Image.createImage(width, height);
		AppState.graphics = buffer.getGraphics();
		AppState.graphics.setFont(font);
		imageCache = new Hashtable();
		aliases = new Hashtable();
		AppState.pending = new Vector();
		settings = new Vector();
		AppState.stateStack = new Stack();
		AppState.random = new Random();
		this.extras = new Vector();
		// -1000 is the "no key" sentinel that the run loop tests.
		lastKey = -1000;
		AppState.capacity = 1000;
		mode = 2;
		new Thread(this).start();
	}

	public final void paint(final Graphics graphics) {
		if (buffer != null) {
			graphics.drawImage(buffer, 0, 0, 20);
		}
	}

	/**
	 * Key 42 ('*') sends a message built from SkillSettingsForm2's statics and key 35 ('#') opens
	 * that form. Any other key is latched only when no progress bar shows and the loop has drawn
	 * at least one frame.
	 */
	public final void keyPressed(int i) {
		if (i == 42) {
			new MessageSender(SkillSettingsForm2.recipient, SkillSettingsForm2.message, SkillSettingsForm2.mode);
			return;
		}
		if (i == 35) {
			new SkillSettingsForm2(midlet, display);
			return;
		}
		if (loadProgress < 0 && frames > 0) {
			lastKey = i;
			keyDown = true;
		}
	}

	public final void keyReleased(int i) {
		if (loadProgress < 0 && frames > 0) {
			keyDown = false;
		}
	}

	public static void setScreen(final Displayable current) {
		display.setCurrent(current);
		AppState.current = current;
	}

	/**
	 * Writes each settings pair as a UTF-8 "key:value" line ending in byte 10, so
	 * ["a","1","bb","2"] becomes "a:1\nbb:2\n". The array is grown by one pair at a time, and the
	 * result goes into record 1, which is added when the store is empty. It returns false if
	 * anything throws, and closes the store in every case.
	 */
	public static boolean saveRecords() {
		RecordStore openRecordStore = null;
		try {
			openRecordStore = CalraRel.openRecordStore("rpg", true, "cz");
			byte[] array = new byte[0];
			for (int i = 0; i < settings.size(); i += 2) {
				final byte[] bytes = (String.valueOf((String) settings.elementAt(i)) + ":"
						+ (String) settings.elementAt(i + 1)).getBytes("UTF-8");
				final byte[] grown = new byte[array.length + bytes.length + 1];
				System.arraycopy(array, 0, grown, 0, array.length);
				System.arraycopy(bytes, 0, grown, array.length, bytes.length);
				grown[grown.length - 1] = 10;
				array = grown;
			}
			if (openRecordStore.getNumRecords() == 0) {
				openRecordStore.addRecord(array, 0, array.length);
			} else {
				openRecordStore.setRecord(1, array, 0, array.length);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		} finally {
			try {
				if (openRecordStore != null) {
					openRecordStore.closeRecordStore();
				}
			} catch (Exception closeEx) {
			}
		}
		return true;
	}

	/**
	 * Splits record 1 on byte 10, skips empty lines and ignores bytes after the last newline. Each
	 * line is split at its first ':', so values may hold ':'. Pairs go through putSetting, so
	 * stored values override defaults loaded earlier. A line without ':' makes substring throw,
	 * which ends the parse but keeps the pairs already read.
	 */
	public static void loadRecords() {
		RecordStore openRecordStore = null;
		if (settings == null) {
			settings = new Vector();
		}
		try {
			openRecordStore = CalraRel.openRecordStore("rpg", true, "cz");
			if (openRecordStore.getNumRecords() > 0) {
				final byte[] record = openRecordStore.getRecord(1);
				int start = 0;
				for (int i = 0; i < record.length; ++i) {
					if (record[i] == 10) {
						if (i > start) {
							final byte[] array = new byte[i - start];
							System.arraycopy(record, start, array, 0, array.length);
							final String s = new String(array, "UTF-8");
							final int index = s.indexOf(":");
							putSetting(s.substring(0, index), s.substring(index + 1));
						}
						start = i + 1;
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			try {
				if (openRecordStore != null) {
					openRecordStore.closeRecordStore();
				}
			} catch (Exception closeEx) {
			}
		}
	}

	/**
	 * Returns null when the key is absent.
	 */
	public static String getSetting(final String s) {
		for (int i = 0; i < settings.size(); i += 2) {
			if (s.equals(settings.elementAt(i))) {
				return (String) settings.elementAt(i + 1);
			}
		}
		return null;
	}

	/**
	 * Replaces the value of an existing key, otherwise appends a new pair at the end.
	 */
	public static void putSetting(final String s, final String value) {
		for (int i = 0; i < settings.size(); i += 2) {
			if (s.equals(settings.elementAt(i))) {
				settings.setElementAt(value, i + 1);
				return;
			}
		}
		settings.addElement(s);
		settings.addElement(value);
	}

	/**
	 * Reads the stream in 128-byte chunks; any exception gives null instead of data.
	 */
	public static byte[] readResource(final String s) {
		try {
			final byte[] array = new byte[128];
			final InputStream resourceAsStream = CalraRel.getResourceAsStream(instance.getClass(), s, "cz");
			final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			int read;
			while ((read = resourceAsStream.read(array)) != -1) {
				byteArrayOutputStream.write(array, 0, read);
			}
			return byteArrayOutputStream.toByteArray();
		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * Images are stored scrambled by xorChain and are unscrambled here with the low byte of the
	 * data length as the key. Any failure gives null.
	 */
	public static Image loadImage(final String str) {
		try {
			final byte[] data = readResource("/csys/" + str + ".dat");
			xorWithKey(data, (byte) data.length);
			return Image.createImage(data, 0, data.length);
		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * Loads each image once and keeps it in imageCache. Hashtable rejects null values, so when a
	 * load fails, put throws instead of caching.
	 */
	public static Image getImage(final String key) {
		Image image;
		if ((image = (Image) imageCache.get(key)) == null) {
			imageCache.put(key, image = loadImage(key));
		}
		return image;
	}

	/**
	 * On a hit, moves the pair to the end of mapCache to mark it most recently used, and returns
	 * its data.
	 */
	public static byte[] takeMapCache(final String s) {
		for (int i = 0; i < mapCache.size(); i += 2) {
			if (s.equals((String) mapCache.elementAt(i))) {
				final byte[] array = (byte[]) mapCache.elementAt(i + 1);
				final String key = (String) mapCache.elementAt(i);
				mapCache.removeElementAt(i + 1);
				mapCache.removeElementAt(i);
				mapCache.addElement(key);
				mapCache.addElement(array);
				return array;
			}
		}
		return null;
	}

	/**
	 * Needs pendingKey and pendingData set beforehand. Past 8 pairs it drops the oldest pair at
	 * the front. It then sends the key list with a comma after each key, so keys a and b give
	 * "#maps 60 a,b,", and clears both pending fields.
	 */
	public static void saveMapCache() {
		mapCache.addElement(pendingKey);
		mapCache.addElement(pendingData);
		if (mapCache.size() > 16) {
			mapCache.removeElementAt(1);
			mapCache.removeElementAt(0);
		}
		final StringBuffer sb = new StringBuffer();
		for (int i = 0; i < mapCache.size(); i += 2) {
			sb.append((String) mapCache.elementAt(i));
			sb.append(",");
		}
		sendCommand("#maps 60 " + sb.toString());
		pendingKey = null;
		pendingData = null;
	}

	/**
	 * The clock image is a strip of 16-pixel frames side by side; frame 2 shifts the image left by
	 * 32 so only that frame falls inside the clip.
	 */
	public static void drawClock(final Graphics graphics, final int x, final int y, final int frame) {
		graphics.setClip(x, y, 16, 16);
		graphics.drawImage(getImage("clock"), x - frame * 16, y, 20);
	}

	/**
	 * The icon sheet has 9 columns of 16-pixel cells; index 20 picks column 2, row 2, so the image
	 * is drawn at (x-32, y-32).
	 */
	public static void drawIcon(final Graphics graphics, final int x, final int y, final int index) {
		graphics.setClip(x, y, 16, 16);
		graphics.drawImage(getImage("ico"), x - (index % 9 << 4), y - (index / 9 << 4), 20);
	}

	public static void drawSmallIcon(final Graphics graphics, final int x, final int y, final int index) {
		graphics.setClip(x, y, 9, 9);
		graphics.drawImage(getImage("si"), x - index * 9, y, 20);
	}

	/**
	 * Anchors 20 and 24 are top-left and top-right. With both labels and full set, it draws the
	 * whole bar. Otherwise each label gets its own tab: the left part of the image, text width
	 * plus 3 pixels wide, then the image's last 3 columns as the tab edge. For a 30-pixel label
	 * the tab spans 0–33 and its edge 33–36.
	 */
	public static void drawCommandBar(final Graphics graphics, final String left, final String right,
			final boolean full) {
		final Image image = getImage("comm");
		if (left != null && right != null && full) {
			graphics.setClip(0, height - 22, width, 22);
			graphics.drawImage(image, 0, height - 22, 20);
			graphics.setColor(16777215);
			graphics.drawString(left, 3, height - 19, 20);
			graphics.drawString(right, width - 3, height - 19, 24);
			return;
		}
		if (left != null) {
			final int textWidth = font.stringWidth(left);
			graphics.setClip(0, height - 22, textWidth + 3, 22);
			graphics.drawImage(image, 0, height - 22, 20);
			graphics.setClip(textWidth + 3, height - 22, 3, 22);
			graphics.drawImage(image, textWidth + 6 - image.getWidth(), height - 22, 20);
			graphics.setClip(0, height - 22, textWidth + 3, 22);
			graphics.setColor(16777215);
			graphics.drawString(left, 3, height - 19, 20);
		}
		if (right != null) {
			final int textWidth = font.stringWidth(right);
			graphics.setClip(width - textWidth - 6, height - 22, textWidth + 3, 22);
			graphics.drawImage(image, width - textWidth - 6, height - 22, 20);
			graphics.setClip(width - 3, height - 22, 3, 22);
			graphics.drawImage(image, width - image.getWidth(), height - 22, 20);
			graphics.setClip(width - textWidth - 6, height - 22, textWidth + 3, 22);
			graphics.setColor(16777215);
			graphics.drawString(right, width - textWidth - 3, height - 19, 20);
		}
	}

	/**
	 * Stacks the "tou" image in 32-pixel bands, offset up 2 pixels so its top rows are skipped.
	 * For h=110 that is three full bands and a 14-pixel remainder.
	 */
	public static void drawTiles(final Graphics graphics, final int x, int y, final int w, final int h) {
		for (int rows = h / 32, i = 0; i < rows; ++i) {
			graphics.setClip(x, y, w, 32);
			graphics.drawImage(getImage("tou"), x, y - 2, 20);
			y += 32;
		}
		if (h % 32 != 0) {
			graphics.setClip(x, y, w, h % 32);
			graphics.drawImage(getImage("tou"), x, y - 2, 20);
		}
	}

	public static void drawPanelBack(final Graphics graphics, final int x, final int y) {
		graphics.setClip(x, y, 132, 105);
		graphics.drawImage(getImage("fback"), x, y, 20);
	}

	/**
	 * The tiles go down first so the "fmenu" frame is drawn over them.
	 */
	public final void drawMenuPanel(final Graphics graphics, final int x, final int y) {
		drawTiles(graphics, x, y + 12, 80, 110);
		graphics.setClip(x, y, 80, 128);
		graphics.drawImage(getImage("fmenu"), x, y, 20);
	}

	/**
	 * Covers the screen with 64x46 "b2" cells; at 176x208 that is 3 columns by 5 rows. The breaks
	 * skip a cell that would start past the edge when a size divides evenly.
	 */
	public static void drawBackground(final Graphics graphics) {
		for (int i = 0; i < height / 46 + 1; ++i) {
			final int top = i * 46;
			if (top >= height) {
				break;
			}
			for (int j = 0; j < width / 64 + 1; ++j) {
				final int left = j << 6;
				if (left >= width) {
					break;
				}
				graphics.setClip(left, top, 64, 46);
				graphics.drawImage(getImage("b2"), left, top, 20);
			}
		}
	}

	/**
	 * "num" is a grid of 7x9 glyphs: digits 0–9 in columns 0–9, '-' in column 10, and '+' and ':'
	 * both in column 11, with row picking the glyph row. Other characters leave a blank 7-pixel
	 * gap.
	 */
	public static void drawNumber(final Graphics graphics, int x, final int y, final String s, final int row) {
		final Image image = getImage("num");
		for (int i = 0; i < s.length(); ++i) {
			final char ch = s.charAt(i);
			graphics.setClip(x, y, 7, 9);
			if (ch >= '0' && ch <= '9') {
				graphics.drawImage(image, x - 7 * (ch - '0'), y - row * 9, 20);
			} else if (ch == '-') {
				graphics.drawImage(image, x - 70, y - row * 9, 20);
			} else if (ch == '+') {
				graphics.drawImage(image, x - 77, y - row * 9, 20);
			} else if (ch == ':') {
				graphics.drawImage(image, x - 77, y - row * 9, 20);
			}
			x += 7;
		}
	}

	public static void drawHighlightBar(final Graphics graphics, final int x, final int y, final int width,
			final int h) {
		graphics.setClip(x, y, width, fontHeight);
		graphics.setColor(3199231);
		graphics.fillRect(x, y, width, fontHeight);
	}

	/**
	 * Clips to one text line starting at x and as wide as the screen.
	 */
	public static void drawText(final Graphics graphics, final int x, final int y, final String s, final int color) {
		graphics.setClip(x, y, width, fontHeight);
		graphics.setColor(color);
		graphics.drawString(s, x, y, 20);
	}

	/**
	 * Draws the 5-pixel "shu" strip down both sides and the "heng" strip along the top and bottom.
	 * The corners take the right end of "heng", and the bottom edge is drawn 10 pixels up so the
	 * image's lower 5 rows show.
	 */
	public static void drawFrame(final Graphics graphics, final int left, final int top, final int right,
			final int bottom) {
		Image image = getImage("shu");
		graphics.setClip(left, top, 5, bottom - top);
		graphics.drawImage(image, left, top, 20);
		graphics.setClip(right - 5, top, 5, bottom - top);
		graphics.drawImage(image, right - 5, top, 20);
		image = getImage("heng");
		graphics.setClip(left, top, right - left, 5);
		graphics.drawImage(image, left, top, 20);
		graphics.setClip(right - 5, top, 5, 5);
		graphics.drawImage(image, right - image.getWidth(), top, 20);
		graphics.setClip(left, bottom - 5, right - left, 5);
		graphics.drawImage(image, left, bottom - 10, 20);
		graphics.setClip(right - 5, bottom - 5, right - left, 5);
		graphics.drawImage(image, right - image.getWidth(), bottom - 10, 20);
	}

	/**
	 * Finds tag plus "_" in the text and reads up to the next '#'. Tokens split on '|' go to
	 * statNames when they start with 's' and to hintNames when they start with 'h'; others are
	 * dropped. With text "1_sA|hB#…" and tag "1", statNames is ["A"] and hintNames is ["B"]. A
	 * missing tag returns false and leaves both arrays as they were.
	 */
	private boolean parseTagged(final String text, final String tag) {
		final String key = tag.endsWith("_") ? tag : (String.valueOf(tag) + "_");
		final int start = text.indexOf(key);
		if (start < 0) {
			return false;
		}
		final int end = text.indexOf("#", start + 2);
		final String body = text.substring(start + key.length(), (end < 0) ? text.length() : end);
		final Vector stats = new Vector();
		final Vector hints = new Vector();
		setTokens(body, 0, "|");
		String token;
		while ((token = nextToken()) != null) {
			final char type = token.charAt(0);
			final String value = token.substring(1);
			if (type == 's') {
				stats.addElement(value);
			} else if (type == 'h') {
				hints.addElement(value);
			}
		}
		AppState.hintNames = new String[hints.size()];
		hints.copyInto(AppState.hintNames);
		AppState.statNames = new String[stats.size()];
		stats.copyInto(AppState.statNames);
		return true;
	}

	// "\u001b" posts a local message, "\u001c" requests a key answered from the settings when present,
	// "~" and "`" queue a request with the progress bar shown.
	public static void sendCommand(final String command) {
		if (command.startsWith("\u001b")) {
			if (command.length() > 1) {
				messages.addElement(command.substring(1));
			}
			return;
		}
		// The first character of the key is recorded in world.cacheType before the settings
		// lookup, so it is set even on a cache hit.
		if (command.startsWith("\u001c")) {
			final String cached = getSetting(command.substring(1));
			world.cacheType = command.substring(1).charAt(0);
			if (cached != null) {
				messages.addElement(cached);
				return;
			}
			pending.addElement("cache " + command.substring(1));
			loadProgress = 1;
		} else if (command.startsWith("~")) {
			pending.addElement(command.substring(1));
			loadProgress = 1;
		} else if (command.startsWith("`")) {
			pending.addElement(command.substring(1));
			loadProgress = 201;
		} else {
			pending.addElement(command);
		}
		// A connection is started only when none exists and something is queued; otherwise the
		// command waits in pending.
		if (AppState.network == null && pending.size() > 0) {
			final String proxies = getSetting("newproxy");
			if (AppState.serverHost != null) {
				int index;
				// A host without '#' past its first character picks a random proxy entry, but only
				// while no entry has been parsed yet. With three '#' in the proxy setting, the
				// pick is 1 to 3 and parseTagged looks for, say, "2_".
				if ((index = AppState.serverHost.indexOf("#")) <= 0) {
					int count = 0;
					if (AppState.hintNames == null && AppState.statNames == null) {
						for (int i = 0; i < proxies.length(); ++i) {
							if (proxies.charAt(i) == '#') {
								++count;
							}
						}
						final int pick = Math.abs(AppState.random.nextInt()) % count + 1;
						instance.parseTagged(proxies, "" + pick);
					}
					(AppState.network = new Connection2()).start();
					return;
				}
				// A host such as "dshx#3" selects its entry by the suffix "#3", which parseTagged
				// looks up as "#3_".
				if (instance.parseTagged(proxies, AppState.serverHost.substring(index))) {
					(AppState.network = new Connection2()).start();
					return;
				}
			}
			// Without a usable host or entry, the queued commands are dropped, the progress bar is
			// cleared and a local error line is posted.
			pending.removeAllElements();
			loadProgress = -1;
			messages.addElement("<pmg> 无法建立网络连接");
		}
	}

	/**
	 * Splits list.dat into lines on byte 10; each empty line closes a section. Section 0 holds map
	 * names, 1 item names, 2 alias pairs and 3 default settings. Any later section, and lines
	 * after the last empty line, are discarded.
	 */
	public final void run() {
		try {
			graphics.setClip(0, 0, width, height);
			final Image splash = loadImage("first");
			graphics.drawImage(splash, width / 2 - splash.getWidth() / 2,
					height / 2 - splash.getHeight() / 2, 20);
			repaint();
			serviceRepaints();
			Thread.sleep(1000L);
			final byte[] list = readResource("/csys/list.dat");
			xorWithKey(list, (byte) list.length);
			int i = 0;
			final Vector vector = new Vector();
			int section = 0;
			while (i < list.length) {
				int j;
				for (j = i; j < list.length && list[j] != 10; ++j) {
				}
				if (j == i) {
					++i;
					if (section == 0) {
						mapNames = new String[vector.size()];
						for (int k = 0; k < mapNames.length; ++k) {
							mapNames[k] = (String) vector.elementAt(k);
						}
					} else if (section == 1) {
						itemNames = new String[vector.size()];
						for (int k = 0; k < itemNames.length; ++k) {
							itemNames[k] = (String) vector.elementAt(k);
						}
					} else if (section == 2) {
						for (int k = 0; k < vector.size(); k += 2) {
							aliases.put(vector.elementAt(k), vector.elementAt(k + 1));
						}
					} else if (section == 3) {
						for (int k = 0; k < vector.size(); k += 2) {
							putSetting((String) vector.elementAt(k), (String) vector.elementAt(k + 1));
						}
					}
					vector.removeAllElements();
					++section;
				} else {
					final byte[] line = new byte[j - i];
					System.arraycopy(list, i, line, 0, line.length);
					vector.addElement(new String(line, "UTF-8"));
					i = j + 1;
				}
			}
			final byte[] versionData = readResource("/csys/ver.dat");
			xorWithKey(versionData, (byte) versionData.length);
			final String version = new String(versionData).trim();
			CalraRel.out.println(version);
			// Keeps the text before the first '.', so "3.1.0" gives "3"; getVersion uses it to
			// re-prefix a stored version.
			this.baseVersion = version.substring(0, version.indexOf("."));
			serverHost = "dshx";
			// Runs after list.dat so saved settings override the defaults from section 3.
			loadRecords();
			final String modeSetting = getSetting("setting");
			if (modeSetting != null) {
				mode = Integer.parseInt(modeSetting);
			}
			final String capacitySetting = getSetting("capacity");
			if (capacitySetting != null) {
				AppState.capacity = Integer.parseInt(capacitySetting);
			}
			world = new ChatScreen();
			// Without a saved user it posts the welcome message; otherwise it opens the login
			// screen.
			if (getSetting("usr") == null) {
				messages.addElement(
						"<pmg(i)(c:[1]进入|[0]退出)(x:\u001b<rule)>\u001d{chat}欢迎进入《大宋豪侠》网络游戏。\u001a  《玩家守则》已于大宋豪侠官网\u001b3http://wap.game.example\u001b9公布，进入游戏后即被默认阅读并同意此守则，请自觉遵守。\u001a \u001b3每周一上午\u001b9为例行停机维护时间，如果无法登录，请换个时间再试。");
			} else {
				screen = new LoginScreen2();
			}
			while (true) {
				++frames;
				final long currentTimeMillis = System.currentTimeMillis();
				graphics.setClip(0, 0, width, height);
				updateResult = 0;
				// world sees the key first and returns the key to keep. screen sees it after that
				// only when its update returned 0.
				if (lastKey != -1000) {
					lastKey = world.handleKey(lastKey);
				}
				if (screen != null) {
					this.updateResult = screen.update(messages);
					// A nonzero result from screen.update skips screen key handling and
					// world.update for this frame; drawing still happens.
					if (this.updateResult == 0) {
						lastKey = screen.handleKey(lastKey);
					}
				}
				if (this.updateResult == 0) {
					world.update(messages);
				}
				if (screen != null) {
					screen.draw(graphics);
				}
				world.draw(graphics);
				if (loadProgress > 0) {
					drawProgressBar(graphics, width / 2 - 44, height * 3 / 4 - 6, loadProgress);
					// The bar grows 3 pixels per frame and wraps to 1 past 82, so a start value of
					// 201 is drawn once before wrapping.
					if ((loadProgress += 3) > 82) {
						loadProgress = 1;
					}
					if (loginTimer >= 0) {
						if (mode > 1) {
							String s = null;
							// Above 133 the retry text shows; otherwise a countdown of
							// loginTimer*150/1000, so 100 shows 15.
							if (loginTimer > 133) {
								s = "再次尝试登录！";
							} else if (loginTimer >= 0) {
								s = "登录中...." + loginTimer * 150 / 1000;
							}
							drawShadowedString(graphics, width / 2, height * 3 / 4 + 6, s);
							if (loginTimer > 0) {
								--loginTimer;
							}
						}
					}
				} else {
					loginTimer = -1;
				}
				repaint();
				serviceRepaints();
				long elapsed;
				// Sleeps the rest of a 10 ms frame, or a full 10 ms when the frame ran longer. Any
				// exception ends the loop and the thread.
				if ((elapsed = System.currentTimeMillis() - currentTimeMillis) < 10L) {
					Thread.sleep(10L - elapsed);
				} else {
					Thread.sleep(10L);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Draws the 86x9 frame from the top of "jd", then clips the fill to progress pixels and slides
	 * a lower part of the same image right as progress grows.
	 */
	private static void drawProgressBar(final Graphics graphics, final int x, final int y, final int progress) {
		graphics.setClip(x, y, 86, 9);
		graphics.drawImage(getImage("jd"), x, y, 20);
		graphics.setClip(x + 2, y + 2, progress, 5);
		graphics.drawImage(getImage("jd"), x + 2 + progress - 17, y - 9 + 2, 20);
	}

	/**
	 * Anchor 17 centres the text horizontally at its top. Four black copies offset by one pixel
	 * form the outline under the white text.
	 */
	private static void drawShadowedString(final Graphics graphics, final int x, final int y, final String s) {
		graphics.setClip(0, 0, width, height);
		graphics.setColor(0);
		graphics.drawString(s, x - 1, y, 17);
		graphics.drawString(s, x + 1, y, 17);
		graphics.drawString(s, x, y - 1, 17);
		graphics.drawString(s, x, y + 1, 17);
		graphics.setColor(16777215);
		graphics.drawString(s, x, y, 17);
	}

	/**
	 * Clears the connection and world sync state and the map cache. It then sends one multi-line
	 * command: the login ("new" without saved credentials), the version header with the session
	 * code and optional clientTag, and the map and channel requests. network is null here, so
	 * sendCommand starts a new Connection2.
	 */
	public static void resetConnection() {
		network = null;
		world.connected = false;
		world.sequence = 0;
		mapCache.removeAllElements();
		world.synced = false;
		world.queue.removeAllElements();
		String login = getSetting("usr");
		final String password = getSetting("pwd");
		String header = instance.getVersion(null);
		final String versionInfo = header + "." + getSetting("ver") + "\u001d" + world.session.code;
		if (login == null || password == null) {
			login = "new";
		} else {
			login = login + "\u001f" + password + "\u001eds";
		}
		if (clientTag != null) {
			header = versionInfo + "|" + clientTag;
		} else {
			header = versionInfo;
		}
		lastInput = "";
		cursor = 0;
		sendCommand(login + "\n" + header + "\n#maps 60\n#chs");
		loadProgress = 1;
	}

	/**
	 * A stored "uaver" is returned, re-prefixed when it no longer starts with baseVersion, so base
	 * "4" turns "3.2.1" into "4.2.1". Otherwise ver.dat is read. With s given, the fifth
	 * dot-separated field is replaced, so "1.2.3.4.5.6" with "X" gives "1.2.3.4.X.6". The result
	 * is stored only in memory, as "uaver".
	 */
	public final String getVersion(final String s) {
		String version;
		if ((version = getSetting("uaver")) == null) {
			final byte[] data = readResource("/csys/ver.dat");
			xorWithKey(data, (byte) data.length);
			version = new String(data).trim();
			if (s != null) {
				int dots = 0;
				int fourthDot = -1;
				int fifthDot = -1;
				for (int i = 0; i < version.length(); ++i) {
					if (version.charAt(i) == '.') {
						if (++dots == 4) {
							fourthDot = i;
						}
						if (dots == 5) {
							fifthDot = i;
							break;
						}
					}
				}
				if (fourthDot > 0 && fifthDot > 0) {
					version = version.substring(0, fourthDot) + "." + s + version.substring(fifthDot);
				} else if (fourthDot > 0 && fifthDot < 0) {
					version = version.substring(0, fourthDot) + "." + s;
				} else {
					version = version + "." + s;
				}
				putSetting("uaver", version);
				return version;
			}
		} else if (!version.startsWith(this.baseVersion)) {
			version = String.valueOf(this.baseVersion) + version.substring(version.indexOf("."));
		}
		return version;
	}

	/**
	 * Each byte is XORed with the previous output byte, and the first with the low byte of the
	 * length, so [5,7] becomes [7,0].
	 */
	public static byte[] xorChain(final byte[] array) {
		byte b = (byte) array.length;
		for (int i = 0; i < array.length; ++i) {
			array[i] ^= b;
			b = array[i];
		}
		return array;
	}

	// Reverses xorChain when given the same key byte.
	public static void xorWithKey(final byte[] array, final byte b) {
		// Runs from the end because each byte needs the still-scrambled byte before it; [7,0] with
		// key 2 gives back [5,7].
		for (int i = array.length - 1; i > 0; --i) {
			array[i] ^= array[i - 1];
		}
		if (array.length > 0) {
			array[0] ^= b;
		}
	}

	/**
	 * Every stacked string must contain "(g:" followed by its level character. Level 'a', or an
	 * empty stack, leaves only the new state. A higher level pushes and an equal level replaces
	 * the top. A lower level pops until the top is not higher, then pushes, so levels b,d plus c
	 * give b,c.
	 */
	public static void pushSorted(final String state, final char level) {
		if (stateStack.empty()) {
			stateStack.addElement(state);
			return;
		}
		if (level == 'a') {
			stateStack.removeAllElements();
			stateStack.addElement(state);
			return;
		}
		char topLevel;
		do {
			final String top = (String) stateStack.peek();
			topLevel = top.charAt(top.indexOf("(g:") + 3);
			if (level > topLevel) {
				stateStack.push(state);
			} else if (level == topLevel) {
				stateStack.pop();
				stateStack.push(state);
			} else {
				stateStack.pop();
				if (stateStack.empty()) {
					stateStack.push(state);
					return;
				}
			}
		} while (level < topLevel);
	}

	/**
	 * An empty token between two delimiters returns null, the same as the end of the text, so
	 * callers stop there. Skipping index+1 assumes a one-character delimiter. "a|b" yields "a",
	 * "b", then null.
	 */
	public final String nextToken() {
		final int index = scriptText.indexOf(delimiter, scanPos);
		String substring = null;
		if (index == scanPos) {
			scanPos = index + 1;
		} else if (index > scanPos) {
			substring = scriptText.substring(scanPos, index);
			scanPos = index + 1;
		} else if (scanPos < scriptText.length()) {
			substring = scriptText.substring(scanPos);
			scanPos = scriptText.length() + 1;
		}
		return substring;
	}

	public final void setTokens(final String scriptText, final int scanPos, final String delimiter) {
		this.scriptText = scriptText;
		this.scanPos = scanPos;
		this.delimiter = delimiter;
	}

	/**
	 * The path has no leading slash and the data is not unscrambled; a failed read gives null.
	 */
	public static AnimatedTile loadChunk(final String str) {
		final byte[] data = readResource("c/" + str + ".chj");
		if (data != null) {
			return new AnimatedTile(data, str);
		}
		return null;
	}

	/**
	 * Soft keys -6 and -7 pass through. Digit keys 2, 4, 5, 6 and 8 map straight to the Canvas
	 * game actions UP, LEFT, FIRE, RIGHT and DOWN. Other keys go through getGameAction, and -1 is
	 * returned if it throws.
	 */
	public static int mapKey(final int keyCode) {
		switch (keyCode) {
		case -7:
		case -6:
			return keyCode;
		case 50:
			return 1;
		case 52:
			return 2;
		case 53:
			return 8;
		case 54:
			return 5;
		case 56:
			return 6;
		default:
			try {
				return instance.getGameAction(keyCode);
			} catch (Exception ex) {
				return -1;
			}
		}
	}

	public static void drawArrow(final Graphics graphics, final int x, final int y, final int index) {
		graphics.setClip(x, y, 17, 10);
		graphics.drawImage(getImage("arr"), x - index * 17, y, 20);
	}

	/**
	 * Draws the string nine times in black around (10, y) and once in white on top to form an
	 * outline.
	 */
	public static void drawOutlinedText(final Graphics graphics, final String s, final int x, final int y,
			final int w, final int h) {
		graphics.setColor(0);
		for (int i = -1; i <= 1; ++i) {
			for (int j = -1; j <= 1; ++j) {
				graphics.drawString(s, i + 10, y + j, 0);
			}
		}
		graphics.setColor(16777215);
		graphics.drawString(s, 10, y, 0);
	}

	/**
	 * Sets the same startup values as the static initializer, so the statics can start over after
	 * staticSuperCleaningRoutine.
	 */
	public static void staticClinitSuperClone() {
		CalraRel.classLoaded("cz");
		messages = new Vector();
		pending = new Vector();
		mapCache = new Vector();
		lastInput = "";
		loadProgress = -1;
		mode = 2;
		protocolType = 1;
		timestamp = 1L;
		lastError = 0;
		eventQueue = new Vector();
	}

	/**
	 * Sets every static to null, zero or false. lastKey and loadProgress become 0, not their -1000
	 * and -1 startup values.
	 */
	public static void staticSuperCleaningRoutine() {
		instance = null;
		current = null;
		font = null;
		fontHeight = 0;
		buffer = null;
		graphics = null;
		width = 0;
		height = 0;
		frames = 0;
		midlet = null;
		display = null;
		serverHost = null;
		cursor = 0;
		messages = null;
		pending = null;
		lastKey = 0;
		keyDown = false;
		busy = false;
		mapCache = null;
		screen = null;
		world = null;
		lastInput = null;
		network = null;
		random = null;
		ready = false;
		stateStack = null;
		settings = null;
		loadProgress = 0;
		imageCache = null;
		mapNames = null;
		itemNames = null;
		aliases = null;
		mode = 0;
		capacity = 0;
		debug = false;
		protocolType = 0;
		connecting = false;
		pendingKey = null;
		pendingData = null;
		timestamp = 0L;
		hintNames = null;
		statNames = null;
		lastError = 0;
		eventQueue = null;
		clientTag = null;
		loginTimer = 0;
	}
}
