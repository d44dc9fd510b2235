/*
 * Maps a short string key to one class from a fixed set and calls a static routine on that class.
 * One method calls the reinitialization routine and the other calls the cleanup routine. Both
 * methods test the same 30 keys in the same order and pair each key with the same class, so the
 * two chains work as one lookup table kept in two copies. A key that matches nothing falls through
 * every branch and the call does nothing. No state is held here; the effect of each call depends
 * on the target class.
 */
package calrarel;

import unnamed.AnimatedSprite;
import unnamed.AnimationSet2;
import unnamed.BackgroundRunner;
import unnamed.BannerCanvas2;
import unnamed.BattleScreen;
import unnamed.ChatScreen2;
import unnamed.DiceSprite;
import unnamed.FlyingText2;
import unnamed.GameMap2;
import unnamed.HistoryRecord;
import unnamed.ImageStrip;
import unnamed.LoginScreen3;
import unnamed.MainMidlet2;
import unnamed.MainScreen;
import unnamed.MapScreen3;
import unnamed.MenuPanel2;
import unnamed.MessageScheduler;
import unnamed.NetworkConnection;
import unnamed.NpcSprite;
import unnamed.PacketReader3;
import unnamed.PacketSender;
import unnamed.PageFetcher3;
import unnamed.PhotoUploader3;
import unnamed.QuitScreen3;
import unnamed.RichText;
import unnamed.ScriptAction;
import unnamed.SkillConfigScreen;
import unnamed.SymbolInputScreen;
import unnamed.TimeoutWatcher3;
import unnamed.MessageInbox3;

/**
 * The class is declared abstract and holds only static methods, so callers use it through the
 * class name and cannot create an instance of it directly.
 */
public abstract class ClassManager {
    // Re-runs the static initializer copy of the class with the given simple name.
    public static void reinitClass(String className) {
        // Matching is exact and case-sensitive through String.equals, so "DQ" or "dq " finds no
        // branch and the method returns without calling anything. A null name throws
        // NullPointerException at this first test. The keys are checked one after another, so a
        // name near the end such as "ex" costs 30 comparisons. Keys that fall between the listed
        // ones, for example "ea", "ee", "ef" and "ev", are not handled. When adding or removing a
        // class, change this chain and the one in cleanClass together so that each key reaches the
        // same class in both.
        if (className.equals("dq"))
            MainMidlet2.staticClinitSuperClone();
        else if (className.equals("dr"))
            BackgroundRunner.staticClinitSuperClone();
        else if (className.equals("ds"))
            LoginScreen3.staticClinitSuperClone();
        else if (className.equals("dt"))
            PacketReader3.staticClinitSuperClone();
        else if (className.equals("du"))
            TimeoutWatcher3.staticClinitSuperClone();
        else if (className.equals("dv"))
            MessageInbox3.staticClinitSuperClone();
        else if (className.equals("dw"))
            NpcSprite.staticClinitSuperClone();
        else if (className.equals("dx"))
            PhotoUploader3.staticClinitSuperClone();
        else if (className.equals("dy"))
            DiceSprite.staticClinitSuperClone();
        else if (className.equals("dz"))
            ChatScreen2.staticClinitSuperClone();
        else if (className.equals("eb"))
            BattleScreen.staticClinitSuperClone();
        else if (className.equals("ec"))
            SkillConfigScreen.staticClinitSuperClone();
        else if (className.equals("ed"))
            BannerCanvas2.staticClinitSuperClone();
        else if (className.equals("eg"))
            MenuPanel2.staticClinitSuperClone();
        else if (className.equals("eh"))
            MainScreen.staticClinitSuperClone();
        else if (className.equals("ei"))
            MapScreen3.staticClinitSuperClone();
        else if (className.equals("ej"))
            ImageStrip.staticClinitSuperClone();
        else if (className.equals("ek"))
            AnimatedSprite.staticClinitSuperClone();
        else if (className.equals("el"))
            NetworkConnection.staticClinitSuperClone();
        else if (className.equals("em"))
            FlyingText2.staticClinitSuperClone();
        else if (className.equals("en"))
            QuitScreen3.staticClinitSuperClone();
        else if (className.equals("eo"))
            RichText.staticClinitSuperClone();
        else if (className.equals("ep"))
            PacketSender.staticClinitSuperClone();
        else if (className.equals("eq"))
            AnimationSet2.staticClinitSuperClone();
        else if (className.equals("er"))
            PageFetcher3.staticClinitSuperClone();
        else if (className.equals("es"))
            ScriptAction.staticClinitSuperClone();
        else if (className.equals("et"))
            SymbolInputScreen.staticClinitSuperClone();
        else if (className.equals("eu"))
            HistoryRecord.staticClinitSuperClone();
        else if (className.equals("ew"))
            GameMap2.staticClinitSuperClone();
        else if (className.equals("ex"))
            MessageScheduler.staticClinitSuperClone();
    }

