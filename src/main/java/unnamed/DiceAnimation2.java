/*
 * Animates one thrown die: each paintAnimation call advances stage by one, moves the die sideways
 * by velocity, and sets its height from a three-arc bounce. Until stage 16 it shows a random face,
 * and after that the face frame-1. drawDice cuts a 21x22 face out of a horizontal sprite strip by
 * clipping.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import calrarel.CalraRel;

public final class DiceAnimation2 {

    /**
     * Result face; the settled die draws sprite column frame-1.
     */
    public int frame;
    public int total;
    /**
     * Added to posX on each painted call while stage is below 18.
     */
    public int velocity;
    public String[] buttonLabels;

    public Image hangImage;
    private Image diceImage;

    public int startX;
    public int startY;
    public byte kind;

    // stage<16 滚动显示随机点数；>=16 停留显示 frame-1；>=24 不再更新位置
    public int stage;

    public int posX;
    public int posY;

    public int offsetX;
    public int offsetY;

    static {
        CalraRel.classLoaded("cq");
    }

    public DiceAnimation2() {
        super();
        this.buttonLabels = new String[] { "收益", "退出" };
        // The images are loaded once here; drawDice draws nothing if diceImage failed to load.
        this.hangImage = GameCanvas.loadImage("hang");
        this.diceImage = GameCanvas.loadImage("saizi");
    }

    /**
     * 渲染骰子动画
     * - stage<16：按抛物线更新位置，并绘制随机点数
     * - 16<=stage<24：停留在 frame-1 点数上
     * - stage>=24：位置不再更新，仍绘制 frame-1 点数
     */
    public final void paintAnimation(Graphics g) {
        // stage<0：动画未开始
        if (this.stage < 0)
            return;

        // The arcs join as a bounce: stages 0..3 give y 0,16,64,144; stage 4 gives 114, rising to
        // 82 at 6 and falling to 154 at 9; stage 10 gives 139, 127 at 12 and 154 at 15.
        if (this.stage < 24) {
            // stage<18：水平移动
            if (this.stage < 18) {
                this.posX += this.velocity;
            }

            // 简单抛物线：分三段
            if (this.stage <= 3) {
                // 0~3：下落
                this.posY = 16 * this.stage * this.stage;
            } else if (this.stage <= 9) {
                // 4~9：第一次弹跳
                this.posY = 82 + 8 * (6 - this.stage) * (6 - this.stage);
            } else if (this.stage <= 15) {
                // 10~15：轻微弹跳收尾
                this.posY = 127 + 3 * (12 - this.stage) * (12 - this.stage);
            }

            // Counting stops at 24, so from then on the die neither moves nor advances.
            ++this.stage;
        }

        // stage was already incremented above, so the call that started at 15 already shows the
        // final face.
        if (this.stage < 16) {
            // 随机点数显示
            drawDice(g, this.posX, this.posY, Math.abs(GameCanvas.random.nextInt() % 12));
        } else {
            // 停留在最终点数显示（frame-1）
            drawDice(g, this.posX, this.posY, this.frame - 1);
        }
    }

    /**
     * 绘制骰子面
     * spriteCode 0..11 选择 sprite sheet 的某个 21x22 子块
     */
    private void drawDice(Graphics g, int x, int y, int spriteCode) {
        if (this.diceImage != null) {
            // The clip leaves only the cell at (x, y) visible, and shifting the strip left by
            // spriteCode*21 lines the wanted face up with it; for example, code 3 draws the strip
            // at x-63.
            g.setClip(x, y, 21, 22);
            // anchor=20 (LEFT | TOP)
            g.drawImage(this.diceImage, x - spriteCode * 21, y, 20);
        }
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("cq");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
