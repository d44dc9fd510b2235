package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

import calrarel.CalraRel;

/**
 * The world: owns the windows over the scene and handles every message the scene leaves.
 * Markup: "<tag(opt)(opt)...>body". Pages "<pmg>" split the body into title "\u001d" text;
 * menus "<menu>" split it into header "|" items, each item "[command]label".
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

	// the request being run by execute() on the background thread
	private static PageFetcher3 fetcher;
	// the page shown while the network test runs
	private static MenuPanel2 testPage;
	// private messages
	private MessageInbox3 inbox;
	// all chat lines, shown as a kind 5 panel per channel
	private MenuPanel2 chatPanel;
	// when the current notice of pendingList started
	private long noticeStart;

	// options of the markup parsed last
	private String tag;
	private Vector options = new Vector();
	private String body;

	static {
		CalraRel.classLoaded("dz");
	}

	public ChatScreen2() {
		this.enabled = true;
	}

	/** Gives the key to the top window; returns -1000 when used. */
	public final int handleKey(int key) {
		// -1000 marks a key already used, so passing it in returns it unchanged.
		if (key == -1000) {
			return key;
		}
		// A disabled world swallows every key. finishTest turns it back on.
		if (!this.enabled) {
			return -1000;
		}
		if (this.panels.size() > 0) {
			Drawable top = (Drawable) this.panels.lastElement();
			// numbered chat lines: the right soft key goes back to plain scrolling
			if (this.numbered && top == this.chatPanel && key == -7) {
				this.numbered = false;
				return -1000;
			}
			// The top window's return value is ignored, so the key counts as used either way.
			top.resolveIndex(key);
			return -1000;
		}
		// With no windows and no scene the key is swallowed. Otherwise it goes back to the caller
		// for the scene.
		if (MainScreen.scene == null) {
			return -1000;
		}
		return key;
	}

	/** Handles the messages the scene left; unknown ones are dropped. */
	public final void processMessages(Vector queue) {
		while (queue.size() > 0) {
			Object element = queue.elementAt(0);
			// Arrays are binary records. Everything else is a markup string.
			if (element.getClass().isArray()) {
				// a binary record before any map scene: the role entered the world
				if (MainScreen.scene == null || MainScreen.scene instanceof LoginScreen3) {
					MainScreen.scene = new GameMap2();
					this.loggedIn = true;
					MainScreen.sceneStack.removeAllElements();
					this.panels.removeAllElements();
					// The record stays at the head of the queue. With GameMap2 now the scene, the
					// next call drops it.
					return;
				}
				queue.removeElementAt(0);
				continue;
			}
			queue.removeElementAt(0);
			this.handle((String) element);
		}
	}

	/** Draws the windows, then the notices and the tip. */
	public final void draw(Graphics g) {
		Object[] windows;
		// The window list is copied under the Vector's own lock, so another thread adding or
		// removing a window cannot break the drawing loop.
		synchronized (this.panels) {
			windows = new Object[this.panels.size()];
			this.panels.copyInto(windows);
		}
		boolean cover = false;
		for (int i = 0; i < windows.length; i++) {
			Drawable window = (Drawable) windows[i];
			window.draw(g);
			// A window that is not a MenuPanel2, or a MenuPanel2 with background -1 (full screen),
			// counts as covering the map.
			if (!(window instanceof MenuPanel2) || ((MenuPanel2) window).background == -1) {
				cover = true;
			}
		}
		// other players are hidden while a full-screen window covers the map
		MainScreen.paused = cover;
		// True while the host shows some other displayable.
		this.paused = MainScreen.currentDisplayable != MainScreen.instance;
		// a new log-in (MainScreen.sendLogin) from the world: a login scene takes its role list
		if (!this.loggedIn && MainScreen.scene != null && !(MainScreen.scene instanceof LoginScreen3)) {
			MainScreen.scene = new LoginScreen3();
			MainScreen.sceneStack.removeAllElements();
			this.panels.removeAllElements();
		}
		this.drawNotice(g);
		this.drawTip(g);
	}

	/** Runs the pending request (BackgroundRunner thread). */
	public final void execute() {
		// Read once, so a request started meanwhile does not change which one finishes here.
		PageFetcher3 request = fetcher;
		if (request == null) {
			return;
		}
		String result = request.fetch();
		// The flag is cleared before the result is passed on, so this path delivers each result at
		// most once.
		if (!request.running) {
			return;
		}
		request.running = false;
		request.sendUserAgent(result);
	}

	/** Starts one HTTP request: kind 0, the only one, is the network test (URL in setting "uaurl"). */
	public static void request(int kind, String url) {
		PageFetcher3 request = new PageFetcher3("CLIENTUA", 60000L);
		request.url = MainScreen.getSetting("uaurl");
		// If the top window is a MenuPanel2, it is remembered as the test page so finishTest can
		// close it.
		if (MainScreen.world.panels.size() > 0 && MainScreen.world.panels.lastElement() instanceof MenuPanel2) {
			testPage = (MenuPanel2) MainScreen.world.panels.lastElement();
		}
		// The flag is set and the request published before either thread starts, so both threads
		// see it.
		request.running = true;
		fetcher = request;
		new TimeoutWatcher3(request).start();
		new BackgroundRunner(MainScreen.world).start();
	}

	/** Ends the network test page and gives the keys back. */
	static void finishTest() {
		if (testPage != null) {
			MainScreen.world.panels.removeElement(testPage);
			// Cleared so that a second call removes nothing.
			testPage = null;
		}
		MainScreen.world.enabled = true;
	}

	/** The command for the selected line of a chat channel: a reply prompt to its speaker. */
	public static String commandFor(char keyChar) {
		ChatScreen2 world = MainScreen.world;
		// Null until the first chat line or chat view makes ensureChat build the slot arrays.
		if (world.slotSel == null) {
			return null;
		}
		String hint = (String) world.hintMap.get(keyChar + " " + world.slotSel[keyChar - '0']);
		if (hint == null) {
			return null;
		}
		int tab = hint.indexOf('\t');
		String name = hint.substring(0, tab);
		String id = hint.substring(tab + 1);
		// Id "a" is addChat's default for a line with no speaker, so there is no one to reply to.
		if ("a".equals(id)) {
			return null;
		}
		char channel = keyChar;
		// The all-channels view ('0') replies on channel 1.
		if (channel == '0') {
			channel = '1';
		}
		// For channel 2, id 77 and name tom this gives "<input(@)(64)(x:chat 2 77 )>tom:".
		return "<input(@)(64)(x:chat " + channel + " " + id + " )>" + name + ":";
	}

	/** Builds a window from "<menu...>" (or "<pmg...>") markup; add puts it on the window list. */
	public final MenuPanel2 openMenu(String markup, boolean add) {
		// A window that is not added is built as a submenu: small and above the left soft key.
		MenuPanel2 window = this.build(markup, !add);
		if (add) {
			this.panels.addElement(window);
		}
		return window;
	}

	/** Shows a "<pmg...>" page. */
	public final void addPage(String page) {
		this.mainWindow = this.openMenu(page, true);
	}

	/** Opens an option list such as the skills or items in battle. */
	public final void showOption(String option, boolean add) {
		if (!option.startsWith("<")) {
			// Plain text becomes the header. An item list gets an empty header, so
			// "[1]Fire|[2]Ice" becomes "<menu(g:z)>|[1]Fire|[2]Ice".
			option = "<menu(g:z)>" + (option.startsWith("[") ? "|" : "") + option;
		}
		this.openMenu(option, add);
	}

	/** Appends marked-up text to an open window, taking its options. */
	public final void showText(MenuPanel2 window, String text, boolean add) {
		// parse overwrites the tag, options and body that every other markup call shares.
		this.parse(text);
		this.applyOptions(window, false);
		// A window never placed (bottom 0) gets a 5-pixel frame with 25 pixels left free at the
		// bottom.
		if (window.bottom == 0) {
			window.left = 5;
			window.top = 5;
			window.width = MainScreen.screenWidth - 10;
			window.bottom = MainScreen.screenHeight - 25;
		}
		char code = "qmsg".equals(this.tag) ? '3' : '9';
		window.appendItems(this.body, code, window.width, '0');
		// keep the newest lines in view
		int rows = (window.bottom - window.top) / (MainScreen.fontHeight + 2);
		window.scrollTop = window.items.size() - rows;
		// Scrolling never moves into the fixed title rows.
		if (window.scrollTop < window.fixedCount) {
			window.scrollTop = window.fixedCount;
		}
		if (add && !this.panels.contains(window)) {
			this.panels.addElement(window);
		}
	}

	/** Handles one message at once. */
	public final void addLine(String line) {
		this.handle(line);
	}

	/** Queues a message for the next frame. */
	public final void addMessage(String message) {
		MainScreen.messageQueue.addElement(message);
	}

	private void handle(String s) {
		// Inbox commands go to MessageInbox3 first. A command it does not claim (result 0) falls
		// through to the rules below. The inbox loads its records on first use.
		if (s.startsWith("<im")) {
			if (this.inbox == null) {
				this.inbox = new MessageInbox3();
			}
			if (this.inbox.handleCommand(s) != 0) {
				return;
			}
		}
		// While a region map is open, "map " lines go to it alone.
		if (s.startsWith("map ") && this.mapScreen != null) {
			this.mapScreen.encode(this.single(s));
			return;
		}
		if (s.startsWith("<pmg") || s.startsWith("<menu")) {
			this.parse(s);
			char level = this.levelOf();
			// A (g:) level also pushes the markup through MainScreen by priority before the window
			// opens.
			if (level != 0) {
				MainScreen.pushByPriority(s, level);
			}
			this.mainWindow = this.openMenu(s, true);
			MainScreen.loadState = -1;
		} else if (s.startsWith("<input")) {
			this.showInput(s);
		} else if (s.startsWith("<msg") || s.startsWith("<qmsg")) {
			this.parse(s);
			this.addNotice(this.body, "qmsg".equals(this.tag) ? '3' : '9');
			MainScreen.loadState = -1;
		} else if (s.startsWith("<smg")) {
			this.parse(s);
			this.mainWindow = this.openMenu("<pmg>" + this.body, true);
			MainScreen.loadState = -1;
		} else if (s.startsWith("<rule")) {
			// "<rule1" goes back to the login scene. Any other rule message makes a QuitScreen3.
			if (s.length() > 5 && s.charAt(5) == '1') {
				MainScreen.scene = new LoginScreen3();
			} else {
				new QuitScreen3();
			}
		} else if (s.startsWith("<setting")) {
			// substring(8) leaves what follows "<setting", starting with the chosen digit.
			this.changeSetting(s.substring(8));
		} else if (s.startsWith("<chat")) {
			this.addChat(s);
		} else if (s.startsWith("<chview")) {
			// A bare "<chview" opens all channels ('0').
			this.openChat(s.length() > 7 ? s.charAt(7) : '0');
		} else if (s.startsWith("<cache:")) {
			// "<cache:key>value" needs the '>'. It stores and saves value under key, then handles
			// value as a message of its own. For example, "<cache:news><msg>hi" stores "<msg>hi"
			// and shows it.
			int close = s.indexOf('>');
			String key = s.substring(7, close);
			String value = s.substring(close + 1);
			MainScreen.putSetting(key, value);
			MainScreen.saveSettings();
			MainScreen.loadState = -1;
			if (value.length() > 0) {
				this.handle(value);
			}
		} else if (s.startsWith("<rmap ")) {
			this.showRegionMap(s.substring(6));
		} else if (s.startsWith("<photo")) {
			MainScreen.loadState = -1;
			new PhotoUploader3().startCamera();
		} else if (s.startsWith("<keys>")) {
			this.labels = MessageScheduler.split(s.substring(6), "|");
		} else {
			// a line that came in after the scene read the queue this frame is the scene's
			Vector v = this.single(s);
			if (MainScreen.scene != null) {
				MainScreen.scene.encode(v);
			}
			// The scene removes what it handles, so anything still in v is logged.
			if (!v.isEmpty()) {
				CalraRel.out.println("world: unhandled " + s);
			}
		}
	}

	private Vector single(String s) {
		Vector v = new Vector();
		v.addElement(s);
		return v;
	}

	/** Splits markup into tag, options (without brackets) and body. */
	private void parse(String s) {
		// "<menu(x:a)(g:z)>b|c" gives tag "menu", options "x:a" and "g:z", and body "b|c". An
		// unclosed "(" stops option parsing, and the text from there becomes the body.
		this.options.removeAllElements();
		int p = 1;
		while (p < s.length() && s.charAt(p) != '(' && s.charAt(p) != '>') {
			p++;
		}
		this.tag = s.substring(1, p);
		while (p < s.length() && s.charAt(p) == '(') {
			int close = s.indexOf(')', p);
			if (close < 0) {
				break;
			}
			this.options.addElement(s.substring(p + 1, close));
			p = close + 1;
		}
		if (p < s.length() && s.charAt(p) == '>') {
			p++;
		}
		this.body = s.substring(p);
	}

	private String option(String name) {
		for (int i = 0; i < this.options.size(); i++) {
			String o = (String) this.options.elementAt(i);
			// Matched by prefix, so the first option that starts with name wins.
			if (o.startsWith(name)) {
				return o.substring(name.length());
			}
		}
		return null;
	}

	private boolean has(String name) {
		// Needs an exact match, unlike option().
		return this.options.contains(name);
	}

	private char levelOf() {
		String g = this.option("g:");
		// Only the first character after "g:" counts. 0 means no level.
		return g != null && g.length() > 0 ? g.charAt(0) : 0;
	}

	/** Takes prefix (x:), level (g:) and commands (c:) into the window. */
	private void applyOptions(MenuPanel2 window, boolean menu) {
		String x = this.option("x:");
		if (x != null) {
			window.prefix = x;
		}
		char level = this.levelOf();
		if (level != 0) {
			window.shortcut = level;
		}
		String c = this.option("c:");
		if (c == null) {
			return;
		}
		String[] commands = MessageScheduler.split(c, "|");
		// A menu always keeps its commands as a list, even one or two of them.
		if (menu || commands.length > 2) {
			// more than two commands go to a submenu under the left soft key
			window.menuKeys = commands;
			if (!menu) {
				// softKeys holds pairs {command, label}: the left key at 0 and 1, the right key at
				// 2 and 3.
				window.softKeys = new String[] {"", "\u9009\u9879", "", "\u8fd4\u56de"};
			}
			return;
		}
		window.softKeys = new String[4];
		for (int i = 0; i < commands.length; i++) {
			String command = commands[i];
			int close = command.indexOf(']');
			// With at most two commands, i * 2 + 1 stays within the four slots. "[1]OK" gives
			// command "1" and label "OK". "[1]" gives a null label. Plain "OK" gives an empty
			// command.
			if (command.startsWith("[") && close > 0) {
				window.softKeys[i * 2] = command.substring(1, close);
				String label = command.substring(close + 1);
				window.softKeys[i * 2 + 1] = label.length() > 0 ? label : null;
			} else if (command.length() > 0) {
				window.softKeys[i * 2] = "";
				window.softKeys[i * 2 + 1] = command;
			}
		}
	}

	/** Builds a page (kind 2) or menu (kind 3) window from markup. */
	private MenuPanel2 build(String markup, boolean sub) {
		this.parse(markup);
		if ("menu".equals(this.tag)) {
			return this.buildMenu(sub);
		}
		MenuPanel2 window = new MenuPanel2(2);
		this.applyOptions(window, false);
		String title = null;
		String text = this.body;
		int sep = text.indexOf('\u001d');
		if (sep >= 0) {
			title = text.substring(0, sep);
			text = text.substring(sep + 1);
		}
		// (i) makes a full-screen page with no border.
		boolean full = this.has("i");
		if (full) {
			window.left = 4;
			window.width = MainScreen.screenWidth - 8;
			window.background = -1;
		} else {
			window.left = 10;
			window.width = MainScreen.screenWidth - 20;
			window.background = -3;
			window.border = 1;
		}
		if (title != null && title.length() > 0) {
			window.appendItems(title, '2', window.width, '0');
			window.fixedCount = window.items.size();
		}
		window.appendItems(text, '9', window.width, '0');
		this.place(window, full);
		return window;
	}

	/** A submenu (not on the window list) sits small above the left soft key. */
	private MenuPanel2 buildMenu(boolean sub) {
		MenuPanel2 window = new MenuPanel2(3);
		this.applyOptions(window, true);
		// A submenu is never full screen, even with (bg).
		boolean full = this.has("bg") && !sub;
		boolean small = sub;
		boolean numbers = !this.has("nonum");
		String sel = this.option("sel:");
		if (full) {
			window.left = 4;
			window.width = MainScreen.screenWidth - 8;
			window.background = -1;
		} else if (small) {
			window.left = 20;
			window.width = MainScreen.screenWidth / 2;
			window.background = 0x203060;
			window.border = 1;
		} else {
			window.left = 10;
			window.width = MainScreen.screenWidth - 20;
			window.background = -3;
			window.border = 1;
		}
		// parts[0] is the header. The items follow it.
		String[] parts = MessageScheduler.split(this.body, "|");
		if (parts[0].length() > 0) {
			window.appendItems(parts[0], '2', window.width, '0');
		}
		// fixedCount is set even without a header, so item indexes start after any header rows.
		window.fixedCount = window.items.size();
		boolean servers = parts.length > 1;
		for (int i = 1; i < parts.length; i++) {
			String part = parts[i];
			String command = "";
			int close = part.indexOf(']');
			if (part.startsWith("[") && close > 0) {
				command = part.substring(1, close);
				part = part.substring(close + 1);
			}
			if (!(command.length() > 1 && command.charAt(0) == '1') && !command.startsWith("\u001c")) {
				servers = false;
			}
			if (numbers) {
				// Numbered from 1, so the first item "Fire" shows as "1.Fire".
				part = i + "." + part;
			}
			int before = window.items.size();
			// one row per item: long labels scroll when selected
			window.appendItems(part, '9', 1000, '0');
			// Each row of an item stores the item's command in its text field.
			for (int j = before; j < window.items.size(); j++) {
				((RichText) window.items.elementAt(j)).text = command;
			}
		}
		// (s) or a list of server addresses: choosing an item logs in
		window.allowBack = servers || this.has("s");
		if (sel != null) {
			// A sel: value that is not a number leaves selected unchanged. An index outside the
			// items, counted after the fixed rows, falls back to 0.
			try {
				window.selected = Integer.parseInt(sel);
			} catch (Exception e) {
			}
			if (window.selected < 0 || window.selected >= window.items.size() - window.fixedCount) {
				window.selected = 0;
			}
		}
		window.softKeys = new String[] {"", "\u786e\u5b9a", "", "\u8fd4\u56de"};
		this.place(window, full);
		if (small) {
			window.bottom = MainScreen.screenHeight - 27;
			// The bottom sits 27 pixels above the screen bottom. The window grows upward to at
			// most half the screen.
			window.top = window.bottom - Math.min(window.contentHeight, MainScreen.screenHeight / 2);
		}
		return window;
	}

	/** Sets top and bottom: full windows fill the screen above the command bar, others are centred. */
	private void place(MenuPanel2 window, boolean full) {
		// On a 208-pixel screen, limit is 176 and a centred window is at most 166 high, so top =
		// (208 - 22 - 166) / 2 = 10.
		int limit = MainScreen.screenHeight - 22 - 10;
		if (full) {
			window.top = 4;
			window.bottom = MainScreen.screenHeight - 24;
			return;
		}
		int height = window.contentHeight;
		if (height > limit - 10) {
			height = limit - 10;
		}
		window.top = (MainScreen.screenHeight - 22 - height) / 2;
		window.bottom = window.top + height;
	}

	/** "<input(x:prefix)(8)(@)>title\u001ddefault text" fills the input screen. */
	private void showInput(String s) {
		this.parse(s);
		SymbolInputScreen input = new SymbolInputScreen();
		String x = this.option("x:");
		if (x != null) {
			input.prefix = x;
		}
		input.emojiEnabled = this.has("@");
		for (int i = 0; i < this.options.size(); i++) {
			String o = (String) this.options.elementAt(i);
			// Any option starting with a digit must be a whole number. The last such option sets
			// the length, e.g. (64).
			if (o.length() > 0 && o.charAt(0) >= '0' && o.charAt(0) <= '9') {
				input.maxLength = Integer.parseInt(o);
			}
		}
		input.constraints = TextField.ANY;
		int sep = this.body.indexOf('\u001d');
		if (sep >= 0) {
			input.title = this.body.substring(0, sep);
			input.text = this.body.substring(sep + 1);
		} else {
			input.title = this.body;
			input.text = "";
		}
		// A default text longer than maxLength is cut to fit.
		if (input.text.length() > input.maxLength) {
			input.text = input.text.substring(0, input.maxLength);
		}
		MainScreen.loadState = -1;
		input.show();
	}

	/** "<setting" + the chosen network type; type 4 is the explanation, the help page. */
	private void changeSetting(String choice) {
		// Only '0' to '4' are accepted. Anything else, or an empty choice, is ignored.
		if (choice.length() == 0 || choice.charAt(0) < '0' || choice.charAt(0) > '4') {
			return;
		}
		int level = choice.charAt(0) - '0';
		if (level == 4) {
			byte[] help = MainScreen.loadResource("/csys/help.dat");
			if (help != null) {
				// The resource passes through encodeChain before it is read as UTF-8 text.
				MainScreen.encodeChain(help, (byte) help.length);
				try {
					this.openMenu("<pmg(i)(c:[]\u786e\u5b9a|)>\u5e2e\u52a9\u4fe1\u606f\u001d" + new String(help, "UTF-8"), true);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return;
		}
		MainScreen.settingLevel = level;
		MainScreen.putSetting("setting", String.valueOf(level));
		MainScreen.saveSettings();
	}

	private void addNotice(String text, char code) {
		RichText line = new RichText();
		// Laid out 1000 pixels wide, so the notice stays one row and scrolls.
		line.layout(text, 0, 1000, code);
		this.pendingList.addElement(line);
	}

	private void drawNotice(Graphics g) {
		// An empty queue resets busy, so the next notice starts its own timer.
		if (this.pendingList.size() == 0) {
			this.busy = false;
			return;
		}
		long now = System.currentTimeMillis();
		if (!this.busy) {
			this.busy = true;
			this.noticeStart = now;
			this.cursor = 0;
		}
		RichText line = (RichText) this.pendingList.firstElement();
		int y = MainScreen.screenHeight - 22;
		g.setClip(0, y, MainScreen.screenWidth, 22);
		g.setColor(0x102040);
		g.fillRect(0, y, MainScreen.screenWidth, 22);
		boolean scroll = line.lineWidth > MainScreen.screenWidth - 4;
		line.draw(g, 0xFFFFFF, 2, y + (22 - line.lineHeight) / 2, 0, MainScreen.screenWidth, scroll);
		this.cursor++;
		// a notice stays 2 s, longer ones until they scrolled past twice
		if (now - this.noticeStart > 2000 && (!scroll || this.cursor > 2 * (line.lineWidth + MainScreen.screenWidth) / 8)) {
			this.pendingList.removeElementAt(0);
			this.busy = false;
		}
	}

	/** The tip slides in at the top, stays 3 s, then slides out. */
	private void drawTip(Graphics g) {
		RichText tip = this.tipText;
		if (tip == null) {
			this.activeTips.removeAllElements();
			return;
		}
		if (!this.activeTips.contains(tip)) {
			this.activeTips.removeAllElements();
			this.activeTips.addElement(tip);
		}
		// State 0 slides in one pixel per frame until the offset reaches 0. State 1 holds for 300
		// frames. State 2 slides out until the tip is fully hidden.
		if (this.tipState == 0) {
			if (++this.tipOffsetY >= 0) {
				this.tipOffsetY = 0;
				this.tipState = 1;
				this.tipTick = 0;
			}
		} else if (this.tipState == 1) {
			if (++this.tipTick > 300) {
				this.tipState = 2;
			}
		} else if (--this.tipOffsetY < -tip.lineHeight) {
			this.tipText = null;
			this.activeTips.removeAllElements();
			return;
		}
		// The clip grows with the offset, so only the part that has slid in is drawn.
		g.setClip(0, 0, MainScreen.screenWidth, tip.lineHeight + this.tipOffsetY);
		g.setColor(0x000000);
		g.fillRect(0, 0, MainScreen.screenWidth, tip.lineHeight);
		tip.draw(g, 0xFFFFFF, 2, this.tipOffsetY, 0, MainScreen.screenWidth, tip.lineWidth > MainScreen.screenWidth - 4);
	}

	private void ensureChat() {
		// Built once, on first use. Later calls keep all chat state.
		if (this.slotCount != null) {
			return;
		}
		this.slotCount = new int[10];
		this.slotTop = new int[10];
		this.slotSel = new int[10];
		// Nine item lists cover channels '1' to '9'. The other slot arrays have ten entries, with
		// index 0 for the all-channels view.
		this.slotItems = new Vector[9];
		this.slotHits = new Vector[10];
		for (int i = 0; i < 10; i++) {
			if (i < 9) {
				this.slotItems[i] = new Vector();
			}
			this.slotHits[i] = new Vector();
		}
		this.recording = true;
		this.chatPanel = new MenuPanel2(5);
		this.chatPanel.left = 2;
		this.chatPanel.top = 20;
		this.chatPanel.width = MainScreen.screenWidth - 4;
		this.chatPanel.bottom = MainScreen.screenHeight - 24;
		this.chatPanel.background = -1;
	}

	/** "<chat" + channel digit + "(" + speaker name + "\u001f" + speaker id + ")>" + text. */
	private void addChat(String s) {
		this.ensureChat();
		// The channel digit must follow "<chat". Digits outside '1' to '9' drop the message.
		char channel = s.charAt(5);
		if (channel < '1' || channel > '9') {
			return;
		}
		int close = s.indexOf(")>");
		String name = "";
		// Without a speaker part, the name is empty and the id is "a", which commandFor treats as
		// no reply target.
		String id = "a";
		String text = s.substring(s.indexOf('>') + 1);
		if (s.length() > 6 && s.charAt(6) == '(' && close > 0) {
			String speaker = s.substring(7, close);
			int unit = speaker.indexOf('\u001f');
			name = unit >= 0 ? speaker.substring(0, unit) : speaker;
			id = unit >= 0 ? speaker.substring(unit + 1) : "a";
			text = s.substring(close + 2);
		}
		this.keyA = name;
		this.keyB = id;
		String line = "\u001b" + channel + "[" + channel + "]" + (name.length() > 0 ? name + ":" : "") + "\u001b9" + text;
		this.chatPanel.appendItems(line, '9', this.chatPanel.width, channel);
		// The line also shows as a notice only while the chat view is closed.
		if (!this.panels.contains(this.chatPanel)) {
			this.addNotice(line, '9');
		}
	}

	/** Opens the chat lines of one channel ('0' for all), newest at the bottom. */
	private void openChat(char channel) {
		this.ensureChat();
		MenuPanel2 chat = this.chatPanel;
		chat.keyChar = channel;
		this.numbered = false;
		this.scrollOffset = 0;
		int rows = (chat.bottom - chat.top) / (MainScreen.fontHeight + 2);
		// channel must be '0' to '9'. '0' counts the lines of all channels.
		int count = channel == '0' ? chat.items.size() : this.slotItems[channel - '1'].size();
		// With 12 rows and 20 lines the view scrolls to 8, so the newest lines fill it.
		this.slotScroll[channel - '0'] = count > rows ? count - rows : 0;
		if (this.slotCount[channel - '0'] > 0) {
			this.slotSel[channel - '0'] = this.slotCount[channel - '0'] - 1;
		}
		this.focusLevel = 1;
		// Removing it first moves the chat to the top of the window list without adding it twice.
		this.panels.removeElement(chat);
		this.panels.addElement(chat);
	}

	/** "<rmap " + name + "," + target id + "," + selected id + "," + hex data + "|" + menu items. */
	private void showRegionMap(String s) {
		int bar = s.indexOf('|');
		String head = bar < 0 ? s : s.substring(0, bar);
		String[] fields = MessageScheduler.split(head, ",");
		if (fields.length < 4) {
			return;
		}
		String hex = fields[3];
		// Two hex digits per byte: "0aff" gives 10 and -1. An odd last digit is ignored.
		byte[] data = new byte[hex.length() / 2];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
		}
		MapScreen3 map = new MapScreen3();
		map.mapName = fields[0];
		// items and the menu's back ("map ?", which frees the map's keys) go to the map screen
		this.mapMenuItems = "<menu(x:\u001bmap )>" + fields[0] + (bar < 0 ? "" : s.substring(bar));
		MainScreen.loadState = -1;
		// The target and selected ids must be whole numbers.
		map.load(data, Integer.parseInt(fields[1]), Integer.parseInt(fields[2]));
	}

	public static void staticClinitSuperClone() {
		CalraRel.classLoaded("dz");
	}

	public static void staticSuperCleaningRoutine() {
		// Clears the static request state so the next run starts with no request and no test page.
		fetcher = null;
		testPage = null;
	}
}
