/*
 * Runs a full-screen game canvas that draws each frame into an off-screen image on its own thread
 * and copies that image to the screen in paint. The constructor starts the thread; run shows a
 * splash image, loads decoded item, server and default-setting tables plus stored settings, and
 * then loops: it routes the pending key and the shared messages queue through the scene and world
 * objects, paints them, and draws a progress bar while a request is pending. Outgoing text goes
 * through dispatchMessage, which queues it in outbox and starts a Connection3 thread when none
 * exists. Settings are kept in memory as key/value pairs and written to one record-store record.
 * The class also holds sprite-sheet drawing helpers that clip to one cell of a cached image, and
 * state that every part reaches through static fields.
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
 * The constructor stores itself in instance, and the static helpers depend on it (loadResource
 * calls instance.getClass(), dispatchMessage calls instance.parseSection), so an object must be
 * built before they are used.
 */
public final class GameCanvas3 extends FullCanvas implements Runnable {
    public static GameCanvas3 instance;
    public static Displayable currentDisplay;
    public static Font font;
    public static int fontHeight;
    private static Image backBuffer;
    public static Graphics backGraphics;
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Counts loop iterations; key events are ignored until the first frame has started.
     */
    public static volatile int frameCount;
    public static FakeMIDlet midlet;
    private static FakeDisplay fakeDisplay;
    public static String serverHost;
    public static int mapIndex;
    public static Vector messages;
    public static Vector outbox;
    /**
     * -1000 means no key is waiting; otherwise the loop hands the code to world.handleKey and then
     * to the scene, and keeps whatever value they return.
     */
    private static volatile int pendingKey;
    public static volatile boolean keyHeld;
    public static volatile boolean busy;
    /**
     * Holds alternating name and byte-array entries, so element 2k is a map name and 2k+1 its
     * data; sendMapCache limits it to 16 elements, that is 8 maps.
     */
    private static Vector mapCache;
    public static SymbolRenderer scene;
    public static BackgroundJob world;
    public static String lastMessage;
    public static Connection3 netThread;
    public static Random random;
    public static volatile boolean running;
    public static Stack screenStack;
    /**
     * A flat list of alternating keys and values, searched in order by getSetting and putSetting.
     */
    private static Vector settings;
    /**
     * Negative means idle and lets keys through; a positive value is the width in pixels of the
     * progress fill, which the loop raises by 3 each frame and resets to 1 once it passes 82.
     */
    public static int progressState;
    public static Hashtable imageCache;
    public static String[] itemNames;
    public static String[] itemCodes;
    public static Hashtable serverTable;
    /**
     * The loop only shows the login countdown text when this is above 1; run takes it from the
     * "setting" entry when present.
     */
    public static int loginState;
    public static int capacity;
    public static boolean enabled;
    public static byte mode;
    public static boolean paused;
    public static String pendingMapName;
    public static byte[] pendingMapData;
    /**
     * Nonzero when the scene consumed this frame's messages, which stops the scene from taking the
     * key and skips world.update.
     */
    private byte sceneResult;
    public Vector queue;
    public static volatile long sessionId;
    /**
     * parseSection fills this from tokens that begin with 'h', and parsedHandles from tokens that
     * begin with 's'.
     */
    public static String[] parsedNames;
    public static String[] parsedHandles;
    private String versionPrefix;
    public static int counter;
    public static Vector pendingList;
    public static String extraInfo;
    /**
     * Counts down by one per frame while the progress bar shows; the loop sets it to -1 whenever
     * no progress is pending.
     */
    public static int loginWait;
    /**
     * Tokenizer state shared by setTokenizer and nextToken, so only one string can be tokenized at
     * a time on this object.
     */
    private String sourceText;
    private int tokenPos;
    private String delimiter;

    static {
        // Sets the same starting values that staticClinitSuperClone sets again later.
        CalraRel.classLoaded("fp");
        messages = new Vector();
        outbox = new Vector();
        mapCache = new Vector();
        lastMessage = "";
        progressState = -1;
        loginState = 2;
        mode = 1;
        sessionId = 1L;
        counter = 0;
        pendingList = new Vector();
    }

    /**
     * The screen size is fixed at 176 by 208 rather than taken from the canvas, and the back
     * buffer and every layout helper use those values.
     */
    public GameCanvas3(FakeMIDlet midlet, FakeDisplay display) {
        GameCanvas3.midlet = midlet;
        fakeDisplay = display;
        instance = this;
        currentDisplay = this;
        // Face 0, style 0 and size 8 are the standard system, plain and small font constants.
        font = Font.getFont(0, 0, 8);
        fontHeight = font.getHeight();
        screenWidth = 176;
        screenHeight = 208;
        font.stringWidth("确定");
        backBuffer = Image.createImage(screenWidth, screenHeight);
        backGraphics = backBuffer.getGraphics();
        backGraphics.setFont(font);
        imageCache = new Hashtable();
        serverTable = new Hashtable();
        outbox = new Vector();
        settings = new Vector();
        screenStack = new Stack();
        random = new Random();
        queue = new Vector();
        // The key sentinel and the other fields are set before the thread starts, because run
        // reads them at once.
        pendingKey = -1000;
        capacity = 1000;
        loginState = 2;
        (new Thread(this)).start();
    }

