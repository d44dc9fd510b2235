/*
 * Draws on-screen menus built from StyledText rows and turns key presses into cursor moves, paging
 * or commands. Types 3 and 31 are cursor lists, other types are scrolling text pages, and type 5
 * is a grouped log whose scroll and selection state lives in RpgCanvas.world. addItems lays text
 * out into rows and, for type 5, records row positions in the world lists. paint reads those lists
 * to choose the first row, then draws this panel and any chained submenu. itemAt acts on a key
 * using lastCompared and usedHeight from the last paint, then sends commands or queues menu markup
 * on RpgCanvas.messages, and closes a panel by removing it from world.menuStack.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import calrarel.CalraRel;

/**
 * 菜单面板
 * 
 * 使用方框和箭头的菜单，全屏的菜单，底栏菜单，选择框等
 */
public final class MenuPanel implements Renderable
{
    /** 发送命令时加在前面的前缀 */
    public String prefix = "";
    /** 所有选项 */
    public Vector items;
    /** 固定选项数，这些选项不滚动 */
    public int fixedCount;
    /** 子菜单的选项 */
    public String options[];
    /** 菜单快捷方式 */
    public char shortcut;
    /** 菜单顶部坐标 */
    public int top;
    /** 菜单底部坐标 */
    public int bottom;
    /** 菜单左边坐标 */
    public int left;
    /** 背景：-1 画背景图，-3 画平铺面板，大于0 为填充颜色 */
    public int background = 0;
    /** 菜单类型 */
    public int type;
    /** 为真时选项内容直接作为命令或登录地址处理 */
    public boolean inline;
    /** 菜单底部的提示文字 */
    public String footer;
    /** 边框样式，大于0时画边框 */
    public int border;
    /** 菜单宽度 */
    public int width;
    /** 已绘制的高度 */
    private int usedHeight;
    /** 标题中显示的按键 */
    public char keyLabel;
    /** 在顶部向上翻页时发送的命令 */
    public String backAction;
    /** 在底部向下翻页时发送的命令 */
    public String nextAction;
    /** 是否显示标题和左右箭头 */
    public boolean showHeader;
    /** 软键：[0]左键命令，[1]左键标签，[2]右键命令，[3]右键标签 */
    public String softKeys[];
    /** 子菜单 */
    public MenuPanel submenu;
    /** 当前显示的分组，'0' 为全部 */
    public char selectedKey;
    /** 最后绘制的行号 */
    public int lastCompared;
    /** 总高度 */
    public int contentHeight;
    /** 实际画出来的行数 */
    private int visibleCount;
    /** 移除的行数 */
    private int removedCount;
    /** 添加的行数 */
    private int addedCount;
    /**
     * Index in items of the first row of the selected group in a type 5 panel; paint sets it, and
     * the up scroll arrow appears only while scrollIndex is past it.
     */
    private int firstVisibleIndex = 0;
    /**
     * Number of rows that fit between top and bottom, recomputed on every paint; type 5 numbered
     * paging reads it, so it depends on a paint having run first.
     */
    private int pageSize;
    /** 翻页时移动的行数 */
    private int maxStep;
    /** 当前选项 */
    public int cursor;
    /** 最上方可见的选项 */
    public int scrollIndex;

    /**
     * The argument becomes type, which picks the drawing and key handling; width starts 20 pixels
     * narrower than the screen, and selectedKey starts at '0', which in a type 5 panel shows every
     * group.
     */
    public MenuPanel(int i)
    {
        type = i;
        width = RpgCanvas.screenWidth - 20;
        items = new Vector();
        selectedKey = '0';
    }

