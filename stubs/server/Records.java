package server;

import java.io.ByteArrayOutputStream;

/**
 * Builds record bodies in the encoding GameMap2 reads: a value below 127 is one byte, a larger one
 * is 127 then 16 bits little-endian; a string is its UTF-8 length + 129, the bytes, then a 0.
 */
public final class Records {
	private final ByteArrayOutputStream body = new ByteArrayOutputStream();

	public Records value(int v) {
		if (v >= 0 && v < 127) {
			body.write(v);
		} else {
			body.write(127);
			body.write(v & 0xFF);
			body.write((v >> 8) & 0xFF);
		}
		return this;
	}

	public Records string(String s) {
		byte[] bytes = Reply.utf8(s);
		body.write(bytes.length + 1 + 128);
		body.write(bytes, 0, bytes.length);
		body.write(0);
		return this;
	}

	public byte[] bytes() {
		return body.toByteArray();
	}
}
