package unnamed;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.TextField;

import calrarel.FakeDisplay;
import calrarel.FakeMIDlet;
import calrarel.CalraRel;

/**
 * The static fields outlive each screen, so a new screen shows the values left by the last confirm
 * or pick.
 */
public final class SkillConfigScreen implements CommandListener, ItemStateListener {
    private FakeDisplay display;
    private Displayable previousScreen;
    private Form skillForm = new Form("\u6280\u80fd\u8BBE\u7F6E");
    public static boolean useSkill;
    public static boolean petUseSkill;
    private static int skillIndex;
    private static int petSkillIndex;
    private ChoiceGroup useSkillGroup;
    private ChoiceGroup playerSkillGroup;
    private ChoiceGroup petSkillGroup;
    private ChoiceGroup packetTaskGroup;
    private TextField intervalField;
    private TextField initField;
    private TextField packetField;
    public static String packetText;
    public static String initText;
    public static String intervalText;
    private Command confirmCommand = new Command("\u786E\u5B9A", 4, 1);

    private String[] playerOptions = new String[] {"\u4EBA\u7269", "\u5BA0\u7269"};
    private String[] skillSlots = new String[] {"\u7B2C1\u4E2A", "\u7B2C2\u4E2A", "\u7B2C3\u4E2A", "\u7B2C4\u4E2A", "\u7B2C5\u4E2A", "\u7B2C6\u4E2A", "\u7B2C7\u4E2A", "\u7B2C8\u4E2A"};
    private String[] packetTaskNames = new String[] {"\u81EA\u5B9A\u4E49", "\u4E70\u9999\u8FA3\u87F9", "\u4E70\u70E7\u9E45", "\u4EA4\u60C5\u62A5", "\u5927\u56DE\u795E\u6563", "\u4EA4\u864E\u76AE", "\u4EA4\u5934\u5DFE", "\u4E70\u73AB\u7470", "\u4E2D\u91D1\u521B\u836F", "\u5927\u91D1\u521B\u836F", "\u4EA4\u540D\u518C", "\u7F34\u83B7\u5934\u76D4", "\u6BD4\u6B66"};

    /**
     * The text fields start from the static texts. MIDP throws IllegalArgumentException if a text
     * is longer than its field's maximum size (50, 500 or 5000).
     */
    public SkillConfigScreen(FakeMIDlet mas, FakeDisplay dis) {
        this.display = dis;
        // Captured before the form is shown, so confirming returns to the screen that opened this
        // one.
        this.previousScreen = dis.getCurrent();
        // Type 2 is a multiple-choice group. Item 0 is for the player and item 1 for the pet, and
        // each can be ticked on its own.
        this.useSkillGroup = new ChoiceGroup("\u662F\u5426\u7528\u6280", 2, this.playerOptions, null);
        // Type 4 is a popup. The selected index, 0 to 7, is the skill slot that goes into the
        // script.
        this.playerSkillGroup = new ChoiceGroup("\u4EBA\u7269\u6280\u80FD", 4, this.skillSlots, null);
        this.petSkillGroup = new ChoiceGroup("\u5BA0\u7269\u6280\u80FD", 4, this.skillSlots, null);
        this.packetTaskGroup = new ChoiceGroup("\u5C01\u5305\u4EFB\u52A1", 4, this.packetTaskNames, null);
        this.intervalField = new TextField("\u95F4\u9694", intervalText, 50, 0);
        this.initField = new TextField("\u521D\u59CB", initText, 500, 0);
        this.packetField = new TextField("\u5C01\u5305", packetText, 5000, 0);
        this.useSkillGroup.setSelectedIndex(0, useSkill);
        this.useSkillGroup.setSelectedIndex(1, petUseSkill);
        this.skillForm.append(this.useSkillGroup);
        this.skillForm.append(this.playerSkillGroup);
        this.skillForm.append(this.petSkillGroup);
        this.skillForm.append(this.packetTaskGroup);
        this.skillForm.append(this.intervalField);
        this.skillForm.append(this.initField);
        this.skillForm.append(this.packetField);
        this.skillForm.addCommand(this.confirmCommand);
        this.skillForm.setItemStateListener(this);
        this.skillForm.setCommandListener(this);
        dis.setCurrent(this.skillForm);
    }

    public final void commandAction(Command com, Displayable dis) {
        // CalraRel gets the first look at every command. Only the confirm command stores the
        // choices, and only when CalraRel has not already handled it.
        if (!CalraRel.previewCommandAction(this, com, dis) && com == this.confirmCommand) {
            // The init and packet texts are not read back here. They change only when a packet
            // task is picked.
            useSkill = this.useSkillGroup.isSelected(0);
            petUseSkill = this.useSkillGroup.isSelected(1);
            intervalText = this.intervalField.getString();
            this.display.setCurrent(this.previousScreen);
        }

    }

