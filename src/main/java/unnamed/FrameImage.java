/*
 * Splits a packed record into a frame count, a mirror flag, 20 header bytes per frame and the
 * image bytes that follow.
 */
package unnamed;

import javax.microedition.lcdui.Image;

import calrarel.CalraRel;

public final class FrameImage {
	public Image image;
	public byte[] header;
	public byte frameCount;
	public boolean mirrored;

	static {
		CalraRel.classLoaded("bt");
	}

	public FrameImage(byte[] data, int offset, int baseOffset) {
		// The low nibble holds one less than the count (0 to 15 gives 1 to 16) and bit 4 sets
		// mirrored; baseOffset serves as the record length.
		frameCount = (byte) ((data[offset] & 0xf) + 1);
		mirrored = (data[offset] & 0x10) >= 16;
		header = new byte[20 * frameCount];
		System.arraycopy(data, offset + 2, header, 0, 20 * frameCount);
		image = Image.createImage(data, offset + 20  * frameCount + 2, baseOffset - (20 * frameCount + 2));
	}

	public static void staticClinitSuperClone() {
		CalraRel.classLoaded("bt");
	}

	public static void staticSuperCleaningRoutine() {}
}
