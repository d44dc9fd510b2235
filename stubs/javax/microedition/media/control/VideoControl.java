package javax.microedition.media.control;

import javax.microedition.media.MediaException;

/**
 * Stand-in for JSR-135's VideoControl, which MicroEmulator does not ship: only the members the
 * client uses.
 */
public interface VideoControl extends GUIControl {
	void setVisible(boolean visible);

	byte[] getSnapshot(String imageType) throws MediaException;
}
