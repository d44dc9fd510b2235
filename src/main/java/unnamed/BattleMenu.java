/*
 * Runs a turn-based battle screen. pickFrom takes tagged "<r>..." strings from a message vector
 * and turns them into battle state: it builds the actors in pets, queues timed BattleAction2
 * entries, stores command texts and opens or closes the command menu. paint draws the background
 * and the actors with their bars, plays every queued action that is due, and steps the
 * FloatingText effects those actions spawn. It then draws the countdown clock and the four-row
 * menu. symbolAt handles keys: it moves cursor through the menu, lets the player pick a target
 * through selectPet, and sends commands with GameCanvas3.dispatchMessage. These three share
 * cursor, menuType, selectedIndex, actionText and subMenuOpen, and read the static GameCanvas3
 * fields progressState and paused.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import calrarel.CalraRel;

public class BattleMenu implements SymbolRenderer {
    /**
     * Timed actions in arrival order. paint stops at the first entry whose startFrame is still in
     * the future, so an entry behind it waits even if it is already due.
     */
    private Vector pendingActions;
    /**
     * Floating texts and bubbles spawned by actions; paint removes each one once its drawAndStep
     * returns true.
     */
    private Vector effects;
    /**
     * Target filter passed to matchesTarget while the player picks a target; -1 means no target
     * selection is active.
     */
    private byte menuType;
    /**
     * When true, paint draws the red and blue bars under each actor.
     */
    private boolean animating;
    /**
     * Index into pets of the marked target. It is a byte, so it can hold indexes only up to 127.
     */
    private byte selectedIndex;
    /**
     * Number drawn beside the clock. paint lowers it every 7th frame, and any negative value hides
     * it.
     */
    private int countdown;
    public Image background;
    /**
     * Highlighted menu row from 0 to 3; -1 hides the menu.
     */
    private byte cursor;
    /**
     * Command prefix that gets the chosen target's npcId appended, e.g. "attack " and id 7 give
     * "attack 7".
     */
    private String actionText;
    /**
     * Drawing area, limited to at most 320 by 240 in the constructor.
     */
    private int screenWidth;
    private int screenHeight;
    /**
     * Id that filter 5 in matchesTarget compares with npcId.
     */
    public int petType;
    /**
     * Every actor on both sides. pickFrame is 0 for the left side and 1 for the right side.
     */
    private Vector pets;
    /**
     * Frames left before the menu reopens after a round ends; it is set to -1 once used up.
     */
    private byte pendingDelay;
    /**
     * Texts shown through showText when the menu's skill row, item row or pet skill row is chosen;
     * null means there is nothing to show.
     */
    private String skillCommand;
    private String petSkillCommand;
    private String itemCommand;
    private SpriteAtlas animations;
    /**
     * Single digit from "<r>ownpet". A value above 0 makes closeMenu open a second menu turn for
     * the pet.
     */
    private int ownPetCount;
    /**
     * True while the menu is serving the pet's turn instead of the player's.
     */
    private boolean subMenuOpen;
    /**
     * Set by "<r>endfight". It stops a round end from scheduling the menu again.
     */
    private boolean fightEnded;
    /**
     * True between "<r>fight" and "<r>endfight". At a round end it decides whether the skill
     * commands are sent again.
     */
    private boolean inFight;

    static {
        CalraRel.classLoaded("fj");
    }

    /**
     * Called at each closing point of a menu turn, it has three outcomes. If the pet's turn is
     * open, it only ends that turn. If a pet exists, the first call opens the pet's turn at row 0.
     * Otherwise it sets progressState to 1. Because the pet-turn branch leaves progressState
     * alone, callers that close a pet turn set it themselves before calling.
     */
    private void closeMenu() {
        if (this.subMenuOpen) {
            this.subMenuOpen = false;
            return;
        }

        // the player's turn is done; give the pet its own menu turn
        if (this.ownPetCount > 0) {
            this.subMenuOpen = true;
            this.actionText = null;
            this.cursor = 0;
            return;
        }

        GameCanvas3.progressState = 1;
    }

    // Cycles from the current selection to the next (or previous) actor matching the target filter.
    private MapActor2 selectPet(int direction, boolean forward) {
        int total = this.pets.size();
        int i;
        for (i = 0; i < total; i++) {
            MapActor2 mapActor2 = (MapActor2) this.pets.elementAt(i);
            mapActor2.visible = false;
        }
        MapActor2 marked;
        if (forward) {
            for (i = this.selectedIndex + 1; i < total; i++) {
                marked = (MapActor2) this.pets.elementAt(i);
                if (this.matchesTarget(direction, marked)) {
                    this.selectedIndex = (byte) i;
                    marked.visible = true;
                    return marked;
                }
            }

            for (i = 0; i <= this.selectedIndex; i++) {
                marked = (MapActor2) this.pets.elementAt(i);
                if (this.matchesTarget(direction, marked)) {
                    this.selectedIndex = (byte) i;
                    marked.visible = true;
                    return marked;
                }
            }
        } else {
            for (i = this.selectedIndex - 1; i >= 0; i--) {
                marked = (MapActor2) this.pets.elementAt(i);
                if (this.matchesTarget(direction, marked)) {
                    this.selectedIndex = (byte) i;
                    marked.visible = true;
                    return marked;
                }
            }

            for (i = total - 1; i >= this.selectedIndex; i--) {
                marked = (MapActor2) this.pets.elementAt(i);
                if (this.matchesTarget(direction, marked)) {
                    this.selectedIndex = (byte) i;
                    marked.visible = true;
                    return marked;
                }
            }
        }

        return null;
    }

    /**
     * Maps each filter code to a test: 0 takes unlocked actors on side 0, 1 takes unlocked actors
     * on side 1, 5 takes the actor whose npcId equals petType, and 6 takes locked actors on side
     * 0. Every other code matches nothing.
     */
    private boolean matchesTarget(int direction, MapActor2 actor2) {
        if (direction == 0) {
            if (actor2.pickFrame == 0 && !actor2.locked) {
                return true;
            }
        } else if (direction == 1) {
            if (actor2.pickFrame == 1 && !actor2.locked) {
                return true;
            }
        } else if (direction == 5) {
            if (actor2.npcId == this.petType) {
                return true;
            }
        } else if (direction == 6 && actor2.pickFrame == 0 && actor2.locked) {
            return true;
        }

        return false;
    }

    /**
     * Queues an image bubble 8 px left of and above the actor's head that rises 4 px at speed 2.
     * It clears speech because the action stays queued across frames and would otherwise spawn the
     * bubble again on every frame.
     */
    private void addSpeechBubble(MapActor2 actor2, BattleAction2 touchEvent) {
        FloatingText floatingText = new FloatingText();
        floatingText.useImage = true;
        floatingText.imageIndex = 2;
        floatingText.imageText = touchEvent.speech;
        floatingText.framesLeft = 4;
        floatingText.posX = actor2.savedX - 8;
        floatingText.posY = actor2.savedY - actor2.speed - 8;
        floatingText.targetY = floatingText.posY - 4;
        floatingText.targetX = floatingText.posX;
        floatingText.speed = 2;
        this.effects.addElement(floatingText);
        touchEvent.speech = null;
    }

    /**
     * Same placement and motion as the speech bubble but with image 1. It clears shout so the
     * bubble is spawned only once.
     */
    private void addShoutBubble(MapActor2 actor2, BattleAction2 touchEvent) {
        FloatingText floatingText = new FloatingText();
        floatingText.useImage = true;
        floatingText.imageIndex = 1;
        floatingText.imageText = touchEvent.shout;
        floatingText.framesLeft = 4;
        floatingText.posX = actor2.savedX - 8;
        floatingText.posY = actor2.savedY - actor2.speed - 8;
        floatingText.targetY = floatingText.posY - 4;
        floatingText.targetX = floatingText.posX;
        floatingText.speed = 2;
        this.effects.addElement(floatingText);
        touchEvent.shout = null;
    }

    /**
     * Pins the text to the screen edge on the actor's side: x 0 for side 0, right-aligned to the
     * full screen width for side 1. It clears text so the label is spawned only once.
     */
    private void addEffectIcon(MapActor2 actor2, BattleAction2 touchEvent) {
        FloatingText floatingText = new FloatingText();
        floatingText.text = touchEvent.text;
        floatingText.measureWidth();
        if (actor2.pickFrame == 0) {
            floatingText.posX = 0;
        } else {
            floatingText.posX = GameCanvas3.screenWidth - floatingText.textWidth;
        }

        floatingText.posY = actor2.savedY - actor2.speed - 12;
        floatingText.framesLeft = 4;
        this.effects.addElement(floatingText);
        touchEvent.text = null;
    }

    /**
     * Makes the text glide across the middle third toward the other side. With screenWidth 240, a
     * side-0 actor's text moves from x 80 to x 160, and a side-1 actor's text moves the opposite
     * way. text is cleared so the glide starts only once.
     */
    private void addSplitIcon(MapActor2 actor2, BattleAction2 touchEvent) {
        FloatingText floatingText = new FloatingText();
        floatingText.text = touchEvent.text;
        floatingText.measureWidth();
        if (actor2.pickFrame == 0) {
            floatingText.posX = this.screenWidth / 3;
            floatingText.targetX = this.screenWidth / 3 << 1;
        } else {
            floatingText.posX = this.screenWidth / 3 << 1;
            floatingText.targetX = this.screenWidth / 3;
        }

        floatingText.speed = 3;
        floatingText.framesLeft = 4;
        this.effects.addElement(floatingText);
        touchEvent.text = null;
    }

    // Returns the actor with the given id, or the last actor if none matches.
    private MapActor2 findPetById(int id) {
        // With no match the loop ends holding the last element, so the method returns null only
        // when pets is empty.
        MapActor2 mapActor2 = null;
        int total = this.pets.size();

        for (int i = 0; i < total; i++) {
            mapActor2 = (MapActor2) this.pets.elementAt(i);
            if (id == mapActor2.npcId) {
                break;
            }
        }

        return mapActor2;
    }

    /**
     * Ends target picking and hides all markers; selectedIndex and actionText keep their values.
     */
    private void clearSelection() {
        this.menuType = -1;
        int total = this.pets.size();

        for (int i = 0; i < total; i++) {
            MapActor2 mapActor2 = (MapActor2) this.pets.elementAt(i);
            mapActor2.visible = false;
        }

    }

    /**
     * Key handler that always returns -1000, the same value it passes straight through. digit is
     * the key code minus '0'. Keys 1, 3, 7 and 9 therefore work as shortcuts in any menu state,
     * before the menu and target-picking branches are tried.
     */
    public final int symbolAt(int i) {
        if (i == -1000) {
            return -1000;
        } else {
            int digit = i - 48;
            int gameAction = GameCanvas3.toGameAction(i);
            boolean paused = GameCanvas3.paused;
            if (digit == 1) {
                GameCanvas3.dispatchMessage(new StringBuffer().append("\u001cf").append(String.valueOf(digit)).toString());
            } else if (digit == 7) {
                // indexOf(44) finds the first comma, and the message carries everything after it.
                // With no comma, indexOf gives -1 and the whole string is sent.
                int n = GameCanvas3.world.parts[0].indexOf(44);
                GameCanvas3.dispatchMessage(new StringBuffer().append("\u001c").append(GameCanvas3.world.parts[0].substring(n + 1)).toString());
            } else if (digit == 3) {
                GameCanvas3.dispatchMessage("f3");
            } else if (digit == 9) {
                GameCanvas3.dispatchMessage("f9");
                // paused also serves as the auto-battle flag: "<r>auto1" sets it, and the menu and
                // target keys are ignored while it is true. When this toggle turns it off, the
                // menu is hidden.
                GameCanvas3.paused = !GameCanvas3.paused;
                GameCanvas3.world.note(new StringBuffer().append("<msg>\u6b63\u5728").append(GameCanvas3.paused ? "\u6253\u5f00" : "\u5173\u95ed").append("\u81ea\u52a8\u6218\u6597\uff0c\u8bf7\u7b49\u5f85").toString());
                if (!GameCanvas3.paused) {
                    this.cursor = -1;
                    this.animating = false;
                }
            } else if (this.cursor >= 0 && !paused) {
                if (gameAction == 1) {
                    --this.cursor;
                    if (this.cursor < 0) {
                        this.cursor = 3;
                    }
                } else if (gameAction == 6) {
                    ++this.cursor;
                    if (this.cursor > 3) {
                        this.cursor = 0;
                    }
                } else if (gameAction == 8 || i == -6) {
                    // During the pet's turn, row 0 starts target picking with prefix "peta " and
                    // filter 1. Rows 1 and 2 only print a note or the pet's skill text. Row 3
                    // sends "pete" and ends the turn. progressState is set before closeMenu
                    // because closeMenu only clears subMenuOpen here.
                    if (this.subMenuOpen) {
                        if (this.cursor == 0) {
                            this.menuType = 1;
                            this.animating = true;
                            this.selectedIndex = 0;
                            this.actionText = "peta ";
                            this.selectPet(this.menuType, true);
                        } else if (this.cursor == 1) {
                            GameCanvas3.world.note("<pmg(g:z)>\u5ba0\u7269\u8bd5\u56fe\u4f7f\u7528\u4f60\u7684\u9053\u5177\uff0c\u4f46\u662f\u6ca1\u6cd5\u6253\u5f00\u884c\u56ca");
                        } else if (this.cursor == 2) {
                            if (this.petSkillCommand == null) {
                                GameCanvas3.world.note("<pmg(g:z)>\u4f60\u7684\u5ba0\u7269\u8fd8\u6ca1\u6709\u5b66\u4f1a\u4efb\u4f55\u6280\u80fd\u3002");
                            } else {
                                GameCanvas3.world.showText(this.petSkillCommand, true);
                            }
                        } else {
                            GameCanvas3.dispatchMessage("pete");
                            GameCanvas3.progressState = 1;
                            this.closeMenu();
                        }

                        this.cursor = -1;
                    } else if (this.cursor == 0) {
                        // The attack row starts target picking among unlocked side-1 actors,
                        // starting the search from index 0.
                        this.menuType = 1;
                        this.animating = true;
                        this.selectedIndex = 0;
                        this.actionText = "attack ";
                        this.selectPet(this.menuType, true);
                        this.cursor = -1;
                    } else if (this.cursor == 1) {
                        if (this.itemCommand == null) {
                            GameCanvas3.world.note("<pmg(g:z)>\u4f60\u67e5\u770b\u4e86\u884c\u56ca\uff0c\u5374\u53d1\u73b0\u91cc\u9762\u6ca1\u6709\u4ec0\u4e48\u597d\u7528\u7684\u4e1c\u897f\u3002");
                        } else {
                            GameCanvas3.world.showText(this.itemCommand, true);
                        }

                        this.cursor = -1;
                    } else if (this.cursor == 2) {
                        if (this.skillCommand == null) {
                            GameCanvas3.world.note("<pmg(g:z)>\u4f60\u8fd8\u6ca1\u6709\u5b66\u4f1a\u4efb\u4f55\u6280\u80fd\u3002");
                        } else {
                            GameCanvas3.world.showText(this.skillCommand, true);
                        }

                        this.cursor = -1;
                    } else {
                        // The escape row sets progressState only when there is no pet, because
                        // with a pet closeMenu opens the pet's turn instead.
                        GameCanvas3.dispatchMessage("escape");
                        if (this.ownPetCount == 0) {
                            GameCanvas3.progressState = 1;
                        }

                        this.closeMenu();
                    }

                    // After every confirm, "<r>fmenu" is pushed onto the screen stack. The back
                    // key during target picking re-queues the stack's top entry, and pickFrom
                    // reopens the menu when it reads "<r>fmenu".
                    GameCanvas3.pushStack("<r>fmenu", 'a');
                }
            } else if (this.menuType >= 0 && !paused) {
                if (gameAction != 8 && i != -6) {
                    if (gameAction == 1) {
                        this.selectPet(this.menuType, false);
                    } else if (gameAction == 6) {
                        this.selectPet(this.menuType, true);
                    } else if (i == -7) {
                        this.animating = false;
                        this.clearSelection();
                        // Puts the screen stack's top entry back into GameCanvas3.messages, so
                        // pickFrom can handle it on its next pass.
                        GameCanvas3.messages.addElement(GameCanvas3.screenStack.peek());
                        this.actionText = "";
                    }
                } else {
                    // Confirming sends prefix plus id, e.g. "attack 7". Emptying the screen stack
                    // afterwards means the back key cannot re-queue the stored entry later.
                    MapActor2 mapActor2 = (MapActor2) this.pets.elementAt(this.selectedIndex);
                    GameCanvas3.dispatchMessage(new StringBuffer().append(this.actionText).append(mapActor2.npcId).toString());
                    if (this.subMenuOpen) {
                        GameCanvas3.progressState = 1;
                    }

                    this.clearSelection();
                    this.animating = false;
                    GameCanvas3.screenStack.removeAllElements();
                    this.closeMenu();
                }
            }

            return -1000;
        }
    }

    public BattleMenu() {
        this.pendingActions = new Vector();
        this.effects = new Vector();
        this.menuType = -1;
        // Example: a 360 by 640 screen gives a drawing area of 320 by 240.
        this.screenWidth = GameCanvas3.screenWidth > 320 ? 320 : GameCanvas3.screenWidth;
        this.screenHeight = GameCanvas3.screenHeight > 240 ? 240 : GameCanvas3.screenHeight;
        this.pets = new Vector();
        // Entering battle empties the world's queue and resets its pending count and stopped flag.
        GameCanvas3.world.queue.removeAllElements();
        GameCanvas3.world.pendingCount = 0;
        GameCanvas3.world.stopped = false;
    }

    // Consumes the battle messages it understands; returns -2 when the scene switches back to the map.
    public final byte pickFrom(Vector vector) {
        // A message left unhandled stays in place and idx moves on. A handled message is removed,
        // so the same idx then points at the next one. -2 returns at once and leaves its message
        // in the vector. "<r>endfight" sets its flags without marking itself handled, so it stays
        // in the vector, as do all array entries.
        int idx = 0;
        while (idx < vector.size()) {
            MapActor2 mapActor2;
            int stepCount;
            int handled = 0;
            Object message = vector.elementAt(idx);
            if (!message.getClass().isArray()) {
                String string = (String) message;
                // The character at index 6 is the action type, and comma-separated tokens start at
                // index 8. Example: "<r>act1,3,12,40,-25" gives type '1', startFrame equal to
                // frameCount plus 3, actor 12, target 40 and text "-25". Types 4 and 5 read only
                // an actor id, and types outside 0 to 5 read only the delay.
                if (string.startsWith("<r>act")) {
                    BattleAction2 battleAction2;
                    BattleAction2 touchEvent;
                    // Hides the menu and the countdown while actions play.
                    this.animating = false;
                    GameCanvas3.progressState = -1;
                    this.cursor = -1;
                    this.countdown = -1;
                    battleAction2 = touchEvent = new BattleAction2();
                    int baseFrame = GameCanvas3.frameCount;
                    battleAction2.type = string.charAt(6);
                    GameCanvas3.instance.setTokenizer(string, 8, ",");
                    touchEvent.startFrame = baseFrame + Integer.parseInt(GameCanvas3.instance.nextToken());
                    if (touchEvent.type == '0') {
                        touchEvent.actorId = Integer.parseInt(GameCanvas3.instance.nextToken());
                        touchEvent.speech = GameCanvas3.instance.nextToken();
                        touchEvent.shout = GameCanvas3.instance.nextToken();
                        touchEvent.text = GameCanvas3.instance.nextToken();
                    } else if (touchEvent.type == '1') {
                        touchEvent.actorId = Integer.parseInt(GameCanvas3.instance.nextToken());
                        touchEvent.targetId = Integer.parseInt(GameCanvas3.instance.nextToken());
                        touchEvent.text = GameCanvas3.instance.nextToken();
                    } else if (touchEvent.type == '2') {
                        touchEvent.actorId = Integer.parseInt(GameCanvas3.instance.nextToken());
                        touchEvent.animName = GameCanvas3.instance.nextToken();
                        touchEvent.speech = GameCanvas3.instance.nextToken();
                        touchEvent.shout = GameCanvas3.instance.nextToken();
                        touchEvent.text = GameCanvas3.instance.nextToken();
                    } else if (touchEvent.type == '3') {
                        touchEvent.actorId = Integer.parseInt(GameCanvas3.instance.nextToken());
                        touchEvent.targetId = Integer.parseInt(GameCanvas3.instance.nextToken());
                        touchEvent.animName = GameCanvas3.instance.nextToken();
                        touchEvent.text = GameCanvas3.instance.nextToken();
                    } else if (touchEvent.type == '4') {
                        touchEvent.actorId = Integer.parseInt(GameCanvas3.instance.nextToken());
                    } else if (touchEvent.type == '5') {
                        touchEvent.actorId = Integer.parseInt(GameCanvas3.instance.nextToken());
                    }

                    // Empty speech and shout tokens become null, so the bubble helpers are never
                    // called for them.
                    if ("".equals(touchEvent.speech)) {
                        touchEvent.speech = null;
                    }

                    if ("".equals(touchEvent.shout)) {
                        touchEvent.shout = null;
                    }

                    this.pendingActions.addElement(battleAction2);
                    // A pending target pick is dropped once the server starts playing actions.
                    if (this.menuType != -1) {
                        this.clearSelection();
                    }

                    handled = 1;
                } else if (string.equals("<r>fight")) {
                    this.inFight = true;
                    // When the auto skill or pet settings are on, the prebuilt commands go out
                    // right at the start of the round.
                    if (SkillSettingsForm3.useSkill || SkillSettingsForm3.usePet) {
                        GameCanvas3.dispatchMessage(SkillSettingsForm3.buildSkillCommands());
                    }

                    // A round starts with the countdown at 25 and, unless auto battle is on, the
                    // menu at row 0.
                    this.countdown = 25;
                    if (!GameCanvas3.paused) {
                        this.cursor = 0;
                        this.animating = true;
                    }

                    handled = 1;
                } else if (string.startsWith("<r>fmenu")) {
                    if (!GameCanvas3.paused) {
                        this.cursor = 0;
                        this.animating = true;
                    }

                    // Reopens the menu and empties the screen stack, so a stale fmenu entry cannot
                    // be re-queued.
                    GameCanvas3.screenStack.removeAllElements();
                    handled = 1;
                } else if (string.startsWith("<r>select")) {
                    // The digit at index 9 is the target filter and the text from index 11 onward
                    // is the command. Filters 2 and 3 need no target, so the command is sent at
                    // once and the turn closes.
                    this.menuType = (byte) (string.charAt(9) - 48);
                    if (this.menuType == 2 || this.menuType == 3) {
                        GameCanvas3.dispatchMessage(string.substring(11));
                        this.menuType = -1;
                        this.closeMenu();
                        handled = 1;
                    } else {
                        // Example: "<r>select0 heal" gives filter 0 and prefix "heal ", and marks
                        // the first unlocked side-0 actor. If nothing matches, the menu returns to
                        // row 0 and a note is queued.
                        this.actionText = new StringBuffer().append(string.substring(11)).append(" ").toString();
                        this.animating = true;
                        this.selectedIndex = 0;
                        mapActor2 = this.selectPet(this.menuType, true);
                        if (mapActor2 == null) {
                            this.cursor = 0;
                            this.actionText = null;
                            this.menuType = -1;
                            GameCanvas3.messages.addElement("<pmg>\u6ca1\u6709\u5408\u9002\u7684\u5bf9\u8c61");
                        }

                        handled = 1;
                    }
                } else if (string.startsWith("<r>step")) {
                    // Moves the actor 16 px off its home toward the centre. The shift is
                    // (pickFrame * -2 + 1) << 4, because + binds tighter than <<: side 0 gives +16
                    // and side 1 gives -16.
                    mapActor2 = this.findPetById(Integer.parseInt(string.substring(8)));
                    if (mapActor2 != null) {
                        mapActor2.savedX = mapActor2.tileX + (mapActor2.pickFrame * -2 + 1 << 4);
                    }

                    handled = 1;
                } else if (string.startsWith("<r>lm")) {
                    // Fields start at index 6: id, hitWidth, hitHeight. paint draws each bar
                    // (value + 4) / 5 px long inside a 20 px box, so 100 fills it, 50 gives 10 px
                    // and 0 gives 0 px.
                    GameCanvas3.instance.setTokenizer(string, 6, ",");
                    mapActor2 = this.findPetById(Integer.parseInt(GameCanvas3.instance.nextToken()));
                    if (mapActor2 != null) {
                        mapActor2.hitWidth = Integer.parseInt(GameCanvas3.instance.nextToken());
                        mapActor2.hitHeight = Integer.parseInt(GameCanvas3.instance.nextToken());
                    }

                    handled = 1;
                } else {
                    int pathIndex;
                    if (string.startsWith("<r>auto")) {
                        // Index 8 is the on/off digit. Turning auto on also hides the menu and
                        // drops any target pick.
                        if (string.charAt(8) == '1') {
                            GameCanvas3.paused = true;
                            GameCanvas3.world.announce("<msg>\u5f00\u59cb\u81ea\u52a8\u6218\u6597");
                            this.cursor = -1;
                            this.menuType = -1;
                        } else {
                            GameCanvas3.paused = false;
                            GameCanvas3.world.announce("<msg>\u81ea\u52a8\u6218\u6597\u5df2\u7ecf\u5173\u95ed");
                        }

                        handled = 1;
                    } else if (!string.startsWith("<r>walk") && !string.startsWith("<r>follow")) {
                        if (string.startsWith("<r>person")) {
                            Vector actors = this.pets;
                            mapActor2 = new MapActor2();
                            mapActor2.blocked = true;
                            // Fields start at index 15: name, glyph label, npcId, hitWidth,
                            // hitHeight and a locked flag that is true only for "1". A name
                            // starting with ':' loses the colon and sets dirty, which moves the
                            // actor 20 px toward the centre and half a row down.
                            GameCanvas3.instance.setTokenizer(string, 15, ",");
                            mapActor2.menuItems[0] = GameCanvas3.instance.nextToken();
                            mapActor2.itemWidths[0] = GameCanvas3.font.stringWidth(mapActor2.menuItems[0]);
                            mapActor2.label = GameCanvas3.instance.nextToken();
                            mapActor2.npcId = (short) Integer.parseInt(GameCanvas3.instance.nextToken());
                            mapActor2.hitWidth = Integer.parseInt(GameCanvas3.instance.nextToken());
                            mapActor2.hitHeight = Integer.parseInt(GameCanvas3.instance.nextToken());
                            mapActor2.locked = "1".equals(GameCanvas3.instance.nextToken());
                            mapActor2.itemColors[0] = 16777215;
                            if (mapActor2.menuItems[0].startsWith(":")) {
                                mapActor2.menuItems[0] = mapActor2.menuItems[0].substring(1);
                                mapActor2.dirty = true;
                            }

                            // characters 10..12: side, row count and row of the actor
                            stepCount = string.charAt(12) - 48;
                            pathIndex = string.charAt(11) - 48;
                            if (string.charAt(10) == '0') {
                                mapActor2.pickFrame = 0;
                                mapActor2.animFrame = 6;
                                mapActor2.tileX = 42;
                                // Example: screenHeight 240 with '3' at index 11 and '2' at index
                                // 12 gives y = 240 / 4 * 2 = 120. A dirty actor adds 240 / 4 / 2 =
                                // 30 and ends at 150. Side 0 starts at x 42, or 62 when dirty;
                                // side 1 starts at screenWidth - 52, which is 268 for width 320.
                                mapActor2.tileY = this.screenHeight / (pathIndex + 1) * stepCount;
                                if (mapActor2.dirty) {
                                    mapActor2.tileX += 20;
                                    mapActor2.tileY += this.screenHeight / (pathIndex + 1) / 2;
                                }
                            } else {
                                mapActor2.pickFrame = 1;
                                mapActor2.animFrame = 4;
                                mapActor2.tileX = this.screenWidth - 52;
                                mapActor2.tileY = this.screenHeight / (pathIndex + 1) * stepCount;
                                if (mapActor2.dirty) {
                                    mapActor2.tileX -= 20;
                                    mapActor2.tileY += this.screenHeight / (pathIndex + 1) / 2;
                                }
                            }

                            // The saved position starts at the home tile; actions move savedX and
                            // savedY and later reset them from tileX and tileY.
                            mapActor2.savedX = mapActor2.tileX;
                            mapActor2.savedY = mapActor2.tileY;
                            actors.addElement(mapActor2);
                            handled = 1;
                        } else if (string.startsWith("<r>skill")) {
                            // "<r>skill" has 8 characters and the text starts after one more
                            // separator character. So anything shorter than 10 characters means no
                            // skill text.
                            if (string.length() < 10) {
                                this.skillCommand = null;
                            } else {
                                this.skillCommand = string.substring(9);
                            }

                            handled = 1;
                        } else if (string.startsWith("<r>item")) {
                            // "<r>item" has 7 characters, with the text from index 8, so anything
                            // shorter than 9 characters clears it.
                            if (string.length() < 9) {
                                this.itemCommand = null;
                            } else {
                                this.itemCommand = string.substring(8);
                            }

                            handled = 1;
                        } else if (string.startsWith("<r>ownpet")) {
                            // Only the single digit at index 9 is read, so the count ranges from 0
                            // to 9.
                            this.ownPetCount = string.charAt(9) - 48;
                            handled = 1;
                        } else if (string.startsWith("<r>pets")) {
                            // "<r>pets" has 7 characters and the text begins directly at index 7,
                            // with no separator.
                            if (string.length() < 8) {
                                this.petSkillCommand = null;
                            } else {
                                this.petSkillCommand = string.substring(7);
                            }

                            handled = 1;
                        } else if (string.startsWith("<r>endfight")) {
                            this.inFight = false;
                            this.fightEnded = true;
                        }
                    } else {
                        GameCanvas3.scene = new MapView();
                        System.gc();
                        handled = -2;
                    }
                }
            }

            if (handled == 0) {
                ++idx;
                continue;
            }

            // A -2 result skips removal, so the map scene gets the walk or follow message.
            if (vector.size() > idx && handled != -2) {
                vector.removeElementAt(idx);
            }

            if (handled < 0) {
                return (byte) handled;
            }
        }

        return 0;
    }

    public final void paint(Graphics g) {
        int idx;
        // Counts down only while auto battle is off. After a round ends with pendingDelay 6, the
        // menu reopens 6 such frames later with a fresh countdown of 25.
        if (this.pendingDelay > 0 && !GameCanvas3.paused) {
            --this.pendingDelay;
            if (this.pendingDelay == 0) {
                this.cursor = 0;
                this.countdown = 25;
                this.animating = true;
                this.pendingDelay = -1;
            }
        }


        g.setClip(0, 0, this.screenWidth, this.screenHeight);
        // Anchor 20 is Graphics.TOP | Graphics.LEFT (16 + 4).
        g.drawImage(this.background, 0, 0, 20);

        Vector vector = this.pets;
        Graphics gfx = g;
        BattleMenu menu = this;

        int x;
        int y;
        // Only actors with blocked set are drawn, and every actor that "<r>person" creates has it.
        // If an actor's glyph set cannot be loaded, the loop breaks and later actors are skipped
        // for this frame.
        for (idx = 0; idx < vector.size(); ++idx) {
            MapActor2 mapActor2;
            x = (mapActor2 = (MapActor2) vector.elementAt(idx)).savedX;
            y = mapActor2.savedY + 4;
            if (mapActor2.blocked) {
                GlyphSet glyphSet = null;
                if (mapActor2.label != null) {
                    glyphSet = MapActor2.loadResource(mapActor2.label);
                }

                if (glyphSet == null) {
                    break;
                }

                glyphSet.drawGlyphState(gfx, mapActor2, x, y, GameCanvas3.frameCount);
                if (mapActor2.locked) {
                    GameCanvas3.drawClock(gfx, x, y - 16, 4);
                }

                int realX;
                // Side-0 bars start at x + scriptTimer - 8 and side-1 bars at x - (scriptTimer / 2
                // + 12).
                if (mapActor2.pickFrame == 0) {
                    realX = x + (mapActor2.scriptTimer - 8);
                } else {
                    realX = x - (mapActor2.scriptTimer / 2 + 12);
                }

                int realY = y - mapActor2.speed / 2;
                int barWidth;
                if (menu.animating) {
                    // health (red) and mana (blue) bars
                    if (mapActor2.pickFrame != 0) {
                        // Side-1 bars sit 6 px lower, and the offset is undone after drawing so
                        // the marker and label below use the same base y on both sides.
                        realY += 6;
                    }

                    gfx.setClip(realX, realY, 20, 4);
                    gfx.setColor(16777215);
                    gfx.fillRect(realX, realY, 20, 4);
                    gfx.setColor(16711680);
                    if (mapActor2.pickFrame == 0) {
                        gfx.fillRect(realX, realY, (mapActor2.hitWidth + 4) / 5, 2);
                    } else {
                        // Side-1 bars are right-aligned inside the 20 px box: hitWidth 50 gives a
                        // 10 px bar starting 10 px in.
                        barWidth = 20 - (mapActor2.hitWidth + 4) / 5;
                        gfx.fillRect(realX + barWidth, realY, (mapActor2.hitWidth + 4) / 5, 2);
                    }

                    gfx.setColor(255);
                    if (mapActor2.pickFrame == 0) {
                        gfx.fillRect(realX, realY + 2, (mapActor2.hitHeight + 4) / 5, 2);
                    } else {
                        barWidth = 20 - (mapActor2.hitHeight + 4) / 5;
                        gfx.fillRect(realX + barWidth, realY + 2, (mapActor2.hitHeight + 4) / 5, 2);
                    }

                    if (mapActor2.pickFrame != 0) {
                        realY -= 6;
                    }
                }

                // The selected target gets a marker 2 px above its bar, drawn with clock frame 5
                // on side 0 and frame 6 on side 1.
                int indicatorY = realY - 2;
                if (mapActor2.visible) {
                    if (mapActor2.pickFrame == 0) {
                        GameCanvas3.drawClock(gfx, realX + 10, indicatorY, 5);
                    } else {
                        GameCanvas3.drawClock(gfx, realX, indicatorY, 6);
                    }
                }

                // Labels are centred on savedX + scriptTimer / 2 and moved left so they end at
                // least 5 px before the right edge. Example: width 240, label 60 px, centre 220:
                // the left edge would be 190, and 190 + 60 > 235, so it becomes 175. The label is
                // drawn once in black 1 px down-right as a shadow, then in white.
                if (GameCanvas3.mode > 0 || mapActor2.visible) {
                    barWidth = mapActor2.savedX + mapActor2.scriptTimer / 2 - mapActor2.itemWidths[0] / 2;
                    if (barWidth + mapActor2.itemWidths[0] > GameCanvas3.screenWidth - 5) {
                        barWidth = GameCanvas3.screenWidth - mapActor2.itemWidths[0] - 5;
                    }

                    realY = mapActor2.savedY - mapActor2.speed - GameCanvas3.fontHeight;
                    GameCanvas3.drawTextLine(gfx, barWidth + 1, realY + 1, mapActor2.menuItems[0], 0);
                    GameCanvas3.drawTextLine(gfx, barWidth, realY, mapActor2.menuItems[0], 16777215);
                }
            }
        }

        vector = this.pendingActions;
        gfx = g;
        menu = this;
        // per action: 0 keep, 1 finished, 2 battle round over
        byte[] results = new byte[idx = vector.size()];

        int slot;
        for (x = 0; x < idx; ++x) {
            slot = x;
            BattleAction2 battleAction2;
            if ((battleAction2 = (BattleAction2) vector.elementAt(x)).startFrame > GameCanvas3.frameCount) {
                break;
            }

            BattleAction2 script = battleAction2;
            Graphics actionGraphics = gfx;
            BattleMenu owner = menu;
            MapActor2 mapActor2;
            int i;
            // The animation atlas and its glyphs are loaded on the first due action, not when the
            // screen is built.
            if (owner.animations == null) {
                byte[] resource = GameCanvas3.loadResource("/c/a.a2");
                owner.animations = new SpriteAtlas(resource);
                resource = GameCanvas3.loadResource("/c/9.chj");
                owner.animations.images = new GlyphSet(resource, "/c/9.ch");
            }

            // i counts frames since the action started and sets the pace of every action type.
            i = GameCanvas3.frameCount - script.startFrame;
            byte result = 0;
            if (GameCanvas3.frameCount >= script.startFrame) {
                // Type 0 pulls the actor 6 px toward its own edge on each frame and spawns its
                // bubbles and text once. At i = 2 it puts the actor back 16 px in from home and
                // finishes, so the pull is seen on the frames where i is 0 and 1.
                if (script.type == '0') {
                    mapActor2 = owner.findPetById(script.actorId);
                    if (mapActor2.pickFrame == 0) {
                        mapActor2.savedX -= 6;
                    } else {
                        mapActor2.savedX += 6;
                    }

                    if (script.speech != null) {
                        owner.addSpeechBubble(mapActor2, script);
                    }

                    if (script.shout != null) {
                        owner.addShoutBubble(mapActor2, script);
                    }

                    if (script.text != null) {
                        owner.addEffectIcon(mapActor2, script);
                    }

                    if (i >= 2) {
                        mapActor2.savedX = mapActor2.tileX + (mapActor2.pickFrame * -2 + 1 << 4);
                        mapActor2.savedY = mapActor2.tileY;
                        result = 1;
                    }
                } else if (script.type == '1') {
                    MapActor2 attacker = owner.findPetById(script.actorId);
                    mapActor2 = owner.findPetById(script.targetId);
                    if (i < 4) {
                        attacker.savedX += (mapActor2.savedX - attacker.savedX) / 4;
                        attacker.savedY += (mapActor2.savedY - attacker.savedY) / 4;
                    } else {
                        if (attacker.pickFrame == 0) {
                            attacker.savedX = mapActor2.savedX - 4;
                        } else {
                            attacker.savedX = mapActor2.savedX + 4;
                        }

                        attacker.savedY = mapActor2.savedY;
                    }

                    if (script.text != null) {
                        owner.addSplitIcon(attacker, script);
                    }

                    if (i > 4) {
                        attacker.savedX = attacker.tileX + (attacker.pickFrame * -2 + 1 << 4);
                        attacker.savedY = attacker.tileY;
                        result = 1;
                    }
                } else if (script.type == '2') {
                    mapActor2 = owner.findPetById(script.actorId);
                    if (script.text != null) {
                        owner.addEffectIcon(mapActor2, script);
                    }

                    if (i > 2 && script.speech != null) {
                        owner.addSpeechBubble(mapActor2, script);
                    }

                    if (script.shout != null) {
                        owner.addShoutBubble(mapActor2, script);
                    }

                    i = owner.animations.drawSprite(actionGraphics, script.animName, mapActor2.pickFrame, mapActor2.savedX, mapActor2.savedY, mapActor2.savedX, mapActor2.savedY, script.startFrame, GameCanvas3.frameCount);
                    if (i > 0) {
                        result = 1;
                    }
                } else if (script.type == '3') {
                    MapActor2 attacker = owner.findPetById(script.actorId);
                    int startX = attacker.savedX;
                    int startY = attacker.savedY;
                    int targetX2;
                    int targetY2;
                    // target -1: own side, 0: opposite side, otherwise an actor id
                    if (script.targetId == -1) {
                        if (attacker.pickFrame == 0) {
                            targetX2 = 32;
                        } else {
                            targetX2 = owner.screenWidth - 32;
                        }

                        targetY2 = startY = owner.screenHeight / 2;
                    } else if (script.targetId == 0) {
                        if (attacker.pickFrame == 0) {
                            targetX2 = owner.screenWidth - 32;
                        } else {
                            targetX2 = 32;
                        }

                        targetY2 = startY = owner.screenHeight / 2;
                    } else {
                        MapActor2 target = owner.findPetById(script.targetId);
                        targetX2 = target.savedX;
                        targetY2 = target.savedY;
                    }

                    if (script.text != null) {
                        owner.addSplitIcon(attacker, script);
                    }

                    i = owner.animations.drawSprite(actionGraphics, script.animName, attacker.pickFrame, startX, startY, targetX2, targetY2, script.startFrame, GameCanvas3.frameCount);
                    if (i > 0) {
                        result = 1;
                    }
                } else if (script.type == '4') {
                    // Types 4 and 5 set or clear the locked flag, which draws a clock over the
                    // actor and changes which filters match it. Both finish at once.
                    owner.findPetById(script.actorId).locked = true;
                    result = 1;
                } else if (script.type == '5') {
                    owner.findPetById(script.actorId).locked = false;
                    result = 1;
                } else if (script.type == '9') {
                    int total = owner.pets.size();

                    for (i = 0; i < total; ++i) {
                        mapActor2 = (MapActor2) owner.pets.elementAt(i);
                        MapActor2 actor = mapActor2;
                        mapActor2.savedX = mapActor2.tileX;
                        actor.savedY = actor.tileY;
                    }

                    if (!owner.fightEnded) {
                        owner.pendingDelay = 6;
                        owner.animating = true;
                    }

                    GameCanvas3.dispatchMessage("eft");
                    if (owner.inFight && (SkillSettingsForm3.useSkill || SkillSettingsForm3.usePet)) {
                        GameCanvas3.dispatchMessage(SkillSettingsForm3.buildSkillCommands());
                    }

                    result = 2;
                }
            }

            results[slot] = result;
        }

        // Removal runs backwards so earlier indexes stay valid. A 2 empties the queue at once,
        // which also drops actions that are queued but not yet due.
        for (x = idx; --x >= 0; ) {
            if (results[x] != 0) {
                if (results[x] == 2) {
                    vector.removeAllElements();
                    break;
                }

                vector.removeElementAt(x);
            }
        }

        vector = this.effects;
        x = vector.size();
        gfx = g;
        menu = this;

        // Effects are stepped from the end so removing one does not skip another. When the list is
        // used up, the overlay is drawn and paint returns.
        while (true) {
            --x;
            if (x < 0) {
                if (this.countdown >= 0) {
                    gfx = g;
                    menu = this;
                    // The countdown drops once every 7 frames, so 25 lasts about 175 frames. When
                    // it goes negative, any target pick is cancelled and the clock stops being
                    // drawn.
                    int clockFrame = GameCanvas3.frameCount % 4;
                    GameCanvas3.drawClock(gfx, menu.screenWidth / 2 - 17, menu.screenHeight - 16, clockFrame);
                    String countdownText = String.valueOf(menu.countdown);
                    GameCanvas3.drawNumber(gfx, menu.screenWidth / 2, menu.screenHeight - 13, countdownText, 0);
                    if (GameCanvas3.frameCount % 7 == 0) {
                        --menu.countdown;
                    }

                    if (menu.countdown < 0) {
                        menu.clearSelection();
                    }
                }

                // The row icon moves 23 px per row: with height 240 and cursor 2 it sits at y 130.
                // During the pet's turn a header line is drawn at the top left.
                if (this.cursor >= 0 && this.cursor < 4 && !GameCanvas3.paused) {
                    GameCanvas3.instance.drawMenu(g, this.screenWidth / 2 - 40, this.screenHeight / 2 - 64);
                    GameCanvas3.drawSmallIcon(g, this.screenWidth / 2 - 30, this.screenHeight / 2 - 36 + 23 * this.cursor, 1);
                    GameCanvas3.drawCommandBar(g, "\u786e\u5b9a", (String) null, false);
                    if (this.subMenuOpen) {
                        GameCanvas3.drawTextLine(g, 0, 0, "\u9009\u62e9\u5ba0\u7269\u7684\u52a8\u4f5c", 16777215);
                    }
                }

                // While a target is being picked, the command bar shows two soft-key labels
                // instead of one.
                if (this.menuType >= 0) {
                    GameCanvas3.drawCommandBar(g, "\u786e\u5b9a", "\u8fd4\u56de", false);
                }

                return;
            }

            FloatingText effect;
            if ((effect = (FloatingText) vector.elementAt(x)).drawAndStep(g, GameCanvas3.frameCount)) {
                vector.removeElementAt(x);
            }
        }
    }

    /**
     * Makes the same CalraRel.classLoaded call as the static initializer, for callers that invoke
     * it directly.
     */
    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("fj");
    }

    public static void staticSuperCleaningRoutine() {}
}