    /**
     * Draws this panel, then each panel reached through submenu, so an open submenu is drawn on
     * top of its parent. Each pass also records usedHeight, visibleCount and lastCompared, which
     * itemAt and navigate later read to page.
     */
    public final void paint(Graphics g)
    {
        for(MenuPanel menupanel = this; menupanel != null; menupanel = menupanel.submenu)
        {
            // With top 40, bottom 160 and fontHeight 10, this gives 120 / 12 = 10 rows.
            menupanel.pageSize = (menupanel.bottom - menupanel.top) / (RpgCanvas.fontHeight + 2);
            boolean highlighted = false;
            if(menupanel.showHeader)
            {
                // The header sits above top; anchor 33 is horizontal centre plus bottom, so the
                // title ends 5 pixels above top.
                g.setClip(0, 0, menupanel.width, 30);
                g.setColor(0xffffff);
                g.drawString((new StringBuffer()).append(menupanel.keyLabel).append("键菜单").toString(), RpgCanvas.screenWidth >> 1, menupanel.top - 5, 33);
                // frameCount % 4 shifts each arrow by 0 to 3 pixels from frame to frame, with the
                // left arrow moving right and the right arrow moving left.
                RpgCanvas.drawArrow(g, menupanel.left + RpgCanvas.frameCount % 4, menupanel.top - 20, 1);
                RpgCanvas.drawArrow(g, (menupanel.left + menupanel.width) - RpgCanvas.frameCount % 4 - 15, menupanel.top - 20, 0);
            }
            int j;
            // Type 5 panels recompute scrollIndex and firstVisibleIndex from shared world state on
            // every paint, so any key handling that changes that state takes effect here.
            if(menupanel.type == 5)
            {
                // j is the digit value of selectedKey: '0' gives 0 for the all-groups view, '3'
                // gives 3.
                j = menupanel.selectedKey - 48;
                if(RpgCanvas.world.numbered)
                {
                    if(RpgCanvas.world.groups[j].size() > 0)
                    {
                        // scrollPos is kept between 0 and selectPos[j]; if selectPos[j] minus
                        // scrollPos would index past the end of groups[j], scrollPos goes up by
                        // one.
                        if(RpgCanvas.world.scrollPos < 0)
                            RpgCanvas.world.scrollPos = 0;
                        else
                        if(RpgCanvas.world.selectPos[j] < RpgCanvas.world.scrollPos)
                            RpgCanvas.world.scrollPos = RpgCanvas.world.selectPos[j];
                        if((RpgCanvas.world.selectPos[j] - RpgCanvas.world.scrollPos) >= RpgCanvas.world.groups[j].size())
                            RpgCanvas.world.scrollPos++;
                        // Stored entries are 1-based running counts of added rows, so subtracting
                        // removedCount and 1 turns them into items indexes: entry 205 after 5
                        // trimmed rows is index 199.
                        menupanel.scrollIndex = ((Integer)RpgCanvas.world.groups[j].elementAt(RpgCanvas.world.selectPos[j] - RpgCanvas.world.scrollPos)).intValue() - menupanel.removedCount - 1;
                        // firstPos[j] is pulled back to the last entry of groups[j] so the
                        // following elementAt stays in range.
                        if(RpgCanvas.world.firstPos[j] >= RpgCanvas.world.groups[j].size())
                            RpgCanvas.world.firstPos[j] = RpgCanvas.world.groups[j].size() - 1;
                        menupanel.firstVisibleIndex = ((Integer)RpgCanvas.world.groups[j].elementAt(RpgCanvas.world.firstPos[j])).intValue() - menupanel.removedCount - 1;
                    } else
                    {
                        // An empty group is drawn from the top.
                        menupanel.scrollIndex = 0;
                        menupanel.firstVisibleIndex = 0;
                    }
                } else
                if(menupanel.selectedKey > '0')
                {
                    // In unnumbered group view, lineLists[j - 1] holds the running counts of every
                    // row tagged j, and scrollOffsets[j] is how many of that group's rows are
                    // scrolled past.
                    if(RpgCanvas.world.lineLists[j - 1].size() > 0)
                    {
                        menupanel.scrollIndex = ((Integer)RpgCanvas.world.lineLists[j - 1].elementAt(RpgCanvas.world.scrollOffsets[j])).intValue() - menupanel.removedCount - 1;
                        menupanel.firstVisibleIndex = ((Integer)RpgCanvas.world.lineLists[j - 1].elementAt(0)).intValue() - menupanel.removedCount - 1;
                    } else
                    {
                        menupanel.scrollIndex = 0;
                        menupanel.firstVisibleIndex = 0;
                    }
                } else
                {
                    // For '0', the offset is a plain index into items.
                    menupanel.scrollIndex = RpgCanvas.world.scrollOffsets[j];
                    menupanel.firstVisibleIndex = 0;
                }
            }
            // A background of 0, the default, draws nothing, so whatever is already on screen
            // shows through.
            if(menupanel.background == -1)
                RpgCanvas.drawBackground(g);
            else
            if(menupanel.background == -3)
                RpgCanvas.drawTiledPanel(g, menupanel.left, menupanel.top, menupanel.width, menupanel.bottom - menupanel.top);
            else
            if(menupanel.background > 0)
            {
                g.setClip(menupanel.left, menupanel.top, menupanel.width, menupanel.bottom - menupanel.top);
                g.setColor(menupanel.background);
                g.fillRect(menupanel.left, menupanel.top, menupanel.width, menupanel.bottom - menupanel.top);
            }
            // usedHeight restarts on each paint and grows with each drawn row; itemAt divides it
            // by fontHeight to estimate the rows in a page.
            menupanel.usedHeight = 0;
            int k;
            // Rows below fixedCount are always drawn first at the top, whatever scrollIndex is, so
            // they stay in place while the rest scrolls.
            for(k = 0; k < menupanel.fixedCount; k++)
            {
                StyledText styledtext = (StyledText)menupanel.items.elementAt(k);
                g.setClip(menupanel.left, menupanel.top, menupanel.width, menupanel.bottom - menupanel.top);
                styledtext.draw(g, 0xffffff, menupanel.left, menupanel.top + menupanel.usedHeight, menupanel.left, RpgCanvas.screenWidth - menupanel.left, false);
                menupanel.usedHeight += styledtext.lineHeight;
            }

            // Scrolled rows start at scrollIndex, but never before the fixed rows.
            if(k < menupanel.scrollIndex)
                k = menupanel.scrollIndex;
            menupanel.visibleCount = 0;
            int l;
            // visibleCount also counts the row that turns out not to fit and ends the loop.
            for(; menupanel.usedHeight < menupanel.bottom - menupanel.top && k < menupanel.items.size(); k++)
            {
                menupanel.visibleCount++;
                StyledText line = (StyledText)menupanel.items.elementAt(k);
                // A row that would cross bottom is not drawn, so only whole rows appear.
                if(menupanel.top + menupanel.usedHeight + line.lineHeight > menupanel.bottom)
                    break;
                g.setClip(menupanel.left, menupanel.top, menupanel.width, menupanel.bottom - menupanel.top);
                // cursor counts only the scrollable rows, so the cursor row is cursor plus
                // fixedCount; only types 3 and 31 get the blue bar behind it.
                if(k == menupanel.cursor + menupanel.fixedCount && (menupanel.type == 3 || menupanel.type == 31))
                {
                    g.setColor(0x30d0ff);
                    g.fillRect(menupanel.left, menupanel.top + menupanel.usedHeight, menupanel.width, line.lineHeight);
                }
                // 类型5只显示当前分组的行
                if((line.defaultTag == menupanel.selectedKey || menupanel.selectedKey == '0') && menupanel.type == 5 || menupanel.type != 5)
                {
                    // In numbered mode the selected message is marked. In a single group, lineEnd
                    // is matched against that group's selectPos; in the all view, lineStart is
                    // matched against selectPos[0]. highlighted records that the selection was on
                    // screen.
                    if(RpgCanvas.world.selectPos != null && menupanel.type == 5 && ((menupanel.selectedKey > '0' && line.lineEnd == RpgCanvas.world.selectPos[line.defaultTag - 48]) || (menupanel.selectedKey == '0' && line.lineStart == RpgCanvas.world.selectPos[0])) && RpgCanvas.world.numbered)
                    {
                        g.setColor(0x21849c);
                        g.fillRect(menupanel.left, menupanel.top + menupanel.usedHeight, RpgCanvas.screenWidth, line.lineHeight);
                        highlighted = true;
                    }
                    // In numbered type 5 mode, rows with a negative lineEnd are skipped and take
                    // no height.
                    if(RpgCanvas.world.numbered && line.lineEnd >= 0 || !RpgCanvas.world.numbered || menupanel.type != 5)
                    {
                        // The last argument is true only for the cursor row of types 3 and 8, and
                        // only when that row is wider than the panel.
                        line.draw(g, 0, menupanel.left, menupanel.top + menupanel.usedHeight, 0, 1000, k == menupanel.cursor + menupanel.fixedCount && (menupanel.type == 3 || menupanel.type == 8) && line.lineWidth > menupanel.width);
                        menupanel.usedHeight += line.lineHeight;
                    }
                }
                // lastCompared ends as the index of the last row examined, whether drawn or
                // filtered out; the down arrow and paging test whether rows remain after it.
                menupanel.lastCompared = k;
            }

            // If the selected message was not drawn, scrollPos drops by one per paint, but not
            // below 0, so the first drawn message moves toward the selection over later frames.
            if(menupanel.type == 5 && RpgCanvas.world.numbered && !highlighted)
            {
                RpgCanvas.world.scrollPos--;
                if(RpgCanvas.world.scrollPos < 0)
                    RpgCanvas.world.scrollPos = 0;
            }
            if(menupanel.contentHeight > menupanel.bottom - menupanel.top)
                menupanel.visibleCount--;
            // The footer sits in a yellow strip one font height tall just below bottom, outside
            // the row clip; anchor 17 centres the text horizontally with its top at bottom.
            if(menupanel.footer != null)
            {
                g.setClip(menupanel.left, menupanel.bottom, menupanel.width, RpgCanvas.fontHeight);
                g.setColor(0xffff00);
                g.fillRect(menupanel.left, menupanel.bottom, menupanel.width, RpgCanvas.fontHeight);
                g.setColor(0);
                g.drawString(menupanel.footer, RpgCanvas.screenWidth / 2, menupanel.bottom, 17);
            }
            if(menupanel.type == 5)
            {
                // The arrows move by 0 to 3 pixels with frameCount. Up means rows exist before the
                // current top; down means rows exist after lastCompared.
                l = RpgCanvas.frameCount % 4;
                if(menupanel.scrollIndex > menupanel.firstVisibleIndex)
                    RpgCanvas.drawSmallIcon(g, 143, menupanel.top - l, 2);
                if(menupanel.selectedKey - 48 > 0)
                {
                    // For a single group, the test uses that group's last running count from
                    // lineLists, turned into an items index the same way as above.
                    if(RpgCanvas.world.lineLists[menupanel.selectedKey - 49].size() > 0 && menupanel.lastCompared < ((Integer)RpgCanvas.world.lineLists[menupanel.selectedKey - 49].elementAt(RpgCanvas.world.lineLists[menupanel.selectedKey - 49].size() - 1)).intValue() - menupanel.removedCount - 1)
                        RpgCanvas.drawSmallIcon(g, 143, (menupanel.bottom - 12) + l, 3);
                } else
                if(menupanel.lastCompared < menupanel.items.size() - 1)
                    RpgCanvas.drawSmallIcon(g, 143, (menupanel.bottom - 12) + l, 3);
            } else
            if(menupanel.contentHeight > menupanel.bottom - menupanel.top && menupanel.type != 6)
            {
                // Other types show arrows only when contentHeight exceeds the panel height, and
                // type 6 never shows them.
                l = RpgCanvas.frameCount % 4;
                if(menupanel.scrollIndex > menupanel.fixedCount)
                    RpgCanvas.drawSmallIcon(g, 143, menupanel.top - l, 2);
                if(menupanel.lastCompared < menupanel.items.size() - 1)
                    RpgCanvas.drawSmallIcon(g, 143, (menupanel.bottom - 12) + l, 3);
            }
            if(menupanel.border > 0)
            {
                // The frame lies 5 pixels outside the panel on every side and reaches down past
                // the footer when there is one.
                int frameBottom = menupanel.bottom + 5;
                if(menupanel.footer != null)
                    frameBottom += RpgCanvas.fontHeight;
                RpgCanvas.drawFrame(g, menupanel.left - 5, menupanel.top - 5, (menupanel.left + menupanel.width) + 5, frameBottom);
            }
            // Only the labels at softKeys[1] and softKeys[3] are drawn; border 2 passes true to
            // drawCommandBar.
            if(menupanel.softKeys != null)
                RpgCanvas.drawCommandBar(g, menupanel.softKeys[1], menupanel.softKeys[3], menupanel.border == 2);
        }

    }

