package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import calrarel.CalraRel;

/**
 * 菜单弹出面板。可滚动显示文本条目，处理按键选择、翻页以及子菜单。
 * <p>
 * <b>菜单类型</b>
 * <p>
 * kind 表示菜单类型。3 与 31 为可选择条目的列表，5 为按通道分组的消息查看，2 与 4 关闭时会清除菜单打开标志。
 */
public final class MenuPanel2 implements Drawable {

	static {
		CalraRel.classLoaded("eg");
	}

	/**
	 * 菜单区域顶部 y 坐标。
	 */
	public int top;

	/**
	 * 菜单区域底部 y 坐标。
	 */
	public int bottom;

	/**
	 * 上一次绘制时已用的内容高度（非 contentHeight）。
	 */
	private int usedHeight;

	/**
	 * 全部条目的总高度，超出显示区域时应有滚动箭头。
	 */
	public int contentHeight;

	/**
	 * 菜单的横向起始位置。
	 */
	public int left;

	/**
	 * 菜单宽度。
	 */
	public int width;

	/**
	 * 最后绘制的条目索引。
	 */
	public int focusIndex;

	/**
	 * 选中到某项。
	 */
	public int selected;

	/**
	 * 菜单类型。
	 */
	public int kind;

	/**
	 * 子级菜单面板。
	 */
	public MenuPanel2 submenu;

	/**
	 * 向上翻到顶时执行的命令。
	 */
	public String link;

	/**
	 * 向下翻到底时执行的命令。
	 */
	public String nextLink;

	/**
	 * 解析出的文本段。
	 */
	public Vector items;

	/**
	 * 功能键标签。
	 */
	public String[] softKeys;

	/**
	 * 菜单键标签。
	 */
	public String[] menuKeys;

	/**
	 * 翻页时滚动的行数。
	 */
	private int scrollStep;

	/**
	 * 首个可滚动显示的条目索引。
	 */
	public int scrollTop;

	/**
	 * 背景：-1 绘制背景图，-3 绘制平铺条，正值为 RGB 色。
	 */
	public int background;

	/**
	 * 为真时，选择条目执行特殊命令（例如登录服务器）。
	 */
	public boolean allowBack;

	/**
	 * 固定显示在顶部、不参与滚动的条目数。
	 */
	public int fixedCount;

	/**
	 * 标题中显示的菜单键字符。
	 */
	public char selectKey;

	/**
	 * 边框标志，大于 0 时绘制边框。
	 */
	public int border;

	/**
	 * 已从头部移除的条目数。
	 */
	private int removed;

	/**
	 * 通道号。
	 */
	public char keyChar;

	/**
	 * 可向上滚动到的最小索引。
	 */
	private int pageStart = 0;

	/**
	 * 每页可显示的行数。
	 */
	private int pageSize;

	/**
	 * 本次绘制遍历的条目数。
	 */
	private int visibleCount;

	/**
	 * 累计添加的条目数。
	 */
	private int addedCount;

	/**
	 * 底部提示文字。
	 */
	public String hint;

	/**
	 * 是否绘制标题。
	 */
	public boolean showHeader;

	/**
	 * 命令前缀。
	 */
	public String prefix = "";

	/**
	 * 返回时使用的菜单层级字符。
	 */
	public char shortcut;

	/**
	 * 构造菜单面板。
	 *
	 * @param kind 菜单类型
	 */
	public MenuPanel2(int kind) {
		this.kind = kind;
		width = MainScreen.screenWidth - 20;
		items = new Vector();
		keyChar = '0';
	}

	/**
	 * 空实现，始终返回 0。
	 */
	public final byte encode(Vector vector) {
		return 0;
	}

