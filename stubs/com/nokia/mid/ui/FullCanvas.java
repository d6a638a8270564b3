package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Stand-in for the Nokia UI API's full-screen canvas, which no registry serves: a plain MIDP
 * Canvas that switches itself to full-screen mode. Nothing else of the Nokia API is used.
 */
public abstract class FullCanvas extends Canvas {
	/**
	 * Unlike Nokia's FullCanvas, this stub accepts commands instead of throwing.
	 */
	protected FullCanvas() {
		setFullScreenMode(true);
	}
}
