/*
 * Runs the battle view: encode consumes "<r>"-tagged lines from the message list, building
 * combatants, storing menu options and queueing timed ScriptAction steps, while draw replays the
 * due steps each frame against MainScreen.frameCount and paints sprites, bars, flying texts,
 * countdown and menu. resolveIndex turns key presses into moves in a four-entry command menu and a
 * target picker, sending the chosen command through MainScreen.enqueueMessage. The three parts
 * share state through menuIndex, selectType, targetIndex, countdown and pauseTicks, and through
 * the static MainScreen.inited, which works as the auto-battle switch. Combatants must arrive
 * through "<r>person" lines before actions or the picker can find them by npcId or index.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import calrarel.CalraRel;

public class BattleScreen implements Drawable {

    static {
        CalraRel.classLoaded("eb");
    }

    /**
     * The view is capped at 320 by 240 pixels; sprite columns, slot heights, menu, countdown and
     * side texts are laid out from these two values, while name labels and edge texts use
     * MainScreen.screenWidth.
     */
    private int viewWidth = MainScreen.screenWidth > 320 ? 320 : MainScreen.screenWidth;
    private int viewHeight = MainScreen.screenHeight > 240 ? 240 : MainScreen.screenHeight;
    /**
     * Combatants built from "<r>person" lines, kept in arrival order; the picker walks this list
     * by index and actions look entries up by npcId.
     */
    private Vector pets;
    /**
     * ScriptAction entries from "<r>act" lines, appended in arrival order; draw runs the due ones
     * each frame and removes them once they report completion.
     */
    private Vector actions;
    /**
     * FlyingText2 bubbles and texts made by the action handlers; each is dropped once its
     * drawAndStep returns true.
     */
    private Vector effects;
    /**
     * Index into pets of the entry findTarget last marked visible.
     */
    private byte targetIndex;
    /**
     * -1 while no target is being picked; otherwise the rule passed to matchesTarget, where 0, 1,
     * 5 and 6 can match and any other value matches nothing.
     */
    private byte selectType;
    /**
     * Frames left before the command menu reopens after a round; draw sets it to -1 when it fires
     * so it does not fire twice.
     */
    private byte pauseTicks;
    /**
     * Cursor in the four-entry command menu, 0 to 3; -1 hides the menu and stops resolveIndex from
     * treating keys as menu moves.
     */
    private byte menuIndex;
    /**
     * Counter shown at the bottom of the view; draw lowers it once every 7 frames and stops
     * showing it below 0.
     */
    private int countdown;
    /**
     * While true, draw paints the two-colour bars beside each combatant.
     */
    private boolean animating;
    private String actionText; // selected action id (ends with space)
    /**
     * Option strings handed to MainScreen.world.showOption; null means the matching menu entry
     * only prints a notice.
     */
    private String itemName;
    private String skillName;
    private String petSkill;
    /**
     * Single-digit count from "<r>ownpet"; zero means toggleSkillMode never enters the pet phase.
     */
    private int ownPetCount;
    /**
     * True while the menu is choosing the pet's command rather than the player's; the entries then
     * send pet commands.
     */
    private boolean skillMode;
    /**
     * Set between "<r>fight" and "<r>endfight"; decides whether a finished round resends the skill
     * script.
     */
    private boolean inFight;
    /**
     * Once set, finishing a round no longer schedules the menu to reopen.
     */
    private boolean fightEnded;
    public Image background;
    private AnimationSet2 animation;
    /**
     * npcId that target rule 5 looks for.
     */
    public int targetType;

    /**
     * Handles input: pet menu, target picker, auto-battle toggle.
     *
     * @param keyCode key constant
     * @return -1000
     */
    public final int resolveIndex(int keyCode) {
        if (keyCode == -1000) {
            return -1000;
        }
        // For the ASCII digit keys this gives 0 to 9 (key 55 gives 7); other keys fall outside
        // that range and reach the menu and picker branches.
        int num = keyCode - 48;
        int action = MainScreen.mapKey(keyCode);
        // Read before the 9 key can flip the flag, so the branches below see the value at entry.
        boolean auto = MainScreen.inited;

        if (num == 1) {
            // Sends char 28 followed by "f1".
            MainScreen.enqueueMessage(new StringBuffer().append((char) 28).append("f").append(String.valueOf(num)).toString());
        } else if (num == 7) {
            // Only the part of the first world label after its first comma is sent; with no comma
            // indexOf gives -1 and the whole label goes out.
            int idx = MainScreen.world.labels[0].indexOf(',');
            MainScreen.enqueueMessage(new StringBuffer().append((char) 28).append(MainScreen.world.labels[0].substring(idx + 1)).toString());
        } else if (num == 3) {
            MainScreen.enqueueMessage("f3");
        } else if (num == 9) {
            MainScreen.enqueueMessage("f9");
            // While MainScreen.inited is true, menu and picker keys are ignored and draw hides the
            // menu.
            MainScreen.inited = !MainScreen.inited;
            MainScreen.world.addLine(new StringBuffer().append("<msg>正在").append(MainScreen.inited ? "打开" : "关闭").append("自动战斗，请等待").toString());
            // Turning auto off also hides the menu and bars here; the menu comes back through a
            // later "<r>fight", "<r>fmenu" or the end of a round.
            if (!MainScreen.inited) {
                menuIndex = -1;
                animating = false;
            }
        } else if (menuIndex >= 0 && !auto) {
            // Actions 1 and 6 move the cursor up and down and wrap within 0 to 3, so up from 0
            // lands on 3.
            if (action == 1) {
                menuIndex--;
                if (menuIndex < 0) {
                    menuIndex = 3;
                }
            } else if (action == 6) {
                menuIndex++;
                if (menuIndex > 3) {
                    menuIndex = 0;
                }
            } else if (action == 8 || keyCode == -6) {
                if (skillMode) {
                    // Pet phase, entry 0: opens the picker on right-side, non-dirty combatants
                    // with the pet prefix; the picker later appends the chosen npcId.
                    if (menuIndex == 0) {
                        selectType = 1;
                        animating = true;
                        // Starting at 0 with a forward search checks index 1 first and index 0
                        // last.
                        targetIndex = 0;
                        actionText = "peta ";
                        findTarget(selectType, true);
                    } else if (menuIndex == 1) {
                        MainScreen.world.addLine("<pmg(g:z)>宠物试图使用你的道具，但是没法打开行囊");
                    } else if (menuIndex == 2) {
                        if (petSkill == null) {
                            MainScreen.world.addLine("<pmg(g:z)>你的宠物还没有学会任何技能。");
                        } else {
                            MainScreen.world.showOption(petSkill, true);
                        }
                    } else {
                        // Last pet entry sends "pete" and leaves the pet phase.
                        MainScreen.enqueueMessage("pete");
                        MainScreen.loadState = 1;
                        toggleSkillMode();
                    }
                    // Every pet-phase choice closes the menu, even those that only print a notice.
                    menuIndex = -1;
                } else {
                    // Player entry 0: attack, with the target chosen in the picker as a second
                    // step.
                    if (menuIndex == 0) {
                        selectType = 1;
                        animating = true;
                        targetIndex = 0;
                        actionText = "attack ";
                        findTarget(selectType, true);
                        menuIndex = -1;
                    } else if (menuIndex == 1) {
                        if (itemName == null) {
                            MainScreen.world.addLine("<pmg(g:z)>你查看了行囊，却发现里面没有什么好用的东西。");
                        } else {
                            MainScreen.world.showOption(itemName, true);
                        }
                        menuIndex = -1;
                    } else if (menuIndex == 2) {
                        if (skillName == null) {
                            MainScreen.world.addLine("<pmg(g:z)>你还没有学会任何技能。");
                        } else {
                            MainScreen.world.showOption(skillName, true);
                        }
                        menuIndex = -1;
                    } else {
                        MainScreen.enqueueMessage("escape");
                        if (ownPetCount == 0) {
                            MainScreen.loadState = 1;
                        }
                        toggleSkillMode();
                    }
                }
                // Queued after any confirmed entry; when encode handles an "<r>fmenu" line it
                // reopens the menu at 0 with auto-battle off and empties sceneStack.
                MainScreen.pushByPriority("<r>fmenu", 'a');
            }
        } else if (selectType >= 0 && !auto) {
            if (action == 8 || keyCode == -6) {
                // Confirm sends the stored prefix plus the marked combatant's npcId, e.g. prefix
                // "attack " and id 12 give "attack 12".
                NpcSprite pet = (NpcSprite) pets.elementAt(targetIndex);
                MainScreen.enqueueMessage(new StringBuffer().append(actionText).append(pet.npcId).toString());
                // In the pet phase this was the turn's last choice, so loadState goes to 1; in the
                // player phase toggleSkillMode then opens the pet phase if pets exist, or sets
                // loadState 1 itself.
                if (skillMode) {
                    MainScreen.loadState = 1;
                }
                clearSelection();
                animating = false;
                MainScreen.sceneStack.removeAllElements();
                toggleSkillMode();
            } else if (action == 1) {
                findTarget(selectType, false);
            } else if (action == 6) {
                findTarget(selectType, true);
            } else if (keyCode == -7) {
                animating = false;
                clearSelection();
                MainScreen.messageQueue.addElement(MainScreen.sceneStack.peek());
                actionText = "";
            }
        }
        // The result is -1000 on every path, whatever key was handled.
        return -1000;
    }

    /**
     * Parses server tokens: rounds, effects and layout.
     *
     * @param tokens token list
     * @return -2 when the scene switches to the map, else 0
     */
    public final byte encode(Vector tokens) {
        // Holds the current element; it is reset to null after each pass so the next pass reads
        // whatever now sits at index i.
        Object raw = null;
        int i = 0;
        while (i < tokens.size()) {
            if (raw == null) {
                raw = tokens.elementAt(i);
            }
            int result = 0;
            // Array elements are never handled and stay in the list.
            if (!raw.getClass().isArray()) {
                String line = (String) raw;

                // Layout is "<r>act", a kind char at index 6, one separator, then comma fields
                // from index 8 whose first is a frame delay; "<r>act1,3,5,7,hit" gives kind '1',
                // startTime frameCount+3, actor 5, target 7 and text "hit".
                if (line.startsWith("<r>act")) {
                    // A new action closes the menu, countdown and bars while the round plays.
                    animating = false;
                    MainScreen.loadState = -1;
                    menuIndex = -1;
                    countdown = -1;
                    ScriptAction script = new ScriptAction();
                    script.kind = line.charAt(6);
                    MainScreen.instance.setTokenSource(line, 8, ",");
                    script.startTime = MainScreen.frameCount + Integer.parseInt(MainScreen.instance.nextToken());
                    if (script.kind == '0') {
                        script.actor = Integer.parseInt(MainScreen.instance.nextToken());
                        script.speech = MainScreen.instance.nextToken();
                        script.thought = MainScreen.instance.nextToken();
                        script.text = MainScreen.instance.nextToken();
                    } else if (script.kind == '1') {
                        script.actor = Integer.parseInt(MainScreen.instance.nextToken());
                        script.target = Integer.parseInt(MainScreen.instance.nextToken());
                        script.text = MainScreen.instance.nextToken();
                    } else if (script.kind == '2') {
                        script.actor = Integer.parseInt(MainScreen.instance.nextToken());
                        script.tag = MainScreen.instance.nextToken();
                        script.speech = MainScreen.instance.nextToken();
                        script.thought = MainScreen.instance.nextToken();
                        script.text = MainScreen.instance.nextToken();
                    } else if (script.kind == '3') {
                        script.actor = Integer.parseInt(MainScreen.instance.nextToken());
                        script.target = Integer.parseInt(MainScreen.instance.nextToken());
                        script.tag = MainScreen.instance.nextToken();
                        script.text = MainScreen.instance.nextToken();
                    } else if (script.kind == '4') {
                        script.actor = Integer.parseInt(MainScreen.instance.nextToken());
                    } else if (script.kind == '5') {
                        script.actor = Integer.parseInt(MainScreen.instance.nextToken());
                    }
                    // Empty fields become null so draw skips those bubbles; an empty text is kept
                    // and still shown.
                    if ("".equals(script.speech)) {
                        script.speech = null;
                    }
                    if ("".equals(script.thought)) {
                        script.thought = null;
                    }
                    actions.addElement(script);
                    // Any open picker is dropped once actions start arriving.
                    if (selectType != -1) {
                        clearSelection();
                    }
                    result = 1;
                } else if (line.equals("<r>fight")) {
                    inFight = true;
                    if (SkillConfigScreen.useSkill || SkillConfigScreen.petUseSkill) {
                        MainScreen.enqueueMessage(SkillConfigScreen.buildSkillScript());
                    }
                    countdown = 25;
                    if (!MainScreen.inited) {
                        menuIndex = 0;
                        animating = true;
                    }
                    result = 1;
                } else if (line.startsWith("<r>fmenu")) {
                    if (!MainScreen.inited) {
                        menuIndex = 0;
                        animating = true;
                    }
                    MainScreen.sceneStack.removeAllElements();
                    result = 1;
                } else if (line.startsWith("<r>select")) {
                    // Layout is "<r>select", a rule digit at index 9, one separator, then the
                    // command from index 11; rules 2 and 3 need no target, so the command is sent
                    // at once and the pet phase is entered.
                    selectType = (byte) (line.charAt(9) - '0');
                    if (selectType == 2 || selectType == 3) {
                        MainScreen.enqueueMessage(line.substring(11));
                        selectType = -1;
                        toggleSkillMode();
                    } else {
                        // Other rules open the picker with the command plus a space as prefix, so
                        // the confirmed npcId can be appended.
                        actionText = new StringBuffer().append(line.substring(11)).append(" ").toString();
                        animating = true;
                        targetIndex = 0;
                        NpcSprite found = findTarget(selectType, true);
                        // No candidate: the picker is abandoned, the menu cursor goes to 0 and a
                        // notice is queued.
                        if (found == null) {
                            menuIndex = 0;
                            actionText = null;
                            selectType = -1;
                            MainScreen.messageQueue.addElement("<pmg>没有合适的对象");
                        }
                    }
                    result = 1;
                } else if (line.startsWith("<r>step")) {
                    // The id starts at index 8 after one separator; the combatant then moves 16
                    // pixels toward the middle, +16 for the left side (idleFrame 0) and -16 for
                    // the right.
                    int evtId = Integer.parseInt(line.substring(8));
                    NpcSprite pet = findPetById(evtId);
                    if (pet != null) {
                        pet.targetTileX = pet.tileX + 16 * (-2 * pet.idleFrame + 1);
                    }
                    result = 1;
                } else if (line.startsWith("<r>lm")) {
                    // Fields from index 6 are the npcId and the two values draw turns into bar
                    // lengths.
                    MainScreen.instance.setTokenSource(line, 6, ",");
                    NpcSprite pet = findPetById(Integer.parseInt(MainScreen.instance.nextToken()));
                    if (pet != null) {
                        pet.offsetX = Integer.parseInt(MainScreen.instance.nextToken());
                        pet.offsetY = Integer.parseInt(MainScreen.instance.nextToken());
                    }
                    result = 1;
                } else if (line.startsWith("<r>auto")) {
                    // The char at index 8 sets the auto switch, '1' for on and anything else for
                    // off; turning it on also closes the menu and picker.
                    if (line.charAt(8) == '1') {
                        MainScreen.inited = true;
                        MainScreen.world.addMessage("<msg>开始自动战斗");
                        menuIndex = -1;
                        selectType = -1;
                    } else {
                        MainScreen.inited = false;
                        MainScreen.world.addMessage("<msg>自动战斗已经关闭");
                    }
                    result = 1;
                } else if (line.startsWith("<r>walk") || line.startsWith("<r>follow")) {
                    MainScreen.scene = new GameMap2();
                    System.gc();
                    result = -2;
                } else if (line.startsWith("<r>person")) {
                    // Every combatant made here has hidden set, and draw paints only entries with
                    // hidden set.
                    NpcSprite sprite = new NpcSprite();
                    sprite.hidden = true;
                    // Header chars are the side at index 10 ('0' left, else right), slot count at
                    // 11 and slot number at 12; comma fields from index 15 are label, resource
                    // name, npcId, the two bar values and a "1" for dirty.
                    MainScreen.instance.setTokenSource(line, 15, ",");
                    sprite.menuEntries[0] = MainScreen.instance.nextToken();
                    sprite.entryWidths[0] = MainScreen.font.stringWidth(sprite.menuEntries[0]);
                    sprite.menuName = MainScreen.instance.nextToken();
                    sprite.npcId = (short) Integer.parseInt(MainScreen.instance.nextToken());
                    sprite.offsetX = Integer.parseInt(MainScreen.instance.nextToken());
                    sprite.offsetY = Integer.parseInt(MainScreen.instance.nextToken());
                    sprite.dirty = "1".equals(MainScreen.instance.nextToken());
                    // White label colour.
                    sprite.entryColors[0] = 16777215;
                    // A leading ':' is stripped and marks the entry as moving, which puts it 20
                    // pixels nearer the centre and half a slot lower.
                    if (sprite.menuEntries[0].startsWith(":")) {
                        sprite.menuEntries[0] = sprite.menuEntries[0].substring(1);
                        sprite.moving = true;
                    }
                    int section = line.charAt(12) - '0';
                    int count = line.charAt(11) - '0';
                    if (line.charAt(10) == '0') {
                        sprite.idleFrame = 0;
                        sprite.animFrame = 6;
                        sprite.tileX = 42;
                        // Slots split the height evenly: with viewHeight 240, count 3 and section
                        // 2 the row is 240/4*2 = 120, or 150 for a moving entry.
                        sprite.tileY = viewHeight / (count + 1) * section;
                        if (sprite.moving) {
                            sprite.tileX += 20;
                            sprite.tileY += viewHeight / (count + 1) / 2;
                        }
                    } else {
                        sprite.idleFrame = 1;
                        sprite.animFrame = 4;
                        // With a 320-pixel view the right column is at 268, or 248 when moving.
                        sprite.tileX = viewWidth - 52;
                        sprite.tileY = viewHeight / (count + 1) * section;
                        if (sprite.moving) {
                            sprite.tileX -= 20;
                            sprite.tileY += viewHeight / (count + 1) / 2;
                        }
                    }
                    // Draw positions start at the home tile; actions move these fields and then
                    // return them to it.
                    sprite.targetTileX = sprite.tileX;
                    sprite.targetTileY = sprite.tileY;
                    pets.addElement(sprite);
                    result = 1;
                } else if (line.startsWith("<r>skill")) {
                    // Payload starts at index 9 after a separator; a bare tag or one with only the
                    // separator clears the option.
                    if (line.length() < 10) {
                        skillName = null;
                    } else {
                        skillName = line.substring(9);
                    }
                    result = 1;
                } else if (line.startsWith("<r>item")) {
                    // Payload starts at index 8; shorter lines clear the item option.
                    if (line.length() < 9) {
                        itemName = null;
                    } else {
                        itemName = line.substring(8);
                    }
                    result = 1;
                } else if (line.startsWith("<r>ownpet")) {
                    // Only one digit is read, so the count ranges 0 to 9.
                    ownPetCount = line.charAt(9) - '0';
                    result = 1;
                } else if (line.startsWith("<r>pets")) {
                    // Here the payload is taken straight after the tag at index 7, with no
                    // separator skipped.
                    if (line.length() < 8) {
                        petSkill = null;
                    } else {
                        petSkill = line.substring(7);
                    }
                    result = 1;
                } else if (line.startsWith("<r>endfight")) {
                    inFight = false;
                    fightEnded = true;
                }
            }

            // Handled tokens are removed and i is not advanced, because the next element shifts
            // into index i; unhandled ones are stepped over.
            if (result != 0) {
                // For -2 the token is kept in the list.
                if (tokens.size() > i && result != -2) {
                    tokens.removeElementAt(i);
                }
                if (result < 0) {
                    return (byte) result;
                }
                raw = null;
            } else {
                i++;
                raw = null;
            }
        }
        return 0;
    }

    /**
     * Draws the scene, the pets, the running actions and the menus.
     *
     * @param g graphics context
     */
    public final void draw(Graphics g) {
        // Delayed reopen scheduled by a kind '9' action: six frames after the round ends the menu,
        // a 25 countdown and the bars return; while auto-battle is on the count does not move.
        if (pauseTicks > 0 && !MainScreen.inited) {
            pauseTicks--;
            if (pauseTicks == 0) {
                menuIndex = 0;
                countdown = 25;
                animating = true;
                pauseTicks = -1;
            }
        }
        g.setClip(0, 0, viewWidth, viewHeight);
        // Anchor 20 is TOP|LEFT.
        g.drawImage(background, 0, 0, 20);
        Vector pets = this.pets;
        for (int i = 0; i < pets.size(); i++) {
            NpcSprite pet = (NpcSprite) pets.elementAt(i);
            int x = pet.targetTileX;
            // Positions come from the target fields, which actions move, not from the home tile.
            int y = pet.targetTileY + 4;
            if (pet.hidden) {
                AnimatedSprite sprite = null;
                if (pet.menuName != null) {
                    sprite = NpcSprite.loadResource(pet.menuName);
                }
                if (sprite == null) {
                    // A missing resource ends the whole loop, so later combatants are not drawn
                    // this frame.
                    break;
                }
                sprite.drawAnimated(g, pet, x, y, MainScreen.frameCount);
                if (pet.dirty) {
                    MainScreen.drawClock(g, x, y - 16, 4);
                }
                int sx;
                if (pet.idleFrame == 0) {
                    sx = x + (pet.frameTime - 8);
                } else {
                    sx = x - (pet.frameTime / 2 + 12);
                }
                int sy = y - pet.idleTime / 2;
                // Each bar is 20 by 4 pixels on white: top two rows red from the first value,
                // bottom two blue from the second, length (value+4)/5, so 100 fills all 20 pixels
                // and 50 gives 10; right-side bars grow from the right end and sit 6 pixels lower.
                if (animating) {
                    if (pet.idleFrame != 0) {
                        sy += 6;
                    }
                    g.setClip(sx, sy, 20, 4);
                    g.setColor(16777215);
                    g.fillRect(sx, sy, 20, 4);
                    g.setColor(16711680);
                    if (pet.idleFrame == 0) {
                        g.fillRect(sx, sy, (pet.offsetX + 4) / 5, 2);
                    } else {
                        g.fillRect(sx + (20 - (pet.offsetX + 4) / 5), sy, (pet.offsetX + 4) / 5, 2);
                    }
                    g.setColor(255);
                    if (pet.idleFrame == 0) {
                        g.fillRect(sx, sy + 2, (pet.offsetY + 4) / 5, 2);
                    } else {
                        g.fillRect(sx + (20 - (pet.offsetY + 4) / 5), sy + 2, (pet.offsetY + 4) / 5, 2);
                    }
                    if (pet.idleFrame != 0) {
                        sy -= 6;
                    }
                }
                // visible marks the picker's current choice; its marker uses icon 5 on the left
                // side and 6 on the right.
                if (pet.visible) {
                    sy -= 2;
                    if (pet.idleFrame == 0) {
                        MainScreen.drawClock(g, sx + 10, sy, 5);
                    } else {
                        MainScreen.drawClock(g, sx, sy, 6);
                    }
                }
                // Labels show for every combatant when MainScreen.mode is positive, else only for
                // the marked one; each is centred on the sprite, pulled left to keep 5 pixels from
                // the screen's right edge, and drawn twice for a black shadow.
                if (MainScreen.mode > 0 || pet.visible) {
                    int tx = pet.targetTileX + pet.frameTime / 2 - pet.entryWidths[0] / 2;
                    if (tx + pet.entryWidths[0] > MainScreen.screenWidth - 5) {
                        tx = MainScreen.screenWidth - pet.entryWidths[0] - 5;
                    }
                    int ty = pet.targetTileY - pet.idleTime - MainScreen.fontHeight;
                    MainScreen.drawTextLine(g, tx + 1, ty + 1, pet.menuEntries[0], 0);
                    MainScreen.drawTextLine(g, tx, ty, pet.menuEntries[0], 16777215);
                }
            }
        }

        // One result per queued action: 0 keeps it, 1 removes it, 2 clears the whole queue.
        byte[] flags = new byte[actions.size()];
        for (int i = 0; i < flags.length; i++) {
            ScriptAction action = (ScriptAction) actions.elementAt(i);
            if (action.startTime <= MainScreen.frameCount) {
                byte result = 0;
                // Animation data is loaded on the first due action and kept for the life of this
                // screen.
                if (animation == null) {
                    byte[] data = MainScreen.loadResource("/c/a.a2");
                    animation = new AnimationSet2(data);
                    data = MainScreen.loadResource("/c/9.chj");
                    animation.sprites = new AnimatedSprite(data, "/c/9.ch");
                }
                if (MainScreen.frameCount >= action.startTime) {
                    int elapsed = MainScreen.frameCount - action.startTime;
                    // Kind 0: the subject recoils 6 pixels outward each frame, shows each bubble
                    // and text once, and after 2 frames snaps to 16 pixels in front of its home
                    // tile and completes.
                    if (action.kind == '0') {
                        NpcSprite subject = findPetById(action.actor);
                        if (subject.idleFrame == 0) {
                            subject.targetTileX -= 6;
                        } else {
                            subject.targetTileX += 6;
                        }
                        if (action.speech != null) {
                            addSpeechBubble(subject, action);
                        }
                        if (action.thought != null) {
                            addThoughtBubble(subject, action);
                        }
                        if (action.text != null) {
                            addCenterEffect(subject, action);
                        }
                        if (elapsed >= 2) {
                            // Shift binds looser than addition, so this is (1 - 2*idleFrame) << 4:
                            // +16 for the left side, -16 for the right.
                            subject.targetTileX = subject.tileX + (-2 * subject.idleFrame + 1 << 4);
                            subject.targetTileY = subject.tileY;
                            result = 1;
                        }
                    } else if (action.kind == '1') {
                        NpcSprite subject = findPetById(action.actor);
                        NpcSprite target = findPetById(action.target);
                        if (elapsed < 4) {
                            subject.targetTileX += (target.targetTileX - subject.targetTileX) / 4;
                            subject.targetTileY += (target.targetTileY - subject.targetTileY) / 4;
                        } else {
                            if (subject.idleFrame == 0) {
                                subject.targetTileX = target.targetTileX - 4;
                            } else {
                                subject.targetTileX = target.targetTileX + 4;
                            }
                            subject.targetTileY = target.targetTileY;
                        }
                        if (action.text != null) {
                            addSideEffect(subject, action);
                        }
                        if (elapsed > 4) {
                            subject.targetTileX = subject.tileX + (-2 * subject.idleFrame + 1 << 4);
                            subject.targetTileY = subject.tileY;
                            result = 1;
                        }
                    } else if (action.kind == '2') {
                        NpcSprite subject = findPetById(action.actor);
                        if (action.text != null) {
                            addCenterEffect(subject, action);
                        }
                        if (elapsed > 2 && action.speech != null) {
                            addSpeechBubble(subject, action);
                        }
                        if (action.thought != null) {
                            addThoughtBubble(subject, action);
                        }
                        int frames = animation.drawFrame(g, action.tag, subject.idleFrame, subject.targetTileX, subject.targetTileY,
                                subject.targetTileX, subject.targetTileY, action.startTime, MainScreen.frameCount);
                        result = (byte) (frames > 0 ? 1 : 0);
                    } else if (action.kind == '3') {
                        NpcSprite subject = findPetById(action.actor);
                        int sx = subject.targetTileX;
                        int sy = subject.targetTileY;
                        int tx;
                        int ty;
                        if (action.target == -1) {
                            ty = sy = viewHeight / 2;
                            if (subject.idleFrame == 0) {
                                tx = 32;
                            } else {
                                tx = viewWidth - 32;
                            }
                        } else if (action.target == 0) {
                            ty = sy = viewHeight / 2;
                            if (subject.idleFrame == 0) {
                                tx = viewWidth - 32;
                            } else {
                                tx = 32;
                            }
                        } else {
                            NpcSprite target = findPetById(action.target);
                            tx = target.targetTileX;
                            ty = target.targetTileY;
                        }
                        if (action.text != null) {
                            addSideEffect(subject, action);
                        }
                        int frames = animation.drawFrame(g, action.tag, subject.idleFrame, sx, sy, tx, ty, action.startTime, MainScreen.frameCount);
                        result = (byte) (frames > 0 ? 1 : 0);
                    } else if (action.kind == '4') {
                        findPetById(action.actor).dirty = true;
                        result = 1;
                    } else if (action.kind == '5') {
                        findPetById(action.actor).dirty = false;
                        result = 1;
                    } else if (action.kind == '9') {
                        int size = pets.size();
                        for (int j = 0; j < size; j++) {
                            NpcSprite pet = (NpcSprite) pets.elementAt(j);
                            pet.targetTileY = pet.tileY;
                            pet.targetTileX = pet.tileX;
                        }
                        if (!fightEnded) {
                            pauseTicks = 6;
                            animating = true;
                        }
                        MainScreen.enqueueMessage("eft");
                        if (inFight && (SkillConfigScreen.useSkill || SkillConfigScreen.petUseSkill)) {
                            MainScreen.enqueueMessage(SkillConfigScreen.buildSkillScript());
                        }
                        result = 2;
                    }
                }
                // Unrecognised kinds keep result 0 and so stay queued.
                flags[i] = result;
            } else {
                // actions are queued in start order; later ones are not due yet
                break;
            }
        }
        // Walks backward so removing by index does not shift entries not yet visited.
        for (int i = flags.length - 1; i >= 0; i--) {
            if (flags[i] != 0) {
                if (flags[i] == 2) {
                    actions.removeAllElements();
                    break;
                }
                actions.removeElementAt(i);
            }
        }
        // Backward for the same reason; finished texts are removed as they are met.
        for (int i = effects.size() - 1; i >= 0; i--) {
            FlyingText2 fx = (FlyingText2) effects.elementAt(i);
            if (fx.drawAndStep(g, MainScreen.frameCount)) {
                effects.removeElementAt(i);
            }
        }
        // The counter drops once per 7 frames, so 25 lasts about 175 frames; when it goes below 0
        // any open picker is cancelled.
        if (countdown >= 0) {
            MainScreen.drawClock(g, viewWidth / 2 - 17, viewHeight - 16, MainScreen.frameCount % 4);
            MainScreen.drawNumber(g, viewWidth / 2, viewHeight - 13, String.valueOf(countdown), 0);
            if (MainScreen.frameCount % 7 == 0) {
                countdown--;
            }
            if (countdown < 0) {
                clearSelection();
            }
        }
        // The menu shows only with auto-battle off; the cursor icon steps 23 pixels per entry, so
        // with viewHeight 240 the entries sit at y 84, 107, 130 and 153.
        if (menuIndex >= 0 && menuIndex < 4 && !MainScreen.inited) {
            MainScreen.instance.drawMenuPanel(g, viewWidth / 2 - 40, viewHeight / 2 - 64);
            MainScreen.drawSmallIcon(g, viewWidth / 2 - 30, viewHeight / 2 - 36 + 23 * menuIndex, 1);
            MainScreen.drawCommandBar(g, "确定", null, false);
            if (skillMode) {
                MainScreen.drawTextLine(g, 0, 0, "选择宠物的动作", 16777215);
            }
        }
        // While picking, the bar offers confirm and back.
        if (selectType >= 0) {
            MainScreen.drawCommandBar(g, "确定", "返回", false);
        }
    }

    /**
     * Starts with no picker; menuIndex and countdown keep their default 0, so the menu can show
     * from the first frame. The world's pending list, cursor and busy flag are reset as well.
     */
    public BattleScreen() {
        pets = new Vector();
        actions = new Vector();
        effects = new Vector();
        selectType = -1;
        MainScreen.world.pendingList.removeAllElements();
        MainScreen.world.cursor = 0;
        MainScreen.world.busy = false;
    }

    /**
     * Called after a command goes out: it leaves the pet phase when in it, enters it with the
     * cursor at 0 and prefix cleared when the player has pets, and otherwise sets loadState to 1.
     */
    private void toggleSkillMode() {
        if (skillMode) {
            skillMode = false;
        } else if (ownPetCount > 0) {
            skillMode = true;
            actionText = null;
            menuIndex = 0;
        } else {
            MainScreen.loadState = 1;
        }
    }

    /**
     * Clears every mark, then searches from the entry after targetIndex (or before it, going
     * backward) and wraps, so targetIndex itself is checked last; the first match is marked and
     * stored, and null means nothing matched and nothing stays marked. Example: left A, right B,
     * right C, rule 1, index 0: forward picks B, then C, then wraps to B.
     */
    private NpcSprite findTarget(int type, boolean forward) {
        int size = pets.size();
        int i;
        for (i = 0; i < size; i++) {
            ((NpcSprite) pets.elementAt(i)).visible = false;
        }
        if (forward) {
            for (i = targetIndex + 1; i < size; i++) {
                NpcSprite pet = (NpcSprite) pets.elementAt(i);
                if (matchesTarget(type, pet)) {
                    targetIndex = (byte) i;
                    pet.visible = true;
                    return pet;
                }
            }
            for (i = 0; i <= targetIndex; i++) {
                NpcSprite pet = (NpcSprite) pets.elementAt(i);
                if (matchesTarget(type, pet)) {
                    targetIndex = (byte) i;
                    pet.visible = true;
                    return pet;
                }
            }
        } else {
            for (i = targetIndex - 1; i >= 0; i--) {
                NpcSprite pet = (NpcSprite) pets.elementAt(i);
                if (matchesTarget(type, pet)) {
                    targetIndex = (byte) i;
                    pet.visible = true;
                    return pet;
                }
            }
            for (i = size - 1; i >= targetIndex; i--) {
                NpcSprite pet = (NpcSprite) pets.elementAt(i);
                if (matchesTarget(type, pet)) {
                    targetIndex = (byte) i;
                    pet.visible = true;
                    return pet;
                }
            }
        }
        return null;
    }

    /**
     * Rule 0 matches non-dirty left-side entries, 1 non-dirty right-side ones, 6 dirty left-side
     * ones and 5 the entry whose npcId equals targetType; any other rule matches nothing.
     */
    private boolean matchesTarget(int type, NpcSprite pet) {
        if (type == 0) {
            if (pet.idleFrame == 0 && !pet.dirty) {
                return true;
            }
        } else if (type == 1) {
            if (pet.idleFrame == 1 && !pet.dirty) {
                return true;
            }
        } else if (type == 5) {
            if (pet.npcId == targetType) {
                return true;
            }
        } else if (type == 6) {
            if (pet.idleFrame == 0 && pet.dirty) {
                return true;
            }
        }
        return false;
    }

    // creates a speech bubble above the pet
    private void addSpeechBubble(NpcSprite pet, ScriptAction action) {
        // Starts 8 pixels left of and above the sprite top and drifts 4 pixels up; clearing
        // action.speech makes the repeated calls from draw add it only once.
        FlyingText2 fx = new FlyingText2();
        fx.useSymbols = true;
        fx.symbolType = 2;
        fx.symbols = action.speech;
        fx.steps = 4;
        fx.x = pet.targetTileX - 8;
        fx.y = pet.targetTileY - pet.idleTime - 8;
        fx.targetY = fx.y - 4;
        fx.targetX = fx.x;
        fx.speed = 2;
        effects.addElement(fx);
        action.speech = null;
    }

    // creates a thought bubble above the pet
    private void addThoughtBubble(NpcSprite pet, ScriptAction action) {
        // Same placement as the speech bubble with symbol type 1; clearing action.thought keeps it
        // to one bubble per action.
        FlyingText2 fx = new FlyingText2();
        fx.useSymbols = true;
        fx.symbolType = 1;
        fx.symbols = action.thought;
        fx.steps = 4;
        fx.x = pet.targetTileX - 8;
        fx.y = pet.targetTileY - pet.idleTime - 8;
        fx.targetY = fx.y - 4;
        fx.targetX = fx.x;
        fx.speed = 2;
        effects.addElement(fx);
        action.thought = null;
    }

    // creates text above the pet at its side's screen edge
    private void addCenterEffect(NpcSprite pet, ScriptAction action) {
        // Left-side text starts at x 0, right-side text is right-aligned to the screen width by
        // its measured width; nulling action.text stops it being added again next frame.
        FlyingText2 fx = new FlyingText2();
        fx.text = action.text;
        fx.measureWidth();
        if (pet.idleFrame == 0) {
            fx.x = 0;
        } else {
            fx.x = MainScreen.screenWidth - fx.textWidth;
        }
        fx.y = pet.targetTileY - pet.idleTime - 12;
        fx.steps = 4;
        effects.addElement(fx);
        action.text = null;
    }

    // creates a text animation that moves from the pet's side toward the other side
    private void addSideEffect(NpcSprite pet, ScriptAction action) {
        // Travels between the thirds of the view: with width 320 it goes from 106 to 212 for a
        // left subject and the other way for a right one.
        FlyingText2 fx = new FlyingText2();
        fx.text = action.text;
        fx.measureWidth();
        if (pet.idleFrame == 0) {
            fx.x = viewWidth / 3;
            fx.targetX = viewWidth / 3 << 1;
        } else {
            fx.x = viewWidth / 3 << 1;
            fx.targetX = viewWidth / 3;
        }
        fx.speed = 3;
        fx.steps = 4;
        effects.addElement(fx);
        action.text = null;
    }

    /**
     * Linear search by npcId; if nothing matches the loop stops on the last entry, so the last
     * combatant is returned, and null comes back only for an empty list.
     */
    private NpcSprite findPetById(int id) {
        int size = pets.size();
        NpcSprite pet = null;
        for (int i = 0; i < size; i++) {
            pet = (NpcSprite) pets.elementAt(i);
            if (id == pet.npcId) {
                break;
            }
        }
        return pet;
    }

    /**
     * Ends target picking and removes every marker; used on cancel, confirm, countdown expiry and
     * new actions.
     */
    private void clearSelection() {
        selectType = -1;
        int size = pets.size();
        for (int i = 0; i < size; i++) {
            ((NpcSprite) pets.elementAt(i)).visible = false;
        }
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("eb");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