	/**
	 * 将文本排版为条目追加到菜单。
	 *
	 * @param source
	 *            原始文本
	 * @param selectionCharacter
	 *            初始格式码
	 * @param indentWidth
	 *            传给 RichText.layout 的排版参数
	 * @param contextChar
	 *            条目所属通道
	 * @return 新增条目的总高度
	 */
	public final int appendItems(String source, char selectionCharacter,
			int indentWidth, char contextChar) {
		int numRowsAdded = 0;
		int sourceIndex = 0;
		boolean annotated = false;
		while (sourceIndex < source.length()) {
			RichText richText = new RichText();
			richText.defaultCode = contextChar;
			sourceIndex = richText.layout(source, sourceIndex, indentWidth,
					selectionCharacter);
			selectionCharacter = RichText.currentCode;
			numRowsAdded += richText.lineHeight;
			contentHeight += richText.lineHeight;
			if (MainScreen.world.slotCount != null && MainScreen.world.recording
					&& contextChar > '0' && this.kind == 5) {
				richText.backgroundStart = MainScreen.world.slotCount[contextChar - '0'];
				richText.colorStart = MainScreen.world.slotCount[0];
			}
			items.addElement(richText);
			addedCount++;
			if (contextChar > '0' && this.kind == 5) {
				MainScreen.world.slotItems[contextChar - '1'].addElement(new Integer(
						addedCount));
				if (!annotated && MainScreen.world.recording) {
					annotated = true;
					MainScreen.world.slotHits[contextChar - '0'].addElement(new Integer(
							addedCount));
					MainScreen.world.slotHits[0].addElement(new Integer(addedCount));
				}
			}
		}
		if (MainScreen.world.slotCount != null && MainScreen.world.recording && this.kind == 5) {
			if (MainScreen.world.keyA == null) {
				MainScreen.world.keyA = "a";
			}
			if (MainScreen.world.keyB == null) {
				MainScreen.world.keyB = "a";
			}
			String key1 = String.valueOf(contextChar) + " "
					+ String.valueOf(MainScreen.world.slotCount[contextChar - 48]);
			MainScreen.world.hintMap.put(key1,
					String.valueOf(MainScreen.world.keyA + "\t" + MainScreen.world.keyB));
			key1 = String.valueOf(0) + " " + String.valueOf(MainScreen.world.slotCount[0]);
			MainScreen.world.hintMap
					.put(key1, String.valueOf(MainScreen.world.keyA + "\t" + MainScreen.world.keyB));
			if (contextChar > '0' && this.kind == 5) {
				MainScreen.world.slotCount[contextChar - 48]++;
				MainScreen.world.slotCount[0]++;
			}
		}
		if (this.kind == 5) {
			// 最多保留 200 条，超出时从头部移除
			while (items.size() > 200) {
				RichText richText = (RichText) items.elementAt(0);

				if (richText.backgroundStart > 0 && richText.defaultCode > '0'
						&& this.kind == 5) {

					MainScreen.world.slotTop[richText.defaultCode - 48] = richText.backgroundStart + 1;
					if (MainScreen.world.slotSel[richText.defaultCode - 48] < richText.backgroundStart + 1) {
						MainScreen.world.slotSel[richText.defaultCode - 48] = richText.backgroundStart
								+ 1;
					}

					MainScreen.world.slotTop[0] = richText.colorStart + 1;
					if (MainScreen.world.slotSel[0] < richText.colorStart + 1) {

						MainScreen.world.slotSel[0] = richText.colorStart + 1;
					}
				}
				if (MainScreen.world.slotItems != null && richText.defaultCode > '0'
						&& MainScreen.world.slotItems[richText.defaultCode - 49].size() > 0) {
					Integer rec = (Integer) MainScreen.world.slotItems[richText.defaultCode - 49]
							.elementAt(MainScreen.world.slotItems[richText.defaultCode - 49]
									.size() - 1);
					if (rec.intValue() >= removed)
					{
						MainScreen.world.slotItems[richText.defaultCode - 49]
								.removeElementAt(0);
					}
				}
				for (int i = 0; i < MainScreen.world.slotTop.length; i++) {
					if (MainScreen.world.slotTop[i] >= MainScreen.world.slotCount[i]) {
						MainScreen.world.slotTop[i] = MainScreen.world.slotCount[i] - 1;

					}
				}
				this.items.removeElementAt(0);
				this.removed++;
			}
		}
		return numRowsAdded;
	}

