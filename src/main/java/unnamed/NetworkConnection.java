package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

import calrarel.CalraRel;

/**
 * The socket to the game server: PacketReader3 reads it, PacketSender writes it.
 *
 * A payload from the server (already unscrambled) is a row of items, each led by one type byte:
 * 't' text: UTF-8 up to and including '\n', posted as a String without the '\n';
 * 'r' record: [lenHi, lenLo, type, ...] of (lenHi << 8) + lenLo + 2 bytes, posted as a byte[];
 * 'm' map file: name (UTF-8, '\n'-ended), 2-byte big-endian length, data: sets
 *     MainScreen.pendingMapName/pendingMapData;
 * 'c' sprite resource (answer to "#ch 60 name"): name (UTF-8, '\n'-ended), 2-byte big-endian
 *     length, data: goes to NpcSprite.cacheResourceBytes.
 */
public final class NetworkConnection extends Thread {
	/**
	 * Frame of the last send; set to the current frame when a connection opens.
	 */
	public static int lastSend;
	/**
	 * Frame of the last activity; set together with lastSend when a connection opens.
	 */
	public static int lastActivity;
	/**
	 * Number of reconnect attempts. It picks the address from MainScreen.shops and goes back to 0
	 * once the client gives up after five.
	 */
	public static int retries;

	public StreamConnection socket;
	public InputStream input;
	public OutputStream output;
	public byte[] buffer;
	public int offset;

	static {
		CalraRel.classLoaded("el");
	}

	public NetworkConnection() {
	}

	public final void run() {
		try {
			String address = null;
			if (MainScreen.shops != null && MainScreen.shops.length > 0) {
				// several socket addresses are tried in turn, one per retry
				address = MainScreen.shops[NetworkConnection.retries % MainScreen.shops.length];
			}
			else if (MainScreen.hints != null && MainScreen.hints.length > 0) {
				// "host:port:port2": the game port is the last field
				final String hint = MainScreen.hints[0];
				// The first field and the last port are kept: "h:80:81" gives "h:81". A hint
				// without ':' is used whole.
				address = hint.substring(0, hint.indexOf(':') + 1) + hint.substring(hint.lastIndexOf(':') + 1);
			}
			if (address == null) {
				throw new IOException("no server address");
			}
			this.socket = (StreamConnection)Connector.open("socket://" + address);
			this.input = this.socket.openInputStream();
			this.output = this.socket.openOutputStream();
		}
		catch (Exception ex) {
			CalraRel.out.println("connect failed: " + ex);
			this.disconnect();
			return;
		}
		// The client may have dropped or replaced this connection while the socket was opening.
		// The new socket is then closed, and since this is no longer current, no retry follows.
		if (MainScreen.connection != this) {
			this.disconnect();
			return;
		}
		NetworkConnection.lastSend = MainScreen.frameCount;
		NetworkConnection.lastActivity = MainScreen.frameCount;
		// each connection replays the length shifts from the start, as the server does
		MainScreen.flags = 0;
		// the newest header the server gave is echoed; an all-zero one before the first answer
		if (MainScreen.notices.size() == 0) {
			MainScreen.notices.addElement(new byte[4]);
		}
		// Only the newest header is kept, so it is the one echoed.
		while (MainScreen.notices.size() > 1) {
			MainScreen.notices.removeElementAt(0);
		}
		new PacketReader3(this).start();
		new PacketSender(this).start();
	}

	/**
	 * A lost connection or one that cannot be opened counts as a silent one: while the bar shows,
	 * the login goes again after 133 frames, up to 5 times in all (PacketSender counts the same).
	 */
	private void retryLater() {
		final int start = MainScreen.frameCount;
		try {
			// Waits up to 133 frames, and stops sooner if another connection has been made
			// meanwhile.
			while (MainScreen.connection == null && MainScreen.frameCount - start <= 133) {
				sleep(10L);
			}
		}
		catch (InterruptedException ex) {
			// An interrupted wait gives up this retry.
			return;
		}
		// Only while still loading and still without a connection: the queued messages are dropped
		// and the login is sent again.
		if (MainScreen.connection == null && MainScreen.loadState > 0) {
			MainScreen.outbox.removeAllElements();
			MainScreen.loginProgress = 140;
			++NetworkConnection.retries;
			MainScreen.sendLogin();
		}
	}

