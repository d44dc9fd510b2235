/*
 * Parses a packed animation table from a byte array and draws one named animation at a given time
 * step. The constructor reads a header of two counts, fixed four-character names, little-endian
 * offsets, zero-terminated chunk names and one record per name. drawGlyph looks up a record by
 * name and draws that step's frames from the strip held in the public sprite field.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import calrarel.CalraRel;

public final class SpriteFont {
	private String[] names;
	private short[] offsets;
	private String[] chunkNames;
	private byte[][] glyphData;
	public AnimatedTile sprite;

	static {
		CalraRel.classLoaded("di");
	}

	public SpriteFont(byte[] data) {
		byte cc = data[2];
		int pos = 4 + cc * 4;
		byte sc = data[3];
		names = new String[cc];
		int i;
		for (i = 0; i < cc; i++) {
			names[i] = new String(data, 4 + i * 4, 4).trim();
		}
		offsets = new short[cc];
		for (i = 0; i < cc; i++) {
			// Offsets are stored as signed shorts, so a value of 0x8000 or more turns negative.
			offsets[i] = (short) ((data[pos] & 255) + ((data[pos + 1] & 255) << 8));
			pos += 2;
		}
		// Names take 4 bytes and offsets 2 bytes per entry, and an odd count adds 2 padding bytes.
		// For example, count 3 puts the chunk names at 24, not 22.
		pos = (pos = 4 + (cc * 6));
		if (cc % 2 == 1) pos += 2;
		chunkNames = new String[sc];
		int start = pos;
		for (i = 0; i < sc; i++) {
			int j;
			for (j = start; data[j] != 0; j++);
			byte[] nameBytes = new byte[j - start];
			System.arraycopy(data, start, nameBytes, 0, j - start);
			chunkNames[i] = new StringBuffer().append(new String(nameBytes)).append(".ch").toString();
			start = j + 1;
		}
		glyphData = new byte[cc][];
		for (i = 0; i < cc - 1; i++) {
			int len = offsets[i + 1] - offsets[i];
			glyphData[i] = new byte[len];
			System.arraycopy(data, offsets[i], glyphData[i], 0, len);
		}
		// After the loop, i is the last index. With a count of zero, offsets[0] does not exist and
		// this line throws.
		int len = data.length - offsets[i];
		glyphData[i] = new byte[len];
		System.arraycopy(data, offsets[i], glyphData[i], 0, len);
	}

	public final byte drawGlyph(Graphics g, String glyph, byte direction, int x, int y, int startX, int startY, int startDur, int curDur) {
		curDur -= startDur;
		if (curDur < 0) {
			return -1;
		}
		// An unknown name falls back to entry 5.
		int i = 5;
		for (int j = 0; j < names.length; j++) {
			if (glyph.equals(names[j])) {
				i = j;
				break;
			}
		}
		byte[] glyphData = this.glyphData[i];
		int durIdx = 2;
		// Byte 0 is the animation length. Past it the result is 1, before the start it is -1, and
		// otherwise it is 0.
		if (curDur > glyphData[0]) {
			return 1;
		}
		if (curDur != glyphData[0]) {
			// Moves x toward startX (and y toward startY), dividing the distance by the steps
			// left. With x 100, startX 40, length 10 and step 7, x becomes 100 + (-60)/3 = 80.
			x = x + (startX - x) / (glyphData[0] - curDur);
			y = y + (startY - y) / (glyphData[0] - curDur);
		} else {
			x = startX;
			y = startY;
		}
		for (int curFrame = curDur; curFrame > 0; curFrame--) { // loop over durations until our curDur
			while (glyphData[durIdx] != (byte) 0xFF) { // loop over frames during our duration
				durIdx += 4;
			}
			durIdx++;
		}
		if (durIdx >= glyphData.length) return 0; // no frame data left for this duration
		while (glyphData[durIdx] != (byte) 0xFF) {
			int f;
			int xx;
			// Byte 1 enables mirroring. For direction 1 it negates the x offset and uses the next
			// frame index.
			if (direction == 1 && glyphData[1] != 0) {
				xx = x - glyphData[durIdx + 2];
				f = (glyphData[durIdx + 1] + 1);
			} else {
				xx = x + glyphData[durIdx + 2];
				f = (glyphData[durIdx + 1]);
			}
			int yy = y + glyphData[durIdx + 3];
			if (sprite != null) {
				// frames sit side by side in one strip; anchored bottom-centre
				int left = xx - sprite.width / 2;
				g.setClip(left, yy - sprite.height, sprite.width, sprite.height);
				if (f < sprite.alphas.length) {
					// Anchor 36 is BOTTOM|LEFT. Shifting left by the width times the frame's cell
					// index brings that cell into the clip.
					g.drawImage(sprite.image, left - sprite.width * sprite.alphas[f], yy, 36);
				}
			}
			durIdx += 4;
		}
		return 0;
	}

	public static void staticClinitSuperClone() {
		CalraRel.classLoaded("di");
	}

	public static void staticSuperCleaningRoutine() {}
}
