/*
 * Scrollable text menus and chat logs for a MIDP Canvas. Each MenuScreen2 holds wrapped
 * ColoredText rows and paints them into a clipped viewport, with an optional title, footer, frame
 * and command bar. It also turns key presses into scrolling, selection or outgoing messages.
 * appendText adds rows; for chat screens (menuType 5) it also records per-group line positions in
 * shared GameCanvas3.world arrays and trims the log, which paint then reads to choose the first
 * visible row. symbolAt routes each key to an open subMenu first, otherwise to chat browsing,
 * paging, soft-key commands or item activation, and a finished screen is closed by removing it
 * from world.screens. returnToPrevious unwinds GameCanvas3.screenStack using the "(g:" level tags
 * that activateItem writes.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import calrarel.CalraRel;

/**
 * One menu or log screen whose public fields configure layout and behaviour for paint and
 * symbolAt; subMenu chains an overlay screen that is painted after it and receives keys first.
 */
public final class MenuScreen2
    implements SymbolRenderer
{

    /**
     * Starts with no rows, an empty prefix so prefixed messages gain nothing, group '0' meaning
     * every chat group, and a width 20 pixels narrower than the screen; left, topY and bottomY
     * stay 0 until assigned.
     */
    public MenuScreen2(int aMenuType)
    {
        prefix = "";
        menuType = aMenuType;
        width = GameCanvas3.screenWidth - 20;
        items = new Vector();
        group = '0';
    }
    
    // Draws this screen, then each open sub-menu on top of it.
    public final void paint(Graphics graphics)
    {
        Object screen;
        screen = this;
        // visibleRows assumes rows fontHeight + 2 pixels tall, e.g. a 100-pixel viewport with
        // fontHeight 14 gives 6 rows; chat browsing pages by this count.
        do
        {
            ((MenuScreen2) (screen)).visibleRows = (((MenuScreen2) (screen)).bottomY - ((MenuScreen2) (screen)).topY) / (GameCanvas3.fontHeight + 2);
            boolean highlighted = false;
            int i1;
            int frameBottom;
            int arrowOffset;
            int arrowShift;
            // The title is titleChar followed by fixed text, anchored HCENTER|BOTTOM (33) just
            // above topY inside a clip of the top 30 pixels, so topY must leave room for it; both
            // arrows shift inward by frameCount % 4 pixels each frame.
            if(((MenuScreen2) (screen)).showTitle)
            {
                graphics.setClip(0, 0, ((MenuScreen2) (screen)).width, 30);
                graphics.setColor(0xffffff);
                graphics.drawString((new StringBuffer()).append("").append(((MenuScreen2) (screen)).titleChar).append("\u952E").append("\u83DC\u5355").toString(), GameCanvas3.screenWidth >> 1, ((MenuScreen2) (screen)).topY - 5, 33);
                GameCanvas3.drawArrow(graphics, ((MenuScreen2) (screen)).left + GameCanvas3.frameCount % 4, ((MenuScreen2) (screen)).topY - 20, 1);
                GameCanvas3.drawArrow(graphics, (((MenuScreen2) (screen)).left + ((MenuScreen2) (screen)).width - GameCanvas3.frameCount % 4) - 15, ((MenuScreen2) (screen)).topY - 20, 0);
            }
            // Chat screens derive scrollIndex (first scrolling row) and markIndex (oldest
            // reachable row) from the world arrays on every paint, so their key handlers only
            // change cursorOffset, selectedLine and scrollOffset.
            if(((MenuScreen2) (screen)).menuType == 5)
                if(GameCanvas3.world.browseMode)
                {
                    // In browse mode the view is positioned by message: messageStarts[g] holds the
                    // counter of each message's first row, and the message selectedLine -
                    // cursorOffset is placed at the top of the view.
                    if(GameCanvas3.world.messageStarts[((MenuScreen2) (screen)).group - 48].size() > 0)
                    {
                        // cursorOffset, the selected message's distance from the top, is kept
                        // non-negative and no larger than selectedLine, and grows by one when
                        // selectedLine - cursorOffset would pass the recorded starts.
                        if(GameCanvas3.world.cursorOffset < 0)
                            GameCanvas3.world.cursorOffset = 0;
                        else
                        if(GameCanvas3.world.selectedLine[((MenuScreen2) (screen)).group - 48] < GameCanvas3.world.cursorOffset)
                            GameCanvas3.world.cursorOffset = GameCanvas3.world.selectedLine[((MenuScreen2) (screen)).group - 48];
                        if(GameCanvas3.world.selectedLine[((MenuScreen2) (screen)).group - 48] - GameCanvas3.world.cursorOffset >= GameCanvas3.world.messageStarts[((MenuScreen2) (screen)).group - 48].size())
                            GameCanvas3.world.cursorOffset++;
                        ((MenuScreen2) (screen)).scrollIndex = ((Integer)GameCanvas3.world.messageStarts[((MenuScreen2) (screen)).group - 48].elementAt(GameCanvas3.world.selectedLine[((MenuScreen2) (screen)).group - 48] - GameCanvas3.world.cursorOffset)).intValue() - ((MenuScreen2) (screen)).removedCount - 1;
                        // A stored counter becomes an items index by subtracting removedCount and
                        // 1, because counters are 1-based and include trimmed rows: counter 205
                        // after 5 removals is index 199. firstLine is clamped to the last recorded
                        // start first so elementAt stays in range.
                        if(GameCanvas3.world.firstLine[((MenuScreen2) (screen)).group - 48] >= GameCanvas3.world.messageStarts[((MenuScreen2) (screen)).group - 48].size())
                            GameCanvas3.world.firstLine[((MenuScreen2) (screen)).group - 48] = GameCanvas3.world.messageStarts[((MenuScreen2) (screen)).group - 48].size() - 1;
                        ((MenuScreen2) (screen)).markIndex = ((Integer)GameCanvas3.world.messageStarts[((MenuScreen2) (screen)).group - 48].elementAt(GameCanvas3.world.firstLine[((MenuScreen2) (screen)).group - 48])).intValue() - ((MenuScreen2) (screen)).removedCount - 1;
                    } else
                    {
                        ((MenuScreen2) (screen)).scrollIndex = 0;
                        ((MenuScreen2) (screen)).markIndex = 0;
                    }
                } else
                if(((MenuScreen2) (screen)).group > '0')
                {
                    // Outside browse mode a group view scrolls by row: scrollOffset[g] indexes
                    // groupLines[g - 1], that group's row counters, and markIndex is the group's
                    // oldest row; the all-groups view uses scrollOffset[0] directly as an items
                    // index.
                    if(GameCanvas3.world.groupLines[((MenuScreen2) (screen)).group - 49].size() > 0)
                    {
                        ((MenuScreen2) (screen)).scrollIndex = ((Integer)GameCanvas3.world.groupLines[((MenuScreen2) (screen)).group - 49].elementAt(GameCanvas3.world.scrollOffset[((MenuScreen2) (screen)).group - 48])).intValue() - ((MenuScreen2) (screen)).removedCount - 1;
                        ((MenuScreen2) (screen)).markIndex = ((Integer)GameCanvas3.world.groupLines[((MenuScreen2) (screen)).group - 49].elementAt(0)).intValue() - ((MenuScreen2) (screen)).removedCount - 1;
                    } else
                    {
                        ((MenuScreen2) (screen)).scrollIndex = 0;
                        ((MenuScreen2) (screen)).markIndex = 0;
                    }
                } else
                {
                    ((MenuScreen2) (screen)).scrollIndex = GameCanvas3.world.scrollOffset[((MenuScreen2) (screen)).group - 48];
                    ((MenuScreen2) (screen)).markIndex = 0;
                }
            // bgColor -1 paints the shared background, -3 a tiled strip over the viewport and a
            // positive value a solid fill; 0 and other negative values draw nothing, leaving
            // whatever is underneath.
            if(((MenuScreen2) (screen)).bgColor == -1)
                GameCanvas3.drawBackground(graphics);
            else
            if(((MenuScreen2) (screen)).bgColor == -3)
                GameCanvas3.drawTiledColumn(graphics, ((MenuScreen2) (screen)).left, ((MenuScreen2) (screen)).topY, ((MenuScreen2) (screen)).width, ((MenuScreen2) (screen)).bottomY - ((MenuScreen2) (screen)).topY);
            else
            if(((MenuScreen2) (screen)).bgColor > 0)
            {
                graphics.setClip(((MenuScreen2) (screen)).left, ((MenuScreen2) (screen)).topY, ((MenuScreen2) (screen)).width, ((MenuScreen2) (screen)).bottomY - ((MenuScreen2) (screen)).topY);
                graphics.setColor(((MenuScreen2) (screen)).bgColor);
                graphics.fillRect(((MenuScreen2) (screen)).left, ((MenuScreen2) (screen)).topY, ((MenuScreen2) (screen)).width, ((MenuScreen2) (screen)).bottomY - ((MenuScreen2) (screen)).topY);
            }
            ((MenuScreen2) (screen)).usedHeight = 0;
            // The first fixedCount items are header rows, always drawn from topY in colour
            // 0xffffff whatever the scroll position, with no height check; their heights count
            // toward usedHeight before any scrolling row.
            for(i1 = 0; i1 < ((MenuScreen2) (screen)).fixedCount;)
            {
                Object line = (ColoredText)((MenuScreen2) (screen)).items.elementAt(i1);
                graphics.setClip(((MenuScreen2) (screen)).left, ((MenuScreen2) (screen)).topY, ((MenuScreen2) (screen)).width, ((MenuScreen2) (screen)).bottomY - ((MenuScreen2) (screen)).topY);
                ((ColoredText) (line)).drawText(graphics, 0xffffff, ((MenuScreen2) (screen)).left, ((MenuScreen2) (screen)).topY + ((MenuScreen2) (screen)).usedHeight, ((MenuScreen2) (screen)).left, GameCanvas3.screenWidth - ((MenuScreen2) (screen)).left, false);
                ((MenuScreen2) (screen)).usedHeight += ((ColoredText) (line)).lineHeight;
                i1++;
            }

            // Scrolling rows start at scrollIndex but never inside the header, so a scrollIndex
            // below fixedCount behaves like fixedCount.
            if(i1 < ((MenuScreen2) (screen)).scrollIndex)
                i1 = ((MenuScreen2) (screen)).scrollIndex;
            ((MenuScreen2) (screen)).drawnCount = 0;
            // Rows are drawn while usedHeight is below the viewport height, and a row that would
            // cross bottomY ends the loop, so a partly visible row is never drawn.
            for(; ((MenuScreen2) (screen)).usedHeight < ((MenuScreen2) (screen)).bottomY - ((MenuScreen2) (screen)).topY && i1 < ((MenuScreen2) (screen)).items.size(); i1++)
            {
                ((MenuScreen2) (screen)).drawnCount++;
                ColoredText coloredtext1 = (ColoredText)((MenuScreen2) (screen)).items.elementAt(i1);
                if(((MenuScreen2) (screen)).topY + ((MenuScreen2) (screen)).usedHeight + coloredtext1.lineHeight > ((MenuScreen2) (screen)).bottomY)
                    break;
                graphics.setClip(((MenuScreen2) (screen)).left, ((MenuScreen2) (screen)).topY, ((MenuScreen2) (screen)).width, ((MenuScreen2) (screen)).bottomY - ((MenuScreen2) (screen)).topY);
                // Only list menus (types 3 and 31) get a filled selection bar; selectedIndex
                // counts from the first row after the header, hence the + fixedCount.
                if(i1 == ((MenuScreen2) (screen)).selectedIndex + ((MenuScreen2) (screen)).fixedCount && (((MenuScreen2) (screen)).menuType == 3 || ((MenuScreen2) (screen)).menuType == 31))
                {
                    graphics.setColor(3199231);
                    graphics.fillRect(((MenuScreen2) (screen)).left, ((MenuScreen2) (screen)).topY + ((MenuScreen2) (screen)).usedHeight, ((MenuScreen2) (screen)).width, coloredtext1.lineHeight);
                }
                // chat screens show only the lines of the selected group
                if((coloredtext1.defaultColorCode == ((MenuScreen2) (screen)).group || ((MenuScreen2) (screen)).group == '0') && ((MenuScreen2) (screen)).menuType == 5 || ((MenuScreen2) (screen)).menuType != 5)
                {
                    // In browse mode the row of the selected message is highlighted: a group view
                    // compares the row's per-group message number (lastIndex), the all-groups view
                    // its overall number (firstIndex); highlighted records whether the selection
                    // was on screen.
                    if(GameCanvas3.world.selectedLine != null && ((MenuScreen2) (screen)).menuType == 5 && (((MenuScreen2) (screen)).group > '0' && coloredtext1.lastIndex == GameCanvas3.world.selectedLine[coloredtext1.defaultColorCode - 48] || ((MenuScreen2) (screen)).group == '0' && coloredtext1.firstIndex == GameCanvas3.world.selectedLine[0]) && GameCanvas3.world.browseMode)
                    {
                        graphics.setColor(2196636);
                        graphics.fillRect(((MenuScreen2) (screen)).left, ((MenuScreen2) (screen)).topY + ((MenuScreen2) (screen)).usedHeight, GameCanvas3.screenWidth, coloredtext1.lineHeight);
                        highlighted = true;
                    }
                    // In browse mode, rows whose lastIndex is negative are skipped and take no
                    // height, like rows filtered out by group; either way the index still
                    // advances, so currentIndex covers them.
                    if(GameCanvas3.world.browseMode && coloredtext1.lastIndex >= 0 || !GameCanvas3.world.browseMode || ((MenuScreen2) (screen)).menuType != 5)
                    {
                        // The last flag is true only for the selected row of a type 3 or 8 menu
                        // whose lineWidth exceeds width, i.e. text that does not fit the menu.
                        coloredtext1.drawText(graphics, 0, ((MenuScreen2) (screen)).left, ((MenuScreen2) (screen)).topY + ((MenuScreen2) (screen)).usedHeight, 0, 1000, i1 == ((MenuScreen2) (screen)).selectedIndex + ((MenuScreen2) (screen)).fixedCount && (((MenuScreen2) (screen)).menuType == 3 || ((MenuScreen2) (screen)).menuType == 8) && coloredtext1.lineWidth > ((MenuScreen2) (screen)).width);
                        ((MenuScreen2) (screen)).usedHeight += coloredtext1.lineHeight;
                    }
                }
                ((MenuScreen2) (screen)).currentIndex = i1;
            }
            // If the selected message was not drawn, cursorOffset shrinks by one; because the top
            // message is selectedLine - cursorOffset, the view moves down one message per repaint
            // until the selection is visible.
            if(((MenuScreen2) (screen)).menuType == 5 && GameCanvas3.world.browseMode && !highlighted)
            {
                GameCanvas3.world.cursorOffset--;
                if(GameCanvas3.world.cursorOffset < 0)
                    GameCanvas3.world.cursorOffset = 0;
            }
            if(((MenuScreen2) (screen)).contentHeight > ((MenuScreen2) (screen)).bottomY - ((MenuScreen2) (screen)).topY)
                ((MenuScreen2) (screen)).drawnCount--;
            // The footer is a yellow band one font height tall just below bottomY, outside the row
            // viewport, with black text anchored HCENTER|TOP (17).
            if(((MenuScreen2) (screen)).footer != null)
            {
                graphics.setClip(((MenuScreen2) (screen)).left, ((MenuScreen2) (screen)).bottomY, ((MenuScreen2) (screen)).width, GameCanvas3.fontHeight);
                graphics.setColor(0xffff00);
                graphics.fillRect(((MenuScreen2) (screen)).left, ((MenuScreen2) (screen)).bottomY, ((MenuScreen2) (screen)).width, GameCanvas3.fontHeight);
                graphics.setColor(0);
                graphics.drawString(((MenuScreen2) (screen)).footer, GameCanvas3.screenWidth / 2, ((MenuScreen2) (screen)).bottomY, 17);
            }
            // Chat arrows: the upper one appears when scrollIndex is past markIndex; the lower one
            // appears while currentIndex is before the group's last row, or before the last item
            // for the all-groups view. Both shift by frameCount % 4.
            if(((MenuScreen2) (screen)).menuType == 5)
            {
                arrowOffset = GameCanvas3.frameCount % 4;
                if(((MenuScreen2) (screen)).scrollIndex > ((MenuScreen2) (screen)).markIndex)
                    GameCanvas3.drawSmallIcon(graphics, 143, ((MenuScreen2) (screen)).topY - arrowOffset, 2);
                if(((MenuScreen2) (screen)).group - 48 > 0)
                {
                    if(GameCanvas3.world.groupLines[((MenuScreen2) (screen)).group - 49].size() > 0 && ((MenuScreen2) (screen)).currentIndex < ((Integer)GameCanvas3.world.groupLines[((MenuScreen2) (screen)).group - 49].elementAt(GameCanvas3.world.groupLines[((MenuScreen2) (screen)).group - 49].size() - 1)).intValue() - ((MenuScreen2) (screen)).removedCount - 1)
                        GameCanvas3.drawSmallIcon(graphics, 143, ((MenuScreen2) (screen)).bottomY - 12 + arrowOffset, 3);
                } else
                if(((MenuScreen2) (screen)).currentIndex < ((MenuScreen2) (screen)).items.size() - 1)
                    GameCanvas3.drawSmallIcon(graphics, 143, ((MenuScreen2) (screen)).bottomY - 12 + arrowOffset, 3);
            } else
            if(((MenuScreen2) (screen)).contentHeight > ((MenuScreen2) (screen)).bottomY - ((MenuScreen2) (screen)).topY && ((MenuScreen2) (screen)).menuType != 6)
            {
                // Other menus show arrows only when contentHeight exceeds the viewport and the
                // type is not 6; the upper arrow appears once scrollIndex is past the header.
                arrowShift = GameCanvas3.frameCount % 4;
                if(((MenuScreen2) (screen)).scrollIndex > ((MenuScreen2) (screen)).fixedCount)
                    GameCanvas3.drawSmallIcon(graphics, 143, ((MenuScreen2) (screen)).topY - arrowShift, 2);
                if(((MenuScreen2) (screen)).currentIndex < ((MenuScreen2) (screen)).items.size() - 1)
                    GameCanvas3.drawSmallIcon(graphics, 143, ((MenuScreen2) (screen)).bottomY - 12 + arrowShift, 3);
            }
            // The frame extends 5 pixels around the viewport and, when a footer exists, further
            // down over it.
            if(((MenuScreen2) (screen)).borderStyle > 0)
            {
                frameBottom = ((MenuScreen2) (screen)).bottomY + 5;
                if(((MenuScreen2) (screen)).footer != null)
                    frameBottom += GameCanvas3.fontHeight;
                GameCanvas3.drawFrame(graphics, ((MenuScreen2) (screen)).left - 5, ((MenuScreen2) (screen)).topY - 5, ((MenuScreen2) (screen)).left + ((MenuScreen2) (screen)).width + 5, frameBottom);
            }
            // Only the labels at indices 1 and 3 are drawn; symbolAt runs the actions at 0 and 2.
            // borderStyle 2 passes true as the bar's last argument.
            if(((MenuScreen2) (screen)).commands != null)
                GameCanvas3.drawCommandBar(graphics, ((MenuScreen2) (screen)).commands[1], ((MenuScreen2) (screen)).commands[3], ((MenuScreen2) (screen)).borderStyle == 2);
            // Each sub-menu is drawn with its own geometry and fields; nothing is taken from the
            // parent screen.
            if(((MenuScreen2) (screen)).subMenu == null)
                break;
            screen = ((MenuScreen2) (screen)).subMenu;
        } while(true);
    }
    
    /**
     * Ignores the vector and always returns 0.
     */
    public final byte pickFrom(Vector vector)
    {
        return 0;
    }

    /**
     * Handles one key, where action is the raw key code and i its game action from
     * GameCanvas3.toGameAction. It returns -1000 for every key, early returns included. Codes 1
     * and 6 move one row up or down, 2 and 5 page back or forward, 8 selects, and the raw codes -6
     * and -7 trigger commands[0] and commands[2]. In list menus the digit keys 1 to 9 (codes 49 to
     * 57) activate items 0 to 8 directly.
     */
    public final int symbolAt(int action)
    {
        int i = GameCanvas3.toGameAction(action);
        // An open sub-menu takes every key: -7 closes only the sub-menu, -6 or select sends a
        // message and closes both screens, and other keys move the sub-menu's selection.
        if(subMenu != null)
        {
            if(action == -7)
                subMenu = null;
            else
            if(action == -6 || i == 8)
            {
                // The message is prefix, then the parent's selected text for a type 3 parent, then
                // the sub-menu's selected text; e.g. prefix "buy ", parent row "sword" and
                // sub-menu row " 2" give "buy sword 2".
                String s = prefix;
                if(menuType == 3)
                {
                    ColoredText coloredtext = (ColoredText)items.elementAt(selectedIndex + fixedCount);
                    s = (new StringBuffer()).append(s).append(coloredtext.text).toString();
                }
                ColoredText coloredtext1 = (ColoredText)subMenu.items.elementAt(subMenu.selectedIndex + subMenu.fixedCount);
                GameCanvas3.dispatchMessage((new StringBuffer()).append(s).append(coloredtext1.text).toString());
                subMenu = null;
                GameCanvas3.world.screens.removeElement(this);
            } else
            {
                moveSelection(subMenu, i);
            }
        } else
        if(menuType != 3 && menuType != 31)
        {
            if(menuType == 5)
            {
                // group - 48 maps '0' to '9' onto slots of the per-group world arrays, where slot
                // 0 is the all-groups view.
                int groupIndex = group - 48;
                // Browse mode moves a selected message rather than scrolling rows; paint derives
                // the view from selectedLine and cursorOffset.
                if(GameCanvas3.world.browseMode)
                {
                    // Up steps the selection back one message but never before firstLine, the
                    // oldest message still held after trimming. While cursorOffset is positive
                    // both values drop and the top message stays put; at 0 the view scrolls with
                    // the selection.
                    if(i == 1)
                    {
                        if(GameCanvas3.world.cursorOffset > 0)
                            GameCanvas3.world.cursorOffset--;
                        if(GameCanvas3.world.selectedLine[groupIndex] > 0)
                            GameCanvas3.world.selectedLine[groupIndex]--;
                        if(GameCanvas3.world.selectedLine[groupIndex] < GameCanvas3.world.firstLine[groupIndex])
                            GameCanvas3.world.selectedLine[groupIndex] = GameCanvas3.world.firstLine[groupIndex];
                    } else
                    if(i == 6)
                    {
                        // i2 caps cursorOffset at the smaller of visibleRows - 1 and lineCount -
                        // 1; e.g. 6 rows and 20 messages give 5, so after five steps down the top
                        // message starts advancing with the selection.
                        int i2 = 0;
                        if(visibleRows - 1 > GameCanvas3.world.lineCount[groupIndex] - 1)
                            i2 = GameCanvas3.world.lineCount[groupIndex] - 1;
                        else
                            i2 = visibleRows - 1;
                        if(GameCanvas3.world.selectedLine[groupIndex] < GameCanvas3.world.lineCount[groupIndex] - 1)
                        {
                            GameCanvas3.world.selectedLine[groupIndex]++;
                            if(GameCanvas3.world.cursorOffset < i2)
                                GameCanvas3.world.cursorOffset++;
                        }
                    } else
                    if(i == 8 || action == -6)
                    {
                        // Select queues whatever command BackgroundJob.commandFor gives for this
                        // group; a null result sends nothing.
                        String s1 = BackgroundJob.commandFor(group);
                        if(s1 != null)
                            GameCanvas3.messages.addElement(s1);
                    } else
                    if(i == 2)
                    {
                        // Page back: the selection jumps visibleRows messages above the current
                        // top and becomes the new top, e.g. selectedLine 30, cursorOffset 4 and
                        // visibleRows 10 give top 26 and new selection 16. Nothing happens if that
                        // would go below 0.
                        int j2 = 0;
                        j2 = GameCanvas3.world.selectedLine[groupIndex] - GameCanvas3.world.cursorOffset;
                        if(j2 - visibleRows >= 0)
                        {
                            GameCanvas3.world.selectedLine[groupIndex] = j2 - visibleRows;
                            GameCanvas3.world.cursorOffset = 0;
                        }
                    } else
                    if(i == 5)
                    {
                        int k2 = 0;
                        k2 = GameCanvas3.world.selectedLine[groupIndex] - GameCanvas3.world.cursorOffset;
                        // Page forward mirrors this, moving to top + visibleRows only while that
                        // is still below lineCount.
                        if(k2 + visibleRows <= GameCanvas3.world.lineCount[groupIndex] - 1)
                        {
                            GameCanvas3.world.selectedLine[groupIndex] = k2 + visibleRows;
                            GameCanvas3.world.cursorOffset = 0;
                        }
                    }
                } else
                {
                    // Without browse mode the keys adjust scrollOffset[g], which paint turns into
                    // scrollIndex; up does nothing unless the content is taller than the viewport.
                    if(i == 1)
                    {
                        if(contentHeight > bottomY - topY && GameCanvas3.world.scrollOffset[groupIndex] > 0)
                            GameCanvas3.world.scrollOffset[groupIndex]--;
                    } else
                    if(i == 6)
                    {
                        // Down advances only while the last visited row (currentIndex) is before
                        // the final row: for a group, the last groupLines entry converted to an
                        // items index; for all groups, the last item.
                        if(groupIndex > 0)
                        {
                            if(GameCanvas3.world.groupLines[group - 49].size() > 0 && currentIndex < ((Integer)GameCanvas3.world.groupLines[group - 49].elementAt(GameCanvas3.world.groupLines[group - 49].size() - 1)).intValue() - removedCount - 1)
                                GameCanvas3.world.scrollOffset[groupIndex]++;
                        } else
                        if(currentIndex < items.size() - 1)
                            GameCanvas3.world.scrollOffset[groupIndex]++;
                    } else
                    if(i == 2)
                    {
                        // Page back moves by the rows last drawn, usedHeight / fontHeight, clamped
                        // at 0; e.g. usedHeight 84 with fontHeight 14 moves 6 rows.
                        GameCanvas3.world.scrollOffset[groupIndex] -= usedHeight / GameCanvas3.fontHeight;
                        if(GameCanvas3.world.scrollOffset[groupIndex] < 0)
                            GameCanvas3.world.scrollOffset[groupIndex] = 0;
                    } else
                    if(i == 5)
                    {
                        if(group > '0')
                        {
                            int k1;
                            // An empty group has nothing to page to, so the key is consumed at
                            // once and the close and browse checks below are skipped.
                            if((k1 = GameCanvas3.world.groupLines[group - 49].size()) == 0)
                                return -1000;
                            if(currentIndex < ((Integer)GameCanvas3.world.groupLines[group - 49].elementAt(GameCanvas3.world.groupLines[group - 49].size() - 1)).intValue() - removedCount - 1)
                            {
                                // For a group, scrollOffset counts groupLines entries, and after
                                // adding a page it is clamped near the end: with 40 group rows and
                                // 6 rows per page, anything past 34 becomes 35.
                                GameCanvas3.world.scrollOffset[groupIndex] += usedHeight / GameCanvas3.fontHeight;
                                if(GameCanvas3.world.scrollOffset[groupIndex] > k1 - usedHeight / GameCanvas3.fontHeight)
                                    GameCanvas3.world.scrollOffset[groupIndex] = k1 - usedHeight / GameCanvas3.fontHeight + 1;
                            }
                        } else
                        if(currentIndex < items.size() - 1)
                        {
                            // For all groups the next page starts right after the last visited
                            // row, clamped the same way against items.size().
                            GameCanvas3.world.scrollOffset[groupIndex] = currentIndex + 1;
                            if(GameCanvas3.world.scrollOffset[groupIndex] > items.size() - usedHeight / GameCanvas3.fontHeight)
                                GameCanvas3.world.scrollOffset[groupIndex] = items.size() - usedHeight / GameCanvas3.fontHeight + 1;
                        }
                    }
                    // These checks run after the movement keys in the same call: -7 or '#' (35)
                    // closes the chat screen and resets world.panelState, and '5' (53) switches to
                    // browse mode.
                    if(action == -7 || action == 35)
                    {
                        GameCanvas3.world.screens.removeElement(this);
                        GameCanvas3.world.panelState = 0;
                    } else
                    if(action == 53 && !GameCanvas3.world.browseMode)
                        GameCanvas3.world.browseMode = true;
                }
            } else
            if(i == 1)
            {
                // Plain menus move scrollIndex one row at a time, and only when the content is
                // taller than the viewport; down also stops once the last item has been visited.
                if(contentHeight > bottomY - topY && scrollIndex > 0)
                    scrollIndex--;
            } else
            if(i == 6)
            {
                if(contentHeight > bottomY - topY && currentIndex < items.size() - 1)
                    scrollIndex++;
            } else
            if(i == 2)
            {
                if(scrollIndex > 0)
                {
                    // walk back one page worth of line heights
                    currentIndex = scrollIndex - 1;
                    // l sums heights from the row just above the old top, and the first row that
                    // makes l exceed the viewport is left out. E.g. with rows 12 high, viewport 50
                    // and scrollIndex 10, rows 9 to 6 sum to 48 and row 5 makes 60, so scrollIndex
                    // becomes 6. currentIndex is reused as the walk position and paint recomputes
                    // it.
                    int l = 0;
                    do
                    if(currentIndex >= 0)
                    {
                        if((l += ((ColoredText)items.elementAt(currentIndex)).lineHeight) > bottomY - topY)
                        {
                            scrollIndex = currentIndex + 1;
                            return -1000;
                        }
                        currentIndex--;
                    } else
                    {
                        scrollIndex = 0;
                        return -1000;
                    }
                    while(true);
                }
                // Already at the top: a given prevUrl is sent once and cleared, then the screen
                // closes and clears world.menuOpen.
                if(prevUrl != null)
                {
                    GameCanvas3.dispatchMessage(prevUrl);
                    prevUrl = null;
                    GameCanvas3.world.screens.removeElement(this);
                    GameCanvas3.world.menuOpen = false;
                }
            } else
            if(i == 5)
            {
                // Page forward starts after the last visited row, capped near the end: with 30
                // items and usedHeight 70 at fontHeight 14, any scrollIndex above 25 becomes 26.
                // At the last item, nextUrl is sent once instead and the screen closes.
                if(currentIndex < items.size() - 1)
                {
                    scrollIndex = currentIndex + 1;
                    if(scrollIndex > items.size() - usedHeight / GameCanvas3.fontHeight)
                        scrollIndex = items.size() - usedHeight / GameCanvas3.fontHeight + 1;
                } else
                if(nextUrl != null)
                {
                    GameCanvas3.dispatchMessage(nextUrl);
                    nextUrl = null;
                    GameCanvas3.world.screens.removeElement(this);
                    GameCanvas3.world.menuOpen = false;
                }
            } else
            if(commands == null && menuType == 2)
            {
                // A type 2 screen without commands closes on any other key; a nonzero hotKey first
                // unwinds the screen stack to that level.
                if(hotKey > '\0')
                    returnToPrevious(this, hotKey);
                GameCanvas3.world.screens.removeElement(this);
                GameCanvas3.world.menuOpen = false;
            } else
            if(menuType == 5 && (i == 8 || action == -6 || action == -7))
            {
                GameCanvas3.world.screens.removeElement(this);
                GameCanvas3.world.panelState = 0;
            } else
            if(commands != null)
                if(commands[1] != null && action == -6)
                {
                    // Key -6 with a label opens options as a sub-menu when present, otherwise runs
                    // prefix + commands[0]; key -7 with a label runs prefix + commands[2].
                    if(options != null)
                        subMenu = GameCanvas3.world.openMenu(buildOptionsString(), false);
                    else
                        runAction((new StringBuffer()).append(prefix).append(commands[0]).toString());
                } else
                if(commands[3] != null && action == -7)
                    runAction((new StringBuffer()).append(prefix).append(commands[2]).toString());
        } else
        if(action == -7)
        {
            // In list menus -7 goes back up the screen stack, but a compact list does so only when
            // hotKey is above 'a'.
            if(!compact || compact && hotKey > 'a')
            {
                returnToPrevious(this, hotKey);
                GameCanvas3.world.screens.removeElement(this);
            }
        } else
        if(action >= 49 && action <= 57)
            activateItem(action - 49);
        else
        if(action != -6 && i != 8)
            moveSelection(this, i);
        else
            activateItem(selectedIndex);
        return -1000;
    }

    /**
     * Moves the selection of menuscreen2, which is this screen or its sub-menu, using the rows
     * visited by its last paint. k counts those rows from scrollIndex to currentIndex, and
     * scrollStep keeps the largest k seen as the page size. Up and down wrap: up from item 0 with
     * 5 selectable items goes to item 4.
     */
    private void moveSelection(MenuScreen2 menuscreen2, int i)
    {
        int k = (menuscreen2.currentIndex - menuscreen2.scrollIndex) + 1;
        if(menuscreen2.scrollStep < k)
            menuscreen2.scrollStep = k;
        if(i == 1)
        {
            if(menuscreen2.selectedIndex > 0)
                menuscreen2.selectedIndex--;
            else
                menuscreen2.selectedIndex = menuscreen2.items.size() - menuscreen2.fixedCount - 1;
        } else
        if(i == 6)
        {
            if(menuscreen2.selectedIndex < (menuscreen2.items.size() - menuscreen2.fixedCount) - 1)
                menuscreen2.selectedIndex++;
            else
                menuscreen2.selectedIndex = 0;
        } else
        if(i == 2)
        {
            // Page back shifts the view, the last visited row and the selection together by
            // scrollStep, then clamps the view at the header and the selection at 0; at the top,
            // this screen's prevUrl is sent instead and the screen closes.
            if(menuscreen2.scrollIndex > menuscreen2.fixedCount)
            {
                menuscreen2.scrollIndex -= menuscreen2.scrollStep;
                menuscreen2.currentIndex -= menuscreen2.scrollStep;
                menuscreen2.selectedIndex -= menuscreen2.scrollStep;
                if(menuscreen2.scrollIndex < menuscreen2.fixedCount)
                    menuscreen2.scrollIndex = menuscreen2.fixedCount;
                if(menuscreen2.selectedIndex < 0)
                    menuscreen2.selectedIndex = 0;
            } else
            if(prevUrl != null)
            {
                GameCanvas3.dispatchMessage(prevUrl);
                prevUrl = null;
                GameCanvas3.world.screens.removeElement(this);
            }
        } else
        if(i == 5)
        {
            if(menuscreen2.currentIndex < menuscreen2.items.size() - 1)
            {
                // Page forward shifts the same three values; each (size - 1 - x) + 1 - 1 term is
                // how far x lies before the last index, and a negative result pulls x back.
                menuscreen2.scrollIndex += menuscreen2.scrollStep;
                menuscreen2.currentIndex += menuscreen2.scrollStep;
                menuscreen2.selectedIndex += menuscreen2.scrollStep;
                int l;
                if((l = (menuscreen2.items.size() - 1 - menuscreen2.scrollIndex) + 1 - 1) < 0)
                    menuscreen2.scrollIndex += l;
                int i1;
                // e.g. 20 items, 2 header rows and selectedIndex 16 + scrollStep 4 = 20 give 17 -
                // 20 = -3, so selectedIndex becomes 17, the last selectable item.
                if((i1 = ((menuscreen2.items.size() - 1 - menuscreen2.fixedCount) - menuscreen2.selectedIndex) + 1 - 1) < 0)
                    menuscreen2.selectedIndex += i1;
            } else
            if(nextUrl != null)
            {
                GameCanvas3.dispatchMessage(nextUrl);
                prevUrl = null;
                GameCanvas3.world.screens.removeElement(this);
            }
        }
        // Finally the view follows the selection: scrollIndex moves up until it is not past the
        // selected row, then moves down by however far the selection lies beyond currentIndex;
        // e.g. currentIndex 9 and selected row 11 add 2. currentIndex itself is only refreshed by
        // paint.
        for(; menuscreen2.scrollIndex > menuscreen2.selectedIndex + menuscreen2.fixedCount; menuscreen2.scrollIndex--);
        for(int j = 0; menuscreen2.currentIndex + j < menuscreen2.selectedIndex + menuscreen2.fixedCount; j++)
            menuscreen2.scrollIndex++;

    }

    /**
     * Acts on selectable item i; an out-of-range i does nothing. A character-24 marker after
     * position 0 of the encoded string makes the item send a request built from the text after the
     * marker, or open an options sub-menu when options is set. Items without the marker send their
     * text.
     */
    private void activateItem(int i)
    {
        if(i >= 0 && i + fixedCount < items.size())
        {
            selectedIndex = i;
            ColoredText coloredtext;
            int j;
            if((j = (coloredtext = (ColoredText)items.elementAt(selectedIndex + fixedCount)).encoded.indexOf('\030')) > 0)
                if(options == null)
                {
                    // Marker then 's': sends "<r>select", the character after 's', a space, prefix
                    // and the row text, e.g. "<r>select2 Bob" for marker "s2", text "Bob" and an
                    // empty prefix.
                    if(coloredtext.encoded.charAt(j + 1) == 's')
                    {
                        String s = (new StringBuffer()).append("<r>select").append(coloredtext.encoded.charAt(j + 2)).append(" ").toString();
                        if(prefix != null)
                            s = (new StringBuffer()).append(s).append(prefix).toString();
                        s = (new StringBuffer()).append(s).append(coloredtext.text).toString();
                        GameCanvas3.messages.addElement(s);
                    } else
                    {
                        // Otherwise a "<menu>" message is built and tagged "(g:" plus the
                        // character after hotKey when hotKey is at least 'a', so returnToPrevious
                        // can find it by level; its body is the encoded text between the first '.'
                        // and the marker.
                        StringBuffer stringbuffer = new StringBuffer("<menu");
                        if(hotKey >= 'a')
                        {
                            stringbuffer.append("(g:");
                            stringbuffer.append((char)(hotKey + 1));
                            stringbuffer.append(")");
                        }
                        stringbuffer.append(">");
                        stringbuffer.append(coloredtext.encoded.substring(coloredtext.encoded.indexOf(".") + 1, j));
                        int l;
                        // l ends the marker's letter codes at the next ';' or at the end of the
                        // string. Each letter 'a' to 'r' before it adds "|[prefix+text
                        // letter]value" from GameCanvas3.serverTable, and a letter missing from
                        // the table closes the screen with nothing sent.
                        if((l = coloredtext.encoded.indexOf(";", j + 1)) < 0)
                            l = coloredtext.encoded.length();
                        for(int k = j + 1; k < l; k++)
                        {
                            char c = coloredtext.encoded.charAt(k);
                            if(c >= 'a' && c <= 'r')
                            {
                                String s1 = (String)GameCanvas3.serverTable.get((new StringBuffer()).append("").append(c).toString());
                                if(s1 == null)
                                {
                                    GameCanvas3.world.screens.removeElement(this);
                                    return;
                                }
                                stringbuffer.append("|[");
                                if(prefix != null)
                                    stringbuffer.append(prefix);
                                stringbuffer.append(coloredtext.text);
                                stringbuffer.append(" ");
                                stringbuffer.append(c);
                                stringbuffer.append("]");
                                stringbuffer.append(s1);
                            }
                        }

                        // Text after that ';' is split on ';' and '[' by the shared tokenizer.
                        // Each token adds "|[prefix+text key]rest", where key runs from the
                        // token's second character up to ']' and rest follows ']', so every token
                        // is expected to contain ']'.
                        GameCanvas3.tokenizer.setTokenizer(coloredtext.encoded, l + 1, ";[");
                        String s2;
                        while((s2 = GameCanvas3.tokenizer.nextToken()) != null) 
                        {
                            int i1 = s2.indexOf("]");
                            stringbuffer.append("|[");
                            if(prefix != null)
                                stringbuffer.append(prefix);
                            stringbuffer.append(coloredtext.text);
                            stringbuffer.append(" ");
                            stringbuffer.append(s2.substring(1, i1));
                            stringbuffer.append("]");
                            stringbuffer.append(s2.substring(i1 + 1));
                        }
                        GameCanvas3.messages.addElement(stringbuffer.toString());
                    }
                    // Both marker forms close this screen after queuing their message.
                    GameCanvas3.world.screens.removeElement(this);
                } else
                {
                    // When options is set the marker's characters choose which options to list in
                    // a sub-menu, and 'z' lists all of them; this screen stays open beneath the
                    // sub-menu.
                    StringBuffer stringbuffer1 = new StringBuffer("<menu(s)(nonum)>");
                    if(coloredtext.encoded.charAt(j + 1) == 'z')
                    {
                        for(int k1 = 0; k1 < options.length; k1++)
                        {
                            stringbuffer1.append('|');
                            stringbuffer1.append(options[k1]);
                        }

                    } else
                    {
                        // each following character picks an option: 0-9 then a-z
                        for(int i2 = j + 1; i2 < coloredtext.encoded.length(); i2++)
                        {
                            char c1;
                            char index;
                            if((c1 = coloredtext.encoded.charAt(i2)) >= 'a')
                                index = (char)((char)(c1 - 97) + 10);
                            else
                                index = (char)(c1 - 48);
                            // Index 36 ('$') is the bound, so only digits and 'a' to 'z' pick
                            // entries, e.g. "3b" lists options[3] then options[11]. Characters
                            // below '0' wrap to large char values and are skipped, and each picked
                            // index must also be below options.length.
                            if(index >= '\0' && index < '$')
                            {
                                stringbuffer1.append('|');
                                stringbuffer1.append(options[index]);
                            }
                        }

                    }
                    subMenu = GameCanvas3.world.openMenu(stringbuffer1.toString(), false);
                }
            else
            if(compact)
            {
                // Compact items without a marker act on their first text character, so text must
                // not be empty. '1' switches server: the rest of the text becomes serverHost (only
                // the part after the last '/' unless it contains '#') and prefix is kept in
                // extraInfo. Character 28 sends the whole text. Any other character does nothing
                // and the screen stays open.
                if(coloredtext.text.charAt(0) == '1')
                {
                    String s3;
                    if((s3 = coloredtext.text.substring(1)).indexOf("#") < 0)
                        GameCanvas3.serverHost = s3.substring(s3.lastIndexOf('/') + 1);
                    else
                        GameCanvas3.serverHost = s3;
                    GameCanvas3.extraInfo = prefix;
                    GameCanvas3.loginWait = 133;
                    GameCanvas3.changeServer();
                    GameCanvas3.world.screens.removeElement(this);
                } else
                if(coloredtext.text.charAt(0) == '\034')
                {
                    GameCanvas3.dispatchMessage(coloredtext.text);
                    GameCanvas3.world.screens.removeElement(this);
                }
            } else
            {
                String s4;
                // Other items send prefix + text. An empty result sends nothing, but the screen
                // still closes; a first character of space or above also sets progressState to 1.
                if((s4 = (new StringBuffer()).append(prefix).append(coloredtext.text).toString()).length() > 0)
                {
                    GameCanvas3.dispatchMessage(s4);
                    if(s4.charAt(0) >= ' ')
                        GameCanvas3.progressState = 1;
                }
                GameCanvas3.world.screens.removeElement(this);
            }
        }
    }

    /**
     * Produces "<menu(s)(nonum)>" followed by "|option" for each entry, the same string
     * activateItem builds for the 'z' marker.
     */
    private String buildOptionsString()
    {
        StringBuffer stringbuffer = new StringBuffer("<menu(s)(nonum)>");
        for(int i = 0; i < options.length; i++)
        {
            stringbuffer.append('|');
            stringbuffer.append(options[i]);
        }

        return stringbuffer.toString();
    }

    /**
     * The escape character (code 27) unwinds the stack to this screen's hotKey level, an empty
     * string sends nothing, and anything else is sent as a message. Types 2 and 4 also clear
     * world.menuOpen, and the screen always closes.
     */
    private void runAction(String s)
    {
        if(s.equals("\033"))
            returnToPrevious(this, hotKey);
        else
        if(s.length() > 0)
            GameCanvas3.dispatchMessage(s);
        if(menuType == 2 || menuType == 4)
            GameCanvas3.world.menuOpen = false;
        GameCanvas3.world.screens.removeElement(this);
    }

    // Pops saved screens whose "(g:" level is at least c and shows the next one.
    public static void returnToPrevious(MenuScreen2 menuscreen2, char c)
    {
        String s;
        int j;
        // Entries are popped until the stack is empty or one lacks a "(g:" tag or has a level
        // below c; e.g. c = 'c' discards "<menu(g:d)>..." and keeps "<menu(g:b)>...". s is reset
        // to null after each discarded entry, so it ends null only when the stack ran out.
        for(s = null; !GameCanvas3.screenStack.empty() && (j = (s = (String)GameCanvas3.screenStack.pop()).indexOf("(g:")) >= 0 && s.charAt(j + 3) >= c; s = null);
        if(s != null)
        {
            // The kept entry is queued again to reopen it and pushed back, so it stays on top of
            // the stack.
            GameCanvas3.messages.addElement(s);
            GameCanvas3.screenStack.push(s);
            // For levels at an even distance from 'a', from 'c' to 'w', a "?" request is also
            // sent: prefixed when a non-compact screen is given, not sent at all for a compact
            // one, and sent plain for a null screen.
            if(c > 'a' && c < 'y' && (c - 97) % 2 == 0)
                if(menuscreen2 == null)
                    GameCanvas3.dispatchMessage("?");
                else
                if(!menuscreen2.compact)
                    GameCanvas3.dispatchMessage((new StringBuffer()).append(menuscreen2.prefix).append("?").toString());
        } else
        {
            // With nothing left to return to, "?" is sent and GameCanvas3.running is cleared.
            if(menuscreen2 != null)
                GameCanvas3.dispatchMessage((new StringBuffer()).append(menuscreen2.prefix).append("?").toString());
            else
                GameCanvas3.dispatchMessage("?");
            GameCanvas3.running = false;
        }
    }

    /**
     * Wraps s into rows of width i and appends them. c is the starting colour code, carried from
     * row to row through ColoredText.lastChar, and c1 is the group stored as each row's
     * defaultColorCode. Returns the total height of the new rows (0 for an empty s) and adds the
     * same amount to contentHeight.
     */
    public final int appendText(String s, char c, int i, char c1)
    {
        int indexEnd = 0;
        int actualWidth = 0;
        boolean startMarked = false;
        while(indexEnd < s.length())
        {
            ColoredText text;
            (text = new ColoredText()).defaultColorCode = c1;
            // wrapText returns the index where the next row begins, and the loop depends on it
            // advancing.
            indexEnd = text.wrapText(s, indexEnd, i, c);
            c = ColoredText.lastChar;
            actualWidth += text.lineHeight;
            contentHeight += text.lineHeight;
            // While lines are tracked on a chat screen, each row of a group message records that
            // message's number in its group (lastIndex) and overall (firstIndex); all rows of one
            // message share these because lineCount only advances after the loop.
            if(GameCanvas3.world.lineCount != null && GameCanvas3.world.trackLines && c1 > '0' && menuType == 5)
            {
                text.lastIndex = GameCanvas3.world.lineCount[c1 - 48];
                text.firstIndex = GameCanvas3.world.lineCount[0];
            }
            items.addElement(text);
            // itemCounter is incremented after the add, so counters are 1-based and count every
            // row ever added, trimmed or not.
            itemCounter++;
            if(c1 > '0' && menuType == 5)
            {
                // groupLines is indexed by group - 49 (group '1' is slot 0), while messageStarts,
                // lineCount, firstLine and selectedLine use group - 48 with slot 0 for all groups.
                // Every row enters groupLines, but only a message's first row enters the two
                // messageStarts lists.
                GameCanvas3.world.groupLines[c1 - 49].addElement(new Integer(itemCounter));
                if(!startMarked && GameCanvas3.world.trackLines)
                {
                    startMarked = true;
                    GameCanvas3.world.messageStarts[c1 - 48].addElement(new Integer(itemCounter));
                    GameCanvas3.world.messageStarts[0].addElement(new Integer(itemCounter));
                }
            }
        }
        // lineInfo maps keys such as "2 7" and "0 31" to lineInfoHead and lineInfoTail joined by a
        // tab, each defaulting to "a". The counts then advance for group messages only, so text
        // for group '0' never increases them.
        if(GameCanvas3.world.lineCount != null && GameCanvas3.world.trackLines && menuType == 5)
        {
            if(GameCanvas3.world.lineInfoHead == null)
                GameCanvas3.world.lineInfoHead = "a";
            if(GameCanvas3.world.lineInfoTail == null)
                GameCanvas3.world.lineInfoTail = "a";
            String s1 = (new StringBuffer()).append(c1).append(" ").append(GameCanvas3.world.lineCount[c1 - 48]).toString();
            GameCanvas3.world.lineInfo.put(s1, (new StringBuffer()).append(GameCanvas3.world.lineInfoHead).append("\t").append(GameCanvas3.world.lineInfoTail).toString());
            String s2 = (new StringBuffer()).append("0 ").append(GameCanvas3.world.lineCount[0]).toString();
            GameCanvas3.world.lineInfo.put(s2, (new StringBuffer()).append(GameCanvas3.world.lineInfoHead).append("\t").append(GameCanvas3.world.lineInfoTail).toString());
            if(c1 > '0' && menuType == 5)
            {
                GameCanvas3.world.lineCount[c1 - 48]++;
                GameCanvas3.world.lineCount[0]++;
            }
        }
        // chat screens keep at most 200 lines
        if(menuType == 5)
            for(; items.size() > 200; removedCount++)
            {
                ColoredText coloredtext;
                // Before a row of a group message is dropped, that message becomes unreachable:
                // firstLine moves past it in its group and in slot 0, and any earlier selectedLine
                // is pulled up to match. Rows with lastIndex 0 leave these values alone.
                if((coloredtext = (ColoredText)items.elementAt(0)).lastIndex > 0 && coloredtext.defaultColorCode > '0' && menuType == 5)
                {
                    GameCanvas3.world.firstLine[coloredtext.defaultColorCode - 48] = coloredtext.lastIndex + 1;
                    if(GameCanvas3.world.selectedLine[coloredtext.defaultColorCode - 48] < coloredtext.lastIndex + 1)
                        GameCanvas3.world.selectedLine[coloredtext.defaultColorCode - 48] = coloredtext.lastIndex + 1;
                    GameCanvas3.world.firstLine[0] = coloredtext.firstIndex + 1;
                    if(GameCanvas3.world.selectedLine[0] < coloredtext.firstIndex + 1)
                        GameCanvas3.world.selectedLine[0] = coloredtext.firstIndex + 1;
                }
                // The group's oldest groupLines entry is dropped too, matching this row because
                // item 0 is always the oldest row; removedCount here still excludes this row,
                // since it grows only after removeElementAt.
                if(GameCanvas3.world.groupLines != null && coloredtext.defaultColorCode > '0' && GameCanvas3.world.groupLines[coloredtext.defaultColorCode - 49].size() > 0 && ((Integer)GameCanvas3.world.groupLines[coloredtext.defaultColorCode - 49].elementAt(GameCanvas3.world.groupLines[coloredtext.defaultColorCode - 49].size() - 1)).intValue() >= removedCount)
                    GameCanvas3.world.groupLines[coloredtext.defaultColorCode - 49].removeElementAt(0);
                // firstLine is then kept below lineCount in every slot.
                for(int i5 = 0; i5 < GameCanvas3.world.firstLine.length; i5++)
                    if(GameCanvas3.world.firstLine[i5] >= GameCanvas3.world.lineCount[i5])
                        GameCanvas3.world.firstLine[i5] = GameCanvas3.world.lineCount[i5] - 1;

                items.removeElementAt(0);
            }

        return actualWidth;
    }
    /**
     * Index of the last row the latest paint visited, whether drawn or skipped; key handlers
     * compare it with items.size() - 1 to tell whether more rows follow.
     */
    public int currentIndex;
    /**
     * Alters the back key in list menus and how activateItem treats items without a marker.
     */
    public boolean compact;
    /**
     * Chat group shown, as a character: '0' shows every group and '1' upward a single group; it
     * indexes the world arrays after subtracting 48 or 49.
     */
    public char group;
    /**
     * Behaviour selector: 5 is the chat screen and 3 and 31 are selectable lists, while 2, 4, 6
     * and 8 change closing, arrows and the text flag where they are tested.
     */
    public int menuType;
    public int width;
    public String footer;
    public boolean showTitle;
    public char titleChar;
    /**
     * Level character that returnToPrevious compares with "(g:" tags; menus opened from this
     * screen are tagged with the next character.
     */
    public char hotKey;
    /**
     * ColoredText rows with header rows first; chat screens trim it to 200 rows.
     */
    public Vector items;
    public int left;
    /**
     * Rows are drawn between topY and bottomY, starting at x = left.
     */
    public int topY;
    public int bottomY;
    public int bgColor;
    public int borderStyle;
    /**
     * Selected row counted after the fixedCount header rows.
     */
    public int selectedIndex;
    /**
     * Items index of the first scrolling row drawn; chat screens recompute it on every paint.
     */
    public int scrollIndex;
    /**
     * Message sent when paging back past the first row, after which the screen closes; nextUrl
     * plays the same part when paging past the last row.
     */
    public String prevUrl;
    public String nextUrl;
    /**
     * Text prepended to the messages this screen sends.
     */
    public String prefix;
    /**
     * Entries for the sub-menu opened by key -6 or by marked items; when set, marked items open a
     * sub-menu instead of sending a request.
     */
    public String[] options;
    /**
     * Number of leading header rows that never scroll and cannot be selected.
     */
    public int fixedCount;
    /**
     * Two action and label pairs: indices 0 and 1 for key -6, 2 and 3 for key -7; a null label
     * disables that key.
     */
    public String[] commands;
    /**
     * Overlay screen painted after this one; while it is set it receives every key.
     */
    public MenuScreen2 subMenu;
    /**
     * Sum of the heights of all rows appended, grown only by appendText and compared with the
     * viewport height to decide whether scrolling applies.
     */
    public int contentHeight;
    /**
     * Rows per page for chat browsing, set by paint.
     */
    private int visibleRows;
    private int drawnCount;
    /**
     * Height of the rows drawn in the last paint; the page keys divide it by fontHeight to get a
     * page size in rows.
     */
    private int usedHeight;
    private int itemCounter;
    /**
     * Largest row count seen on one page, used by moveSelection as the page size; it never
     * shrinks.
     */
    private int scrollStep;
    /**
     * Number of rows trimmed from the front of items so far.
     */
    private int removedCount;
    /**
     * Chat screens only: items index of the oldest reachable row; paint shows no up arrow at or
     * before it.
     */
    private int markIndex = 0;

    /**
     * Reports this class to CalraRel with a fixed tag, the same call the static initializer makes.
     */
    public static void staticClinitSuperClone()
    {
        CalraRel.classLoaded("fo");
    }

    public static void staticSuperCleaningRoutine()
    {
    }

    /**
     * Runs once when the class is initialised and reports it to CalraRel.
     */
    static 
    {
        CalraRel.classLoaded("fo");
    }
}