    /**
     * Handles one key press and always returns -1000. i is the raw key code and j its mapped
     * value, compared against 1 up, 6 down, 2 page back, 5 page forward and 8 confirm, matching
     * the MIDP Canvas game action constants. Code -6 pairs with the left soft key entries of
     * softKeys and -7 with the right. An open submenu takes every key.
     */
    public final int itemAt(int i)
    {
        int j = RpgCanvas.mapKeyCode(i);
        if(submenu != null)
        {
            // -7 closes only the submenu and leaves this panel open.
            if(i == -7)
            {
                submenu = null;
            } else
            if(i == -6 || j == 8)
            {
                // For a type 3 parent, the command is prefix, then the parent's current entry,
                // then the chosen submenu entry, all from encodedText; other types send prefix
                // plus the submenu entry.
                String s = prefix;
                if(type == 3)
                {
                    StyledText current = (StyledText)items.elementAt(cursor + fixedCount);
                    s = (new StringBuffer()).append(s).append(current.encodedText).toString();
                }
                StyledText chosen = (StyledText)submenu.items.elementAt(submenu.cursor + submenu.fixedCount);
                RpgCanvas.sendCommand((new StringBuffer()).append(s).append(chosen.encodedText).toString());
                submenu = null;
                // Choosing from a submenu also closes the parent panel.
                RpgCanvas.world.menuStack.removeElement(this);
            } else
            {
                navigate(submenu, j);
            }
        } else
        if(type == 3 || type == 31)
        {
            // -7 reopens the key menu, the codes 49 to 57 ('1' to '9') pick cursor 0 to 8
            // directly, confirm picks the current cursor, and any other key moves it.
            if(i == -7)
            {
                // This reduces to: not inline, or a shortcut above 'a'. An inline panel with a
                // lower shortcut ignores the key.
                if(!inline || inline && shortcut > 'a')
                {
                    showKeyMenu(this, shortcut);
                    RpgCanvas.world.menuStack.removeElement(this);
                }
            } else
            if(i >= 49 && i <= 57)
                selectIndex(i - 49);
            else
            if(i == -6 || j == 8)
                selectIndex(cursor);
            else
                navigate(this, j);
        } else
        if(type == 5)
        {
            // k is the group digit. In numbered mode, selectPos[k] is the selected message and
            // scrollPos is how far it sits below the first drawn message.
            int k = selectedKey - 48;
            if(RpgCanvas.world.numbered)
            {
                if(j == 1)
                {
                    if(RpgCanvas.world.scrollPos > 0)
                        RpgCanvas.world.scrollPos--;
                    if(RpgCanvas.world.selectPos[k] > 0)
                        RpgCanvas.world.selectPos[k]--;
                    // The selection can't move above firstPos[k], the oldest message still kept
                    // after trimming.
                    if(RpgCanvas.world.selectPos[k] < RpgCanvas.world.firstPos[k])
                        RpgCanvas.world.selectPos[k] = RpgCanvas.world.firstPos[k];
                } else
                if(j == 6)
                {
                    // limit is the smaller of pageSize - 1 and counts[k] - 1; with pageSize 10 and
                    // 4 messages it is 3, so scrollPos stops there.
                    int limit = (pageSize - 1) <= RpgCanvas.world.counts[k] - 1 ? pageSize - 1 : RpgCanvas.world.counts[k] - 1;
                    if(RpgCanvas.world.selectPos[k] < RpgCanvas.world.counts[k] - 1)
                    {
                        RpgCanvas.world.selectPos[k]++;
                        if(RpgCanvas.world.scrollPos < limit)
                            RpgCanvas.world.scrollPos++;
                    }
                } else
                if(j == 8 || i == -6)
                {
                    String label;
                    // Confirm posts the text KeyLabels gives for the current group, if there is
                    // any.
                    if((label = KeyLabels.lookup(selectedKey)) != null)
                        RpgCanvas.messages.addElement(label);
                } else
                if(j == 2)
                {
                    int pos;
                    // pos is the message at the top of the page. Paging back puts the selection a
                    // full page above it, at the top: with selectPos 30, scrollPos 4 and pageSize
                    // 10, pos is 26 and the selection becomes 16.
                    if((pos = RpgCanvas.world.selectPos[k] - RpgCanvas.world.scrollPos) - pageSize >= 0)
                    {
                        RpgCanvas.world.selectPos[k] = pos - pageSize;
                        RpgCanvas.world.scrollPos = 0;
                    }
                } else
                if(j == 5)
                {
                    int pos;
                    // Paging forward is the mirror case and is allowed only if pos plus pageSize
                    // is still below counts[k].
                    if((pos = RpgCanvas.world.selectPos[k] - RpgCanvas.world.scrollPos) + pageSize <= RpgCanvas.world.counts[k] - 1)
                    {
                        RpgCanvas.world.selectPos[k] = pos + pageSize;
                        RpgCanvas.world.scrollPos = 0;
                    }
                }
            } else
            {
                if(j == 1)
                {
                    // Unnumbered mode scrolls by rows, and only when the content is taller than
                    // the panel.
                    if(contentHeight > bottom - top && RpgCanvas.world.scrollOffsets[k] > 0)
                        RpgCanvas.world.scrollOffsets[k]--;
                } else
                if(j == 6)
                {
                    if(k > 0)
                    {
                        // Scrolling down stops once paint has reached the group's last row.
                        if(RpgCanvas.world.lineLists[selectedKey - 49].size() > 0 && lastCompared < ((Integer)RpgCanvas.world.lineLists[selectedKey - 49].elementAt(RpgCanvas.world.lineLists[selectedKey - 49].size() - 1)).intValue() - removedCount - 1)
                            RpgCanvas.world.scrollOffsets[k]++;
                    } else
                    if(lastCompared < items.size() - 1)
                        RpgCanvas.world.scrollOffsets[k]++;
                } else
                if(j == 2)
                {
                    // A page is estimated as usedHeight over fontHeight: 120 pixels drawn at
                    // fontHeight 12 moves back 10 rows, stopping at 0.
                    RpgCanvas.world.scrollOffsets[k] -= usedHeight / RpgCanvas.fontHeight;
                    if(RpgCanvas.world.scrollOffsets[k] < 0)
                        RpgCanvas.world.scrollOffsets[k] = 0;
                } else
                if(j == 5)
                {
                    if(selectedKey > '0')
                    {
                        int size;
                        // An empty group has nothing to page through, so the key is ignored.
                        if((size = RpgCanvas.world.lineLists[selectedKey - 49].size()) == 0)
                            return -1000;
                        if(lastCompared < ((Integer)RpgCanvas.world.lineLists[selectedKey - 49].elementAt(RpgCanvas.world.lineLists[selectedKey - 49].size() - 1)).intValue() - removedCount - 1)
                        {
                            RpgCanvas.world.scrollOffsets[k] += usedHeight / RpgCanvas.fontHeight;
                            // An offset past size minus the page rows is set to that difference
                            // plus one.
                            if(RpgCanvas.world.scrollOffsets[k] > size - usedHeight / RpgCanvas.fontHeight)
                                RpgCanvas.world.scrollOffsets[k] = size - usedHeight / RpgCanvas.fontHeight + 1;
                        }
                    } else
                    if(lastCompared < items.size() - 1)
                    {
                        // In the all view, the next page starts right after the last row paint
                        // examined.
                        RpgCanvas.world.scrollOffsets[k] = lastCompared + 1;
                        if(RpgCanvas.world.scrollOffsets[k] > items.size() - usedHeight / RpgCanvas.fontHeight)
                            RpgCanvas.world.scrollOffsets[k] = items.size() - usedHeight / RpgCanvas.fontHeight + 1;
                    }
                }
                // -7 or '#' closes the log and resets world.menuIndex; '5' turns numbered mode on,
                // and only this unnumbered branch can reach that.
                if(i == -7 || i == 35)
                {
                    RpgCanvas.world.menuStack.removeElement(this);
                    RpgCanvas.world.menuIndex = 0;
                } else
                if(i == 53 && !RpgCanvas.world.numbered)
                {
                    RpgCanvas.world.numbered = true;
                }
            }
        } else
        if(j == 1)
        {
            // Plain scrolling types move one row at a time, and only when the content overflows.
            if(contentHeight > bottom - top && scrollIndex > 0)
                scrollIndex--;
        } else
        if(j == 6)
        {
            if(contentHeight > bottom - top && lastCompared < items.size() - 1)
                scrollIndex++;
        } else
        if(j == 2)
        {
            // Paging back walks upward from the row above the top, adding row heights until they
            // exceed the panel height; the new top is the row after the one that overflowed. With
            // height 100, 30-pixel rows and scrollIndex 10, rows 9, 8 and 7 fit at 90 and row 6
            // overflows, so scrollIndex becomes 7.
            if(scrollIndex > 0)
            {
                // lastCompared serves as the walking index here and stays changed until the next
                // paint sets it again.
                lastCompared = scrollIndex - 1;
                int height = 0;
                do
                {
                    if(lastCompared < 0)
                        return -1000;
                    height += ((StyledText)items.elementAt(lastCompared)).lineHeight;
                    if(height > bottom - top)
                    {
                        scrollIndex = lastCompared + 1;
                        return -1000;
                    }
                    lastCompared--;
                } while(lastCompared >= 0);
                // If every earlier row fits, the page starts at row 0.
                scrollIndex = 0;
                return -1000;
            }
            // When already at the top, backAction is sent once and cleared so a repeated key
            // doesn't resend it, and the panel closes.
            if(backAction != null)
            {
                RpgCanvas.sendCommand(backAction);
                backAction = null;
                RpgCanvas.world.menuStack.removeElement(this);
                RpgCanvas.world.menuOpen = false;
            }
        } else
        if(j == 5)
        {
            if(lastCompared < items.size() - 1)
            {
                // The next page starts right after the last row paint examined, capped near the
                // end with the same usedHeight estimate.
                scrollIndex = lastCompared + 1;
                if(scrollIndex > items.size() - usedHeight / RpgCanvas.fontHeight)
                    scrollIndex = items.size() - usedHeight / RpgCanvas.fontHeight + 1;
            } else
            if(nextAction != null)
            {
                // At the end of the list, nextAction is sent once and cleared, and the panel
                // closes.
                RpgCanvas.sendCommand(nextAction);
                nextAction = null;
                RpgCanvas.world.menuStack.removeElement(this);
                RpgCanvas.world.menuOpen = false;
            }
        } else
        if(softKeys == null && type == 2)
        {
            // A type 2 panel without soft keys closes on any other key, reopening the key menu
            // first when shortcut is set.
            if(shortcut > 0)
                showKeyMenu(this, shortcut);
            RpgCanvas.world.menuStack.removeElement(this);
            RpgCanvas.world.menuOpen = false;
        } else
        if(type == 5 && (j == 8 || i == -6 || i == -7))
        {
            RpgCanvas.world.menuStack.removeElement(this);
            RpgCanvas.world.menuIndex = 0;
        } else
        if(softKeys != null)
            if(softKeys[1] != null && i == -6)
            {
                // When options is set, the left soft key opens the options as a submenu instead of
                // sending softKeys[0].
                if(options != null)
                {
                    submenu = RpgCanvas.world.openMenu(buildOptionsLink(), false);
                } else
                {
                    String command = (new StringBuffer()).append(prefix).append(softKeys[0]).toString();
                    activate(command);
                }
            } else
            if(softKeys[3] != null && i == -7)
            {
                String command = (new StringBuffer()).append(prefix).append(softKeys[2]).toString();
                activate(command);
            }
        return -1000;
    }

