/*
 * Drives the login and character-selection screens as a state machine over state: 0 is the cover
 * menu, 60 the gender choice, 80 the character list, 90 the enter/delete choice, -2 waiting after
 * that choice, and 110 set after a create request. Key presses arrive in indexFor and move the
 * cursor or change state, sending commands or queuing dialog strings on AppState.messages. Server
 * and dialog replies come back as strings through codeFor, and handleMessage advances the same
 * state. paint draws whichever state is current from the same cursor, slots and entries fields.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import calrarel.CalraRel;

public final class LoginScreen2
  implements CellRenderer
{
  private int state;
  private Image coverImage;
  private int cursor;
  private CachedResource[] slots;
  private String[] entries;
  private int entryCount;
  private int selectedIndex;
  private String pendingName;
  private String newName;
  private String response;
  private String account;
  private int okWidth = AppState.font.stringWidth("确定");
  private String[] genderLabels = { "男性", "女性" };

  private boolean hasNameSuffix;

  private String[] connectionNames = { "网络A", "网络B", "高速1", "高速2", "设置说明" };
  private static boolean hasAccount;

  static
  {
    CalraRel.classLoaded("ck");
    hasAccount = false;
  }

  public LoginScreen2()
  {
    // a stored user name starting with 0x1f does not count as an account
    if ((AppState.getSetting("usr") != null) && (!AppState.getSetting("usr").startsWith("\u001f"))) hasAccount = true;
    this.coverImage = AppState.loadImage("cover");
    this.slots = new CachedResource[3];
  }

  /**
   * Mapped keys drive the current state; -1000 passes through unmapped, and -1000 is also the only
   * value returned.
   */
  public final int indexFor(int keyCode)
  {
    if (keyCode == -1000) return -1000;
    keyCode = AppState.mapKey(keyCode);
    switch (this.state)
    {
    case 0:
      switch (keyCode)
      {
      case -6:
      case 8:
        // Cover rows: 3 opens the connection menu listing connectionNames with their indices, 4
        // shows help, 0-2 run the network test if "ua_finish" is unset or else show settings, and
        // 5 quits.
        switch (this.cursor)
        {
        case 3:
          String str = "<menu(bg)(sel:" + AppState.mode + ")(x:\u001b<setting)>请设置网络，尝试以下各种连接方式，无任何额外费用";
          for (int i = 0; i < this.connectionNames.length; i++)
            str = str + "|[" + i + "]" + this.connectionNames[i];
          AppState.messages.addElement(str);
          break;
        case 4:
          byte[] helpData = AppState.readResource("/csys/help.dat");
          // helpBytes is the same array, so the in-place unmask below is what gets turned into
          // text.
          byte[] helpBytes = helpData;
          // The key is the low byte of the length: a 300-byte file gives (byte)300 = 44.
          AppState.xorWithKey(helpData, (byte)helpData.length);
          try
          {
            AppState.messages.addElement("<pmg(i)(c:[]确定|)>帮助信息\u001d" + new String(helpBytes, "UTF-8"));
          }
          catch (Exception e)
          {
            e.printStackTrace();
          }
          break;
        case 0:
        case 1:
        case 2:
          if (AppState.getSetting("ua_finish") == null) {
            AppState.world.enabled = false;
            AppState.world.screens.removeAllElements();
            AppState.world.addScreen("<pmg(i)>{link}网络测试\u001d   第一次启动客户端需要做网络测试。该过程最多持续60秒。\u001a   {:-)}请耐心等待。");
            ((MenuScreen)AppState.world.screens.firstElement()).softKeyLabels = null;
            TextLookup.lookup(0, null);
            AppState.loadProgress = 1;
          }
          else {
            showSettings();
          }
          break;
        case 5:
          new QuitScreen2();
        }break;
      case 1:
      case 2:
        // Wraps over the six cover rows, so moving up from 0 goes to 5 and moving down from 5 goes
        // to 0.
        this.cursor -= 1;
        if (this.cursor < 0) this.cursor = 5;
        break;
      case 5:
      case 6:
        this.cursor += 1;
        if (this.cursor > 5) this.cursor = 0;
        break;
      }break;
    case 60:
      switch (keyCode)
      {
      case -7:
        if (this.response != null) loadEntries(this.response);
        break;
      case -6:
      case 8:
        // resetCharacters fills only slots 0 and 1, and the toggle below keeps cursor in that
        // range.
        this.pendingName = this.slots[this.cursor].title;
        // Set by a "<r>create" reply; with it the slot title goes straight to the server,
        // otherwise a name prompt is queued and its answer returns as a "<name" message.
        if (this.hasNameSuffix)
        {
          AppState.sendCommand(this.pendingName);
          AppState.loadProgress = 1;
        }
        else {
          AppState.sendCommand("\u001b<input(x:\u001b<name)(8)>角色名字（2-4个汉字）");
        }
        break;
      case 1:
      case 6:
        this.cursor = (1 - this.cursor);
      }
     break;
    case 80:
      switch (keyCode)
      {
      case -7:
        AppState.lastInput = "";
        AppState.cursor = 0;
        this.state = 0;
        this.cursor = 0;
        break;
      case -6:
      case 8:
        // A null entry is the trailing new-character row that loadEntries adds when fewer than
        // three characters exist.
        if (this.entries[this.cursor] == null) {
          resetCharacters();
        }
        else {
          this.selectedIndex = this.cursor;
          this.state = 90;
          this.cursor = 0;
        }
        break;
      case 1:
        this.cursor -= 1;
        // Wraps within entryCount, so with two characters the cursor cycles through rows 0, 1 and
        // 2.
        if (this.cursor < 0) this.cursor = (this.entryCount - 1);
        break;
      case 6:
        this.cursor += 1;
        if (this.cursor >= this.entryCount) this.cursor = 0;
      }
     break;
    case 90:
      switch (keyCode)
      {
      case -7:
        this.state = 80;
        this.cursor = 0;
        break;
      case -6:
      case 8:
        if (this.cursor == 0) {
          // The server numbers characters from 1, so selectedIndex 0 sends "sel 1".
          AppState.sendCommand("sel " + (this.selectedIndex + 1));
          AppState.loadProgress = 1;
        }
        else
        {
          AppState.sendCommand("del " + (this.selectedIndex + 1));
          AppState.loadProgress = 1;
        }
        // State -2 has no key case, so further keys are ignored while paint keeps showing the
        // choice.
        this.state = -2;
        break;
      case 1:
      case 6:
        if (this.cursor == 0) this.cursor = 1; else this.cursor = 0;
        break;
      }
    }
    return -1000;
  }

  public final byte codeFor(Vector queue)
  {
    // Handled strings are removed without advancing i, so the next element slides into place;
    // arrays are skipped, and a negative code stops the scan and is returned.
    for (int i = 0; i < queue.size(); )
    {
      Object item = queue.elementAt(i);

      byte b = 0;
      if (!item.getClass().isArray()) b = handleMessage((String)item); 
      if (b != 0)
      {
        // The handler may have changed the queue, so the size is checked before removing.
        if (queue.size() > i) queue.removeElementAt(i);
        if (b < 0) return b;
      }
      else {
        i++;
      }
    }
    return 0;
  }

  /**
   * Matches a reply by its prefix and returns 1 when it has consumed it, or 0 if the string is not
   * for this screen.
   */
  private byte handleMessage(String message)
  {
    if (message.startsWith("<logon")) {
      // A bare "<logon" is an empty entry and returns to the cover; otherwise the rest is the
      // account, and a password prompt follows with any saved password after the 0x1d separator.
      if (message.length() == 6) {
        this.state = 0;
      } else {
        this.account = message.substring(6);
        String str = "<input(x:\u001b<ch-pwd)>请输入密码（空输入返回）";
        String saved;
        if ((saved = AppState.getSetting("pwd")) != null) str = str + "\u001d" + saved;
        AppState.messages.addElement(str);
      }
      return 1;
    }if (message.startsWith("<r>finish_getua"))
    {
      showSettings();
      return 1;
    }if (message.startsWith("<ch-pwd")) {
      // A bare "<ch-pwd" drops the pending account; otherwise user and password are stored and the
      // "borough" setting is queued as the next message.
      if (message.length() == 7) {
        this.state = 0;
        this.account = null;
      }
      else {
        AppState.putSetting("usr", this.account);
        AppState.putSetting("pwd", message.substring(7));
        AppState.messages.addElement(AppState.getSetting("borough"));
      }
      return 1;
    }if (message.startsWith("<r>charset")) {
      this.cursor = 0;
      loadEntries(message);
      AppState.loadProgress = -1;
      return 1;
    }if (message.startsWith("<r>create")) {
      resetCharacters();
      AppState.loadProgress = -1;

      // "<r>create" is nine characters, so this is true only when at least two more follow.
      this.hasNameSuffix = (message.length() > 10);
      return 1;
    }if (message.startsWith("<name")) {
      // Text after "<name" is the chosen name, sent with the gender slot title as
      // "<create>title:name"; an empty name goes back to gender choice.
      if (message.length() > 5) {
        this.newName = message.substring(5);
        AppState.sendCommand("<create>" + this.pendingName + ":" + this.newName);
        this.state = 110;
        AppState.loadProgress = 1;
      } else {
        resetCharacters();
      }
      return 1;
    }if (message.startsWith("setted")) {
      // Follows the settings dialog, dispatching on the cover row chosen: 0 queues "borough", 1
      // prompts for the account, 2 opens a platform request and exits, with any exception ignored.
      if (this.cursor == 0) {
        AppState.messages.addElement(AppState.getSetting("borough"));
      } else if (this.cursor == 1) {
        String str = "<input(x:\u001b<logon)>请输入帐号（空输入返回封面），示例公司所有产品帐号通用。";
        String saved;
        if ((saved = AppState.getSetting("usr")) != null)
          if (!saved.startsWith("\u001f")) str = str + "\u001d" + saved;
        AppState.messages.addElement(str);
      } else if (this.cursor == 2) try {
          AppState.midlet.platformRequest("http://wap.example");
          AppState.midlet.notifyDestroyed(); } catch (Exception e) {
        }
      return 1;
    }
    return 0;
  }

  private void showSettings()
  {
    // hasAccount is static and set in the constructor; connectionNames[AppState.mode] needs mode
    // in 0-4.
    if (hasAccount)
      AppState.messages.addElement("<pmg(i)(c:[\u001bsetted]确定|)>设置信息\u001d您当前的用户名是:" + 
        AppState.getSetting("usr") + "\u001a您当前的密码是:" + AppState.getSetting("pwd") + "\u001a您当前的连接方式是" + 
        this.connectionNames[AppState.mode] + "\u001a如果此连接无法进入游戏,请在网络设置中尝试更换其他连接方式。\u001a \u001b3每周一上午\u001b9为例行停机维护时间，如果无法登录，请换个时间再试。\u001a使用高速连接第一次需要同步更多资料，请耐心等待。");
    else
      AppState.messages.addElement("<pmg(i)(c:[\u001bsetted]确定|)>设置信息\u001d您当前的连接方式是" + 
        this.connectionNames[AppState.mode] + "，如果此连接无法进入游戏,请在网络设置中尝试更换其他连接方式。\u001a \u001b3每周一上午\u001b9为例行停机维护时间，如果无法登录，请换个时间再试。\u001a使用高速连接第一次需要同步更多资料，请耐心等待。");
  }

  private void addSlot(String name)
  {
    // Fills the first empty of the three slots; when all are full the resource is dropped.
    CachedResource resource = MapActor.getResource(name);
    for (int i = 0; i < this.slots.length; i++)
      if (this.slots[i] == null) {
        this.slots[i] = resource;
        break;
      }
  }

  private void resetCharacters()
  {
    // Slots 0 and 1 get the two gender resources, and the cursor starts on slot 1.
    this.slots = new CachedResource[3];
    addSlot("91");
    addSlot("95");

    this.cursor = 1;
    this.state = 60;
  }

  private void loadEntries(String data) {
    this.response = data;
    this.entries = new String[3];
    this.slots = new CachedResource[3];

    int i = 0;
    // Tokens start at index 11, past the ten-character "<r>charset" and one more, and split on
    // "|["; each token needs a ':' at index 3 or later, since characters 3 up to it name the slot
    // resource and paint shows the text after it.
    AppState.instance.setTokens(data, 11, "|[");
    String str;
    while ((i < this.entries.length) && ((str = AppState.instance.nextToken()) != null))
    {
      this.entries[(i++)] = str;
      addSlot(str.substring(3, str.indexOf(":")));
    }

    // One extra row is kept for a new character when fewer than three exist: two entries give 3
    // rows, three give 3.
    if (i >= 3) this.entryCount = 3; else this.entryCount = (i + 1);
    this.cursor = 0;
    this.state = 80;
  }

  public final void paint(Graphics g) {
    g.setClip(0, 0, AppState.width, AppState.height);

    if (this.state == 0) {
      // Anchor 20 is Graphics.TOP | LEFT.
      g.drawImage(this.coverImage, 0, 0, 20);

      if (!hasAccount) g.drawImage(AppState.getImage("register"), 94, 108, 0);

      // A 23x31 clip at y = 93 + 16 * cursor shows one cell of the "opt" strip, shifted 23 pixels
      // per frame over three frames; frames % 3 == 2 draws it at x = 22.
      int i = 93 + this.cursor * 16;
      g.setClip(68, i, 23, 31);
      g.drawImage(AppState.getImage("opt"), 68 - (AppState.frames % 3) * 23, i, 0);

      g.setClip(0, AppState.height - AppState.fontHeight - 5, AppState.width, AppState.fontHeight + 5);
      AppState.drawOutlinedText(g, "封包版", 10, AppState.height - AppState.fontHeight - 5, 0, 16777215);

      return;
    }

    AppState.drawBackground(g);

    if (this.state == 60)
    {
      AppState.drawText(g, 0, 0, "选择角色性别：", 16777215);

      int j = AppState.width / 4;
      for (int k = 0; k < 2; k++) {
        // k = 0 is drawn 40 pixels below k = 1.
        int y = AppState.height / 3 + 40 * (1 - k);

        if (k == this.cursor) {
          this.slots[k].drawFrame(g, j, y, 1, AppState.frames);
          AppState.drawHighlightBar(g, j + 24, y - 20, this.okWidth + 8, 3199231);
        }
        else {
          this.slots[k].drawFrame(g, j, y, 0, AppState.frames);
        }
        AppState.drawText(g, j + 28, y - 20, this.genderLabels[k], 16777215);
      }

      AppState.drawText(g, AppState.width / 2 - 2 * this.okWidth, AppState.height / 3 + 50, "如需注册帐号请进", 0);

      AppState.drawText(g, AppState.width / 2 - 3 * this.okWidth, AppState.height / 3 + 70, "入游戏后按041进行免费注册", 0);
    }
    else if (this.state == 80) {
      for (int j = 0; j < 3; j++) {
        String str;
        // Rows stop at the first null entry, which is drawn as the new-character row.
        if ((str = this.entries[j]) != null) {
          str = str.substring(str.indexOf(":") + 1);

          this.slots[j].drawFrame(g, 50, j * 35 + 78, j == this.cursor ? 1 : 0, AppState.frames);
          if (j == this.cursor) AppState.drawHighlightBar(g, 72, j * 35 + 78 - 22, this.okWidth * 3, 3199231);
          AppState.drawText(g, 80, j * 35 + 78 - 22, str, 16777215);
        } else {
          str = "【新建角色】";
          if (this.cursor == j) AppState.drawHighlightBar(g, 72, j * 35 + 78 - 22, this.okWidth * 3, 3199231);
          AppState.drawText(g, 74, j * 35 + 78 - 22, str, 16777215);
          break;
        }
      }
    } else if ((this.state == 90) || (this.state == -2))
    {
      this.slots[this.selectedIndex].drawFrame(g, 80, 80, 1, AppState.frames);
      // The bar moves 20 pixels per cursor step, over "进入游戏" at 0 or "删除角色" at 1.
      AppState.drawHighlightBar(g, 88 - this.okWidth - 2, 90 + this.cursor * 20, (this.okWidth << 1) + 4, 3199231);
      AppState.drawText(g, 88 - this.okWidth, 90, "进入游戏", 16777215);
      AppState.drawText(g, 88 - this.okWidth, 110, "删除角色", 16777215);
    }
    AppState.drawCommandBar(g, "确定", "返回", false);
  }

  public static void staticClinitSuperClone()
  {
    CalraRel.classLoaded("ck");
    hasAccount = false;
  }

  public static void staticSuperCleaningRoutine()
  {
    hasAccount = false;
  }
}
