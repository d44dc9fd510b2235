/*
 * Animates a thrown die across successive paint calls: paint steps frame, slides posX by velocity
 * and sets posY along three falling arcs, and drawDie shows one face cut from a strip image. A
 * negative frame hides the die, and from frame 24 it no longer moves.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import calrarel.CalraRel;

public final class DiceAnimation3 {
    public int frame;
    public String[] buttonLabels = {
            "收益", "退出"};
    public int gravity;
    public int velocity;
    public int settleFrame;
    public byte rollState;
    public int posX;
    public int posY;
    public int bounce;
    public int faceCount;
    public int targetY;
    private Image diceImage;
    public Image hangImage;
    public int spin;

    static {
        CalraRel.classLoaded("fg");
    }

    public DiceAnimation3() {
        hangImage = MainCanvas.loadImage("hang");
        diceImage = MainCanvas.loadImage("saizi");
    }

    public final void paint(Graphics graphics) {
        if (frame < 0)
            return;
        if (frame < 24) {
            if (frame < 18)
                posX += velocity;
            // posY runs 0, 16, 64, 144, then 114 down to 82 and back to 154, then 139, 127 and
            // 154, giving two bounces; frames 16 to 23 keep 154.
            if (frame <= 3)
                posY = 16 * (frame * frame);
            else if (frame <= 9)
                posY = 82 + 8 * ((6 - frame) * (6 - frame));
            else if (frame <= 15)
                posY = 127 + 3 * (12 - frame) * (12 - frame);
            frame++;
        }
        // frame has already been incremented, so faces are random until it reaches 16 and then
        // fixed at faceCount-1.
        if (frame < 16) {
            drawDie(graphics, posX, posY, Math.abs(MainCanvas.random.nextInt() % 12));
            return;
        } else {
            drawDie(graphics, posX, posY, faceCount - 1);
            return;
        }
    }

    /**
     * Clips to one 21-pixel cell and shifts the strip left dx cells so only face dx shows; anchor
     * 20 is TOP|LEFT.
     */
    private void drawDie(Graphics graphics, int posX, int posY, int dx) {
        if (diceImage != null) {
            graphics.setClip(posX, posY, 21, 22);
            graphics.drawImage(diceImage, posX - (dx * 21), posY, 20);
        }
    }
    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("fg");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
