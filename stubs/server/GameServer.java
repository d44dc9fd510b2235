package server;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Stand-in for the game server (a game's server is not rebuilt: a plain stand-in that lets the
 * client's code run). It listens on 127.0.0.1 only, speaks the client's packet framing (Framing),
 * and answers each line through a table of commands (register) from a little state of its own:
 * accounts, their roles, each role's map, position, hit points and inbox, and the sessions.
 *
 * Start: java -cp target/classes server.GameServer [port [httpPort]]   (17771 and 17780)
 * main also starts HttpStandIn, the web endpoints, on httpPort.
 *
 * To answer more commands, write a small class with a static install(GameServer) that calls
 * register(key, command) and add it to installAll.
 */
public final class GameServer {
	public static final int PORT = 17771;
	public static final int HTTP_PORT = 17780;

	private final int port;
	private ServerSocket listener;
	private final List<Client> clients = new ArrayList<Client>();
	private final Map<String, Command> commands = new HashMap<String, Command>();
	private final Map<String, Session> sessions = new HashMap<String, Session>();
	private final Random random = new Random();

	/** Accounts by user name. */
	public final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
	/** Map files by name (the answer to "#map 60 name"); filled by the map's own code. */
	public final Map<String, byte[]> maps = new HashMap<String, byte[]>();
	/** Sprite resources by name (the answer to "#ch 60 name"). */
	public final Map<String, byte[]> sprites = new HashMap<String, byte[]>();
	/** Every line received, in order. */
	public final List<String> received = new ArrayList<String>();
	/** Connections accepted. */
	public int accepted;
	/** While set, lines are read and noted but neither run nor answered (a server that hangs). */
	public volatile boolean silent;
	public int nextAccount = 10001;
	public int nextRole = 1;

	public GameServer(int port) {
		this.port = port;
		installAll();
	}

	/** The command classes; each adds its own keys. */
	private void installAll() {
		LoginCommands.install(this);
		RoleCommands.install(this);
		MapCommands.install(this);
		BattleCommands.install(this);
		Postmaster.install(this);
		DiceCommands.install(this);
		InboxCommands.install(this);
		RegionCommands.install(this);
	}

	/** Returns the command it replaces, if any, so a new one may hand on the lines it does not take. */
	public Command register(String key, Command command) {
		return commands.put(key, command);
	}

	/**
	 * The key a line is dispatched by: "login" for the first log-in line ("new" or
	 * "usr 0x1F pwd 0x1E ds"), "version" for the version line (with 0x1D), "<tag>" for lines
	 * starting with one (e.g. "<create>"), else the first word ("sel", "#maps", ...).
	 */
	public static String keyOf(String line) {
		if (line.equals("new") || (line.indexOf('\u001f') >= 0 && line.endsWith("\u001eds"))) {
			return "login";
		}
		if (line.indexOf('\u001d') >= 0) {
			return "version";
		}
		if (line.startsWith("<") && line.indexOf('>') > 0) {
			return line.substring(0, line.indexOf('>') + 1);
		}
		int space = line.indexOf(' ');
		return space < 0 ? line : line.substring(0, space);
	}

	void dispatch(Client client, String line, Reply reply) {
		received.add(line);
		log("<- " + line.replace('\u001f', '/').replace('\u001e', '/').replace('\u001d', '/'));
		if (silent) {
			return;
		}
		Command command = commands.get(keyOf(line));
		if (command == null) {
			log("   no answer for " + keyOf(line));
			return;
		}
		try {
			command.run(client, line, reply);
		} catch (Exception e) {
			log("   failed: " + e);
			e.printStackTrace();
		}
	}

	/** The session whose token the client echoed; an unknown or all-zero one gets a new session. */
	Session sessionFor(byte[] header, Session current) {
		String key = Arrays.toString(header);
		Session session = sessions.get(key);
		if (session != null) {
			return session;
		}
		if (current != null) {
			return current;
		}
		byte[] token = new byte[4];
		do {
			random.nextBytes(token);
		} while (token[0] == 0 || sessions.containsKey(Arrays.toString(token)));
		session = new Session(token);
		sessions.put(Arrays.toString(token), session);
		return session;
	}

	public synchronized Account account(String user) {
		return accounts.get(user);
	}

	public synchronized GameServer start() throws IOException {
		listener = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		Thread accept = new Thread("game server " + port) {
			public void run() {
				acceptLoop();
			}
		};
		accept.setDaemon(true);
		accept.start();
		log("game server on 127.0.0.1:" + port);
		return this;
	}

	private void acceptLoop() {
		ServerSocket socket = listener;
		try {
			while (true) {
				Socket s = socket.accept();
				Client client = new Client(this, s);
				synchronized (this) {
					clients.add(client);
					accepted++;
				}
				client.start();
			}
		} catch (IOException e) {
			// closed by stop()
		}
	}

	/** Stops listening and drops every connection; the state stays for a later start(). */
	public void stop() {
		List<Client> open;
		synchronized (this) {
			try {
				if (listener != null) {
					listener.close();
				}
			} catch (IOException e) {
			}
			open = new ArrayList<Client>(clients);
		}
		for (Client c : open) {
			c.close();
		}
		log("game server stopped");
	}

	synchronized void forget(Client client) {
		clients.remove(client);
	}

	void log(String s) {
		System.out.println("[server] " + s);
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
		int httpPort = args.length > 1 ? Integer.parseInt(args[1]) : HTTP_PORT;
		new GameServer(port).start();
		HttpStandIn.start(httpPort);
		// the listener threads are daemons: keep the program running
		Thread.currentThread().join();
	}
}
