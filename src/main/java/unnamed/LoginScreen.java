/*
 * Drives the login front end as a state machine on the field state: 0 is the cover menu, 60 picks
 * a role sprite by gender, 80 lists up to three characters, 90 chooses between entering and
 * deleting one, and -2 and 110 follow a queued request. keyToIndex moves between these states on
 * mapped keys. selectCode takes text commands from a shared vector and passes them to
 * handleCommand, which moves the same flow on as replies and dialog answers come back. Most
 * actions push markup strings onto ChatApp.messages or queue requests with ChatApp.queueMessage
 * and set ChatApp.loadProgress. draw renders whichever state is current.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import calrarel.CalraRel;

public final class LoginScreen implements Drawable2 {
    private String[] connectionLabels = new String[]{"网络A", "网络B", "高速1", "高速2", "设置说明"};
    private String[] genderLabels = new String[]{"男性", "女性"};
    /**
     * Number of rows in the character list: the loaded entries plus one empty row for a new
     * character, capped at 3.
     */
    private int entryCount;
    /**
     * Raw list tokens from loadCharacterList; slot n holds row n, and a null slot marks the
     * new-character row.
     */
    private String[] entries;
    private Image coverImage;
    private String userName;
    /**
     * Set from the length of the create reply; when true, only the chosen role label is queued and
     * no name is asked for.
     */
    private boolean registerMode;
    /**
     * Last character list command, kept so that leaving the gender screen can rebuild the list.
     */
    private String pendingCharset;
    private String charName;
    /**
     * Cursor shared by every state, with a range that depends on the state: 0..5 on the cover,
     * 0..1 on the gender and enter/delete screens, and 0..entryCount-1 on the list. It also stays
     * set while the settings dialog is open, so the setted reply knows which cover entry led
     * there.
     */
    private int selected;
    private String roleName;
    private int state;
    /**
     * Three sprite slots filled in order by addRole; both the list rows and the gender choices
     * index into it.
     */
    private Sprite[] roles;
    /**
     * List row chosen in state 80, used both for the sel/del request and for the sprite shown in
     * state 90.
     */
    private int selectedIndex;
    /**
     * Pixel width of the confirm label, used as the unit for highlight bars and text offsets.
     */
    private int confirmWidth;
    /**
     * True when a saved user name exists that does not start with the 0x1F character; only the
     * constructor sets it true, and it decides what showSettings and draw show.
     */
    private static boolean registered;

    static {
        CalraRel.classLoaded("aa");
        registered = false;
    }

    public LoginScreen() {
        this.confirmWidth = ChatApp.font.stringWidth("确定");
        // A saved user name counts only when it does not begin with 0x1F; otherwise registered
        // keeps its static value.
        if (ChatApp.getSetting("usr") != null && !ChatApp.getSetting("usr").startsWith("\u001f")) {
            registered = true;
        }

        this.coverImage = ChatApp.loadImage("cover");
        this.roles = new Sprite[3];
    }

    /**
     * Handles one key for the current state and always returns -1000. An argument of -1000 is
     * returned before mapping, and every other effect happens through fields and the ChatApp
     * queues.
     */
    public final int keyToIndex(int key) {
        if (key == -1000) {
            return -1000;
        } else {
            key = ChatApp.mapKey(key);
            switch(this.state) {
                case 0:
                    switch(key) {
                        // On the cover menu, mapped key -6 or 8 acts on the highlighted entry.
                        case -6:
                        case 8:
                            switch(this.selected) {
                                case 0:
                                case 1:
                                case 2:
                                    // Entries 0 to 2 run the network test until the ua_finish
                                    // setting exists; the finish_getua command later opens the
                                    // same settings dialog.
                                    if (ChatApp.getSetting("ua_finish") == null) {
                                        ChatApp.game.enabled = false;
                                        ChatApp.game.items.removeAllElements();
                                        ChatApp.game.addMarkup("<pmg(i)>{link}网络测试\u001d   第一次启动客户端需要做网络测试。该过程最多持续60秒。\u001a   {:-)}请耐心等待。");
                                        ((UiItem)ChatApp.game.items.firstElement()).target = null;
                                        ChatScreen.startSession(0, null);
                                        ChatApp.loadProgress = 1;
                                        break;
                                    }

                                    this.showSettings();
                                    break;
                                case 3: {
                                    // Builds a menu of the connection labels, numbered [0] to [4],
                                    // with the current loginMode preselected; for example
                                    // loginMode 2 gives (sel:2).
                                    String menu = "<menu(bg)(sel:" + ChatApp.loginMode + ")(x:\u001b<setting)>请设置网络，尝试以下各种连接方式，无任何额外费用";

                                    for(int index = 0; index < this.connectionLabels.length; ++index) {
                                        menu = menu + "|[" + index + "]" + this.connectionLabels[index];
                                    }

                                    ChatApp.messages.addElement(menu);
                                    break;
                                }
                                case 4: {
                                    byte[] helpData = ChatApp.readResource("/csys/help.dat");
                                    // The resource is passed to ChatApp.decode with its length
                                    // cast to a byte, and then the same array is read as UTF-8.
                                    ChatApp.decode(helpData, (byte)helpData.length);

                                    try {
                                        ChatApp.messages.addElement("<pmg(i)(c:[]确定|)>帮助信息\u001d" + new String(helpData, "UTF-8"));
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    break;
                                }
                                case 5:
                                    new QuitScreen5();
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 1:
                        case 2:
                            // The six cover entries wrap around: moving up from 0 goes to 5, and
                            // moving down from 5 goes to 0.
                            --this.selected;
                            if (this.selected < 0) {
                                this.selected = 5;
                            }
                            break;
                        case 5:
                        case 6:
                            ++this.selected;
                            if (this.selected > 5) {
                                this.selected = 0;
                            }
                    }
                    break;
                // Gender screen: -7 goes back to the character list if one was loaded, and 1 or 6
                // switch between the two sprites.
                case 60:
                    switch(key) {
                        case -7:
                            if (this.pendingCharset != null) {
                                this.loadCharacterList(this.pendingCharset);
                            }
                            break;
                        case -6:
                        case 8:
                            // The highlighted sprite's label becomes the role name used by the
                            // later create request.
                            this.roleName = this.roles[this.selected].label;
                            // In register mode the role label is queued alone; otherwise a name
                            // dialog opens, and its answer comes back as the <name command.
                            if (this.registerMode) {
                                ChatApp.queueMessage(this.roleName);
                                ChatApp.loadProgress = 1;
                            } else {
                                ChatApp.queueMessage("\u001b<input(x:\u001b<name)(8)>角色名字（2-4个汉字）");
                            }
                            break;
                        case 1:
                        case 6:
                            this.selected = 1 - this.selected;
                    }
                    break;
                // Character list: -7 clears the session text and the pending index and returns to
                // the cover.
                case 80:
                    switch(key) {
                        case -7:
                            ChatApp.sessionText = "";
                            ChatApp.pendingIndex = 0;
                            this.state = 0;
                            this.selected = 0;
                            break;
                        case -6:
                        case 8:
                            // The null row after the last entry starts role creation through
                            // resetRoles.
                            if (this.entries[this.selected] == null) {
                                this.resetRoles();
                            } else {
                                this.selectedIndex = this.selected;
                                this.state = 90;
                                this.selected = 0;
                            }
                            break;
                        // Up and down wrap within entryCount; with two entries, entryCount is 3,
                        // so moving up from row 0 lands on the new-character row 2.
                        case 1:
                            --this.selected;
                            if (this.selected < 0) {
                                this.selected = this.entryCount - 1;
                            }
                            break;
                        case 6:
                            ++this.selected;
                            if (this.selected >= this.entryCount) {
                                this.selected = 0;
                            }
                    }
                    break;
                // Enter/delete chooser; the request carries the row number counted from 1, so row
                // 0 sends sel 1 or del 1.
                case 90:
                    switch(key) {
                        case -7:
                            this.state = 80;
                            this.selected = 0;
                            break;
                        case -6:
                        case 8:
                            if (this.selected == 0) {
                                ChatApp.queueMessage("sel " + (this.selectedIndex + 1));
                                ChatApp.loadProgress = 1;
                            } else {
                                ChatApp.queueMessage("del " + (this.selectedIndex + 1));
                                ChatApp.loadProgress = 1;
                            }

                            // Both choices move to state -2, which has no key handling and is
                            // drawn like state 90.
                            this.state = -2;
                            break;
                        case 1:
                        case 6:
                            if (this.selected == 0) {
                                this.selected = 1;
                            } else {
                                this.selected = 0;
                            }
                    }
            }

            return -1000;
        }
    }

    /**
     * Scans the vector and lets handleCommand consume its string elements; array elements stay in
     * place. A handled element is removed without advancing index, so the next element slides into
     * the same slot. A negative result stops the scan and is returned, and 0 is returned at the
     * end.
     */
    public final byte selectCode(Vector commands) {
        int index = 0;

        while(true) {
            if (index >= commands.size()) {
                return 0;
            }

            Object element;
            byte result = 0;
            if (!(element = commands.elementAt(index)).getClass().isArray()) {
                result = this.handleCommand((String)element);
            }

            if (result == 0) {
                ++index;
            } else {
                if (commands.size() > index) {
                    commands.removeElementAt(index);
                }

                if (result < 0) {
                    return result;
                }
            }
        }
    }

    /**
     * Matches cmd by prefix and returns 1 when it consumed it and 0 when it did not; the text
     * after each prefix is the dialog answer or payload.
     */
    private byte handleCommand(String cmd) {
        if (cmd.startsWith("<logon")) {
            // Exactly six characters means the account dialog was submitted empty, so the flow
            // returns to the cover.
            if (cmd.length() == 6) {
                this.state = 0;
            } else {
                this.userName = cmd.substring(6);
                // The password prompt is prefilled with any saved password, placed after a 0x1D
                // separator.
                String prompt = "<input(x:\u001b<ch-pwd)>请输入密码（空输入返回）";
                String savedPassword;
                if ((savedPassword = ChatApp.getSetting("pwd")) != null) {
                    prompt = prompt + "\u001d" + savedPassword;
                }

                ChatApp.messages.addElement(prompt);
            }

            return 1;
        } else if (cmd.startsWith("<r>finish_getua")) {
            this.showSettings();
            return 1;
        } else if (cmd.startsWith("<ch-pwd")) {
            // An empty password answer drops the entered user name and returns to the cover.
            // Otherwise the name and password are both saved, and the borough setting is pushed as
            // the next message.
            if (cmd.length() == 7) {
                this.state = 0;
                this.userName = null;
            } else {
                ChatApp.putSetting("usr", this.userName);
                ChatApp.putSetting("pwd", cmd.substring(7));
                ChatApp.messages.addElement(ChatApp.getSetting("borough"));
            }

            return 1;
        } else if (cmd.startsWith("<r>charset")) {
            this.selected = 0;
            this.loadCharacterList(cmd);
            ChatApp.loadProgress = -1;
            return 1;
        } else if (cmd.startsWith("<r>create")) {
            this.resetRoles();
            ChatApp.loadProgress = -1;
            // The bare create reply has nine characters, so anything longer than ten turns
            // register mode on; for example, two extra characters give length 11.
            this.registerMode = cmd.length() > 10;
            return 1;
        } else if (cmd.startsWith("<name")) {
            // A non-empty name queues a create request that joins the role label and the name with
            // a colon, so role A and name B give <create>A:B; an empty name goes back to the
            // gender screen.
            if (cmd.length() > 5) {
                this.charName = cmd.substring(5);
                ChatApp.queueMessage("<create>" + this.roleName + ":" + this.charName);
                this.state = 110;
                ChatApp.loadProgress = 1;
            } else {
                this.resetRoles();
            }

            return 1;
        } else if (cmd.startsWith("setted")) {
            if (this.selected == 0) {
                ChatApp.messages.addElement(ChatApp.getSetting("borough"));
            } else if (this.selected == 1) {
                String prompt = "<input(x:\u001b<logon)>请输入帐号（空输入返回封面），晨光科技所有产品帐号通用。";
                // cmd is reused to hold the saved user name, which is offered as the default
                // unless it starts with 0x1F.
                if ((cmd = ChatApp.getSetting("usr")) != null && !cmd.startsWith("\u001f")) {
                    prompt = prompt + "\u001d" + cmd;
                }

                ChatApp.messages.addElement(prompt);
            } else if (this.selected == 2) {
                // Entry 2 opens an external page and then ends the midlet; any exception is
                // ignored.
                try {
                    ChatApp.midlet.platformRequest("http://wap.portal.example");
                    ChatApp.midlet.notifyDestroyed();
                } catch (Exception e) {
                }
            }

            return 1;
        } else {
            return 0;
        }
    }

    /**
     * Pushes the settings dialog, whose confirm action sends the setted command back. loginMode
     * must be a valid index into the five connection labels, and registered users also see their
     * saved name and password.
     */
    private void showSettings() {
        if (registered) {
            ChatApp.messages.addElement("<pmg(i)(c:[\u001bsetted]确定|)>设置信息\u001d您当前的用户名是:" + ChatApp.getSetting("usr") + "\u001a您当前的密码是:" + ChatApp.getSetting("pwd") + "\u001a您当前的连接方式是" + this.connectionLabels[ChatApp.loginMode] + "\u001a如果此连接无法进入游戏,请在网络设置中尝试更换其他连接方式。\u001a " + "\u001b3每周一上午\u001b9为例行停机维护时间，如果无法登录，请换个时间再试。" + "\u001a使用高速连接第一次需要同步更多资料，请耐心等待。");
        } else {
            ChatApp.messages.addElement("<pmg(i)(c:[\u001bsetted]确定|)>设置信息\u001d您当前的连接方式是" + this.connectionLabels[ChatApp.loginMode] + "，如果此连接无法进入游戏,请在网络设置中尝试更换其他连接方式。\u001a " + "\u001b3每周一上午\u001b9为例行停机维护时间，如果无法登录，请换个时间再试。" + "\u001a使用高速连接第一次需要同步更多资料，请耐心等待。");
        }
    }

    /**
     * Puts the loaded sprite in the first empty slot of roles; when all three slots are taken, the
     * sprite is dropped.
     */
    private void addRole(String resourceId) {
        Sprite sprite = NpcState.loadResource(resourceId);
        int index = 0;

        while(index < this.roles.length) {
            if (this.roles[index] != null) {
                ++index;
            } else {
                this.roles[index] = sprite;
                break;
            }
        }

    }

    /**
     * Refills roles with the two gender sprites, with indexes 0 and 1 matching genderLabels, and
     * opens the gender screen with the second one highlighted.
     */
    private void resetRoles() {
        this.roles = new Sprite[3];
        this.addRole("91");
        this.addRole("95");
        this.selected = 1;
        this.state = 60;
    }

    /**
     * Splits the list command into entries and expects at most three tokens. Each token's role
     * resource id runs from index 3 up to its first colon, and the text after that colon is shown
     * as the name. When fewer than three entries exist, entryCount adds one free row, so two
     * tokens give entryCount 3 with entries[2] null.
     */
    private void loadCharacterList(String charset) {
        this.pendingCharset = charset;
        this.entries = new String[3];
        this.roles = new Sprite[3];
        int count = 0;

        ChatApp.instance.setTokenizer(charset, 11, "|[");

        while(true) {
            // charset is reused to hold the current token.
            if ((charset = ChatApp.instance.nextToken()) == null) {
                if (count >= 3) {
                    this.entryCount = 3;
                } else {
                    this.entryCount = count + 1;
                }

                this.selected = 0;
                this.state = 80;
                return;
            }

            this.entries[count] = charset;
            this.addRole(charset.substring(3, charset.indexOf(":")));
            ++count;
        }
    }

    /**
     * The cover state draws the image, an animated selector and a label. Every other state draws
     * the shared background, the content for that state and the command bar.
     */
    public final void draw(Graphics g) {
        g.setClip(0, 0, ChatApp.screenWidth, ChatApp.screenHeight);
        if (this.state == 0) {
            g.drawImage(this.coverImage, 0, 0, 20);
            if (!registered) {
                g.drawImage(ChatApp.cachedImage("register"), 94, 108, 0);
            }

            int selectorY;
            // The selector clip is one 23-pixel frame wide and moves 16 pixels per entry, so
            // selected 2 puts it at y 125; shifting the image left by 23 pixels per frameCounter
            // step cycles through three frames.
            g.setClip(68, selectorY = 93 + 16 * this.selected, 23, 31);
            g.drawImage(ChatApp.cachedImage("opt"), 68 - 23 * (ChatApp.frameCounter % 3), selectorY, 0);
            g.setClip(0, ChatApp.screenHeight - ChatApp.fontHeight - 5, ChatApp.screenWidth, ChatApp.fontHeight + 5);
            ChatApp.drawOutlinedText(g, "封包版", 10, ChatApp.screenHeight - ChatApp.fontHeight - 5, 0, 16777215);
        } else {
            ChatApp.drawBackground(g);
            if (this.state == 60) {
                ChatApp.drawText(g, 0, 0, "选择角色性别：", 16777215);
                int columnX = ChatApp.screenWidth / 4;

                for(int index = 0; index < 2; ++index) {
                    // Index 0 is drawn 40 pixels below index 1; with screenHeight 180 the rows sit
                    // at y 100 and y 60.
                    int rowY = ChatApp.screenHeight / 3 + 40 * (1 - index);
                    if (index == this.selected) {
                        this.roles[index].paintFrame(g, columnX, rowY, 1, ChatApp.frameCounter);
                        ChatApp.fillBar(g, columnX + 24, rowY - 20, this.confirmWidth + 8, 3199231);
                    } else {
                        this.roles[index].paintFrame(g, columnX, rowY, 0, ChatApp.frameCounter);
                    }

                    ChatApp.drawText(g, columnX + 28, rowY - 20, this.genderLabels[index], 16777215);
                }

                ChatApp.drawText(g, ChatApp.screenWidth / 2 - 2 * this.confirmWidth, ChatApp.screenHeight / 3 + 50, "如需注册帐号请进", 0);
                ChatApp.drawText(g, ChatApp.screenWidth / 2 - 3 * this.confirmWidth, ChatApp.screenHeight / 3 + 70, "入游戏后按041进行免费注册", 0);
            } else {
                String label;
                if (this.state == 80) {
                    for(int index = 0; index < 3; ++index) {
                        // Drawing stops at the first null entry, which is drawn as the
                        // new-character label with its own highlight.
                        if ((label = this.entries[index]) == null) {
                            label = "【新建角色】";
                            if (this.selected == index) {
                                ChatApp.fillBar(g, 72, index * 35 + 78 - 22, this.confirmWidth * 3, 3199231);
                            }

                            ChatApp.drawText(g, 74, index * 35 + 78 - 22, label, 16777215);
                            break;
                        }

                        // Only the text after the first colon of the token is shown.
                        label = label.substring(label.indexOf(":") + 1);
                        this.roles[index].paintFrame(g, 50, index * 35 + 78, index == this.selected ? 1 : 0, ChatApp.frameCounter);
                        if (index == this.selected) {
                            ChatApp.fillBar(g, 72, index * 35 + 78 - 22, this.confirmWidth * 3, 3199231);
                        }

                        ChatApp.drawText(g, 80, index * 35 + 78 - 22, label, 16777215);
                    }
                } else if (this.state == 90 || this.state == -2) {
                    this.roles[this.selectedIndex].paintFrame(g, 80, 80, 1, ChatApp.frameCounter);
                    // The highlight moves from the enter label at y 90 to the delete label at y
                    // 110 as selected goes from 0 to 1.
                    ChatApp.fillBar(g, 88 - this.confirmWidth - 2, 90 + 20 * this.selected, (this.confirmWidth << 1) + 4, 3199231);
                    ChatApp.drawText(g, 88 - this.confirmWidth, 90, "进入游戏", 16777215);
                    ChatApp.drawText(g, 88 - this.confirmWidth, 110, "删除角色", 16777215);
                }
            }

            ChatApp.drawCommandBar(g, "确定", "返回", false);
        }
    }

    /**
     * Repeats the static initializer, including resetting registered to false.
     */
    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("aa");
        registered = false;
    }

    /**
     * Clears registered, so the next LoginScreen recomputes it from the saved user name.
     */
    public static void staticSuperCleaningRoutine() {
        registered = false;
    }
}
