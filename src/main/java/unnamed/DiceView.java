package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import calrarel.CalraRel;

/** Dice-rolling overlay. */
public final class DiceView {
    public Image background;
    private Image diceImage;
    public int offsetX, offsetY, faceCount, frame, posX, posY, speed, lastFrame, spinCount, resultIndex;
    public byte state;
    public String[] menuLabels = { "收益", "退出" };

    static {
        CalraRel.classLoaded("bi");
    }

    public DiceView() {
        this.background = RpgCanvas.loadEncryptedImage("hang");
        this.diceImage = RpgCanvas.loadEncryptedImage("saizi");
    }

    /** Advance animation and render the current frame. */
    public final void drawFrame(Graphics graphics) {
        if (frame < 0)
            return;
        if (frame < 24) {
            if (frame < 18)
                posX += speed;
            if (frame <= 3)
                posY = frame * 16 * frame;
            else if (frame <= 9)
                posY = 82 + 8 * (6 - frame) * (6 - frame);
            else if (frame <= 15)
                posY = 127 + 3 * (12 - frame) * (12 - frame);
            ++frame;
        }
        if (frame < 16)
            drawDice(graphics, posX, posY, Math.abs(RpgCanvas.random.nextInt() % 12));
        else
            drawDice(graphics, posX, posY, faceCount - 1);
    }

    private void drawDice(Graphics graphics, int x, int y, int face) {
        if (diceImage != null) {
            graphics.setClip(x, y, 21, 22);
            graphics.drawImage(diceImage, x - face * 21, y, 20);
        }
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("bi");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