	public final void handlePacket(byte[] payload) {
		int i = 0;
		try {
			while (i < payload.length) {
				final byte kind = payload[i++];
				if (kind == 't') {
					int end = i;
					// A last text item without '\n' runs to the end of the payload; i then passes
					// the length and the loop ends.
					while (end < payload.length && payload[end] != 10) {
						++end;
					}
					MainScreen.messageQueue.addElement(new String(payload, i, end - i, "UTF-8"));
					i = end + 1;
				}
				else if (kind == 'r') {
					// The record length counts its own two length bytes: lenHi 0, lenLo 5 copies 7
					// bytes. The posted array starts at lenHi.
					final int length = ((payload[i] & 0xFF) << 8) + (payload[i + 1] & 0xFF) + 2;
					final byte[] record = new byte[length];
					System.arraycopy(payload, i, record, 0, length);
					MainScreen.messageQueue.addElement(record);
					i += length;
				}
				else if (kind == 'm' || kind == 'c') {
					int end = i;
					// A name without '\n' runs past the end; the exception is caught below as a
					// cut item.
					while (payload[end] != 10) {
						++end;
					}
					final String name = new String(payload, i, end - i, "UTF-8");
					i = end + 1;
					// Unlike 'r', this length excludes its two length bytes: 0, 5 reads 5 data
					// bytes after them.
					final int length = ((payload[i] & 0xFF) << 8) + (payload[i + 1] & 0xFF);
					final byte[] data = new byte[length];
					System.arraycopy(payload, i + 2, data, 0, length);
					i += 2 + length;
					if (kind == 'm') {
						MainScreen.pendingMapData = data;
						MainScreen.pendingMapName = name;
					}
					else {
						NpcSprite.cacheResourceBytes(name, data);
						NpcSprite.pendingResource = null;
					}
				}
				else {
					// An unknown type byte drops the rest of the payload, since its item length
					// cannot be known.
					CalraRel.out.println("unknown item " + kind + " at " + (i - 1));
					return;
				}
			}
		}
		catch (Exception ex) {
			// a cut item ends the packet; what came before it stays posted
			CalraRel.out.println("bad item at " + i + ": " + ex);
		}
	}

	/**
	 * Closes the streams and the socket. If this is still the client's connection, it is cleared
	 * so that the next message opens a new one; after the fifth retry the client gives up.
	 */
	public final void disconnect() {
		final boolean current;
		// Only one call sees current as true and clears the field, so the give-up or retry below
		// runs once per connection.
		synchronized (this) {
			current = MainScreen.connection == this;
			if (current) {
				MainScreen.connection = null;
			}
		}
		// Each close has its own try, so a failing stream does not keep the others open.
		try {
			if (this.input != null) {
				this.input.close();
			}
		}
		catch (Exception ex) {
		}
		try {
			if (this.output != null) {
				this.output.close();
			}
		}
		catch (Exception ex) {
		}
		try {
			if (this.socket != null) {
				this.socket.close();
			}
		}
		catch (Exception ex) {
		}
		this.input = null;
		this.output = null;
		this.socket = null;
		// On the fifth failed retry the counter is reset, so a later login starts from the first
		// address again.
		if (current && NetworkConnection.retries >= 5) {
			// the same notice as when no server can be used at all
			NetworkConnection.retries = 0;
			MainScreen.outbox.removeAllElements();
			MainScreen.loadState = -1;
			MainScreen.messageQueue.addElement("<pmg> \u65e0\u6cd5\u5efa\u7acb\u7f51\u7edc\u8fde\u63a5");
		}
		else if (current) {
			// Runs on the caller's thread and can block it for up to 133 frames.
			this.retryLater();
		}
	}

	public static void staticClinitSuperClone() {
		CalraRel.classLoaded("el");
	}

	/**
	 * Resets the static counters to their starting values.
	 */
	public static void staticSuperCleaningRoutine() {
		lastSend = 0;
		lastActivity = 0;
		retries = 0;
	}
}