    /**
     * Moves the cursor of the given panel, either this panel or its submenu, then scrolls it so
     * the cursor row lies within the range paint last drew. Page steps use maxStep, the largest
     * row count seen on one page so far, which only ever grows.
     */
    private void navigate(MenuPanel menupanel, int i)
    {
        // j is the number of rows drawn on the last paint, from scrollIndex through lastCompared.
        int j = (menupanel.lastCompared - menupanel.scrollIndex) + 1;
        if(menupanel.maxStep < j)
            menupanel.maxStep = j;
        if(i == 1)
        {
            // Up and down wrap among the non-fixed rows: with 5 items and 2 fixed, cursor runs 0
            // to 2, and up from 0 goes to 2.
            if(menupanel.cursor > 0)
                menupanel.cursor--;
            else
                menupanel.cursor = menupanel.items.size() - menupanel.fixedCount - 1;
        } else
        if(i == 6)
        {
            if(menupanel.cursor < menupanel.items.size() - menupanel.fixedCount - 1)
                menupanel.cursor++;
            else
                menupanel.cursor = 0;
        } else
        if(i == 2)
        {
            // Paging back moves the top, the last row and the cursor together by maxStep, then
            // keeps the top at least fixedCount and the cursor at least 0.
            if(menupanel.scrollIndex > menupanel.fixedCount)
            {
                menupanel.scrollIndex -= menupanel.maxStep;
                menupanel.lastCompared -= menupanel.maxStep;
                menupanel.cursor -= menupanel.maxStep;
                if(menupanel.scrollIndex < menupanel.fixedCount)
                    menupanel.scrollIndex = menupanel.fixedCount;
                if(menupanel.cursor < 0)
                    menupanel.cursor = 0;
            } else
            if(backAction != null)
            {
                // At the top of the list, backAction is sent once, and this panel, not the one
                // passed in, is closed.
                RpgCanvas.sendCommand(backAction);
                backAction = null;
                RpgCanvas.world.menuStack.removeElement(this);
            }
        } else
        if(i == 5)
            if(menupanel.lastCompared < menupanel.items.size() - 1)
            {
                // Paging forward shifts the same three values by maxStep, then caps the top at the
                // last item and the cursor at the last non-fixed row.
                menupanel.scrollIndex += menupanel.maxStep;
                menupanel.lastCompared += menupanel.maxStep;
                menupanel.cursor += menupanel.maxStep;
                int k;
                if((k = (menupanel.items.size() - 1) - menupanel.scrollIndex) < 0)
                    menupanel.scrollIndex += k;
                int l;
                if((l = (menupanel.items.size() - 1) - menupanel.fixedCount - menupanel.cursor) < 0)
                    menupanel.cursor += l;
            } else
            if(nextAction != null)
            {
                RpgCanvas.sendCommand(nextAction);
                backAction = null;
                RpgCanvas.world.menuStack.removeElement(this);
            }
        // Pull the top up until the cursor row is not above it.
        for(; menupanel.scrollIndex > menupanel.cursor + menupanel.fixedCount; menupanel.scrollIndex--);
        int offset;
        // Then push the top down by as many rows as the cursor lies past lastCompared:
        // lastCompared 8 with the cursor on row 11 moves scrollIndex down by 3.
        for(offset = 0; menupanel.lastCompared + offset < menupanel.cursor + menupanel.fixedCount; offset++)
            menupanel.scrollIndex++;

    }