    public final void paint(Graphics graphics) {
        if (backBuffer != null) {
            graphics.drawImage(backBuffer, 0, 0, 20);
        }

    }

    /**
     * Key 42 is '*' and 35 is '#'; both open other screens directly, whatever the progress state.
     * Any other key is stored only when no request is pending and the loop has started.
     */
    public final void keyPressed(int keyCode) {
        if (keyCode == 42) {
            new MessageSender2(SkillSettingsForm3.intervalText, SkillSettingsForm3.initialCommands, SkillSettingsForm3.packCommands);
        } else if (keyCode == 35) {
            new SkillSettingsForm3(midlet, fakeDisplay);
        } else if (progressState < 0 && frameCount > 0) {
            pendingKey = keyCode;
            keyHeld = true;
        }

    }

    /**
     * Release clears keyHeld only under the same conditions under which a press sets it.
     */
    public final void keyReleased(int keyCode) {
        if (progressState < 0 && frameCount > 0) {
            keyHeld = false;
        }

    }

    /**
     * Keeps currentDisplay in step with what the display was actually given.
     */
    public static void setDisplay(Displayable displayable) {
        fakeDisplay.setCurrent(displayable);
        currentDisplay = displayable;
    }

    /**
     * Draws a tiled 80 by 110 column starting 12 pixels down, then the menu image over an 80 by
     * 128 clip at the given corner.
     */
    public final void drawMenu(Graphics graphics, int x, int y) {
        drawTiledColumn(graphics, x, y + 12, 80, 110);
        graphics.setClip(x, y, 80, 128);
        graphics.drawImage(getCachedImage("fmenu"), x, y, 20);
    }

    /**
     * Finds "<section>_" in source and takes the text after it up to the next '#' as a '|'
     * separated list whose first character gives the token kind. For example "1_sA|hB#2_..." with
     * section "1" gives the body "sA|hB", so parsedHandles becomes {"A"} and parsedNames {"B"}.
     * Tokens of any other kind are ignored.
     */
    private boolean parseSection(String source, String section) {
        if (!section.endsWith("_")) {
            section = section + "_";
        }

        int start;
        // When the section is missing, false is returned and the parsed arrays from an earlier
        // call are left unchanged.
        if ((start = source.indexOf(section)) < 0) {
            return false;
        }
        int end;
        // With no later '#', the section runs to the end of the source.
        if ((end = source.indexOf("#", start + 2)) < 0) {
            end = source.length();
        }

        String body = source.substring(start + section.length(), end);
        Vector handles = new Vector();
        Vector names = new Vector();
        // nextToken returns null for an empty token, so "||" in the body ends the loop early just
        // as the end of the text does.
        setTokenizer(body, 0, "|");

        String token;
        while ((token = nextToken()) != null) {
            char kind = token.charAt(0);
            String value = token.substring(1);
            if (kind == 's') {
                handles.addElement(value);
                continue;
            }
            if (kind == 'h') {
                names.addElement(value);
            }
        }

        parsedNames = new String[names.size()];
        names.copyInto(parsedNames);
        parsedHandles = new String[handles.size()];
        handles.copyInto(parsedHandles);
        return true;
    }

    /**
     * Appends pendingMapName and pendingMapData to the cache and tells the server which maps are
     * held; both pending fields must be set before the call.
     */
    public static void sendMapCache() {
        mapCache.addElement(pendingMapName);
        mapCache.addElement(pendingMapData);
        // Past 8 maps the oldest pair is dropped. Index 1 is removed before index 0 so that index
        // 0 still points at the name when it is removed.
        if (mapCache.size() > 16) {
            mapCache.removeElementAt(1);
            mapCache.removeElementAt(0);
        }

        StringBuffer names = new StringBuffer();

        // Joins the cached names, each followed by a comma, so names "a" and "b" give "#maps 60
        // a,b,".
        for(int index = 0; index < mapCache.size(); index = index + 2) {
            names.append((String)mapCache.elementAt(index));
            names.append(",");
        }

        dispatchMessage("#maps 60 " + names.toString());
        pendingMapName = null;
        pendingMapData = null;
    }

