/*
 * Animates a thrown die on screen. Each drawFrame call advances rollStep, moves posX by velocity
 * and sets posY from a chain of parabolas, then draws one 21-pixel cell of the die strip image.
 * While rollStep is below 16 a random cell is drawn each frame, and after that the cell for
 * faceCount is drawn.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import calrarel.CalraRel;

/**
 * 骰子动画精灵类 - 管理骰子的抛掷动画效果
 */
public final class DiceSprite {

    public Image image;
    private Image diceImage;

    // ================== 动画相关 ==================
    public int startX;
    public int startY;
    public int faceCount;          // 停止后显示的面
    public int rollStep;           // 掷骰子动画步数，小于0时不绘制
    public int posX;               // 当前位置X
    public int posY;               // 当前位置Y
    public int velocity;              // 水平移动速度
    public int bounceCount;

    public int targetX;
    public int targetY;

    // 结果相关
    public byte result;
    public String[] optionLabels = {"收益", "退出"};  // 选项标签

    static {
        CalraRel.classLoaded("dy");
    }

    // ================== 构造函数 ==================
    public DiceSprite() {
        image = MainScreen.loadImage("hang");
        diceImage = MainScreen.loadImage("saizi");
    }

    // ================== 动画绘制 ==================
    /**
     * 绘制骰子动画帧
     */
    public final void drawFrame(Graphics g) {
        if (rollStep < 0) {
            return;
        }

        // 更新动画位置
        if (rollStep < 24) {
            // X advances only while rollStep is below 18, so the die slides for 18 frames. Steps
            // 18 to 23 keep the last position, and then the counter freezes at 24.
            if (rollStep < 18) {
                posX += velocity;
            }

            // 抛物线运动计算Y坐标
            if (rollStep <= 3) {
                // A drop and then two shrinking bounces. Step 0 gives y 0 and step 3 gives 144.
                // The first bounce peaks at 82 at step 6 and lands at 154 at step 9. The second
                // peaks at 127 at step 12 and lands at 154 at step 15, after which posY is left
                // unchanged.
                posY = 16 * rollStep * rollStep;
            } else if (rollStep <= 9) {
                posY = 82 + 8 * (6 - rollStep) * (6 - rollStep);
            } else if (rollStep <= 15) {
                posY = 127 + 3 * (12 - rollStep) * (12 - rollStep);
            }

            rollStep++;
        }

        // 绘制骰子
        if (rollStep < 16) {
            // 快速切换骰子面
            drawDieFace(g, posX, posY, Math.abs(MainScreen.random.nextInt() % 12));
        } else {
            // 停止后的最终面
            drawDieFace(g, posX, posY, faceCount - 1);
        }
    }

    /**
     * 绘制单个骰子面
     */
    private void drawDieFace(Graphics g, int x, int y, int face) {
        if (diceImage != null) {
            // The clip limits drawing to one 21-pixel cell, and shifting the strip left by face*21
            // puts that cell in the window, so face 0 is the leftmost cell. Anchor 20 is TOP|LEFT
            // (16+4).
            g.setClip(x, y, 21, 22);
            g.drawImage(diceImage, x - face * 21, y, 20);
        }
    }

    // ================== 静态初始化 ==================
    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("dy");
    }

    // ================== 静态清理 ==================
    public static void staticSuperCleaningRoutine() {
    }
}
