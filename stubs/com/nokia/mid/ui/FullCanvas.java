package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Stand-in for the Nokia UI API's FullCanvas, which is not on Maven Central: a Canvas that
 * covers the whole screen.
 */
public abstract class FullCanvas extends Canvas {

	/**
	 * Commands can still be added here, unlike Nokia's FullCanvas, whose addCommand always throws
	 * IllegalStateException.
	 */
	protected FullCanvas() {
		setFullScreenMode(true);
	}
}
