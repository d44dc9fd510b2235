/*
 * Runs the game's single full-screen canvas, where every frame is drawn into a 176x208 off-screen
 * image that paint only copies to the screen. The constructor starts a thread on run, which shows
 * a splash and loads name lists, aliases and default settings from bundled data. It then merges
 * stored settings over those defaults and loops forever: it handles one key, lets the scene and
 * world consume the shared messageQueue, draws them, and adds a progress overlay while loadState
 * is positive. Outgoing text goes through enqueueMessage into outbox, which starts a
 * NetworkConnection when none exists. Almost all state is static and read by other classes, so the
 * constructor must run before helpers that use instance, display or the caches.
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

/**
 * The canvas together with static drawing, resource, settings and queue helpers; the instance
 * constructed last is kept in instance.
 */
public final class MainScreen extends FullCanvas implements Runnable
{
    public static MainScreen instance;
    public static Displayable currentDisplayable;

    public static Font font;

    public static int fontHeight;

    private static Image buffer;
    public static Graphics bufferGraphics;

    public static int screenWidth;
    public static int screenHeight;

    /**
     * Incremented at the start of each loop iteration; keyPressed ignores ordinary keys while it
     * is still 0, that is, until the loop has begun.
     */
    public static volatile int frameCount;

    public static FakeMIDlet midlet;
    private static FakeDisplay display;

    public static String serverName;
    public static int channelIndex;
    public static Vector messageQueue;
    public static Vector outbox;
    /**
     * Latest key code waiting for the loop, where -1000 means none. keyPressed and run read and
     * write it under the MainScreen.class lock.
     */
    private static volatile int pendingKey;
    public static volatile boolean keyHeld;
    public static volatile boolean paused;
    /**
     * Flat list of pairs, a map name at an even index followed by its byte[] data, ordered from
     * least to most recently used and capped at 8 pairs by flushMapCache.
     */
    private static Vector mapCache;
    public static Drawable scene;
    public static ChatScreen2 world;
    public static String pendingText;
    public static NetworkConnection connection;
    public static Random random;
    public static volatile boolean ready;
    public static Stack sceneStack;
    /**
     * Flat list of string pairs, each key at an even index and its value at the next index;
     * saveSettings writes them in this order.
     */
    private static Vector settings;
    /**
     * A negative value means idle and lets keyPressed queue keys. Any positive value makes run
     * draw the progress bar and step the value 1, 4, 7 … 82, then back to 1.
     */
    public static int loadState;
    public static Hashtable imageCache;
    public static String[] mapNames;
    public static String[] spriteNames;
    public static Hashtable aliasTable;
    public static int settingLevel;
    public static int cacheCapacity;
    public static boolean enabled;
    public static byte mode;
    public static boolean inited;
    public static String pendingMapName;
    public static byte[] pendingMapData;
    /**
     * Result of scene.encode for the current frame; a nonzero value skips both the scene's key
     * handling and world.processMessages for that frame.
     */
    private byte sceneResult;
    public Vector pending;
    public static volatile long timeStamp;
    public static String[] hints;
    public static String[] shops;
    /**
     * Text before the first '.' of ver.dat, set in run; getVersion compares a stored "uaver"
     * against it.
     */
    private String majorVersion;
    public static int flags;
    public static Vector notices;
    public static String extraInfo;
    /**
     * Countdown shown under the progress bar. run lowers it by one per frame down to 0 and sets it
     * to -1 whenever loadState is not positive.
     */
    public static int loginProgress;
    /**
     * Tokenizer state for nextToken, set by setTokenSource. It belongs to the instance and is
     * shared by every caller, so one tokenization must finish before another starts.
     */
    private String tokenSource;
    private int tokenPos;
    private String tokenDelimiter;

    /**
     * Only copies the finished off-screen frame; all drawing happens on bufferGraphics in run.
     */
    public final void paint(final Graphics g) {
        if (MainScreen.buffer != null) {
            g.drawImage(MainScreen.buffer, 0, 0, 20);
        }
    }

    public final void keyPressed(final int n) {
        // Star and pound are handled at once on the event thread whatever loadState is, opening
        // the scheduler or the skill configuration with SkillConfigScreen's static texts.
        if (n == MainScreen.KEY_STAR) {
            new MessageScheduler(SkillConfigScreen.intervalText, SkillConfigScreen.initText, SkillConfigScreen.packetText);
            return;
        }
        if (n == MainScreen.KEY_POUND) {
            new SkillConfigScreen(MainScreen.midlet, MainScreen.display);
            return;
        }
        // Other keys are queued only while idle and after the first frame; a second press before
        // the loop takes the first one replaces it.
        if (MainScreen.loadState < 0 && MainScreen.frameCount > 0) {
            synchronized (MainScreen.class) {
                MainScreen.pendingKey = n;
            }
            MainScreen.keyHeld = true;
        }
    }

    public final void keyReleased(final int n) {
        // keyHeld is cleared under the same conditions it was set, so a release during loading
        // leaves it true.
        if (MainScreen.loadState < 0 && MainScreen.frameCount > 0) {
            MainScreen.keyHeld = false;
        }
    }

    /**
     * Width and height are fixed at 176x208 rather than read from the canvas, and every layout
     * helper below builds on these values.
     */
    public MainScreen(final FakeMIDlet midlet, final FakeDisplay display) {
        this.pending = new Vector();
        MainScreen.pendingKey = -1000;
        MainScreen.cacheCapacity = 1000;
        MainScreen.settingLevel = 2;
        MainScreen.midlet = midlet;
        MainScreen.display = display;
        MainScreen.instance = this;
        MainScreen.currentDisplayable = this;
        MainScreen.fontHeight = (MainScreen.font = Font.getFont(0, 0, 8)).getHeight();
        MainScreen.screenWidth = 176;
        MainScreen.screenHeight = 208;
        MainScreen.font.stringWidth("\u786e\u5b9a");
        MainScreen.bufferGraphics = (MainScreen.buffer = Image.createImage(MainScreen.screenWidth, MainScreen.screenHeight)).getGraphics();
        MainScreen.bufferGraphics.setFont(MainScreen.font);
        MainScreen.imageCache = new Hashtable();
        MainScreen.aliasTable = new Hashtable();
        MainScreen.outbox = new Vector();
        MainScreen.settings = new Vector();
        MainScreen.sceneStack = new Stack();
        MainScreen.random = new Random();
        // The render thread starts last, after all fields it reads in run have been set.
        new Thread(MainScreen.instance).start();
    }

