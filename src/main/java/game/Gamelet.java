/*
 * MIDlet entry point that publishes itself in a static field, shows the game canvas and starts its
 * thread on first start, and stops the game when destroyed.
 */
package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;

/**
 * The MIDlet: shows the game's canvas and starts its loop.
 */
public class Gamelet extends MIDlet {

	public static Gamelet midlet;
	private GameCanvas canvas;

	public Gamelet() {
		midlet = this;
	}

	protected void startApp() {
		// startApp can run again after a pause, so this check keeps a single canvas and a single
		// thread.
		if (canvas == null) {
			canvas = new GameCanvas();
			Display.getDisplay(this).setCurrent(canvas);
			new Thread(canvas).start();
		}
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
		GameCanvas.stop();
	}
}
