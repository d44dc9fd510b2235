/*
 * Decodes a sprite block into a header and an embedded image holding a row of equal-width columns.
 * Each paint shows one column, chosen from a per-frame animation range by a running counter.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import calrarel.CalraRel;

public final class Sprite {
	public Image image;
	public String label;
	public byte width;
	public byte height;
	private byte lastFrame;
	private byte[] frameOffsets;
	/** Image column for each animation step; 255 draws nothing. */
	public byte[] alphaTable;

	/**
	 * Header: bytes 2 and 3 hold width and height, byte 6 holds lastFrame, and then come
	 * lastFrame+1 offsets into alphaTable. The last offset, read again as csz, is the table
	 * length, and the image data follows the table.
	 */
	public Sprite(final byte[] bytes, final String label) {
		this.image = null;
		this.label = label;
		this.width = bytes[2];
		this.height = bytes[3];
		this.lastFrame = bytes[6];
		System.arraycopy(bytes, 7,
				this.frameOffsets = new byte[this.lastFrame + 1], 0,
				this.lastFrame + 1);
		final byte csz = bytes[7 + this.lastFrame];
		System.arraycopy(bytes, 8 + this.lastFrame,
				this.alphaTable = new byte[this.frameOffsets[this.lastFrame]],
				0, csz);
		this.image = Image.createImage(bytes, 8 + this.lastFrame + csz,
				bytes.length - (8 + this.lastFrame + csz));
	}

	public final void paintFrame(final Graphics g, final int sx, final int sy,
			final int frame, final int counter) {
		// The clip is one cell wide and tall, horizontally centred on sx+8 and ending at sy.
		g.setClip(sx + 8 - this.width / 2, sy - this.height, this.width,
				this.height);
		byte alpha = this.alphaTable[0];
		// Frame f cycles through alphaTable entries from offset f up to offset f+1: offsets
		// {0,3,5}, frame 1 and counter 7 give 3+7%2 = 4. Frames from lastFrame on use entry 0.
		if (frame < this.lastFrame) {
			alpha = this.alphaTable[this.frameOffsets[frame] + counter
					% (this.frameOffsets[frame + 1] - this.frameOffsets[frame])];
		}
		if ((alpha & 255) < 255) {
			// Anchor 36 is bottom-left; moving the image left by width*alpha puts that column
			// inside the clip.
			g.drawImage(this.image,
					sx + (8 - this.width / 2 - this.width * alpha), sy, 36);
		}
	}

	public final void paintState(final Graphics g, final NpcState state,
			final int screenX, final int screenY, final int frameCounter) {
		// Copies the sprite size into the state only while its width is still 0.
		if (state.spriteWidth == 0) {
			state.spriteWidth = this.width;
			state.spriteHeight = this.height;
		}
		this.paintFrame(g, screenX, screenY, state.animFrame, frameCounter);
	}

	static {
		CalraRel.classLoaded("m");
	}

	public static void staticClinitSuperClone() {
		CalraRel.classLoaded("m");
	}

	public static void staticSuperCleaningRoutine() {
	}
}