	/**
	 * 绘制菜单及其子菜单。
	 */
	public final void draw(Graphics g) {
		MenuPanel2 menu = this;
		do {
			menu.pageSize = (menu.bottom - menu.top) / (MainScreen.fontHeight + 2);
			boolean foundKey = false;
			if (menu.showHeader) {
				g.setClip(0, 0, menu.width, 30);
				g.setColor(0x00FFFFFF);
				g.drawString(menu.selectKey + "键菜单", MainScreen.screenWidth >> 1,
						menu.top - 5, Graphics.BOTTOM | Graphics.HCENTER);
				MainScreen.drawArrow(g, menu.left + MainScreen.frameCount % 4,
						menu.top - 20, 1);
				MainScreen.drawArrow(g, menu.left + menu.width
						- MainScreen.frameCount % 4 - 15, menu.top - 20, 0);
			}
			if (menu.kind == 5) {

				if (MainScreen.world.numbered) {
					if (MainScreen.world.slotHits[menu.keyChar - '0'].size() > 0) {
						if(MainScreen.world.scrollOffset<0){MainScreen.world.scrollOffset=0;}
							else {
							if (MainScreen.world.slotSel[menu.keyChar - '0'] < MainScreen.world.scrollOffset) {
								MainScreen.world.scrollOffset = MainScreen.world.slotSel[menu.keyChar
										- '0'];
							}
						}
						if (MainScreen.world.slotSel[menu.keyChar - '0'] - MainScreen.world.scrollOffset >= MainScreen.world.slotHits[menu.keyChar
								- '0'].size()) {
							MainScreen.world.scrollOffset++;
						}
						menu.scrollTop = ((Integer) MainScreen.world.slotHits[menu.keyChar
								- '0'].elementAt(MainScreen.world.slotSel[menu.keyChar - '0']
								- MainScreen.world.scrollOffset)).intValue() - menu.removed - 1;
									if (MainScreen.world.slotTop[menu.keyChar
								- '0'] >= MainScreen.world.slotHits[menu.keyChar
								- '0'].size()) {
							MainScreen.world.slotTop[menu.keyChar
									- '0'] = MainScreen.world.slotHits[menu.keyChar - '0']
									.size() - 1;
						}
						menu.pageStart = ((Integer) MainScreen.world.slotHits[menu.keyChar
								- '0'].elementAt(MainScreen.world.slotTop[menu.keyChar - '0']))
								.intValue()-menu.removed-1;
						
					} else {
						menu.scrollTop = 0;
						menu.pageStart = 0;
					}

				} else {
					if (menu.keyChar > '0') {

						if (MainScreen.world.slotItems[menu.keyChar - '1'].size() > 0) {
							menu.scrollTop = ((Integer) MainScreen.world.slotItems[menu.keyChar
									- '1'].elementAt(MainScreen.world.slotScroll[menu.keyChar
									- '0'])).intValue()
									- menu.removed- 1;
							menu.pageStart = ((Integer) MainScreen.world.slotItems[menu.keyChar
									- '1'].elementAt(0)).intValue()
									- menu.removed- 1;
						} else {
							menu.scrollTop = 0;
							menu.pageStart = 0;
						}
					}
						else
						{
						menu.scrollTop = MainScreen.world.slotScroll[menu.keyChar - '0'];
						menu.pageStart = 0;
					}

				}
			}

			if (menu.background == -1) {
				MainScreen.drawBackground(g);
			} else if (menu.background == -3) {
				MainScreen.drawTiledStrip(g, menu.left, menu.top, menu.width,
						menu.bottom - menu.top);
			} else if (menu.background > 0) {
				g.setClip(menu.left, menu.top, menu.width, menu.bottom
						- menu.top);
				g.setColor(menu.background);
				g.fillRect(menu.left, menu.top, menu.width, menu.bottom
						- menu.top);
			}

			menu.usedHeight = 0;
			int skip = 0;
			for (; skip < menu.fixedCount; skip++) {
				RichText richText = (RichText) menu.items.elementAt(skip);
				g.setClip(menu.left, menu.top, menu.width, menu.bottom
						- menu.top);
				richText.draw(g, 0x00FFFFFF, menu.left,
						menu.top + menu.usedHeight, menu.left, MainScreen.screenWidth
								- menu.left, false);
				menu.usedHeight += richText.lineHeight;
			}
			int startIndex = skip;
			if (startIndex < menu.scrollTop) {
				startIndex = menu.scrollTop;
			}

			menu.visibleCount = 0;
			for (; menu.usedHeight < menu.bottom - menu.top
					&& startIndex < menu.items.size(); startIndex++) {
				menu.visibleCount++;
				RichText richText = (RichText) menu.items.elementAt(startIndex);

				if (menu.top + menu.usedHeight + richText.lineHeight > menu.bottom) {
					break;
				}
				 g.setClip(menu.left, menu.top, menu.width, menu.bottom
				 - menu.top);

				if (startIndex == menu.selected + menu.fixedCount
						&& (menu.kind == 3
								|| menu.kind == 31)) {
					g.setColor(0x0030D0FF);
					g.fillRect(menu.left, menu.top + menu.usedHeight, menu.width,
							richText.lineHeight);
				}

				if (((richText.defaultCode == menu.keyChar) || menu.keyChar == '0'
						&& menu.kind == 5) || menu.kind != 5) {

					if (MainScreen.world.slotSel != null && menu.kind == 5
							&& ((menu.keyChar > '0' && richText.backgroundStart == MainScreen.world.slotSel[richText.defaultCode
									- '0']) || (menu.keyChar == '0' && richText.colorStart == MainScreen.world.slotSel[0]))
							&& MainScreen.world.numbered) {
						g.setColor(0x0021849C);
						g.fillRect(menu.left, menu.top + menu.usedHeight,
								MainScreen.screenWidth, richText.lineHeight);
						foundKey = true;
					}

					if (MainScreen.world.numbered && richText.backgroundStart >= 0
							|| !MainScreen.world.numbered || menu.kind != 5) {
						richText.draw(
								g,
								0,
								menu.left,
								menu.top + menu.usedHeight,
								0,
								1000,
								startIndex == menu.selected + menu.fixedCount
										&& (menu.kind == 3
												|| menu.kind == 8)
										&& richText.lineWidth > menu.width);
						menu.usedHeight += richText.lineHeight;
					}
				}
				menu.focusIndex = startIndex;
			}
			if (menu.kind == 5 && MainScreen.world.numbered && foundKey == false) {
				MainScreen.world.scrollOffset--;
				if (MainScreen.world.scrollOffset < 0) {
					MainScreen.world.scrollOffset = 0;
				}
			}

			if (menu.contentHeight > menu.bottom - menu.top) {
				menu.visibleCount--;
			}
			if (menu.hint != null) {
				g.setClip(menu.left, menu.bottom, menu.width, MainScreen.fontHeight);
				g.setColor(0x00FFFF00);
				g.fillRect(menu.left, menu.bottom, menu.width, MainScreen.fontHeight);
				g.setColor(0x00000000);
				g.drawString(menu.hint, MainScreen.screenWidth / 2, menu.bottom,
						Graphics.TOP | Graphics.HCENTER);
			}
			if (menu.kind == 5) {
				int marker = MainScreen.frameCount % 4;

				if (menu.scrollTop > menu.pageStart) {
					MainScreen.drawSmallIcon(g, 143, menu.top - marker, 2);
				}
				
				if (menu.keyChar-'0'>0)
					{
				if (MainScreen.world.slotItems[menu.keyChar-'1'].size() > 0) {

					if (menu.focusIndex < ((Integer) MainScreen.world.slotItems[menu.keyChar-'1']
							.elementAt( MainScreen.world.slotItems[menu.keyChar-'1'].size()-1 )).intValue()
							- menu.removed-1) {
						MainScreen.drawSmallIcon(g, 143, menu.bottom - 12 + marker, 3);

					}
				}
			} else {
				if (menu.focusIndex < menu.items.size() - 1) {
						MainScreen.drawSmallIcon(g, 143, menu.bottom - 12 + marker, 3);

				}
			}
			}
			else if (menu.contentHeight > menu.bottom - menu.top
					&& menu.kind != 6) {
				int marker = MainScreen.frameCount % 4;

				if (menu.scrollTop > menu.fixedCount) {
					MainScreen.drawSmallIcon(g, 143, menu.top - marker, 2);
				}
				if (menu.focusIndex < menu.items.size() - 1) {

					MainScreen.drawSmallIcon(g, 143, menu.bottom - 12 + marker, 3);

				}
			}

			if (menu.border > 0) {
				int bottom = menu.bottom + 5;
				if (menu.hint != null) {
					bottom += MainScreen.fontHeight;
				}
				MainScreen.drawFrame(g, menu.left - 5, menu.top - 5, menu.left
						+ menu.width + 5, bottom);
			}
			if (menu.softKeys != null) {
				MainScreen.drawCommandBar(g, menu.softKeys[1], menu.softKeys[3],
						menu.border == 2);
			}
			if (menu.submenu == null) {
				break;
			} else {
				menu = menu.submenu;
			}
		} while (true);
	}

