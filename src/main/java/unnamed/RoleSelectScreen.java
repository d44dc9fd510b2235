/*
 * Runs the pre-game flow from the cover menu through login, the role list, sex choice, naming, and
 * entering or deleting a role, as a state machine on the int field state. The states are 0 cover,
 * 60 sex choice, 80 role list and 90 enter/delete; -2 and 110 are set after a request is sent. Key
 * presses arrive through symbolAt, which moves the selection, queues markup strings on
 * Game.messages, or sends commands through Game.dispatchMessage. Replies come back as strings
 * through pickFrom, which passes each one to handleCommand and removes those it consumed. paint
 * draws the current state from the sprites, roles and selection that showRoleList and
 * showSexSelect prepare.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import calrarel.CalraRel;

public final class RoleSelectScreen implements Screen {
    /**
     * Static, so once any constructor sets it, it stays true until the static initializer or the
     * cleaning routines reset it; it switches the cover badge and which settings text is shown.
     */
    private static boolean hasAccount;
    private Image coverImage;
    private int state;
    /**
     * Highlighted row; its range depends on state: 0 to 5 on the cover, 0 to roleCount-1 in the
     * list, and 0 or 1 in states 60 and 90.
     */
    private int selected;
    /**
     * Three slots filled in order by addSprite; in state 60 slots 0 and 1 hold the two sex
     * sprites, and in state 80 slot i matches roles[i].
     */
    private Sprite[] sprites;
    /**
     * Up to three raw role tokens from the server list; a null slot is shown and handled as the
     * new-role row.
     */
    private String[] roles;
    private int roleCount;
    /**
     * Zero-based slot of the role being entered or deleted; it is sent one-based.
     */
    private int chosenRole;
    /**
     * Sprite code of the chosen sex, sent together with the role name when creating.
     */
    private String roleType;
    private String roleName;
    /**
     * Last role-list reply, kept so that going back from sex choice can rebuild the list.
     */
    private String roleList;
    /**
     * Account typed at the account prompt, held until a non-empty password arrives; only then are
     * both saved.
     */
    private String account;
    /**
     * Pixel width of a two-character label, used as the layout unit for highlight bars and text
     * offsets.
     */
    private int buttonWidth = Game.font.stringWidth("\u786e\u5b9a");
    private String[] sexLabels = new String[]{"\u7537\u6027", "\u5973\u6027"};
    /**
     * Set from the create reply; when true, confirming a sex sends roleType at once and skips the
     * name prompt.
     */
    private boolean autoCreate = false;
    /**
     * Indexed by Game.loginState in the settings text, and listed as numbered items in the network
     * menu.
     */
    private String[] netOptions = new String[]{"\u7f51\u7edcA", "\u7f51\u7edcB", "\u9ad8\u901f1", "\u9ad8\u901f2", "\u8bbe\u7f6e\u8bf4\u660e"};

    public RoleSelectScreen() {
        if (Game.getSetting("usr") != null && !Game.getSetting("usr").startsWith("\u001f")) {
            hasAccount = true;
        }
        this.coverImage = Game.loadImage("cover");
        this.sprites = new Sprite[3];
    }

    /**
     * Passes -1000 through unchanged and otherwise converts the key with Game.toGameAction before
     * dispatching on state; it returns -1000 in every case. Across states, 8 and -6 confirm, -7
     * goes back, and 1, 2, 5, 6 move the selection.
     */
    public final int symbolAt(int keyCode) {
        if (keyCode == -1000) {
            return -1000;
        }
        keyCode = Game.toGameAction(keyCode);
        switch (this.state) {
            case 0:
                switch (keyCode) {
                    case -6:
                    case 8:
                        // The cover menu has six rows, 0 to 5; rows 0 to 2 share the same action.
                        switch (this.selected) {
                            case 0:
                            case 1:
                            case 2:
                                // Until the ua_finish setting exists, these rows run the network
                                // test instead: the world page is replaced by a notice with its
                                // link cleared. handleCommand shows the settings info once a reply
                                // starting with "<r>finish_getua" arrives.
                                if (Game.getSetting("ua_finish") == null) {
                                    Game.world.active = false;
                                    Game.world.items.removeAllElements();
                                    Game.world.addPage("<pmg(i)>{link}\u7f51\u7edc\u6d4b\u8bd5\u001d   \u7b2c\u4e00\u6b21\u542f\u52a8\u5ba2\u6237\u7aef\u9700\u8981\u505a\u7f51\u7edc\u6d4b\u8bd5\u3002\u8be5\u8fc7\u7a0b\u6700\u591a\u6301\u7eed60\u79d2\u3002\u001a   {:-)}\u8bf7\u8010\u5fc3\u7b49\u5f85\u3002");
                                    ((PageItem) Game.world.items.firstElement()).link = null;
                                    NetTester.start(0, null);
                                    // Game.progressState is set to 1 after each request sent from
                                    // this class, and to -1 when the role-list or create reply is
                                    // handled.
                                    Game.progressState = 1;
                                    break;
                                }
                                this.showSettingsInfo();
                                break;
                            case 3:
                                // network settings menu, current connection type preselected
                                String temp = "<menu(bg)(sel:" + Game.loginState + ")(x:\u001b<setting)>\u8bf7\u8bbe\u7f6e\u7f51\u7edc\uff0c\u5c1d\u8bd5\u4ee5\u4e0b\u5404\u79cd\u8fde\u63a5\u65b9\u5f0f\uff0c\u65e0\u4efb\u4f55\u989d\u5916\u8d39\u7528";
                                // Items become "|[0]…" through "|[4]…", so each menu item's index
                                // equals its netOptions index.
                                for (int i = 0; i < this.netOptions.length; i++) {
                                    temp += "|[" + i + "]" + this.netOptions[i];
                                }
                                Game.messages.addElement(temp);
                                break;
                            case 4:
                                byte[] helpData = Game.loadResource("/csys/help.dat");
                                // Decoded in place, keyed by the length cast to byte; a 300-byte
                                // file would use key 44.
                                Game.encodeBytes(helpData, (byte) helpData.length);
                                try {
                                    Game.messages.addElement("<pmg(i)(c:[]\u786e\u5b9a|)>\u5e2e\u52a9\u4fe1\u606f\u001d" + new String(helpData, "UTF-8"));
                                    break;
                                }
                                catch (Exception exception) {
                                    exception.printStackTrace();
                                    break;
                                }
                            case 5: 
                                new OptionScreen();
                        }
                        break;
                    case 1: 
                    case 2: {
                        // Wraps around: moving up from 0 gives 5, and moving down from 5 gives 0
                        // (lines below).
                        this.selected += -1;
                        if (this.selected >= 0) break;
                        this.selected = 5;
                        break;
                    }
                    case 5: 
                    case 6: {
                        this.selected += 1;
                        if (this.selected <= 5) break;
                        this.selected = 0;
                    }
                }
                break;
            case 80: {
                switch (keyCode) {
                    case 1: {
                        this.selected += -1;
                        if (this.selected >= 0) break;
                        // Wraps with roleCount: with two roles roleCount is 3, so moving up from 0
                        // lands on row 2, the new-role row.
                        this.selected = this.roleCount - 1;
                        break;
                    }
                    case 6: {
                        this.selected += 1;
                        if (this.selected < this.roleCount) break;
                        this.selected = 0;
                        break;
                    }
                    case -6: 
                    case 8: {
                        // A null slot is the new-role row, so confirming it starts sex selection
                        // instead of opening the enter/delete choice.
                        if (this.roles[this.selected] == null) {
                            this.showSexSelect();
                            break;
                        }
                        this.chosenRole = this.selected;
                        this.state = 90;
                        this.selected = 0;
                        break;
                    }
                    case -7: {
                        // Leaving the list for the cover clears Game.lastMessage and
                        // Game.mapIndex.
                        Game.lastMessage = "";
                        Game.mapIndex = 0;
                        this.state = 0;
                        this.selected = 0;
                    }
                }
                break;
            }
            case 60: {
                switch (keyCode) {
                    case 1: 
                    case 6: {
                        // Only two sexes exist, so both directions toggle between 0 and 1.
                        this.selected = 1 - this.selected;
                        break;
                    }
                    case -6: 
                    case 8: {
                        // showSexSelect put code "91" in slot 0 and "95" in slot 1.
                        this.roleType = this.sprites[this.selected].code;
                        if (this.autoCreate) {
                            Game.dispatchMessage(this.roleType);
                            Game.progressState = 1;
                            break;
                        }
                        // The input reply comes back prefixed "<name" and is handled in
                        // handleCommand.
                        Game.dispatchMessage("\u001b<input(x:\u001b<name)(8)>\u89d2\u8272\u540d\u5b57\uff082-4\u4e2a\u6c49\u5b57\uff09");
                        break;
                    }
                    case -7: {
                        // Back works only if a role list has arrived before; otherwise the key is
                        // ignored.
                        if (this.roleList == null) break;
                        this.showRoleList(this.roleList);
                    }
                }
                break;
            }
            case 90: {
                switch (keyCode) {
                    case 1: 
                    case 6: {
                        if (this.selected == 0) {
                            this.selected = 1;
                            break;
                        }
                        this.selected = 0;
                        break;
                    }
                    case -6: 
                    case 8: {
                        if (this.selected == 0) {
                            // One-based on the wire: chosenRole 0 sends "sel 1".
                            Game.dispatchMessage("sel " + (this.chosenRole + 1));
                            Game.progressState = 1;
                        } else {
                            Game.dispatchMessage("del " + (this.chosenRole + 1));
                            Game.progressState = 1;
                        }
                        // No case in symbolAt handles state -2, so keys do nothing until a reply
                        // moves the state again; paint still draws the role and its two buttons.
                        this.state = -2;
                        break;
                    }
                    case -7: {
                        this.state = 80;
                        this.selected = 0;
                    }
                }
            }
        }
        return -1000;
    }

    /**
     * Walks the vector without advancing past a consumed element: a non-zero result removes it,
     * and the next element shifts into the same index. Array elements, such as the headers queued
     * by StreamReaderThread, are skipped. A negative result would end the walk at once, but
     * handleCommand only returns 0 or 1, so the method returns 0.
     */
    public final byte pickFrom(Vector vector) {
        byte result;
        int index = 0;
        while (index < vector.size()) {
            String command;
            Object object = vector.elementAt(index);
            if (!object.getClass().isArray()) {
                command = (String)object;
                result = this.handleCommand(command);
            } else {
                result = 0;
            }
            if (result == 0) {
                ++index;
                continue;
            }
            if (vector.size() > index) {
                vector.removeElementAt(index);
            }
            if (result < 0) {
                return result;
            }
        }
        return 0;
    }

    /**
     * Matches by prefix; the text after the prefix is the user's input, so a length equal to the
     * prefix means empty input. It returns 1 when it recognises the string and 0 otherwise,
     * leaving the string in the vector.
     */
    private byte handleCommand(String command) {
        byte result = 1;
        if (command.startsWith("<logon")) {
            if (command.length() == "<logon".length()) {
                // An empty account returns to the cover.
                this.state = 0;
            } else {
                String savedPassword;
                this.account = command.substring("<logon".length());
                String prompt = "<input(x:\u001b<ch-pwd)>\u8bf7\u8f93\u5165\u5bc6\u7801\uff08\u7a7a\u8f93\u5165\u8fd4\u56de\uff09";
                if ((savedPassword = Game.getSetting("pwd")) != null) {
                    prompt = prompt + "\u001d" + savedPassword;
                }
                Game.messages.addElement(prompt);
            }
        } else if (command.startsWith("<r>finish_getua")) {
            this.showSettingsInfo();
        } else if (command.startsWith("<ch-pwd")) {
            if (command.length() == "<ch-pwd".length()) {
                // An empty password cancels the login and discards the held account.
                this.state = 0;
                this.account = null;
            } else {
                // The account and password are saved together only here; then the stored borough
                // string is queued as the next message.
                Game.putSetting("usr", this.account);
                Game.putSetting("pwd", command.substring("<ch-pwd".length()));
                Game.messages.addElement(Game.getSetting("borough"));
            }
        } else if (command.startsWith("<r>charset")) {
            this.selected = 0;
            this.showRoleList(command);
            Game.progressState = -1;
        } else if (command.startsWith("<r>create")) {
            this.showSexSelect();
            Game.progressState = -1;
            // "<r>create" is 9 characters, so autoCreate is true only when at least two more
            // characters follow it.
            this.autoCreate = command.length() > 10;
        } else if (command.startsWith("<name")) {
            // An empty name goes back to sex selection; otherwise the create request is sent and
            // the state becomes 110, which has no key handling and paints only the background and
            // command bar.
            if (command.length() > "<name".length()) {
                this.roleName = command.substring("<name".length());
                Game.dispatchMessage("<create>" + this.roleType + ":" + this.roleName);
                this.state = 110;
                Game.progressState = 1;
            } else {
                this.showSexSelect();
            }
        } else if (command.startsWith("setted")) {
            // selected still holds the cover row that opened the settings page.
            if (this.selected == 0) {
                Game.messages.addElement(Game.getSetting("borough"));
            } else if (this.selected == 1) {
                String prompt = "<input(x:\u001b<logon)>\u8bf7\u8f93\u5165\u5e10\u53f7\uff08\u7a7a\u8f93\u5165\u8fd4\u56de\u5c01\u9762\uff09\uff0c\u661f\u6cb3\u6e38\u620f\u6240\u6709\u4ea7\u54c1\u5e10\u53f7\u901a\u7528\u3002";
                String savedUser;
                if ((savedUser = Game.getSetting("usr")) != null && !savedUser.startsWith("\u001f")) {
                    prompt = prompt + "\u001d" + savedUser;
                }
                Game.messages.addElement(prompt);
            } else if (this.selected == 2) {
                try {
                    // Opens a platform request and then ends the MIDlet; any exception is ignored,
                    // and the screen stays as it is.
                    Game.midlet.platformRequest("http://wap.portal.example");
                    Game.midlet.notifyDestroyed();
                } catch (Exception exception) {
                }
            }
        } else {
            result = 0;
        }
        return result;
    }

    /**
     * Both variants end with the same text and confirm button; with an account, the stored user
     * and password are shown first. Game.loginState must be 0 to 4 to index netOptions.
     */
    private void showSettingsInfo() {
        if (hasAccount) {
            Game.messages.addElement("<pmg(i)(c:[\u001bsetted]\u786e\u5b9a|)>\u8bbe\u7f6e\u4fe1\u606f\u001d\u60a8\u5f53\u524d\u7684\u7528\u6237\u540d\u662f:" + Game.getSetting("usr") + "\u001a\u60a8\u5f53\u524d\u7684\u5bc6\u7801\u662f:" + Game.getSetting("pwd") + "\u001a\u60a8\u5f53\u524d\u7684\u8fde\u63a5\u65b9\u5f0f\u662f" + this.netOptions[Game.loginState] + "\u001a\u5982\u679c\u6b64\u8fde\u63a5\u65e0\u6cd5\u8fdb\u5165\u6e38\u620f,\u8bf7\u5728\u7f51\u7edc\u8bbe\u7f6e\u4e2d\u5c1d\u8bd5\u66f4\u6362\u5176\u4ed6\u8fde\u63a5\u65b9\u5f0f\u3002\u001a \u001b3\u6bcf\u5468\u4e00\u4e0a\u5348\u001b9\u4e3a\u4f8b\u884c\u505c\u673a\u7ef4\u62a4\u65f6\u95f4\uff0c\u5982\u679c\u65e0\u6cd5\u767b\u5f55\uff0c\u8bf7\u6362\u4e2a\u65f6\u95f4\u518d\u8bd5\u3002\u001a\u4f7f\u7528\u9ad8\u901f\u8fde\u63a5\u7b2c\u4e00\u6b21\u9700\u8981\u540c\u6b65\u66f4\u591a\u8d44\u6599\uff0c\u8bf7\u8010\u5fc3\u7b49\u5f85\u3002");
        } else {
            Game.messages.addElement("<pmg(i)(c:[\u001bsetted]\u786e\u5b9a|)>\u8bbe\u7f6e\u4fe1\u606f\u001d\u60a8\u5f53\u524d\u7684\u8fde\u63a5\u65b9\u5f0f\u662f" + this.netOptions[Game.loginState] + "\uff0c\u5982\u679c\u6b64\u8fde\u63a5\u65e0\u6cd5\u8fdb\u5165\u6e38\u620f,\u8bf7\u5728\u7f51\u7edc\u8bbe\u7f6e\u4e2d\u5c1d\u8bd5\u66f4\u6362\u5176\u4ed6\u8fde\u63a5\u65b9\u5f0f\u3002\u001a \u001b3\u6bcf\u5468\u4e00\u4e0a\u5348\u001b9\u4e3a\u4f8b\u884c\u505c\u673a\u7ef4\u62a4\u65f6\u95f4\uff0c\u5982\u679c\u65e0\u6cd5\u767b\u5f55\uff0c\u8bf7\u6362\u4e2a\u65f6\u95f4\u518d\u8bd5\u3002\u001a\u4f7f\u7528\u9ad8\u901f\u8fde\u63a5\u7b2c\u4e00\u6b21\u9700\u8981\u540c\u6b65\u66f4\u591a\u8d44\u6599\uff0c\u8bf7\u8010\u5fc3\u7b49\u5f85\u3002");
        }
    }

    /**
     * Tokenizes the reply from offset 11 on the "|[" separator, reusing the parameter as the token
     * variable. Each token fills one roles slot and loads one sprite, so the list must hold at
     * most three tokens.
     */
    private void showRoleList(String list) {
        this.roleList = list;
        this.roles = new String[3];
        this.sprites = new Sprite[3];
        int count = 0;
        Game.instance.setTokenizer(list, 11, "|[");
        while ((list = Game.instance.nextToken()) != null) {
            this.roles[count] = list;
            // The sprite code runs from character 3 to the first colon: "abc91:X" gives code "91",
            // and paint shows "X".
            this.addSprite(list.substring(3, list.indexOf(":")));
            ++count;
        }
        // an extra slot for creating a new role while fewer than three exist
        this.roleCount = count >= 3 ? 3 : count + 1;
        this.selected = 0;
        this.state = 80;
    }

    /**
     * Rebuilds the sprite array with the two sex sprites and starts on slot 1.
     */
    private void showSexSelect() {
        this.sprites = new Sprite[3];
        this.addSprite("91");
        this.addSprite("95");
        this.selected = 1;
        this.state = 60;
    }

    public final void paint(Graphics graphics) {
        // The clip is reset first because the cover branch narrows it.
        graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
        // The cover returns early, so it never gets the command bar.
        if (this.state == 0) {
            graphics.drawImage(this.coverImage, 0, 0, 20);
            if (!hasAccount) {
                graphics.drawImage(Game.getCachedImage("register"), 94, 108, 0);
            }
            // Rows are 16 pixels apart starting at 93: selected 2 gives y 125.
            int optionY = 93 + 16 * this.selected;
            graphics.setClip(68, optionY, 23, 31);
            // A strip of three 23-pixel frames, shifted left by 23*(frameCount%3) under a 23-wide
            // clip so one frame shows: frameCount 4 puts the strip at x 45.
            graphics.drawImage(Game.getCachedImage("opt"), 68 - 23 * (Game.frameCount % 3), optionY, 0);
            graphics.setClip(0, Game.screenHeight - Game.fontHeight - 5, Game.screenWidth, Game.fontHeight + 5);
            Game.drawOutlinedText(graphics, "\u5c01\u5305\u7248", 10, Game.screenHeight - Game.fontHeight - 5, 0, 0xFFFFFF);
            return;
        }
        Game.drawBackground(graphics);
        if (this.state == 60) {
            Game.drawTextLine(graphics, 0, 0, "\u9009\u62e9\u89d2\u8272\u6027\u522b\uff1a", 0xFFFFFF);
            int spriteX = Game.screenWidth / 4;
            int sex = 0;
            while (sex < 2) {
                // Sex 0 is drawn 40 pixels below sex 1.
                int spriteY = Game.screenHeight / 3 + 40 * (1 - sex);
                if (sex == this.selected) {
                    this.sprites[sex].drawGlyph(graphics, spriteX, spriteY, 1, Game.frameCount);
                    Game.fillRectBar(graphics, spriteX + 24, spriteY - 20, this.buttonWidth + 8, 3199231);
                } else {
                    this.sprites[sex].drawGlyph(graphics, spriteX, spriteY, 0, Game.frameCount);
                }
                Game.drawTextLine(graphics, spriteX + 28, spriteY - 20, this.sexLabels[sex], 0xFFFFFF);
                ++sex;
            }
            Game.drawTextLine(graphics, Game.screenWidth / 2 - 2 * this.buttonWidth, Game.screenHeight / 3 + 50, "\u5982\u9700\u6ce8\u518c\u5e10\u53f7\u8bf7\u8fdb", 0);
            Game.drawTextLine(graphics, Game.screenWidth / 2 - 3 * this.buttonWidth, Game.screenHeight / 3 + 70, "\u5165\u6e38\u620f\u540e\u6309041\u8fdb\u884c\u514d\u8d39\u6ce8\u518c", 0);
        } else if (this.state == 80) {
            // Rows are 35 pixels apart from y 78, with text 22 pixels above the sprite. The loop
            // stops at the first empty slot after drawing it as the new-role row, so at most one
            // such row appears.
            int slot = 0;
            while (slot < 3) {
                String role;
                if ((role = this.roles[slot]) != null) {
                    String label = role.substring(role.indexOf(":") + 1);
                    this.sprites[slot].drawGlyph(graphics, 50, slot * 35 + 78, slot == this.selected ? 1 : 0, Game.frameCount);
                    if (slot == this.selected) {
                        Game.fillRectBar(graphics, 72, slot * 35 + 78 - 22, this.buttonWidth * 3, 3199231);
                    }
                    Game.drawTextLine(graphics, 72 + 8, slot * 35 + 78 - 22, label, 0xFFFFFF);
                } else {
                    role = "\u3010\u65b0\u5efa\u89d2\u8272\u3011";
                    if (this.selected == slot) {
                        Game.fillRectBar(graphics, 72, slot * 35 + 78 - 22, this.buttonWidth * 3, 3199231);
                    }
                    Game.drawTextLine(graphics, 74, slot * 35 + 78 - 22, role, 0xFFFFFF);
                    break;
                }
                ++slot;
            }
        } else if (this.state == 90 || this.state == -2) {
            this.sprites[this.chosenRole].drawGlyph(graphics, 80, 80, 1, Game.frameCount);
            // The bar sits at y 90 or 110, following selected, and is 2*buttonWidth+4 wide.
            Game.fillRectBar(graphics, 88 - this.buttonWidth - 2, 90 + 20 * this.selected, (this.buttonWidth << 1) + 4, 3199231);
            Game.drawTextLine(graphics, 88 - this.buttonWidth, 90, "\u8fdb\u5165\u6e38\u620f", 0xFFFFFF);
            Game.drawTextLine(graphics, 88 - this.buttonWidth, 110, "\u5220\u9664\u89d2\u8272", 0xFFFFFF);
        }
        Game.drawCommandBar(graphics, "\u786e\u5b9a", "\u8fd4\u56de", false);
    }

    /**
     * Puts the loaded sprite in the first null slot; when all three are full, it is dropped.
     */
    private void addSprite(String code) {
        Sprite sprite = SpriteLoader.loadResource(code);
        for (int slot = 0; slot < this.sprites.length; slot++) {
            if (this.sprites[slot] == null) {
                this.sprites[slot] = sprite;
                return;
            }
        }
    }

    static {
        // Reports the class tag on load and clears the shared flag.
        CalraRel.classLoaded("fa");
        hasAccount = false;
    }

    /**
     * Repeats the static initializer's two steps.
     */
    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("fa");
        hasAccount = false;
    }

    /**
     * Clears only the shared flag.
     */
    public static void staticSuperCleaningRoutine() {
        hasAccount = false;
    }
}