    /**
     * Keeps currentDisplayable in step with what the display shows, so other code can check which
     * screen is active.
     */
    public static void setScreen(final Displayable displayable) {
        MainScreen.display.setCurrent(displayable);
        MainScreen.currentDisplayable = displayable;
    }

    // Settings are stored as "key:value" lines in the first record of the "rpg" store.
    public static boolean saveSettings() {
        // Builds the record by appending "key:value\n" in UTF-8 for each pair, copying into a new
        // array each time; for example, pairs usr=a and pwd=b give "usr:a\npwd:b\n". Returns false
        // on any exception, and the store is closed in finally either way.
        RecordStore recordStore = null;
        try {
            recordStore = CalraRel.openRecordStore("rpg", true, "eh");
            byte[] array = new byte[0];
            for (int i = 0; i < MainScreen.settings.size(); i += 2) {
                final byte[] bytes = (String.valueOf(MainScreen.settings.elementAt(i)) + ":" + (String)MainScreen.settings.elementAt(i + 1)).getBytes("UTF-8");
                final byte[] array2 = new byte[array.length + bytes.length + 1];
                System.arraycopy(array, 0, array2, 0, array.length);
                System.arraycopy(bytes, 0, array2, array.length, bytes.length);
                array2[array2.length - 1] = 10;
                array = array2;
            }
            // RMS record ids start at 1, so an empty store gets its first record added and later
            // saves overwrite record 1.
            if (recordStore.getNumRecords() == 0) {
                recordStore.addRecord(array, 0, array.length);
            }
            else {
                recordStore.setRecord(1, array, 0, array.length);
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
            catch (Exception ex2) {}
        }
        return true;
    }

    /**
     * Reads record 1, splits it at byte 10 and hands each non-empty line to putSetting, split at
     * its first ':' so values may contain ':'. Text after the last newline is ignored, and
     * saveSettings ends every line with one. A line without ':' throws, and the catch then ends
     * reading of the remaining lines.
     */
    public static void loadSettings() {
        RecordStore recordStore = null;
        if (MainScreen.settings == null) {
            MainScreen.settings = new Vector();
        }
        try {
            recordStore = CalraRel.openRecordStore("rpg", true, "eh");
            if (recordStore.getNumRecords() > 0) {
                final byte[] record = recordStore.getRecord(1);
                int i = 0;
                for (int j = 0; j < record.length; ++j) {
                    if (record[j] == 10) {
                        if (j > i) {
                            final byte[] array = new byte[j - i];
                            System.arraycopy(record, i, array, 0, array.length);
                            final String s = new String(array, "UTF-8");
                            final int index = s.indexOf(":");
                            putSetting(s.substring(0, index), s.substring(index + 1));
                        }
                        i = j + 1;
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
     * Linear scan over the even indices; returns null when the key is absent.
     */
    public static String getSetting(final String s) {
        for (int i = 0; i < MainScreen.settings.size(); i += 2) {
            if (s.equals(MainScreen.settings.elementAt(i))) {
                return (String)MainScreen.settings.elementAt(i + 1);
            }
        }
        return null;
    }

    /**
     * Replaces the value of an existing key in place and otherwise appends the pair, so each key
     * appears once; run relies on this to let stored values override defaults.
     */
    public static void putSetting(final String s, final String s2) {
        for (int i = 0; i < MainScreen.settings.size(); i += 2) {
            if (s.equals(MainScreen.settings.elementAt(i))) {
                MainScreen.settings.setElementAt(s2, i + 1);
                return;
            }
        }
        MainScreen.settings.addElement(s);
        MainScreen.settings.addElement(s2);
    }

    /**
     * Reads the whole resource in 128-byte chunks into memory; any exception, including a missing
     * resource, yields null instead of throwing.
     */
    public static byte[] loadResource(final String s) {
        try {
            final byte[] array = new byte[128];
            final InputStream resourceAsStream = CalraRel.getResourceAsStream(MainScreen.instance.getClass(), s, "eh");
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            int read;
            while ((read = resourceAsStream.read(array)) != -1) {
                byteArrayOutputStream.write(array, 0, read);
            }
            return byteArrayOutputStream.toByteArray();
        }
        catch (Exception ex) {
            return null;
        }
    }

    /**
     * Looks under /csys/<name>.dat and un-chains the bytes in place, using the low byte of their
     * length as key, before decoding them as an image. A missing resource makes resource.length
     * throw, which the catch turns into null.
     */
    public static Image loadImage(final String s) {
        try {
            final byte[] resource = loadResource("/csys/" + s + ".dat");
            final byte[] array = resource;
            encodeChain(resource, (byte)resource.length);
            return Image.createImage(array, 0, array.length);
        }
        catch (Exception ex) {
            return null;
        }
    }

    /**
     * Loads each image once and keeps it by name in imageCache for the rest of the run.
     */
    public static Image getImage(final String s) {
        Image image;
        if ((image = (Image)MainScreen.imageCache.get(s)) == null) {
            image = loadImage(s);
            MainScreen.imageCache.put(s, image);
        }
        return image;
    }

    /**
     * On a hit the pair is moved to the end of mapCache, marking it most recently used; on a miss
     * it returns null without loading anything.
     */
    public static byte[] fetchMapData(final String s) {
        for (int i = 0; i < MainScreen.mapCache.size(); i += 2) {
            if (s.equals(MainScreen.mapCache.elementAt(i))) {
                final byte[] array = (byte[])MainScreen.mapCache.elementAt(i + 1);
                final String s2 = (String)MainScreen.mapCache.elementAt(i);
                MainScreen.mapCache.removeElementAt(i + 1);
                MainScreen.mapCache.removeElementAt(i);
                MainScreen.mapCache.addElement(s2);
                MainScreen.mapCache.addElement(array);
                return array;
            }
        }
        return null;
    }

    /**
     * The caller must have set pendingMapName and pendingMapData. The pair is appended, the oldest
     * pair is dropped once more than 16 elements (8 pairs) are held, and the cached names are sent
     * out; for example, maps m1 and m2 give "#maps 60 m1,m2,". Both pending fields are cleared
     * afterwards.
     */
    public static void flushMapCache() {
        MainScreen.mapCache.addElement(MainScreen.pendingMapName);
        MainScreen.mapCache.addElement(MainScreen.pendingMapData);
        if (MainScreen.mapCache.size() > 16) {
            MainScreen.mapCache.removeElementAt(1);
            MainScreen.mapCache.removeElementAt(0);
        }
        final StringBuffer sb = new StringBuffer();
        for (int i = 0; i < MainScreen.mapCache.size(); i += 2) {
            sb.append((String)MainScreen.mapCache.elementAt(i));
            sb.append(",");
        }
        enqueueMessage("#maps 60 " + sb.toString());
        MainScreen.pendingMapName = null;
        MainScreen.pendingMapData = null;
    }

    public static void drawClock(final Graphics g, final int n, final int n2, final int n3) {
        // Clock frames sit side by side, each 16 pixels wide, so shifting the image left by n3*16
        // shows frame n3 in the 16x16 clip.
        g.setClip(n, n2, 16, 16);
        g.drawImage(getImage("clock"), n - n3 * 16, n2, 20);
    }

    public static void drawIcon(final Graphics g, final int n, final int n2, final int n3) {
        // The icon sheet is a grid nine 16-pixel cells wide; for example, n3 = 20 is column 2, row
        // 2, so the sheet is drawn 32 pixels left of and above the target.
        g.setClip(n, n2, 16, 16);
        g.drawImage(getImage("ico"), n - ((n3 % 9) << 4), n2 - ((n3 / 9) << 4), 20);
    }

    public static void drawSmallIcon(final Graphics g, final int n, final int n2, final int n3) {
        // Same strip technique as drawClock, with 9x9 frames.
        g.setClip(n, n2, 9, 9);
        g.drawImage(getImage("si"), n - n3 * 9, n2, 20);
    }

    public static void drawCommandBar(final Graphics g, final String s, final String s2, final boolean b) {
        final Image image = getImage("comm");
        // With both labels and b set, one 22-pixel strip of the comm image spans the bottom of the
        // screen; otherwise each label gets its own piece sized to its text.
        if (s != null && s2 != null && b) {
            g.setClip(0, MainScreen.screenHeight - 22, MainScreen.screenWidth, 22);
            g.drawImage(image, 0, MainScreen.screenHeight - 22, 20);
            g.setColor(16777215);
            g.drawString(s, 3, MainScreen.screenHeight - 19, 20);
            g.drawString(s2, MainScreen.screenWidth - 3, MainScreen.screenHeight - 19, 24);
            return;
        }
        if (s != null) {
            final int stringWidth = MainScreen.font.stringWidth(s);
            g.setClip(0, MainScreen.screenHeight - 22, stringWidth + 3, 22);
            g.drawImage(image, 0, MainScreen.screenHeight - 22, 20);
            // Adds a 3-pixel right cap taken from the image's last three columns; for example,
            // text 20 wide and an image 176 wide put the image at x -150, so its columns 173 to
            // 175 land at x 23 to 25.
            g.setClip(stringWidth + 3, MainScreen.screenHeight - 22, 3, 22);
            g.drawImage(image, stringWidth + 6 - image.getWidth(), MainScreen.screenHeight - 22, 20);
            g.setClip(0, MainScreen.screenHeight - 22, stringWidth + 3, 22);
            g.setColor(16777215);
            g.drawString(s, 3, MainScreen.screenHeight - 19, 20);
        }
        if (s2 != null) {
            final int stringWidth2 = MainScreen.font.stringWidth(s2);
            // Mirror of the left label: the body starts at screenWidth minus the text width minus
            // 6, and the cap comes from the image's right edge placed at the screen's right edge.
            g.setClip(MainScreen.screenWidth - stringWidth2 - 6, MainScreen.screenHeight - 22, stringWidth2 + 3, 22);
            g.drawImage(image, MainScreen.screenWidth - stringWidth2 - 6, MainScreen.screenHeight - 22, 20);
            g.setClip(MainScreen.screenWidth - 3, MainScreen.screenHeight - 22, 3, 22);
            g.drawImage(image, MainScreen.screenWidth - image.getWidth(), MainScreen.screenHeight - 22, 20);
            g.setClip(MainScreen.screenWidth - stringWidth2 - 6, MainScreen.screenHeight - 22, stringWidth2 + 3, 22);
            g.setColor(16777215);
            g.drawString(s2, MainScreen.screenWidth - stringWidth2 - 3, MainScreen.screenHeight - 19, 20);
        }
    }

    public static void drawTiledStrip(final Graphics g, int n, int n2, final int n3, final int n4) {
        // Draws the tou image in slices 32 pixels high, each shifted up 2 pixels inside its clip;
        // for example, n4 = 110 gives three full slices and a final 14-pixel one.
        for (int n5 = n4 / 32, i = 0; i < n5; ++i) {
            g.setClip(n, n2, n3, 32);
            g.drawImage(getImage("tou"), n, n2 - 2, 20);
            n2 += 32;
        }
        if (n4 % 32 != 0) {
            g.setClip(n, n2, n3, n4 % 32);
            g.drawImage(getImage("tou"), n, n2 - 2, 20);
        }
    }

    public static void drawFrameBack(final Graphics g, final int n, final int n2) {
        g.setClip(n, n2, 132, 105);
        g.drawImage(getImage("fback"), n, n2, 20);
    }

    public final void drawMenuPanel(final Graphics g, final int n, final int n2) {
        // The tiled strip is drawn first, 12 pixels down and 110 high, and the 80x128 menu image
        // is drawn over it.
        drawTiledStrip(g, n, n2 + 12, 80, 110);
        g.setClip(n, n2, 80, 128);
        g.drawImage(getImage("fmenu"), n, n2, 20);
    }

    public static void drawBackground(final Graphics g) {
        // Tiles b2 in 64x46 cells; at 176x208 that is three columns at x 0, 64 and 128 and five
        // rows from y 0 to 184, with the last ones cut off by the screen edge.
        for (int i = 0; i < MainScreen.screenHeight / 46 + 1; ++i) {
            final int n = i * 46;
            if (n >= MainScreen.screenHeight) {
                break;
            }
            for (int j = 0; j < MainScreen.screenWidth / 64 + 1; ++j) {
                final int n2 = j << 6;
                if (n2 >= MainScreen.screenWidth) {
                    break;
                }
                g.setClip(n2, n, 64, 46);
                g.drawImage(getImage("b2"), n2, n, 20);
            }
        }
    }

    public static void drawNumber(final Graphics g, int n, final int n2, final String s, final int n3) {
        // Each character takes a 7x9 cell of the num image, whose row n3 picks the style: digits
        // use columns 0 to 9, '-' column 10, and '+' and ':' column 11. Other characters draw
        // nothing but still advance x by 7.
        final Image image = getImage("num");
        for (int i = 0; i < s.length(); ++i) {
            final char char1 = s.charAt(i);
            g.setClip(n, n2, 7, 9);
            if (char1 >= '0' && char1 <= '9') {
                g.drawImage(image, n - (char1 - '0') * 7, n2 - n3 * 9, 20);
            }
            else if (char1 == '-') {
                g.drawImage(image, n - 70, n2 - n3 * 9, 20);
            }
            else if (char1 == '+') {
                g.drawImage(image, n - 77, n2 - n3 * 9, 20);
            }
            else if (char1 == ':') {
                g.drawImage(image, n - 77, n2 - n3 * 9, 20);
            }
            n += 7;
        }
    }

    public static void fillBar(final Graphics g, final int n, final int n2, final int n3, final int fontHeight) {
        // Fills a bar n3 wide and one font line high at n, n2 in colour 0x30D0FF.
        g.setClip(n, n2, n3, MainScreen.fontHeight);
        g.setColor(3199231);
        g.fillRect(n, n2, n3, MainScreen.fontHeight);
    }

    public static void drawTextLine(final Graphics g, final int n, final int n2, final String s, final int color) {
        // The clip runs a full screen width from n, so text past the right edge is cut by the
        // screen rather than by the clip.
        g.setClip(n, n2, MainScreen.screenWidth, MainScreen.fontHeight);
        g.setColor(color);
        g.drawString(s, n, n2, 20);
    }

    public static void drawFrame(final Graphics g, final int n, final int n2, final int n3, final int n4) {
        // n and n2 are the left and top edges, n3 and n4 the right and bottom. The shu strip gives
        // 5-pixel sides and heng the top and bottom; the right-hand corners use the right end of
        // heng so its end piece lines up with n3.
        final Image image = getImage("shu");
        g.setClip(n, n2, 5, n4 - n2);
        g.drawImage(image, n, n2, 20);
        g.setClip(n3 - 5, n2, 5, n4 - n2);
        g.drawImage(image, n3 - 5, n2, 20);
        final Image image2 = getImage("heng");
        g.setClip(n, n2, n3 - n, 5);
        g.drawImage(image2, n, n2, 20);
        g.setClip(n3 - 5, n2, 5, 5);
        g.drawImage(image2, n3 - image2.getWidth(), n2, 20);
        g.setClip(n, n4 - 5, n3 - n, 5);
        g.drawImage(image2, n, n4 - 10, 20);
        g.setClip(n3 - 5, n4 - 5, n3 - n, 5);
        g.drawImage(image2, n3 - image2.getWidth(), n4 - 10, 20);
    }

    private boolean parseTagged(final String s, String s2) {
        // For example, s "#1_sA|hB#2_sC" with s2 "1" searches for "1_", takes the text up to the
        // next '#' ("sA|hB"), and sets shops to {"A"} and hints to {"B"}; tokens starting with
        // other letters are skipped. When the tag is absent it returns false and leaves hints and
        // shops as they were.
        if (!s2.endsWith("_")) {
            s2 = s2 + "_";
        }
        final int index;
        if ((index = s.indexOf(s2)) < 0) {
            return false;
        }
        int length;
        // The '#' search starts two characters past the start of the tag, so the section end is
        // found after it.
        if ((length = s.indexOf("#", index + 2)) < 0) {
            length = s.length();
        }
        final String substring = s.substring(index + s2.length(), length);
        final Vector vector = new Vector();
        final Vector vector2 = new Vector();
        this.setTokenSource(substring, 0, "|");
        String nextToken;
        // nextToken also returns null at an empty field, so "||" ends the section early.
        while ((nextToken = this.nextToken()) != null) {
            final char char1 = nextToken.charAt(0);
            final String substring2 = nextToken.substring(1);
            if (char1 == 's') {
                vector.addElement(substring2);
            }
            else {
                if (char1 != 'h') {
                    continue;
                }
                vector2.addElement(substring2);
            }
        }
        // Both arrays are replaced even when empty, so later enqueueMessage calls no longer pick a
        // random section.
        vector2.copyInto(MainScreen.hints = new String[vector2.size()]);
        vector.copyInto(MainScreen.shops = new String[vector.size()]);
        return true;
    }

    public static void enqueueMessage(final String s) {
        // The first character picks the route: ESC posts the rest to the local messageQueue only,
        // and 0x1C looks the rest up as a setting key. '~' and '`' send the rest and show the
        // progress bar, and anything else is sent as is; sent text goes to outbox for the
        // NetworkConnection.
        if (s.startsWith("\u001b")) {
            if (s.length() > 1) {
                MainScreen.messageQueue.addElement(s.substring(1));
            }
            return;
        }
        if (s.startsWith("\u001c")) {
            final String setting = getSetting(s.substring(1));
            // The first character of the key becomes world.priority whether or not a value is
            // stored.
            MainScreen.world.priority = s.substring(1).charAt(0);
            // A stored value is delivered locally with no network request; otherwise the server is
            // asked with "cache <key>".
            if (setting != null) {
                MainScreen.messageQueue.addElement(setting);
                return;
            }
            MainScreen.outbox.addElement("cache " + s.substring(1));
            MainScreen.loadState = 1;
        }
        else if (s.startsWith("~")) {
            MainScreen.outbox.addElement(s.substring(1));
            MainScreen.loadState = 1;
        }
        else if (s.startsWith("`")) {
            MainScreen.outbox.addElement(s.substring(1));
            // 201 is above the bar's wrap point of 82, so it shows for one frame and then restarts
            // from 1.
            MainScreen.loadState = 201;
        }
        else {
            MainScreen.outbox.addElement(s);
        }
        // A new connection is started only when none exists and text is waiting; proxy sections
        // come from the "newproxy" setting, separated by '#'.
        if (MainScreen.connection == null && MainScreen.outbox.size() > 0) {
            final String setting2 = getSetting("newproxy");
            if (MainScreen.serverName != null) {
                final int index;
                // A serverName without '#' after its first character picks a section at random,
                // but only while no section has been parsed yet; the connection starts even if
                // that parse returns false.
                if ((index = MainScreen.serverName.indexOf("#")) <= 0) {
                    int n = 0;
                    if (MainScreen.hints == null && MainScreen.shops == null) {
                        for (int i = 0; i < setting2.length(); ++i) {
                            if (setting2.charAt(i) == '#') {
                                ++n;
                            }
                        }
                        // Section numbers run from 1 to n; for example, three '#' give 1, 2 or 3.
                        MainScreen.instance.parseTagged(setting2, String.valueOf("") + (Math.abs(MainScreen.random.nextInt()) % n + 1));
                    }
                    (MainScreen.connection = new NetworkConnection()).start();
                    return;
                }
                // Otherwise the tag is the part of serverName from its '#', so "x#2" looks for
                // "#2_".
                if (MainScreen.instance.parseTagged(setting2, MainScreen.serverName.substring(index))) {
                    (MainScreen.connection = new NetworkConnection()).start();
                    return;
                }
            }
            // With no usable server, queued text is dropped, the client returns to idle and a
            // notice is posted locally.
            MainScreen.outbox.removeAllElements();
            MainScreen.loadState = -1;
            MainScreen.messageQueue.addElement("<pmg> \u65e0\u6cd5\u5efa\u7acb\u7f51\u7edc\u8fde\u63a5");
        }
    }

    public final void run() {
        // Any exception ends the loop and the thread, leaving the last frame on screen.
        try {
            MainScreen.bufferGraphics.setClip(0, 0, MainScreen.screenWidth, MainScreen.screenHeight);
            final Image image;
            // The splash image is centred, and the one-second sleep keeps it visible before the
            // data loads.
            MainScreen.bufferGraphics.drawImage(image = loadImage("first"), MainScreen.screenWidth / 2 - image.getWidth() / 2, MainScreen.screenHeight / 2 - image.getHeight() / 2, 20);
            repaint();
            serviceRepaints();
            Thread.sleep(1000L);
            final byte[] resource = loadResource("/csys/list.dat");
            final byte[] array = resource;
            // The list, like ver.dat, is stored chained and is un-chained with the low byte of its
            // length as key.
            encodeChain(resource, (byte)resource.length);
            int i = 0;
            final Vector vector = new Vector();
            int j = 0;
            // The list file holds blank-line separated sections: map names, sprite names, aliases, default settings.
            while (i < array.length) {
                int n = i;
                while (n < array.length && array[n] != 10) {
                    ++n;
                }
                // An empty line commits the lines gathered so far to the current section, and
                // lines after the final empty line are never committed. For example,
                // "a\nb\n\nc\n\n" gives mapNames {a, b} and spriteNames {c}. Sections after the
                // fourth are read and discarded.
                if (n == i) {
                    ++i;
                    if (j == 0) {
                        MainScreen.mapNames = new String[vector.size()];
                        for (int k = 0; k < MainScreen.mapNames.length; ++k) {
                            MainScreen.mapNames[k] = (String)vector.elementAt(k);
                        }
                    }
                    else if (j == 1) {
                        MainScreen.spriteNames = new String[vector.size()];
                        for (int l = 0; l < MainScreen.spriteNames.length; ++l) {
                            MainScreen.spriteNames[l] = (String)vector.elementAt(l);
                        }
                    }
                    else if (j == 2) {
                        // The alias and setting sections list a key line followed by its value
                        // line.
                        for (int n2 = 0; n2 < vector.size(); n2 += 2) {
                            MainScreen.aliasTable.put(vector.elementAt(n2), vector.elementAt(n2 + 1));
                        }
                    }
                    else if (j == 3) {
                        for (int n3 = 0; n3 < vector.size(); n3 += 2) {
                            putSetting((String)vector.elementAt(n3), (String)vector.elementAt(n3 + 1));
                        }
                    }
                    vector.removeAllElements();
                    ++j;
                }
                else {
                    final byte[] array2 = new byte[n - i];
                    System.arraycopy(array, i, array2, 0, array2.length);
                    vector.addElement(new String(array2, "UTF-8"));
                    i = n + 1;
                }
            }
            final byte[] resource2 = loadResource("/csys/ver.dat");
            final byte[] array3 = resource2;
            encodeChain(resource2, (byte)resource2.length);
            final String trim = new String(array3).trim();
            CalraRel.out.println(trim);
            // For example, "3.1.0" gives the major version "3".
            this.majorVersion = trim.substring(0, trim.indexOf("."));
            MainScreen.serverName = "dshx";
            // Loading after the list defaults lets stored values replace them through putSetting.
            loadSettings();
            String s;
            if ((s = getSetting("setting")) != null) {
                MainScreen.settingLevel = Integer.parseInt(s);
            }
            if ((s = getSetting("capacity")) != null) {
                MainScreen.cacheCapacity = Integer.parseInt(s);
                s = null;
            }
            MainScreen.world = new ChatScreen2();
            // Without a stored "usr" setting a fixed message is posted for the world to handle;
            // otherwise the login scene starts.
            if (getSetting("usr") == null) {
                MainScreen.messageQueue.addElement("<pmg(i)(c:[1]\u8fdb\u5165|[0]\u9000\u51fa)(x:\u001b<rule)>\u001d{chat}\u6b22\u8fce\u8fdb\u5165\u300a\u5927\u5b8b\u8c6a\u4fa0\u300b\u7f51\u7edc\u6e38\u620f\u3002\u001a  \u300a\u73a9\u5bb6\u5b88\u5219\u300b\u5df2\u4e8e\u5927\u5b8b\u8c6a\u4fa0\u5b98\u7f51\u001b3http://wap.game.example\u001b9\u516c\u5e03\uff0c\u8fdb\u5165\u6e38\u620f\u540e\u5373\u88ab\u9ed8\u8ba4\u9605\u8bfb\u5e76\u540c\u610f\u6b64\u5b88\u5219\uff0c\u8bf7\u81ea\u89c9\u9075\u5b88\u3002\u001a \u001b3\u6bcf\u5468\u4e00\u4e0a\u5348\u001b9\u4e3a\u4f8b\u884c\u505c\u673a\u7ef4\u62a4\u65f6\u95f4\uff0c\u5982\u679c\u65e0\u6cd5\u767b\u5f55\uff0c\u8bf7\u6362\u4e2a\u65f6\u95f4\u518d\u8bd5\u3002");
            }
            else {
                MainScreen.scene = new LoginScreen3();
            }
            while (true) {
                ++MainScreen.frameCount;
                long currentTimeMillis_0 = System.currentTimeMillis();
                MainScreen.bufferGraphics.setClip(0, 0, MainScreen.screenWidth, MainScreen.screenHeight);
                this.sceneResult = 0;
                // -1000 means no key. The frame takes the key, world.handleKey sees it first, and its
                // result is what the scene receives. What is left stays for the next frame unless
                // a new key has come meanwhile.
                int key;
                synchronized (MainScreen.class) {
                    key = MainScreen.pendingKey;
                    MainScreen.pendingKey = -1000;
                }
                if (key != -1000) {
                    key = MainScreen.world.handleKey(key);
                }
                if (MainScreen.scene != null) {
                    // encode sees the queue before world.processMessages does. A nonzero result
                    // skips scene.resolveIndex and processMessages, so the key goes back
                    // unresolved.
                    this.sceneResult = MainScreen.scene.encode(MainScreen.messageQueue);
                    if (this.sceneResult == 0) {
                        key = MainScreen.scene.resolveIndex(key);
                    }
                }
                synchronized (MainScreen.class) {
                    if (MainScreen.pendingKey == -1000) {
                        MainScreen.pendingKey = key;
                    }
                }
                if (this.sceneResult == 0) {
                    MainScreen.world.processMessages(MainScreen.messageQueue);
                }
                if (MainScreen.scene != null) {
                    MainScreen.scene.draw(MainScreen.bufferGraphics);
                }
                // The world is drawn after the scene, so it lies on top.
                MainScreen.world.draw(MainScreen.bufferGraphics);
                // The jd frame is 86x9, centred horizontally at three quarters of the screen
                // height. The fill comes from the part of jd below its first 9 rows, clipped to
                // loadState pixels and shifted so its end moves with the width.
                if (MainScreen.loadState > 0) {
                    final Graphics bufferGraphics = MainScreen.bufferGraphics;
                    final int n4 = MainScreen.screenWidth / 2 - 44;
                    final int n5 = MainScreen.screenHeight * 3 / 4 - 6;
                    final int loadState = MainScreen.loadState;
                    int n6 = n5;
                    final int n7 = n4;
                    bufferGraphics.setClip(n7, n6, 86, 9);
                    bufferGraphics.drawImage(getImage("jd"), n7, n6, 20);
                    bufferGraphics.setClip(n7 + 2, n6 + 2, loadState, 5);
                    bufferGraphics.drawImage(getImage("jd"), n7 + 2 + loadState - 17, n6 - 9 + 2, 20);
                    // Steps by 3 per frame: 79 becomes 82 and 82 wraps to 1, so the fill, starting
                    // 2 pixels in, never exceeds 82 pixels inside the 86-pixel frame.
                    if ((MainScreen.loadState += 3) > 82) {
                        MainScreen.loadState = 1;
                    }
                    if (MainScreen.loginProgress >= 0 && MainScreen.settingLevel > 1) {
                        // Above 133 one fixed message shows; otherwise the count is shown scaled
                        // by 150/1000, so 100 shows 15.
                        if (MainScreen.loginProgress > 133) {
                            s = "\u518d\u6b21\u5c1d\u8bd5\u767b\u5f55\uff01";
                        }
                        else if (MainScreen.loginProgress >= 0) {
                            s = "\u767b\u5f55\u4e2d...." + MainScreen.loginProgress * 150 / 1000;
                        }
                        final int n8 = MainScreen.screenWidth / 2;
                        final int n9 = MainScreen.screenHeight * 3 / 4 + 6;
                        final Graphics bufferGraphics2 = MainScreen.bufferGraphics;
                        final String s2 = s;
                        final int n10 = n8;
                        final int n11 = n9;
                        // Black copies one pixel left, right, up and down, with white drawn on
                        // top, outline the text; anchor 17 is TOP|HCENTER, so the text is centred
                        // on n8.
                        bufferGraphics2.setClip(0, 0, MainScreen.screenWidth, MainScreen.screenHeight);
                        bufferGraphics2.setColor(0);
                        bufferGraphics2.drawString(s2, n10 - 1, n11, 17);
                        bufferGraphics2.drawString(s2, n10 + 1, n11, 17);
                        bufferGraphics2.drawString(s2, n10, n11 - 1, 17);
                        bufferGraphics2.drawString(s2, n10, n11 + 1, 17);
                        bufferGraphics2.setColor(16777215);
                        bufferGraphics2.drawString(s2, n10, n11, 17);
                        if (MainScreen.loginProgress > 0) {
                            --MainScreen.loginProgress;
                        }
                    }
                }
                else {
                    MainScreen.loginProgress = -1;
                }
                repaint();
                serviceRepaints();
                // Each frame lasts at least 10 ms: 4 ms of work sleeps 6 ms, and a slow frame
                // still sleeps 10 ms so other threads get time.
                if ((currentTimeMillis_0 = System.currentTimeMillis() - currentTimeMillis_0) < 10L) {
                    Thread.sleep(10L - currentTimeMillis_0);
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

    public static void sendLogin() {
        // Clearing connection makes the enqueueMessage below start a fresh NetworkConnection; the
        // world state and the map cache are reset first.
        MainScreen.connection = null;
        MainScreen.world.loggedIn = false;
        MainScreen.world.retryCount = 0;
        MainScreen.mapCache.removeAllElements();
        MainScreen.world.busy = false;
        MainScreen.world.pendingList.removeAllElements();
        final String setting2 = getSetting("usr");
        final String setting3 = getSetting("pwd");
        final String version = MainScreen.instance.getVersion(null);
        // The second line is the version, '.', the "ver" setting, 0x1D and the player name,
        // followed by "|" and extraInfo when set.
        String string = String.valueOf(version) + "." + getSetting("ver") + "\u001d" + MainScreen.world.player.name;
        String string2 = "new";
        // With both credentials the first line is usr, 0x1F, pwd, 0x1E and "ds"; otherwise it is
        // "new". The "#maps 60" and "#chs" requests follow the second line.
        if (setting2 != null && setting3 != null) {
            string2 = String.valueOf(setting2) + "\u001f" + setting3 + "\u001eds";
        }
        if (MainScreen.extraInfo != null) {
            string = String.valueOf(string) + "|" + MainScreen.extraInfo;
        }
        final StringBuffer sb = new StringBuffer(String.valueOf(string2));
        sb.append("\n" + string + "\n#maps 60\n#chs");
        MainScreen.pendingText = "";
        MainScreen.channelIndex = 0;
        // The text has no route prefix, so all of it goes to outbox; loadState is set afterwards
        // so the bar shows.
        enqueueMessage(sb.toString());
        MainScreen.loadState = 1;
    }

    public final String getVersion(String s) {
        String setting;
        // A stored "uaver" gets its part before the first '.' replaced by majorVersion when it
        // does not start with it; for example, "2.5.1" with major "3" becomes "3.5.1". Otherwise
        // ver.dat is read, and with s null its trimmed text is returned without being stored.
        if ((setting = getSetting("uaver")) == null) {
            final byte[] resource = loadResource("/csys/ver.dat");
            final byte[] array = resource;
            encodeChain(resource, (byte)resource.length);
            setting = new String(array).trim();
            // s replaces the fifth dot-separated field: "1.2.3.4.5.6" with "x" gives
            // "1.2.3.4.x.6", four dots give "1.2.3.4.x", and with fewer dots s is appended after a
            // '.'. The result is kept as "uaver" in memory until saveSettings writes it.
            if (s != null) {
                int n = 0;
                int n2 = -1;
                int n3 = -1;
                for (int i = 0; i < setting.length(); ++i) {
                    if (setting.charAt(i) == '.') {
                        ++n;
                        if (n == 4) {
                            n2 = i;
                        }
                        if (n == 5) {
                            n3 = i;
                            break;
                        }
                    }
                }
                if (n2 > 0 && n3 > 0) {
                    setting = String.valueOf(setting.substring(0, n2)) + "." + s + setting.substring(n3);
                }
                else if (n2 > 0 && n3 < 0) {
                    setting = String.valueOf(setting.substring(0, n2)) + "." + s;
                }
                else {
                    setting = String.valueOf(setting) + "." + s;
                }
                putSetting("uaver", setting);
                return setting;
            }
        }
        else if (!setting.startsWith(this.majorVersion)) {
            setting = this.majorVersion + setting.substring(setting.indexOf("."));
        }
        return setting;
    }

    // XORs each byte with the previous output byte, starting from the array length.
    public static byte[] decodeChain(final byte[] array) {
        // For example, {7, 2} has length 2: 7^2 = 5, then 2^5 = 7, giving {5, 7}.
        byte b = (byte)array.length;
        for (int i = 0; i < array.length; ++i) {
            array[i] ^= b;
            b = array[i];
        }
        return array;
    }

    // Reverses decodeChain in place, using b as the starting key.
    public static void encodeChain(final byte[] array, final byte b) {
        // Works from the end, so each byte is XORed with its unchanged predecessor; for example,
        // {5, 7} with b 2 gives 7^5 = 2, then 5^2 = 7, that is {7, 2}, which decodeChain turns
        // back. An empty array is left as it is.
        for (int i = array.length - 1; i > 0; --i) {
            array[i] ^= array[i - 1];
        }
        if (array.length > 0) {
            array[0] ^= b;
        }
    }

    public static void pushByPriority(final String s, final char c) {
        // Each entry carries its priority as the character after "(g:". An empty stack, or
        // priority 'a', starts a fresh stack holding only s.
        if (MainScreen.sceneStack.empty()) {
            MainScreen.sceneStack.addElement(s);
            return;
        }
        if (c == 'a') {
            MainScreen.sceneStack.removeAllElements();
            MainScreen.sceneStack.addElement(s);
            return;
        }
        char char1;
        // Entries with a higher priority character are popped until s ranks above the top, where
        // it is pushed, or equals it, where it replaces it; for example, a stack of a and c given
        // s at 'b' pops c and pushes s above a.
        do {
            if (MainScreen.sceneStack.empty()) {
                MainScreen.sceneStack.push(s);
                return;
            }
            final String s2 = (String)MainScreen.sceneStack.peek();
            final int n = s2.indexOf("(g:") + 3;
            char1 = (char)s2.charAt(n);
            if (c > char1) {
                MainScreen.sceneStack.push(s);
            }
            else if (c == char1) {
                MainScreen.sceneStack.pop();
                MainScreen.sceneStack.push(s);
            }
            else {
                MainScreen.sceneStack.pop();
            }
        } while (c < char1);
    }

    public final String nextToken() {
        // Returns the field from tokenPos up to the delimiter and moves past it; an empty field is
        // skipped but also returns null, as does the end. For example, "a|b" gives "a", "b", null,
        // and "a||b" gives "a" then null.
        final int indexOf = this.tokenSource.indexOf(this.tokenDelimiter, this.tokenPos);
        String substring = null;
        if (indexOf == this.tokenPos) {
            this.tokenPos = indexOf + 1;
        }
        else if (indexOf > this.tokenPos) {
            substring = this.tokenSource.substring(this.tokenPos, indexOf);
            this.tokenPos = indexOf + 1;
        }
        else if (this.tokenPos < this.tokenSource.length()) {
            substring = this.tokenSource.substring(this.tokenPos);
            this.tokenPos = this.tokenSource.length() + 1;
        }
        return substring;
    }

    public final void setTokenSource(final String tokenSource, final int tokenPos, final String tokenDelimiter) {
        // Must be called before nextToken. tokenPos steps only one character past a found
        // delimiter, so a longer delimiter leaves its remaining characters at the start of the
        // next field.
        this.tokenSource = tokenSource;
        this.tokenPos = tokenPos;
        this.tokenDelimiter = tokenDelimiter;
    }

    public static AnimatedSprite loadChunk(final String s) {
        byte[] resource;
        // Reads c/<name>.chj as raw bytes, without un-chaining; returns null when the resource
        // cannot be read.
        if ((resource = loadResource("c/" + s + ".chj")) != null) {
            return new AnimatedSprite(resource, s);
        }
        return null;
    }

    public static int mapKey(final int n) {
        // Number keys 2, 4, 5, 6 and 8 map to the Canvas game actions UP, LEFT, FIRE, RIGHT and
        // DOWN, and -6 and -7 pass through unchanged. Other codes go through getGameAction, and a
        // code it rejects yields -1.
        switch (n) {
            case 50: {
                return 1;
            }
            case 52: {
                return 2;
            }
            case -6: {
                return -6;
            }
            case -7: {
                return -7;
            }
            case 56: {
                return 6;
            }
            case 53: {
                return 8;
            }
            case 54: {
                return 5;
            }
            default: {
                try {
                    return MainScreen.instance.getGameAction(n);
                }
                catch (Exception ex) {
                    return -1;
                }
            }
        }
    }

    public static void drawArrow(final Graphics g, final int n, final int n2, final int n3) {
        // Arrow frames are 17x10 and sit side by side in arr.
        g.setClip(n, n2, 17, 10);
        g.drawImage(getImage("arr"), n - n3 * 17, n2, 20);
    }

    public static void drawOutlinedText(final Graphics graphics, final String s, final int n, final int n2, final int n3, final int n4) {
        // Draws s in black at all nine offsets within one pixel, then in white on top, at x 10 and
        // y n2 with anchor 0.
        graphics.setColor(0);
        for (int i = -1; i <= 1; ++i) {
            for (int j = -1; j <= 1; ++j) {
                graphics.drawString(s, i + 10, n2 + j, 0);
            }
        }
        graphics.setColor(16777215);
        graphics.drawString(s, 10, n2, 0);
    }

    static {
        // Runs once at class load, so the queues and defaults exist before any instance does;
        // loadState -1 starts the client idle.
        CalraRel.classLoaded("eh");
        MainScreen.messageQueue = new Vector();
        MainScreen.outbox = new Vector();
        MainScreen.mapCache = new Vector();
        MainScreen.pendingText = "";
        MainScreen.loadState = -1;
        MainScreen.settingLevel = 2;
        MainScreen.mode = 1;
        MainScreen.timeStamp = 1L;
        MainScreen.flags = 0;
        MainScreen.notices = new Vector();
    }

    public static void staticClinitSuperClone() {
        // Sets the same starting values as the static initializer again; objects made by the
        // constructor, such as imageCache and sceneStack, are not recreated here.
        CalraRel.classLoaded("eh");
        MainScreen.messageQueue = new Vector();
        MainScreen.outbox = new Vector();
        MainScreen.mapCache = new Vector();
        MainScreen.pendingText = "";
        MainScreen.loadState = -1;
        MainScreen.settingLevel = 2;
        MainScreen.mode = 1;
        MainScreen.timeStamp = 1L;
        MainScreen.flags = 0;
        MainScreen.notices = new Vector();
    }

    public static void staticSuperCleaningRoutine() {
        // Clears every static field, leaving pendingKey and loadState at 0 rather than their
        // starting values; the constructor and staticClinitSuperClone between them set those
        // again.
        MainScreen.instance = null;
        MainScreen.currentDisplayable = null;
        MainScreen.font = null;
        MainScreen.fontHeight = 0;
        MainScreen.buffer = null;
        MainScreen.bufferGraphics = null;
        MainScreen.screenWidth = 0;
        MainScreen.screenHeight = 0;
        MainScreen.frameCount = 0;
        MainScreen.midlet = null;
        MainScreen.display = null;
        MainScreen.serverName = null;
        MainScreen.channelIndex = 0;
        MainScreen.messageQueue = null;
        MainScreen.outbox = null;
        MainScreen.pendingKey = 0;
        MainScreen.keyHeld = false;
        MainScreen.paused = false;
        MainScreen.mapCache = null;
        MainScreen.scene = null;
        MainScreen.world = null;
        MainScreen.pendingText = null;
        MainScreen.connection = null;
        MainScreen.random = null;
        MainScreen.ready = false;
        MainScreen.sceneStack = null;
        MainScreen.settings = null;
        MainScreen.loadState = 0;
        MainScreen.imageCache = null;
        MainScreen.mapNames = null;
        MainScreen.spriteNames = null;
        MainScreen.aliasTable = null;
        MainScreen.settingLevel = 0;
        MainScreen.cacheCapacity = 0;
        MainScreen.enabled = false;
        MainScreen.mode = 0;
        MainScreen.inited = false;
        MainScreen.pendingMapName = null;
        MainScreen.pendingMapData = null;
        MainScreen.timeStamp = 0L;
        MainScreen.hints = null;
        MainScreen.shops = null;
        MainScreen.flags = 0;
        MainScreen.notices = null;
        MainScreen.extraInfo = null;
        MainScreen.loginProgress = 0;
    }
}
