package unnamed;

import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.StreamConnection;

import calrarel.CalraRel;

/**
 * The socket to the game server: PacketReader3 reads it, PacketSender writes it.
 */
public final class NetworkConnection extends Thread {
	public static int lastSend;
	public static int lastActivity;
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
	}

	public final void handlePacket(byte[] payload) {
	}

	public final void disconnect() {
	}

	public static void staticClinitSuperClone() {
		CalraRel.classLoaded("el");
	}

	public static void staticSuperCleaningRoutine() {
		lastSend = 0;
		lastActivity = 0;
		retries = 0;
	}
}