	/**
	 * 键入响应。
	 *
	 * @param key
	 *            输入码
	 * @return -1000
	 */
	public final int resolveIndex(int key) {
		int vkey = MainScreen.mapKey(key);
		if (submenu != null) {
			if (key == -7) {
				submenu = null;
			} else if ((key == -6 || vkey == 8))
			{
				String exec = prefix;
				if (kind == 3) {
					RichText richText = (RichText) items.elementAt(selected
							+ fixedCount);
					exec += richText.text;
				}
				RichText richText = (RichText) submenu.items
						.elementAt(submenu.selected + submenu.fixedCount);
				exec += richText.text;
				MainScreen.enqueueMessage(exec);
				submenu = null;
				MainScreen.world.panels.removeElement(this);
			} else {
				navigate(submenu, vkey);
			}
		} else if (kind == 3 || kind == 31) {
			if (key == -7) {
				if (!allowBack || (allowBack && shortcut > 'a')) {
					handleBack(this, shortcut);
					MainScreen.world.panels.removeElement(this);
				}
			} else if (key >= '1' && key <= '9') {
				openItem(key - '1');
			} else if (key == -6 || vkey == 8) {
				openItem(selected);
			} else {
				navigate(this, vkey);
			}
		} else if (kind == 5) {
			int keyNum = keyChar - '0';
			if (MainScreen.world.numbered) {
				if (vkey == 1) {
					if (MainScreen.world.scrollOffset > 0) {
						MainScreen.world.scrollOffset--;
					}
					if (MainScreen.world.slotSel[keyNum] > 0) {
						MainScreen.world.slotSel[keyNum]--;
					}
					if (MainScreen.world.slotSel[keyNum] < MainScreen.world.slotTop[keyNum]) {
						MainScreen.world.slotSel[keyNum] = MainScreen.world.slotTop[keyNum];
					}
				} else if (vkey == 6) {
					int first = this.pageSize - 1;
					if (pageSize - 1 > MainScreen.world.slotCount[keyNum] - 1) {
						first = MainScreen.world.slotCount[keyNum] - 1;
					}
					if (MainScreen.world.slotSel[keyNum] < MainScreen.world.slotCount[keyNum]-1 ) {
						MainScreen.world.slotSel[keyNum]++;
						if (MainScreen.world.scrollOffset < first) {
							MainScreen.world.scrollOffset++;
						}
					}
				}
				else if (vkey == 8 || key == -6) {
					String exec = ChatScreen2.commandFor(keyChar);
					if (exec != null) {
						MainScreen.messageQueue.addElement(exec);
					}
				} else if (vkey == 2) {
					int got = MainScreen.world.slotSel[keyChar - '0'] - MainScreen.world.scrollOffset;
					if (got - pageSize >= 0) {
						MainScreen.world.slotSel[keyChar - '0'] = got - pageSize;
						MainScreen.world.scrollOffset = 0;
					}
				} else if (vkey == 5) {
					int got = MainScreen.world.slotSel[keyChar - '0'] - MainScreen.world.scrollOffset;
					if (got + pageSize <= MainScreen.world.slotCount[keyNum] - 1)
					{
						MainScreen.world.slotSel[keyChar - '0'] = got + pageSize;
						MainScreen.world.scrollOffset = 0;
					}
				}
			} else {

				if (vkey == 1) {

					if (contentHeight > bottom - top && MainScreen.world.slotScroll[keyNum] > 0) {
						MainScreen.world.slotScroll[keyNum]--;
					}

				} else if (vkey == 6) {
					if (keyChar - '0' > 0) {
						if (MainScreen.world.slotItems[keyChar - '1'].size() > 0 && this.focusIndex < ((Integer) MainScreen.world.slotItems[keyChar - '1']
								.elementAt(MainScreen.world.slotItems[keyChar - '1'].size()-1)).intValue()-removed - 1) {
							MainScreen.world.slotScroll[keyNum]++;
						}
					} else {

						if (this.focusIndex < items.size() - 1) {
							MainScreen.world.slotScroll[keyNum]++;
						}
					}
				} else if (vkey == 2) {
					MainScreen.world.slotScroll[keyNum] -= usedHeight / MainScreen.fontHeight;
					if (MainScreen.world.slotScroll[keyNum] < 0) {
						MainScreen.world.slotScroll[keyNum] = 0;
					}
				} else if (vkey == 5) {
					if (keyChar > '0') {
						int size = MainScreen.world.slotItems[keyChar - '1'].size();
						if (size == 0) {
							return -1000;
						}
						if (this.focusIndex < ((Integer) MainScreen.world.slotItems[keyChar - '1']
								.elementAt(MainScreen.world.slotItems[keyChar - '1'].size() - 1)).intValue() - removed - 1) {
							MainScreen.world.slotScroll[keyNum] += usedHeight / MainScreen.fontHeight;
							if (MainScreen.world.slotScroll[keyNum] > size - usedHeight / MainScreen.fontHeight) {
								MainScreen.world.slotScroll[keyNum] = size - usedHeight / MainScreen.fontHeight + 1;
							}
						}
					} else if (this.focusIndex < items.size() - 1) {
						MainScreen.world.slotScroll[keyNum] = this.focusIndex + 1;
						if (MainScreen.world.slotScroll[keyNum] > items.size() - usedHeight / MainScreen.fontHeight) {
							MainScreen.world.slotScroll[keyNum] = items.size() - usedHeight / MainScreen.fontHeight + 1;
						}
					}
				}
				if (key == -7 || key == 35) {

					MainScreen.world.panels.removeElement(this);
					MainScreen.world.focusLevel = 0;
				} else if (key == 53 && !MainScreen.world.numbered) {
					MainScreen.world.numbered = true;
				}
			}
		} else if (vkey == 1) {
			if (contentHeight > bottom - top && scrollTop > 0) {
				scrollTop--;
			}
		} else if (vkey == 6) {
			if (contentHeight > bottom - top && this.focusIndex < items.size() - 1) {
				scrollTop++;
			}
		} else if (vkey == 2) {
			if (scrollTop > 0) {
				int count = 0;
				focusIndex = scrollTop - 1;
				do {
					if (focusIndex < 0) {
						break;
					}
					RichText richText = (RichText) items.elementAt(focusIndex);
					count += richText.lineHeight;
					if (count > bottom - top) {
						scrollTop = focusIndex + 1;
						break;
					}
					focusIndex--;
				} while (focusIndex >= 0);
				if (focusIndex < 0) {
					scrollTop = 0;
				}
			} else if (link != null) {
				MainScreen.enqueueMessage(link);
				link = null;
				MainScreen.world.panels.removeElement(this);
				MainScreen.world.menuOpen = false;
			}
		} else if (vkey == 5) {
			if (this.focusIndex < items.size() - 1) {
				scrollTop = this.focusIndex + 1;
				if (scrollTop > items.size() - usedHeight / MainScreen.fontHeight) {
					scrollTop = items.size() - usedHeight / MainScreen.fontHeight
							+ 1;
				}
			} else if (nextLink != null) {
				MainScreen.enqueueMessage(nextLink);
				nextLink = null;
				MainScreen.world.panels.removeElement(this);
				MainScreen.world.menuOpen = false;
			}
		} else if (softKeys == null && kind == 2) {
			if (shortcut > '\u0000') {
				handleBack(this, shortcut);
			}
			MainScreen.world.panels.removeElement(this);
			MainScreen.world.menuOpen = false;
		} else if (kind == 5
				&& (vkey == 8 || key == -6 || key == -7)) {
			MainScreen.world.panels.removeElement(this);
			MainScreen.world.focusLevel = 0;
		} else if (softKeys != null) {
			if (softKeys[1] != null && key == -6) {
				if (menuKeys != null) {
					submenu = MainScreen.world.openMenu(buildMenuMarkup(), false);
				} else {
					activate(prefix + softKeys[0]);
				}
			} else if (softKeys[3] != null && key == -7) {
				activate(prefix + softKeys[2]);
			}
		}
		return -1000;
	}