    /**
     * Acts on entry i, counted after the fixed rows; an out-of-range value returns with nothing
     * changed. A \030 control character in rawText, found after its first character, makes a new
     * menu; otherwise the entry runs as an inline action or is sent as a command.
     */
    private void selectIndex(int i)
    {
        if(i < 0 || i + fixedCount >= items.size())
            return;
        cursor = i;
        StyledText styledtext = (StyledText)items.elementAt(cursor + fixedCount);
        int j;
        // A marker at index 0 counts as no marker, because the test is greater than 0.
        if((j = styledtext.rawText.indexOf('\030')) > 0)
        {
            if(options == null)
            {
                int k = j;
                StyledText selected = styledtext;
                MenuPanel menupanel = this;
                // An 's' after the marker posts a select message built from the next character,
                // prefix and encodedText, instead of a menu.
                if(selected.rawText.charAt(k + 1) == 's')
                {
                    String s = (new StringBuffer()).append("<r>select").append(selected.rawText.charAt(k + 2)).append(" ").toString();
                    if(menupanel.prefix != null)
                        s = (new StringBuffer()).append(s).append(menupanel.prefix).toString();
                    String message = (new StringBuffer()).append(s).append(selected.encodedText).toString();
                    RpgCanvas.messages.addElement(message);
                } else
                {
                    StringBuffer stringbuffer = new StringBuffer("<menu");
                    // Shortcuts from 'a' upward add a (g:) tag holding the next letter, so
                    // shortcut 'c' writes (g:d); showKeyMenu looks for the same tag in stateStack
                    // entries.
                    if(menupanel.shortcut >= 'a')
                    {
                        stringbuffer.append("(g:");
                        stringbuffer.append((char)(menupanel.shortcut + 1));
                        stringbuffer.append(")");
                    }
                    stringbuffer.append(">");
                    // The title is the rawText between the first '.' and the marker; with no '.',
                    // it starts at index 0.
                    stringbuffer.append(selected.rawText.substring(selected.rawText.indexOf(".") + 1, k));
                    int end;
                    if((end = selected.rawText.indexOf(";", k + 1)) < 0)
                        end = selected.rawText.length();
                    // Each letter from a to r between the marker and the next ';', or the end,
                    // adds an item whose command is prefix, encodedText, a space and the letter,
                    // with its label taken from lookupTable.
                    for(int pos = k + 1; pos < end; pos++)
                    {
                        char c;
                        if((c = selected.rawText.charAt(pos)) >= 'a' && c <= 'r')
                        {
                            String label;
                            // If any letter has no label, the whole menu is dropped: the panel
                            // closes and nothing is posted.
                            if((label = (String)RpgCanvas.lookupTable.get((new StringBuffer()).append("").append(c).toString())) == null)
                            {
                                RpgCanvas.world.menuStack.removeElement(menupanel);
                                return;
                            }
                            stringbuffer.append("|[");
                            if(menupanel.prefix != null)
                                stringbuffer.append(menupanel.prefix);
                            stringbuffer.append(selected.encodedText);
                            stringbuffer.append(" ");
                            stringbuffer.append(c);
                            stringbuffer.append("]");
                            stringbuffer.append(label);
                        }
                    }

                    // Text after that ';' is split on ';' and '['. In each token, the text from
                    // its second character up to the first ']' becomes the command suffix, and the
                    // text after ']' becomes the label.
                    RpgCanvas.instance.setParseSource(selected.rawText, end + 1, ";[");
                    String token;
                    while((token = RpgCanvas.instance.nextToken()) != null) 
                    {
                        int close = token.indexOf("]");
                        stringbuffer.append("|[");
                        if(menupanel.prefix != null)
                            stringbuffer.append(menupanel.prefix);
                        stringbuffer.append(selected.encodedText);
                        stringbuffer.append(" ");
                        stringbuffer.append(token.substring(1, close));
                        stringbuffer.append("]");
                        stringbuffer.append(token.substring(close + 1));
                    }
                    RpgCanvas.messages.addElement(stringbuffer.toString());
                }
                // The new menu reaches the screen through messages, and this panel closes.
                RpgCanvas.world.menuStack.removeElement(this);
                return;
            }
            int l = j;
            StyledText entry = styledtext;
            MenuPanel owner = this;
            StringBuffer menuBuffer = new StringBuffer("<menu(s)(nonum)>");
            // When options is set, a 'z' after the marker lists every option. Otherwise each later
            // character is a base 36 digit naming an option: '0' to '9' are 0 to 9 and 'a' is 10,
            // so 'c' picks options[12].
            if(entry.rawText.charAt(l + 1) == 'z')
            {
                for(int idx = 0; idx < owner.options.length; idx++)
                {
                    menuBuffer.append('|');
                    menuBuffer.append(owner.options[idx]);
                }

            } else
            {
                for(int pos = l + 1; pos < entry.rawText.length(); pos++)
                {
                    char ch;
                    char index;
                    if((ch = entry.rawText.charAt(pos)) >= 'a')
                        index = (char)(((char)(ch - 97)) + 10);
                    else
                        index = (char)(ch - 48);
                    // Values outside 0 to 35 are skipped; characters below '0' wrap to large char
                    // values and fail the same test.
                    if(index >= 0 && index < '$')
                    {
                        menuBuffer.append('|');
                        menuBuffer.append(owner.options[index]);
                    }
                }

            }
            // The submenu is drawn over this panel and takes its keys; this panel stays open.
            submenu = RpgCanvas.world.openMenu(menuBuffer.toString(), false);
            return;
        }
        if(inline)
        {
            // Inline entries starting with '1' carry a login address. Without '#', only the text
            // after the last '/' is kept; with '#', the whole address is kept. prefix goes into
            // extraParams before the login starts.
            if(styledtext.encodedText.charAt(0) == '1')
            {
                String address = styledtext.encodedText.substring(1);
                if(address.indexOf("#") < 0)
                    RpgCanvas.proxyAddress = address.substring(address.lastIndexOf('/') + 1);
                else
                    RpgCanvas.proxyAddress = address;
                RpgCanvas.extraParams = prefix;
                RpgCanvas.loginProgress = 133;
                RpgCanvas.login();
                RpgCanvas.world.menuStack.removeElement(this);
                return;
            }
            // Inline entries starting with the \034 control character are sent whole, without
            // prefix. Other inline entries do nothing and leave the panel open.
            if(styledtext.encodedText.charAt(0) == '\034')
            {
                RpgCanvas.sendCommand(styledtext.encodedText);
                RpgCanvas.world.menuStack.removeElement(this);
                return;
            }
        } else
        {
            String command;
            // Plain entries send prefix plus encodedText; if that is empty, nothing is sent, but
            // the panel still closes.
            if((command = (new StringBuffer()).append(prefix).append(styledtext.encodedText).toString()).length() > 0)
            {
                RpgCanvas.sendCommand(command);
                // A first character of space or above sets waitState to 1; commands starting with
                // a control character leave it alone.
                if(command.charAt(0) >= ' ')
                    RpgCanvas.waitState = 1;
            }
            RpgCanvas.world.menuStack.removeElement(this);
            return;
        }
    }

