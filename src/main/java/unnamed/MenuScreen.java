/*
 * Keeps a scrolling list of wrapped text lines (MenuItem), draws it as a menu or text view, and
 * turns key presses into scrolling, selection or commands. appendItems wraps text into new items.
 * For menuType 5 it also writes each line's serial number into shared per-key lists on
 * AppState.world. paint reads firstVisible, cursor and that shared state to draw one page with
 * arrows, frame, footer and command bar, then does the same for each chained subMenu. indexFor
 * changes the same fields, or sends commands through AppState.sendCommand and removes the menu
 * from AppState.world.menuStack. Type 5 keeps its scroll position in AppState.world, so paint
 * rebuilds firstVisible from it on every frame.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import calrarel.CalraRel;

public final class MenuScreen implements Widget {

    /**
     * Items index of the first line in the current key's list for type 5. paint compares
     * firstVisible with it to decide whether to draw the up arrow.
     */
    private int selectedOffset = 0;
    public  String leftCommand;
    public  String rightCommand;
    /**
     * When set, paint draws a keyLabel caption and two animated arrows in a 30-pixel strip above
     * top.
     */
    public  boolean keyMenuMode;
    public  Vector items;
    public  int top;
    /**
     * Number of items trimmed from the front by appendItems. Stored serial numbers start at 1 for
     * the first item ever added, so serial - removedCount - 1 is the current Vector index. For
     * example, serial 15 with 10 removed gives index 4.
     */
    private int removedCount;
    public  int bottom;
    /**
     * Pixel height drawn by the last paint. The page keys use contentHeight / fontHeight as the
     * number of lines on one page.
     */
    private int contentHeight;
    /**
     * Sum of lineHeight over every appended line. When it exceeds bottom - top, the view scrolls
     * and shows arrows.
     */
    public  int totalHeight;
    /**
     * Index in items of the first scrollable line to draw. Positions below fixedCount are raised
     * to fixedCount when drawn.
     */
    public  int firstVisible;
    /**
     * Index of the last item visited by the last paint, including lines the type 5 key filter
     * skipped.
     */
    public  int lastVisible;
    /**
     * Selection counted from the first non-fixed item, so the selected MenuItem is items[cursor +
     * fixedCount].
     */
    public  int cursor;
    public  int width;
    /**
     * Leading items drawn first in white at the top of every page. They never scroll and the
     * cursor cannot select them.
     */
    public  int fixedCount;
    /**
     * Entries 1 and 3 are the labels shown in the command bar for keys -6 and -7. Entries 0 and 2
     * are the command texts those keys send after prefix.
     */
    public  String[] softKeyLabels;
    /**
     * Entries listed as lines of the submenu specs built by buildMenuSpec and selectItem.
     * selectItem picks single entries with base-36 characters.
     */
    public  String[] subItemKeys;
    public  int menuType;
    /**
     * Prepended to every command and label this menu sends.
     */
    public  String prefix = "";
    public  String footer;
    /**
     * Level letter compared with "(g:" tags in popMenuEntry. selectItem also writes it, plus one,
     * into new menu specs.
     */
    public  char shortcut;
    public  int left;
    public  boolean linkOnly;
    public  int background;           // -1: drawBackground, -3: drawTiles, > 0: fill color
    /**
     * Running count of appended lines, never reset. It gives each line a 1-based serial that stays
     * valid after trimming.
     */
    private int totalAdded;
    /**
     * Any value above 0 draws a frame around the menu. The value 2 is passed to drawCommandBar as
     * a flag.
     */
    public  int borderStyle;
    /**
     * Menu chained on top of this one. paint draws it after this one, and indexFor sends every key
     * to it while it is set.
     */
    public  MenuScreen subMenu;
    /**
     * Digit character that selects a slot. '0' shows every line; any other digit shows only lines
     * whose defaultColorCode matches it. Slot arrays are indexed by selectedKey - 48, and
     * levelItems by selectedKey - 49.
     */
    public  char selectedKey;
    /**
     * Items examined in the last paint, less one when the content is taller than the area.
     */
    private int visibleCount;
    public  char keyLabel;
    /**
     * Lines that fit between top and bottom, at fontHeight + 2 pixels each. The type 5 cursor keys
     * read it.
     */
    private int pageSize;
    /**
     * Largest span of visible lines that moveCursor has seen. It only grows, and it serves as the
     * page step.
     */
    private int maxScrollStep;

    static { CalraRel.classLoaded("cy"); }

    /**
     * width leaves 20 pixels of the screen width unused. selectedKey starts at '0', so a type 5
     * view shows every slot until changed.
     */
    public MenuScreen(int type) {
        this.menuType = type;
        int screenW = AppState.width;
        this.width = screenW - 20;
        this.items = new Vector();
        this.selectedKey = '0';
    }

    /** Draws the menu and then each open submenu. */
    public final void paint(Graphics g) {
        MenuScreen current = this;
        while (true) {
            // determine visible page size in lines
            current.pageSize = (current.bottom - current.top) / (AppState.fontHeight + 2);
            boolean highlighted = false;

            if (current.keyMenuMode) {
                g.setClip(0, 0, current.width, 30);
                g.setColor(0xFFFFFF);
                g.drawString(current.keyLabel + "键菜单", AppState.width >> 1, current.top - 5, 33);
                // t cycles 0..3 with the frame counter, so both arrows shift by up to 3 pixels in
                // opposite directions.
                int t = AppState.frames % 4;
                AppState.drawArrow(g, current.left + t, current.top - 20, 1);
                AppState.drawArrow(g, current.left + current.width - t - 15, current.top - 20, 0);
            }

            // menuType 5: derive the visible range from the shared cursor state
            if (current.menuType == 5) {
                // Slot number from the digit, so '0' gives 0 and '3' gives 3.
                int idx = current.selectedKey - 48;
                if (AppState.world.enabled) {
                    if (AppState.world.itemIndexes[idx].size() > 0) {
                        // Clamps scrollIndex to at least 0, and pulls it back to the cursor
                        // whenever the cursor has moved above it.
                        if (AppState.world.scrollIndex < 0) {
                            AppState.world.scrollIndex = 0;
                        } else if (AppState.world.cursorPos[idx] < AppState.world.scrollIndex) {
                            AppState.world.scrollIndex = AppState.world.cursorPos[idx];
                        }
                        // If the cursor's offset from scrollIndex runs past the end of the index
                        // list, scrollIndex moves forward one step per frame.
                        if (AppState.world.cursorPos[idx] - AppState.world.scrollIndex >= AppState.world.itemIndexes[idx].size()) {
                            AppState.world.scrollIndex++;
                        }
                        // itemIndexes holds serials. The entry at cursorPos - scrollIndex becomes
                        // the first drawn line once converted to a Vector index.
                        int v = ((Integer)AppState.world.itemIndexes[idx].elementAt(
                                    AppState.world.cursorPos[idx] - AppState.world.scrollIndex)).intValue()
                                - current.removedCount - 1;
                        current.firstVisible = v;
                        // fixedPos is clamped to the list's last entry before it is used to look
                        // up selectedOffset.
                        if (AppState.world.fixedPos[idx] >= AppState.world.itemIndexes[idx].size()) {
                            AppState.world.fixedPos[idx] = AppState.world.itemIndexes[idx].size() - 1;
                        }
                        current.selectedOffset = ((Integer)AppState.world.itemIndexes[idx].elementAt(AppState.world.fixedPos[idx])).intValue() - current.removedCount - 1;
                    } else {
                        // An empty slot list shows the view from the top.
                        current.firstVisible = 0;
                        current.selectedOffset = 0;
                    }
                } else {
                    // In disabled mode, keys above '0' scroll through levelItems[key - 49], and
                    // firstVisible is the serial at the level cursor.
                    if (current.selectedKey > 48) {
                        int noteIdx = current.selectedKey - 49;
                        if (AppState.world.levelItems[noteIdx].size() > 0) {
                            current.firstVisible = ((Integer)AppState.world.levelItems[noteIdx].elementAt(AppState.world.levelCursor[idx])).intValue() - current.removedCount - 1;
                            current.selectedOffset = ((Integer)AppState.world.levelItems[noteIdx].elementAt(0)).intValue() - current.removedCount - 1;
                        } else {
                            current.firstVisible = 0;
                            current.selectedOffset = 0;
                        }
                    } else {
                        // For key '0' in disabled mode, levelCursor[0] is used directly as the
                        // items index.
                        current.firstVisible = AppState.world.levelCursor[idx];
                        current.selectedOffset = 0;
                    }
                }
            }

            // draw background
            if (current.background == -1) {
                AppState.drawBackground(g);
            } else if (current.background == -3) {
                AppState.drawTiles(g, current.left, current.top, current.width, current.bottom - current.top);
            } else if (current.background > 0) {
                g.setClip(current.left, current.top, current.width, current.bottom - current.top);
                g.setColor(current.background);
                g.fillRect(current.left, current.top, current.width, current.bottom - current.top);
            }

            // Reset each frame and added to as lines are drawn. The page keys read it later.
            current.contentHeight = 0;

            // draw fixed items
            int i = 0;
            // Fixed lines get the clip and a white color on each pass, and they take space before
            // any scrolled line.
            for (; i < current.fixedCount; i++) {
                MenuItem fi = (MenuItem)current.items.elementAt(i);
                g.setClip(current.left, current.top, current.width, current.bottom - current.top);
                fi.drawLine(g, 0xFFFFFF, current.left, current.top + current.contentHeight, current.left, AppState.width - current.left, false);
                current.contentHeight += fi.lineHeight;
            }

            // Scrolled lines start after the fixed ones. A firstVisible inside the fixed range is
            // ignored.
            if (i < current.firstVisible) i = current.firstVisible;
            current.visibleCount = 0;

            // draw regular items
            while (current.contentHeight < current.bottom - current.top && i < current.items.size()) {
                current.visibleCount++;
                MenuItem item = (MenuItem)current.items.elementAt(i);
                // A line that would cross bottom is not drawn. lastVisible stays on the previous
                // line, though visibleCount has already counted it.
                if (current.top + current.contentHeight + item.lineHeight > current.bottom) break;
                g.setClip(current.left, current.top, current.width, current.bottom - current.top);

                // Chooser types 3 and 31 fill the cursor row with a highlight before its text is
                // drawn.
                if (i == current.cursor + current.fixedCount &&
                    (current.menuType == 3 || current.menuType == 31)) {
                    g.setColor(0x30D0FF);
                    g.fillRect(current.left, current.top + current.contentHeight, current.width, item.lineHeight);
                }

                // Type 5 draws only lines whose key matches selectedKey, or every line when
                // selectedKey is '0'. All other types draw every line.
                if (((item.defaultColorCode == current.selectedKey) || current.selectedKey == '0') && current.menuType == 5 ||
                    (current.menuType != 5)) {

                    // A line is the shared cursor row when its recorded per-key number
                    // (selectionEnd) or overall number (selectionStart, for '0') equals cursorPos
                    // for the slot.
                    if (AppState.world.cursorPos != null && current.menuType == 5 &&
                          ((current.selectedKey > '0' && item.selectionEnd == AppState.world.cursorPos[item.defaultColorCode - 48]) ||
                          (current.selectedKey == '0' && item.selectionStart == AppState.world.cursorPos[0])) &&
                        AppState.world.enabled) {

                        g.setColor(0x21849C); // line at the shared cursor
                        g.fillRect(current.left, current.top + current.contentHeight, AppState.width, item.lineHeight);
                        highlighted = true;
                    }

                    // In enabled type 5, lines with a negative selectionEnd take no space and are
                    // not drawn.
                    if ((AppState.world.enabled && item.selectionEnd >= 0) || !AppState.world.enabled || current.menuType != 5) {
                        // The longLine flag goes to drawLine only for the cursor row of types 3
                        // and 8 when its text is wider than the menu.
                        boolean longLine = (i == current.cursor + current.fixedCount) &&
                            ((current.menuType == 3) || (current.menuType == 8)) && (item.lineWidth > current.width);
                        item.drawLine(g, 0, current.left, current.top + current.contentHeight, 0, 1000, longLine);
                        current.contentHeight += item.lineHeight;
                    }
                }
                // Updated even for lines the filter skipped, so it marks the last index examined.
                current.lastVisible = i;
                i++;
            }

            // If no drawn row matched the shared cursor, scrollIndex steps back by one, down to 0,
            // on each frame until a match appears.
            if (current.menuType == 5 && AppState.world.enabled && !highlighted) {
                AppState.world.scrollIndex--;
                if (AppState.world.scrollIndex < 0) AppState.world.scrollIndex = 0;
            }

            if (current.totalHeight > current.bottom - current.top) {
                current.visibleCount--;
            }

            // footer bar
            if (current.footer != null) {
                // The footer sits below bottom in a yellow bar one font line tall. Anchor 17
                // centres the text horizontally at its top edge.
                g.setClip(current.left, current.bottom, current.width, AppState.fontHeight);
                g.setColor(0xFFFF00);
                g.fillRect(current.left, current.bottom, current.width, AppState.fontHeight);
                g.setColor(0);
                g.drawString(current.footer, AppState.width / 2, current.bottom, 17);
            }

            // scroll arrows
            if (current.menuType == 5) {
                int frameMod = AppState.frames % 4;
                // Type 5 shows the up arrow once the view starts below the slot's first line. It
                // shows the down arrow while the last drawn line comes before the slot's final
                // line, or before the last item for key '0'.
                if (current.firstVisible > current.selectedOffset) {
                    AppState.drawSmallIcon(g, 143, current.top - frameMod, 2);
                }
                if (current.selectedKey - 48 > 0) {
                    int nk = current.selectedKey - 49;
                    if (AppState.world.levelItems[nk].size() > 0) {
                        int lastIdx = ((Integer)AppState.world.levelItems[nk].elementAt(AppState.world.levelItems[nk].size() - 1)).intValue();
                        if (current.lastVisible < (lastIdx - current.removedCount - 1)) {
                            AppState.drawSmallIcon(g, 143, current.bottom - 12 + frameMod, 3);
                        }
                    }
                } else if (current.lastVisible < current.items.size() - 1) {
                    AppState.drawSmallIcon(g, 143, current.bottom - 12 + frameMod, 3);
                }
            }
            else if (current.totalHeight > current.bottom - current.top &&
                     current.menuType != 6) {
                int frameMod = AppState.frames % 4;
                if (current.firstVisible > current.fixedCount) {
                    AppState.drawSmallIcon(g, 143, current.top - frameMod, 2);
                }
                if (current.lastVisible < current.items.size() - 1) {
                    AppState.drawSmallIcon(g, 143, current.bottom - 12 + frameMod, 3);
                }
            }

            // bounding frame
            if (current.borderStyle > 0) {
                int extra = 0;
                if (current.footer != null) extra = AppState.fontHeight;
                // The frame reaches 5 pixels beyond the menu and also covers the footer bar when
                // there is one.
                AppState.drawFrame(g, current.left - 5, current.top - 5, current.left + current.width + 5, current.bottom + 5 + extra);
            }

            // command bar
            if (current.softKeyLabels != null) {
                AppState.drawCommandBar(g, current.softKeyLabels[1], current.softKeyLabels[3], current.borderStyle == 2);
            }

            // continue with the submenu
            if (current.subMenu == null) break;
            // The submenu is drawn after its parent in the same call, so it appears on top.
            current = current.subMenu;
        }
    }

    /** Handles a key press; always returns -1000. */
    public final int indexFor(int keyCode) {
        // Action codes from mapKey: 1 up, 6 down, 2 page up, 5 page down, 8 fire.
        int action = AppState.mapKey(keyCode);
        // While a submenu is open, this menu takes no keys of its own. -7 only closes the submenu.
        if (this.subMenu != null) {
            if (keyCode == -7) { // closes the submenu
                this.subMenu = null;
            }
            else if (keyCode == -6 || action == 8) { // fire/select in submenu
                // The command is prefix, then the parent's selected text for type 3, then the
                // submenu's selected text. After it is sent, both menus close.
                String cmd = this.prefix;
                if (this.menuType == 3) {
                    MenuItem mi = (MenuItem)this.items.elementAt(this.cursor + this.fixedCount);
                    cmd = cmd + mi.text;
                }
                MenuItem smi = (MenuItem)this.subMenu.items.elementAt(this.subMenu.cursor + this.subMenu.fixedCount);
                cmd = cmd + smi.text;
                AppState.sendCommand(cmd);
                this.subMenu = null;
                AppState.world.menuStack.removeElement(this);
            }
            else {
                moveCursor(this.subMenu, action);
            }
            return -1000;
        }

        if (this.menuType == 3 || this.menuType == 31) { // chooser menus
            if (keyCode == -7) {
                // Back (-7) is ignored in linkOnly menus whose shortcut is 'a' or lower.
                if (!this.linkOnly || (this.linkOnly && this.shortcut > 'a')) {
                    popMenuEntry(this, this.shortcut);
                    AppState.world.menuStack.removeElement(this);
                }
            }
            else if (keyCode >= 49 && keyCode <= 57) {
                // Digit keys 1-9 pick items 0-8 directly. For example, '3' (51) selects index 2.
                selectItem(keyCode - 49);
            }
            else if (keyCode == -6 || action == 8) { // fire
                selectItem(this.cursor);
            }
            else {
                moveCursor(this, action);
            }
            return -1000;
        }

        if (this.menuType == 5) {
            // Type 5 has two modes. When AppState.world.enabled is set, keys move the shared
            // cursor; otherwise they scroll the per-key level cursors.
            int slot = this.selectedKey - 48;
            if (AppState.world.enabled) {
                // Up moves both the cursor and scrollIndex back, but never above fixedPos, the
                // first entry still held after trimming.
                if (action == 1) { // up
                    if (AppState.world.scrollIndex > 0) AppState.world.scrollIndex--;
                    if (AppState.world.cursorPos[slot] > 0) AppState.world.cursorPos[slot]--;
                    if (AppState.world.cursorPos[slot] < AppState.world.fixedPos[slot]) {
                        AppState.world.cursorPos[slot] = AppState.world.fixedPos[slot];
                    }
                }
                else if (action == 6) { // down
                    // maxScroll is the smaller of pageSize - 1 and the slot's last index. With
                    // pageSize 7 and 20 entries it is 6, so the row moves down the page until it
                    // reaches the bottom.
                    int maxScroll = this.pageSize - 1;
                    if (maxScroll > AppState.world.maxCounts[slot] - 1) maxScroll = AppState.world.maxCounts[slot] - 1;
                    if (AppState.world.cursorPos[slot] < AppState.world.maxCounts[slot] - 1) {
                        AppState.world.cursorPos[slot]++;
                        if (AppState.world.scrollIndex < maxScroll) AppState.world.scrollIndex++;
                    }
                }
                else if (action == 8 || keyCode == -6) { // fire
                    // Fire queues the TextLookup text for the selected key, if there is one.
                    String msg = TextLookup.lookup(this.selectedKey);
                    if (msg != null) AppState.messages.addElement(msg);
                }
                else if (action == 2) { // up page
                    // With cursor 20, scrollIndex 3 and pageSize 7, rel is 17 and the cursor moves
                    // to 10. The move is skipped if the result would be negative.
                    int rel = AppState.world.cursorPos[slot] - AppState.world.scrollIndex;
                    if (rel - this.pageSize >= 0) {
                        AppState.world.cursorPos[slot] = rel - this.pageSize;
                        AppState.world.scrollIndex = 0;
                    }
                }
                else if (action == 5) { // down page
                    int rel = AppState.world.cursorPos[slot] - AppState.world.scrollIndex;
                    // Page down moves only if the cursor stays within the slot's count.
                    // scrollIndex resets to 0 and paint corrects it.
                    if (rel + this.pageSize <= AppState.world.maxCounts[slot] - 1) {
                        AppState.world.cursorPos[slot] = rel + this.pageSize;
                        AppState.world.scrollIndex = 0;
                    }
                }
            }
            else {
                if (action == 1) {
                    // Disabled-mode up scrolls only while the content is taller than the area.
                    if (this.totalHeight > this.bottom - this.top && AppState.world.levelCursor[slot] > 0) {
                        AppState.world.levelCursor[slot]--;
                    }
                }
                else if (action == 6) {
                    // Down advances only while the last drawn line comes before the key's last
                    // line, or before the last item for key '0'.
                    if (slot > 0) {
                        if (AppState.world.levelItems[this.selectedKey - 49].size() > 0) {
                            int lastIdx = ((Integer)AppState.world.levelItems[this.selectedKey - 49].elementAt(AppState.world.levelItems[this.selectedKey - 49].size() - 1)).intValue();
                            if (this.lastVisible < lastIdx - this.removedCount - 1) {
                                AppState.world.levelCursor[slot]++;
                            }
                        }
                    } else if (this.lastVisible < this.items.size() - 1) {
                        AppState.world.levelCursor[slot]++;
                    }
                }
                else if (action == 2) { // up page
                    // Steps back one page of font-height lines, down to 0. For example,
                    // contentHeight 112 with fontHeight 14 moves 8 lines.
                    AppState.world.levelCursor[slot] -= this.contentHeight / AppState.fontHeight;
                    if (AppState.world.levelCursor[slot] < 0) AppState.world.levelCursor[slot] = 0;
                }
                else if (action == 5) { // down page
                    if (this.selectedKey > 48) {
                        int len = AppState.world.levelItems[this.selectedKey - 49].size();
                        // An empty list for this key ends the handling early.
                        if (len == 0) return -1000;
                        if (this.lastVisible < ((Integer)AppState.world.levelItems[this.selectedKey - 49].elementAt(AppState.world.levelItems[this.selectedKey - 49].size() - 1)).intValue() - this.removedCount - 1) {
                            AppState.world.levelCursor[slot] += this.contentHeight / AppState.fontHeight;
                            // Keeps the last page full. With 30 lines and 8 per page, a cursor of
                            // 25 is set to 23.
                            if (AppState.world.levelCursor[slot] > len - this.contentHeight / AppState.fontHeight) {
                                AppState.world.levelCursor[slot] = len - this.contentHeight / AppState.fontHeight + 1;
                            }
                        }
                    }
                    else if (this.lastVisible < this.items.size() - 1) {
                        // Key '0' jumps to the line after the last drawn one, clamped like the
                        // branch above.
                        AppState.world.levelCursor[slot] = this.lastVisible + 1;
                        if (AppState.world.levelCursor[slot] > this.items.size() - this.contentHeight / AppState.fontHeight) {
                            AppState.world.levelCursor[slot] = this.items.size() - this.contentHeight / AppState.fontHeight + 1;
                        }
                    }
                }

                // Close and '5' are checked after the navigation branches and only in disabled
                // mode. Closing also resets menuDepth.
                if (keyCode == -7 || keyCode == '#') {
                    AppState.world.menuStack.removeElement(this);
                    AppState.world.menuDepth = 0;
                    return -1000;
                }
                if (keyCode == '5') {
                    if (!AppState.world.enabled) AppState.world.enabled = true;
                    return -1000;
                }
                return -1000;
            }
            // In enabled mode only the navigation and fire branches above run.
            return -1000;
        }

        if (action == 1) {
            // Other types scroll one line at a time and only while the content overflows the area.
            if (this.totalHeight > this.bottom - this.top && this.firstVisible > 0) {
                this.firstVisible--;
            }
        }
        else if (action == 6) {
            if (this.totalHeight > this.bottom - this.top && this.lastVisible < this.items.size() - 1) {
                this.firstVisible++;
            }
        }
        else if (action == 2) { // up page
            if (this.firstVisible > 0) {
                this.lastVisible = this.firstVisible - 1;
                int acc = 0;
                // Walks backward from the line above the view, adding heights until one more page
                // is filled. The new first line is one below the line that overflowed.
                do {
                    if (this.lastVisible < 0) return -1000;
                    acc += ((MenuItem)this.items.elementAt(this.lastVisible)).lineHeight;
                    if (acc > this.bottom - this.top) {
                        this.firstVisible = this.lastVisible + 1;
                        return -1000;
                    }
                    this.lastVisible--;
                } while (this.lastVisible >= 0);
                // Reached item 0 without filling a page, so the view starts at the top.
                this.firstVisible = 0;
            }
            else if (this.leftCommand != null) {
                AppState.sendCommand(this.leftCommand);
                this.leftCommand = null;
                AppState.world.menuStack.removeElement(this);
                AppState.world.menuOpen = false;
            }
        }
        else if (action == 5) { // down page
            if (this.lastVisible < this.items.size() - 1) {
                // With 50 items and 140 / 14 = 10 lines per page, a firstVisible of 45 is clamped
                // to 41.
                this.firstVisible = this.lastVisible + 1;
                if (this.firstVisible > this.items.size() - this.contentHeight / AppState.fontHeight) {
                    this.firstVisible = this.items.size() - this.contentHeight / AppState.fontHeight + 1;
                }
            }
            else if (this.rightCommand != null) {
                AppState.sendCommand(this.rightCommand);
                this.rightCommand = null;
                AppState.world.menuStack.removeElement(this);
                AppState.world.menuOpen = false;
            }
        }
        else if (this.softKeyLabels == null && this.menuType == 2) {
            if (this.shortcut > 0) {
                popMenuEntry(this, this.shortcut);
            }
            AppState.world.menuStack.removeElement(this);
            AppState.world.menuOpen = false;
        }
        else if (this.menuType == 5 && (action == 8 || keyCode == -6 || keyCode == -7)) {
            AppState.world.menuStack.removeElement(this);
            AppState.world.menuDepth = 0;
        }
        else if (this.softKeyLabels != null) {
            // The left soft key opens a submenu of subItemKeys when they exist; otherwise it runs
            // prefix + entry 0. The right soft key runs prefix + entry 2.
            if (this.softKeyLabels[1] != null && keyCode == -6) {
                if (this.subItemKeys != null) {
                    String spec = buildMenuSpec();
                    this.subMenu = AppState.world.openMenu(spec, false);
                } else {
                    runCommand(this.prefix + this.softKeyLabels[0]);
                }
            }
            else if (this.softKeyLabels[3] != null && keyCode == -7) {
                runCommand(this.prefix + this.softKeyLabels[2]);
            }
        }
        return -1000;
    }

    /**
     * Moves the cursor of menu, which may be this menu or its submenu. The cursor wraps at both
     * ends, and pages move by maxScrollStep. Afterwards firstVisible is shifted so the cursor row
     * falls inside the last drawn range. The page commands it sends come from this menu's fields.
     */
    private void moveCursor(MenuScreen menu, int action) {
        // Number of lines drawn last time. It raises maxScrollStep whenever more lines fit.
        int span = menu.lastVisible - menu.firstVisible + 1;
        if (menu.maxScrollStep < span) menu.maxScrollStep = span;

        if (action == 1) { // up
            if (menu.cursor > 0) {
                menu.cursor--;
            } else {
                // Wraps to the last selectable item. With 12 items and 2 fixed, the cursor becomes
                // 9.
                menu.cursor = menu.items.size() - menu.fixedCount - 1;
            }
        }
        else if (action == 6) { // down
            if (menu.cursor < menu.items.size() - menu.fixedCount - 1) {
                menu.cursor++;
            } else {
                menu.cursor = 0;
            }
        }
        else if (action == 2) { // up page
            // Paging up is allowed only while the view is scrolled past the fixed lines.
            // firstVisible and cursor are then clamped back into range.
            if (menu.firstVisible > menu.fixedCount) {
                menu.firstVisible -= menu.maxScrollStep;
                menu.lastVisible -= menu.maxScrollStep;
                menu.cursor -= menu.maxScrollStep;
                if (menu.firstVisible < menu.fixedCount) menu.firstVisible = menu.fixedCount;
                if (menu.cursor < 0) menu.cursor = 0;
            }
            else if (this.leftCommand != null) {
                AppState.sendCommand(this.leftCommand);
                this.leftCommand = null;
                AppState.world.menuStack.removeElement(this);
            }
        }
        else if (action == 5) { // down page
            if (menu.lastVisible < menu.items.size() - 1) {
                menu.firstVisible += menu.maxScrollStep;
                menu.lastVisible += menu.maxScrollStep;
                menu.cursor += menu.maxScrollStep;
                // Clamps firstVisible to the last item and the cursor to the last selectable
                // index.
                int overflow = (menu.items.size() - 1) - menu.firstVisible;
                if (overflow < 0) menu.firstVisible += overflow;
                overflow = (menu.items.size() - 1 - menu.fixedCount) - menu.cursor;
                if (overflow < 0) menu.cursor += overflow;
            }
            else if (this.rightCommand != null) {
                AppState.sendCommand(this.rightCommand);
                this.leftCommand = null;
                AppState.world.menuStack.removeElement(this);
            }
        }

        // Scrolls the view up until it starts at or above the cursor row. The loop below moves it
        // down by the distance the cursor row lies past lastVisible; for example, lastVisible 10
        // and cursor row 13 shift it by 3.
        while (menu.firstVisible > menu.cursor + menu.fixedCount) {
            menu.firstVisible--;
        }
        for (int step = 0; menu.lastVisible + step < menu.cursor + menu.fixedCount; step++) {
            menu.firstVisible++;
        }
    }

    private void selectItem(int idx) {
        // Out-of-range indexes, such as digit keys beyond the list, are ignored.
        if (idx < 0 || idx + this.fixedCount >= this.items.size()) return;

        this.cursor = idx;
        MenuItem mi = (MenuItem)this.items.elementAt(this.cursor + this.fixedCount);

        // A marker after the first character splits the line: the text before it is the label part
        // and the characters after it are mode codes.
        int splitPos = mi.line.indexOf('\u0018'); // special marker
        if (splitPos > 0) {
            if (this.subItemKeys == null) {
                // Code 's' queues a "<r>select" message built from the character after it, the
                // prefix and the item text.
                if (mi.line.charAt(splitPos + 1) == 's') {
                    String sel = "<r>select" + mi.line.charAt(splitPos + 2) + " ";
                    if (this.prefix != null) sel = sel + this.prefix;
                    AppState.messages.addElement(sel + mi.text);
                } else {
                    StringBuffer sb = new StringBuffer("<menu");
                    // Shortcuts from 'a' upward tag the new spec with "(g:" and the next letter,
                    // the same tag popMenuEntry compares with shortcut.
                    if (this.shortcut >= 'a') {
                        sb.append("(g:").append((char)(this.shortcut + 1)).append(")");
                    }
                    sb.append(">");
                    // The title runs from after the first '.' to the marker. With no '.', indexOf
                    // gives -1 and the title starts at 0.
                    int start = mi.line.indexOf(".");
                    sb.append(mi.line.substring(start + 1, splitPos));

                    // Mode codes run from after the marker to the next ';', or to the end of the
                    // line.
                    int end = mi.line.indexOf(";", splitPos + 1);
                    if (end < 0) end = mi.line.length();

                    for (int i = splitPos + 1; i < end; i++) {
                        char mode = mi.line.charAt(i);
                        // Each code from 'a' to 'r' adds an entry labelled prefix, text and code,
                        // followed by its alias template. A missing alias closes the menu without
                        // sending anything.
                        if (mode >= 'a' && mode <= 'r') {
                            String tpl = (String)AppState.aliases.get("" + mode);
                            if (tpl == null) {
                                AppState.world.menuStack.removeElement(this);
                                return;
                            }
                            sb.append("|[");
                            if (this.prefix != null) sb.append(this.prefix);
                            sb.append(mi.text).append(" ").append(mode).append("]");
                            sb.append(tpl);
                        }
                    }

                    // Tokens after the ';' are read through AppState.instance. Each gives a label
                    // from its second character up to ']', and the rest of the token is appended.
                    AppState.instance.setTokens(mi.line, end + 1, ";[");
                    String tok;
                    while ((tok = AppState.instance.nextToken()) != null) {
                        int rb = tok.indexOf("]");
                        sb.append("|[");
                        if (this.prefix != null) sb.append(this.prefix);
                        sb.append(mi.text).append(" ").append(tok.substring(1, rb)).append("]");
                        sb.append(tok.substring(rb + 1));
                    }
                    AppState.messages.addElement(sb.toString());
                }
                AppState.world.menuStack.removeElement(this);
            }
            else {
                // With subItemKeys, the marker's codes open a submenu instead. 'z' lists every
                // key; other characters pick single keys as base-36 digits, so 'c' gives 12.
                StringBuffer sb = new StringBuffer("<menu(s)(nonum)>");
                char c = mi.line.charAt(splitPos + 1);
                if (c == 'z') {
                    for (int i = 0; i < this.subItemKeys.length; i++) {
                        sb.append('|');
                        sb.append(this.subItemKeys[i]);
                    }
                } else {
                    for (int i = splitPos + 1; i < mi.line.length(); i++) {
                        char ch = mi.line.charAt(i);
                        char idxOfKey;
                        if (ch >= 'a') {
                            idxOfKey = (char)(10 + (ch - 'a'));
                        } else {
                            idxOfKey = (char)(ch - '0');
                        }
                        // Characters below '0' wrap to large char values and fail the < 36 test,
                        // so they are skipped.
                        if (idxOfKey >= 0 && idxOfKey < 36) {
                            sb.append('|');
                            sb.append(this.subItemKeys[idxOfKey]);
                        }
                    }
                }
                // The new submenu takes over key handling. This menu stays on the stack.
                this.subMenu = AppState.world.openMenu(sb.toString(), false);
                return;
            }
        } else {
            // plain item
            if (this.linkOnly) {
                // In linkOnly menus, text starting with '1' holds an address. Without '#', only
                // the part after the last '/' is kept as serverHost. Other first characters, apart
                // from the marker below, do nothing and leave the menu open.
                if (mi.text.charAt(0) == '1') {
                    String url = mi.text.substring(1);
                    if (url.indexOf("#") < 0) {
                        int slash = url.lastIndexOf('/');
                        AppState.serverHost = url.substring(slash + 1);
                    } else {
                        AppState.serverHost = url;
                    }
                    AppState.clientTag = this.prefix;
                    AppState.loginTimer = 133;
                    AppState.resetConnection();
                    AppState.world.menuStack.removeElement(this);
                } else if (mi.text.charAt(0) == '\u001c') {
                    AppState.sendCommand(mi.text);
                    AppState.world.menuStack.removeElement(this);
                }
                return;
            } else {
                // Empty commands are not sent, but the menu still closes. A command whose first
                // character is printable (32 or above) also sets loadProgress to 1.
                String cmd = this.prefix + mi.text;
                if (cmd.length() > 0) {
                    AppState.sendCommand(cmd);
                    if (cmd.charAt(0) >= 32) {
                        AppState.loadProgress = 1;
                    }
                }
                AppState.world.menuStack.removeElement(this);
            }
        }
    }

    /** Builds a menu spec listing all sub item keys. */
    private String buildMenuSpec() {
        // Same layout as the 'z' case in selectItem: one '|'-separated line per key.
        StringBuffer sb = new StringBuffer("<menu(s)(nonum)>");
        for (int i = 0; i < this.subItemKeys.length; i++) {
            sb.append('|');
            sb.append(this.subItemKeys[i]);
        }
        return sb.toString();
    }

    private void runCommand(String cmd) {
        // The ESC string unwinds saved menus instead of being sent. Types 2 and 4 also clear
        // menuOpen, and every path removes the menu.
        if (cmd.equals("\u001b")) { // ESC
            popMenuEntry(this, this.shortcut);
        }
        else if (cmd.length() > 0) {
            AppState.sendCommand(cmd);
        }
        if (this.menuType == 2 || this.menuType == 4) {
            AppState.world.menuOpen = false;
        }
        AppState.world.menuStack.removeElement(this);
    }

    // Pops saved menus whose "(g:" level is at or above the shortcut and shows the next one;
    // sends "?" when none is left.
    public static void popMenuEntry(MenuScreen menu, char shortcut) {
        String top;
        int pos;
        do {
            top = null;
            // An empty stack ends the loop with top null.
            if (!AppState.stateStack.empty()) {
                top = (String)AppState.stateStack.pop();
            } else {
                break;
            }
            pos = top.indexOf("(g:");
        } while (pos >= 0 && top.charAt(pos + 3) >= shortcut);

        // The entry found is queued for display and pushed back, so it stays on the stack. For
        // example, with shortcut 'c' an entry tagged "(g:d" is dropped and one tagged "(g:b" is
        // kept.
        if (top != null) {
            AppState.messages.addElement(top);
            AppState.stateStack.push(top);
            // For shortcuts 'c', 'e' and so on up to 'w', which lie an even distance after 'a',
            // "?" is also sent, with the prefix when the menu is not linkOnly.
            if (shortcut > 'a' && shortcut < 'y' && ((shortcut - 'a') % 2) == 0) {
                if (menu == null) {
                    AppState.sendCommand("?");
                    return;
                }
                if (!menu.linkOnly) {
                    AppState.sendCommand(menu.prefix + "?");
                    return;
                }
            }
        } else {
            // When nothing is left, "?" is sent and AppState.ready is cleared.
            if (menu != null) AppState.sendCommand(menu.prefix + "?");
            else AppState.sendCommand("?");
            AppState.ready = false;
        }
    }

    /**
     * Ignores its argument and returns 0.
     */
    public final byte codeFor(Vector v) { return 0; }

    /** wrap and append items; returns total height added */
    public final int appendItems(String text, char baseCode, int wrapWidth, char colorKey) {
        // Each pass creates one line; wrapLine returns the position where the next line starts.
        // Text is added as wrapped lines until it is used up.
        int pos = 0;
        int added = 0;
        boolean first = false;

        while (pos < text.length()) {
            MenuItem mi = new MenuItem();
            mi.defaultColorCode = colorKey;
            pos = mi.wrapLine(text, pos, wrapWidth, baseCode);
            // The code left in MenuItem.colorCode by one wrapLine is passed into the next one.
            baseCode = MenuItem.colorCode;

            added += mi.lineHeight;
            this.totalHeight += mi.lineHeight;

            // While recording type 5, each line stores the current per-key count (selectionEnd)
            // and the overall count (selectionStart). paint compares these with cursorPos.
            if (AppState.world.maxCounts != null &&
                AppState.world.recording &&
                colorKey > '0' && this.menuType == 5) {
                mi.selectionEnd = AppState.world.maxCounts[colorKey - 48];
                mi.selectionStart = AppState.world.maxCounts[0];
            }

            this.items.addElement(mi);
            this.totalAdded++;

            // levelItems gets every line's serial. itemIndexes gets only the first line of this
            // call, for the key's slot and slot 0, so each of its entries marks where one appended
            // text begins.
            if (colorKey > '0' && this.menuType == 5) {
                AppState.world.levelItems[colorKey - 49].addElement(new Integer(this.totalAdded));
                if (!first && AppState.world.recording) {
                    first = true;
                    AppState.world.itemIndexes[colorKey - 48].addElement(new Integer(this.totalAdded));
                    AppState.world.itemIndexes[0].addElement(new Integer(this.totalAdded));
                }
            }
        }

        // Maps "key count" and "0 count" to lastKeyA tab lastKeyB, both defaulting to "a". The
        // counts advance only for keys above '0'.
        if (AppState.world.maxCounts != null &&
            AppState.world.recording &&
            this.menuType == 5) {
            if (AppState.world.lastKeyA == null) AppState.world.lastKeyA = "a";
            if (AppState.world.lastKeyB == null) AppState.world.lastKeyB = "a";
            String keyStr = colorKey + " " + AppState.world.maxCounts[colorKey - 48];
            String value = AppState.world.lastKeyA + "\t" + AppState.world.lastKeyB;
            AppState.world.countMap.put(keyStr, value);

            keyStr = "0 " + AppState.world.maxCounts[0];
            AppState.world.countMap.put(keyStr, AppState.world.lastKeyA + "\t" + AppState.world.lastKeyB);

            if (colorKey > '0' && this.menuType == 5) {
                AppState.world.maxCounts[colorKey - 48]++;
                AppState.world.maxCounts[0]++;
            }
        }

        if (this.menuType == 5) {
            // Type 5 keeps at most 200 items and drops the oldest ones first.
            while (this.items.size() > 200) {
                MenuItem oldest = (MenuItem)this.items.elementAt(0);
                // When a dropped line was recorded, fixedPos for its slot and slot 0 moves past
                // it. Any cursor still pointing at or before it is pushed forward too.
                if (oldest.selectionEnd > 0 &&
                    oldest.defaultColorCode > '0' &&
                    this.menuType == 5) {
                    AppState.world.fixedPos[oldest.defaultColorCode - 48] = oldest.selectionEnd + 1;
                    if (AppState.world.cursorPos[oldest.defaultColorCode - 48] < oldest.selectionEnd + 1) {
                        AppState.world.cursorPos[oldest.defaultColorCode - 48] = oldest.selectionEnd + 1;
                    }
                    AppState.world.fixedPos[0] = oldest.selectionStart + 1;
                    if (AppState.world.cursorPos[0] < oldest.selectionStart + 1) {
                        AppState.world.cursorPos[0] = oldest.selectionStart + 1;
                    }
                }

                // Drops the head of the key's levelItems list, provided the list's last serial is
                // not below removedCount.
                if (AppState.world.levelItems != null &&
                    oldest.defaultColorCode > '0' &&
                    AppState.world.levelItems[oldest.defaultColorCode - 49].size() > 0 &&
                    ((Integer)AppState.world.levelItems[oldest.defaultColorCode - 49].elementAt(
                            AppState.world.levelItems[oldest.defaultColorCode - 49].size() - 1)).intValue() >= this.removedCount) {
                    AppState.world.levelItems[oldest.defaultColorCode - 49].removeElementAt(0);
                }

                // Clamps each fixedPos to the last counted entry of its slot.
                for (int i = 0; i < AppState.world.fixedPos.length; i++) {
                    if (AppState.world.fixedPos[i] >= AppState.world.maxCounts[i]) {
                        AppState.world.fixedPos[i] = AppState.world.maxCounts[i] - 1;
                    }
                }

                this.items.removeElementAt(0);
                // Counting the removal keeps the serial-to-index conversion correct for the
                // remaining items.
                this.removedCount++;
            }
        }

        return added;
    }

    /**
     * Makes the same CalraRel.classLoaded call as the static initializer.
     */
    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("cy");
    }

    public static void staticSuperCleaningRoutine() {}

}
