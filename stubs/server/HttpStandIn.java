package server;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the game's web endpoints (a game's server is not rebuilt: a plain stand-in that
 * lets the client's code run). Listens on loopback only and serves:
 * GET /ua, the first-run network test: answers with the model token of the User-Agent it got;
 * POST /photo, the photo upload: takes the client's scrambled payload (user, 0x1D, password,
 * 0x1A, photo name, 0x00, length low, length high, PNG bytes), keeps the photo and answers 200.
 * Requests that network A sends through the "proxy" setting carry the real host in X-Online-Host;
 * they are served the same when that host is a loopback one.
 */
public final class HttpStandIn implements HttpHandler {

	/** One received photo. */
	public static final class Photo {
		public final String user;
		public final String password;
		public final String name;
		public final byte[] png;
		/** The X-Online-Host the request came with (network A), or null (network B). */
		public final String onlineHost;
		public final File file;

		Photo(String user, String password, String name, byte[] png, String onlineHost, File file) {
			this.user = user;
			this.password = password;
			this.name = name;
			this.png = png;
			this.onlineHost = onlineHost;
			this.file = file;
		}
	}

	private static HttpStandIn running;

	private final HttpServer http;
	private final File folder;
	private final List<Photo> photos = new ArrayList<Photo>();

	private HttpStandIn(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/", this);
		folder = new File(System.getProperty("java.io.tmpdir"), "photos-" + port);
		folder.mkdirs();
	}

	/** Starts the stand-in on 127.0.0.1:port, or returns the one already running there. */
	public static synchronized HttpStandIn start(int port) throws IOException {
		if (running != null && running.port() == port) {
			return running;
		}
		HttpStandIn standIn = new HttpStandIn(port);
		standIn.http.start();
		running = standIn;
		log("listening on 127.0.0.1:" + standIn.port() + ", photos go to " + standIn.folder);
		return standIn;
	}

	public synchronized void stop() {
		http.stop(0);
		synchronized (HttpStandIn.class) {
			if (running == this) {
				running = null;
			}
		}
	}

	public int port() {
		return http.getAddress().getPort();
	}

	public synchronized List<Photo> photos() {
		return new ArrayList<Photo>(photos);
	}

	public void handle(HttpExchange exchange) throws IOException {
		try {
			String method = exchange.getRequestMethod();
			String path = exchange.getRequestURI().getPath();
			String onlineHost = exchange.getRequestHeaders().getFirst("X-Online-Host");
			byte[] body = readAll(exchange.getRequestBody());
			log(method + " " + exchange.getRequestURI() + (onlineHost != null ? " for " + onlineHost : "")
					+ ", " + body.length + " bytes");
			if (onlineHost != null && !isLoopback(onlineHost)) {
				// The proxy form only reaches the stand-in's own host.
				answer(exchange, 502, "no route to " + onlineHost);
			} else if ("GET".equals(method) && "/ua".equals(path)) {
				String userAgent = exchange.getRequestHeaders().getFirst("User-Agent");
				log("User-Agent \"" + userAgent + "\", answered " + model(userAgent));
				answer(exchange, 200, model(userAgent));
			} else if ("POST".equals(method) && "/photo".equals(path)) {
				Photo photo = photo(body, onlineHost);
				if (photo == null) {
					answer(exchange, 400, "bad photo");
				} else {
					synchronized (this) {
						photos.add(photo);
					}
					log("photo \"" + photo.name + "\" of " + photo.user + ", " + photo.png.length + " bytes: " + photo.file);
					answer(exchange, 200, "ok " + photo.png.length);
				}
			} else {
				answer(exchange, 404, "not found");
			}
		} catch (IOException e) {
			log("error: " + e);
			throw e;
		}
	}

	/**
	 * The first product name of the User-Agent, '.' made '_' since the client puts the answer in
	 * a '.'-separated version ("Handset/1.0 ..." gives "Handset", "Phone-2.0 ..." "Phone-2_0").
	 */
	public static String model(String userAgent) {
		StringBuffer model = new StringBuffer();
		for (int i = 0; userAgent != null && i < userAgent.length() && model.length() < 32; i++) {
			char c = userAgent.charAt(i);
			if (c == '.') {
				c = '_';
			} else if (!Character.isLetterOrDigit(c) && c != '_' && c != '-') {
				break;
			}
			model.append(c);
		}
		return model.length() > 0 ? model.toString() : "unknown";
	}

	/** Reads the upload payload; null when it is not user, password, name and a whole PNG. */
	private Photo photo(byte[] data, String onlineHost) throws IOException {
		// The client scrambles with MainScreen.decodeChain; this undoes it (MainScreen.encodeChain).
		for (int i = data.length - 1; i > 0; i--) {
			data[i] ^= data[i - 1];
		}
		if (data.length > 0) {
			data[0] ^= (byte) data.length;
		}
		int userEnd = indexOf(data, 0x1D, 0);
		int passwordEnd = indexOf(data, 0x1A, userEnd + 1);
		int nameEnd = indexOf(data, 0x00, passwordEnd + 1);
		if (userEnd < 0 || passwordEnd < 0 || nameEnd < 0 || nameEnd + 3 > data.length) {
			return null;
		}
		int length = (data[nameEnd + 1] & 0xFF) | (data[nameEnd + 2] & 0xFF) << 8;
		int start = nameEnd + 3;
		byte[] png = new byte[data.length - start];
		System.arraycopy(data, start, png, 0, png.length);
		// The length field holds the low 16 bits of the photo's size.
		if ((png.length & 0xFFFF) != length || png.length < 8 || png[0] != (byte) 0x89 || png[1] != 'P'
				|| png[2] != 'N' || png[3] != 'G') {
			return null;
		}
		String name = new String(data, passwordEnd + 1, nameEnd - passwordEnd - 1, "UTF-8");
		File file = new File(folder, System.currentTimeMillis() + ".png");
		FileOutputStream out = new FileOutputStream(file);
		try {
			out.write(png);
		} finally {
			out.close();
		}
		file.deleteOnExit();
		return new Photo(new String(data, 0, userEnd, "UTF-8"), new String(data, userEnd + 1, passwordEnd - userEnd - 1,
				"UTF-8"), name, png, onlineHost, file);
	}

	private static int indexOf(byte[] data, int value, int from) {
		for (int i = Math.max(from, 0); i < data.length; i++) {
			if (data[i] == value) {
				return i;
			}
		}
		return -1;
	}

	private static boolean isLoopback(String host) {
		String name = host.indexOf(':') >= 0 ? host.substring(0, host.indexOf(':')) : host;
		return name.startsWith("127.") || "localhost".equalsIgnoreCase(name);
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0;) {
			out.write(buf, 0, n);
		}
		in.close();
		return out.toByteArray();
	}

	private static void answer(HttpExchange exchange, int code, String text) throws IOException {
		byte[] body = text.getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
		exchange.sendResponseHeaders(code, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private static void log(String line) {
		System.out.println("[http] " + line);
	}
}
