/*
 * Runs a login flow as a small state machine held in state: 0 is a six-item cover menu, 60 picks
 * one of two sprites for a new role, 80 lists up to three characters plus a creation slot, 90
 * offers enter or delete, and -2 or 110 wait after a request is queued. resolveIndex maps a key
 * and acts on the current state, encode passes string replies from a shared vector to
 * handleServerMessage, which moves the state on, and draw paints whichever state is current.
 * cursor is shared by every state and reset on each transition, and characters and entries must be
 * filled before states 60, 80 and 90 are drawn.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import calrarel.CalraRel;

public final class LoginScreen3 implements Drawable {
  private int state;
  private Image coverImage;
  /**
   * Range depends on state: 0 to 5 on the cover, 0 or 1 in states 60 and 90, and 0 to entryCount -
   * 1 in state 80.
   */
  private int cursor;

  private AnimatedSprite[] characters;

  /**
   * Raw tokens from the last charset reply, null past the last one parsed.
   */
  private String[] entries;

  /**
   * Parsed entries plus one creation slot, capped at 3.
   */
  private int entryCount;
  private int selectedIndex;
  private String roleName;

  private String nameInput;
  /**
   * Kept so the back key in state 60 can rebuild the list from the same reply.
   */
  private String rawList;
  /**
   * Pixel width of the confirm label, used as the layout unit for highlight bars and text offsets.
   */
  private int confirmWidth;
  /**
   * Account name from a logon reply, held until the password reply stores both.
   */
  private String pendingUser;

  private String[] genders;

  /**
   * When set, the pick in state 60 is sent directly instead of prompting for a name.
   */
  private boolean nameEntered;
  private String[] connectionModes;
  /**
   * Static, so it outlives one screen; it decides whether the register image and the saved account
   * are shown.
   */
  private static boolean hasUser;

  static {
    CalraRel.classLoaded("ds");
    hasUser = false;
  }

  public LoginScreen3() {
    this.confirmWidth = MainScreen.font.stringWidth("确定");
    this.genders = new String[]{
      "男性", "女性"
    };

    this.connectionModes = new String[]{
      "网络A", "网络B", "高速1", "高速2", "设置说明"
    };

    // hasUser is only set true here; the static routines reset it.
    if (MainScreen.getSetting("usr") != null && 
      !MainScreen.getSetting("usr").startsWith("\037")) {
      hasUser = true;
    }

    this.coverImage = MainScreen.loadImage("cover");
    this.characters = new AnimatedSprite[3];
  }

  /**
   * Always returns -1000. An input of -1000 returns at once, unmapped and with no effect; other
   * keys are mapped and handled by the current state, and states -2 and 110 ignore all keys.
   */
  public final int resolveIndex(int keyCode) {
    int result = -1000;

    if (keyCode == -1000) {
      return result;
    }
    keyCode = MainScreen.mapKey(keyCode);
    int key;
    switch (this.state) {
    case 0: {
      LoginScreen3 loginScreen3 = this;

      key = keyCode;
      switch (key) {
      // Keys -6 and 8 confirm the current item.
      case -6:
      case 8:
        switch (loginScreen3.cursor) {
        case 0:
        case 1:
        case 2:
          // Without ua_finish a first-run network test page is shown; otherwise the info page
          // appears, whose setted reply handleServerMessage routes by this cursor.
          if (MainScreen.getSetting("ua_finish") == null) {
            MainScreen.world.enabled = false;
            MainScreen.world.panels.removeAllElements();
            MainScreen.world.addPage(
              "<pmg(i)>{link}网络测试\035   第一次启动客户端需要做网络测试。该过程最多持续60秒。" + 
              "\032   {:-)}请耐心等待。");

            ((MenuPanel2)MainScreen.world.panels.firstElement()).softKeys = null;

            ChatScreen2.request(0, null);
            MainScreen.loadState = 1;
          } else {
            loginScreen3.showConnectionInfo();
          }
          break;
        case 3:
          // Each mode is appended as an indexed option, e.g. "|[0]网络A|[1]网络B", with the current
          // settingLevel preselected.
          String menu = "<menu(bg)(sel:" + MainScreen.settingLevel + 
            ")(x:\033<setting)>请设置网络，尝试以下各种连接方式，无任何额外费用";
          for (int i = 0; i < loginScreen3.connectionModes.length; i++) {
            menu = menu + "|[" + i + "]" + loginScreen3.connectionModes[i];
          }
          MainScreen.messageQueue.addElement(menu);
          break;
        case 4:
          byte[] helpData = MainScreen.loadResource("/csys/help.dat");
          // The resource is passed through encodeChain, with its length cut to a byte, before it
          // is read as UTF-8.
          MainScreen.encodeChain(helpData, (byte)helpData.length);
          try {
            MainScreen.messageQueue.addElement("<pmg(i)(c:[]确定|)>帮助信息\035" + 
              new String(helpData, "UTF-8"));
          } catch (Exception exception) {
            exception.printStackTrace();
          }
          break;
        case 5:
          new QuitScreen3();
          break;
        }
        break;
      case 1:
      case 2:
        // Wraps around, so moving up from 0 lands on 5.
        loginScreen3.cursor--;
        if (loginScreen3.cursor < 0)
          loginScreen3.cursor = 5;
        break;
      case 5:
      case 6:
        loginScreen3.cursor++;
        if (loginScreen3.cursor > 5)
          loginScreen3.cursor = 0; 
        break; 
      } 
      break;
    }
    case 60: {
      LoginScreen3 loginScreen3 = this;

      key = keyCode;
      switch (key) {
      case -6:
      case 8:
        // cursor is 0 or 1 here, picking the sprite that initCreationScreen loaded from "91" or
        // "95".
        loginScreen3.roleName = loginScreen3.characters[loginScreen3.cursor].name;
        if (loginScreen3.nameEntered) {
          MainScreen.enqueueMessage(loginScreen3.roleName);
          MainScreen.loadState = 1;
          break;
        } 
        // The typed name comes back as a "<name" reply in handleServerMessage.
        MainScreen.enqueueMessage("\033<input(x:\033<name)(8)>角色名字（2-4个汉字）");
        break;
      case 1:
      case 6:
        // 1 - cursor toggles between 0 and 1.
        loginScreen3.cursor = 1 - loginScreen3.cursor;
        break;
      case -7:
        // Back returns to the list only if a charset reply has been seen.
        if (loginScreen3.rawList != null) {
          loginScreen3.loadCharacterList(loginScreen3.rawList);
        }
        break;
      } 
      break;
    }
    case 80: {
      LoginScreen3 loginScreen3 = this;
      
      key = keyCode;
      switch (key) {
      case -6:
      case 8:
        // A null entry is the creation slot, which loadCharacterList adds after the parsed
        // entries.
        if (loginScreen3.entries[loginScreen3.cursor] == null) {
          loginScreen3.initCreationScreen();
        } else {
          loginScreen3.selectedIndex = loginScreen3.cursor;
          loginScreen3.state = 90;
          loginScreen3.cursor = 0;
        } 
        break;
      case 1:
        loginScreen3.cursor--;
        if (loginScreen3.cursor < 0)
          loginScreen3.cursor = loginScreen3.entryCount - 1; 
        break;
      case 6:
        loginScreen3.cursor++;
        if (loginScreen3.cursor >= loginScreen3.entryCount)
          loginScreen3.cursor = 0;
         
        break;
      case -7:
        // Back clears pendingText and channelIndex and returns to the cover with the first item
        // selected.
        MainScreen.pendingText = "";
        MainScreen.channelIndex = 0;
        loginScreen3.state = 0;
        loginScreen3.cursor = 0;
        break;
      }
      break;
    }
    case 90: {
      LoginScreen3 loginScreen3 = this;
      
      key = keyCode;
      switch (key) {
      case -6:
      case 8:
        if (loginScreen3.cursor == 0) {
          // The server count starts at 1, so slot 0 is sent as "sel 1".
          MainScreen.enqueueMessage("sel " + (loginScreen3.selectedIndex + 1));
          MainScreen.loadState = 1;
        } else {
          MainScreen.enqueueMessage("del " + (loginScreen3.selectedIndex + 1));
          MainScreen.loadState = 1;
        } 
        // State -2 keeps the chosen character drawn while every key is ignored.
        loginScreen3.state = -2;
        break;
      case 1:
      case 6:
        if (loginScreen3.cursor == 0) {
          loginScreen3.cursor = 1;
          break;
        } 
        loginScreen3.cursor = 0;
        break;
      case -7:
        loginScreen3.state = 80;
        loginScreen3.cursor = 0;
        break;
      }
      break;
    }
    } 
    return result;
  }
  
  /**
   * Walks the vector and handles strings only, skipping arrays. A consumed entry is removed
   * without advancing i, so the next element shifts into that index. A negative result stops the
   * walk and is returned; otherwise it returns 0.
   */
  public final byte encode(Vector messages) {
    int i = 0;
    while (i < messages.size()) {
      Object object = messages.elementAt(i);

      byte b = 0;
      if (!object.getClass().isArray())
        b = handleServerMessage((String)object); 
      if (b != 0) {
        if (messages.size() > i) {
          messages.removeElementAt(i);
        }
        if (b < 0)
          return b; 
        continue;
      } 
      i++;
    } 
    return 0;
  }

  /**
   * Dispatches on the reply prefix; returns 1 if the reply was consumed and 0 if no prefix
   * matched.
   */
  private byte handleServerMessage(String message) {
    if (message.startsWith("<logon")) {
      // A bare "<logon" of 6 chars is an empty entry and returns to the cover.
      if (message.length() == 6) {
        this.state = 0;
      } else {
        this.pendingUser = message.substring(6);

        String pwdPrompt = "<input(x:\033<ch-pwd)>请输入密码（空输入返回）";

        String savedPwd;
        if ((savedPwd = MainScreen.getSetting("pwd")) != null) {
          // A saved password is appended after a \035 separator.
          pwdPrompt = pwdPrompt + "\035" + savedPwd;
        }
        MainScreen.messageQueue.addElement(pwdPrompt);
      } 
      return 1;
    } 
    if (message.startsWith("<r>finish_getua")) {
      showConnectionInfo();
      return 1;
    } 
    if (message.startsWith("<ch-pwd")) {
      // A bare "<ch-pwd" is an empty entry: the login is cancelled and the held account dropped.
      if (message.length() == 7) {
        this.state = 0;
        this.pendingUser = null;
      } else {
        MainScreen.putSetting("usr", this.pendingUser);
        MainScreen.putSetting("pwd", message.substring(7));
        // The borough setting string is queued as the next message.
        MainScreen.messageQueue.addElement(MainScreen.getSetting("borough"));
      } 
      return 1;
    } 
    if (message.startsWith("<r>charset")) {
      this.cursor = 0;
      loadCharacterList(message);
      MainScreen.loadState = -1; 
      return 1;
    } 
    if (message.startsWith("<r>create")) {
      initCreationScreen();
      MainScreen.loadState = -1;
      // "<r>create" is 9 chars, so more than 10 means at least two extra chars follow it.
      this.nameEntered = (message.length() > 10); 
      return 1;
    } 
    if (message.startsWith("<name")) {
      if (message.length() > 5) {
        this.nameInput = message.substring(5);
        // Sends "<create>" + roleName + ":" + name, and state 110 then waits for the server.
        MainScreen.enqueueMessage("<create>" + this.roleName + ":" + this.nameInput);
        this.state = 110;
        MainScreen.loadState = 1; 
      } else {
        // An empty name goes back to the sex choice.
        initCreationScreen();
      } 
      return 1;
    } 
    if (message.startsWith("setted")) {
      // cursor still holds the cover item that opened the info page, so it picks the next step.
      if (this.cursor == 0) {
        MainScreen.messageQueue.addElement(MainScreen.getSetting("borough"));
      } else if (this.cursor == 1) {
        String logonPrompt = "<input(x:\033<logon)>请输入帐号（空输入返回封面），示例公司所有产品帐号通用。";

        String savedUser;
        if ((savedUser = MainScreen.getSetting("usr")) != null && 
          !savedUser.startsWith("\037"))
        {
          logonPrompt = logonPrompt + "\035" + savedUser;
        }
        MainScreen.messageQueue.addElement(logonPrompt);
      } else if (this.cursor == 2) {
        try {
          // Failures in the platform request or in exit are ignored.
          MainScreen.midlet.platformRequest("http://wap.example");
          MainScreen.midlet.notifyDestroyed();
        } catch (Exception exception) {}
      } 

      return 1;
    } 
    return 0;
  }
  
  /**
   * The page's confirm item names setted, the reply handled in handleServerMessage; settingLevel
   * must index connectionModes, so 0 to 4.
   */
  private void showConnectionInfo() {
    if (hasUser) {
      MainScreen.messageQueue.addElement("<pmg(i)(c:[\033setted]确定|)" + ">设置信息\035" + "您当前的用户名是:" + 
        MainScreen.getSetting("usr") + "\032您当前的密码是:" + 
        MainScreen.getSetting("pwd") + "\032您当前的连接方式是" + this.connectionModes[MainScreen.settingLevel] + 
        "\032如果此连接无法进入游戏,请在网络设置中尝试更换其他连接方式。\032 " + 
        "\u001b3每周一上午\u001b9为例行停机维护时间，如果无法登录，请换个时间再试。" + 
        "\032使用高速连接第一次需要同步更多资料，请耐心等待。");
    } else {
      MainScreen.messageQueue.addElement("<pmg(i)(c:[\033setted]确定|)" + ">设置信息\035" + "您当前的连接方式是" + this.connectionModes[MainScreen.settingLevel] + "，如果此连接无法进入游戏,请在网络设置中尝试更换其他连接方式。\032 " + 
        "\u001b3每周一上午\u001b9为例行停机维护时间，如果无法登录，请换个时间再试。" + 
        "\032使用高速连接第一次需要同步更多资料，请耐心等待。");
    } 
  }

  /**
   * Puts the sprite in the first empty slot; if all three are full it is dropped.
   */
  private void addCharacterSlot(String id) {
    AnimatedSprite sprite = NpcSprite.loadResource(id);

    for (int i = 0; i < this.characters.length; i++) {
      if (this.characters[i] == null) {
        this.characters[i] = sprite;
        return;
      } 
    } 
  }

  private void initCreationScreen() {
    // A fresh array keeps list sprites out of the slots, so "91" lands in slot 0 and "95" in slot
    // 1.
    this.characters = new AnimatedSprite[3];
    addCharacterSlot("91");
    addCharacterSlot("95");
    this.cursor = 1;
    this.state = 60;
  }

  /**
   * Tokens are read from data at offset 11, split on "|["; a token such as "abc91:Hero" gives
   * sprite id 91 and label Hero.
   */
  private void loadCharacterList(String data) {
    this.rawList = data;

    this.entries = new String[3];
    this.characters = new AnimatedSprite[3];

    String token;

    int i = 0;
    MainScreen.instance.setTokenSource(data, 11, "|[");
    while (i < this.entries.length && (token = MainScreen.instance.nextToken()) != null) {
      int separator = token.indexOf(":");
      // Tokens with no colon, or a colon before index 3, are skipped without using a slot.
      if (separator < 3) {
        continue;
      }
      this.entries[i] = token;
      addCharacterSlot(token.substring(3, separator));
      i++;
    } 

    // one extra slot for creating a new character while there is room
    if (i >= 3) {
      // Two parsed entries give 3 rows with the last for creation; three give 3 rows and no
      // creation slot.
      this.entryCount = 3;
    } else {
      this.entryCount = i + 1;
    } 

    this.cursor = 0;
    this.state = 80;
  }

  public final void draw(Graphics graphics) {
    graphics.setClip(0, 0, MainScreen.screenWidth, MainScreen.screenHeight);

    if (this.state == 0) {
      graphics.drawImage(this.coverImage, 0, 0, 20);

      if (!hasUser) {
        graphics.drawImage(MainScreen.getImage("register"), 94, 108, 0);
      }

      // Items sit 16 px apart from 93, so cursor 2 puts the marker at 125.
      int y = 93 + 16 * this.cursor;

      graphics.setClip(68, y, 23, 31);
      // The 23 px clip shows one frame of a three-frame strip, shifted by frameCount % 3.
      graphics.drawImage(MainScreen.getImage("opt"), 68 - 23 * (
          MainScreen.frameCount % 3), y, 0);

      graphics.setClip(0, MainScreen.screenHeight - MainScreen.fontHeight - 5, 
          MainScreen.screenWidth, MainScreen.fontHeight + 5);
      MainScreen.drawOutlinedText(graphics, "封包版", 10, 
          MainScreen.screenHeight - MainScreen.fontHeight - 5, 0, 16777215);

      return;
    } 
    
    MainScreen.drawBackground(graphics);
    if (this.state == 60) {
      MainScreen.drawTextLine(graphics, 0, 0, "选择角色性别：", 16777215);

      int x = MainScreen.screenWidth / 4;

      for (int slot = 0; slot < 2; slot++) {
        // Slot 0 is drawn 40 px below slot 1.
        int y = MainScreen.screenHeight / 3 + 40 * (1 - slot);

        if (slot == this.cursor) {
          this.characters[slot].drawFrame(graphics, x, y, 1, 
              MainScreen.frameCount);

          MainScreen.fillBar(graphics, x + 24, y - 20, this.confirmWidth + 8, 3199231);
        } else {
          this.characters[slot].drawFrame(graphics, x, y, 0, 
              MainScreen.frameCount);
        } 
        MainScreen.drawTextLine(graphics, x + 28, y - 20, 
            this.genders[slot], 16777215);
      } 

      MainScreen.drawTextLine(graphics, MainScreen.screenWidth / 2 - 2 * this.confirmWidth, 
          MainScreen.screenHeight / 3 + 50, "如需注册帐号请进", 0);

      MainScreen.drawTextLine(graphics, MainScreen.screenWidth / 2 - 3 * this.confirmWidth, 
          MainScreen.screenHeight / 3 + 70, "入游戏后按041进行免费注册", 0);
    } else if (this.state == 80) {
      // Rows are 35 px apart from 78; the loop ends after the first creation label, so only one is
      // shown.
      for (int i = 0; i < 3; i++) {
        String entry;

        if ((entry = this.entries[i]) != null) {
          String label = entry.substring(entry.indexOf(":") + 1);

          this.characters[i].drawFrame(graphics, 50, i * 35 + 78, (i == this.cursor) ? 1 : 0, 
              MainScreen.frameCount);

          if (i == this.cursor) {
            MainScreen.fillBar(graphics, 72, i * 35 + 78 - 22, this.confirmWidth * 3, 3199231);
          }
          MainScreen.drawTextLine(graphics, 80, i * 35 + 78 - 22, label, 16777215);
        } else {
          String newLabel = "【新建角色】";
          if (this.cursor == i) {
            MainScreen.fillBar(graphics, 72, i * 35 + 78 - 22, this.confirmWidth * 3, 3199231);
          }

          MainScreen.drawTextLine(graphics, 74, i * 35 + 78 - 22, newLabel, 16777215);
          break;
        } 
      } 
    } else if (this.state == 90 || this.state == -2) {
      this.characters[this.selectedIndex].drawFrame(graphics, 80, 80, 1, 
          MainScreen.frameCount);

      // The bar sits at 90 or 110, marking enter or delete by cursor.
      MainScreen.fillBar(graphics, 88 - this.confirmWidth - 2, 
          90 + 20 * this.cursor, (this.confirmWidth << 1) + 4, 3199231);

      MainScreen.drawTextLine(graphics, 88 - this.confirmWidth, 90, "进入游戏", 16777215);
      MainScreen.drawTextLine(graphics, 88 - this.confirmWidth, 110, "删除角色", 16777215);
    } 

    MainScreen.drawCommandBar(graphics, "确定", "返回", false);
  }

  /**
   * Repeats the static initializer: registers the class and clears hasUser.
   */
  public static void staticClinitSuperClone() {
    CalraRel.classLoaded("ds");
    hasUser = false;
  }

  public static void staticSuperCleaningRoutine() {
    hasUser = false;
  }
}