	/**
	 * 方向键浏览支持。
	 */
	private void navigate(MenuPanel2 menu, int vkey) {
		int limit = menu.focusIndex - menu.scrollTop + 1;
		if (menu.scrollStep < limit) {
			menu.scrollStep = limit;
		}
		if (vkey == 1) {
			if (menu.selected > 0) {
				menu.selected--;
			} else {
				menu.selected = menu.items.size() - menu.fixedCount - 1;
			}
		} else if (vkey == 6) {
			if (menu.selected < menu.items.size() - menu.fixedCount - 1) {
				menu.selected++;
			} else {
				menu.selected = 0;
			}
		} else if (vkey == 2) {
			if (menu.scrollTop > menu.fixedCount) {
				menu.scrollTop -= menu.scrollStep;
				menu.focusIndex -= menu.scrollStep;
				menu.selected -= menu.scrollStep;
				if (menu.scrollTop < menu.fixedCount) {
					menu.scrollTop = menu.fixedCount;
				}
				if (menu.selected < 0) {
					menu.selected = 0;
				}
			} else if (this.link != null) {
				MainScreen.enqueueMessage(this.link);
				link = null;
				MainScreen.world.panels.removeElement(this);
			}
		} else if (vkey == 5) {
			if (menu.focusIndex < menu.items.size() - 1) {
				menu.scrollTop += menu.scrollStep;
				menu.focusIndex += menu.scrollStep;
				menu.selected += menu.scrollStep;
				int steps = menu.items.size() - 1 - menu.scrollTop;
				if (steps < 0) {
					menu.scrollTop += steps;
				}
				steps = menu.items.size() - 1 - menu.fixedCount
						- menu.selected;
				if (steps < 0) {
					menu.selected += steps;
				}
			} else if (nextLink != null) {
				MainScreen.enqueueMessage(nextLink);
				link = null;
				MainScreen.world.panels.removeElement(this);
			}
		}
		while (menu.scrollTop > menu.selected + menu.fixedCount) {
			menu.scrollTop--;
		}
		int steps = 0;
		while (menu.focusIndex + steps < menu.selected + menu.fixedCount) {
			menu.scrollTop++;
			++steps;
		}
	}