    // Runs the static cleanup routine of the class with the given simple name.
    public static void cleanClass(String className) {
        // Uses exactly the same key-to-class pairing as reinitClass, so a given name such as "el"
        // reaches NetworkConnection in both methods. Keeping the two chains aligned lets a caller
        // use one name for both routines. As in reinitClass, unknown names do nothing and a null
        // name throws NullPointerException here.
        if (className.equals("dq")) {
            // The tests form an else-if chain, so only the first matching branch runs. Each key
            // appears once, so each call triggers at most one cleanup routine.
            MainMidlet2.staticSuperCleaningRoutine();
        } else if (className.equals("dr")) {
            BackgroundRunner.staticSuperCleaningRoutine();
        } else if (className.equals("ds")) {
            LoginScreen3.staticSuperCleaningRoutine();
        } else if (className.equals("dt")) {
            PacketReader3.staticSuperCleaningRoutine();
        } else if (className.equals("du")) {
            TimeoutWatcher3.staticSuperCleaningRoutine();
        } else if (className.equals("dv")) {
            MessageInbox3.staticSuperCleaningRoutine();
        } else if (className.equals("dw")) {
            NpcSprite.staticSuperCleaningRoutine();
        } else if (className.equals("dx")) {
            PhotoUploader3.staticSuperCleaningRoutine();
        } else if (className.equals("dy")) {
            DiceSprite.staticSuperCleaningRoutine();
        } else if (className.equals("dz")) {
            ChatScreen2.staticSuperCleaningRoutine();
        } else if (className.equals("eb")) {
            BattleScreen.staticSuperCleaningRoutine();
        } else if (className.equals("ec")) {
            SkillConfigScreen.staticSuperCleaningRoutine();
        } else if (className.equals("ed")) {
            BannerCanvas2.staticSuperCleaningRoutine();
        } else if (className.equals("eg")) {
            MenuPanel2.staticSuperCleaningRoutine();
        } else if (className.equals("eh")) {
            MainScreen.staticSuperCleaningRoutine();
        } else if (className.equals("ei")) {
            MapScreen3.staticSuperCleaningRoutine();
        } else if (className.equals("ej")) {
            ImageStrip.staticSuperCleaningRoutine();
        } else if (className.equals("ek")) {
            AnimatedSprite.staticSuperCleaningRoutine();
        } else if (className.equals("el")) {
            // Reached for "el" only after the 18 earlier tests, "dq" through "ek", have all
            // failed, making this the 19th comparison.
            NetworkConnection.staticSuperCleaningRoutine();
        } else if (className.equals("em")) {
            FlyingText2.staticSuperCleaningRoutine();
        } else if (className.equals("en")) {
            QuitScreen3.staticSuperCleaningRoutine();
        } else if (className.equals("eo")) {
            RichText.staticSuperCleaningRoutine();
        } else if (className.equals("ep")) {
            PacketSender.staticSuperCleaningRoutine();
        } else if (className.equals("eq")) {
            AnimationSet2.staticSuperCleaningRoutine();
        } else if (className.equals("er")) {
            PageFetcher3.staticSuperCleaningRoutine();
        } else if (className.equals("es")) {
            ScriptAction.staticSuperCleaningRoutine();
        } else if (className.equals("et")) {
            SymbolInputScreen.staticSuperCleaningRoutine();
        } else if (className.equals("eu")) {
            HistoryRecord.staticSuperCleaningRoutine();
        } else if (className.equals("ew")) {
            GameMap2.staticSuperCleaningRoutine();
        } else if (className.equals("ex")) {
            // This is the final branch. A name that is not "ex" and matched no earlier key ends
            // the method here with no call and no error.
            MessageScheduler.staticSuperCleaningRoutine();
        }
    }
}
