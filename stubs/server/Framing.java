package server;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * The client's packet framing, read and written the way PacketSender, PacketReader3 and
 * MainScreen.encodeChain expect it.
 */
public final class Framing {

	/** One packet from the client: the 4 header bytes it echoed and its plain body. */
	public static final class Packet {
		public final byte[] header;
		public final byte[] body;

		Packet(byte[] header, byte[] body) {
			this.header = header;
			this.body = body;
		}
	}

	/** The client's length-shift sequence, replayed from 0 on each connection. */
	private int flags;

	/** Reads one client packet, or returns null at the end of the stream. */
	public Packet read(DataInputStream in) throws IOException {
		byte[] head = new byte[6];
		try {
			in.readFully(head);
		} catch (java.io.EOFException e) {
			return null;
		}
		flags = flags * 214013 + 2531011;
		int shift = (((flags & 0xF0000) >>> 16) + head[0]) & 15;
		int rotated = (head[4] & 0xFF) | (head[5] & 0xFF) << 8;
		// the client rotated the length right by shift: rotate it back left
		int length = ((rotated << shift) | (rotated >>> (16 - shift))) & 0xFFFF;
		byte[] body = new byte[length];
		in.readFully(body);
		byte previous = head[4];
		for (int i = 0; i < body.length; i++) {
			byte encoded = body[i];
			body[i] ^= previous;
			previous = encoded;
		}
		byte[] header = new byte[4];
		System.arraycopy(head, 0, header, 0, 4);
		return new Packet(header, body);
	}

	/**
	 * Writes one packet in a single write:
	 * the 4 bytes the client keeps, the payload length XOR 0xA5A5 little-endian, then the payload
	 * chained so that MainScreen.encodeChain(data, header[4]) restores it.
	 */
	public static void write(OutputStream out, byte[] keep, byte[] payload) throws IOException {
		ByteArrayOutputStream packet = new ByteArrayOutputStream(payload.length + 6);
		packet.write(keep, 0, 4);
		int masked = payload.length ^ 0xA5A5;
		packet.write(masked & 0xFF);
		packet.write((masked >> 8) & 0xFF);
		byte previous = (byte) masked;
		for (int i = 0; i < payload.length; i++) {
			previous = (byte) (payload[i] ^ previous);
			packet.write(previous);
		}
		out.write(packet.toByteArray());
		out.flush();
	}
}
