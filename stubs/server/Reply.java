package server;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

/**
 * The payload of one answer, item by item, as NetworkConnection.handlePacket splits it. Each
 * item starts with a type byte:
 * 't' a text line: UTF-8 ended by '\n';
 * 'r' a binary record: [lenHi, lenLo, type, ...], (lenHi << 8) + lenLo + 2 bytes in all;
 * 'm' a map file: name + '\n', 2-byte big-endian length, data;
 * 'c' a sprite resource (answer to "#ch 60 name"): name + '\n', 2-byte big-endian length, data.
 */
public final class Reply {
	private final ByteArrayOutputStream items = new ByteArrayOutputStream();

	/** Adds a text line (without its '\n'). */
	public Reply text(String line) {
		items.write('t');
		byte[] bytes = utf8(line);
		items.write(bytes, 0, bytes.length);
		items.write('\n');
		return this;
	}

	/** Adds a record given its type and body; the two length bytes are put in front. */
	public Reply record(int type, byte[] body) {
		int length = body.length + 1;
		items.write('r');
		items.write((length >> 8) & 0xFF);
		items.write(length & 0xFF);
		items.write(type);
		items.write(body, 0, body.length);
		return this;
	}

	public Reply map(String name, byte[] data) {
		return file('m', name, data);
	}

	public Reply sprite(String name, byte[] data) {
		return file('c', name, data);
	}

	private Reply file(int kind, String name, byte[] data) {
		items.write(kind);
		byte[] bytes = utf8(name);
		items.write(bytes, 0, bytes.length);
		items.write('\n');
		items.write((data.length >> 8) & 0xFF);
		items.write(data.length & 0xFF);
		items.write(data, 0, data.length);
		return this;
	}

	public boolean isEmpty() {
		return items.size() == 0;
	}

	public byte[] bytes() {
		return items.toByteArray();
	}

	static byte[] utf8(String s) {
		try {
			return s.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