    /**
     * Routes text by its first character. ESC goes to the local messages queue, 0x1C asks for
     * cached data, '~' and '`' send with a progress bar, and anything else is sent with no change
     * to the progress state.
     */
    public static void dispatchMessage(String message) {
        if (message.startsWith("\u001b")) {
            // An ESC with nothing after it is dropped.
            if (message.length() > 1) {
                messages.addElement(message.substring(1));
            }
            return;
        }

        if (message.startsWith("\u001c")) {
            // The key after the prefix is looked up in settings, and its first character becomes
            // world.cacheKind before the lookup result is checked, so the key must be at least one
            // character long.
            String cached = getSetting(message.substring(1));
            world.cacheKind = message.substring(1).charAt(0);
            if (cached != null) {
                // A cached value is delivered locally and nothing is sent or connected.
                messages.addElement(cached);
                return;
            }

            outbox.addElement("cache " + message.substring(1));
            progressState = 1;
        } else if (message.startsWith("~")) {
            outbox.addElement(message.substring(1));
            progressState = 1;
        } else if (message.startsWith("`")) {
            outbox.addElement(message.substring(1));
            // The '`' prefix starts the bar at 201. That is above 82, so after one frame the loop
            // wraps it to 1.
            progressState = 201;
        } else {
            outbox.addElement(message);
        }

        // Starts a connection only when none exists; with one running, the new entry simply waits
        // in outbox.
        if (netThread == null && outbox.size() > 0) {
            String proxies = getSetting("newproxy");
            if (serverHost != null) {
                int hashIndex;
                // A host with no '#' after its first character uses a proxy section chosen at
                // random the first time, or the already parsed handles and names after that.
                if ((hashIndex = serverHost.indexOf("#")) <= 0) {
                    int sectionCount = 0;
                    if (parsedNames == null && parsedHandles == null) {
                        for(int index = 0; index < proxies.length(); ++index) {
                            if (proxies.charAt(index) == '#') {
                                ++sectionCount;
                            }
                        }

                        // pick one of the proxy sections at random
                        int choice = Math.abs(random.nextInt()) % sectionCount + 1;
                        instance.parseSection(proxies, "" + choice);
                    }

                    netThread = new Connection3();
                    netThread.start();
                    return;
                }

                // Otherwise the section name is everything from the '#' on, so "host#2" looks up
                // "#2_".
                String section = serverHost.substring(hashIndex);
                if (instance.parseSection(proxies, section)) {
                    netThread = new Connection3();
                    netThread.start();
                    return;
                }
            }

            // With no host, or a named section that is missing, every queued request is discarded,
            // the bar is cleared and an error line is posted locally.
            outbox.removeAllElements();
            progressState = -1;
            messages.addElement("<pmg> 无法建立网络连接");
        }
    }

