/*
 * Runs a turn-based battle screen driven by text lines that begin with "<r>". selectCode reads
 * those lines from a shared vector and turns them into combatants (NpcState in pets), timed
 * actions (BattleAction3 in actions) and menu state. draw paints the combatants and plays each
 * queued action once ChatApp.frameCounter reaches its start frame, spawning FloatingText2 effects
 * and handing control back to the menu when a round ends. keyToIndex turns key presses into menu
 * moves, target cycling and outgoing commands through ChatApp.queueMessage. Much of the state is
 * shared with ChatApp statics (ready, loadProgress, stateStack, messages, game), so the order in
 * which lines and keys arrive decides which of the menu, target selection or action playback is
 * active.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import calrarel.CalraRel;

public class BattleView
    implements Drawable2
{
    /**
     * Each battle starts with the game's outgoing queue emptied and not busy, so nothing queued
     * before the battle leaks into it; actionType -1 means no target selection is in progress.
     */
    public BattleView()
    {
        actions = new Vector();
        effects = new Vector();
        actionType = -1;
        ChatApp.game.queue.removeAllElements();
        ChatApp.game.queueIndex = 0;
        ChatApp.game.busy = false;
    }


    /**
     * Always returns -1000; an input of -1000 returns at once with no effect. j is the digit for
     * keys '0'..'9' (code 48 is '0'), so key '9' gives j = 9. k is the direction code from
     * ChatApp.mapKey: this method treats 1 as previous, 6 as next and 8 as confirm, with raw codes
     * -6 as confirm and -7 as back.
     */
    public int keyToIndex(int i)
    {
        if(i == -1000)
        {
            return -1000;
        }
        int j = i - 48;
        int k = ChatApp.mapKey(i);
        // ready is captured before key 9 can toggle it, so the same key press cannot both switch
        // auto mode and drive the menu.
        boolean flag = ChatApp.ready;
        if(j == 1)
        {
            // Key 1 sends "f1" behind a \034 control character.
            ChatApp.queueMessage((new StringBuffer()).append("\034f").append(String.valueOf(j)).toString());
        } else
        if(j == 7)
        {
            // Key 7 sends whatever follows the first comma of game.lines[0], behind the same \034
            // prefix; with no comma indexOf gives -1 and the whole line is sent.
            int l = ChatApp.game.lines[0].indexOf(',');
            ChatApp.queueMessage((new StringBuffer()).append("\034").append(ChatApp.game.lines[0].substring(l + 1)).toString());
        } else
        if(j == 3)
        {
            ChatApp.queueMessage("f3");
        } else
        if(j == 9)
        {
            ChatApp.queueMessage("f9");
            // Auto mode is flipped locally at once rather than waiting for a "<r>auto" reply;
            // switching it off also hides the menu and the bars.
            ChatApp.ready = !ChatApp.ready;
            ChatApp.game.showLine((new StringBuffer()).append("<msg>\u6B63\u5728").append(ChatApp.ready ? "\u6253\u5F00" : "\u5173\u95ED").append("\u81EA\u52A8\u6218\u6597\uFF0C\u8BF7\u7B49\u5F85").toString());
            if(!ChatApp.ready)
            {
                menuCursor = -1;
                showBars = false;
            }
        } else
        if(menuCursor >= 0 && !flag)
        {
            // Moving up from entry 0 wraps to 3, and moving down from 3 wraps to 0.
            if(k == 1)
            {
                menuCursor--;
                if(menuCursor < 0)
                {
                    menuCursor = 3;
                }
            } else
            if(k == 6)
            {
                menuCursor++;
                if(menuCursor > 3)
                {
                    menuCursor = 0;
                }
            } else
            if(k == 8 || i == -6)
            {
                // The pet menu reuses the four slots: 0 picks an enemy for "peta ", 1 only shows a
                // line, 2 runs the pets command, and 3 sends "pete" and ends the pet's turn.
                if(petMode)
                {
                    if(menuCursor == 0)
                    {
                        actionType = 1;
                        showBars = true;
                        targetIndex = 0;
                        actionLabel = "peta ";
                        // With targetIndex 0 the forward search starts at index 1 and wraps round
                        // to 0, so the first match after the first combatant is chosen first.
                        findTarget(actionType, true);
                    } else
                    if(menuCursor == 1)
                    {
                        ChatApp.game.showLine("<pmg(g:z)>\u5BA0\u7269\u8BD5\u56FE\u4F7F\u7528\u4F60\u7684\u9053\u5177\uFF0C\u4F46\u662F\u6CA1\u6CD5\u6253\u5F00\u884C\u56CA");
                    } else
                    if(menuCursor == 2)
                    {
                        if(petsName == null)
                        {
                            ChatApp.game.showLine("<pmg(g:z)>\u4F60\u7684\u5BA0\u7269\u8FD8\u6CA1\u6709\u5B66\u4F1A\u4EFB\u4F55\u6280\u80FD\u3002");
                        } else
                        {
                            ChatApp.game.runCommand(petsName, true);
                        }
                    } else
                    {
                        ChatApp.queueMessage("pete");
                        ChatApp.loadProgress = 1;
                        // Called while petMode is still true, so advanceTurn only leaves pet mode
                        // and does not open a second pet turn.
                        advanceTurn();
                    }
                    menuCursor = -1;
                } else
                if(menuCursor == 0)
                {
                    actionType = 1;
                    showBars = true;
                    targetIndex = 0;
                    actionLabel = "attack ";
                    findTarget(actionType, true);
                    menuCursor = -1;
                } else
                if(menuCursor == 1)
                {
                    if(itemName == null)
                    {
                        ChatApp.game.showLine("<pmg(g:z)>\u4F60\u67E5\u770B\u4E86\u884C\u56CA\uFF0C\u5374\u53D1\u73B0\u91CC\u9762\u6CA1\u6709\u4EC0\u4E48\u597D\u7528\u7684\u4E1C\u897F\u3002");
                    } else
                    {
                        ChatApp.game.runCommand(itemName, true);
                    }
                    menuCursor = -1;
                } else
                if(menuCursor == 2)
                {
                    if(skillName == null)
                    {
                        ChatApp.game.showLine("<pmg(g:z)>\u4F60\u8FD8\u6CA1\u6709\u5B66\u4F1A\u4EFB\u4F55\u6280\u80FD\u3002");
                    } else
                    {
                        ChatApp.game.runCommand(skillName, true);
                    }
                    menuCursor = -1;
                } else
                {
                    // Entry 3 sends "escape"; advanceTurn then opens the pet menu when a pet is
                    // owned.
                    ChatApp.queueMessage("escape");
                    if(ownedPetCount == 0)
                    {
                        ChatApp.loadProgress = 1;
                    }
                    advanceTurn();
                }
                // Each confirm in the menu pushes a "<r>fmenu" state; the back key during target
                // selection re-adds the top of this stack to ChatApp.messages so the menu can be
                // reopened.
                ChatApp.pushState("<r>fmenu", 'a');
            }
        } else
        if(actionType >= 0 && !flag)
        {
            if(k == 8 || i == -6)
            {
                // Sends actionLabel followed by the chosen id, so label "attack " and npcId 12
                // give "attack 12".
                NpcState npcstate = (NpcState)pets.elementAt(targetIndex);
                ChatApp.queueMessage((new StringBuffer()).append(actionLabel).append(npcstate.npcId).toString());
                if(petMode)
                {
                    ChatApp.loadProgress = 1;
                }
                clearSelection();
                showBars = false;
                // The state stack is emptied once a target is confirmed, so a later back key has
                // no saved menu to return to.
                ChatApp.stateStack.removeAllElements();
                advanceTurn();
            } else
            if(k == 1)
            {
                // Direction 1 cycles to the previous matching combatant and direction 6 to the
                // next, each wrapping round the list.
                findTarget(actionType, false);
            } else
            if(k == 6)
            {
                findTarget(actionType, true);
            } else
            if(i == -7)
            {
                // Back cancels target selection and puts the saved menu state back into
                // ChatApp.messages.
                showBars = false;
                clearSelection();
                ChatApp.messages.addElement(ChatApp.stateStack.peek());
                actionLabel = "";
            }
        }
        return -1000;
    }

    /**
     * Walks the vector and consumes every String it recognises. A handled line is removed and the
     * index is not advanced, so the next line slides into place; unhandled lines and array
     * elements are skipped. Returns -2 when the scene has been replaced (that line is left in the
     * vector for the new scene), otherwise 0.
     */
    public byte selectCode(Vector vector)
    {
        int i = 0;
        while(i < vector.size())
        {
            // 0 = not handled, 1 = handled and removed, -2 = scene switched (stop, keep the line)
            byte byte0 = 0;
            Object obj = vector.elementAt(i);
            if(!obj.getClass().isArray())
            {
                String s = (String)obj;
                byte byte1 = 1;
                // Format is "<r>act" + kind character + separator, then comma tokens from index 8:
                // a frame delay and then fields that depend on the kind. "<r>act1,3,7,9,Hit" gives
                // kind '1', start at frameCounter + 3, actor 7, target 9 and caption "Hit".
                if(s.startsWith("<r>act"))
                {
                    showBars = false;
                    // An incoming action closes the menu, hides the bars, stops the countdown and
                    // sets loadProgress to -1 while playback runs.
                    ChatApp.loadProgress = -1;
                    menuCursor = -1;
                    countdown = -1;
                    obj = new BattleAction3();
                    ((BattleAction3) (obj)).kind = s.charAt(6);
                    ChatApp.instance.setTokenizer(s, 8, ",");
                    ((BattleAction3) (obj)).startFrame = ChatApp.frameCounter + Integer.parseInt(ChatApp.instance.nextToken());
                    if(((BattleAction3) (obj)).kind == '0')
                    {
                        ((BattleAction3) (obj)).actorId = Integer.parseInt(ChatApp.instance.nextToken());
                        ((BattleAction3) (obj)).leftText = ChatApp.instance.nextToken();
                        ((BattleAction3) (obj)).rightText = ChatApp.instance.nextToken();
                        ((BattleAction3) (obj)).caption = ChatApp.instance.nextToken();
                    } else
                    if(((BattleAction3) (obj)).kind == '1')
                    {
                        ((BattleAction3) (obj)).actorId = Integer.parseInt(ChatApp.instance.nextToken());
                        ((BattleAction3) (obj)).targetId = Integer.parseInt(ChatApp.instance.nextToken());
                        ((BattleAction3) (obj)).caption = ChatApp.instance.nextToken();
                    } else
                    if(((BattleAction3) (obj)).kind == '2')
                    {
                        ((BattleAction3) (obj)).actorId = Integer.parseInt(ChatApp.instance.nextToken());
                        ((BattleAction3) (obj)).animName = ChatApp.instance.nextToken();
                        ((BattleAction3) (obj)).leftText = ChatApp.instance.nextToken();
                        ((BattleAction3) (obj)).rightText = ChatApp.instance.nextToken();
                        ((BattleAction3) (obj)).caption = ChatApp.instance.nextToken();
                    } else
                    if(((BattleAction3) (obj)).kind == '3')
                    {
                        ((BattleAction3) (obj)).actorId = Integer.parseInt(ChatApp.instance.nextToken());
                        ((BattleAction3) (obj)).targetId = Integer.parseInt(ChatApp.instance.nextToken());
                        ((BattleAction3) (obj)).animName = ChatApp.instance.nextToken();
                        ((BattleAction3) (obj)).caption = ChatApp.instance.nextToken();
                    } else
                    if(((BattleAction3) (obj)).kind == '4')
                    {
                        ((BattleAction3) (obj)).actorId = Integer.parseInt(ChatApp.instance.nextToken());
                    } else
                    if(((BattleAction3) (obj)).kind == '5')
                    {
                        ((BattleAction3) (obj)).actorId = Integer.parseInt(ChatApp.instance.nextToken());
                    }
                    // Empty text fields become null, which draw treats as "no text", so no
                    // floating text is spawned for them.
                    if("".equals(((BattleAction3) (obj)).leftText))
                    {
                        ((BattleAction3) (obj)).leftText = null;
                    }
                    if("".equals(((BattleAction3) (obj)).rightText))
                    {
                        ((BattleAction3) (obj)).rightText = null;
                    }
                    actions.addElement(obj);
                    // An action arriving in the middle of target selection cancels that selection.
                    if(actionType != -1)
                    {
                        clearSelection();
                    }
                    byte0 = byte1;
                } else
                if(s.equals("<r>fight"))
                {
                    // "<r>fight" starts a round: it resends the skill setting when one is enabled,
                    // starts the countdown and opens the menu unless auto mode is on.
                    fighting = true;
                    if(SkillSettingsScreen.useCharSkill || SkillSettingsScreen.usePetSkill)
                    {
                        ChatApp.queueMessage(SkillSettingsScreen.buildSkillCommand());
                    }
                    // draw lowers the countdown on every frame divisible by 7, so 25 runs down to
                    // -1 in 26 steps, about 182 frames.
                    countdown = 25;
                    if(!ChatApp.ready)
                    {
                        menuCursor = 0;
                        showBars = true;
                    }
                    byte0 = byte1;
                } else
                if(s.startsWith("<r>fmenu"))
                {
                    if(!ChatApp.ready)
                    {
                        menuCursor = 0;
                        showBars = true;
                    }
                    ChatApp.stateStack.removeAllElements();
                    byte0 = byte1;
                } else
                if(s.startsWith("<r>select"))
                {
                    // The digit at index 9 is the target type and the command starts at index 11.
                    // "<r>select1,attack" sets actionType 1 and label "attack " and highlights the
                    // first unflagged side-1 combatant; types 2 and 3 send the command directly
                    // and need no target.
                    actionType = (byte)(s.charAt(9) - 48);
                    if(actionType == 2 || actionType == 3)
                    {
                        ChatApp.queueMessage(s.substring(11));
                        actionType = -1;
                        advanceTurn();
                    } else
                    {
                        actionLabel = (new StringBuffer()).append(s.substring(11)).append(" ").toString();
                        showBars = true;
                        targetIndex = 0;
                        // With no valid target the menu comes back (cursor 0) and actionType
                        // is cleared.
                        if(findTarget(actionType, true) == null)
                        {
                            menuCursor = 0;
                            actionLabel = null;
                            actionType = -1;
                            ChatApp.messages.addElement("<pmg>\u6CA1\u6709\u5408\u9002\u7684\u5BF9\u8C61");
                        }
                    }
                    byte0 = byte1;
                } else
                if(s.startsWith("<r>step"))
                {
                    // The id starts at index 8. The combatant is drawn 16 pixels inward from home:
                    // (1 - side) * 2 - 1 is +1 for side 0 and -1 for side 1.
                    obj = findPetById(Integer.parseInt(s.substring(8)));
                    if(obj != null)
                    {
                        ((NpcState) (obj)).prevX = ((NpcState) (obj)).tileX + 16 * ((1 - ((NpcState) (obj)).side) * 2 + -1);
                    }
                    byte0 = byte1;
                } else
                if(s.startsWith("<r>lm"))
                {
                    // Tokens from index 6 are id, hp and mp; a line for an id that is not found
                    // updates whichever combatant findPetById returns.
                    ChatApp.instance.setTokenizer(s, 6, ",");
                    obj = findPetById(Integer.parseInt(ChatApp.instance.nextToken()));
                    if(obj != null)
                    {
                        ((NpcState) (obj)).hp = Integer.parseInt(ChatApp.instance.nextToken());
                        ((NpcState) (obj)).mp = Integer.parseInt(ChatApp.instance.nextToken());
                    }
                    byte0 = byte1;
                } else
                if(s.startsWith("<r>auto"))
                {
                    // The character at index 8 chooses on ('1') or off; turning it on also closes
                    // the menu and any target selection.
                    if(s.charAt(8) == '1')
                    {
                        ChatApp.ready = true;
                        ChatApp.game.addMessage("<msg>\u5F00\u59CB\u81EA\u52A8\u6218\u6597");
                        menuCursor = -1;
                        actionType = -1;
                    } else
                    {
                        ChatApp.ready = false;
                        ChatApp.game.addMessage("<msg>\u81EA\u52A8\u6218\u6597\u5DF2\u7ECF\u5173\u95ED");
                    }
                    byte0 = byte1;
                } else
                if(s.startsWith("<r>walk") || s.startsWith("<r>follow"))
                {
                    // Walking or following ends the battle view by replacing ChatApp.scene. The -2
                    // result keeps this line in the vector and stops processing here.
                    ChatApp.scene = new GameMap3();
                    System.gc();
                    byte0 = (byte)-2;
                } else
                if(s.startsWith("<r>person"))
                {
                    // Index 10 holds the side, 11 the number of slots k and 12 the slot j; tokens
                    // from index 15 are label, sprite, id, hp, mp and the flagged bit.
                    obj = new NpcState();
                    ((NpcState) (obj)).isPerson = true;
                    ChatApp.instance.setTokenizer(s, 15, ",");
                    ((NpcState) (obj)).labels[0] = ChatApp.instance.nextToken();
                    ((NpcState) (obj)).textWidths[0] = ChatApp.font.stringWidth(((NpcState) (obj)).labels[0]);
                    ((NpcState) (obj)).spriteName = ChatApp.instance.nextToken();
                    ((NpcState) (obj)).npcId = (short)Integer.parseInt(ChatApp.instance.nextToken());
                    ((NpcState) (obj)).hp = Integer.parseInt(ChatApp.instance.nextToken());
                    ((NpcState) (obj)).mp = Integer.parseInt(ChatApp.instance.nextToken());
                    ((NpcState) (obj)).flagged = "1".equals(ChatApp.instance.nextToken());
                    ((NpcState) (obj)).colors[0] = 0xffffff;
                    // A leading ':' is stripped from the label and recorded in hasPrefix, which
                    // moves the combatant 20 pixels inward and half a slot down.
                    if(((NpcState) (obj)).labels[0].startsWith(":"))
                    {
                        ((NpcState) (obj)).labels[0] = ((NpcState) (obj)).labels[0].substring(1);
                        ((NpcState) (obj)).hasPrefix = true;
                    }
                    int j = s.charAt(12) - 48;
                    int k = s.charAt(11) - 48;
                    // Rows split the height into k + 1 bands: with screenHeight 240, k 3 and j 2
                    // the y is 60 * 2 = 120, or 150 with the ':' prefix. Side 0 stands at x 42
                    // facing right, and side 1 at screenWidth - 52.
                    if(s.charAt(10) == '0')
                    {
                        ((NpcState) (obj)).side = 0;
                        ((NpcState) (obj)).animFrame = 6;
                        ((NpcState) (obj)).tileX = 42;
                        ((NpcState) (obj)).tileY = (screenHeight / (k + 1)) * j;
                        if(((NpcState) (obj)).hasPrefix)
                        {
                            NpcState npcstate = (NpcState)obj;
                            npcstate.tileX = npcstate.tileX + 20;
                            npcstate = (NpcState)obj;
                            npcstate.tileY = npcstate.tileY + screenHeight / (k + 1) / 2;
                        }
                    } else
                    {
                        ((NpcState) (obj)).side = 1;
                        ((NpcState) (obj)).animFrame = 4;
                        ((NpcState) (obj)).tileX = screenWidth - 52;
                        ((NpcState) (obj)).tileY = (screenHeight / (k + 1)) * j;
                        if(((NpcState) (obj)).hasPrefix)
                        {
                            NpcState npcstate1 = (NpcState)obj;
                            npcstate1.tileX = npcstate1.tileX - 20;
                            npcstate1 = (NpcState)obj;
                            npcstate1.tileY = npcstate1.tileY + screenHeight / (k + 1) / 2;
                        }
                    }
                    ((NpcState) (obj)).prevX = ((NpcState) (obj)).tileX;
                    ((NpcState) (obj)).prevY = ((NpcState) (obj)).tileY;
                    pets.addElement(obj);
                    byte0 = byte1;
                } else
                if(s.startsWith("<r>skill"))
                {
                    // "<r>skill" alone (length 8) or with only one more character clears the
                    // skill; otherwise the name starts at index 9.
                    if(s.length() < 10)
                    {
                        skillName = null;
                    } else
                    {
                        skillName = s.substring(9);
                    }
                    byte0 = byte1;
                } else
                if(s.startsWith("<r>item"))
                {
                    // As with skills, a line shorter than 9 clears the item and the name starts at
                    // index 8.
                    if(s.length() < 9)
                    {
                        itemName = null;
                    } else
                    {
                        itemName = s.substring(8);
                    }
                    byte0 = byte1;
                } else
                if(s.startsWith("<r>ownpet"))
                {
                    // Only a single digit at index 9 is read, so counts from 0 to 9 are supported.
                    ownedPetCount = s.charAt(9) - 48;
                    byte0 = byte1;
                } else
                if(s.startsWith("<r>pets"))
                {
                    // The pets command is everything after "<r>pets", with no separator skipped;
                    // the bare tag clears it.
                    if(s.length() < 8)
                    {
                        petsName = null;
                    } else
                    {
                        petsName = s.substring(7);
                    }
                    byte0 = byte1;
                } else
                {
                    // "<r>endfight" updates the flags but still reports 0, so the line stays in
                    // the vector for other handlers; any other line is also left in place.
                    if(s.startsWith("<r>endfight"))
                    {
                        fighting = false;
                        fightEnded = true;
                    }
                    byte0 = 0;
                }
            }
            if(byte0 != 0)
            {
                // A -2 result leaves the current line in place and returns at once; a handled line
                // is removed and the same index is checked again.
                if(vector.size() > i && byte0 != -2)
                {
                    vector.removeElementAt(i);
                }
                if(byte0 < 0)
                {
                    return byte0;
                }
            } else
            {
                i++;
            }
        }
        return 0;
    }

    public void draw(Graphics g)
    {
        // pendingTimer is set to 6 by a round-end action and counts down only outside auto mode;
        // at 0 it reopens the menu with a fresh countdown and parks at -1.
        if(pendingTimer > 0 && !ChatApp.ready)
        {
            pendingTimer--;
            if(pendingTimer == 0)
            {
                menuCursor = 0;
                countdown = 25;
                showBars = true;
                pendingTimer = -1;
            }
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        // Anchor 20 is Graphics.TOP | LEFT, so the background is laid out from the top-left
        // corner.
        g.drawImage(background, 0, 0, 20);
        Vector vector = pets;
        Graphics graphics = g;
        // Combatants are drawn in list order; a person whose sprite cannot be loaded ends the
        // loop, so the ones after it are not drawn this frame.
        for(int i = 0; i < vector.size(); i++)
        {
            NpcState npcstate = (NpcState)vector.elementAt(i);
            int j = npcstate.prevX;
            int l = npcstate.prevY + 4;
            if(npcstate.isPerson)
            {
                Sprite sprite = null;
                if(npcstate.spriteName != null)
                {
                    sprite = NpcState.loadResource(npcstate.spriteName);
                }
                if(sprite == null)
                {
                    break;
                }
                sprite.paintState(graphics, npcstate, j, l, ChatApp.frameCounter);
                if(npcstate.flagged)
                {
                    ChatApp.drawClockIcon(graphics, j, l - 16, 4);
                }
                int k1;
                // The bars sit beside the sprite: to the right of a side-0 combatant and to the
                // left of a side-1 one, which also sits 6 pixels lower.
                if(npcstate.side == 0)
                {
                    k1 = j + (npcstate.width - 8);
                } else
                {
                    k1 = j - (12 + npcstate.width / 2);
                }
                int i1 = l - npcstate.height / 2;
                if(showBars)
                {
                    if(npcstate.side != 0)
                    {
                        i1 += 6;
                    }
                    // Each bar box is 20x4 pixels: the top two rows show hp in red and the bottom
                    // two show mp in blue (255). The width is (hp + 4) / 5, so 100 fills 20 pixels
                    // and 1 still shows 1 pixel; side-1 bars grow from the right edge.
                    graphics.setClip(k1, i1, 20, 4);
                    graphics.setColor(0xffffff);
                    graphics.fillRect(k1, i1, 20, 4);
                    graphics.setColor(0xff0000);
                    if(npcstate.side == 0)
                    {
                        graphics.fillRect(k1, i1, (npcstate.hp + 4) / 5, 2);
                    } else
                    {
                        graphics.fillRect(k1 + (20 - (npcstate.hp + 4) / 5), i1, (npcstate.hp + 4) / 5, 2);
                    }
                    graphics.setColor(255);
                    if(npcstate.side == 0)
                    {
                        graphics.fillRect(k1, i1 + 2, (npcstate.mp + 4) / 5, 2);
                    } else
                    {
                        graphics.fillRect(k1 + (20 - (npcstate.mp + 4) / 5), i1 + 2, (npcstate.mp + 4) / 5, 2);
                    }
                    if(npcstate.side != 0)
                    {
                        i1 -= 6;
                    }
                }
                // Moving up 2 pixels places the selection marker just above the bar position,
                // using a different icon frame for each side.
                if(npcstate.selected)
                {
                    i1 -= 2;
                    if(npcstate.side == 0)
                    {
                        ChatApp.drawClockIcon(graphics, k1 + 10, i1, 5);
                    } else
                    {
                        ChatApp.drawClockIcon(graphics, k1, i1, 6);
                    }
                }
                if(ChatApp.mode > 0 || npcstate.selected)
                {
                    // The name is centred over the sprite and pulled back if it would pass 5
                    // pixels from the right edge; the black copy at +1,+1 gives a shadow.
                    int l1 = npcstate.prevX + npcstate.width / 2 - npcstate.textWidths[0] / 2;
                    if(l1 + npcstate.textWidths[0] > ChatApp.screenWidth - 5)
                    {
                        l1 = (ChatApp.screenWidth - npcstate.textWidths[0]) - 5;
                    }
                    int j2 = npcstate.prevY - npcstate.height - ChatApp.fontHeight;
                    ChatApp.drawText(graphics, l1 + 1, j2 + 1, npcstate.labels[0], 0);
                    ChatApp.drawText(graphics, l1, j2, npcstate.labels[0], 0xffffff);
                }
            }
        }
        // Actions play in arrival order, and the loop stops at the first one whose start frame has
        // not come yet, so later actions wait behind it. Each gets a result: 0 keep, 1 done, 2 end
        // of round.
        int k = actions.size();
        // per action: 0 = keep, 1 = finished, 2 = clear all actions
        byte abyte0[] = new byte[k];
        for(int j1 = 0; j1 < k; j1++)
        {
            BattleAction3 battleaction3 = (BattleAction3)actions.elementAt(j1);
            if(battleaction3.startFrame > ChatApp.frameCounter)
            {
                break;
            }
            // The animation data and its sprite atlas are loaded only when the first action plays.
            if(animator == null)
            {
                byte abyte1[] = ChatApp.readResource("/c/a.a2");
                animator = new SpriteAnimation(abyte1);
                abyte1 = ChatApp.readResource("/c/9.chj");
                animator.atlas = new Sprite(abyte1, "/c/9.ch");
            }
            byte result;
            if(ChatApp.frameCounter >= battleaction3.startFrame)
            {
                int j = ChatApp.frameCounter - battleaction3.startFrame;
                // Kind 0 recoils the actor 6 pixels toward its own edge on each frame. Text and
                // caption are spawned once because the helpers null the fields. From frame 2 on,
                // the actor returns to home plus 16 pixels inward ((-2 * side + 1) << 4 is +16 or
                // -16).
                if(battleaction3.kind == '0')
                {
                    NpcState npcstate1 = findPetById(battleaction3.actorId);
                    if(npcstate1.side == 0)
                    {
                        npcstate1.prevX -= 6;
                    } else
                    {
                        npcstate1.prevX += 6;
                    }
                    if(battleaction3.leftText != null)
                    {
                        addTextLeft(npcstate1, battleaction3);
                    }
                    if(battleaction3.rightText != null)
                    {
                        addTextRight(npcstate1, battleaction3);
                    }
                    if(battleaction3.caption != null)
                    {
                        addFloatImage(npcstate1, battleaction3);
                    }
                    if(j >= 2)
                    {
                        npcstate1.prevX = npcstate1.tileX + (-2 * npcstate1.side + 1 << 4);
                        npcstate1.prevY = npcstate1.tileY;
                        result = 1;
                    } else
                    {
                        result = 0;
                    }
                } else
                if(battleaction3.kind == '1')
                {
                    NpcState npcstate5 = findPetById(battleaction3.actorId);
                    NpcState npcstate3 = findPetById(battleaction3.targetId);
                    if(j < 4)
                    {
                        npcstate5.prevX += (npcstate3.prevX - npcstate5.prevX) / 4;
                        npcstate5.prevY += (npcstate3.prevY - npcstate5.prevY) / 4;
                    } else
                    {
                        if(npcstate5.side == 0)
                        {
                            npcstate5.prevX = npcstate3.prevX - 4;
                        } else
                        {
                            npcstate5.prevX = npcstate3.prevX + 4;
                        }
                        npcstate5.prevY = npcstate3.prevY;
                    }
                    if(battleaction3.caption != null)
                    {
                        addFloatImageMid(npcstate5, battleaction3);
                    }
                    if(j > 4)
                    {
                        npcstate5.prevX = npcstate5.tileX + (-2 * npcstate5.side + 1 << 4);
                        npcstate5.prevY = npcstate5.tileY;
                        result = 1;
                    } else
                    {
                        result = 0;
                    }
                } else
                if(battleaction3.kind == '2')
                {
                    NpcState npcstate1 = findPetById(battleaction3.actorId);
                    if(battleaction3.caption != null)
                    {
                        addFloatImage(npcstate1, battleaction3);
                    }
                    if(j > 2 && battleaction3.leftText != null)
                    {
                        addTextLeft(npcstate1, battleaction3);
                    }
                    if(battleaction3.rightText != null)
                    {
                        addTextRight(npcstate1, battleaction3);
                    }
                    if(animator.drawFrame(g, battleaction3.animName, npcstate1.side, npcstate1.prevX, npcstate1.prevY, npcstate1.prevX, npcstate1.prevY, battleaction3.startFrame, ChatApp.frameCounter) > 0)
                    {
                        result = 1;
                    } else
                    {
                        result = 0;
                    }
                } else
                if(battleaction3.kind == '3')
                {
                    NpcState npcstate5 = findPetById(battleaction3.actorId);
                    int l3 = npcstate5.prevX;
                    int j5 = npcstate5.prevY;
                    int i3;
                    int l2;
                    if(battleaction3.targetId == -1)
                    {
                        if(npcstate5.side == 0)
                        {
                            i3 = 32;
                        } else
                        {
                            i3 = screenWidth - 32;
                        }
                        l2 = j5 = screenHeight / 2;
                    } else
                    if(battleaction3.targetId == 0)
                    {
                        if(npcstate5.side == 0)
                        {
                            i3 = screenWidth - 32;
                        } else
                        {
                            i3 = 32;
                        }
                        l2 = j5 = screenHeight / 2;
                    } else
                    {
                        NpcState npcstate4 = findPetById(battleaction3.targetId);
                        i3 = npcstate4.prevX;
                        l2 = npcstate4.prevY;
                    }
                    if(battleaction3.caption != null)
                    {
                        addFloatImageMid(npcstate5, battleaction3);
                    }
                    if(animator.drawFrame(g, battleaction3.animName, npcstate5.side, l3, j5, i3, l2, battleaction3.startFrame, ChatApp.frameCounter) > 0)
                    {
                        result = 1;
                    } else
                    {
                        result = 0;
                    }
                } else
                if(battleaction3.kind == '4')
                {
                    // Kinds 4 and 5 set or clear the flagged bit, which the target rules and the
                    // clock icon read.
                    findPetById(battleaction3.actorId).flagged = true;
                    result = 1;
                } else
                if(battleaction3.kind == '5')
                {
                    findPetById(battleaction3.actorId).flagged = false;
                    result = 1;
                } else
                if(battleaction3.kind == '9')
                {
                    int k2 = pets.size();
                    for(int i3 = 0; i3 < k2; i3++)
                    {
                        NpcState npcstate6 = (NpcState)pets.elementAt(i3);
                        npcstate6.prevX = npcstate6.tileX;
                        npcstate6.prevY = npcstate6.tileY;
                    }
                    if(!fightEnded)
                    {
                        pendingTimer = 6;
                        showBars = true;
                    }
                    ChatApp.queueMessage("eft");
                    if(fighting && (SkillSettingsScreen.useCharSkill || SkillSettingsScreen.usePetSkill))
                    {
                        ChatApp.queueMessage(SkillSettingsScreen.buildSkillCommand());
                    }
                    result = 2;
                } else
                {
                    result = 0;
                }
            } else
            {
                result = 0;
            }
            abyte0[j1] = result;
        }
        // Removal runs from the end so earlier indices stay valid; a round-end result instead
        // clears every action, including ones that have not started.
        for(int j1 = k - 1; j1 >= 0; j1--)
        {
            if(abyte0[j1] != 0)
            {
                if(abyte0[j1] == 2)
                {
                    actions.removeAllElements();
                    break;
                }
                actions.removeElementAt(j1);
            }
        }
        // An effect is dropped once drawAndStep reports it is finished; going backwards keeps the
        // remaining indices valid.
        for(int j1 = effects.size() - 1; j1 >= 0; j1--)
        {
            if(((FloatingText2)effects.elementAt(j1)).drawAndStep(g, ChatApp.frameCounter))
            {
                effects.removeElementAt(j1);
            }
        }
        // The countdown shows a spinning clock and the number near the bottom centre; when it runs
        // out, any target selection is cancelled.
        if(countdown >= 0)
        {
            ChatApp.drawClockIcon(graphics, screenWidth / 2 - 17, screenHeight - 16, ChatApp.frameCounter % 4);
            ChatApp.drawNumber(graphics, screenWidth / 2, screenHeight - 13, String.valueOf(countdown), 0);
            if(ChatApp.frameCounter % 7 == 0)
            {
                countdown--;
            }
            if(countdown < 0)
            {
                clearSelection();
            }
        }
        // The menu is drawn only while the cursor is 0..3 and auto mode is off; rows are 23 pixels
        // apart, starting 36 pixels above centre.
        if(menuCursor >= 0 && menuCursor < 4 && !ChatApp.ready)
        {
            ChatApp.instance.drawFrameMenu(graphics, screenWidth / 2 - 40, screenHeight / 2 - 64);
            ChatApp.drawSmallIcon(graphics, screenWidth / 2 - 30, (screenHeight / 2 - 36) + 23 * menuCursor, 1);
            ChatApp.drawCommandBar(graphics, "\u786E\u5B9A", null, false);
            if(petMode)
            {
                ChatApp.drawText(graphics, 0, 0, "\u9009\u62E9\u5BA0\u7269\u7684\u52A8\u4F5C", 0xffffff);
            }
        }
        if(actionType >= 0)
        {
            ChatApp.drawCommandBar(graphics, "\u786E\u5B9A", "\u8FD4\u56DE", false);
        }
    }

    /**
     * Called after a choice is sent. A pet turn simply ends. A player turn opens the pet menu when
     * a pet is owned, and otherwise sets loadProgress to 1.
     */
    private void advanceTurn()
    {
        if(petMode)
        {
            petMode = false;
            return;
        }
        if(ownedPetCount > 0)
        {
            petMode = true;
            actionLabel = null;
            menuCursor = 0;
        } else
        {
            ChatApp.loadProgress = 1;
        }
    }

    /**
     * Clears every selection, then searches from the current index for the next combatant of type
     * i, wrapping round the list. Forward with 4 entries and targetIndex 2 checks 3, 0, 1, 2;
     * backward checks 1, 0, 3, 2. Returns null, leaving targetIndex unchanged, when none matches.
     */
    private NpcState findTarget(int i, boolean flag)
    {
        int j = pets.size();
        for(int l = 0; l < j; l++)
        {
            ((NpcState)pets.elementAt(l)).selected = false;
        }

        if(flag)
        {
            for(int k1 = targetIndex + 1; k1 < j; k1++)
            {
                NpcState npcstate1 = (NpcState)pets.elementAt(k1);
                if(matchesTarget(i, npcstate1))
                {
                    targetIndex = (byte)k1;
                    npcstate1.selected = true;
                    return npcstate1;
                }
            }
            for(int k1 = 0; k1 <= targetIndex; k1++)
            {
                NpcState npcstate2 = (NpcState)pets.elementAt(k1);
                if(matchesTarget(i, npcstate2))
                {
                    targetIndex = (byte)k1;
                    npcstate2.selected = true;
                    return npcstate2;
                }
            }
        } else
        {
            for(int k1 = targetIndex - 1; k1 >= 0; k1--)
            {
                NpcState npcstate3 = (NpcState)pets.elementAt(k1);
                if(matchesTarget(i, npcstate3))
                {
                    targetIndex = (byte)k1;
                    npcstate3.selected = true;
                    return npcstate3;
                }
            }
            for(int k1 = j - 1; k1 >= targetIndex; k1--)
            {
                NpcState npcstate4 = (NpcState)pets.elementAt(k1);
                if(matchesTarget(i, npcstate4))
                {
                    targetIndex = (byte)k1;
                    npcstate4.selected = true;
                    return npcstate4;
                }
            }
        }
        return null;
    }

    /**
     * Type 0 means an unflagged side-0 combatant, 1 an unflagged side-1 combatant, 5 the one whose
     * npcId equals selectedPetId, and 6 a flagged side-0 one; any other type matches nothing.
     */
    private boolean matchesTarget(int i, NpcState npcstate)
    {
        if(i == 0)
        {
            if(npcstate.side == 0 && !npcstate.flagged)
            {
                return true;
            }
        } else
        if(i == 1)
        {
            if(npcstate.side == 1 && !npcstate.flagged)
            {
                return true;
            }
        } else
        if(i == 5)
        {
            if(npcstate.npcId == selectedPetId)
            {
                return true;
            }
        } else
        if(i == 6 && npcstate.side == 0 && npcstate.flagged)
        {
            return true;
        }
        return false;
    }

    /**
     * Spawns an image-style number (imageKind 2) 8 pixels above the actor's head that rises 4
     * pixels; clearing leftText makes each action spawn it only once even though draw runs every
     * frame.
     */
    private void addTextLeft(NpcState npcstate, BattleAction3 battleaction3)
    {
        FloatingText2 floatingtext2 = new FloatingText2();
        floatingtext2.isImage = true;
        floatingtext2.imageKind = 2;
        floatingtext2.imageText = battleaction3.leftText;
        floatingtext2.steps = 4;
        floatingtext2.x = npcstate.prevX - 8;
        floatingtext2.y = (npcstate.prevY - npcstate.height) - 8;
        floatingtext2.targetY = floatingtext2.y - 4;
        floatingtext2.targetX = floatingtext2.x;
        floatingtext2.speed = 2;
        effects.addElement(floatingtext2);
        battleaction3.leftText = null;
    }

    /**
     * Same as addTextLeft but with imageKind 1 and the right-hand text.
     */
    private void addTextRight(NpcState npcstate, BattleAction3 battleaction3)
    {
        FloatingText2 floatingtext2 = new FloatingText2();
        floatingtext2.isImage = true;
        floatingtext2.imageKind = 1;
        floatingtext2.imageText = battleaction3.rightText;
        floatingtext2.steps = 4;
        floatingtext2.x = npcstate.prevX - 8;
        floatingtext2.y = (npcstate.prevY - npcstate.height) - 8;
        floatingtext2.targetY = floatingtext2.y - 4;
        floatingtext2.targetX = floatingtext2.x;
        floatingtext2.speed = 2;
        effects.addElement(floatingtext2);
        battleaction3.rightText = null;
    }

    /**
     * Caption pinned to the actor's side of the screen (left edge for side 0, right-aligned for
     * side 1), 12 pixels above the head.
     */
    private void addFloatImage(NpcState npcstate, BattleAction3 battleaction3)
    {
        FloatingText2 floatingtext2 = new FloatingText2();
        floatingtext2.text = battleaction3.caption;
        floatingtext2.measureWidth();
        if(npcstate.side == 0)
        {
            floatingtext2.x = 0;
        } else
        {
            floatingtext2.x = ChatApp.screenWidth - floatingtext2.width;
        }
        floatingtext2.y = (npcstate.prevY - npcstate.height) - 12;
        floatingtext2.steps = 4;
        effects.addElement(floatingtext2);
        battleaction3.caption = null;
    }

    /**
     * Caption that slides between one and two thirds of the width, from the actor's side toward
     * the other; with width 240 side 0 runs from 80 to 160.
     */
    private void addFloatImageMid(NpcState npcstate, BattleAction3 battleaction3)
    {
        FloatingText2 floatingtext2 = new FloatingText2();
        floatingtext2.text = battleaction3.caption;
        floatingtext2.measureWidth();
        if(npcstate.side == 0)
        {
            floatingtext2.x = screenWidth / 3;
            floatingtext2.targetX = (screenWidth / 3) * 2;
        } else
        {
            floatingtext2.x = (screenWidth / 3) * 2;
            floatingtext2.targetX = screenWidth / 3;
        }
        floatingtext2.speed = 3;
        floatingtext2.steps = 4;
        effects.addElement(floatingtext2);
        battleaction3.caption = null;
    }

    /**
     * Returns the combatant with this id. When none matches it returns the last one in the list,
     * and null only when the list is empty.
     */
    private NpcState findPetById(int i)
    {
        NpcState npcstate = null;
        int j = pets.size();
        for(int k = 0; k < j; k++)
        {
            npcstate = (NpcState)pets.elementAt(k);
            if(i == npcstate.npcId)
            {
                break;
            }
        }

        return npcstate;
    }

    /**
     * Ends target selection and removes every highlight; the menu cursor is left as it is.
     */
    private void clearSelection()
    {
        actionType = -1;
        int i = pets.size();
        for(int j = 0; j < i; j++)
        {
            ((NpcState)pets.elementAt(j)).selected = false;
        }

    }

    /**
     * Makes the same CalraRel.classLoaded("d") call as the static initializer.
     */
    public static void staticClinitSuperClone()
    {
        CalraRel.classLoaded("d");
    }

    public static void staticSuperCleaningRoutine()
    {
    }


    static 
    {
        CalraRel.classLoaded("d");
    }

    /**
     * Layout uses at most 320x240 even on larger screens, although name clamping uses the full
     * ChatApp.screenWidth.
     */
    private int screenWidth = ChatApp.screenWidth > 320 ? 320 : ChatApp.screenWidth;
    private int screenHeight = ChatApp.screenHeight > 240 ? 240 : ChatApp.screenHeight;
    /**
     * Number of pets the player owns, from "<r>ownpet"; above 0 a pet turn follows each player
     * turn.
     */
    private int ownedPetCount;
    /**
     * Commands run by the pet, item and skill menu entries; null makes those entries show a line
     * instead.
     */
    private String petsName;
    private String itemName;
    private String skillName;
    /**
     * Id matched by target type 5.
     */
    public int selectedPetId;
    public Image background;
    /**
     * Combatants in arrival order; targetIndex points into this list.
     */
    private Vector pets = new Vector();
    /**
     * Pending BattleAction3 entries, in arrival order.
     */
    private Vector actions;
    /**
     * FloatingText2 effects drawn and stepped each frame.
     */
    private Vector effects;
    private boolean fighting;
    private boolean fightEnded;
    private SpriteAnimation animator;
    /**
     * Seconds-style counter shown while >= 0; -1 hides it.
     */
    private int countdown;
    private boolean showBars;
    /**
     * Target type during selection, or -1 when none is active.
     */
    private byte actionType;
    private byte targetIndex;
    /**
     * Frames left before the menu reopens; 0 or -1 means idle.
     */
    private byte pendingTimer;
    private boolean petMode;
    /**
     * Highlighted menu entry 0..3, or -1 when the menu is closed.
     */
    private byte menuCursor;
    /**
     * Command prefix, ending in a space, that the chosen target's id is appended to.
     */
    private String actionLabel;

}
