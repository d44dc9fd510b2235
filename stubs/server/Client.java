package server;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Arrays;

/** One client connection: reads its packets, runs their lines, sends one answer per packet. */
public final class Client extends Thread {
	public final GameServer server;
	private final Socket socket;
	private final Framing framing = new Framing();
	private OutputStream out;
	/** The session this connection works for; found from the echoed header, made on first use. */
	public Session session;

	Client(GameServer server, Socket socket) {
		super("client " + socket.getPort());
		this.server = server;
		this.socket = socket;
		setDaemon(true);
	}

	public void run() {
		try {
			DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
			out = socket.getOutputStream();
			Framing.Packet packet;
			while ((packet = framing.read(in)) != null) {
				Reply reply = new Reply();
				synchronized (server) {
					session = server.sessionFor(packet.header, session);
					session.client = this;
					String body = new String(packet.body, "UTF-8");
					int start = 0;
					int end;
					while ((end = body.indexOf('\n', start)) >= 0) {
						server.dispatch(this, body.substring(start, end), reply);
						start = end + 1;
					}
				}
				// keep-alives and lines with no answer get nothing back
				if (!reply.isEmpty()) {
					server.log("-> " + reply.bytes().length + " bytes");
					push(reply);
				}
			}
		} catch (IOException e) {
			if (!socket.isClosed()) {
				server.log("connection ended: " + e);
			}
		} finally {
			close();
			server.forget(this);
		}
	}

	/** Sends a packet of its own (not an answer), e.g. a notice to this player. */
	public synchronized void push(Reply reply) throws IOException {
		Framing.write(out, session.token, reply.bytes());
	}

	void close() {
		try {
			socket.close();
		} catch (IOException e) {
		}
	}

	public String toString() {
		return "client " + socket.getPort() + " " + (session == null ? "" : Arrays.toString(session.token));
	}
}