	/**
	 * 打开指定序号的条目。
	 *
	 * @param num
	 *            选项索引
	 */
	private void openItem(int num) {
		if (num >= 0 && num + fixedCount < items.size()) {
			selected = num;
			RichText richText = (RichText) items.elementAt(selected
					+ fixedCount);
			int svrIndex = richText.output.indexOf((char) 24);
			if (svrIndex > 0) {
				if (menuKeys == null) {
					if (richText.output.charAt(svrIndex + 1) == 's') {
						String command = "<r>select"
								+ richText.output.charAt(svrIndex + 2) + " ";
						if (prefix != null) {
							command += prefix;
						}
						command += richText.text;
						MainScreen.messageQueue.addElement(command);
					} else {
						StringBuffer buffer = new StringBuffer();
						buffer.append("<menu");
						if (shortcut >= 'a') {
							buffer.append("(g:");
							buffer.append((char) (shortcut + 1));
							buffer.append(")");
						}
						buffer.append(">");
						buffer
								.append(richText.output.substring(richText.output
										.indexOf(".") + 1, svrIndex));
						int trailIndex = richText.output
								.indexOf(";", svrIndex + 1);
						if (trailIndex < 0) {
							trailIndex = richText.output.length();
						}
						int paramIndex = svrIndex + 1;
						while (paramIndex < trailIndex) {
							char code = richText.output.charAt(paramIndex);
							if (code >= 'a' && code <= 'r') {
								String macro = (String) MainScreen.aliasTable
										.get("" + code);
								if (macro == null) {
									MainScreen.world.panels.removeElement(this);
									return;
								}
								buffer.append("|[");
								if (prefix != null) {
									buffer.append(prefix);
								}
								buffer.append(richText.text);
								buffer.append(" ");
								buffer.append(code);
								buffer.append("]");
								buffer.append(macro);
							}
							paramIndex++;
						}
						String token;
						MainScreen.instance.setTokenSource(richText.output,
								trailIndex + 1, ";[");
						while ((token = MainScreen.instance.nextToken()) != null) {
							int offset = token.indexOf("]");
							buffer.append("|[");
							if (prefix != null) {
								buffer.append(prefix);
							}
							buffer.append(richText.text);
							buffer.append(" ");
							buffer.append(token.substring(1, offset));
							buffer.append("]");
							buffer.append(token.substring(offset + 1));
						}
						MainScreen.messageQueue.addElement(buffer.toString());
					}
					MainScreen.world.panels.removeElement(this);
				} else {
					StringBuffer buffer = new StringBuffer("<menu(s)(nonum)>");
					if (richText.output.charAt(svrIndex + 1) == 'z') {
						for (int i = 0; i < menuKeys.length; i++) {
							buffer.append('|');
							buffer.append(menuKeys[i]);
						}
					} else {
						int parmIndex = svrIndex + 1;
						while (parmIndex < richText.output.length()) {
							char code = richText.output.charAt(parmIndex);
							if (code >= 'a') {
								code = (char) (code - 'a' + 10);
							} else {
								code = (char) (code - '0');
							}
							if (code >= 0 && code < 36) {
								buffer.append('|');
								buffer.append(menuKeys[code]);
							}
							parmIndex++;
						}
					}
					submenu = MainScreen.world
							.openMenu(buffer.toString(), false);
				}
				return;
			}
			if (allowBack) {
				if (richText.text.charAt(0) == '1') { // 以 '1' 开头的条目为服务器地址
					String server = richText.text.substring(1);
					if (server.indexOf("#") < 0) {
						String hostname = server.substring(server
								.lastIndexOf('/') + 1);
						server = hostname;
					}
					MainScreen.serverName = server;
					MainScreen.extraInfo = prefix;
					MainScreen.loginProgress = 133;
					MainScreen.sendLogin();
					MainScreen.world.panels.removeElement(this);
					return;
				} else if (richText.text.charAt(0) == '\u001C') {
					MainScreen.enqueueMessage(richText.text);
					MainScreen.world.panels.removeElement(this);
					return;
				}
			} else {
				String updatedURL = prefix + richText.text;
				if (updatedURL.length() > 0) {
					MainScreen.enqueueMessage(updatedURL);
					if (updatedURL.charAt(0) >= ' ') {
						MainScreen.loadState = 1;
					}
				}

				MainScreen.world.panels.removeElement(this);
				return;
			}
		}
	}

