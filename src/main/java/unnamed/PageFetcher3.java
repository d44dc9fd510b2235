package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import calrarel.CalraRel;

/**
 * One HTTP request of the world; TimeoutWatcher3 watches it for its delay.
 */
public final class PageFetcher3 {
	public long delay;
	/**
	 * Volatile because it is cleared in sendUserAgent and read from another thread.
	 */
	public volatile boolean running;
	public String kind;
	public String url;
	// set once the request has been answered or timed out
	private boolean finished;

	static {
		CalraRel.classLoaded("er");
	}

	public PageFetcher3(String kind, long delay) {
		this.kind = kind;
		this.delay = delay;
	}

	/** HTTP GET of url; returns the body as UTF-8 text, or null on any failure. */
	public final String fetch() {
		HttpConnection connection = null;
		InputStream in = null;
		try {
			if (this.url == null) {
				return null;
			}
			connection = (HttpConnection) Connector.open(this.url);
			connection.setRequestMethod(HttpConnection.GET);
			// the phone's own name, as a phone browser sends it
			String platform = System.getProperty("microedition.platform");
			if (platform != null) {
				connection.setRequestProperty("User-Agent", platform + " Profile/MIDP-2.0 Configuration/CLDC-1.0");
			}
			// Any status other than 200, redirects included, counts as failure and gives null.
			if (connection.getResponseCode() != HttpConnection.HTTP_OK) {
				return null;
			}
			in = connection.openInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// The whole body is collected in memory, 256 bytes per read, until end of stream.
			byte[] chunk = new byte[256];
			int read;
			while ((read = in.read(chunk)) != -1) {
				out.write(chunk, 0, read);
			}
			return new String(out.toByteArray(), "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			// Close failures are ignored; the result is already decided.
			try {
				if (in != null) {
					in.close();
				}
				if (connection != null) {
					connection.close();
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Ends the network test: the answer (null on timeout or failure) becomes field 5 of "uaver";
	 * "ua_finish" is stored and "<r>finish_getua" posted.
	 */
	public final void sendUserAgent(String userAgent) {
		// The answer and the timeout can both end the test; only the first call goes on, and later
		// ones return at once.
		synchronized (this) {
			if (this.finished) {
				return;
			}
			this.finished = true;
		}
		this.running = false;
		// A null or blank answer skips getVersion, but the test is still stored as finished.
		if (userAgent != null) {
			userAgent = userAgent.trim();
			if (userAgent.length() > 0) {
				MainScreen.instance.getVersion(userAgent);
			}
		}
		MainScreen.putSetting("ua_finish", "1");
		MainScreen.saveSettings();
		ChatScreen2.finishTest();
		MainScreen.loadState = -1;
		MainScreen.messageQueue.addElement("<r>finish_getua");
	}

	public static void staticClinitSuperClone() {
		CalraRel.classLoaded("er");
	}

	public static void staticSuperCleaningRoutine() {
	}
}
