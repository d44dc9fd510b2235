/*
 * Reads a tile-sheet header at imageOffset and the image that follows it within a stream of
 * streamLength bytes.
 */
package unnamed;

import javax.microedition.lcdui.Image;

import calrarel.CalraRel;

public final class TileSheet {
	/**
	 * Number of frames: the low 4 bits of the header byte plus one (1..16).
	 */
	public byte frameCount;
	public boolean mirrored;
	public byte[] frameData;
	public Image image;

	public TileSheet(final byte[] content, final int imageOffset,
			final int streamLength) {
		// Bit 16 of the header byte sets mirrored, the byte after it is skipped, and 20 bytes per
		// frame follow. Header 0x13 gives 4 mirrored frames and 80 bytes of frame data, with the
		// image at imageOffset+82 and of length streamLength-82.
		this.frameCount = (byte) ((content[imageOffset] & 0xF) + 1);
		this.mirrored = (content[imageOffset] & 16) >= 16;
		this.frameData = new byte[20 * this.frameCount];
		System.arraycopy(content, imageOffset + 2, this.frameData, 0,
				20 * this.frameCount);
		this.image = Image.createImage(content, 20 * this.frameCount
				+ imageOffset + 2,
				streamLength - (20 * this.frameCount + 2));
	}

	static {
		CalraRel.classLoaded("l");
	}

	public static void staticClinitSuperClone() {
		CalraRel.classLoaded("l");
	}

	public static void staticSuperCleaningRoutine() {
	}
}