    /**
     * Builds the same markup selectIndex makes for a 'z' marker: every option, each preceded by
     * '|'.
     */
    private String buildOptionsLink()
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
     * Runs a soft key command. The lone \033 character reopens the key menu for shortcut instead
     * of being sent, an empty string sends nothing, and anything else goes to sendCommand. The
     * panel always closes, and types 2 and 4 also clear menuOpen.
     */
    private void activate(String s)
    {
        if(s.equals("\033"))
            showKeyMenu(this, shortcut);
        else
        if(s.length() > 0)
            RpgCanvas.sendCommand(s);
        if(type == 2 || type == 4)
            RpgCanvas.world.menuOpen = false;
        RpgCanvas.world.menuStack.removeElement(this);
    }

    /**
     * Returns to an earlier menu for level c. It pops stateStack, discarding entries whose (g:
     * letter is c or above, until it finds one with no tag or a lower letter: with c = 'c', an
     * entry tagged (g:d) is dropped and one tagged (g:b) is kept. The kept entry is posted to
     * messages and pushed back, so it stays on the stack.
     */
    public static void showKeyMenu(MenuPanel menupanel, char c)
    {
        String s = null;
        while(!RpgCanvas.stateStack.empty()) 
        {
            s = (String)RpgCanvas.stateStack.pop();
            int i;
            if((i = s.indexOf("(g:")) < 0 || s.charAt(i + 3) < c)
                break;
            s = null;
        }
        if(s != null)
        {
            RpgCanvas.messages.addElement(s);
            RpgCanvas.stateStack.push(s);
            // For 'c', 'e' and every second letter up to 'w', a '?' command also goes out, with
            // the panel's prefix unless the panel is inline.
            if(c > 'a' && c < 'y' && (c - 97) % 2 == 0)
                if(menupanel == null)
                    RpgCanvas.sendCommand("?");
                else
                if(!menupanel.inline)
                    RpgCanvas.sendCommand((new StringBuffer()).append(menupanel.prefix).append("?").toString());
        } else
        {
            // When no entry qualifies, the stack is empty by now; '?' is sent, with prefix when a
            // panel is given, and stopped is cleared.
            if(menupanel != null)
                RpgCanvas.sendCommand((new StringBuffer()).append(menupanel.prefix).append("?").toString());
            else
                RpgCanvas.sendCommand("?");
            RpgCanvas.stopped = false;
        }
    }

