package javax.microedition.media;

import java.io.IOException;

/**
 * Stand-in for JSR-135's Manager. It shadows MicroEmulator's Manager (target/classes comes before
 * the MicroEmulator jars on the classpath), whose createPlayer(String) returns null for every
 * locator. Only the member the client calls is kept: "capture://video" gives the stand-in camera.
 */
public final class Manager {

	private Manager() {
	}

	public static Player createPlayer(String locator) throws IOException, MediaException {
		if ("capture://video".equals(locator)) {
			return new CapturePlayer();
		}
		// A null locator gives MediaException here, unlike JSR-135, which throws
		// IllegalArgumentException.
		throw new MediaException("no player for " + locator);
	}
}
