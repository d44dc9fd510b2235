/*
 * Decodes a packed sprite record (size, a per-phase bounds table, a list of frame entries and an
 * embedded image) and draws one frame of it, clipped to the sprite box. drawState copies the size
 * onto an Npc the first time it is seen and draws the phase given by its animFrame.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import calrarel.CalraRel;

public final class FontGlyph {
	public String name;
	public byte width;
	public byte height;
	private byte[] offsets;
	public byte[] alphas;
	public Image image = null;
	private byte frameEnd;

	static {
		CalraRel.classLoaded("bu");
	}
	
	public FontGlyph(byte[] data, String name) {
		this.name = name;
		width = data[2];
		height = data[3];
		frameEnd = data[6];
		offsets = new byte[frameEnd + 1];
		// offsets[p] and offsets[p+1] bound the entries of phase p, so frameEnd phases need
		// frameEnd + 1 bounds; the last bound also sizes alphas.
		System.arraycopy(data, 7, offsets, 0, frameEnd + 1);
		byte alphaLen = data[7 + frameEnd];
		alphas = new byte[offsets[frameEnd]];
		System.arraycopy(data, 8 + frameEnd, alphas, 0, alphaLen);
		image = Image.createImage(data, 8 + frameEnd + alphaLen, data.length - (8 + frameEnd + alphaLen));
	}

	public final void draw(Graphics g, int centerX, int centerY, int startPhase, int tick) {
		g.setClip(centerX + 8 - width / 2, centerY - height, width, height);
		byte alpha = alphas[0];
		if(startPhase < frameEnd) {
			// Within a phase the tick cycles its entries: bounds 2 and 5 with tick 7 pick entry 2
			// + 7 % 3 = 3; out-of-range phases use entry 0.
			alpha = alphas[offsets[startPhase] + tick % (offsets[startPhase + 1] - offsets[startPhase])];
		}
		// An entry of 255 hides the sprite; any other value picks which width-wide column of the
		// image shows through the clip.
		if((alpha & 0xff) < 255) {
			int x = centerX + (8 - width / 2 - width * alpha);
			g.drawImage(image, x, centerY, 36);
		}
	}
	
	public final void drawState(Graphics g, Npc npc, int centerX, int centerY, int tick) {
		if(npc.spriteWidth == 0) {
			npc.spriteWidth = width;
			npc.spriteHeight = height;
		}
		draw(g, centerX, centerY, npc.animFrame, tick);
	}

	public static void staticClinitSuperClone() {
		CalraRel.classLoaded("bu");
	}

	public static void staticSuperCleaningRoutine() {}
}
