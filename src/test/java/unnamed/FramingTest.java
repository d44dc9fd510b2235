package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

import server.Framing;

/**
 * The socket protocol between the client's NetworkConnection, PacketSender and PacketReader3 and
 * a plain loopback socket that speaks the server's Framing; and how a payload is split.
 */
public class FramingTest {

	@BeforeClass
	public static void start() throws Exception {
		Program.start();
		MainScreen.world.loggedIn = true;
		MainScreen.scene = new MainScreenRulesTest.Holder();
		Program.frames(3);
	}

	private static byte[] utf8(String s) throws Exception {
		return s.getBytes("UTF-8");
	}

	@Test
	public void packetsBothWaysKeepTheirLines() throws Exception {
		// Port 0 lets the system pick a free port; the listener binds to loopback only, with a
		// backlog of 1.
		ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		Socket socket = null;
		NetworkConnection connection = new NetworkConnection();
		try {
			MainScreen.messageQueue.removeAllElements();
			MainScreen.outbox.removeAllElements();
			MainScreen.loadState = -1;
			MainScreen.hints = null;
			// This points the client's connection at the listener.
			MainScreen.shops = new String[] {"127.0.0.1:" + listener.getLocalPort()};
			MainScreen.connection = connection;
			connection.start();
			socket = listener.accept();
			// A read timeout makes a missing packet fail the test instead of hanging it.
			socket.setSoTimeout(5000);
			DataInputStream in = new DataInputStream(socket.getInputStream());
			OutputStream out = socket.getOutputStream();
			Framing framing = new Framing();

			// before the server's first packet the keep-alive is all zero and is not sent
			Program.frames(60);
			// The 60 frames give a keep-alive time to go out; none may arrive.
			assertEquals(0, in.available());
			// each packet's length is rotated by the next step of the shift sequence
			String[] packets = {"#maps 60 m1.sj,\n\u738b\u4e94 say \u4f60\u597d\n", "a\n", "bb\n", "npc 1000 j\n", "99\n"};
			for (String text : packets) {
				// the lock keeps the sender from taking half of a packet's lines
				synchronized (MainScreen.outbox) {
					for (String line : text.split("\n")) {
						MainScreen.outbox.addElement(line);
					}
				}
				Framing.Packet packet = framing.read(in);
				// Until the server sends a header, the client's header stays all zero.
				assertArrayEquals(new byte[4], packet.header);
				assertEquals(text, new String(packet.body, "UTF-8"));
			}
			// a line too long for any packet is dropped, and the line after it still goes out
			synchronized (MainScreen.outbox) {
				// 600 NUL chars turned into 'x'.
				MainScreen.outbox.addElement(new String(new char[600]).replace('\0', 'x'));
				MainScreen.outbox.addElement("c");
			}
			assertEquals("c\n", new String(framing.read(in).body, "UTF-8"));

			// a server packet: text lines, a record, map data, sprite data
			ByteArrayOutputStream payload = new ByteArrayOutputStream();
			payload.write(utf8("t<r>walk\n"));
			// 'r' is followed by a 2-byte length and that many bytes. Here the length is 3 and the
			// bytes are 9, 1, 2; the queue gets all five bytes, length included.
			payload.write(new byte[] {'r', 0, 3, 9, 1, 2});
			payload.write(utf8("t\u4f60\u597d\n"));
			payload.write(utf8("mm9.sj\n"));
			// Map data after an 'm' line: length 2, then 7 and 8. pendingMapData gets only {7, 8}.
			payload.write(new byte[] {0, 2, 7, 8});
			payload.write(utf8("crt_sprite\n"));
			// Length 1, byte 5. The 'c' line names pendingResource, which is then cleared.
			payload.write(new byte[] {0, 1, 5});
			// A nonzero value, so that its reset to 0 can be seen.
			NetworkConnection.retries = 3;
			NpcSprite.pendingResource = "rt_sprite";
			// Any nonzero header will do; the client must echo these exact bytes from now on.
			byte[] keep = {7, -1, 2, 3};
			Framing.write(out, keep, payload.toByteArray());
			Program.waitFor("the three items", 5000, new Program.Condition() {
				public boolean holds() {
					return MainScreen.messageQueue.size() == 3;
				}
			});
			assertEquals("<r>walk", MainScreen.messageQueue.elementAt(0));
			assertArrayEquals(new byte[] {0, 3, 9, 1, 2}, (byte[]) MainScreen.messageQueue.elementAt(1));
			assertEquals("\u4f60\u597d", MainScreen.messageQueue.elementAt(2));
			assertEquals("m9.sj", MainScreen.pendingMapName);
			assertArrayEquals(new byte[] {7, 8}, MainScreen.pendingMapData);
			assertNull(NpcSprite.pendingResource);
			// a packet from the server counts as an answer
			assertEquals(0, NetworkConnection.retries);
			// a header that comes in two parts is read whole
			ByteArrayOutputStream split = new ByteArrayOutputStream();
			Framing.write(split, keep, utf8("tsplit\n"));
			// Three bytes, then a pause, so that the client's first read returns a partial header.
			out.write(split.toByteArray(), 0, 3);
			out.flush();
			Thread.sleep(200);
			out.write(split.toByteArray(), 3, split.size() - 3);
			Program.waitFor("the line after the split header", 5000, new Program.Condition() {
				public boolean holds() {
					return MainScreen.messageQueue.size() == 4;
				}
			});
			assertEquals("split", MainScreen.messageQueue.elementAt(3));

			// from now on the client echoes the server's header, keep-alives included
			Framing.Packet next;
			// Packets already under way carry the new header too; this drains up to the first
			// keep-alive (empty body).
			do {
				next = framing.read(in);
				assertArrayEquals(keep, next.header);
			} while (next.body.length > 0);
			MainScreen.outbox.addElement("look");
			do {
				next = framing.read(in);
				assertArrayEquals(keep, next.header);
			} while (next.body.length == 0);
			assertEquals("look\n", new String(next.body, "UTF-8"));

			// a new connection starts the shift sequence again, as a new server session does
			MainScreen.connection = null;
			socket.close();
			connection = new NetworkConnection();
			MainScreen.connection = connection;
			connection.start();
			socket = listener.accept();
			socket.setSoTimeout(5000);
			in = new DataInputStream(socket.getInputStream());
			// A fresh Framing matches the client's restarted shift sequence.
			framing = new Framing();
			MainScreen.outbox.addElement("#maps 60 m1.sj,");
			do {
				next = framing.read(in);
			} while (next.body.length == 0);
			assertEquals("#maps 60 m1.sj,\n", new String(next.body, "UTF-8"));
		} finally {
			// Clears statics that other tests read.
			MainScreen.connection = null;
			MainScreen.pendingMapName = null;
			MainScreen.pendingMapData = null;
			if (socket != null) {
				socket.close();
			}
			listener.close();
		}
	}

	@Test
	public void aCutItemEndsThePacketButKeepsWhatCameBefore() throws Exception {
		MainScreen.messageQueue.removeAllElements();
		ByteArrayOutputStream payload = new ByteArrayOutputStream();
		payload.write(utf8("tone\ntlast"));
		// The connection is never started: handlePacket parses the payload directly.
		new NetworkConnection().handlePacket(payload.toByteArray());
		// the last line needs no '\n'
		assertEquals(Arrays.asList("one", "last"), MainScreen.messageQueue);

		MainScreen.messageQueue.removeAllElements();
		payload.reset();
		payload.write(utf8("tok\n"));
		// a record that says it has 100 bytes, then a line that must not be read
		payload.write(new byte[] {'r', 0, 98, 1, 2});
		payload.write(utf8("tlost\n"));
		new NetworkConnection().handlePacket(payload.toByteArray());
		assertEquals(Arrays.asList("ok"), MainScreen.messageQueue);

		// an unknown item type ends it too
		MainScreen.messageQueue.removeAllElements();
		// 'x' is no item type, so "tb" after it is dropped.
		new NetworkConnection().handlePacket(utf8("ta\nxtb\n"));
		assertEquals(Arrays.asList("a"), MainScreen.messageQueue);
	}
}