	/**
	 * 构造由菜单键标签组成的菜单标记。
	 *
	 * @return 菜单标记字符串
	 */
	private String buildMenuMarkup() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("<menu(s)(nonum)>");
		for (int i = 0; i < menuKeys.length; i++) {
			buffer.append('|');
			buffer.append(menuKeys[i]);
		}
		return buffer.toString();
	}

	/**
	 * 执行功能键命令并关闭菜单。
	 *
	 * @param link
	 *            命令字符串
	 */
	private void activate(String link) {
		if (link.equals("\u001B")) {
			handleBack(this, shortcut);
		} else if (link.length() > 0) {
			MainScreen.enqueueMessage(link);
		}
		if (kind == 2 || kind == 4) {
			MainScreen.world.menuOpen = false;
		}
		MainScreen.world.panels.removeElement(this);
	}

	/**
	 * 执行返回操作命令。
	 *
	 * @param menu
	 *            当前菜单，可为 null
	 * @param shortcut
	 *            返回的菜单层级字符
	 */
	public static void handleBack(MenuPanel2 menu, char shortcut) {
		String target = null;
		while (!MainScreen.sceneStack.empty()) {
			target = (String) MainScreen.sceneStack.pop();
			int g = target.indexOf("(g:");
			if (g < 0 || target.charAt(g + 3) < shortcut) {
				break;
			}
			target = null;
		}
		if (target != null) {
			MainScreen.messageQueue.addElement(target);
			MainScreen.sceneStack.push(target);
			if (shortcut > 'a' && shortcut < 'y'
					&& ((shortcut - 'a') % 2 == 0)) {
				if (menu == null) {
					MainScreen.enqueueMessage("?");
					return;
				}
				if (!menu.allowBack) {
					MainScreen.enqueueMessage(menu.prefix + "?");
					return;
				}
			}
		} else {
			if (menu != null) {
				MainScreen.enqueueMessage(menu.prefix + "?");
			} else {
				MainScreen.enqueueMessage("?");
			}
			MainScreen.ready = false;
		}
	}

	public static void staticClinitSuperClone() {
		CalraRel.classLoaded("eg");
	}

	public static void staticSuperCleaningRoutine() {
	}
}
