package unnamed;

import calrarel.CalraRel;

/**
 * One step of a battle script: filled from "<r>act<kind>,<delay>,..." and played by BattleScreen.
 */
public final class ScriptAction {
	/**
	 * The character that follows "act" in the script line.
	 */
	public char kind;
	public int startTime;
	public int actor;
	public int target;
	public String speech;
	public String thought;
	public String text;
	public String tag;

	static {
		CalraRel.classLoaded("es");
	}

	public ScriptAction() {
	}

	public static void staticClinitSuperClone() {
		CalraRel.classLoaded("es");
	}

	public static void staticSuperCleaningRoutine() {
	}
}