    /**
     * Runs on the thread the constructor starts. Any exception is printed and ends the loop for
     * good, so the screen stops updating.
     */
    public final void run() {
        try {
            backGraphics.setClip(0, 0, screenWidth, screenHeight);
            Image splash = loadImage("first");
            // Centres the splash; an image 100 wide on the 176-wide screen is drawn from x 38.
            backGraphics.drawImage(splash, screenWidth / 2 - splash.getWidth() / 2, screenHeight / 2 - splash.getHeight() / 2, 20);
            repaint();
            serviceRepaints();
            Thread.sleep(1000L);
            byte[] listData = loadResource("/csys/list.dat");
            // The key is the data length cut to a byte; a 300-byte file uses 44.
            decodeBytesInPlace(listData, (byte)listData.length);
            int pos = 0;
            Vector lines = new Vector();
            int section = 0;

            // sections are separated by empty lines
            while(pos < listData.length) {
                int end;
                for(end = pos; end < listData.length && listData[end] != 10; ++end) {
                }

                // Lines collected after the last empty line are never stored, so the file has to
                // end with an empty line for its final section to be kept.
                if (end == pos) {
                    ++pos;
                    if (section == 0) {
                        itemNames = new String[lines.size()];

                        for(int index = 0; index < itemNames.length; ++index) {
                            itemNames[index] = (String)lines.elementAt(index);
                        }
                    } else if (section == 1) {
                        itemCodes = new String[lines.size()];

                        for(int index = 0; index < itemCodes.length; ++index) {
                            itemCodes[index] = (String)lines.elementAt(index);
                        }
                    } else if (section == 2) {
                        // Sections 2 and 3 are read as alternating key and value lines.
                        for(int index = 0; index < lines.size(); index += 2) {
                            serverTable.put(lines.elementAt(index), lines.elementAt(index + 1));
                        }
                    } else if (section == 3) {
                        for(int index = 0; index < lines.size(); index += 2) {
                            putSetting((String)lines.elementAt(index), (String)lines.elementAt(index + 1));
                        }
                    }

                    lines.removeAllElements();
                    ++section;
                    continue;
                }

                byte[] line = new byte[end - pos];
                System.arraycopy(listData, pos, line, 0, line.length);
                lines.addElement(new String(line, "UTF-8"));
                pos = end + 1;
            }

            byte[] versionData = loadResource("/csys/ver.dat");
            decodeBytesInPlace(versionData, (byte)versionData.length);
            String version = new String(versionData);
            version = version.trim();
            CalraRel.out.println(version);
            // The text before the first '.' is kept, so "3.1.0" gives "3"; getUserVersion uses it
            // to rewrite a stored version.
            this.versionPrefix = version.substring(0, version.indexOf("."));
            // This host has no '#', so dispatchMessage takes the random proxy section path.
            serverHost = "dshx";
            // Stored settings are loaded after section 3's defaults so that putSetting lets saved
            // values replace them.
            loadSettings();
            String settingText;
            if ((settingText = getSetting("setting")) != null) {
                loginState = Integer.parseInt(settingText);
            }

            String text;
            if ((text = getSetting("capacity")) != null) {
                capacity = Integer.parseInt(text);
                text = null;
            }

            world = new BackgroundJob();
            // With no stored user a welcome message is queued for the world to show; otherwise the
            // role selection scene starts.
            if (getSetting("usr") == null) {
                messages.addElement("<pmg(i)(c:[1]进入|[0]退出)(x:\u001b<rule)>\u001d{chat}欢迎进入《大宋豪侠》网络游戏。\u001a  《玩家守则》已于大宋豪侠官网\u001b3http://wap.game.example\u001b9公布，进入游戏后即被默认阅读并同意此守则，请自觉遵守。\u001a \u001b3每周一上午\u001b9为例行停机维护时间，如果无法登录，请换个时间再试。");
            } else {
                scene = new RoleSelectScreen();
            }

            while(true) {
                ++frameCount;
                long frameStart = System.currentTimeMillis();
                backGraphics.setClip(0, 0, screenWidth, screenHeight);
                this.sceneResult = 0;
                // The world sees the key first and passes on what it returns; the scene gets that
                // value only when it did not claim the messages this frame.
                if (pendingKey != -1000) {
                    pendingKey = world.handleKey(pendingKey);
                }

                if (scene != null) {
                    this.sceneResult = scene.pickFrom(messages);
                    if (this.sceneResult == 0) {
                        pendingKey = scene.symbolAt(pendingKey);
                    }
                }

                if (this.sceneResult == 0) {
                    world.update(messages);
                }

                // The scene is drawn first and the world over it.
                if (scene != null) {
                    scene.paint(backGraphics);
                }

                world.paint(backGraphics);
                if (progressState > 0) {
                    Graphics graphics = backGraphics;
                    // On the fixed screen the bar frame sits at x 44, y 150 and is 86 by 9. The
                    // fill reuses the same image, shifted so its lower part shows through a clip
                    // progressState wide.
                    int barX = screenWidth / 2 - 44;
                    int barY = screenHeight * 3 / 4 - 6;
                    int barWidth = progressState;
                    graphics.setClip(barX, barY, 86, 9);
                    graphics.drawImage(getCachedImage("jd"), barX, barY, 20);
                    graphics.setClip(barX + 2, barY + 2, barWidth, 5);
                    graphics.drawImage(getCachedImage("jd"), barX + 2 + barWidth - 17, barY - 9 + 2, 20);
                    progressState += 3;
                    if (progressState > 82) {
                        progressState = 1;
                    }

                    // The countdown text is drawn 12 pixels below the bar's top; a loginWait of
                    // 100 shows 15, and above 133 a retry text shows instead.
                    if (loginWait >= 0 && loginState > 1) {
                        if (loginWait > 133) {
                            text = "再次尝试登录！";
                        } else if (loginWait >= 0) {
                            text = "登录中...." + loginWait * 150 / 1000;
                        }

                        // The anchor 17 centres the text horizontally at its top edge.
                        int textX = screenWidth / 2;
                        int textY = screenHeight * 3 / 4 + 6;
                        graphics.setClip(0, 0, screenWidth, screenHeight);
                        // black outline, then white text on top
                        graphics.setColor(0);
                        graphics.drawString(text, textX - 1, textY, 17);
                        graphics.drawString(text, textX + 1, textY, 17);
                        graphics.drawString(text, textX, textY - 1, 17);
                        graphics.drawString(text, textX, textY + 1, 17);
                        graphics.setColor(16777215);
                        graphics.drawString(text, textX, textY, 17);
                        if (loginWait > 0) {
                            --loginWait;
                        }
                    }
                } else {
                    loginWait = -1;
                }

                repaint();
                serviceRepaints();
                long elapsed;
                // Sleeps for what is left of 10 ms, or a full 10 ms after a slow frame; a 4 ms
                // frame sleeps 6.
                if ((elapsed = System.currentTimeMillis() - frameStart) < 10L) {
                    Thread.sleep(10L - elapsed);
                } else {
                    Thread.sleep(10L);
                }
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Drops the connection reference and the map cache so that dispatchMessage starts a new
     * Connection3 with a fresh login. world and instance must already exist.
     */
    public static void resetSession() {
        netThread = null;
        world.connected = false;
        world.sequence = 0;
        mapCache.removeAllElements();
        world.mapsReady = false;
        world.pendingRequests.removeAllElements();
        String user = getSetting("usr");
        String password = getSetting("pwd");
        String userVersion = instance.getUserVersion((String)null);
        String clientInfo = userVersion + "." + getSetting("ver") + "\u001d" + world.profile.tag;
        String login = "new";
        // Without both a stored user and a stored password, the first line is "new"; otherwise it
        // is the user and password joined by 0x1F, then 0x1E and "ds".
        if (user != null && password != null) {
            login = user + "\u001f" + password + "\u001e" + "ds";
        }

        if (extraInfo != null) {
            clientInfo = clientInfo + "|" + extraInfo;
        }

        // Three or more lines go out in one message: the login, the client information with an
        // optional "|"-separated extra, and the "#maps 60" and "#chs" requests.
        String request = login + "\n" + clientInfo;
        request = request + "\n#maps 60\n#chs";
        lastMessage = "";
        mapIndex = 0;
        // The request has no prefix, so it is queued without starting the bar; the bar is set just
        // afterwards.
        dispatchMessage(request);
        progressState = 1;
    }

    /**
     * Returns the stored "uaver" text with its part before the first '.' replaced by
     * versionPrefix, so "2.5.1" with prefix "3" gives "3.5.1". With nothing stored it reads
     * ver.dat instead.
     */
    public final String getUserVersion(String suffix) {
        String version;
        if ((version = getSetting("uaver")) == null) {
            byte[] versionData = loadResource("/csys/ver.dat");
            decodeBytesInPlace(versionData, (byte)versionData.length);
            version = new String(versionData);
            version = version.trim();
            // With a null suffix, as resetSession passes, the file text is returned as it is and
            // nothing is stored.
            if (suffix != null) {
                int dots = 0;
                int fourthDot = -1;
                int fifthDot = -1;

                for(int index = 0; index < version.length(); ++index) {
                    if (version.charAt(index) == '.') {
                        ++dots;
                        if (dots == 4) {
                            fourthDot = index;
                        }

                        if (dots == 5) {
                            fifthDot = index;
                            break;
                        }
                    }
                }

                // The suffix replaces the fifth dot-separated field: "1.2.3.4.5.6" with suffix "X"
                // gives "1.2.3.4.X.6", a version with exactly four dots gets ".X" appended after
                // its fourth field, and a shorter one simply has ".X" added.
                if (fourthDot > 0 && fifthDot > 0) {
                    version = version.substring(0, fourthDot) + "." + suffix + version.substring(fifthDot);
                } else if (fourthDot > 0 && fifthDot < 0) {
                    version = version.substring(0, fourthDot) + "." + suffix;
                } else {
                    version = version + "." + suffix;
                }

                // Stored in memory only; it survives a restart only if saveSettings runs later.
                putSetting("uaver", version);
            }
        } else if (!version.startsWith(this.versionPrefix)) {
            version = this.versionPrefix + version.substring(version.indexOf("."));
        }

        return version;
    }

    /**
     * Reads record 1 of the "rpg" store as "key:value" lines in UTF-8 and merges them into
     * settings, replacing keys already present.
     */
    public static void loadSettings() {
        RecordStore store = null;
        if (settings == null) {
            settings = new Vector();
        }

        try {
            store = CalraRel.openRecordStore("rpg", true, "fp");
            if (store.getNumRecords() > 0) {
                byte[] record = store.getRecord(1);
                int lineStart = 0;

                // one "key:value" entry per line
                for(int index = 0; index < record.length; ++index) {
                    if (record[index] == 10) {
                        // Empty lines are skipped, and bytes after the last byte 10 are ignored.
                        if (index > lineStart) {
                            byte[] line = new byte[index - lineStart];
                            System.arraycopy(record, lineStart, line, 0, line.length);
                            String entry;
                            // The split is at the first colon, so a value may contain colons but a
                            // key may not. A line with no colon throws, which ends the scan and
                            // keeps the entries read before it.
                            int colon = (entry = new String(line, "UTF-8")).indexOf(":");
                            putSetting(entry.substring(0, colon), entry.substring(colon + 1));
                        }

                        lineStart = index + 1;
                    }
                }
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        } finally {
            // The store is closed whether reading worked or not.
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception ignored) {
            }

        }

    }

    /**
     * Writes every setting as a "key:value" line in UTF-8 to record 1, creating that record when
     * the store is empty, and returns false if any step throws. A value or key containing byte 10,
     * or a key containing ':', would not read back the same.
     */
    public static boolean saveSettings() {
        RecordStore store = null;

        try {
            store = CalraRel.openRecordStore("rpg", true, "fp");
            byte[] data = new byte[0];

            // The array is rebuilt for each entry, so the bytes already written are copied again
            // every time.
            for(int index = 0; index < settings.size(); index = index + 2) {
                byte[] entry = (((String)settings.elementAt(index)) + ":" + (String)settings.elementAt(index + 1)).getBytes("UTF-8");
                byte[] grown = new byte[data.length + entry.length + 1];
                System.arraycopy(data, 0, grown, 0, data.length);
                System.arraycopy(entry, 0, grown, data.length, entry.length);
                grown[grown.length - 1] = 10;
                data = grown;
            }

            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
            return false;
        } finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception ignored) {
            }
        }

        return true;
    }

    /**
     * Linear search on even indices; an existing key has its value replaced, a new key is appended
     * with its value.
     */
    public static void putSetting(String key, String value) {
        int index = 0;

        while(true) {
            if (index < settings.size()) {
                if (!key.equals(settings.elementAt(index))) {
                    index += 2;
                    continue;
                }

                settings.setElementAt(value, index + 1);
            } else {
                settings.addElement(key);
                settings.addElement(value);
            }

            return;
        }
    }

    /**
     * Returns null when the key is absent; settings must not be null.
     */
    public static String getSetting(String key) {
        for(int index = 0; index < settings.size(); index = index + 2) {
            if (key.equals(settings.elementAt(index))) {
                return (String)settings.elementAt(index + 1);
            }
        }

        return null;
    }

    /**
     * Reads the whole resource in 128-byte chunks and returns null if anything throws.
     */
    public static byte[] loadResource(String path) {
        try {
            byte[] buffer = new byte[128];
            InputStream input = CalraRel.getResourceAsStream(instance.getClass(), path, "fp");
            ByteArrayOutputStream output = new ByteArrayOutputStream();

            int read;
            while((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }

            return output.toByteArray();
        } catch (Exception exception) {
            return null;
        }
    }

    // undoes the chained XOR: each byte is XORed with its predecessor, the first with the key
    public static void decodeBytesInPlace(byte[] data, byte key) {
        int index;
        // Runs from the end so that each byte is XORed with a predecessor that is still encoded.
        // {3, 1} with key 2 becomes {1, 2}.
        for(index = data.length - 1; index > 0; --index) {
            data[index] ^= data[index - 1];
        }

        if (data.length > 0) {
            data[0] = (byte)(data[0] ^ key);
        }

    }

    /**
     * Reads "/csys/<name>.dat", undoes the chained XOR keyed by the length, and builds an image;
     * any failure, including a missing file, returns null.
     */
    public static Image loadImage(String name) {
        try {
            byte[] data = loadResource("/csys/" + name + ".dat");
            decodeBytesInPlace(data, (byte)data.length);
            return Image.createImage(data, 0, data.length);
        } catch (Exception exception) {
            return null;
        }
    }

    /**
     * Applies the chained XOR forwards, keyed by the length cut to a byte, and changes the array
     * in place. {1, 2} becomes {3, 1}, which decodeBytesInPlace with key 2 turns back into {1, 2}.
     */
    public static byte[] decodeBytes(byte[] data) {
        byte previous = (byte)data.length;

        for(int index = 0; index < data.length; ++index) {
            data[index] = (byte)(data[index] ^ previous);
            previous = data[index];
        }

        return data;
    }

    public static GlyphSet loadChunk(String name) {
        byte[] data;
        // Chunk files are handed to GlyphSet as raw bytes without being decoded; null is returned
        // when the file cannot be read.
        return (data = loadResource("c/" + name + ".chj")) != null ? new GlyphSet(data, name) : null;
    }

    /**
     * Draws each character from a sheet of 7 by 9 cells, where row selects the sheet row. Digit d
     * is in column d, '-' in column 10, '+' and ':' in column 11; any other character leaves a
     * blank cell. Drawing "12" shows column 1 and then column 2, 7 pixels further right.
     */
    public static void drawNumber(Graphics graphics, int x, int y, String digits, int row) {
        Image image = getCachedImage("num");

        for(int index = 0; index < digits.length(); ++index) {
            char ch = digits.charAt(index);
            graphics.setClip(x, y, 7, 9);
            if (ch >= '0' && ch <= '9') {
                graphics.drawImage(image, x - 7 * (ch - 48), y - row * 9, 20);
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

    public static void drawTextLine(Graphics graphics, int x, int y, String text, int color) {
        // The clip is one font line high and runs to the screen width from x.
        graphics.setClip(x, y, screenWidth, fontHeight);
        graphics.setColor(color);
        graphics.drawString(text, x, y, 20);
    }

    public static void drawClock(Graphics graphics, int x, int y, int frame) {
        graphics.setClip(x, y, 16, 16);
        // Clock frames are 16-pixel cells laid side by side.
        graphics.drawImage(getCachedImage("clock"), x - frame * 16, y, 20);
    }

    public static void drawIcon(Graphics graphics, int x, int y, int icon) {
        graphics.setClip(x, y, 16, 16);
        // The icon sheet holds 9 cells of 16 by 16 per row, so icon 20 is cell 2 of row 2, shifted
        // 32 left and 32 up.
        graphics.drawImage(getCachedImage("ico"), x - (icon % 9 << 4), y - (icon / 9 << 4), 20);
    }

    public static void drawSmallIcon(Graphics graphics, int x, int y, int icon) {
        graphics.setClip(x, y, 9, 9);
        // Small icons are 9 by 9 cells in a single row.
        graphics.drawImage(getCachedImage("si"), x - icon * 9, y, 20);
    }

    /**
     * With both labels and fullBar, the whole 22-pixel bar image spans the bottom and the labels
     * are anchored at its left and right ends. Otherwise each label gets its own piece: the
     * image's left part sized to the text plus 3, then a 3-pixel end cap taken from the image's
     * right edge.
     */
    public static void drawCommandBar(Graphics graphics, String left, String right, boolean fullBar) {
        Image image = getCachedImage("comm");
        if (left != null && right != null && fullBar) {
            graphics.setClip(0, screenHeight - 22, screenWidth, 22);
            graphics.drawImage(image, 0, screenHeight - 22, 20);
            graphics.setColor(16777215);
            graphics.drawString(left, 3, screenHeight - 19, 20);
            graphics.drawString(right, screenWidth - 3, screenHeight - 19, 24);
        } else {
            int width;
            if (left != null) {
                width = font.stringWidth(left);
                // A left label 30 pixels wide gets a body from 0 to 33 and a cap from 33 to 36.
                graphics.setClip(0, screenHeight - 22, width + 3, 22);
                graphics.drawImage(image, 0, screenHeight - 22, 20);
                graphics.setClip(width + 3, screenHeight - 22, 3, 22);
                graphics.drawImage(image, width + 6 - image.getWidth(), screenHeight - 22, 20);
                graphics.setClip(0, screenHeight - 22, width + 3, 22);
                graphics.setColor(16777215);
                graphics.drawString(left, 3, screenHeight - 19, 20);
            }

            if (right != null) {
                width = font.stringWidth(right);
                // The right piece mirrors the left, ending 3 pixels in from the screen edge with
                // the cap taken from the image's right end.
                graphics.setClip(screenWidth - width - 6, screenHeight - 22, width + 3, 22);
                graphics.drawImage(image, screenWidth - width - 6, screenHeight - 22, 20);
                graphics.setClip(screenWidth - 3, screenHeight - 22, 3, 22);
                graphics.drawImage(image, screenWidth - image.getWidth(), screenHeight - 22, 20);
                graphics.setClip(screenWidth - width - 6, screenHeight - 22, width + 3, 22);
                graphics.setColor(16777215);
                graphics.drawString(right, screenWidth - width - 3, screenHeight - 19, 20);
            }

        }
    }

    /**
     * Repeats the "tou" image in 32-pixel steps, drawn 2 pixels up so its top two rows are cut
     * off, and ends with a shorter piece; a height of 110 gives 3 full tiles and one of 14.
     */
    public static void drawTiledColumn(Graphics graphics, int x, int y, int width, int height) {
        int tiles = height / 32;

        for(int index = 0; index < tiles; ++index) {
            graphics.setClip(x, y, width, 32);
            graphics.drawImage(getCachedImage("tou"), x, y - 2, 20);
            y += 32;
        }

        if (height % 32 != 0) {
            graphics.setClip(x, y, width, height % 32);
            graphics.drawImage(getCachedImage("tou"), x, y - 2, 20);
        }

    }

    /**
     * Builds a border from 5-pixel strips: "shu" on the left and right edges and "heng" along the
     * top and bottom, with the right-hand corners taken from the right end of the horizontal
     * image. The bottom strip draws the image 10 up, so its lower five rows show.
     */
    public static void drawFrame(Graphics graphics, int left, int top, int right, int bottom) {
        Image vertical = getCachedImage("shu");
        graphics.setClip(left, top, 5, bottom - top);
        graphics.drawImage(vertical, left, top, 20);
        graphics.setClip(right - 5, top, 5, bottom - top);
        graphics.drawImage(vertical, right - 5, top, 20);
        Image horizontal = getCachedImage("heng");
        graphics.setClip(left, top, right - left, 5);
        graphics.drawImage(horizontal, left, top, 20);
        graphics.setClip(right - 5, top, 5, 5);
        graphics.drawImage(horizontal, right - horizontal.getWidth(), top, 20);
        graphics.setClip(left, bottom - 5, right - left, 5);
        graphics.drawImage(horizontal, left, bottom - 10, 20);
        graphics.setClip(right - 5, bottom - 5, right - left, 5);
        graphics.drawImage(horizontal, right - horizontal.getWidth(), bottom - 10, 20);
    }

    public static void drawFrameBack(Graphics graphics, int x, int y) {
        // The frame back image is clipped to 132 by 105 at the given corner.
        graphics.setClip(x, y, 132, 105);
        graphics.drawImage(getCachedImage("fback"), x, y, 20);
    }

    public static void drawArrow(Graphics graphics, int x, int y, int frame) {
        graphics.setClip(x, y, 17, 10);
        // Arrow frames are 17 by 10 cells side by side.
        graphics.drawImage(getCachedImage("arr"), x - frame * 17, y, 20);
    }

    public static void drawBackground(Graphics graphics) {
        // Covers the screen with 64 by 46 tiles; the bounds add one extra row and column, and the
        // breaks skip any that would start off screen. At 176 by 208 that gives 5 rows and 3
        // columns.
        for(int row = 0; row < screenHeight / 46 + 1; ++row) {
            int y;
            if ((y = row * 46) >= screenHeight) {
                break;
            }

            for(int column = 0; column < screenWidth / 64 + 1; ++column) {
                int x;
                if ((x = column << 6) >= screenWidth) {
                    break;
                }

                graphics.setClip(x, y, 64, 46);
                graphics.drawImage(getCachedImage("b2"), x, y, 20);
            }
        }

    }

    /**
     * Fills one font line high at (x, y) in the fixed colour 0x30D0FF.
     */
    public static void fillRectBar(Graphics graphics, int x, int y, int width, int height) {
        graphics.setClip(x, y, width, fontHeight);
        graphics.setColor(3199231);
        graphics.fillRect(x, y, width, fontHeight);
    }

    /**
     * Loads each image name once and then serves it from imageCache.
     */
    public static Image getCachedImage(String name) {
        Image image;
        if ((image = (Image)imageCache.get(name)) == null) {
            image = loadImage(name);
            imageCache.put(name, image);
        }

        return image;
    }

    public static void drawOutlinedText(Graphics graphics, String text, int x, int y, int width, int height) {
        // Draws nine black copies on a 3 by 3 grid of offsets around the position, then the white
        // text over them, which gives a one-pixel outline.
        graphics.setColor(0);

        for(int dx = -1; dx <= 1; ++dx) {
            for(int dy = -1; dy <= 1; ++dy) {
                graphics.drawString(text, dx + 10, y + dy, 0);
            }
        }

        graphics.setColor(16777215);
        graphics.drawString(text, 10, y, 0);
    }

    // looks up a cached map and moves it to the most recently used end
    public static byte[] getCachedBytes(String name) {
        // Returns null when the name is not cached. The move keeps the least recently used map at
        // the front, where sendMapCache evicts it.
        for(int index = 0; index < mapCache.size(); index = index + 2) {
            if (name.equals((String)mapCache.elementAt(index))) {
                byte[] data = (byte[])mapCache.elementAt(index + 1);
                String key = (String)mapCache.elementAt(index);
                mapCache.removeElementAt(index + 1);
                mapCache.removeElementAt(index);
                mapCache.addElement(key);
                mapCache.addElement(data);
                return data;
            }
        }

        return null;
    }

    /**
     * Screen strings carry their level as the character after "(g:". Level 'a' clears the stack. A
     * higher level is pushed, an equal one replaces the top, and a lower one pops until it meets a
     * level it can push over or replace, or empties the stack. With levels [b, d], pushing c pops
     * d and then pushes c, giving [b, c].
     */
    public static void pushStack(String screen, char level) {
        if (screenStack.empty()) {
            screenStack.addElement(screen);
        } else {
            if (level == 'a') {
                screenStack.removeAllElements();
                screenStack.addElement(screen);
                return;
            }

            char topLevel;
            do {
                String top;
                // Every screen already on the stack must contain "(g:" followed by its level
                // character.
                topLevel = (top = (String)screenStack.peek()).charAt(top.indexOf("(g:") + 3);
                if (level > topLevel) {
                    screenStack.push(screen);
                } else if (level == topLevel) {
                    screenStack.pop();
                    screenStack.push(screen);
                } else {
                    screenStack.pop();
                    if (screenStack.empty()) {
                        screenStack.push(screen);
                        return;
                    }
                }
            } while(level < topLevel);

        }
    }

    /**
     * Returns the text from tokenPos up to the next delimiter and moves past it. A delimiter at
     * the current position gives null but still advances. The last piece is returned once, and
     * after that every call gives null. The step of 1 assumes a one-character delimiter.
     */
    public final String nextToken() {
        int next = this.sourceText.indexOf(this.delimiter, this.tokenPos);
        String token = null;
        if (next == this.tokenPos) {
            this.tokenPos = next + 1;
        } else if (next > this.tokenPos) {
            token = this.sourceText.substring(this.tokenPos, next);
            this.tokenPos = next + 1;
        } else if (this.tokenPos < this.sourceText.length()) {
            token = this.sourceText.substring(this.tokenPos);
            this.tokenPos = this.sourceText.length() + 1;
        }

        return token;
    }

    /**
     * Must be called before nextToken; it replaces any tokenizing already in progress.
     */
    public final void setTokenizer(String text, int start, String separator) {
        this.sourceText = text;
        this.tokenPos = start;
        this.delimiter = separator;
    }

    /**
     * Maps the number keys 2, 4, 5, 6 and 8 to the standard game actions UP, LEFT, FIRE, RIGHT and
     * DOWN, and returns -6 and -7 unchanged. Every other code goes to getGameAction, and -1 is
     * returned if that throws.
     */
    public static int toGameAction(int keyCode) {
        switch(keyCode) {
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
                } catch (Exception exception) {
                    return -1;
                }
        }
    }

    /**
     * Restores the collections and starting values that the static initializer sets, after
     * staticSuperCleaningRoutine has cleared them.
     */
    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("fp");
        messages = new Vector();
        outbox = new Vector();
        mapCache = new Vector();
        lastMessage = "";
        progressState = -1;
        loginState = 2;
        mode = 1;
        sessionId = 1L;
        counter = 0;
        pendingList = new Vector();
    }

    /**
     * Sets every static field to null, zero or false. Until staticClinitSuperClone and a new
     * constructor run again, the static helpers would find null collections and no instance.
     * pendingKey becomes 0 here rather than the -1000 sentinel.
     */
    public static void staticSuperCleaningRoutine() {
        instance = null;
        currentDisplay = null;
        font = null;
        fontHeight = 0;
        backBuffer = null;
        backGraphics = null;
        screenWidth = 0;
        screenHeight = 0;
        frameCount = 0;
        midlet = null;
        fakeDisplay = null;
        serverHost = null;
        mapIndex = 0;
        messages = null;
        outbox = null;
        pendingKey = 0;
        keyHeld = false;
        busy = false;
        mapCache = null;
        scene = null;
        world = null;
        lastMessage = null;
        netThread = null;
        random = null;
        running = false;
        screenStack = null;
        settings = null;
        progressState = 0;
        imageCache = null;
        itemNames = null;
        itemCodes = null;
        serverTable = null;
        loginState = 0;
        capacity = 0;
        enabled = false;
        mode = 0;
        paused = false;
        pendingMapName = null;
        pendingMapData = null;
        sessionId = 0L;
        parsedNames = null;
        parsedHandles = null;
        counter = 0;
        pendingList = null;
        extraInfo = null;
        loginWait = 0;
    }
}
