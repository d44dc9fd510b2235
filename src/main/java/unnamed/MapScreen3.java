/*
 * Parses a binary map record into cells, links and labels, registers itself as the world's single
 * map panel, and draws the map as a grid of coloured squares joined by lines. Keys move a cursor
 * between cells, switch between a fitted overview and a larger scrolling view with labels, or open
 * a menu. Menu commands then reach encode, which turns "map" commands into outgoing messages
 * carrying the map name and the id of the cell under the cursor. load must run first, since it
 * sets the sizes and arrays that every other method reads.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import calrarel.CalraRel;

public final class MapScreen3 implements Drawable {
    public String mapName;
    /**
     * Index of the cell whose id matched targetId in load, or -1; it gets the left-side arrow.
     */
    private int targetCell;
    /**
     * Index of the cell flagged with bit 2 or matching selectedId, or -1; it gets the arrow above.
     */
    private int markedCell;
    /**
     * Index of the highlighted cell; draw and the map commands read it.
     */
    private int cursor;
    public byte[] auxData;
    private int cellCount;
    // 6 bytes per cell: x, y, flags, type, id low byte, id high byte
    private byte[] cells;
    // 4 bytes per link: x1, y1, x2, y2
    private byte[] links;
    private String title;
    private String[] labels;
    private MenuPanel2 menu;
    private static Image arrowImage;
    private int originX;
    private int originY;
    /**
     * Pixel size of one grid step; squares are drawn at three quarters of it.
     */
    private int cellSize;
    /**
     * True for the overview that fits the whole map on screen; labels and auto-scroll only apply
     * when false.
     */
    private boolean fitted;
    private int defaultCellSize;
    private int minX;
    private int maxX;
    private int minY;
    private int maxY;
    /**
     * Pixels the origin shifts per frame while scrolling toward the cursor.
     */
    private int scrollStep;
    private int viewHeight;
    /**
     * Cell colours indexed by the cell's type nibble.
     */
    private int[] colors = new int[]{16777215, 65535, 65280, 16711680, 16776960, 12632256, 16711935};

    static {
        CalraRel.classLoaded("ei");
    }

    /**
     * Layout: byte 2 is the cell count, byte 3 the link count, then a zero-terminated UTF-8 title
     * from byte 4. Each cell takes 4 bytes (x and y nibbles, flags and type nibbles, id low and
     * high) and a zero-terminated label. Each link then takes 2 bytes of nibbles. An id of 0xFFFF
     * for targetId or selectedId means none. Any exception, for example from truncated data, is
     * printed and yields false.
     */
    public final boolean load(byte[] mapData, int targetId, int selectedId) {
        this.viewHeight = MainScreen.screenHeight - MainScreen.fontHeight - 22;
        this.scrollStep = 12;
        // For a font height of 12 this gives 32 pixels per grid step.
        this.defaultCellSize = (MainScreen.fontHeight << 3) / 3;
        this.cellCount = mapData[2] & 255;
        int linkCount = mapData[3] & 255;
        this.cells = new byte[this.cellCount * 6];
        this.links = new byte[linkCount << 2];
        this.labels = new String[this.cellCount];

        try {
            int pos = 4;
            int i;
            for(i = 4; i < mapData.length; ++i) {
                if (mapData[i] == 0) {
                    byte[] titleData = new byte[i - 4];
                    System.arraycopy(mapData, 4, titleData, 0, titleData.length);
                    this.title = new String(titleData, "UTF-8");
                    pos = i + 1;
                    break;
                }
            }

            this.targetCell = -1;
            this.markedCell = -1;
            for(i = 0; i < this.cellCount; ++i) {
                // Coordinates are nibbles, so x and y range 0 to 15; the mask after >> 4 undoes
                // sign extension of the byte.
                this.cells[i * 6] = (byte)(mapData[pos] & 15);
                this.cells[i * 6 + 1] = (byte)(mapData[pos] >> 4 & 15);
                this.cells[i * 6 + 2] = (byte)(mapData[pos + 1] >> 4 & 15);
                if ((this.cells[i * 6 + 2] & 2) > 0) {
                    this.markedCell = i;
                }

                this.cells[i * 6 + 3] = (byte)(mapData[pos + 1] & 15);
                this.cells[i * 6 + 4] = mapData[pos + 2];
                this.cells[i * 6 + 5] = mapData[pos + 3];
                pos += 4;

                int j;
                for(j = pos; j < mapData.length; ++j) {
                    if (mapData[j] == 0) {
                        byte[] labelData = new byte[j - pos];
                        System.arraycopy(mapData, pos, labelData, 0, labelData.length);
                        this.labels[i] = new String(labelData, "UTF-8");
                        pos = j + 1;
                        break;
                    }
                }

                // Little-endian id: bytes 0x34, 0x12 give 0x1234 = 4660.
                j = (this.cells[i * 6 + 4] & 255) + ((this.cells[i * 6 + 5] & 255) << 8);
                if (j == targetId && targetId != '\uffff') {
                    this.targetCell = i;
                }

                // Checked after the flag bit, so a selectedId match wins over an earlier flagged
                // cell.
                if (j == selectedId && selectedId != '\uffff') {
                    this.markedCell = i;
                }
            }

            for(i = 0; i < linkCount; ++i) {
                this.links[i << 2] = (byte)(mapData[pos + (i << 1)] & 15);
                this.links[(i << 2) + 1] = (byte)(mapData[pos + (i << 1)] >> 4 & 15);
                this.links[(i << 2) + 2] = (byte)(mapData[pos + (i << 1) + 1] & 15);
                this.links[(i << 2) + 3] = (byte)(mapData[pos + (i << 1) + 1] >> 4 & 15);
            }

            // The cursor starts on the marked cell, else the target; if neither exists it keeps
            // its previous value.
            if (this.markedCell != -1) {
                this.cursor = this.markedCell;
            } else if (this.targetCell != -1) {
                this.cursor = this.targetCell;
            }

            this.fitToView();
            // The arrow strip is shared by all instances and loaded once until
            // staticSuperCleaningRoutine clears it.
            if (arrowImage == null) {
                arrowImage = MainScreen.loadImage("mp");
            }

            // Removes the previous map panel so the world holds at most one.
            if (MainScreen.world.mapScreen != null) {
                MainScreen.world.panels.removeElement(MainScreen.world.mapScreen);
            }

            MainScreen.world.mapScreen = this;
            MainScreen.world.panels.addElement(this);
            MainScreen.loadState = -1;
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Always returns -1000. While a menu is open, keys are left to it. Map keys 2 and 5 step the
     * cursor back or forward in cell order with wraparound, 1 and 6 jump to another row, and '*'
     * (42) switches views. Map key 8 or -6 opens the map menu, replacing any open one. -7 closes
     * the map and its menu.
     */
    public final int resolveIndex(int keyCode) {
        if (keyCode == -1000) {
            return -1000;
        } else if (this.menu != null) {
            return -1000;
        } else {
            int mapKey;
            if ((mapKey = MainScreen.mapKey(keyCode)) == 2) {
                --this.cursor;
                if (this.cursor < 0) {
                    this.cursor = this.cellCount - 1;
                }
            } else if (mapKey == 5) {
                ++this.cursor;
                if (this.cursor > this.cellCount - 1) {
                    this.cursor = 0;
                }
            } else if (mapKey == 1) {
                this.moveSelection(true);
            } else if (mapKey == 6) {
                this.moveSelection(false);
            } else if (keyCode == 42) {
                this.toggleLabels();
            } else if (mapKey != 8 && keyCode != -6) {
                if (keyCode == -7) {
                    if (this.menu != null) {
                        MainScreen.world.panels.removeElement(this.menu);
                    }

                    MainScreen.world.panels.removeElement(this);
                    MainScreen.world.mapScreen = null;
                    MainScreen.ready = false;
                }
            } else {
                if (this.menu != null) {
                    MainScreen.world.panels.removeElement(this.menu);
                }

                this.menu = MainScreen.world.openMenu(MainScreen.world.mapMenuItems, true);
            }

            return -1000;
        }
    }

    /**
     * Each String element goes through handleCommand; a nonzero result removes it, and the index
     * stays put because the next element has shifted into that slot. Array elements are skipped
     * and kept. A negative result stops the walk and is returned.
     */
    public final byte encode(Vector commands) {
        int i = 0;
        while (i < commands.size()) {
            Object cmd = commands.elementAt(i);
            byte seq = 0;
            if (!cmd.getClass().isArray()) {
                seq = this.handleCommand((String)cmd);
            }

            if (seq != 0) {
                if (commands.size() > i) {
                    commands.removeElementAt(i);
                }

                if (seq < 0) {
                    return seq;
                }
            } else {
                ++i;
            }
        }

        return 0;
    }

    /**
     * Builds "~<command> <mapName> <id>" from the cursor cell, for example "~map move m1 4660". A
     * move to a type-5 cell queues a local notice instead, and commands ending in " ?" send
     * nothing. Every call clears the menu and returns 1, so encode consumes the command.
     */
    public final byte handleCommand(String command) {
        if (command.startsWith("map move")) {
            if (this.cells[this.cursor * 6 + 3] == 5) {
                MainScreen.messageQueue.addElement("<pmg>那个地方您尚未探索，请探索过再试。");
            } else {
                int targetId = (this.cells[this.cursor * 6 + 4] & 255) + ((this.cells[this.cursor * 6 + 5] & 255) << 8);
                MainScreen.enqueueMessage("~" + command + " " + this.mapName + " " + targetId);
            }
        } else if (command.startsWith("map ") && !command.endsWith(" ?")) {
            int targetId = (this.cells[this.cursor * 6 + 4] & 255) + ((this.cells[this.cursor * 6 + 5] & 255) << 8);
            MainScreen.enqueueMessage("~" + command + " " + this.mapName + " " + targetId);
        }

        this.menu = null;
        return 1;
    }

    /**
     * Turning fitted on can fail inside fitToView, which then leaves fitted false and uses the
     * default size.
     */
    public final void toggleLabels() {
        this.fitted = !this.fitted;
        if (this.fitted) {
            this.fitToView();
        } else {
            this.cellSize = this.defaultCellSize;
        }

    }

    /**
     * Finds the bounding box of all cell coordinates and picks the largest step of at most 20 that
     * fits both screen width and viewHeight. Example: width 176, viewHeight 160, 8 columns and 5
     * rows give min(22, 32) = 22, capped to 20, with originX = 88 - 80 = 8. With no cells, cols
     * becomes -99, so the size drops below 5 and the method falls back to the default size.
     */
    private boolean fitToView() {
        this.minX = 100;
        this.maxX = 0;
        this.minY = 100;
        this.maxY = 0;

        int cols;
        for(cols = 0; cols < this.cellCount; ++cols) {
            if (this.minX > this.cells[cols * 6]) {
                this.minX = this.cells[cols * 6];
            }

            if (this.maxX < this.cells[cols * 6]) {
                this.maxX = this.cells[cols * 6];
            }

            if (this.minY > this.cells[cols * 6 + 1]) {
                this.minY = this.cells[cols * 6 + 1];
            }

            if (this.maxY < this.cells[cols * 6 + 1]) {
                this.maxY = this.cells[cols * 6 + 1];
            }
        }

        cols = this.maxX - this.minX + 1;
        int rows = this.maxY - this.minY + 1;
        // Larger maps scroll faster in the unfitted view.
        if (cols <= 10 && rows <= 10) {
            this.scrollStep = 12;
        } else {
            this.scrollStep = 18;
        }

        this.cellSize = MainScreen.screenWidth / cols;
        if (this.cellSize > this.viewHeight / rows) {
            this.cellSize = this.viewHeight / rows;
        }

        this.cellSize = this.cellSize > 20 ? 20 : this.cellSize;
        if (this.cellSize < 5) {
            this.fitted = false;
            this.cellSize = this.defaultCellSize;
            return false;
        } else {
            this.originX = MainScreen.screenWidth / 2 - cols * this.cellSize / 2;
            this.originY = (MainScreen.screenHeight - MainScreen.fontHeight) / 2 - rows * this.cellSize / 2;
            this.fitted = true;
            return true;
        }
    }

    /**
     * On the top row going up it wraps to the last cell; on the bottom row going down it wraps to
     * cell 0. Otherwise it scans from the cursor toward lower (up) or higher (down) indices and
     * takes the nearest cell by squared distance that lies on a different row. Ties keep the first
     * found. If the scan finds none, the cursor goes to cell 0.
     */
    private void moveSelection(boolean isUp) {
        int minDistance;
        int i;
        if (this.cells[this.cursor * 6 + 1] == this.minY && isUp) {
            this.cursor = this.cellCount - 1;
        } else if (this.cells[this.cursor * 6 + 1] == this.maxY && !isUp) {
            this.cursor = 0;
        } else {
            int[] distance = new int[this.cellCount];

            for(minDistance = 0; minDistance < this.cellCount; ++minDistance) {
                distance[minDistance] = (this.cells[minDistance * 6] - this.cells[this.cursor * 6]) * (this.cells[minDistance * 6] - this.cells[this.cursor * 6]) + (this.cells[minDistance * 6 + 1] - this.cells[this.cursor * 6 + 1]) * (this.cells[minDistance * 6 + 1] - this.cells[this.cursor * 6 + 1]);
            }

            // Squared distances between nibble coordinates are at most 450, so any candidate beats
            // this start value.
            minDistance = 10000;
            i = this.cursor;

            int index;
            for(index = 0; i > -1 && i < this.cellCount; i += isUp ? -1 : 1) {
                if (minDistance > distance[i] && this.cells[i * 6 + 1] != this.cells[this.cursor * 6 + 1]) {
                    index = i;
                    minDistance = distance[i];
                }
            }

            this.cursor = index;
        }
    }

    /**
     * The strip holds 16x16 frames side by side; shifting left by 16 per frame shows frame number
     * frame through the clip.
     */
    private static void drawArrow(Graphics g, int x, int y, int frame) {
        g.setClip(x, y, 16, 16);
        g.drawImage(arrowImage, x - (frame << 4), y, 20);
    }

    public final void draw(Graphics g) {
        MainScreen.drawTiledStrip(g, 0, 0, MainScreen.screenWidth, MainScreen.screenHeight);
        g.setClip(0, 0, MainScreen.screenWidth, MainScreen.screenHeight);
        g.setColor(16777215);

        int x0;
        for(x0 = 0; x0 < this.links.length / 4; ++x0) {
            // Links join points a third of a step into each cell, inside the three-quarter
            // squares.
            int x1 = this.cellSize * (this.links[x0 << 2] - this.minX) + this.cellSize / 3;
            int y1 = this.cellSize * (this.links[(x0 << 2) + 1] - this.minY) + this.cellSize / 3;
            int x2 = this.cellSize * (this.links[(x0 << 2) + 2] - this.minX) + this.cellSize / 3;
            int y2 = this.cellSize * (this.links[(x0 << 2) + 3] - this.minY) + this.cellSize / 3;
            g.drawLine(this.originX + x1, this.originY + y1, this.originX + x2, this.originY + y2);
        }

        for(x0 = 0; x0 < this.cellCount; ++x0) {
            // Flag bit 4 greys the cell regardless of its type.
            if ((this.cells[x0 * 6 + 2] & 4) > 0) {
                g.setColor(12632256);
            } else {
                g.setColor(this.colors[this.cells[x0 * 6 + 3] & 15]);
            }

            int x = this.cellSize * (this.cells[x0 * 6] - this.minX) + this.originX;
            int y = this.cellSize * (this.cells[x0 * 6 + 1] - this.minY) + this.originY;
            g.fillRect(x, y, this.cellSize * 3 / 4, this.cellSize * 3 / 4);
            g.setColor(0);
            g.drawRect(x, y, this.cellSize * 3 / 4, this.cellSize * 3 / 4);
            // Flag bit 1 adds arrow frame 1 at the cell centre; the clip is reset afterwards
            // because drawArrow narrows it.
            if ((this.cells[x0 * 6 + 2] & 1) > 0) {
                drawArrow(g, x + this.cellSize / 2, y + this.cellSize / 2, 1);
                g.setClip(0, 0, MainScreen.screenWidth, MainScreen.screenHeight);
            }

            if (!this.fitted) {
                g.setColor(0);
                // Labels longer than two characters wrap after the first two onto a second line.
                if (this.labels[x0].length() < 3) {
                    g.drawString(this.labels[x0], x, y, 20);
                } else {
                    g.drawString(this.labels[x0].substring(0, 2), x, y, 20);
                    y += MainScreen.fontHeight;
                    g.drawString(this.labels[x0].substring(2), x, y, 20);
                }
            }
        }

        x0 = this.cellSize * (this.cells[this.cursor * 6] - this.minX) + this.originX;
        int y0 = this.cellSize * (this.cells[this.cursor * 6 + 1] - this.minY) + this.originY;
        // The cursor frame shows on 3 of every 5 frames, so it blinks.
        if (MainScreen.frameCount % 5 < 3) {
            g.setClip(0, 0, MainScreen.screenWidth, MainScreen.screenHeight);
            g.setColor(10551200);
            g.drawRect(x0 - 2, y0 - 2, this.cellSize * 3 / 4 + 4, this.cellSize * 3 / 4 + 4);
            g.drawRect(x0 - 3, y0 - 3, this.cellSize * 3 / 4 + 6, this.cellSize * 3 / 4 + 6);
        }

        // Moves the origin one scrollStep per frame until the cursor cell lies within the screen
        // width and the band below the title; positions use this frame's origin, so the shift
        // shows next frame.
        if (!this.fitted) {
            if (x0 < 0) {
                this.originX += this.scrollStep;
            } else if (x0 + this.cellSize > MainScreen.screenWidth) {
                this.originX -= this.scrollStep;
            }

            if (y0 < MainScreen.fontHeight) {
                this.originY += this.scrollStep;
            } else if (y0 + this.cellSize > MainScreen.fontHeight + this.viewHeight) {
                this.originY -= this.scrollStep;
            }
        }

        int x;
        int y;
        if (this.targetCell >= 0) {
            x = this.cellSize * (this.cells[this.targetCell * 6] - this.minX) + this.originX;
            y = this.cellSize * (this.cells[this.targetCell * 6 + 1] - this.minY) + this.originY;
            drawArrow(g, x + this.cellSize / 4 - 12, y + this.cellSize / 2, 0);
        }

        if (this.markedCell >= 0) {
            x = this.cellSize * (this.cells[this.markedCell * 6] - this.minX) + this.originX;
            y = this.cellSize * (this.cells[this.markedCell * 6 + 1] - this.minY) + this.originY;
            drawArrow(g, x + this.cellSize / 2, y + this.cellSize / 2 - 8, 2);
        }

        g.setClip(0, 0, MainScreen.screenWidth, MainScreen.screenHeight);
        g.setColor(0);
        g.drawString(this.title, 1, 1, 20);
        g.setColor(16777215);
        g.drawString(this.title, 0, 0, 20);
        // The overview hides per-cell labels, so it shows the cursor cell's label centred at the
        // bottom instead.
        if (this.fitted) {
            x = MainScreen.screenHeight - MainScreen.fontHeight - 2;
            g.setColor(0);
            g.drawString(this.labels[this.cursor], MainScreen.screenWidth / 2 + 1, x + 1, 17);
            g.setColor(16777215);
            g.drawString(this.labels[this.cursor], MainScreen.screenWidth / 2, x, 17);
        }

        if (this.menu == null) {
            MainScreen.drawCommandBar(g, "选择", "退出", false);
        }

        drawArrow(g, MainScreen.screenWidth - 24, 8, 4);
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("ei");
    }

    public static void staticSuperCleaningRoutine() {
        arrowImage = null;
    }
}
