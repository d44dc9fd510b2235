/*
 * Shows a grid map of cells joined by lines and lets keys move a selection between cells and send
 * map commands for the selected cell. load must run first: it decodes cells, links, labels and the
 * title from a packed byte array, sets up layout and makes this the world's current screen.
 * indexFor turns keys into selection moves, zoom toggling, a menu popup or closing. codeFor passes
 * pending strings to handleCommand, which sends them with the selected cell's handle. paint reads
 * the layout fields (cellSize, offsets, minimum bounds) that computeLayout and toggleZoom set, and
 * can itself nudge the offsets.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import calrarel.CalraRel;

public final class MapScreen2 implements CellRenderer {
    // six bytes per cell: x, y, flags, colour index, handle (low, high)
    private byte[] cellData;
    // four nibbles per link: x1, y1, x2, y2
    private byte[] links;
    public String mapName;
    private int count;
    private String[] labels;

    private int targetIndex;
    private int hintIndex;

    private boolean zoomed;
    private static Image arrowImage;
    private int cellSize;
    private int offsetX;
    private int offsetY;
    private int areaHeight;
    private int fontSize;

    private int minX;
    private int minY;
    private int maxX;
    private int maxY;
    /**
     * Index of the highlighted cell; indexFor keeps it within 0..count-1 by wrapping.
     */
    private int selected;
    private MenuScreen popup;
    private String title;
    public byte[] data;
    /**
     * Indexed by a cell's colour nibble in paint.
     */
    private int[] palette = new int[] { 0xffffff, 0x00ffff, 0x00ff00, 0xff0000,
            0xffff00, 0xc0c0c0, 0xff00ff };

    /**
     * Cell size when not zoomed; a font height of 16 gives 16*8/3 = 42 pixels.
     */
    private int defaultCell;

    public final boolean load(byte[] data, int targetHandle, int hintHandle) {
        // Map area height below the title, 22 pixels plus one font line short of the screen;
        // computeLayout fits cells into it and paint scrolls within it.
        this.areaHeight = GameCanvas.height - GameCanvas.fontHeight - 22;
        this.fontSize = 12;
        this.defaultCell = GameCanvas.fontHeight * 8 / 3;

        this.count = data[2] & 0xff;
        int links = data[3] & 0xff;

        this.cellData = new byte[this.count * 6];
        this.links = new byte[links << 2];
        
        this.labels = new String[this.count];

        try {
            byte[] str;
            int position = 4;
            // The title is the UTF-8 text from byte 4 up to the first zero byte; position then
            // points just past that zero.
            for ( int i = 4; i < data.length; i++ )
                if ( data[i] == 0 ) {
                    str = new byte[i - 4];
                    System.arraycopy( data, 4, str, 0, str.length );
                    this.title = new String( str, "UTF-8" );
                    position = i + 1;
                    break;
                }

            this.targetIndex = -1;
            this.hintIndex = -1;
            for (int i = 0; i < count; i++) {
                // Each cell takes four bytes: x in the low and y in the high nibble of the first,
                // flags in the high and colour in the low nibble of the second, then the handle
                // low and high. Masking with 0xf after the shift drops sign bits of negative
                // bytes.
                this.cellData[i * 6] = (byte) (data[position] & 0xf);
                this.cellData[i * 6 + 1] = (byte) ((data[position] >> 4) & 0xf);
                this.cellData[i * 6 + 2] = (byte) ((data[position + 1] >> 4) & 0xf);
                // Flag bit 2 marks a hint cell; a later cell whose handle equals hintHandle
                // replaces it.
                if ((this.cellData[i * 6 + 2] & 2) > 0)
                    this.hintIndex = i;
                this.cellData[i * 6 + 3] = (byte) (data[position + 1] & 0xf);
                this.cellData[i * 6 + 4] = data[position + 2];
                this.cellData[i * 6 + 5] = data[position + 3];
                position += 4;

                // Each cell's label follows its four bytes as zero-terminated UTF-8.
                for ( int j = position; j < data.length; j++ )
                    if ( data[j] == 0 ) {
                        str = new byte[j - position];
                        System.arraycopy( data, position, str, 0, str.length );
                        this.labels[i] = new String(str, "UTF-8");
                        position = j + 1;
                        break;
                    }

                // Bytes 0x34 and 0x12 give 0x34 + (0x12 << 8) = 0x1234 = 4660.
                int handle = (cellData[i * 6 + 4] & 0xff)
                        + ((cellData[i * 6 + 5] & 0xff) << 8);
                // A handle argument of 0xffff means none, so no cell can match it.
                if (handle == targetHandle && targetHandle != 0xffff)
                    this.targetIndex = i;
                if (handle == hintHandle && hintHandle != 0xffff)
                    this.hintIndex = i;
            }

            for (int i = 0; i < links; i++) {
                // Each link takes two bytes, split into four nibbles: x1, y1 from the first and
                // x2, y2 from the second.
                this.links[i << 2] = (byte) (data[position + (i << 1)] & 0xf);
                this.links[(i << 2) + 1] = (byte) ((data[position + (i << 1)] >> 4) & 0xf);
                this.links[(i << 2) + 2] = (byte) (data[position + (i << 1) + 1] & 0xf);
                this.links[(i << 2) + 3] = (byte) ((data[position + (i << 1) + 1] >> 4) & 0xf);
            }
            
            // A hint cell wins over the target for the first selection; with neither, selected
            // keeps its current value.
            if (this.hintIndex != -1) this.selected = this.hintIndex;
            else if (this.targetIndex != -1) this.selected = this.targetIndex;
            this.computeLayout();

            // The arrow strip is shared by all instances and loaded only once, until
            // staticSuperCleaningRoutine clears it.
            if (arrowImage == null)
                arrowImage = GameCanvas.loadImage("mp");

            // Replaces any previous current screen in the world's screen list with this one.
            if (GameCanvas.world.current != null)
                GameCanvas.world.screens.removeElement(GameCanvas.world.current);
            GameCanvas.world.current = this;
            GameCanvas.world.screens.addElement(this);
            GameCanvas.loadProgress = -1;

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns -1000 on every path. While a popup is open, all keys are ignored.
     */
    public final int indexFor(int key) {
        if (key == -1000 || popup != null)
            return -1000;

        int gk = GameCanvas.mapKey( key );
        if (gk == 2)
            selected--;
        else if (gk == 5)
            selected++;
        else if (gk == 1)
            moveSelection(true);
        else if (gk == 6)
            moveSelection(false);
        else if (key == 42)
            toggleZoom();
        else if (gk == 8 || key == -0x06) {
            if (popup != null)
                GameCanvas.world.screens.removeElement(popup);
            // Opens the world's menu as a popup; its choices come back later as strings through
            // codeFor.
            popup = GameCanvas.world.buildMenu(
                    GameCanvas.world.menuItems, true);
        } else if (key == -0x07) {
            // Closing removes the popup and this screen, and clears the world's current screen.
            if (popup != null)
                GameCanvas.world.screens.removeElement(popup);
            GameCanvas.world.screens.removeElement(this);
            GameCanvas.world.current = null;
            GameCanvas.ready = false;
        }
        // Selection wraps: stepping below 0 goes to the last cell and stepping past it goes to 0.
        if (selected < 0)
            selected = count - 1;
        if (selected > count - 1)
            selected = 0;

        return -1000;
    }

    /**
     * Walks the pending list; every non-array element is treated as a command string, and array
     * elements are skipped.
     */
    public final byte codeFor(Vector mids) {
        byte ret;
        for (int i = 0; i < mids.size();) {
            Object ebak = mids.elementAt(i);
            ret = 0;
            if (!ebak.getClass().isArray())
                ret = handleCommand((String) ebak);
            // A handled element is removed and i is not advanced, because the next element shifts
            // into slot i.
            if (ret != 0) {
                if (mids.size() > i)
                    mids.removeElementAt(i);
                if (ret < 0)
                    return ret;
                continue;
            }
            i++;
        }
        return 0;
    }

    /**
     * Sends commands that start with "map " for the selected cell and drops the rest.
     */
    public final byte handleCommand(String cmd) {
        if (cmd.startsWith("map move")) {
            // When the selected cell's colour nibble is 5, a message saying that place is not
            // explored yet is queued instead of sending.
            if ((this.cellData[this.selected * 6 + 3]) == 5)
                GameCanvas.messages.addElement("<pmg>那个地方您尚未探索，请探索过再试。");
            else {
                int param = (this.cellData[this.selected * 6 + 4] & 0xff)
                        + ((this.cellData[this.selected * 6 + 5] & 0xff) << 8);
                // For example, "map move" on map "m" with handle 4660 sends "~map move m 4660".
                GameCanvas.sendCommand("~" + cmd + " " + mapName + " " + param);
            }
        } else {
            // Commands ending in " ?" and any command not starting with "map " send nothing.
            if (cmd.startsWith("map ") && !cmd.endsWith(" ?")) {
                int param = (this.cellData[this.selected * 6 + 4] & 0xff)
                        + ((this.cellData[this.selected * 6 + 5] & 0xff) << 8);
                GameCanvas.sendCommand("~" + cmd + " " + this.mapName + " "
                        + param);
            }
        }
        // Every path clears the popup and returns 1, so codeFor removes every string it passes
        // here.
        this.popup = null;
        return 1;
    }

    /**
     * Turning zoom on runs computeLayout, which can switch zoom straight back off when the cells
     * would be too small.
     */
    public final void toggleZoom() {
        this.zoomed = !this.zoomed;
        if (this.zoomed)
            this.computeLayout();
        else
            this.cellSize = this.defaultCell;
    }
    
    /**
     * Fits the grid's bounding box into the screen width and map area. For x 2..6 and y 1..4 on a
     * 240-wide screen with areaHeight 282: 240/5=48, 282/4=70, so 48, capped to 20. offsetX is
     * then 120 - 5*20/2 = 70.
     */
    private boolean computeLayout() {
        // The start values lie outside the nibble range 0..15, so the first cell always sets all
        // four bounds.
        this.minX = 100;
        this.maxX = 0;
        this.minY = 100;
        this.maxY = 0;
        for ( int i = 0; i < this.count; i++ ) {
            if ( this.minX > this.cellData[i * 6] )
                this.minX = this.cellData[i * 6];
            if ( this.maxX < this.cellData[i * 6] )
                this.maxX = this.cellData[i * 6];
            if ( this.minY > this.cellData[i * 6 + 1] )
                this.minY = this.cellData[i * 6 + 1];
            if ( this.maxY < this.cellData[i * 6 + 1] )
                this.maxY = this.cellData[i * 6 + 1];
        }
        int verticalCount = this.maxX - this.minX + 1;
        int horizontalCount = this.maxY - this.minY + 1;
        // fontSize here is also the step by which paint scrolls the unzoomed map.
        if ( verticalCount > 10 || horizontalCount > 10 ) this.fontSize = 18;
        else this.fontSize = 12;
        this.cellSize = GameCanvas.width / verticalCount;
        if ( this.cellSize > this.areaHeight / horizontalCount )
            this.cellSize = this.areaHeight / horizontalCount;
        this.cellSize = this.cellSize > 20? 20: this.cellSize;
        // Cells under 5 pixels cannot be drawn usefully, so the screen stays unzoomed at the
        // default size and reports failure.
        if ( this.cellSize < 5 ) {
            this.zoomed = false;
            this.cellSize = this.defaultCell;
            return false;
        }
        // Centres the grid horizontally on the screen and vertically in the area above the bottom
        // font line.
        this.offsetX = GameCanvas.width / 2 - verticalCount * this.cellSize / 2;
        this.offsetY = (GameCanvas.height - GameCanvas.fontHeight) / 2 - horizontalCount * this.cellSize / 2;
        this.zoomed = true;
        return true;
    }

    /**
     * Moves to the nearest cell on another row, scanning cell indices toward the start (up) or the
     * end (down).
     */
    private void moveSelection(boolean up) {
        // From the top row, up jumps to the last cell; from the bottom row, down jumps to cell 0.
        if ( this.cellData[this.selected * 6 + 1] == this.minY && up ) {
            this.selected = this.count - 1;
            return;
        } else if ( this.cellData[this.selected * 6 + 1] == this.maxY && !up ) {
            this.selected = 0;
            return;
        }
        int[] misc = new int[this.count];
        // Squared grid distance from the selected cell; no square root is needed only to compare.
        for ( int i = 0; i < this.count; i++ )
            misc[i]= (this.cellData[i * 6] - this.cellData[this.selected * 6])
            * (this.cellData[i * 6] - this.cellData[this.selected * 6])
            + (this.cellData[i * 6 + 1] - this.cellData[this.selected * 6 + 1])
            * (this.cellData[i * 6 + 1] - this.cellData[this.selected * 6 + 1]);
        int minDis = 10000;
        int cursor = this.selected;
        int newSelected = 0;
        // Keeps the closest candidate whose y differs from the current row; on ties, the first one
        // scanned stays. If none is found, the selection becomes 0.
        while ( true ) {
            cursor += (up? -1: 1);
            if ( cursor < 0 || cursor >= this.count ) break;
            if ( minDis > misc[cursor]
              && this.cellData[cursor * 6 + 1] != this.cellData[this.selected * 6 + 1] ) {
                newSelected = cursor;
                minDis = misc[cursor];
            }
        }
        this.selected = newSelected;
    }
    
    /**
     * arrowImage is a horizontal strip of 16-pixel icons; clipping to 16x16 and shifting left by
     * index*16 shows icon index, so index 2 draws the strip at x-32.
     */
    private static void drawArrow( Graphics g, int x, int y, int index ) {
        g.setClip( x, y, 16, 16 );
        g.drawImage(arrowImage, x - (index << 4), y, Graphics.TOP
                | Graphics.LEFT);
    }

    /**
     * Draws links, then cells with their labels, the blinking selection, arrows, the title and the
     * command bar.
     */
    public final void paint(Graphics g) {
        GameCanvas.drawFrame(g, 0, 0, GameCanvas.width, GameCanvas.height);

        g.setClip(0, 0, GameCanvas.width, GameCanvas.height);
        g.setColor(0xffffff);
        // Link ends sit a third of a cell into their grid positions, so lines meet inside the
        // three-quarter-size cell squares.
        for (int i = 0; i < this.links.length / 4; i++) {
            int x1 = this.cellSize
                    * (this.links[i << 2] - this.minX)
                    + this.cellSize
                    / 3,
                    y1 = this.cellSize
                            * (this.links[(i << 2) + 1] - this.minY)
                            + this.cellSize
                            / 3,
                    x2 = this.cellSize
                            * (this.links[(i << 2) + 2] - this.minX)
                            + this.cellSize
                            / 3,
                    y2 = this.cellSize
                            * (this.links[(i << 2) + 3] - this.minY)
                            + this.cellSize
                            / 3;

            g.drawLine(this.offsetX + x1, this.offsetY + y1,
                    this.offsetX + x2, this.offsetY + y2);
        }

        for (int i = 0; i < this.count; i++) {
            // Flag bit 4 greys the cell out and overrides its colour.
            if (((this.cellData[i * 6 + 2] & 4) > 0))
                g.setColor(0xc0c0c0);
            else
                g.setColor(this.palette[this.cellData[i * 6 + 3] & 0xf]);

            int x = this.cellSize
                    * (this.cellData[i * 6] - this.minX)
                    + this.offsetX,
                    y = this.cellSize
                            * (this.cellData[i * 6 + 1] - this.minY)
                            + this.offsetY;
            g.fillRect(x, y, this.cellSize * 3 / 4, this.cellSize * 3 / 4);
            g.setColor(0x000000);
            g.drawRect(x,y,this.cellSize * 3 / 4, this.cellSize * 3 / 4);
            
            // Flag bit 1 adds arrow icon 1 at the cell centre; the clip is reset because drawArrow
            // narrows it.
            if (((this.cellData[i * 6 + 2] & 1) > 0)) {
                MapScreen2.drawArrow(g, x + this.cellSize / 2, y + this.cellSize / 2, 1);
                g.setClip(0, 0, GameCanvas.width, GameCanvas.height);
            }
            
            if (!this.zoomed) {
                g.setColor(0);
                // Unzoomed labels are split: the first two characters on one line and the rest on
                // the next.
                if (this.labels[i].length() < 3)
                    g.drawString(this.labels[i], x, y, Graphics.TOP
                            | Graphics.LEFT);
                else {
                    g.drawString(this.labels[i].substring(0, 2), x, y,
                            Graphics.TOP | Graphics.LEFT);
                    y += GameCanvas.fontHeight;
                    g.drawString(this.labels[i].substring(2), x, y,
                            Graphics.TOP | Graphics.LEFT);
                }
            }
        }

        int x = this.cellSize
                * (this.cellData[this.selected * 6] - this.minX)
                + this.offsetX,
                y = this.cellSize
                        * (this.cellData[this.selected * 6 + 1] - this.minY)
                        + this.offsetY;

        // The selection frame shows on 3 of every 5 frames, which makes it blink.
        if (GameCanvas.frames % 5 < 3) {
            g.setClip(0, 0, GameCanvas.width, GameCanvas.height);
            g.setColor(0xa0ffa0);

            int size = this.cellSize * 3 / 4 + 4;
            g.drawRect(x - 2, y - 2, size, size);
            g.drawRect(x - 3, y - 3, size + 2, size + 2);
        }

        // Unzoomed, each paint shifts the view one fontSize step toward an off-screen selection,
        // so it scrolls over several frames.
        if (!this.zoomed) {
            if (x < 0)
                this.offsetX = this.offsetX + this.fontSize;
            else if (x + this.cellSize > GameCanvas.width)
                this.offsetX = this.offsetX - this.fontSize;
            if (y < GameCanvas.fontHeight)
                this.offsetY = this.offsetY + this.fontSize;
            else if (y + this.cellSize > GameCanvas.fontHeight + this.areaHeight)
                this.offsetY = this.offsetY - this.fontSize;
        }

        if (this.targetIndex >= 0) {
            int posX = this.cellSize
                    * (this.cellData[this.targetIndex * 6] - this.minX)
                    + this.offsetX,
                    posY = this.cellSize
                            * (this.cellData[this.targetIndex * 6 + 1] - this.minY)
                            + this.offsetY;
            // Target arrow (icon 0) sits just left of the target cell.
            MapScreen2.drawArrow(g, posX + this.cellSize / 4 - 12,
                    posY + this.cellSize / 2, 0);
        }

        if (this.hintIndex >= 0) {
            int posX = this.cellSize
                    * (this.cellData[this.hintIndex * 6] - this.minX)
                    + this.offsetX,
                    posY = this.cellSize
                            * (this.cellData[this.hintIndex * 6 + 1] - this.minY)
                            + this.offsetY;
            // Hint arrow (icon 2) sits 8 pixels above the hint cell's centre.
            MapScreen2.drawArrow(g, posX + this.cellSize / 2,
                    posY + this.cellSize / 2 - 8, 2);
        }

        g.setClip(0, 0, GameCanvas.width, GameCanvas.height);
        g.setColor(0);
        // Black copy one pixel down-right under the white text gives a shadow.
        g.drawString(this.title, 1, 1, Graphics.TOP | Graphics.LEFT);
        g.setColor(0xffffff);
        g.drawString(this.title, 0, 0, Graphics.TOP | Graphics.LEFT);

        // Zoomed cells show no labels, so the selected cell's label is drawn centred at the bottom
        // instead.
        if (this.zoomed) {
            int posY = GameCanvas.height - GameCanvas.fontHeight - 2;
            g.setColor(0);
            g.drawString(this.labels[this.selected], GameCanvas.width / 2 + 1,
                    posY + 1, Graphics.TOP | Graphics.HCENTER);
            g.setColor(0xffffff);
            g.drawString(this.labels[this.selected], GameCanvas.width / 2,
                    posY, Graphics.TOP | Graphics.HCENTER);
        }

        // The command bar is hidden while a popup menu covers the screen.
        if (this.popup == null) {
            GameCanvas.drawCommandBar(g, "选择", "退出", false);
        }

        // Icon 4 of the strip goes in the top-right corner.
        MapScreen2.drawArrow(g, GameCanvas.width - 24, 8, 4);
    }

    static {
        CalraRel.classLoaded("da");
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("da");
    }

    /**
     * Dropping the shared image makes the next load fetch it again.
     */
    public static void staticSuperCleaningRoutine() {
        arrowImage = null;
    }
}