    public final void itemStateChanged(Item it) {
        // Skill indexes are stored on every change, with no confirm needed.
        if (it == this.playerSkillGroup) {
            skillIndex = this.playerSkillGroup.getSelectedIndex();
        }

        if (it == this.petSkillGroup) {
            petSkillIndex = this.petSkillGroup.getSelectedIndex();
        }

        if (it == this.packetTaskGroup) {
            // Each pick writes the same text to the field and to its static copy. The confirm path
            // never reads those two fields, so both must stay in sync.
            switch (this.packetTaskGroup.getSelectedIndex()) {
                case 0:
                    // The first entry clears both texts to empty strings rather than null.
                    this.initField.setString("");
                    initText = "";
                    packetText = "";
                    this.packetField.setString("");
                    break;
                case 1:
                    this.initField.setString("map move mapds/quz 108|t l 6001|npc 1000 j");
                    initText = "map move mapds/quz 108|t l 6001|npc 1000 j";
                    packetText = "5 3\n99";
                    this.packetField.setString("5 3\n99");
                    break;
                case 2:
                    this.initField.setString("map move mapds/jd 111|t l 6001|npc 1000 j");
                    initText = "map move mapds/jd 111|t l 6001|npc 1000 j";
                    packetText = "5 3\n99";
                    this.packetField.setString("5 3\n99");
                    break;
                case 3:
                    this.initField.setString("map move mapds/dm 100");
                    initText = "map move mapds/dm 100";
                    packetText = "npc 1005 q1\n1";
                    this.packetField.setString("npc 1005 q1\n1");
                    break;
                case 4:
                    this.initField.setString("map move mapds/jiz 141|npc 1000 j");
                    initText = "map move mapds/jiz 141|npc 1000 j";
                    packetText = "2 3\n99";
                    this.packetField.setString("2 3\n99");
                    break;
                case 5:
                    this.initField.setString("map move mapdl/tch 115");
                    initText = "map move mapdl/tch 115";
                    packetText = "npc 1005 q0\n1";
                    this.packetField.setString("npc 1005 q0\n1");
                    break;
                case 6:
                    this.initField.setString("map move mapds/dz 120");
                    initText = "map move mapds/dz 120";
                    packetText = "npc 1011 q0\n1";
                    this.packetField.setString("npc 1011 q0\n1");
                    break;
                case 7:
                    this.initField.setString("map move mapds/mz 174|npc 1000 j");
                    initText = "map move mapds/mz 174|npc 1000 j";
                    packetText = "1 3\n99";
                    this.packetField.setString("1 3\n99");
                    break;
                case 8:
                    this.initField.setString("map move mapds/jd 128|npc 1000 j");
                    initText = "map move mapds/jd 128|npc 1000 j";
                    packetText = "3 3\n99";
                    this.packetField.setString("3 3\n99");
                    break;
                case 9:
                    this.initField.setString("map move mapds/ys 102|t l 5005|npc 1000 j");
                    initText = "map move mapds/ys 102|t l 5005|npc 1000 j";
                    packetText = "1 3\n99";
                    this.packetField.setString("1 3\n99");
                    break;
                case 10:
                    this.initField.setString("map move mapds/mz 110");
                    initText = "map move mapds/mz 110";
                    packetText = "npc 1002 q1\n1";
                    this.packetField.setString("npc 1002 q1\n1");
                    break;
                case 11:
                    this.initField.setString("map move mapds/ys 104");
                    initText = "map move mapds/ys 104";
                    packetText = "npc 1004 q0\n1";
                    this.packetField.setString("npc 1004 q0\n1");
                    break;
                case 12:
                    this.initField.setString("ap move mapds/lsp 100\nnpc 1002 3");
                    initText = "ap move mapds/lsp 100\nnpc 1002 3";
                    packetText = "npc 1000 0";
                    this.packetField.setString("npc 1000 0");
            }
        }

    }

    // Builds the battle commands for the player and pet skill choices; null when neither uses a skill.
    public static String buildSkillScript() {
        String script = null;
        if (useSkill && petUseSkill) {
            script = "skill " + String.valueOf(skillIndex) + " 20\n" + "pets " + String.valueOf(petSkillIndex) + " 20";
        } else if (useSkill && !petUseSkill) {
            script = "skill " + String.valueOf(skillIndex) + " 20\n" + "peta 20";
        } else if (!useSkill && petUseSkill) {
            script = "attack 20\n" + "pets " + String.valueOf(petSkillIndex) + " 20";
        }

        return script;
    }

    /**
     * Repeats the static initializer, so a reload starts from the same defaults: interval "3000",
     * init empty, packet null.
     */
    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("ec");
        useSkill = false;
        petUseSkill = false;
        skillIndex = 0;
        petSkillIndex = 0;
        packetText = null;
        initText = "";
        intervalText = "3000";
    }

    /**
     * Unlike the initializer, this leaves every text null, and a screen built afterwards shows
     * empty fields.
     */
    public static void staticSuperCleaningRoutine() {
        useSkill = false;
        petUseSkill = false;
        skillIndex = 0;
        petSkillIndex = 0;
        packetText = null;
        initText = null;
        intervalText = null;
    }

    static {
        CalraRel.classLoaded("ec");
        useSkill = false;
        petUseSkill = false;
        skillIndex = 0;
        petSkillIndex = 0;
        packetText = null;
        initText = "";
        intervalText = "3000";
    }
}
