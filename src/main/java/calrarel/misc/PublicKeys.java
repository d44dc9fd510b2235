package calrarel.misc;

/**
 * A canvas whose own key logic is in these methods; CalraRel forwards its keys to them.
 */
public interface PublicKeys {
	/**
	 * CalraRel's global key methods call these with the key code they receive.
	 */
	void __keyPressed(int keyCode);

	void __keyRepeated(int keyCode);

	void __keyReleased(int keyCode);
}
