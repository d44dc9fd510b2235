/*
 * Animates a die thrown across the screen. Each paint call advances frame, moving the die sideways
 * by velocity and along a piecewise height curve. It then draws one 21-pixel cell of a face strip,
 * clipped to the die's box. A negative frame disables drawing, and from frame 16 on the fixed
 * faceIndex is shown.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import calrarel.CalraRel;

public final class DiceAnimation {
	public Image hangImage;
	private Image diceImage;
	public int frame;
	public int posX;
	public int posY;
	public int velocity;
	public int faceIndex;
	public int boardX;
	public int boardY;
	public int selectedOption;
	public int rewardAmount;
	public int rollCount;
	public byte resultState;
	public String[] options;

	static {
		CalraRel.classLoaded("ag");
	}

	public DiceAnimation () {
		options = new String[] { "\u6536\u76ca", "\u9000\u51fa" };
		hangImage = ChatApp.loadImage("hang");
		diceImage = ChatApp.loadImage("saizi");
	}

	public final void paint(Graphics g) {
		if (frame < 0)
			return;
		if (frame < 24) {
			if (frame < 18)
				posX += velocity;
			// Height grows downward and follows three parabolas: frame 3 gives 144, frame 4 gives
			// 114, frames 9 and 15 both give 154, so the die bounces twice and lands at 154; after
			// frame 15 posY is left as it is.
			if (frame <= 3)
				posY = 16 * frame * frame;
			else if (frame <= 9)
				posY = 82 + 8 * (6 - frame) * (6 - frame);
			else if (frame <= 15)
				posY = 127 + 3 * (12 - frame) * (12 - frame);
			frame++;
		}
		// Show random faces while rolling, then the final face
		if (frame < 16)
			drawDice(g, posX, posY, Math.abs(ChatApp.random.nextInt() % 12));
		else
			drawDice(g, posX, posY, faceIndex - 1);
	}

	private void drawDice(Graphics g, int x, int y, int faceIndex) {
		if (diceImage != null) {
			g.setClip(x, y, 21, 22);
			// Shifting the strip left by faceIndex * 21 puts the wanted cell inside the clip;
			// anchor 20 is TOP|LEFT, and paint passes faceIndex - 1 because faceIndex counts from
			// 1.
			g.drawImage(diceImage, x - faceIndex * 21, y, 20);
		}
	}

	public static void staticClinitSuperClone() {
		CalraRel.classLoaded("ag");
	}

	public static void staticSuperCleaningRoutine() {
	}
}