    /**
     * Returns 0 whatever vector is passed.
     */
    public final byte pick(Vector vector)
    {
        return 0;
    }

    /**
     * Splits s into rows through StyledText.layout, passing i and starting with c, and appends
     * them with tag as their group; returns the total height added, which also goes into
     * contentHeight. For type 5 panels each call is one message: its rows are entered in the world
     * lists, the counts advance, and only the newest 200 rows are kept.
     */
    public final int addItems(String s, char c, int i, char tag)
    {
        int j = 0;
        int k = 0;
        boolean groupAdded = false;
        while(j < s.length()) 
        {
            StyledText styledtext = new StyledText();
            styledtext.defaultTag = tag;
            // layout returns where the next row starts, and StyledText.lastChar passes its value
            // on to the next layout call.
            j = styledtext.layout(s, j, i, c);
            c = StyledText.lastChar;
            k += styledtext.lineHeight;
            contentHeight += styledtext.lineHeight;
            // While counting, each row stores its group's and the overall message number, which
            // paint compares with selectPos.
            if(RpgCanvas.world.counts != null && RpgCanvas.world.counting && tag > '0' && type == 5)
            {
                styledtext.lineEnd = RpgCanvas.world.counts[tag - 48];
                styledtext.lineStart = RpgCanvas.world.counts[0];
            }
            items.addElement(styledtext);
            addedCount++;
            if(tag > '0' && type == 5)
            {
                // Entries are the running count addedCount, which never drops when rows are
                // trimmed; paint subtracts removedCount and 1 to get an index.
                RpgCanvas.world.lineLists[tag - 48 - 1].addElement(new Integer(addedCount));
                // Only the first row of a message goes into groups[tag] and groups[0], so those
                // lists map message numbers to rows.
                if(!groupAdded && RpgCanvas.world.counting)
                {
                    groupAdded = true;
                    RpgCanvas.world.groups[tag - 48].addElement(new Integer(addedCount));
                    RpgCanvas.world.groups[0].addElement(new Integer(addedCount));
                }
            }
        }
        if(RpgCanvas.world.counts != null && RpgCanvas.world.counting && type == 5)
        {
            if(RpgCanvas.world.tagA == null)
                RpgCanvas.world.tagA = "a";
            if(RpgCanvas.world.tagB == null)
                RpgCanvas.world.tagB = "a";
            // Keys are the tag, a space and the group's message number (tag '2' at count 7 gives
            // "2 7"), plus "0 " and the overall number; both map to tagA and tagB joined by a tab,
            // each defaulting to "a".
            String groupKey = (new StringBuffer()).append(tag).append(" ").append(RpgCanvas.world.counts[tag - 48]).toString();
            RpgCanvas.world.labelMap.put(groupKey, (new StringBuffer()).append(RpgCanvas.world.tagA).append("\t").append(RpgCanvas.world.tagB).toString());
            String allKey = (new StringBuffer()).append("0 ").append(RpgCanvas.world.counts[0]).toString();
            RpgCanvas.world.labelMap.put(allKey, (new StringBuffer()).append(RpgCanvas.world.tagA).append("\t").append(RpgCanvas.world.tagB).toString());
            if(tag > '0' && type == 5)
            {
                // Counts advance only after the keys are written, and only for tags above '0', so
                // the message just added keeps the numbers stored in its rows.
                RpgCanvas.world.counts[tag - 48]++;
                RpgCanvas.world.counts[0]++;
            }
        }
        if(type == 5)
            for(; items.size() > 200; removedCount++)
            {
                StyledText first = (StyledText)items.elementAt(0);
                if(first.lineEnd > 0 && first.defaultTag > '0' && type == 5)
                {
                    // Trimming a numbered row moves firstPos past its message, and moves selectPos
                    // too if the selection was at or before it, for both the group and the all
                    // view.
                    RpgCanvas.world.firstPos[first.defaultTag - 48] = first.lineEnd + 1;
                    if(RpgCanvas.world.selectPos[first.defaultTag - 48] < first.lineEnd + 1)
                        RpgCanvas.world.selectPos[first.defaultTag - 48] = first.lineEnd + 1;
                    RpgCanvas.world.firstPos[0] = first.lineStart + 1;
                    if(RpgCanvas.world.selectPos[0] < first.lineStart + 1)
                        RpgCanvas.world.selectPos[0] = first.lineStart + 1;
                }
                // For a grouped row, the oldest entry of that group's lineLists goes as well,
                // provided the list exists and is not empty.
                if(RpgCanvas.world.lineLists != null && first.defaultTag > '0' && RpgCanvas.world.lineLists[first.defaultTag - 48 - 1].size() > 0 && ((Integer)RpgCanvas.world.lineLists[first.defaultTag - 48 - 1].elementAt(RpgCanvas.world.lineLists[first.defaultTag - 48 - 1].size() - 1)).intValue() >= removedCount)
                    RpgCanvas.world.lineLists[first.defaultTag - 48 - 1].removeElementAt(0);
                // Every firstPos is then kept at most one below its message count.
                for(int l = 0; l < RpgCanvas.world.firstPos.length; l++)
                    if(RpgCanvas.world.firstPos[l] >= RpgCanvas.world.counts[l])
                        RpgCanvas.world.firstPos[l] = RpgCanvas.world.counts[l] - 1;

                items.removeElementAt(0);
            }

        return k;
    }

    /**
     * Makes the same CalraRel.classLoaded call as the static initializer.
     */
    public static void staticClinitSuperClone()
    {
        CalraRel.classLoaded("bq");
    }

    /**
     * Has an empty body and does nothing when called.
     */
    public static void staticSuperCleaningRoutine()
    {
    }

    /**
     * Runs once when the class is initialized, passing the fixed string to CalraRel.classLoaded.
     */
    static 
    {
        CalraRel.classLoaded("bq");
    }
}
