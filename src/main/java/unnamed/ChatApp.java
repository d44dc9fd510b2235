/*
 * Runs a full-screen game client on a fixed 176x208 canvas. The constructor builds an off-screen
 * back buffer and starts a thread whose run method loads decoded list and version resources and
 * stored settings, then loops: it passes the last key to the game state, lets the current scene
 * and the game consume the shared messages vector, and draws both into the back buffer, which
 * paint copies to the screen. Outgoing text goes through queueMessage, which handles local
 * prefixes, fills pendingMessages and starts a connection on first need using proxy hints read
 * from settings. Nearly all state is static and shared with the other classes through this one
 * instance.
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

public final class ChatApp extends FullCanvas implements Runnable {
    
    /**
     * Set by the constructor; static helpers such as readResource and queueMessage reach instance
     * methods and the instance's class through it, so they need the constructor to have run first.
     */
    public static ChatApp instance;
    public static Displayable currentScreen;
    public static Font font;
    public static int fontHeight;
    /**
     * Everything is drawn into this 176x208 image through backGraphics; paint only copies it to
     * the screen.
     */
    private static Image backBuffer;
    public static Graphics backGraphics;
    public static int screenWidth;
    public static int screenHeight;
    public static volatile int frameCounter;
    public static FakeMIDlet midlet;
    private static FakeDisplay display;
    public static String host;
    /**
     * login resets this to 0.
     */
    public static int pendingIndex;
    /**
     * Incoming lines read each frame by the scene and the game state; queueMessage also adds local
     * lines here directly.
     */
    public static Vector messages;
    /**
     * Outgoing lines filled by queueMessage; cleared when no connection can be opened.
     */
    public static Vector pendingMessages;
    /**
     * Holds -1000 when no key is waiting; the main loop replaces it each frame with whatever the
     * game state and scene return from handling it.
     */
    private static volatile int lastKey;
    public static volatile boolean keyHeld;
    public static volatile boolean running;
    /**
     * Alternates map name and map bytes, oldest pair first; flushMapCache keeps at most 16
     * elements, that is 8 pairs.
     */
    private static Vector mapCache;
    public static Drawable2 scene;
    public static GameState game;
    public static String sessionText;
    public static Connection4 connection;
    public static Random random;
    public static volatile boolean paused;
    public static Stack stateStack;
    /**
     * Flat list alternating key and value strings, so index i is a key and i + 1 is its value;
     * getSetting and putSetting depend on this pairing.
     */
    private static Vector settings;
    /**
     * -1 means idle and keys are accepted; a positive value is the current fill width of the
     * progress bar that run draws and advances.
     */
    public static int loadProgress;
    public static Hashtable imageCache;
    public static String[] firstList;
    public static String[] secondList;
    public static Hashtable aliasTable;
    public static int loginMode;
    public static int capacity;
    public static boolean hasLogin;
    public static byte mode;
    public static boolean ready;
    public static String pendingMapName;
    public static byte[] pendingMapData;
    /**
     * Return of scene.selectCode for the current frame; non-zero means the scene handled the frame
     * and the game skips message processing.
     */
    private byte result;
    public Vector serverLines;
    public static volatile long nextId;
    /**
     * Filled by parseServerHint from tokens prefixed 'h' and 's'; queueMessage only parses a
     * random proxy entry while both are still null.
     */
    public static String[] hintKeys;
    public static String[] hintValues;
    /**
     * Text of the version resource up to its first dot, set in run; getVersionString forces cached
     * values onto this prefix.
     */
    private String versionPrefix;
    public static int state;
    public static Vector mapList;
    public static String extraParam;
    /**
     * Counts down once per frame while the progress bar shows; run resets it to -1 whenever
     * nothing is loading.
     */
    public static int loginCountdown;
    /**
     * Tokenizer state used by setTokenizer and nextToken: the text, the next read position and a
     * one-character delimiter.
     */
    private String tokenText;
    private int tokenPos;
    private String tokenDelimiter;

    static {
        // Sets the start values that staticClinitSuperClone can set again later to reinitialize
        // the class.
        CalraRel.classLoaded("j");
        ChatApp.messages = new Vector();
        ChatApp.pendingMessages = new Vector();
        ChatApp.mapCache = new Vector();
        ChatApp.sessionText = "";
        ChatApp.loadProgress = -1;
        ChatApp.loginMode = 2;
        ChatApp.mode = 1;
        ChatApp.nextId = 1L;
        ChatApp.state = 0;
        ChatApp.mapList = new Vector();
    }
    
	/**
	 * Fixes the screen at 176x208 instead of asking the canvas, creates the back buffer and shared
	 * collections, then starts the run loop thread last so the thread sees every field already
	 * set.
	 */
	public ChatApp(final FakeMIDlet midlet, final FakeDisplay display) {
        ChatApp.midlet = midlet;
        ChatApp.display = display;
        ChatApp.instance = this;
        ChatApp.currentScreen = this;
        ChatApp.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        ChatApp.fontHeight = ChatApp.font.getHeight();
        ChatApp.screenWidth = 176;
        ChatApp.screenHeight = 208;
        ChatApp.font.stringWidth("确定");
        ChatApp.backBuffer = Image.createImage(ChatApp.screenWidth, ChatApp.screenHeight);
        (ChatApp.backGraphics = ChatApp.backBuffer.getGraphics()).setFont(ChatApp.font);
        ChatApp.imageCache = new Hashtable();
        ChatApp.aliasTable = new Hashtable();
        ChatApp.pendingMessages = new Vector();
        ChatApp.settings = new Vector();
        ChatApp.stateStack = new Stack();
        ChatApp.random = new Random();
        this.serverLines = new Vector();
        // -1000 is the no-key marker checked in run.
        ChatApp.lastKey = -1000;
        ChatApp.capacity = 1000;
        ChatApp.loginMode = 2;
        new Thread(this).start();
    }
    
	@Override
    public final void paint(final Graphics graphics) {
        if (ChatApp.backBuffer != null) {
            graphics.drawImage(ChatApp.backBuffer, 0, 0, 20);
        }
    }
    
	@Override
    public final void keyPressed(final int keyCode) {
        if (keyCode == 42) {
            new MessageScheduler2(SkillSettingsScreen.scheduleOwner, SkillSettingsScreen.scheduleTarget, SkillSettingsScreen.scheduleData);
            return;
        }
        if (keyCode == 35) {
            new SkillSettingsScreen(ChatApp.midlet, ChatApp.display);
            return;
        }
        // Keys are stored only after the main loop has run at least one frame and while no load is
        // in progress, so presses during startup or loading are dropped.
        if (ChatApp.loadProgress < 0 && ChatApp.frameCounter > 0) {
            ChatApp.lastKey = keyCode;
            ChatApp.keyHeld = true;
        }
    }
    
	@Override
    public final void keyReleased(final int keyCode) {
        if (ChatApp.loadProgress < 0 && ChatApp.frameCounter > 0) {
            ChatApp.keyHeld = false;
        }
    }
    
    public static void setScreen(final Displayable displayable) {
        ChatApp.display.setCurrent(displayable);
        ChatApp.currentScreen = displayable;
    }
    
    /**
     * Writes every pair as "key:value" in UTF-8 followed by a newline byte, growing the buffer by
     * one copy per pair, and stores the result as the store's only record. Returns false on any
     * exception; the store is closed either way.
     */
    public static boolean saveSettings() {
        RecordStore recordStore = null;
        try {
            recordStore = CalraRel.openRecordStore("rpg", true, "j");
            byte[] resizedBytes = new byte[0];
            for (int i = 0; i < ChatApp.settings.size(); i += 2) {
                final byte[] bytes = ((String)ChatApp.settings.elementAt(i) + ":" + (String)ChatApp.settings.elementAt(i + 1)).getBytes("UTF-8");
                final byte[] array2 = new byte[resizedBytes.length + bytes.length + 1];
                System.arraycopy(resizedBytes, 0, array2, 0, resizedBytes.length);
                System.arraycopy(bytes, 0, array2, resizedBytes.length, bytes.length);
                array2[array2.length - 1] = 10;
                resizedBytes = array2;
            }
            // The first save adds record 1; later saves overwrite record 1, so the store never
            // holds more than one record.
            if (recordStore.getNumRecords() == 0) {
                recordStore.addRecord(resizedBytes, 0, resizedBytes.length);
            }
            else {
                recordStore.setRecord(1, resizedBytes, 0, resizedBytes.length);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
        finally {
            try {
                if (recordStore != null) {
                    recordStore.closeRecordStore();
                }
            }
            catch (Exception ex) {}
        }
        return true;
    }
    
    /**
     * Reverses saveSettings: splits record 1 at newline bytes and splits each line at its first
     * ':', so values may contain ':' but keys may not. Empty lines are skipped, and bytes after
     * the last newline are never parsed. A line without ':' makes substring throw, which ends
     * loading with the earlier pairs kept.
     */
    public static void loadSettings() {
        RecordStore recordStore = null;
        if (ChatApp.settings == null) {
            ChatApp.settings = new Vector();
        }
        try {
            recordStore = CalraRel.openRecordStore("rpg", true, "j");
            if (recordStore.getNumRecords() > 0) {
                final byte[] record = recordStore.getRecord(1);
                int lineStart = 0;
                for (int i = 0; i < record.length; ++i) {
                    if (record[i] == 10) {
                        if (i > lineStart) {
                            final byte[] array = new byte[i - lineStart];
                            System.arraycopy(record, lineStart, array, 0, array.length);
                            final String line;
                            final int index = (line = new String(array, "UTF-8")).indexOf(":");
                            // putSetting replaces existing keys, so stored values override
                            // defaults that run put in earlier from the list resource.
                            putSetting(line.substring(0, index), line.substring(index + 1));
                        }
                        lineStart = i + 1;
                    }
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        finally {
            try {
                if (recordStore != null) {
                    recordStore.closeRecordStore();
                }
            }
            catch (Exception ex2) {}
        }
    }
    
    /**
     * Linear scan over the key positions only; returns null for an unknown key. A null key throws
     * NullPointerException at equals.
     */
    public static String getSetting(final String key) {
        for (int i = 0; i < ChatApp.settings.size(); i += 2) {
            if (key.equals(ChatApp.settings.elementAt(i))) {
                return (String)ChatApp.settings.elementAt(i + 1);
            }
        }
        return null;
    }
    
    /**
     * Updates the value of the first matching key, otherwise appends a new key and value pair at
     * the end, which keeps keys unique.
     */
    public static void putSetting(final String key, final String value) {
        for (int i = 0; i < ChatApp.settings.size(); i += 2) {
            if (key.equals(ChatApp.settings.elementAt(i))) {
                ChatApp.settings.setElementAt(value, i + 1);
                return;
            }
        }
        ChatApp.settings.addElement(key);
        ChatApp.settings.addElement(value);
    }
    
    /**
     * Reads the whole stream 128 bytes at a time into memory. Any exception while opening or
     * reading yields null instead of a partial array.
     */
    public static byte[] readResource(final String path) {
        try {
            final byte[] array = new byte[128];
            final InputStream resourceAsStream = CalraRel.getResourceAsStream(ChatApp.instance.getClass(), path, "j");
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            int read;
            while ((read = resourceAsStream.read(array)) != -1) {
                out.write(array, 0, read);
            }
            return out.toByteArray();
        }
        catch (Exception ex) {
            return null;
        }
    }
    
    /**
     * Images are stored under /csys/ as .dat files encoded with the chained XOR; decode seeded
     * with the low byte of the length restores the image bytes in place. A missing resource makes
     * array.length throw, which returns null.
     */
    public static Image loadImage(final String name) {
        try {
            final byte[] array = readResource("/csys/" + name + ".dat");
            decode(array, (byte)array.length);
            return Image.createImage(array, 0, array.length);
        }
        catch (Exception ex) {
            return null;
        }
    }
    
    /**
     * Loads each image once and keeps it under its name for every later draw call.
     */
    public static Image cachedImage(final String name) {
        Image image;
        if ((image = (Image)ChatApp.imageCache.get(name)) == null) {
            image = loadImage(name);
            ChatApp.imageCache.put(name, image);
        }
        return image;
    }
    
    /**
     * Moves a found entry to the end of the vector, so the front always holds the least recently
     * used map; returns null when the name is absent.
     */
    public static byte[] takeMapFromCache(final String name) {
        for (int i = 0; i < ChatApp.mapCache.size(); i += 2) {
            if (name.equals((String)ChatApp.mapCache.elementAt(i))) {
                final byte[] array = (byte[])ChatApp.mapCache.elementAt(i + 1);
                final String cachedName = (String)ChatApp.mapCache.elementAt(i);
                // The value at i + 1 is removed before the name at i so that index i still points
                // at the name.
                ChatApp.mapCache.removeElementAt(i + 1);
                ChatApp.mapCache.removeElementAt(i);
                ChatApp.mapCache.addElement(cachedName);
                ChatApp.mapCache.addElement(array);
                return array;
            }
        }
        return null;
    }
    
    /**
     * Adds the pending map as the newest entry, drops the oldest pair once there are more than 8,
     * then queues "#maps 60 " plus every cached name followed by a comma, e.g. "#maps 60 a,b,".
     * The pending fields are cleared afterwards, so each pending map is stored once.
     */
    public static void flushMapCache() {
        ChatApp.mapCache.addElement(ChatApp.pendingMapName);
        ChatApp.mapCache.addElement(ChatApp.pendingMapData);
        if (ChatApp.mapCache.size() > 16) {
            // Index 1 goes before index 0 so the second removal still hits the oldest name.
            ChatApp.mapCache.removeElementAt(1);
            ChatApp.mapCache.removeElementAt(0);
        }
        final StringBuffer sb = new StringBuffer();
        for (int i = 0; i < ChatApp.mapCache.size(); i += 2) {
            sb.append((String)ChatApp.mapCache.elementAt(i));
            sb.append(",");
        }
        queueMessage("#maps 60 " + sb.toString());
        ChatApp.pendingMapName = null;
        ChatApp.pendingMapData = null;
    }
    
    /**
     * The clock image is a horizontal strip of 16x16 frames; shifting it left by frame * 16 under
     * a 16x16 clip shows one frame.
     */
    public static void drawClockIcon(final Graphics graphics, final int x, final int y, final int frame) {
        graphics.setClip(x, y, 16, 16);
        graphics.drawImage(cachedImage("clock"), x - frame * 16, y, 20);
    }
    
    /**
     * The icon sheet has 9 columns of 16x16 cells; e.g. index 11 is column 2, row 1, so the sheet
     * is drawn 32 px left and 16 px up.
     */
    public static void drawIcon(final Graphics graphics, final int x, final int y, final int index) {
        graphics.setClip(x, y, 16, 16);
        graphics.drawImage(cachedImage("ico"), x - (index % 9 << 4), y - (index / 9 << 4), 20);
    }
    
    /**
     * The small-icon image is a strip of 9x9 cells selected by index.
     */
    public static void drawSmallIcon(final Graphics graphics, final int x, final int y, final int index) {
        graphics.setClip(x, y, 9, 9);
        graphics.drawImage(cachedImage("si"), x - index * 9, y, 20);
    }
    
    /**
     * With both labels and fullBar set, the whole 22 px bar image spans the bottom of the screen.
     * Otherwise each present label gets its own piece: a clip as wide as the text plus 3 px on the
     * image's left part, then a 3 px slice taken from the image's right edge as an end cap. Labels
     * are white.
     */
    public static void drawCommandBar(final Graphics graphics, final String leftLabel, final String rightLabel, final boolean fullBar) {
        final Image image = cachedImage("comm");
        if (leftLabel == null || rightLabel == null || !fullBar) {
            if (leftLabel != null) {
                final int stringWidth = ChatApp.font.stringWidth(leftLabel);
                graphics.setClip(0, ChatApp.screenHeight - 22, stringWidth + 3, 22);
                graphics.drawImage(image, 0, ChatApp.screenHeight - 22, 20);
                graphics.setClip(stringWidth + 3, ChatApp.screenHeight - 22, 3, 22);
                // Shifting the image so its right edge lands at stringWidth + 6 puts its last 3
                // columns in the 3 px clip, closing the left piece.
                graphics.drawImage(image, stringWidth + 6 - image.getWidth(), ChatApp.screenHeight - 22, 20);
                graphics.setClip(0, ChatApp.screenHeight - 22, stringWidth + 3, 22);
                graphics.setColor(16777215);
                graphics.drawString(leftLabel, 3, ChatApp.screenHeight - 19, 20);
            }
            if (rightLabel != null) {
                final int stringWidth2 = ChatApp.font.stringWidth(rightLabel);
                graphics.setClip(ChatApp.screenWidth - stringWidth2 - 6, ChatApp.screenHeight - 22, stringWidth2 + 3, 22);
                graphics.drawImage(image, ChatApp.screenWidth - stringWidth2 - 6, ChatApp.screenHeight - 22, 20);
                // The same 3 px end cap is taken from the image's right edge and placed at the
                // screen's right edge.
                graphics.setClip(ChatApp.screenWidth - 3, ChatApp.screenHeight - 22, 3, 22);
                graphics.drawImage(image, ChatApp.screenWidth - image.getWidth(), ChatApp.screenHeight - 22, 20);
                graphics.setClip(ChatApp.screenWidth - stringWidth2 - 6, ChatApp.screenHeight - 22, stringWidth2 + 3, 22);
                graphics.setColor(16777215);
                graphics.drawString(rightLabel, ChatApp.screenWidth - stringWidth2 - 3, ChatApp.screenHeight - 19, 20);
            }
            return;
        }
        graphics.setClip(0, ChatApp.screenHeight - 22, ChatApp.screenWidth, 22);
        graphics.drawImage(image, 0, ChatApp.screenHeight - 22, 20);
        graphics.setColor(16777215);
        graphics.drawString(leftLabel, 3, ChatApp.screenHeight - 19, 20);
        // Anchor 24 (TOP | RIGHT) aligns the right label's end 3 px from the screen edge.
        graphics.drawString(rightLabel, ChatApp.screenWidth - 3, ChatApp.screenHeight - 19, 24);
    }
    
    /**
     * Repeats a 32 px slice of the "tou" image, starting 2 px into the image, down the area, then
     * a shorter clip for the rest; e.g. height 110 gives 3 full slices and one 14 px slice.
     */
    public static void drawTiledBar(final Graphics graphics, final int x, int y, final int width, final int height) {
        for (int rows = height / 32, row = 0; row < rows; ++row) {
            graphics.setClip(x, y, width, 32);
            graphics.drawImage(cachedImage("tou"), x, y - 2, 20);
            y += 32;
        }
        if (height % 32 != 0) {
            graphics.setClip(x, y, width, height % 32);
            graphics.drawImage(cachedImage("tou"), x, y - 2, 20);
        }
    }
    
    public static void drawFrameBack(final Graphics graphics, final int x, final int y) {
        graphics.setClip(x, y, 132, 105);
        graphics.drawImage(cachedImage("fback"), x, y, 20);
    }
    
    /**
     * Draws the tiled bar 12 px below the top first so the 80x128 "fmenu" image is painted on top
     * of it.
     */
    public final void drawFrameMenu(final Graphics graphics, final int x, final int y) {
        drawTiledBar(graphics, x, y + 12, 80, 110);
        graphics.setClip(x, y, 80, 128);
        graphics.drawImage(cachedImage("fmenu"), x, y, 20);
    }
    
    /**
     * Tiles the 64x46 "b2" image over the screen; at 176x208 that is 3 columns and 5 rows, with
     * the breaks skipping tiles that would start off screen.
     */
    public static void drawBackground(final Graphics graphics) {
        for (int i = 0; i < ChatApp.screenHeight / 46 + 1; ++i) {
            final int y = i * 46;
            if (y >= ChatApp.screenHeight) {
                break;
            }
            for (int j = 0; j < ChatApp.screenWidth / 64 + 1; ++j) {
                final int x = j << 6;
                if (x >= ChatApp.screenWidth) {
                    break;
                }
                graphics.setClip(x, y, 64, 46);
                graphics.drawImage(cachedImage("b2"), x, y, 20);
            }
        }
    }
    
    /**
     * Draws text from a 7x9 digit strip: digit d uses the cell 7 * d px in, '-' the cell at 70 and
     * '+' the cell at 77, and row picks one 9 px row. Every character, drawn or not, advances x by
     * 7, e.g. "12" draws cells 1 and 2 at x and x + 7.
     */
    public static void drawNumber(final Graphics graphics, int x, final int y, final String text, final int row) {
        final Image image = cachedImage("num");
        for (int i = 0; i < text.length(); ++i) {
            final char ch = text.charAt(i);
            graphics.setClip(x, y, 7, 9);
            if (ch >= '0' && ch <= '9') {
                graphics.drawImage(image, x - 7 * (ch - 48), y - row * 9, 20);
            }
            else if (ch == '-') {
                graphics.drawImage(image, x - 70, y - row * 9, 20);
            }
            else if (ch == '+') {
                graphics.drawImage(image, x - 77, y - row * 9, 20);
            }
            else if (ch == ':') {
                graphics.drawImage(image, x - 77, y - row * 9, 20);
            }
            x += 7;
        }
    }
    
    public static void fillBar(final Graphics graphics, final int x, final int y, final int width, final int height) {
        graphics.setClip(x, y, width, ChatApp.fontHeight);
        graphics.setColor(3199231);
        graphics.fillRect(x, y, width, ChatApp.fontHeight);
    }
    
    /**
     * The clip spans a full screen width from x and one font height, so longer text is cut at the
     * right.
     */
    public static void drawText(final Graphics graphics, final int x, final int y, final String text, final int color) {
        graphics.setClip(x, y, ChatApp.screenWidth, ChatApp.fontHeight);
        graphics.setColor(color);
        graphics.drawString(text, x, y, 20);
    }
    
    /**
     * Builds a border from two images: "shu" clipped to 5 px wide for the left and right sides,
     * and "heng" clipped to 5 px high for the top and bottom edges. Each corner piece is taken
     * from the image's right end by offsetting it by its width.
     */
    public static void drawFrame(final Graphics graphics, final int left, final int top, final int right, final int bottom) {
        final Image image;
        graphics.setClip(left, top, 5, bottom - top);
        graphics.drawImage(image = cachedImage("shu"), left, top, 20);
        graphics.setClip(right - 5, top, 5, bottom - top);
        graphics.drawImage(image, right - 5, top, 20);
        final Image image2;
        graphics.setClip(left, top, right - left, 5);
        graphics.drawImage(image2 = cachedImage("heng"), left, top, 20);
        graphics.setClip(right - 5, top, 5, 5);
        graphics.drawImage(image2, right - image2.getWidth(), top, 20);
        graphics.setClip(left, bottom - 5, right - left, 5);
        graphics.drawImage(image2, left, bottom - 10, 20);
        graphics.setClip(right - 5, bottom - 5, right - left, 5);
        graphics.drawImage(image2, right - image2.getWidth(), bottom - 10, 20);
    }
    
    /**
     * Finds key plus '_' in the hints text, takes everything up to the next '#' as a '|' list, and
     * sorts tokens by their first character: 's' into hintValues, 'h' into hintKeys, others
     * ignored. E.g. key "1" in "1_hA|sB#2_..." gives hintKeys {"A"} and hintValues {"B"}. Returns
     * false, leaving both arrays untouched, when the key is absent.
     */
    private boolean parseServerHint(final String hints, String key) {
        if (!key.endsWith("_")) {
            key = key + "_";
        }
        final int index;
        if ((index = hints.indexOf(key)) < 0) {
            return false;
        }
        int end;
        // The search for the closing '#' starts 2 characters after the match, so a key that itself
        // begins with '#' is not ended at once.
        if ((end = hints.indexOf("#", index + 2)) < 0) {
            end = hints.length();
        }
        final String section = hints.substring(index + key.length(), end);
        final Vector<String> values = (Vector<String>)new Vector();
        final Vector<String> keys = (Vector<String>)new Vector();
        this.setTokenizer(section, 0, "|");
        String token = null;
        // nextToken returns null for an empty segment as well as at the end, so "a||b" stops after
        // "a".
        while ((token = this.nextToken()) != null) {
            final char kind = token.charAt(0);
            final String rest = token.substring(1);
            if (kind == 's') {
                values.addElement(rest);
            }
            else {
                if (kind != 'h') {
                    continue;
                }
                keys.addElement(rest);
            }
        }
        ChatApp.hintKeys = new String[keys.size()];
        keys.copyInto((Object[])ChatApp.hintKeys);
        ChatApp.hintValues = new String[values.size()];
        values.copyInto((Object[])ChatApp.hintValues);
        return true;
    }
    
    /**
     * Prefix ESC delivers the rest locally to messages; prefix 0x1C answers from a cached setting
     * or else asks the server with "cache " plus the key; '~' and '`' queue the rest and start the
     * progress bar at 1 or 201; anything else is queued as is. Only when no connection exists yet
     * is one opened, using a proxy hint.
     */
    public static void queueMessage(final String message) {
        if (message.startsWith("\u001b")) {
            // A lone ESC delivers nothing.
            if (message.length() > 1) {
                ChatApp.messages.addElement(message.substring(1));
            }
            return;
        }
        if (message.startsWith("\u001c")) {
            final String setting = getSetting(message.substring(1));
            // Records the first character of the cache key on the game state before knowing
            // whether the value is cached.
            ChatApp.game.cacheKind = message.substring(1).charAt(0);
            if (setting != null) {
                ChatApp.messages.addElement(setting);
                return;
            }
            ChatApp.pendingMessages.addElement("cache " + message.substring(1));
            ChatApp.loadProgress = 1;
        } else if (message.startsWith("~")) {
            ChatApp.pendingMessages.addElement(message.substring(1));
            ChatApp.loadProgress = 1;
        } else if (message.startsWith("`")) {
            ChatApp.pendingMessages.addElement(message.substring(1));
            ChatApp.loadProgress = 201;
        }
        else {
            ChatApp.pendingMessages.addElement(message);
        }
        if (ChatApp.connection == null && ChatApp.pendingMessages.size() > 0) {
            final String proxyList = getSetting("newproxy");
            if (ChatApp.host != null) {
                int index;
                // With no '#' after the first character of host, a random numbered entry of the
                // "newproxy" setting is parsed once; the number counts '#' separators, e.g. 3
                // separators pick entry 1, 2 or 3.
                if ((index = ChatApp.host.indexOf("#")) <= 0) {
                    int count = 0;
                    if (ChatApp.hintKeys == null && ChatApp.hintValues == null) {
                        for (int i = 0; i < proxyList.length(); ++i) {
                            if (proxyList.charAt(i) == '#') {
                                ++count;
                            }
                        }
                        // pick one of the proxy entries at random
                        ChatApp.instance.parseServerHint(proxyList, "" + (Math.abs(ChatApp.random.nextInt()) % count + 1));
                    }
                    (ChatApp.connection = new Connection4()).start();
                    return;
                }
                // The hint keeps its leading '#', so parseServerHint looks for "#name_" inside the
                // proxy setting.
                final String hint = ChatApp.host.substring(index);
                if (ChatApp.instance.parseServerHint(proxyList, hint)) {
                    (ChatApp.connection = new Connection4()).start();
                    return;
                }
            }
            // When no hint matches, or host is null, the queued lines are dropped, the progress
            // bar stops and a failure notice is shown locally.
            ChatApp.pendingMessages.removeAllElements();
            ChatApp.loadProgress = -1;
            ChatApp.messages.addElement("<pmg> " + "无法建立网络连接");
        }
    }
    
    @Override
    public final void run() {
        try {
            ChatApp.backGraphics.setClip(0, 0, ChatApp.screenWidth, ChatApp.screenHeight);
            final Image loadImage;
            // Shows the centered splash image and flushes it to the screen before the one second
            // pause.
            ChatApp.backGraphics.drawImage(loadImage = loadImage("first"), ChatApp.screenWidth / 2 - loadImage.getWidth() / 2, ChatApp.screenHeight / 2 - loadImage.getHeight() / 2, 20);
            this.repaint();
            this.serviceRepaints();
            Thread.sleep(1000L);
            final byte[] list = readResource("/csys/list.dat");
            // The list resource is XOR-decoded like the images before its lines are read.
            decode(list, (byte)list.length);
            int pos = 0;
            final Vector lines = new Vector();
            int section = 0;
            // sections are separated by empty lines
            while (pos < list.length) {
                int end;
                for (end = pos; end < list.length && list[end] != 10; ++end) {}
                // An empty line closes the current section: 0 becomes firstList, 1 becomes
                // secondList, 2 fills aliasTable and 3 fills settings, both read as alternating
                // key and value lines. Later sections are dropped, and lines after the last empty
                // line are never stored.
                if (end == pos) {
                    ++pos;
                    if (section == 0) {
                        ChatApp.firstList = new String[lines.size()];
                        for (int i = 0; i < ChatApp.firstList.length; ++i) {
                            ChatApp.firstList[i] = (String)lines.elementAt(i);
                        }
                    }
                    else if (section == 1) {
                        ChatApp.secondList = new String[lines.size()];
                        for (int j = 0; j < ChatApp.secondList.length; ++j) {
                            ChatApp.secondList[j] = (String)lines.elementAt(j);
                        }
                    }
                    else if (section == 2) {
                        for (int k = 0; k < lines.size(); k += 2) {
                            ChatApp.aliasTable.put(lines.elementAt(k), lines.elementAt(k + 1));
                        }
                    }
                    else if (section == 3) {
                        for (int l = 0; l < lines.size(); l += 2) {
                            putSetting((String)lines.elementAt(l), (String)lines.elementAt(l + 1));
                        }
                    }
                    lines.removeAllElements();
                    ++section;
                }
                else {
                    final byte[] array = new byte[end - pos];
                    System.arraycopy(list, pos, array, 0, array.length);
                    lines.addElement(new String(array, "UTF-8"));
                    pos = end + 1;
                }
            }
            // Only the part before the first '.' is kept as versionPrefix, so the decoded text
            // must contain a dot or substring throws and startup stops.
            final byte[] version = readResource("/csys/ver.dat");
            decode(version, (byte)version.length);
            final String trim = new String(version).trim();
            CalraRel.out.println(trim);
            this.versionPrefix = trim.substring(0, trim.indexOf("."));
            ChatApp.host = "dshx";
            // Loaded after the list's section 3 defaults so saved values replace them.
            loadSettings();
            final String setting;
            if ((setting = getSetting("setting")) != null) {
                ChatApp.loginMode = Integer.parseInt(setting);
            }
            final String setting2;
            if ((setting2 = getSetting("capacity")) != null) {
                ChatApp.capacity = Integer.parseInt(setting2);
            }
            ChatApp.game = new GameState();
            // A first run with no stored user shows the welcome message, whose option list the
            // game handles; otherwise the login scene starts.
            if (getSetting("usr") == null) {
                ChatApp.messages.addElement("<pmg(i)(c:[1]进入|[0]退出)(x:\u001b<rule)>\u001d{chat}欢迎进入《大宋豪侠》网络游戏。\u001a  《玩家守则》已于大宋豪侠官网\u001b3http://wap.portal.example\u001b9公布，进入游戏后即被默认阅读并同意此守则，请自觉遵守。\u001a \u001b3每周一上午\u001b9为例行停机维护时间，如果无法登录，请换个时间再试。");
            }
            else {
                ChatApp.scene = new LoginScreen();
            }
            while (true) {
                ++ChatApp.frameCounter;
                final long currentTimeMillis = System.currentTimeMillis();
                ChatApp.backGraphics.setClip(0, 0, ChatApp.screenWidth, ChatApp.screenHeight);
                this.result = 0;
                // The game state sees the key first and returns what is left of it; a scene that
                // did not take the frame then maps what remains.
                if (ChatApp.lastKey != -1000) {
                    ChatApp.lastKey = ChatApp.game.handleKey(ChatApp.lastKey);
                }
                if (ChatApp.scene != null) {
                    this.result = ChatApp.scene.selectCode(ChatApp.messages);
                    if (this.result == 0) {
                        ChatApp.lastKey = ChatApp.scene.keyToIndex(ChatApp.lastKey);
                    }
                }
                // Messages are processed by the game only when the scene returned 0 for this
                // frame.
                if (this.result == 0) {
                    ChatApp.game.processMessages(ChatApp.messages);
                }
                if (ChatApp.scene != null) {
                    ChatApp.scene.draw(ChatApp.backGraphics);
                }
                // The game draws after the scene so its output overlays the scene.
                ChatApp.game.draw(ChatApp.backGraphics);
                String status = "";
                if (ChatApp.loadProgress > 0) {
                    // progress bar
                    final int barX = ChatApp.screenWidth / 2 - 44;
                    final int barY = ChatApp.screenHeight * 3 / 4 - 6;
                    final int progress = ChatApp.loadProgress;
                    final Graphics graphics = ChatApp.backGraphics;
                    graphics.setClip(barX, barY, 86, 9);
                    graphics.drawImage(cachedImage("jd"), barX, barY, 20);
                    // The inner clip is progress px wide, so the filled part of the bar grows with
                    // loadProgress.
                    graphics.setClip(barX + 2, barY + 2, progress, 5);
                    graphics.drawImage(cachedImage("jd"), barX + 2 + progress - 17, barY - 9 + 2, 20);
                    // Advances 3 px per frame and wraps to 1 after passing 82: 1, 4, ..., 82, then
                    // 85 becomes 1.
                    if ((ChatApp.loadProgress += 3) > 82) {
                        ChatApp.loadProgress = 1;
                    }
                    if (ChatApp.loginCountdown >= 0 && ChatApp.loginMode > 1) {
                        // Above 133 the countdown shows the retry text; otherwise it shows
                        // countdown * 150 / 1000 seconds, e.g. 100 shows 15.
                        if (ChatApp.loginCountdown > 133) {
                            status = "再次尝试登录！";
                        }
                        else if (ChatApp.loginCountdown >= 0) {
                            status = "登录中...." + ChatApp.loginCountdown * 150 / 1000;
                        }
                        // outlined status text
                        final int textX = ChatApp.screenWidth / 2;
                        final int textY = ChatApp.screenHeight * 3 / 4 + 6;
                        final Graphics graphics2 = ChatApp.backGraphics;
                        graphics2.setClip(0, 0, ChatApp.screenWidth, ChatApp.screenHeight);
                        // Drawing the text in black one pixel off in four directions, then white
                        // in place, gives an outline; anchor 17 is TOP | HCENTER.
                        graphics2.setColor(0);
                        graphics2.drawString(status, textX - 1, textY, 17);
                        graphics2.drawString(status, textX + 1, textY, 17);
                        graphics2.drawString(status, textX, textY - 1, 17);
                        graphics2.drawString(status, textX, textY + 1, 17);
                        graphics2.setColor(16777215);
                        graphics2.drawString(status, textX, textY, 17);
                        if (ChatApp.loginCountdown > 0) {
                            --ChatApp.loginCountdown;
                        }
                    }
                }
                else {
                    ChatApp.loginCountdown = -1;
                }
                this.repaint();
                this.serviceRepaints();
                final long elapsed;
                // Each frame lasts about 10 ms; a slower frame still sleeps 10 ms so the loop
                // always yields to other threads.
                if ((elapsed = System.currentTimeMillis() - currentTimeMillis) < 10L) {
                    Thread.sleep(10L - elapsed);
                }
                else {
                    Thread.sleep(10L);
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Resets connection and game state, then queues a four-line request: credentials (user, 0x1F,
     * password, 0x1E, "ds", or "new" without stored login), client info, "#maps 60" and "#chs".
     * The connection is cleared before queueing, so queueMessage opens a new one.
     */
    public static void login() {
        ChatApp.connection = null;
        ChatApp.game.online = false;
        ChatApp.game.stage = 0;
        ChatApp.mapCache.removeAllElements();
        ChatApp.game.loaded = false;
        ChatApp.game.queue.removeAllElements();
        final String user = getSetting("usr");
        final String password = getSetting("pwd");
        // Needs run to have set versionPrefix first when "uaver" is stored, since getVersionString
        // then uses it.
        String clientInfo = instance.getVersionString(null) + "." + getSetting("ver") + "\u001d" + ChatApp.game.client.code;
        String credentials = "new";
        if (user != null && password != null) {
            credentials = user + "\u001f" + password + "\u001eds";
        }
        if (ChatApp.extraParam != null) {
            clientInfo = clientInfo + "|" + ChatApp.extraParam;
        }
        final String request = credentials + "\n" + clientInfo + "\n#maps 60\n" + "#chs";
        ChatApp.sessionText = "";
        ChatApp.pendingIndex = 0;
        queueMessage(request);
        ChatApp.loadProgress = 1;
    }
    
    /**
     * Returns the stored "uaver" value with its part before the first dot replaced by
     * versionPrefix, e.g. "3.2.1" with prefix "4" becomes "4.2.1". Without a stored value it reads
     * the version resource; if model is given, the fifth dot-separated field is replaced by model
     * and the result is stored, e.g. "1.2.3.4.5.6" with "X" gives "1.2.3.4.X.6". With fewer dots
     * the model replaces the tail after the fourth dot or is appended.
     */
    public final String getVersionString(final String model) {
        String version;
        if ((version = getSetting("uaver")) == null) {
            final byte[] resource = readResource("/csys/ver.dat");
            decode(resource, (byte)resource.length);
            version = new String(resource).trim();
            if (model != null) {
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
                    version = version.substring(0, fourthDot) + "." + model + version.substring(fifthDot);
                }
                else if (fourthDot > 0 && fifthDot < 0) {
                    version = version.substring(0, fourthDot) + "." + model;
                }
                else {
                    version = version + "." + model;
                }
                putSetting("uaver", version);
            }
        }
        else if (!version.startsWith(this.versionPrefix)) {
            version = this.versionPrefix + version.substring(version.indexOf("."));
        }
        return version;
    }
    
    // chained XOR seeded with the array length
    public static byte[] decrypt(final byte[] array) {
        // Each byte is XORed with the previous encoded byte, the first with the length; e.g. {1,
        // 2, 3} becomes {2, 0, 3}.
        byte b = (byte)array.length;
        for (int i = 0; i < array.length; ++i) {
            array[i] ^= b;
            b = array[i];
        }
        return array;
    }
    
    // undoes the chained XOR in place
    public static void decode(final byte[] array, final byte seed) {
        // Walking from the end keeps each earlier byte still encoded when it is used, so {2, 0, 3}
        // with seed 3 turns back into {1, 2, 3}. An empty array is left unchanged.
        for (int i = array.length - 1; i > 0; --i) {
            array[i] ^= array[i - 1];
        }
        if (array.length > 0) {
            array[0] ^= seed;
        }
    }
    
    /**
     * Each stack entry must contain "(g:" followed by one level character. Level 'a' clears the
     * stack. A higher level than the top is pushed, an equal level replaces the top, and a lower
     * level pops entries until one of the first two cases applies. If popping empties the stack,
     * the entry is pushed.
     */
    public static void pushState(final String entry, final char level) {
        if (ChatApp.stateStack.empty()) {
            ChatApp.stateStack.addElement(entry);
            return;
        }
        if (level == 'a') {
            ChatApp.stateStack.removeAllElements();
            ChatApp.stateStack.addElement(entry);
            return;
        }
        char topLevel;
        do {
            // An entry without "(g:" gives index -1 + 3 = 2, so the level is then read from
            // position 2 of the entry.
            final String top = (String)ChatApp.stateStack.peek();
            final int levelIndex = top.indexOf("(g:") + 3;
            topLevel = top.charAt(levelIndex);
            // After a push or replace the loop condition is false, so the loop exits; only the pop
            // branch repeats. E.g. levels [b, d] with new level c pop d, then push c over b.
            if (level > topLevel) {
                ChatApp.stateStack.push(entry);
                continue;
            }
            if (level != topLevel) {
                ChatApp.stateStack.pop();
                if (ChatApp.stateStack.empty()) {
                    ChatApp.stateStack.push(entry);
                    return;
                }
                continue;
            }
            ChatApp.stateStack.pop();
            ChatApp.stateStack.push(entry);
        } while (level < topLevel);
    }
    
    /**
     * Returns the text up to the next delimiter and moves past it, e.g. "a|b" gives "a", then "b",
     * then null. An empty segment returns null but still advances, and the position ends past the
     * text length once the last segment is read.
     */
    public final String nextToken() {
        final int index = this.tokenText.indexOf(this.tokenDelimiter, this.tokenPos);
        String token = null;
        if (index == this.tokenPos) {
            this.tokenPos = index + 1;
        }
        else if (index > this.tokenPos) {
            token = this.tokenText.substring(this.tokenPos, index);
            this.tokenPos = index + 1;
        }
        else if (this.tokenPos < this.tokenText.length()) {
            token = this.tokenText.substring(this.tokenPos);
            this.tokenPos = this.tokenText.length() + 1;
        }
        return token;
    }
    
    public final void setTokenizer(final String tokenText, final int tokenPos, final String tokenDelimiter) {
        this.tokenText = tokenText;
        this.tokenPos = tokenPos;
        this.tokenDelimiter = tokenDelimiter;
    }
    
    /**
     * The path is relative to the class, unlike the absolute /csys/ paths; returns null when the
     * resource can't be read.
     */
    public static Sprite loadChunk(final String name) {
        final byte[] resource;
        if ((resource = readResource("c/" + name + ".chj")) != null) {
            return new Sprite(resource, name);
        }
        return null;
    }
    
    /**
     * Digit keys 2, 4, 5, 6 and 8 map to the game actions UP, LEFT, FIRE, RIGHT and DOWN; -6 and
     * -7 pass through unchanged; other codes use getGameAction, with -1 when that throws.
     */
    public static int mapKey(final int keyCode) {
        switch (keyCode) {
            case -7:
            case -6: {
                return keyCode;
            }
            case 50: {
                return 1;
            }
            case 52: {
                return 2;
            }
            case 53: {
                return 8;
            }
            case 54: {
                return 5;
            }
            case 56: {
                return 6;
            }
            default: {
                try {
                    return ChatApp.instance.getGameAction(keyCode);
                }
                catch (Exception ex) {
                    return -1;
                }
            }
        }
    }
    
    /**
     * The arrow image is a strip of 17x10 cells selected by index.
     */
    public static void drawArrow(final Graphics graphics, final int x, final int y, final int index) {
        graphics.setClip(x, y, 17, 10);
        graphics.drawImage(cachedImage("arr"), x - index * 17, y, 20);
    }
    
    /**
     * Draws the text in black at the nine offsets around it, then in white on top, to outline it.
     */
    public static void drawOutlinedText(final Graphics graphics, final String text, final int x, final int y, final int width, final int height) {
        graphics.setColor(0);
        for (int i = -1; i <= 1; ++i) {
            for (int j = -1; j <= 1; ++j) {
                graphics.drawString(text, i + 10, y + j, 0);
            }
        }
        graphics.setColor(16777215);
        graphics.drawString(text, 10, y, 0);
    }
    
	/**
	 * Repeats the static initializer so the class can be reset to its start values without being
	 * reloaded.
	 */
	public static void staticClinitSuperClone() {
		CalraRel.classLoaded("j");
		ChatApp.messages = new Vector();
		ChatApp.pendingMessages = new Vector();
		ChatApp.mapCache = new Vector();
		ChatApp.sessionText = "";
		ChatApp.loadProgress = -1;
		ChatApp.loginMode = 2;
		ChatApp.mode = 1;
		ChatApp.nextId = 1L;
		ChatApp.state = 0;
		ChatApp.mapList = new Vector();
	}
	
	/**
	 * Sets every static field to its zero or null value, releasing the instance, buffers and
	 * collections; instance fields are not touched.
	 */
	public static void staticSuperCleaningRoutine() {
		ChatApp.instance = null;
		ChatApp.currentScreen = null;
		ChatApp.font = null;
		ChatApp.fontHeight = 0;
		ChatApp.backBuffer = null;
		ChatApp.backGraphics = null;
		ChatApp.screenWidth = 0;
		ChatApp.screenHeight = 0;
		ChatApp.frameCounter = 0;
		ChatApp.midlet = null;
		ChatApp.display = null;
		ChatApp.host = null;
		ChatApp.pendingIndex = 0;
		ChatApp.messages = null;
		ChatApp.pendingMessages = null;
		ChatApp.lastKey = 0;
		ChatApp.keyHeld = false;
		ChatApp.running = false;
		ChatApp.mapCache = null;
		ChatApp.scene = null;
		ChatApp.game = null;
		ChatApp.sessionText = null;
		ChatApp.connection = null;
		ChatApp.random = null;
		ChatApp.paused = false;
		ChatApp.stateStack = null;
		ChatApp.settings = null;
		ChatApp.loadProgress = 0;
		ChatApp.imageCache = null;
		ChatApp.firstList = null;
		ChatApp.secondList = null;
		ChatApp.aliasTable = null;
		ChatApp.loginMode = 0;
		ChatApp.capacity = 0;
		ChatApp.hasLogin = false;
		ChatApp.mode = 0;
		ChatApp.ready = false;
		ChatApp.pendingMapName = null;
		ChatApp.pendingMapData = null;
		ChatApp.nextId = 0L;
		ChatApp.hintKeys = null;
		ChatApp.hintValues = null;
		ChatApp.state = 0;
		ChatApp.mapList = null;
		ChatApp.extraParam = null;
		ChatApp.loginCountdown = 0;
	}
}
