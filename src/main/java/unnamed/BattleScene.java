/*
 * Runs the turn-based battle screen. codeFor consumes server lines tagged <r>: it builds the actor
 * list, queues timed BattleActions and opens the action menu. indexFor turns key presses into menu
 * moves, target cycling and commands sent through AppState.sendCommand. paint draws actors, HP/MP
 * bars and overlays each frame, and plays queued actions once AppState.tick reaches their start
 * tick. All three share the menu, selection and target-mode fields, so a server line can close a
 * menu mid-use; the player's action is chosen first, then the pet's when the server reports an own
 * pet.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import calrarel.CalraRel;

public class BattleScene implements Widget {
    /**
     * Drawn first each frame at the top-left corner (anchor 20 is TOP|LEFT), underneath everything
     * else.
     */
    public Image background;
    // actor id matched by selector type 5
    public int targetType;
    /**
     * Countdown set to 6 when a round ends. paint lowers it only outside auto-fight; on reaching 0
     * it reopens the menu and becomes -1, so the reopening happens once.
     */
    private byte delayTicks;
    /**
     * Highlighted row of the four-entry action menu (0 to 3). Below 0 the menu is hidden and
     * indexFor falls through to target selection.
     */
    private byte menuIndex;
    /**
     * Position in pets of the highlighted target. selectPet searches from here and stores each
     * match cast to byte.
     */
    private byte targetIndex;
    // selector type while a target is being chosen, -1 when none
    private byte selectedPetId;
    /**
     * True while the menu chooses the pet's action rather than the player's. It changes what menu
     * entries send, and a confirmed target then ends input by setting AppState.battleState to 1.
     */
    private boolean targetMode;
    /**
     * Countdown shown at the bottom of the screen; -1 hides it. Set to 25 when a round opens and
     * lowered once every 7 ticks in paint, so it lasts about 25*7 = 175 ticks.
     */
    private int roundTimer;
    /**
     * Single digit from the <r>ownpet line. When 0, finishing the player's action ends input
     * instead of opening the pet's menu.
     */
    private int ownPetCount;
    /**
     * Command text placed before the chosen target id, trailing space included: "attack " plus id
     * 12 sends "attack 12".
     */
    private String actionPrefix;
    /**
     * This and the next two fields hold command lines from <r>skill, <r>pets and <r>item.
     * Confirming the matching menu entry runs them through the chat; null shows a message instead.
     */
    private String skillText;
    private String petSkillText;
    private String itemText;
    /**
     * MapActor entries from <r>person lines, in arrival order; target indexes and selector
     * searches follow this order.
     */
    private Vector pets = new Vector();
    /**
     * BattleAction entries in arrival order. paint plays them from the front and stops at the
     * first one not yet due.
     */
    private Vector pendingActions = new Vector();
    /**
     * ScrollingText overlays, animated every frame until their animate call reports them finished.
     */
    private Vector bubbles = new Vector();
    /**
     * Battle layout is capped at 320x240 on larger canvases; e.g. a 360-wide canvas gives
     * screenWidth 320.
     */
    private int screenWidth = AppState.canvasWidth > 320 ? 320 : AppState.canvasWidth;
    private int screenHeight = AppState.canvasHeight > 240 ? 240 : AppState.canvasHeight;
    /**
     * Effect player, created lazily by paint when the first action becomes due.
     */
    private SpriteFont animator;
    /**
     * Set by <r>endfight; afterwards the end of a round no longer schedules the menu to reopen.
     */
    private boolean fightOver;
    /**
     * True between <r>fight and <r>endfight; only then does a round end resend the auto-skill
     * command.
     */
    private boolean fightStarted;
    /**
     * Draws HP/MP bars over actors. It turns on with the menu and off when a target is sent or the
     * server starts sending actions.
     */
    private boolean showHpBars;

    static {
        // Same CalraRel call as staticClinitSuperClone, made once when the class is initialised.
        CalraRel.classLoaded("ct");
    }

    /**
     * Empties pending chat lines and unlocks scrolling at position 0, so the battle starts with a
     * fresh chat view; no target selection is active.
     */
    public BattleScene() {
        this.selectedPetId = -1;
        AppState.chat.pendingLines.removeAllElements();
        AppState.chat.scrollPos = 0;
        AppState.chat.scrollLocked = false;
    }

    // Handles a key press during the battle; always returns -1000
    public final int indexFor(int keyCode) {
        // A -1000 key code returns at once without effect.
        if (keyCode == -1000) return -1000;
        // Character code minus 48 gives the number on keys '0' to '9'. Keys 1, 3, 7 and 9 are
        // tested first, so they act even while a menu or selection is open.
        int digit = keyCode - 48;
        int keyAction = AppState.mapKey(keyCode);
        boolean autoFight = AppState.autoFight;
        if (digit == 1) {
            // Sends a command built from a control-character prefix and the digit.
            AppState.sendCommand("\u001cf" + String.valueOf(digit));
        } else if (digit == 7) {
            // Sends the text after the first comma of the first command line; with no comma,
            // indexOf gives -1 and the whole line is sent.
            int commaIndex = AppState.chat.commandLines[0].indexOf(44);
            AppState.sendCommand("\u001c" + AppState.chat.commandLines[0].substring(commaIndex + 1));
        } else if (digit == 3) {
            AppState.sendCommand("f3");
        } else if (digit == 9) {
            AppState.sendCommand("f9");
            // The local flag flips right away rather than waiting for an <r>auto line; the message
            // wording depends on the new value.
            AppState.autoFight = !AppState.autoFight;
            AppState.chat.showMessage("<msg>\u6b63\u5728" + (AppState.autoFight ? "\u6253\u5f00" : "\u5173\u95ed") + "\u81ea\u52a8\u6218\u6597\uff0c\u8bf7\u7b49\u5f85");
            // Turning auto-fight off hides the menu and bars. The menu returns with the next
            // <r>fight or <r>fmenu line or the end-of-round delay.
            if (!AppState.autoFight) {
                this.menuIndex = -1;
                this.showHpBars = false;
            }
        } else if (-1 < this.menuIndex && !autoFight) {
            if (keyAction == 1) {
                this.menuIndex--;
                if (this.menuIndex < 0) this.menuIndex = 3;
            } else if (keyAction == 6) {
                this.menuIndex = (byte)(this.menuIndex + 1);
                if (3 < this.menuIndex) this.menuIndex = 0;
            } else if (keyAction == 8 || keyCode == -6) {
                // In pet mode, entry 0 targets with "peta ", 1 only reports that the pet can't use
                // items, 2 runs the pet skill line and 3 sends "pete" and ends input.
                if (this.targetMode) {
                    if (this.menuIndex == 0) {
                        // Selector 1 cycles living side-1 actors. With targetIndex 0, the forward
                        // search starts at index 1 and reaches 0 last.
                        this.selectedPetId = 1;
                        this.showHpBars = true;
                        this.targetIndex = 0;
                        this.actionPrefix = "peta ";
                        this.selectPet(this.selectedPetId, true);
                    } else if (this.menuIndex == 1) {
                        AppState.chat.showMessage("<pmg(g:z)>\u5ba0\u7269\u8bd5\u56fe\u4f7f\u7528\u4f60\u7684\u9053\u5177\uff0c\u4f46\u662f\u6ca1\u6cd5\u6253\u5f00\u884c\u56ca");
                    } else if (this.menuIndex == 2) {
                        if (this.petSkillText == null) {
                            AppState.chat.showMessage("<pmg(g:z)>\u4f60\u7684\u5ba0\u7269\u8fd8\u6ca1\u6709\u5b66\u4f1a\u4efb\u4f55\u6280\u80fd\u3002");
                        } else {
                            AppState.chat.runCommand(this.petSkillText, true);
                        }
                    } else {
                        AppState.sendCommand("pete");
                        AppState.battleState = 1;
                        this.targetMode = false;
                    }
                    // Every pet-mode entry closes the menu, including those that open nothing.
                    this.menuIndex = -1;
                } else if (this.menuIndex == 0) {
                    // Player's attack: the same target search as the pet's, but with the "attack "
                    // prefix.
                    this.selectedPetId = 1;
                    this.showHpBars = true;
                    this.targetIndex = 0;
                    this.actionPrefix = "attack ";
                    this.selectPet(this.selectedPetId, true);
                    this.menuIndex = -1;
                } else if (this.menuIndex == 1) {
                    if (this.itemText == null) {
                        AppState.chat.showMessage("<pmg(g:z)>\u4f60\u67e5\u770b\u4e86\u884c\u56ca\uff0c\u5374\u53d1\u73b0\u91cc\u9762\u6ca1\u6709\u4ec0\u4e48\u597d\u7528\u7684\u4e1c\u897f\u3002");
                    } else {
                        AppState.chat.runCommand(this.itemText, true);
                    }
                    this.menuIndex = -1;
                } else if (this.menuIndex == 2) {
                    if (this.skillText == null) {
                        AppState.chat.showMessage("<pmg(g:z)>\u4f60\u8fd8\u6ca1\u6709\u5b66\u4f1a\u4efb\u4f55\u6280\u80fd\u3002");
                    } else {
                        AppState.chat.runCommand(this.skillText, true);
                    }
                    this.menuIndex = -1;
                } else {
                    AppState.sendCommand("escape");
                    if (this.ownPetCount == 0) AppState.battleState = 1;
                    this.toggleTargetMode();
                }
                // Reached after any menu confirm, whichever entry ran.
                AppState.pushSorted("<r>fmenu", 'a');
            }
        } else if (-1 < this.selectedPetId && !autoFight) {
            if (keyAction == 8 || keyCode == -6) {
                // Sends the prefix plus the id of the actor at targetIndex. Then it clears
                // selection and bars, and toggleTargetMode moves from the player's choice to the
                // pet's or ends input.
                MapActor inst = (MapActor)this.pets.elementAt((int)this.targetIndex);
                AppState.sendCommand(this.actionPrefix + inst.id);
                if (this.targetMode) AppState.battleState = 1;
                this.resetSelection();
                this.showHpBars = false;
                AppState.commandStack.removeAllElements();
                this.toggleTargetMode();
            } else if (keyAction == 1) {
                // Up and down cycle backwards and forwards through actors matching the stored
                // selector.
                this.selectPet((int)this.selectedPetId, false);
            } else if (keyAction == 6) {
                this.selectPet((int)this.selectedPetId, true);
            } else if (keyCode == -7) {
                this.showHpBars = false;
                this.resetSelection();
                AppState.messageQueue.addElement(AppState.commandStack.peek());
                this.actionPrefix = "";
            }
        }
        return -1000;
    }

    // Processes <r> battle lines from the server; handled lines are removed.
    // Returns -2 when the battle hands over to the map screen.
    public final byte codeFor(Vector commandLines) {
        // Index into commandLines. It advances only past lines left in place, because removing a
        // handled line shifts the next one into the same slot.
        int targetIndex = 0;
        while (targetIndex < commandLines.size()) {
            Object thisLine = commandLines.elementAt(targetIndex);
            boolean skipIndex = false;
            // Array entries are never handled here and are stepped over.
            if (!thisLine.getClass().isArray()) {
                String cmd = (String)thisLine;
                // Read by position: char 6 is the action type. Comma tokens begin at char 8, the
                // first being a delay in ticks added to AppState.tick.
                if (cmd.startsWith("<r>act")) {
                    // An arriving action hides the menu, bars and timer and sets battleState to
                    // -1.
                    this.showHpBars = false;
                    AppState.battleState = -1;
                    this.menuIndex = -1;
                    this.roundTimer = -1;
                    BattleAction action = new BattleAction();
                    action.type = cmd.charAt(6);
                    AppState.toolkit.setTokens(cmd, 8, ",");
                    action.startTick = AppState.tick + Integer.parseInt(AppState.toolkit.nextToken());
                    // Fields per type: '0' actor, speech, shout, text; '1' actor, target, text;
                    // '2' actor, effect, speech, shout, text; '3' actor, target, effect, text; '4'
                    // and '5' actor only. Other types such as '9' carry only the delay.
                    if (action.type == '0') {
                        action.actorId = Integer.parseInt(AppState.toolkit.nextToken());
                        action.speechText = AppState.toolkit.nextToken();
                        action.shoutText = AppState.toolkit.nextToken();
                        action.text = AppState.toolkit.nextToken();
                    } else if (action.type == '1') {
                        action.actorId = Integer.parseInt(AppState.toolkit.nextToken());
                        action.targetId = Integer.parseInt(AppState.toolkit.nextToken());
                        action.text = AppState.toolkit.nextToken();
                    } else if (action.type == '2') {
                        action.actorId = Integer.parseInt(AppState.toolkit.nextToken());
                        action.effect = AppState.toolkit.nextToken();
                        action.speechText = AppState.toolkit.nextToken();
                        action.shoutText = AppState.toolkit.nextToken();
                        action.text = AppState.toolkit.nextToken();
                    } else if (action.type == '3') {
                        action.actorId = Integer.parseInt(AppState.toolkit.nextToken());
                        action.targetId = Integer.parseInt(AppState.toolkit.nextToken());
                        action.effect = AppState.toolkit.nextToken();
                        action.text = AppState.toolkit.nextToken();
                    } else if (action.type == '4') {
                        action.actorId = Integer.parseInt(AppState.toolkit.nextToken());
                    } else if (action.type == '5') {
                        action.actorId = Integer.parseInt(AppState.toolkit.nextToken());
                    }
                    // Empty strings become null so paint creates no empty bubbles.
                    if ("".equals(action.speechText)) action.speechText = null;
                    if ("".equals(action.shoutText)) action.shoutText = null;
                    this.pendingActions.addElement(action);
                    // A new action ends any target choice in progress.
                    if (this.selectedPetId != -1) this.resetSelection();
                    skipIndex = true;
                } else if (cmd.equals("<r>fight")) {
                    // Round start. It resends the auto-skill command when enabled and starts the
                    // 25-step timer; unless auto-fight is on, it also opens the menu at entry 0
                    // with bars.
                    this.fightStarted = true;
                    if (AutoSkill.skilluse || AutoSkill.petuse) {
                        AppState.sendCommand(AutoSkill.buildSkillCommand());
                    }
                    this.roundTimer = 25;
                    if (!AppState.autoFight) {
                        this.menuIndex = 0;
                        this.showHpBars = true;
                    }
                    skipIndex = true;
                } else if (cmd.startsWith("<r>fmenu")) {
                    // Reopens the menu unless auto-fight is on, and empties commandStack either
                    // way.
                    if (!AppState.autoFight) {
                        this.menuIndex = 0;
                        this.showHpBars = true;
                    }
                    AppState.commandStack.removeAllElements();
                    skipIndex = true;
                } else if (cmd.startsWith("<r>select")) {
                    // Char 9 is a selector digit and the command text starts at char 11. A '0' at
                    // char 9 selects living side-0 actors.
                    this.selectedPetId = (byte)(cmd.charAt(9) - 48);
                    // Selectors 2 and 3 need no target: the command is sent at once and
                    // toggleTargetMode moves on.
                    if (this.selectedPetId == 2 || this.selectedPetId == 3) {
                        AppState.sendCommand(cmd.substring(11));
                        this.selectedPetId = -1;
                        this.toggleTargetMode();
                    } else {
                        this.actionPrefix = cmd.substring(11) + " ";
                        this.showHpBars = true;
                        this.targetIndex = 0;
                        MapActor inst = this.selectPet(this.selectedPetId, true);
                        // No actor matches the selector, so it returns to the menu with a message
                        // queued.
                        if (inst == null) {
                            this.menuIndex = 0;
                            this.actionPrefix = null;
                            this.selectedPetId = -1;
                            AppState.messageQueue.addElement("<pmg>\u6ca1\u6709\u5408\u9002\u7684\u5bf9\u8c61");
                        }
                    }
                    skipIndex = true;
                } else if (cmd.startsWith("<r>step")) {
                    // Steps the actor 16 px from home toward the other side: side 0 gets homeX+16,
                    // side 1 homeX-16.
                    MapActor inst = this.findPetById(Integer.parseInt(cmd.substring(8)));
                    if (inst != null) {
                        inst.x = inst.homeX + 16 * (-2 * inst.side + 1);
                    }
                    skipIndex = true;
                } else if (cmd.startsWith("<r>lm")) {
                    // Tokens from char 6 are id, hp and mp.
                    AppState.toolkit.setTokens(cmd, 6, ",");
                    MapActor inst = this.findPetById(Integer.parseInt(AppState.toolkit.nextToken()));
                    if (inst != null) {
                        inst.hp = Integer.parseInt(AppState.toolkit.nextToken());
                        inst.mp = Integer.parseInt(AppState.toolkit.nextToken());
                    }
                    skipIndex = true;
                } else if (cmd.startsWith("<r>auto")) {
                    // Char 8 '1' switches auto-fight on and closes menu and selection. Any other
                    // value switches it off without reopening the menu.
                    if (cmd.charAt(8) == '1') {
                        AppState.autoFight = true;
                        AppState.chat.addMessage("<msg>\u5f00\u59cb\u81ea\u52a8\u6218\u6597");
                        this.menuIndex = -1;
                        this.selectedPetId = -1;
                    } else {
                        AppState.autoFight = false;
                        AppState.chat.addMessage("<msg>\u81ea\u52a8\u6218\u6597\u5df2\u7ecf\u5173\u95ed");
                    }
                    skipIndex = true;
                } else if (cmd.startsWith("<r>walk") || cmd.startsWith("<r>follow")) {
                    // Replaces AppState.screen with a new GameMap and returns -2 at once; this
                    // line and the ones after it stay in the vector.
                    AppState.screen = new GameMap();
                    System.gc();
                    return -2;
                } else if (cmd.startsWith("<r>person")) {
                    Vector petsVec = this.pets;
                    MapActor entity = new MapActor();
                    entity.visible = true;
                    // Tokens from char 15 are name, sprite, id, hp, mp and a defeated flag ('1'
                    // means defeated). Chars 10, 11 and 12 give side, number of slots and slot.
                    AppState.toolkit.setTokens(cmd, 15, ",");
                    entity.names[0] = AppState.toolkit.nextToken();
                    entity.nameWidths[0] = AppState.font.stringWidth(entity.names[0]);
                    entity.spriteName = AppState.toolkit.nextToken();
                    entity.id = (short)Integer.parseInt(AppState.toolkit.nextToken());
                    entity.hp = Integer.parseInt(AppState.toolkit.nextToken());
                    entity.mp = Integer.parseInt(AppState.toolkit.nextToken());
                    entity.defeated = "1".equals(AppState.toolkit.nextToken());
                    entity.nameColors[0] = 0xFFFFFF;
                    // A leading ':' marks a back-row actor and is stripped from the name.
                    if (entity.names[0].startsWith(":")) {
                        entity.names[0] = entity.names[0].substring(1);
                        entity.backRow = true;
                    }
                    // Slots spread evenly down the screen: homeY = screenHeight/(total+1)*index.
                    // E.g. height 240, total 3, index 2 gives 60*2 = 120. A back-row actor sits 30
                    // lower and 20 px nearer the middle (homeX 62 on side 0, screenWidth-72 on
                    // side 1).
                    int personIndex = cmd.charAt(12) - '0';
                    int personTotal = cmd.charAt(11) - '0';
                    // Side 0 stands on the left with direction 6, side 1 on the right with
                    // direction 4.
                    if (cmd.charAt(10) == '0') {
                        entity.side = 0;
                        entity.direction = 6;
                        entity.homeX = 42;
                        entity.homeY = this.screenHeight / (personTotal + 1) * personIndex;
                        if (entity.backRow) {
                            entity.homeX = entity.homeX + 20;
                            entity.homeY = entity.homeY + this.screenHeight / (personTotal + 1) / 2;
                        }
                    } else {
                        entity.side = 1;
                        entity.direction = 4;
                        entity.homeX = this.screenWidth - 52;
                        entity.homeY = this.screenHeight / (personTotal + 1) * personIndex;
                        if (entity.backRow) {
                            entity.homeX = entity.homeX - 20;
                            entity.homeY = entity.homeY + this.screenHeight / (personTotal + 1) / 2;
                        }
                    }
                    // The actor starts at home; actions later move x and y and put them back at
                    // home-based values.
                    entity.x = entity.homeX;
                    entity.y = entity.homeY;
                    petsVec.addElement(entity);
                    skipIndex = true;
                } else if (cmd.startsWith("<r>skill")) {
                    // Lines shorter than 10 chars clear the skill; otherwise the text from char 9
                    // is kept.
                    if (cmd.length() < 10) {
                        this.skillText = null;
                    } else {
                        this.skillText = cmd.substring(9);
                    }
                    skipIndex = true;
                } else if (cmd.startsWith("<r>item")) {
                    // Lines shorter than 9 chars clear the item text; otherwise the text from char
                    // 8 is kept.
                    if (cmd.length() < 9) {
                        this.itemText = null;
                    } else {
                        this.itemText = cmd.substring(8);
                    }
                    skipIndex = true;
                } else if (cmd.startsWith("<r>ownpet")) {
                    // A single digit at char 9, so the count ranges from 0 to 9.
                    this.ownPetCount = cmd.charAt(9) - '0';
                    skipIndex = true;
                } else if (cmd.startsWith("<r>pets")) {
                    // Text starts at char 7, directly after "<r>pets".
                    if (cmd.length() < 8) {
                        this.petSkillText = null;
                    } else {
                        this.petSkillText = cmd.substring(7);
                    }
                    skipIndex = true;
                } else if (cmd.startsWith("<r>endfight")) {
                    // Marks the fight over but leaves this line in the vector.
                    this.fightStarted = false;
                    this.fightOver = true;
                }
            }
            if (skipIndex) {
                // Removes a handled line without advancing, so the line that slides into this slot
                // is checked next.
                if (commandLines.size() > targetIndex) {
                    commandLines.removeElementAt(targetIndex);
                }
            } else {
                targetIndex++;
            }
        }
        return 0;
    }

    // Draws the battle scene and plays the queued actions whose time has come
    public final void paint(Graphics g) {
        // End-of-round countdown. It is frozen while auto-fight is on and resumes once auto-fight
        // is off.
        if (this.delayTicks > 0 && !AppState.autoFight) {
            this.delayTicks--;
            if (this.delayTicks == 0) {
                this.menuIndex = 0;
                this.roundTimer = 25;
                this.showHpBars = true;
                this.delayTicks = -1;
            }
        }
        // Drawing is clipped to the capped battle area.
        g.setClip(0, 0, this.screenWidth, this.screenHeight);
        g.drawImage(this.background, 0, 0, 20);
        Vector petPool = this.pets;
        Graphics screenGraphics = g;
        // Actors draw in list order, so later ones overlap earlier ones; each is drawn 4 px below
        // its logical y.
        for (int i = 0; i < petPool.size(); ++i) {
            MapActor entity = (MapActor)petPool.elementAt(i);
            int drawX = entity.x;
            int drawY = entity.y + 4;
            if (entity.visible) {
                AnimatedTile sprite = null;
                if (entity.spriteName != null) {
                    sprite = MapActor.getResource(entity.spriteName);
                }
                // An actor without a loaded sprite ends the loop, so actors after it are not drawn
                // this frame.
                if (sprite == null) {
                    break;
                }
                sprite.drawForState(screenGraphics, entity, drawX, drawY, AppState.tick);
                if (entity.defeated) {
                    AppState.drawClock(screenGraphics, drawX, drawY - 16, 4);
                }
                int barLeft;
                // Bars sit right of side-0 actors and left of side-1 actors. Side-1 bars are 6 px
                // lower, and barTop is restored afterwards so the selection marker uses the same
                // base.
                if (entity.side == 0) {
                    barLeft = drawX + (entity.width - 8);
                } else {
                    barLeft = drawX - (entity.width / 2 + 12);
                }
                int barTop = drawY - entity.height / 2;
                if (this.showHpBars) {
                    if (entity.side != 0) {
                        barTop += 6;
                    }
                    // Each bar is 20x4: a white box, HP in red on the top 2 rows and MP in blue on
                    // the bottom 2. Width is (value+4)/5, so 100 fills 20 px and 1 gives 1 px; the
                    // clip keeps larger values inside the box.
                    screenGraphics.setClip(barLeft, barTop, 20, 4);
                    screenGraphics.setColor(0xFFFFFF);
                    screenGraphics.fillRect(barLeft, barTop, 20, 4);
                    screenGraphics.setColor(0xFF0000);
                    if (entity.side == 0) {
                        screenGraphics.fillRect(barLeft, barTop, (entity.hp + 4) / 5, 2);
                    } else {
                        // Side-1 bars grow from the right edge: hp 50 gives width 10 starting at
                        // barLeft+10.
                        screenGraphics.fillRect(barLeft + (20 - (entity.hp + 4) / 5), barTop, (entity.hp + 4) / 5, 2);
                    }
                    screenGraphics.setColor(255);
                    if (entity.side == 0) {
                        screenGraphics.fillRect(barLeft, barTop + 2, (entity.mp + 4) / 5, 2);
                    } else {
                        screenGraphics.fillRect(barLeft + (20 - (entity.mp + 4) / 5), barTop + 2, (entity.mp + 4) / 5, 2);
                    }
                    if (entity.side != 0) {
                        barTop -= 6;
                    }
                }
                if (entity.selected) {
                    // The selected actor gets a marker 2 px above the bar line.
                    barTop -= 2;
                    if (entity.side == 0) {
                        AppState.drawClock(screenGraphics, barLeft + 10, barTop, 5);
                    } else {
                        AppState.drawClock(screenGraphics, barLeft, barTop, 6);
                    }
                }
                // Names show when AppState.showNames is positive or for the selected actor. Each
                // is centred on the actor, pulled left to stay 5 px inside the canvas, and drawn
                // black at +1,+1 before white.
                if (AppState.showNames > 0 || entity.selected) {
                    int nameX = entity.x + entity.width / 2 - entity.nameWidths[0] / 2;
                    if (nameX + entity.nameWidths[0] > AppState.canvasWidth - 5) {
                        nameX = AppState.canvasWidth - entity.nameWidths[0] - 5;
                    }
                    int nameY = entity.y - entity.height - AppState.fontHeight;
                    AppState.drawText(screenGraphics, nameX + 1, nameY + 1, entity.names[0], 0);
                    AppState.drawText(screenGraphics, nameX, nameY, entity.names[0], 0xFFFFFF);
                }
            }
        }
        // One flag per queued action: 0 keep, 1 remove, 2 clear the queue. Actions after the first
        // not-yet-due one keep 0.
        byte[] doneFlags = new byte[this.pendingActions.size()];
        for (int idx = 0; idx < doneFlags.length; ++idx) {
            BattleAction act = (BattleAction)this.pendingActions.elementAt(idx);
            if (act.startTick <= AppState.tick) {
                // 0 = keep, 1 = finished, 2 = round over
                byte physBlocking = 0;
                // The effect player is built from two bundled resources on first use.
                if (this.animator == null) {
                    byte[] metaData = AppState.loadResource("/c/a.a2");
                    this.animator = new SpriteFont(metaData);
                    byte[] imgData = AppState.loadResource("/c/9.chj");
                    this.animator.sprite = new AnimatedTile(imgData, "/c/9.ch");
                }
                if (AppState.tick >= act.startTick) {
                    // Ticks since the action started; each type stages its animation on it.
                    int triggered = AppState.tick - act.startTick;
                    // Type 0 shifts the actor 6 px away from the centre each frame and adds its
                    // bubbles once. From 2 ticks on, it places the actor at homeX±16 and ends.
                    if (act.type == '0') {
                        MapActor actor = this.findPetById(act.actorId);
                        if (actor.side == 0) actor.x = actor.x - 6;
                        else actor.x = actor.x + 6;
                        if (act.speechText != null) this.addSpeechBubble(actor, act);
                        if (act.shoutText != null) this.addShoutBubble(actor, act);
                        if (act.text != null) this.addTextPopup(actor, act);
                        if (triggered >= 2) {
                            // (-2*side+1)<<4 is +16 for side 0 and -16 for side 1, the same offset
                            // <r>step uses.
                            actor.x = actor.homeX + (-2 * actor.side + 1 << 4);
                            actor.y = actor.homeY;
                            physBlocking = 1;
                        }
                    } else if (act.type == '1') {
                        MapActor actor = this.findPetById(act.actorId);
                        MapActor target = this.findPetById(act.targetId);
                        // Type 1 covers a quarter of the remaining gap each frame for 4 ticks;
                        // e.g. x 42 toward target x 268 moves 56 px. It then stands 4 px on its
                        // own side of the target and returns home after tick 4.
                        if (triggered < 4) {
                            actor.x = actor.x + (target.x - actor.x) / 4;
                            actor.y = actor.y + (target.y - actor.y) / 4;
                        } else {
                            if (actor.side == 0) actor.x = target.x - 4;
                            else actor.x = target.x + 4;
                            actor.y = target.y;
                        }
                        if (act.text != null) this.addTextBanner(actor, act);
                        if (triggered > 4) {
                            actor.x = actor.homeX + (-2 * actor.side + 1 << 4);
                            actor.y = actor.homeY;
                            physBlocking = 1;
                        }
                    } else if (act.type == '2') {
                        // Type 2 plays an effect on the actor itself. Speech waits until tick 3,
                        // and the action ends when drawGlyph returns a positive value.
                        MapActor actor = this.findPetById(act.actorId);
                        if (act.text != null) this.addTextPopup(actor, act);
                        if (triggered > 2 && act.speechText != null) this.addSpeechBubble(actor, act);
                        if (act.shoutText != null) this.addShoutBubble(actor, act);
                        if (this.animator.drawGlyph(screenGraphics, act.effect, actor.side, actor.x, actor.y, actor.x, actor.y, act.startTick, AppState.tick) > 0) physBlocking = 1;
                    } else if (act.type == '3') {
                        int srcX;
                        int srcY;
                        int dstX;
                        int dstY;
                        MapActor actor = this.findPetById(act.actorId);
                        srcX = actor.x;
                        srcY = actor.y;
                        // Type 3 with target -1 sends the effect to the actor's own edge and with
                        // 0 to the opposite edge, both starting and ending at mid-height. Any
                        // other id aims at that actor.
                        if (act.targetId == -1) {
                            if (actor.side == 0) dstX = 32;
                            else dstX = this.screenWidth - 32;
                            dstY = srcY = this.screenHeight / 2;
                        } else if (act.targetId == 0) {
                            if (actor.side == 0) dstX = this.screenWidth - 32;
                            else dstX = 32;
                            dstY = srcY = this.screenHeight / 2;
                        } else {
                            MapActor target = this.findPetById(act.targetId);
                            dstX = target.x;
                            dstY = target.y;
                        }
                        if (act.text != null) this.addTextBanner(actor, act);
                        if (this.animator.drawGlyph(screenGraphics, act.effect, actor.side, srcX, srcY, dstX, dstY, act.startTick, AppState.tick) > 0) physBlocking = 1;
                    } else if (act.type == '4') {
                        // Types 4 and 5 set or clear the defeated flag and finish in the same
                        // frame.
                        MapActor actor = this.findPetById(act.actorId);
                        actor.defeated = true;
                        physBlocking = 1;
                    } else if (act.type == '5') {
                        MapActor actor = this.findPetById(act.actorId);
                        actor.defeated = false;
                        physBlocking = 1;
                    } else if (act.type == '9') {
                        // Type 9 ends the round. It sends all actors home, schedules the menu 6
                        // ticks away unless the fight is over, sends "eft" plus the auto-skill
                        // command when enabled, and flags 2 to clear the queue.
                        for (int i = 0; i < this.pets.size(); ++i) {
                            MapActor actor = (MapActor)this.pets.elementAt(i);
                            actor.x = actor.homeX;
                            actor.y = actor.homeY;
                        }
                        if (!this.fightOver) {
                            this.delayTicks = 6;
                            this.showHpBars = true;
                        }
                        AppState.sendCommand("eft");
                        if (this.fightStarted && (AutoSkill.skilluse || AutoSkill.petuse)) {
                            AppState.sendCommand(AutoSkill.buildSkillCommand());
                        }
                        physBlocking = 2;
                    }
                }
                doneFlags[idx] = physBlocking;
            } else {
                // Actions play in order: a later action can't start before an earlier one is due.
                break;
            }
        }
        // Runs backwards so removals don't shift indexes still to visit. Flag 2 clears everything,
        // including actions not yet due, and stops.
        for (int idx = doneFlags.length - 1; idx >= 0; --idx) {
            if (doneFlags[idx] != 0) {
                if (doneFlags[idx] == 2) {
                    this.pendingActions.removeAllElements();
                    break;
                }
                this.pendingActions.removeElementAt(idx);
            }
        }
        // Backwards for the same reason: finished overlays are removed during the walk.
        for (int idx = this.bubbles.size() - 1; idx >= 0; --idx) {
            ScrollingText actEntity = (ScrollingText)this.bubbles.elementAt(idx);
            if (actEntity.animate(g, AppState.tick)) {
                this.bubbles.removeElementAt(idx);
            }
        }
        if (this.roundTimer >= 0) {
            // The timer is drawn centred near the bottom with a four-frame animation; when it runs
            // out, any target selection is dropped.
            AppState.drawClock(g, this.screenWidth / 2 - 17, this.screenHeight - 16, AppState.tick % 4);
            AppState.drawNumber(g, this.screenWidth / 2, this.screenHeight - 13, String.valueOf(this.roundTimer), 0);
            if (AppState.tick % 7 == 0) this.roundTimer--;
            if (this.roundTimer < 0) this.resetSelection();
        }
        if (0 <= this.menuIndex && this.menuIndex < 4 && !AppState.autoFight) {
            AppState.toolkit.drawMenuPanel(g, this.screenWidth / 2 - 40, this.screenHeight / 2 - 64);
            // The pointer moves 23 px per entry, e.g. height 240 and entry 2 gives y 84+46 = 130.
            AppState.drawSmallIcon(g, this.screenWidth / 2 - 30, this.screenHeight / 2 - 36 + 23 * this.menuIndex, 1);
            AppState.drawCommandBar(g, "\u786e\u5b9a", null, false);
            if (this.targetMode) {
                AppState.drawText(g, 0, 0, "\u9009\u62e9\u5ba0\u7269\u7684\u52a8\u4f5c", 0xFFFFFF);
            }
        }
        // During target selection, the command bar shows two labels for confirm and back.
        if (-1 < this.selectedPetId) {
            AppState.drawCommandBar(g, "\u786e\u5b9a", "\u8fd4\u56de", false);
        }
    }

    // toggle target mode for choosing a pet for action
    private void toggleTargetMode() {
        // First call after the player's action enters pet mode when a pet exists, otherwise it
        // ends input with battleState 1; a call in pet mode leaves pet mode.
        if (this.targetMode) {
            this.targetMode = false;
        } else if (this.ownPetCount > 0) {
            this.targetMode = true;
            this.actionPrefix = null;
            this.menuIndex = 0;
        } else {
            AppState.battleState = 1;
        }
    }

    // cycle select pet from pets on battlefield
    private MapActor selectPet(int type, boolean forward) {
        // Clears every selected flag, then searches from targetIndex in the given direction,
        // wrapping once. E.g. with 4 actors and targetIndex 2, forward checks 3, 0, 1, 2 and
        // backward checks 1, 0, 3, 2. The first match is marked, stored and returned; otherwise
        // null.
        int total = this.pets.size();
        int m;
        for (m = 0; m < total; ++m) {
            ((MapActor)this.pets.elementAt(m)).selected = false;
        }
        MapActor pet = null;
        if (forward) {
            for (m = this.targetIndex + 1; m < total; ++m) {
                pet = (MapActor)this.pets.elementAt(m);
                if (this.matchesSelector(type, pet)) {
                    this.targetIndex = (byte)m;
                    pet.selected = true;
                    return pet;
                }
            }
            for (m = 0; m <= this.targetIndex; ++m) {
                pet = (MapActor)this.pets.elementAt(m);
                if (this.matchesSelector(type, pet)) {
                    this.targetIndex = (byte)m;
                    pet.selected = true;
                    return pet;
                }
            }
        } else {
            for (m = this.targetIndex - 1; m >= 0; --m) {
                pet = (MapActor)this.pets.elementAt(m);
                if (this.matchesSelector(type, pet)) {
                    this.targetIndex = (byte)m;
                    pet.selected = true;
                    return pet;
                }
            }
            for (m = total - 1; m >= this.targetIndex; --m) {
                pet = (MapActor)this.pets.elementAt(m);
                if (this.matchesSelector(type, pet)) {
                    this.targetIndex = (byte)m;
                    pet.selected = true;
                    return pet;
                }
            }
        }
        return null;
    }

    // filter pets by selector type (0 = side 0 not defeated, 1 = side 1 not defeated,
    // 5 = id equals targetType, 6 = side 0 defeated)
    private boolean matchesSelector(int type, MapActor pet) {
        // Any other type, including 2 and 3, matches nothing.
        if (type == 0) {
            if (pet.side == 0 && !pet.defeated) return true;
        } else if (type == 1) {
            if (pet.side == 1 && !pet.defeated) return true;
        } else if (type == 5) {
            if (pet.id == this.targetType) return true;
        } else if (type == 6) {
            if (pet.side == 0 && pet.defeated) return true;
        }
        return false;
    }

    // speech bubble
    private void addSpeechBubble(MapActor anchor, BattleAction action) {
        // Placed 8 px left of and above the actor's head, drifting 4 px up. Clearing speechText
        // afterwards means paint adds it once, though it runs every frame.
        ScrollingText bubble = new ScrollingText();
        bubble.hasLabel = true;
        bubble.labelStyle = 2;
        bubble.label = action.speechText;
        bubble.speed = 4;
        bubble.x = anchor.x - 8;
        bubble.y = anchor.y - anchor.height - 8;
        bubble.targetY = bubble.y - 4;
        bubble.targetX = bubble.x;
        bubble.motion = 2;
        this.bubbles.addElement(bubble);
        action.speechText = null;
    }

    // shout bubble
    private void addShoutBubble(MapActor anchor, BattleAction action) {
        // Same placement and one-shot clearing as the speech bubble, with label style 1 instead of
        // 2.
        ScrollingText bubble = new ScrollingText();
        bubble.hasLabel = true;
        bubble.labelStyle = 1;
        bubble.label = action.shoutText;
        bubble.speed = 4;
        bubble.x = anchor.x - 8;
        bubble.y = anchor.y - anchor.height - 8;
        bubble.targetY = bubble.y - 4;
        bubble.targetX = bubble.x;
        bubble.motion = 2;
        this.bubbles.addElement(bubble);
        action.shoutText = null;
    }

    // text popup
    private void addTextPopup(MapActor anchor, BattleAction action) {
        ScrollingText bubble = new ScrollingText();
        bubble.text = action.text;
        // measure() runs first so width is known. The popup is pinned at x 0 for side 0 or
        // right-aligned to the canvas for side 1, 12 px above the head.
        bubble.measure();
        if (anchor.side == 0) {
            bubble.x = 0;
        } else {
            bubble.x = AppState.canvasWidth - bubble.width;
        }
        bubble.y = anchor.y - anchor.height - 12;
        bubble.speed = 4;
        this.bubbles.addElement(bubble);
        action.text = null;
    }

    // text banner sweep
    private void addTextBanner(MapActor anchor, BattleAction action) {
        ScrollingText bubble = new ScrollingText();
        bubble.text = action.text;
        bubble.measure();
        if (anchor.side == 0) {
            // Slides from one third of the width toward two thirds, or the reverse for side 1;
            // e.g. width 320 moves side 0 from 106 to 212.
            bubble.x = this.screenWidth / 3;
            bubble.targetX = this.screenWidth / 3 << 1;
        } else {
            bubble.x = this.screenWidth / 3 << 1;
            bubble.targetX = this.screenWidth / 3;
        }
        bubble.motion = 3;
        bubble.speed = 4;
        this.bubbles.addElement(bubble);
        action.text = null;
    }

    // find MapActor by its id; returns the last actor when none matches
    private MapActor findPetById(int id) {
        // Scans in list order. With no match, entity is left at the last actor; with an empty list
        // it stays null.
        MapActor entity = null;
        int max = this.pets.size();
        for (int i = 0; i < max; ++i) {
            entity = (MapActor)this.pets.elementAt(i);
            if (id == entity.id) break;
        }
        return entity;
    }

    // clear selection state
    private void resetSelection() {
        // targetIndex is kept, so the next search starts from the old position.
        this.selectedPetId = -1;
        int max = this.pets.size();
        for (int i = 0; i < max; ++i) {
            ((MapActor)this.pets.elementAt(i)).selected = false;
        }
    }

    /**
     * Repeats the static initialiser's CalraRel call when invoked.
     */
    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("ct");
    }

    public static void staticSuperCleaningRoutine() {}
}
