/*
 * Draws a short text label, or a numbered icon through Engine.drawNumber when iconMode is set, and
 * moves it toward targetX/targetY once every interval frames. A caller fills the fields, calls
 * measure so textWidth can size the clip, then calls render each frame until it returns true.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import calrarel.CalraRel;

public final class FlyingText {
	public String text;
	public int textWidth;
	private int lineHeight = Engine.fontHeight;
	public int x;
	public int y;
	public int targetX;
	public int targetY;
	public int remainingFrames;
	public int speed = 0;
	private int interval = 1;
	public boolean iconMode;
	public String iconName;
	public byte iconIndex;

	static {
		CalraRel.classLoaded("bw");
	}

	public final boolean render(Graphics g, int frameCount) {
		if(iconMode) {
			Engine.drawNumber(g, x, y, iconName, iconIndex);
		} else {
			g.setClip(x, y, textWidth, lineHeight);
			g.setColor(0);
			g.drawString(text, x + 1, y + 1, 20);
			g.setColor(0xffffff);
			g.drawString(text, x, y, 20);
		}
		// On each stepped frame, remainingFrames is first capped at the larger axis distance, and
		// the label then covers 1/remainingFrames of the gap: 30 px away with 10 frames left moves
		// 3 px.
		if(frameCount % interval == 0) {
			if(speed > 0) {
				int dx = Math.abs(targetX - x);
				int dy = Math.abs(targetY - y);
				if(remainingFrames > dx && remainingFrames > dy) {
					remainingFrames = dx > dy ? dx : dy;
				}
				if(remainingFrames > 0) {
					x += (targetX - x) / remainingFrames;
					y += (targetY - y) / remainingFrames;
				}
			}
			--remainingFrames;
		}
		if(remainingFrames == 0) {
			return true;
		}
		return false;
	}
	
	public final int measure() {
		if(iconMode) {
			textWidth = 7 * iconName.length();
		} else {
			textWidth = Engine.font.stringWidth(text);
		}
		return textWidth;
	}

	public static void staticClinitSuperClone() {
		CalraRel.classLoaded("bw");
	}

	public static void staticSuperCleaningRoutine() {}
}
