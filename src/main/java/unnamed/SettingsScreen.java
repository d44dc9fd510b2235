/*
 * Runs the cover menu and the character select and create screens as a state machine held in
 * state: 0 is the cover, 80 the character list, 90 the enter-or-delete choice and 60 the role
 * pick, while -2 and 110 are set after a command is sent. itemAt turns key events into state
 * changes, queued messages and server commands. pick feeds queued text to handleMessage, which
 * reacts to login, password, character-list, create and settings replies. paint draws the current
 * state from the same fields, so roles, savedEntries, cursor and selectedEntry must stay
 * consistent between these calls.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import calrarel.CalraRel;

public final class SettingsScreen implements Renderable
{

    /**
     * hasAccount is static and is only ever set to true here. A stored user name that starts with
     * \037 counts as no account.
     */
    public SettingsScreen()
    {
        if(RpgCanvas.getSetting("usr") != null && !RpgCanvas.getSetting("usr").startsWith("\037"))
            hasAccount = true;
        cover = RpgCanvas.loadImage("cover");
        roles = new FontGlyph[3];
    }

    /**
     * Handles one key for the current state. Every path returns 0xfffffc18 (-1000), the same value
     * returned at once for key -1000.
     */
    public final int itemAt(final int key)
    {
        if(key == -1000)
            return 0xfffffc18;
        // mapKeyCode turns the raw key into the event numbers that the switches below test.
        final int event = RpgCanvas.mapKeyCode(key);
        switch(state)
        {
        case 0: // '\0'
            switch(event)
            {
            case -6: 
            case 8: 
                // The six cover items are indexed 0 to 5: 5 quits, 3 opens the connection menu, 4
                // shows help, and 0 to 2 check the network test first.
                if(cursor == 5)
                    new QuitScreen();
                else
                if(cursor == 3)
                {
                    // The current settingMode is preselected through sel:, and each
                    // connectionNames entry is appended in array order as |[i] followed by its
                    // name.
                    String message = "<menu(bg)(sel:" + RpgCanvas.settingMode + ")(x:\033<setting)>\u8BF7\u8BBE\u7F6E\u7F51\u7EDC\uFF0C\u5C1D\u8BD5\u4EE5\u4E0B\u5404\u79CD\u8FDE\u63A5\u65B9\u5F0F\uFF0C\u65E0\u4EFB\u4F55\u989D\u5916\u8D39\u7528";
                    for(int i = 0; i < connectionNames.length; i++)
                        message = message + "|[" + i + "]" + connectionNames[i];

                    RpgCanvas.messages.addElement(message);
                } else
                if(cursor == 4)
                {
                    final byte help[] = RpgCanvas.loadResource("/csys/help.dat");
                    // help.dat is XOR-decoded with its own length, cast to a byte, as the key
                    // before it is read as UTF-8; an encoding failure only prints the stack trace.
                    RpgCanvas.xorDecode(help, (byte)help.length);
                    try
                    {
                        RpgCanvas.messages.addElement("<pmg(i)(c:[]\u786E\u5B9A|)>\u5E2E\u52A9\u4FE1\u606F\035" + new String(help, "UTF-8"));
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                    }
                } else
                if(cursor >= 0 && cursor <= 2)
                {
                    // Without the ua_finish setting, the first-run network test starts instead:
                    // the world menu and screen stack are cleared and waitState is set to 1.
                    // showMessage must leave a MenuPanel first on the stack, because it is cast to
                    // clear its soft keys.
                    if(RpgCanvas.getSetting("ua_finish") == null)
                    {
                        RpgCanvas.world.menuActive = false;
                        RpgCanvas.world.screenStack.removeAllElements();
                        RpgCanvas.world.showMessage("<pmg(i)>{link}\u7F51\u7EDC\u6D4B\u8BD5\035   \u7B2C\u4E00\u6B21\u542F\u52A8\u5BA2\u6237\u7AEF\u9700\u8981\u505A\u7F51\u7EDC\u6D4B\u8BD5\u3002\u8BE5\u8FC7\u7A0B\u6700\u591A\u6301\u7EED60\u79D2\u3002\032   {:-)}\u8BF7\u8010\u5FC3\u7B49\u5F85\u3002");
                        ((MenuPanel)RpgCanvas.world.screenStack.firstElement()).softKeys = null;
                        KeyLabels.setLabel(0, null);
                        RpgCanvas.waitState = 1;
                    } else
                    {
                        showCurrentSettings();
                    }
                }
                break;

            case 1: 
            case 2: 
                // Moving up from 0 wraps to 5, and moving down from 5 wraps to 0.
                if(--cursor < 0)
                    cursor = 5;
                break;

            case 5: 
            case 6: 
                if(++cursor > 5)
                    cursor = 0;
                break;
            }
            break;

        case 80: // 'P'
            switch(event)
            {
            case -6: 
            case 8: 
                // A null slot is the extra new-character row, which leads to role selection; a
                // saved entry opens the enter-or-delete choice for that slot.
                if(savedEntries[cursor] == null)
                    showGenderSelect();
                else
                {
                    selectedEntry = cursor;
                    state = 90;
                    cursor = 0;
                }
                break;

            case 1: 
                if(--cursor < 0)
                    cursor = entryCount - 1;
                break;

            case 6: 
                if(++cursor >= entryCount)
                    cursor = 0;
                break;

            case -7: 
                // Going back clears the session text and session state before the cover is shown
                // again.
                RpgCanvas.sessionText = "";
                RpgCanvas.sessionState = 0;
                state = 0;
                cursor = 0;
                break;
            }
            break;

        case 90: // 'Z'
            switch(event)
            {
            case -6: 
            case 8: 
                if(cursor == 0)
                {
                    // Slots are sent 1-based, so selectedEntry 0 goes out as "sel 1" or "del 1".
                    // State -2 keeps the choice drawn while the reply is awaited.
                    RpgCanvas.sendCommand("sel " + (selectedEntry + 1));
                    RpgCanvas.waitState = 1;
                } else
                {
                    RpgCanvas.sendCommand("del " + (selectedEntry + 1));
                    RpgCanvas.waitState = 1;
                }
                state = -2;
                break;

            case 1: 
            case 6: 
                // With only two options, both up and down toggle the cursor between 0 and 1.
                cursor = cursor != 0 ? 0 : 1;
                break;

            case -7: 
                state = 80;
                cursor = 0;
                break;
            }
            break;

        case 60: // '<'
            switch(event)
            {
            case -6: 
            case 8: 
                // The highlighted role's name is kept for the later <create> command. If
                // hasChosenName is set, the name is sent straight away; otherwise a name prompt
                // tagged <name is sent, matching the prefix handleMessage checks.
                roleName = roles[cursor].name;
                if(hasChosenName)
                {
                    RpgCanvas.sendCommand(roleName);
                    RpgCanvas.waitState = 1;
                } else
                {
                    RpgCanvas.sendCommand("\033<input(x:\033<name)(8)>\u89D2\u8272\u540D\u5B57\uFF082-4\u4E2A\u6C49\u5B57\uFF09");
                }
                break;

            case 1: 
            case 6: 
                cursor = 1 - cursor;
                break;

            case -7: 
                // Back rebuilds the character list from the last charset message; before any
                // charset message arrives, it does nothing.
                if(menuText != null)
                    loadCharacters(menuText);
                break;
            }
            break;
        }
        return 0xfffffc18;
    }

    /**
     * Scans the vector in place, passing each non-array element to handleMessage, so those
     * elements must be Strings. A handled element (non-zero result) is removed without advancing
     * i, so the element that slides into slot i is checked next. A negative result stops the scan
     * and is returned; otherwise 0 is returned after the last element.
     */
    public final byte pick(final Vector messageSource)
    {
        int i = 0;
        while(i < messageSource.size())
        {
            final Object obj = messageSource.elementAt(i);
            byte res = 0;
            if(!obj.getClass().isArray())
                res = handleMessage((String)obj);
            if(res != 0)
            {
                // The element is removed only if index i is still inside the vector after
                // handling.
                if(messageSource.size() > i)
                    messageSource.removeElementAt(i);
                if(res < 0)
                    return res;
                continue;
            }
            i++;
        }

        return 0;
    }

    /**
     * Tests the message against fixed prefixes in order; the first match is handled and 1 is
     * returned, and 0 means no prefix matched.
     */
    private byte handleMessage(String message)
    {
        if(message.startsWith("<logon"))
        {
            // A bare <logon returns to the cover. Otherwise the rest is the user name, which is
            // held until the password reply arrives, and a password prompt is queued with the
            // stored password appended after \035.
            if(message.length() == 6)
            {
                state = 0;
            } else
            {
                user = message.substring(6);
                message = "<input(x:\033<ch-pwd)>\u8BF7\u8F93\u5165\u5BC6\u7801\uFF08\u7A7A\u8F93\u5165\u8FD4\u56DE\uFF09";
                final String passwd;
                if((passwd = RpgCanvas.getSetting("pwd")) != null)
                    message = message + "\035" + passwd;
                RpgCanvas.messages.addElement(message);
            }
            return 1;
        }
        if(message.startsWith("<r>finish_getua"))
        {
            showCurrentSettings();
            return 1;
        }
        if(message.startsWith("<ch-pwd"))
        {
            // A bare <ch-pwd cancels and forgets the pending user. Otherwise the user kept from
            // the earlier <logon is stored with the new password, so <logon must come first, and
            // the borough setting is queued as the next message.
            if(message.length() == 7)
            {
                state = 0;
                user = null;
            } else
            {
                RpgCanvas.setSetting("usr", user);
                RpgCanvas.setSetting("pwd", message.substring(7));
                RpgCanvas.messages.addElement(RpgCanvas.getSetting("borough"));
            }
            return 1;
        }
        if(message.startsWith("<r>charset"))
        {
            cursor = 0;
            loadCharacters(message);
            RpgCanvas.waitState = -1;
            return 1;
        }
        if(message.startsWith("<r>create"))
        {
            showGenderSelect();
            RpgCanvas.waitState = -1;
            // "<r>create" has nine characters, so hasChosenName needs at least two more: a total
            // length of 10 gives false, and 11 gives true.
            hasChosenName = message.length() > 10;
            return 1;
        }
        if(message.startsWith("<name"))
        {
            // The text after <name is the entered name; with roleName "r1" and name "ab" the
            // command is "<create>r1:ab". An empty name goes back to role selection.
            if(message.length() > 5)
            {
                name = message.substring(5);
                RpgCanvas.sendCommand("<create>" + roleName + ":" + name);
                state = 110;
                RpgCanvas.waitState = 1;
            } else
            {
                showGenderSelect();
            }
            return 1;
        }
        if(message.startsWith("setted"))
        {
            // The settings dialog's button is tagged setted. cursor is read as the cover item 0 to
            // 2: 0 queues the borough setting, 1 queues an account prompt prefilled with the
            // stored user name, and 2 opens a web page and ends the MIDlet, ignoring any
            // exception.
            if(cursor == 0)
                RpgCanvas.messages.addElement(RpgCanvas.getSetting("borough"));
            else
            if(cursor == 1)
            {
                message = "<input(x:\033<logon)>\u8BF7\u8F93\u5165\u5E10\u53F7\uFF08\u7A7A\u8F93\u5165\u8FD4\u56DE\u5C01\u9762\uFF09\uFF0C\u793A\u4F8B\u5DE5\u4F5C\u5BA4\u6240\u6709\u4EA7\u54C1\u5E10\u53F7\u901A\u7528\u3002";
                final String acc;
                if((acc = RpgCanvas.getSetting("usr")) != null && !acc.startsWith("\037"))
                    message = message + "\035" + acc;
                RpgCanvas.messages.addElement(message);
            } else
            if(cursor == 2)
                try
                {
                    RpgCanvas.midlet.platformRequest("http://wap.example");
                    RpgCanvas.midlet.notifyDestroyed();
                }
                catch(Exception e) { }
            return 1;
        }
        return 0;
    }

    /**
     * Queues one settings dialog; with an account, the dialog also shows the stored user name and
     * password. Both versions index connectionNames by RpgCanvas.settingMode, which must be 0 to
     * 4.
     */
    private void showCurrentSettings()
    {
        if(hasAccount)
        {
            RpgCanvas.messages.addElement("<pmg(i)(c:[\033setted]\u786E\u5B9A|)>\u8BBE\u7F6E\u4FE1\u606F\035\u60A8\u5F53\u524D\u7684\u7528\u6237\u540D\u662F:" + RpgCanvas.getSetting("usr") + "\032\u60A8\u5F53\u524D\u7684\u5BC6\u7801\u662F:" + RpgCanvas.getSetting("pwd") + "\032\u60A8\u5F53\u524D\u7684\u8FDE\u63A5\u65B9\u5F0F\u662F" + connectionNames[RpgCanvas.settingMode] + "\032\u5982\u679C\u6B64\u8FDE\u63A5\u65E0\u6CD5\u8FDB\u5165\u6E38\u620F,\u8BF7\u5728\u7F51\u7EDC\u8BBE\u7F6E\u4E2D\u5C1D\u8BD5\u66F4\u6362\u5176\u4ED6\u8FDE\u63A5\u65B9\u5F0F\u3002\032 \0333\u6BCF\u5468\u4E00\u4E0A\u5348\0339\u4E3A\u4F8B\u884C\u505C\u673A\u7EF4\u62A4\u65F6\u95F4\uFF0C\u5982\u679C\u65E0\u6CD5\u767B\u5F55\uFF0C\u8BF7\u6362\u4E2A\u65F6\u95F4\u518D\u8BD5\u3002\032\u4F7F\u7528\u9AD8\u901F\u8FDE\u63A5\u7B2C\u4E00\u6B21\u9700\u8981\u540C\u6B65\u66F4\u591A\u8D44\u6599\uFF0C\u8BF7\u8010\u5FC3\u7B49\u5F85\u3002");
        } else
        {
            RpgCanvas.messages.addElement("<pmg(i)(c:[\033setted]\u786E\u5B9A|)>\u8BBE\u7F6E\u4FE1\u606F\035\u60A8\u5F53\u524D\u7684\u8FDE\u63A5\u65B9\u5F0F\u662F" + connectionNames[RpgCanvas.settingMode] + "\uFF0C\u5982\u679C\u6B64\u8FDE\u63A5\u65E0\u6CD5\u8FDB\u5165\u6E38\u620F,\u8BF7\u5728\u7F51\u7EDC\u8BBE\u7F6E\u4E2D\u5C1D\u8BD5\u66F4\u6362\u5176\u4ED6\u8FDE\u63A5\u65B9\u5F0F\u3002\032 \0333\u6BCF\u5468\u4E00\u4E0A\u5348\0339\u4E3A\u4F8B\u884C\u505C\u673A\u7EF4\u62A4\u65F6\u95F4\uFF0C\u5982\u679C\u65E0\u6CD5\u767B\u5F55\uFF0C\u8BF7\u6362\u4E2A\u65F6\u95F4\u518D\u8BD5\u3002\032\u4F7F\u7528\u9AD8\u901F\u8FDE\u63A5\u7B2C\u4E00\u6B21\u9700\u8981\u540C\u6B65\u66F4\u591A\u8D44\u6599\uFF0C\u8BF7\u8010\u5FC3\u7B49\u5F85\u3002");
        }
    }

    /**
     * Fills the first empty roles slot; when all three slots are taken, the loaded glyph is
     * discarded.
     */
    private void addRole(final String tpl)
    {
        final FontGlyph rc = Npc.loadResource(tpl);
        for(int i = 0; i < roles.length; i++)
            if(roles[i] == null)
            {
                roles[i] = rc;
                return;
            }

    }

    /**
     * Replaces roles, so the glyphs of saved entries are lost. Slot 0 gets template 91 and slot 1
     * gets template 95, and the cursor starts on slot 1.
     */
    private void showGenderSelect()
    {
        roles = new FontGlyph[3];
        addRole("91");
        addRole("95");
        state = 60;
        cursor = 1;
    }

    /**
     * Splits message on |[ starting at offset 11. Each token is kept in savedEntries, its
     * characters from index 3 up to the first ':' name the template for its glyph, and paint shows
     * the text after ':'. At most three tokens fit in the arrays.
     */
    private void loadCharacters(final String message)
    {
        menuText = message;
        savedEntries = new String[3];
        roles = new FontGlyph[3];
        int count = 0;
        RpgCanvas.instance.setParseSource(message, 11, "|[");
        String item;
        while((item = RpgCanvas.instance.nextToken()) != null)
        {
            savedEntries[count] = item;
            addRole(item.substring(3, item.indexOf(":")));
            count++;
        }
        // One extra row is offered for a new character while a slot is free: 2 entries give
        // entryCount 3, with row 2 as the empty slot, and 3 entries also give 3, with no empty
        // row.
        if(count >= 3)
            entryCount = 3;
        else
            entryCount = count + 1;
        cursor = 0;
        state = 80;
    }

    public final void paint(final Graphics g)
    {
        // The clip is reset to the full screen first, because the cover branch narrows it while
        // drawing.
        g.setClip(0, 0, RpgCanvas.screenWidth, RpgCanvas.screenHeight);
        if(state == 0)
        {
            g.drawImage(cover, 0, 0, 20);
            if(!hasAccount)
                g.drawImage(RpgCanvas.getImage("register"), 94, 108, 0);
            // The cursor sprite sits at y = 93 + 16 * cursor (cursor 3 gives 141). The 23x31 clip
            // shows one frame of the opt strip, shifted 23 pixels left per step of frameCount mod
            // 3, so three frames cycle.
            int y = 93 + 16 * cursor;
            g.setClip(68, y, 23, 31);
            g.drawImage(RpgCanvas.getImage("opt"), 68 - 23 * (RpgCanvas.frameCount % 3), y, 0);
            g.setClip(0, RpgCanvas.screenHeight - RpgCanvas.fontHeight - 5, RpgCanvas.screenWidth, RpgCanvas.fontHeight + 5);
            RpgCanvas.drawOutlinedText(g, "\u5C01\u5305\u7248", 10, RpgCanvas.screenHeight - RpgCanvas.fontHeight - 5, 0, 0xffffff);
            // The cover returns before drawCommandBar, so it is drawn without a command bar.
            return;
        }
        RpgCanvas.drawBackground(g);
        if(state == 60)
        {
            RpgCanvas.drawText(g, 0, 0, "\u9009\u62E9\u89D2\u8272\u6027\u522B\uFF1A", 0xffffff);
            int x = RpgCanvas.screenWidth / 4;
            for(int i = 0; i < 2; i++)
            {
                // Role 0 is drawn 40 pixels below role 1; with screenHeight 208, the rows sit at y
                // 109 and 69.
                int y = RpgCanvas.screenHeight / 3 + 40 * (1 - i);
                if(i == cursor)
                {
                    roles[i].draw(g, x, y, 1, RpgCanvas.frameCount);
                    RpgCanvas.fillBar(g, x + 24, y - 20, labelWidth + 8, 0x30d0ff);
                } else
                {
                    roles[i].draw(g, x, y, 0, RpgCanvas.frameCount);
                }
                RpgCanvas.drawText(g, x + 28, y - 20, genderNames[i], 0xffffff);
            }

            RpgCanvas.drawText(g, RpgCanvas.screenWidth / 2 - 2 * labelWidth, RpgCanvas.screenHeight / 3 + 50, "\u5982\u9700\u6CE8\u518C\u5E10\u53F7\u8BF7\u8FDB", 0);
            RpgCanvas.drawText(g, RpgCanvas.screenWidth / 2 - 3 * labelWidth, RpgCanvas.screenHeight / 3 + 70, "\u5165\u6E38\u620F\u540E\u6309041\u8FDB\u884C\u514D\u8D39\u6CE8\u518C", 0);
        } else
        if(state == 80)
        {
            // Rows are 35 pixels apart starting at y 78. The first empty slot shows the
            // new-character label and ends the loop, so later slots are not drawn.
            for(int i = 0; i < 3; i++)
                if(savedEntries[i] == null)
                {
                    final String text = "\u3010\u65B0\u5EFA\u89D2\u8272\u3011";
                    if(cursor == i)
                        RpgCanvas.fillBar(g, 72, i * 35 + 78 - 22, labelWidth * 3, 0x30d0ff);
                    RpgCanvas.drawText(g, 74, i * 35 + 78 - 22, text, 0xffffff);
                    break;
                } else
                {
                    final String text = savedEntries[i].substring(savedEntries[i].indexOf(":") + 1);
                    roles[i].draw(g, 50, i * 35 + 78, i != cursor ? 0 : 1, RpgCanvas.frameCount);
                    if(i == cursor)
                        RpgCanvas.fillBar(g, 72, i * 35 + 78 - 22, labelWidth * 3, 0x30d0ff);
                    RpgCanvas.drawText(g, 80, i * 35 + 78 - 22, text, 0xffffff);
                }

        } else
        if(state == 90 || state == -2)
        {
            roles[selectedEntry].draw(g, 80, 80, 1, RpgCanvas.frameCount);
            // The bar moves 20 pixels per cursor step, covering the option at y 90 or y 110.
            RpgCanvas.fillBar(g, 88 - labelWidth - 2, 90 + 20 * cursor, (labelWidth << 1) + 4, 0x30d0ff);
            RpgCanvas.drawText(g, 88 - labelWidth, 90, "\u8FDB\u5165\u6E38\u620F", 0xffffff);
            RpgCanvas.drawText(g, 88 - labelWidth, 110, "\u5220\u9664\u89D2\u8272", 0xffffff);
        }
        RpgCanvas.drawCommandBar(g, "\u786E\u5B9A", "\u8FD4\u56DE", false);
    }

    public static void staticClinitSuperClone()
    {
        CalraRel.classLoaded("bc");
        // Resets the shared hasAccount flag, since instances only ever set it to true.
        hasAccount = false;
    }

    public static void staticSuperCleaningRoutine()
    {
        hasAccount = false;
    }

    /**
     * Width of a two-character label in the game font, used as the unit for bar widths and text
     * offsets.
     */
    private final int labelWidth = RpgCanvas.font.stringWidth("\u786E\u5B9A");
    private FontGlyph roles[];
    private String savedEntries[];
    private int entryCount;
    private int selectedEntry;
    private int state;
    private String genderNames[] = {
        "\u7537\u6027", "\u5973\u6027"
    };
    private String roleName;
    private boolean hasChosenName;
    private String user;
    private String name;
    private String menuText;
    /**
     * Indexed by RpgCanvas.settingMode in the connection menu and in both settings dialogs.
     */
    private final String connectionNames[] = {
        "\u7F51\u7EDCA", "\u7F51\u7EDCB", "\u9AD8\u901F1", "\u9AD8\u901F2", "\u8BBE\u7F6E\u8BF4\u660E"
    };
    private static boolean hasAccount;
    /**
     * Depending on state, indexes the cover items 0 to 5, the list rows, or one of two choices.
     */
    private int cursor;
    private Image cover;

    static 
    {
        calrarel.CalraRel.classLoaded("bc");
        hasAccount = false;
    }
}
