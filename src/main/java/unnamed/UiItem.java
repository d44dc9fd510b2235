package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import calrarel.CalraRel;

public final class UiItem
implements Drawable2 {
    public String footer;
    public char shortcut;
    public int top;
    public int bottom;
    public int type;
    private int visibleCount;
    private int visibleLines;
    private int removedCount;
    public Vector items;
    public int totalHeight;
    private int itemCount;
    public int lastVisible;
    private int usedHeight;
    public int cursor;
    public int selected;
    public boolean pending;
    public int bgColor;
    public String[] softKeys;
    public String[] numberedOptions;
    public String url;
    public String nextUrl;
    public UiItem child;
    public String prefix = "";
    public int width;
    public int left;
    private int scrollStep;
    private int scrollMax = 0;
    public char titleChar;
    public boolean showTitle;
    public int scrollFlag;
    public char keyChar;
    private int pageSize;

    static {
        CalraRel.classLoaded("i");
    }

    public UiItem(int n) {
        this.type = n;
        this.width = ChatApp.screenWidth - 20;
        this.items = new Vector();
        this.keyChar = '0';
    }

    public final void draw(Graphics graphics) {
        // Draws this item, then each nested child on top of it
        UiItem item = this;
        while (true) {
            item.pageSize = (item.bottom - item.top) / (ChatApp.fontHeight + 2);
            boolean highlighted = false;
            if (item.showTitle) {
                graphics.setClip(0, 0, item.width, 30);
                graphics.setColor(16777215);
                graphics.drawString(new StringBuffer().append(item.titleChar).append("\u952e\u83dc\u5355").toString(), ChatApp.screenWidth >> 1, item.top - 5, 33);
                ChatApp.drawArrow(graphics, item.left + ChatApp.frameCounter % 4, item.top - 20, 1);
                ChatApp.drawArrow(graphics, item.left + item.width - ChatApp.frameCounter % 4 - 15, item.top - 20, 0);
            }
            if (item.type == 5) {
                if (ChatApp.game.active) {
                    if (ChatApp.game.slotIndices[item.keyChar - 48].size() > 0) {
                        if (ChatApp.game.scrollOffset < 0) {
                            ChatApp.game.scrollOffset = 0;
                        } else if (ChatApp.game.slotCursor[item.keyChar - 48] < ChatApp.game.scrollOffset) {
                            ChatApp.game.scrollOffset = ChatApp.game.slotCursor[item.keyChar - 48];
                        }
                        if (ChatApp.game.slotCursor[item.keyChar - 48] - ChatApp.game.scrollOffset >= ChatApp.game.slotIndices[item.keyChar - 48].size()) {
                            ++ChatApp.game.scrollOffset;
                        }
                        item.selected = ((Integer)ChatApp.game.slotIndices[item.keyChar - 48].elementAt(ChatApp.game.slotCursor[item.keyChar - 48] - ChatApp.game.scrollOffset)).intValue() - item.removedCount - 1;
                        if (ChatApp.game.slotMarks[item.keyChar - 48] >= ChatApp.game.slotIndices[item.keyChar - 48].size()) {
                            ChatApp.game.slotMarks[item.keyChar - 48] = ChatApp.game.slotIndices[item.keyChar - 48].size() - 1;
                        }
                        item.scrollMax = ((Integer)ChatApp.game.slotIndices[item.keyChar - 48].elementAt(ChatApp.game.slotMarks[item.keyChar - 48])).intValue() - item.removedCount - 1;
                    } else {
                        item.selected = 0;
                        item.scrollMax = 0;
                    }
                } else if (item.keyChar > '0') {
                    if (ChatApp.game.slotItems[item.keyChar - 49].size() > 0) {
                        item.selected = ((Integer)ChatApp.game.slotItems[item.keyChar - 49].elementAt(ChatApp.game.slotScroll[item.keyChar - 48])).intValue() - item.removedCount - 1;
                        item.scrollMax = ((Integer)ChatApp.game.slotItems[item.keyChar - 49].elementAt(0)).intValue() - item.removedCount - 1;
                    } else {
                        item.selected = 0;
                        item.scrollMax = 0;
                    }
                } else {
                    item.selected = ChatApp.game.slotScroll[item.keyChar - 48];
                    item.scrollMax = 0;
                }
            }
            if (item.bgColor == -1) {
                ChatApp.drawBackground(graphics);
            } else if (item.bgColor == -3) {
                ChatApp.drawTiledBar(graphics, item.left, item.top, item.width, item.bottom - item.top);
            } else if (item.bgColor > 0) {
                graphics.setClip(item.left, item.top, item.width, item.bottom - item.top);
                graphics.setColor(item.bgColor);
                graphics.fillRect(item.left, item.top, item.width, item.bottom - item.top);
            }
            item.usedHeight = 0;
            int index;
            // Fixed header lines are always drawn
            for (index = 0; index < item.visibleCount; ++index) {
                RichText2 line = (RichText2)item.items.elementAt(index);
                graphics.setClip(item.left, item.top, item.width, item.bottom - item.top);
                line.render(graphics, 16777215, item.left, item.top + item.usedHeight, item.left, ChatApp.screenWidth - item.left, false);
                item.usedHeight += line.lineHeight;
            }
            if (index < item.selected) {
                index = item.selected;
            }
            item.visibleLines = 0;
            for (; item.usedHeight < item.bottom - item.top && index < item.items.size(); ++index) {
                ++item.visibleLines;
                RichText2 line = (RichText2)item.items.elementAt(index);
                if (item.top + item.usedHeight + line.lineHeight > item.bottom) {
                    break;
                }
                graphics.setClip(item.left, item.top, item.width, item.bottom - item.top);
                if (index == item.cursor + item.visibleCount && (item.type == 3 || item.type == 31)) {
                    graphics.setColor(3199231);
                    graphics.fillRect(item.left, item.top + item.usedHeight, item.width, line.lineHeight);
                }
                if ((line.colorCode == item.keyChar || item.keyChar == '0') && item.type == 5 || item.type != 5) {
                    if (ChatApp.game.slotCursor != null && item.type == 5 && (item.keyChar > '0' && line.pressedIndex == ChatApp.game.slotCursor[line.colorCode - 48] || item.keyChar == '0' && line.hoverIndex == ChatApp.game.slotCursor[0]) && ChatApp.game.active) {
                        graphics.setColor(2196636);
                        graphics.fillRect(item.left, item.top + item.usedHeight, ChatApp.screenWidth, line.lineHeight);
                        highlighted = true;
                    }
                    if (ChatApp.game.active && line.pressedIndex >= 0 || !ChatApp.game.active || item.type != 5) {
                        line.render(graphics, 0, item.left, item.top + item.usedHeight, 0, 1000, index == item.cursor + item.visibleCount && (item.type == 3 || item.type == 8) && line.usedWidth > item.width);
                        item.usedHeight += line.lineHeight;
                    }
                }
                item.lastVisible = index;
            }
            if (item.type == 5 && ChatApp.game.active && !highlighted) {
                --ChatApp.game.scrollOffset;
                if (ChatApp.game.scrollOffset < 0) {
                    ChatApp.game.scrollOffset = 0;
                }
            }
            if (item.totalHeight > item.bottom - item.top) {
                --item.visibleLines;
            }
            if (item.footer != null) {
                graphics.setClip(item.left, item.bottom, item.width, ChatApp.fontHeight);
                graphics.setColor(16776960);
                graphics.fillRect(item.left, item.bottom, item.width, ChatApp.fontHeight);
                graphics.setColor(0);
                graphics.drawString(item.footer, ChatApp.screenWidth / 2, item.bottom, 17);
            }
            if (item.type == 5) {
                int bounce = ChatApp.frameCounter % 4;
                if (item.selected > item.scrollMax) {
                    ChatApp.drawSmallIcon(graphics, 143, item.top - bounce, 2);
                }
                if (item.keyChar - 48 > 0) {
                    if (ChatApp.game.slotItems[item.keyChar - 49].size() > 0 && item.lastVisible < ((Integer)ChatApp.game.slotItems[item.keyChar - 49].elementAt(ChatApp.game.slotItems[item.keyChar - 49].size() - 1)).intValue() - item.removedCount - 1) {
                        ChatApp.drawSmallIcon(graphics, 143, item.bottom - 12 + bounce, 3);
                    }
                } else if (item.lastVisible < item.items.size() - 1) {
                    ChatApp.drawSmallIcon(graphics, 143, item.bottom - 12 + bounce, 3);
                }
            } else if (item.totalHeight > item.bottom - item.top && item.type != 6) {
                int bounce = ChatApp.frameCounter % 4;
                if (item.selected > item.visibleCount) {
                    ChatApp.drawSmallIcon(graphics, 143, item.top - bounce, 2);
                }
                if (item.lastVisible < item.items.size() - 1) {
                    ChatApp.drawSmallIcon(graphics, 143, item.bottom - 12 + bounce, 3);
                }
            }
            if (item.scrollFlag > 0) {
                int frameBottom = item.bottom + 5;
                if (item.footer != null) {
                    frameBottom += ChatApp.fontHeight;
                }
                ChatApp.drawFrame(graphics, item.left - 5, item.top - 5, item.left + item.width + 5, frameBottom);
            }
            if (item.softKeys != null) {
                ChatApp.drawCommandBar(graphics, item.softKeys[1], item.softKeys[3], item.scrollFlag == 2);
            }
            if (item.child == null) {
                return;
            }
            item = item.child;
        }
    }

    public final int keyToIndex(int n) {
        int n2 = ChatApp.mapKey(n);
        if (this.child != null) {
            if (n == -7) {
                this.child = null;
            } else if (n == -6 || n2 == 8) {
                String text = this.prefix;
                if (this.type == 3) {
                    RichText2 richText2 = (RichText2)this.items.elementAt(this.cursor + this.visibleCount);
                    text = new StringBuffer().append(text).append(richText2.rawText).toString();
                }
                RichText2 childLine = (RichText2)this.child.items.elementAt(this.child.cursor + this.child.visibleCount);
                ChatApp.queueMessage(new StringBuffer().append(text).append(childLine.rawText).toString());
                this.child = null;
                ChatApp.game.activeItems.removeElement(this);
            } else {
                this.scroll(this.child, n2);
            }
        } else if (this.type == 3 || this.type == 31) {
            if (n == -7) {
                if (!this.pending || this.pending && this.shortcut > 'a') {
                    UiItem.handleShortcut(this, this.shortcut);
                    ChatApp.game.activeItems.removeElement(this);
                }
            } else if (n >= 49 && n <= 57) {
                this.select(n - 49);
            } else if (n == -6 || n2 == 8) {
                this.select(this.cursor);
            } else {
                this.scroll(this, n2);
            }
        } else if (this.type == 5) {
            int n3 = this.keyChar - 48;
            if (ChatApp.game.active) {
                if (n2 == 1) {
                    if (ChatApp.game.scrollOffset > 0) {
                        --ChatApp.game.scrollOffset;
                    }
                    if (ChatApp.game.slotCursor[n3] > 0) {
                        --ChatApp.game.slotCursor[n3];
                    }
                    if (ChatApp.game.slotCursor[n3] < ChatApp.game.slotMarks[n3]) {
                        ChatApp.game.slotCursor[n3] = ChatApp.game.slotMarks[n3];
                    }
                } else if (n2 == 6) {
                    int n5 = this.pageSize - 1 > ChatApp.game.slotCounts[n3] - 1 ? ChatApp.game.slotCounts[n3] - 1 : this.pageSize - 1;
                    if (ChatApp.game.slotCursor[n3] < ChatApp.game.slotCounts[n3] - 1) {
                        ++ChatApp.game.slotCursor[n3];
                        if (ChatApp.game.scrollOffset < n5) {
                            ++ChatApp.game.scrollOffset;
                        }
                    }
                } else if (n2 == 8 || n == -6) {
                    String menu = SlotMenu.create(this.keyChar);
                    if (menu != null) {
                        ChatApp.messages.addElement(menu);
                    }
                } else if (n2 == 2) {
                    if (ChatApp.game.slotCursor[n3] - ChatApp.game.scrollOffset - this.pageSize >= 0) {
                        ChatApp.game.slotCursor[n3] = ChatApp.game.slotCursor[n3] - ChatApp.game.scrollOffset - this.pageSize;
                        ChatApp.game.scrollOffset = 0;
                    }
                } else if (n2 == 5 && ChatApp.game.slotCursor[n3] - ChatApp.game.scrollOffset + this.pageSize <= ChatApp.game.slotCounts[n3] - 1) {
                    ChatApp.game.slotCursor[n3] = ChatApp.game.slotCursor[n3] - ChatApp.game.scrollOffset + this.pageSize;
                    ChatApp.game.scrollOffset = 0;
                }
            } else {
                if (n2 == 1) {
                    if (this.totalHeight > this.bottom - this.top && ChatApp.game.slotScroll[n3] > 0) {
                        --ChatApp.game.slotScroll[n3];
                    }
                } else if (n2 == 6) {
                    if (n3 > 0) {
                        if (ChatApp.game.slotItems[this.keyChar - 49].size() > 0 && this.lastVisible < ((Integer)ChatApp.game.slotItems[this.keyChar - 49].elementAt(ChatApp.game.slotItems[this.keyChar - 49].size() - 1)).intValue() - this.removedCount - 1) {
                            ++ChatApp.game.slotScroll[n3];
                        }
                    } else if (this.lastVisible < this.items.size() - 1) {
                        ++ChatApp.game.slotScroll[n3];
                    }
                } else if (n2 == 2) {
                    ChatApp.game.slotScroll[n3] = ChatApp.game.slotScroll[n3] - this.usedHeight / ChatApp.fontHeight;
                    if (ChatApp.game.slotScroll[n3] < 0) {
                        ChatApp.game.slotScroll[n3] = 0;
                    }
                } else if (n2 == 5) {
                    if (this.keyChar > '0') {
                        int n10;
                        if ((n10 = ChatApp.game.slotItems[this.keyChar - 49].size()) == 0) {
                            return -1000;
                        }
                        if (this.lastVisible < ((Integer)ChatApp.game.slotItems[this.keyChar - 49].elementAt(ChatApp.game.slotItems[this.keyChar - 49].size() - 1)).intValue() - this.removedCount - 1) {
                            ChatApp.game.slotScroll[n3] = ChatApp.game.slotScroll[n3] + this.usedHeight / ChatApp.fontHeight;
                            if (ChatApp.game.slotScroll[n3] > n10 - this.usedHeight / ChatApp.fontHeight) {
                                ChatApp.game.slotScroll[n3] = n10 - this.usedHeight / ChatApp.fontHeight + 1;
                            }
                        }
                    } else if (this.lastVisible < this.items.size() - 1) {
                        ChatApp.game.slotScroll[n3] = this.lastVisible + 1;
                        if (ChatApp.game.slotScroll[n3] > this.items.size() - this.usedHeight / ChatApp.fontHeight) {
                            ChatApp.game.slotScroll[n3] = this.items.size() - this.usedHeight / ChatApp.fontHeight + 1;
                        }
                    }
                }
                if (n == -7 || n == 35) {
                    ChatApp.game.activeItems.removeElement(this);
                    ChatApp.game.selectedSlot = 0;
                } else if (n == 53 && !ChatApp.game.active) {
                    ChatApp.game.active = true;
                }
            }
        } else if (n2 == 1) {
            if (this.totalHeight > this.bottom - this.top && this.selected > 0) {
                --this.selected;
            }
        } else if (n2 == 6) {
            if (this.totalHeight > this.bottom - this.top && this.lastVisible < this.items.size() - 1) {
                ++this.selected;
            }
        } else if (n2 == 2) {
            if (this.selected > 0) {
                this.lastVisible = this.selected - 1;
                int n12 = 0;
                while (this.lastVisible >= 0) {
                    if ((n12 += ((RichText2)this.items.elementAt(this.lastVisible)).lineHeight) > this.bottom - this.top) {
                        this.selected = this.lastVisible + 1;
                        return -1000;
                    }
                    --this.lastVisible;
                }
                this.selected = 0;
            } else if (this.url != null) {
                ChatApp.queueMessage(this.url);
                this.url = null;
                ChatApp.game.activeItems.removeElement(this);
                ChatApp.game.menuOpen = false;
            }
        } else if (n2 == 5) {
            if (this.lastVisible < this.items.size() - 1) {
                this.selected = this.lastVisible + 1;
                if (this.selected > this.items.size() - this.usedHeight / ChatApp.fontHeight) {
                    this.selected = this.items.size() - this.usedHeight / ChatApp.fontHeight + 1;
                }
            } else if (this.nextUrl != null) {
                ChatApp.queueMessage(this.nextUrl);
                this.nextUrl = null;
                ChatApp.game.activeItems.removeElement(this);
                ChatApp.game.menuOpen = false;
            }
        } else if (this.softKeys == null && this.type == 2) {
            if (this.shortcut > '\u0000') {
                UiItem.handleShortcut(this, this.shortcut);
            }
            ChatApp.game.activeItems.removeElement(this);
            ChatApp.game.menuOpen = false;
        } else if (this.type == 5 && (n2 == 8 || n == -6 || n == -7)) {
            ChatApp.game.activeItems.removeElement(this);
            ChatApp.game.selectedSlot = 0;
        } else if (this.softKeys != null) {
            if (this.softKeys[1] != null && n == -6) {
                if (this.numberedOptions != null) {
                    this.child = ChatApp.game.openMenu(this.buildMenuString(), false);
                } else {
                    this.openLink(new StringBuffer().append(this.prefix).append(this.softKeys[0]).toString());
                }
            } else if (this.softKeys[3] != null && n == -7) {
                this.openLink(new StringBuffer().append(this.prefix).append(this.softKeys[2]).toString());
            }
        }
        return -1000;
    }

    private void scroll(UiItem uiItem, int n) {
        int n2 = uiItem.lastVisible - uiItem.selected + 1;
        if (uiItem.scrollStep < n2) {
            uiItem.scrollStep = n2;
        }
        if (n == 1) {
            if (uiItem.cursor > 0) {
                --uiItem.cursor;
            } else {
                uiItem.cursor = uiItem.items.size() - uiItem.visibleCount - 1;
            }
        } else if (n == 6) {
            if (uiItem.cursor < uiItem.items.size() - uiItem.visibleCount - 1) {
                ++uiItem.cursor;
            } else {
                uiItem.cursor = 0;
            }
        } else if (n == 2) {
            if (uiItem.selected > uiItem.visibleCount) {
                uiItem.selected -= uiItem.scrollStep;
                uiItem.lastVisible -= uiItem.scrollStep;
                uiItem.cursor -= uiItem.scrollStep;
                if (uiItem.selected < uiItem.visibleCount) {
                    uiItem.selected = uiItem.visibleCount;
                }
                if (uiItem.cursor < 0) {
                    uiItem.cursor = 0;
                }
            } else if (this.url != null) {
                ChatApp.queueMessage(this.url);
                this.url = null;
                ChatApp.game.activeItems.removeElement(this);
            }
        } else if (n == 5) {
            if (uiItem.lastVisible < uiItem.items.size() - 1) {
                uiItem.selected += uiItem.scrollStep;
                uiItem.lastVisible += uiItem.scrollStep;
                uiItem.cursor += uiItem.scrollStep;
                int n4;
                if ((n4 = uiItem.items.size() - 1 - uiItem.selected) < 0) {
                    uiItem.selected += n4;
                }
                int n5;
                if ((n5 = uiItem.items.size() - 1 - uiItem.visibleCount - uiItem.cursor) < 0) {
                    uiItem.cursor += n5;
                }
            } else if (this.nextUrl != null) {
                ChatApp.queueMessage(this.nextUrl);
                this.url = null;
                ChatApp.game.activeItems.removeElement(this);
            }
        }
        while (uiItem.selected > uiItem.cursor + uiItem.visibleCount) {
            --uiItem.selected;
        }
        int n7 = 0;
        while (uiItem.lastVisible + n7 < uiItem.cursor + uiItem.visibleCount) {
            ++uiItem.selected;
            ++n7;
        }
    }

    private void select(int n) {
        if (n < 0 || n + this.visibleCount >= this.items.size()) {
            return;
        }
        this.cursor = n;
        RichText2 richText2 = (RichText2)this.items.elementAt(this.cursor + this.visibleCount);
        if ((n = richText2.encodedText.indexOf(24)) > 0) {
            int n2;
            int n3;
            StringBuffer stringBuffer;
            if (this.numberedOptions != null) {
                stringBuffer = new StringBuffer("<menu(s)(nonum)>");
                if (richText2.encodedText.charAt(n + 1) == 'z') {
                    int n4;
                    for (n4 = 0; n4 < this.numberedOptions.length; ++n4) {
                        stringBuffer.append('|');
                        stringBuffer.append(this.numberedOptions[n4]);
                    }
                } else {
                    // Each following character picks an option: digits 0-9, letters a-z as 10-35
                    for (n2 = n + 1; n2 < richText2.encodedText.length(); ++n2) {
                        n3 = richText2.encodedText.charAt(n2);
                        char c = n3 >= 97 ? (char)(n3 - 97 + 10) : (char)(n3 - 48);
                        if (c < '\u0000' || c >= '$') continue;
                        stringBuffer.append('|');
                        stringBuffer.append(this.numberedOptions[c]);
                    }
                }
                this.child = ChatApp.game.openMenu(stringBuffer.toString(), false);
            } else if (richText2.encodedText.charAt(n + 1) == 's') {
                char c = richText2.encodedText.charAt(n + 2);
                stringBuffer = new StringBuffer("<r>select");
                stringBuffer.append(c);
                stringBuffer.append(" ");
                String command = stringBuffer.toString();
                if (this.prefix != null) {
                    command = new StringBuffer().append(command).append(this.prefix).toString();
                }
                command = new StringBuffer().append(command).append(richText2.rawText).toString();
                ChatApp.messages.addElement(command);
                ChatApp.game.activeItems.removeElement(this);
            } else {
                n2 = n;
                StringBuffer stringBuffer2 = new StringBuffer("<menu");
                if (this.shortcut >= 'a') {
                    stringBuffer2.append("(g:");
                    stringBuffer2.append((char)(this.shortcut + 1));
                    stringBuffer2.append(")");
                }
                stringBuffer2.append(">");
                stringBuffer2.append(richText2.encodedText.substring(richText2.encodedText.indexOf(".") + 1, n2));
                if ((n3 = richText2.encodedText.indexOf(";", n2 + 1)) < 0) {
                    n3 = richText2.encodedText.length();
                }
                for (int i = n2 + 1; i < n3; ++i) {
                    char c;
                    if ((c = richText2.encodedText.charAt(i)) < 'a' || c > 'r') continue;
                    String string = (String)ChatApp.aliasTable.get(new StringBuffer().append("").append(c).toString());
                    if (string == null) {
                        ChatApp.game.activeItems.removeElement(this);
                        return;
                    }
                    stringBuffer2.append("|[");
                    if (this.prefix != null) {
                        stringBuffer2.append(this.prefix);
                    }
                    stringBuffer2.append(richText2.rawText);
                    stringBuffer2.append(" ");
                    stringBuffer2.append(c);
                    stringBuffer2.append("]");
                    stringBuffer2.append(string);
                }
                ChatApp.instance.setTokenizer(richText2.encodedText, n3 + 1, ";[");
                String string;
                while ((string = ChatApp.instance.nextToken()) != null) {
                    int n5 = string.indexOf("]");
                    stringBuffer2.append("|[");
                    if (this.prefix != null) {
                        stringBuffer2.append(this.prefix);
                    }
                    stringBuffer2.append(richText2.rawText);
                    stringBuffer2.append(" ");
                    stringBuffer2.append(string.substring(1, n5));
                    stringBuffer2.append("]");
                    stringBuffer2.append(string.substring(n5 + 1));
                }
                ChatApp.messages.addElement(stringBuffer2.toString());
                ChatApp.game.activeItems.removeElement(this);
            }
        } else if (this.pending) {
            String text;
            if (richText2.rawText.charAt(0) == '1') {
                text = richText2.rawText.substring(1);
                if (text.indexOf("#") < 0) {
                    ChatApp.host = text.substring(text.lastIndexOf(47) + 1);
                } else {
                    ChatApp.host = text;
                }
                ChatApp.extraParam = this.prefix;
                ChatApp.loginCountdown = 133;
                ChatApp.login();
                ChatApp.game.activeItems.removeElement(this);
            } else if (richText2.rawText.charAt(0) == '\u001c') {
                text = richText2.rawText;
                ChatApp.queueMessage(text);
                ChatApp.game.activeItems.removeElement(this);
            }
        } else {
            String text = new StringBuffer().append(this.prefix).append(richText2.rawText).toString();
            if (text.length() > 0) {
                ChatApp.queueMessage(text);
                if (text.charAt(0) >= ' ') {
                    ChatApp.loadProgress = 1;
                }
            }
            ChatApp.game.activeItems.removeElement(this);
        }
    }

    private String buildMenuString() {
        StringBuffer stringBuffer = new StringBuffer("<menu(s)(nonum)>");
        for (int i = 0; i < this.numberedOptions.length; ++i) {
            stringBuffer.append('|');
            stringBuffer.append(this.numberedOptions[i]);
        }
        return stringBuffer.toString();
    }

    private void openLink(String string) {
        if (string.equals("\u001b")) {
            UiItem.handleShortcut(this, this.shortcut);
        } else if (string.length() > 0) {
            ChatApp.queueMessage(string);
        }
        if (this.type == 2 || this.type == 4) {
            ChatApp.game.menuOpen = false;
        }
        ChatApp.game.activeItems.removeElement(this);
    }

    public static void handleShortcut(UiItem uiItem, char c) {
        String string = null;
        // Drop stacked menus whose group marker is at or above the given level
        while (!ChatApp.stateStack.empty() && (string = (String)ChatApp.stateStack.pop()).indexOf("(g:") >= 0 && string.charAt(string.indexOf("(g:") + 3) >= c) {
            string = null;
        }
        if (string != null) {
            ChatApp.messages.addElement(string);
            ChatApp.stateStack.push(string);
            if (c > 'a' && c < 'y' && (c - 97) % 2 == 0) {
                if (uiItem == null) {
                    ChatApp.queueMessage("?");
                } else if (!uiItem.pending) {
                    ChatApp.queueMessage(new StringBuffer().append(uiItem.prefix).append("?").toString());
                }
            }
        } else {
            if (uiItem != null) {
                ChatApp.queueMessage(new StringBuffer().append(uiItem.prefix).append("?").toString());
            } else {
                ChatApp.queueMessage("?");
            }
            ChatApp.paused = false;
        }
    }

    public final byte selectCode(Vector vector) {
        return 0;
    }

    public final int addText(String text, char color, int maxWidth, char slot) {
        int pos = 0;
        int addedHeight = 0;
        boolean indexed = false;
        while (pos < text.length()) {
            RichText2 line = new RichText2();
            line.colorCode = slot;
            pos = line.parse(text, pos, maxWidth, color);
            color = RichText2.lastColor;
            addedHeight += line.lineHeight;
            this.totalHeight += line.lineHeight;
            if (ChatApp.game.slotCounts != null && ChatApp.game.indexing && slot > '0' && this.type == 5) {
                line.pressedIndex = ChatApp.game.slotCounts[slot - 48];
                line.hoverIndex = ChatApp.game.slotCounts[0];
            }
            this.items.addElement(line);
            ++this.itemCount;
            if (slot > '0' && this.type == 5) {
                ChatApp.game.slotItems[slot - 49].addElement(new Integer(this.itemCount));
                // Only the first line of each message is indexed
                if (!indexed && ChatApp.game.indexing) {
                    indexed = true;
                    ChatApp.game.slotIndices[slot - 48].addElement(new Integer(this.itemCount));
                    ChatApp.game.slotIndices[0].addElement(new Integer(this.itemCount));
                }
            }
        }
        if (ChatApp.game.slotCounts != null && ChatApp.game.indexing && this.type == 5) {
            if (ChatApp.game.entryName == null) {
                ChatApp.game.entryName = "a";
            }
            if (ChatApp.game.entryDetail == null) {
                ChatApp.game.entryDetail = "a";
            }
            String slotKey = new StringBuffer().append(slot).append(" ").append(ChatApp.game.slotCounts[slot - 48]).toString();
            ChatApp.game.lineIndex.put(slotKey, new StringBuffer().append(ChatApp.game.entryName).append("\t").append(ChatApp.game.entryDetail).toString());
            String allKey = new StringBuffer().append("0 ").append(ChatApp.game.slotCounts[0]).toString();
            ChatApp.game.lineIndex.put(allKey, new StringBuffer().append(ChatApp.game.entryName).append("\t").append(ChatApp.game.entryDetail).toString());
            if (slot > '0' && this.type == 5) {
                ++ChatApp.game.slotCounts[slot - 48];
                ++ChatApp.game.slotCounts[0];
            }
        }
        if (this.type == 5) {
            // Keep at most 200 lines, dropping the oldest
            while (this.items.size() > 200) {
                RichText2 first = (RichText2)this.items.elementAt(0);
                if (first.pressedIndex > 0 && first.colorCode > '0' && this.type == 5) {
                    ChatApp.game.slotMarks[first.colorCode - 48] = first.pressedIndex + 1;
                    if (ChatApp.game.slotCursor[first.colorCode - 48] < first.pressedIndex + 1) {
                        ChatApp.game.slotCursor[first.colorCode - 48] = first.pressedIndex + 1;
                    }
                    ChatApp.game.slotMarks[0] = first.hoverIndex + 1;
                    if (ChatApp.game.slotCursor[0] < first.hoverIndex + 1) {
                        ChatApp.game.slotCursor[0] = first.hoverIndex + 1;
                    }
                }
                if (ChatApp.game.slotItems != null && first.colorCode > '0' && ChatApp.game.slotItems[first.colorCode - 49].size() > 0 && ((Integer)ChatApp.game.slotItems[first.colorCode - 49].elementAt(ChatApp.game.slotItems[first.colorCode - 49].size() - 1)).intValue() >= this.removedCount) {
                    ChatApp.game.slotItems[first.colorCode - 49].removeElementAt(0);
                }
                for (int k = 0; k < ChatApp.game.slotMarks.length; ++k) {
                    if (ChatApp.game.slotMarks[k] >= ChatApp.game.slotCounts[k]) {
                        ChatApp.game.slotMarks[k] = ChatApp.game.slotCounts[k] - 1;
                    }
                }
                this.items.removeElementAt(0);
                ++this.removedCount;
            }
        }
        return addedHeight;
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("i");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
