package unnamed;

import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.app.Headless;

import game.Gamelet;

/**
 * Starts the game through Gamelet on MicroEmulator's headless device, then plays it as the device
 * does: keys in, one paint a frame on a 240x320 screen. Each test class runs in a JVM of its own.
 */
public class Play {
	static GameCanvas canvas;
	static Image screen;

	static void start() throws InterruptedException {
		Headless.main(new String[] {"--appclassloader", "system", "--rms", "memory", "--resizableDevice", "240", "320", "game.Gamelet"});
		Display display = Display.getDisplay(Gamelet.midlet);
		while (display.getCurrent() == null) {
			Thread.sleep(10);
		}
		canvas = (GameCanvas) display.getCurrent();
		screen = Image.createImage(240, 320);
		// Another screen in front keeps the MIDlet's own loop from painting; the game pauses
		// (hideNotify) and -6 resumes it.
		Form form = new Form("");
		display.setCurrent(form);
		// The switch runs on the event thread and queues the canvas's hideNotify; a call queued
		// after the switch runs once the game is paused.
		while (display.getCurrent() != form) {
			Thread.sleep(10);
		}
		CountDownLatch paused = new CountDownLatch(1);
		display.callSerially(paused::countDown);
		paused.await();
		press(-6);
	}

	/** Starts the game, answers the sound prompt with the key, passes the title, waits for the main menu. */
	static void menu(int answer) throws InterruptedException {
		start();
		until(1);
		press(answer);
		until(2);
		frames(45);
		press(48);
		until(10);
		frames(13);
	}

	/** Moves the menu cursor down from the top to the row, confirms, and waits out the opening. */
	static void choose(int row) {
		for (int i = 0; i < row; i++) {
			press(-2);
		}
		press(-6);
		frames(5);
	}

	/** Confirms on the stage select and waits until the stage's opening lets go of the keys. */
	static void launch() {
		press(-6);
		frames(1);
		for (int i = 0; Battle.inputLocked || SceneManager.state < 12; i++) {
			if (i == 300) throw new AssertionError("the stage's opening never ended");
			frames(1);
		}
	}

	/**
	 * Plays by the keys as a clumsy player until the condition holds, failing after 5000 frames:
	 * walks to the nearest monster in the area, faces it and strikes; with none, walks right (on
	 * through the waves and the doors).
	 */
	static void fight(BooleanSupplier until) {
		int held = 0;
		for (int i = 0; !until.getAsBoolean(); i++) {
			if (i == 5000) throw new AssertionError("the fight never reached its end");
			int key = Battle.inputLocked ? 0 : -4;
			Enemy near = null;
			for (Enemy a : Battle.actors) {
				if (a.active && a.state != 10 && a.pixelX > Character.screenX && a.pixelX < Character.screenY
						&& (near == null || Math.abs(a.pixelX - Battle.hero.pixelX) < Math.abs(near.pixelX - Battle.hero.pixelX))) {
					near = a;
				}
			}
			if (key != 0 && near != null) {
				int rows = near.tileY - Battle.hero.tileY;
				key = near.isInRangeFacing(true) ? -5 : Math.abs(rows) > 1 ? (rows < 0 ? -1 : -2) : near.pixelX < Battle.hero.pixelX ? -3 : -4;
			}
			// Pressed anew when the game has dropped the held key; a release and a press in one
			// frame would drop the press.
			if (key != held || key != 0 && GameCanvas.pendingKey != key) {
				if (held != 0) {
					canvas.keyReleased(held);
					frames(1);
				}
				if (key != 0) {
					canvas.keyPressed(key);
				}
			}
			frames(1);
			if (key == -5) {
				canvas.keyReleased(-5);
			}
			held = key == -5 ? 0 : key;
		}
		if (held != 0) {
			canvas.keyReleased(held);
		}
	}

	static void frames(int count) {
		for (int i = 0; i < count; i++) {
			canvas.paint(screen.getGraphics());
			// The loading steps run on a thread of their own.
			Thread.yield();
		}
	}

	/** Paints frames until the scene state is reached, failing after 2000 frames. */
	static void until(int state) throws InterruptedException {
		for (int i = 0; SceneManager.state != state; i++) {
			if (i == 2000) throw new AssertionError("state " + SceneManager.state + " never became " + state);
			frames(1);
			Thread.sleep(1);
		}
	}

	static void press(int key) {
		hold(key, 1);
		frames(1);
	}

	static void hold(int key, int count) {
		canvas.keyPressed(key);
		frames(count);
		canvas.keyReleased(key);
	}

	/**
	 * From the sound prompt, starts stage n (1..3, mode 0) through stage select, as an arcade run
	 * (no tutorial), and waits out its opening.
	 */
	static void stage(int n) throws InterruptedException {
		menu(-7);
		GameUtil.unlockedStages = (byte) Math.max(2, n); // stages 1..n unlocked; 1 alone shows a notice
		GameUtil.saveSettings();
		press(-6); // Play
		press(-2);
		press(-6); // Arcade
		frames(4);
		if (n > 1) {
			press(-3); // left from stage 1 wraps to the last unlocked one
			frames(16);
		}
		launch();
	}

	/** Holds the arrow key until the hero stands at x on the row (8 px a frame), failing after 100 frames. */
	static void walk(int key, int x, int row) {
		canvas.keyPressed(key);
		for (int i = 0; Battle.hero.pixelX != x || Battle.hero.tileY != row; i++) {
			if (i == 100) throw new AssertionError("the hero is at " + Battle.hero.pixelX + " row " + Battle.hero.tileY);
			frames(1);
		}
		canvas.keyReleased(key);
		frames(1);
	}

	static int pixel(int x, int y) {
		int[] rgb = new int[1];
		screen.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xffffff;
	}

	static byte[] record() throws Exception {
		RecordStore store = RecordStore.openRecordStore("mk2008_12_12_v1", false);
		byte[] data = store.getRecord(1);
		store.closeRecordStore();
		return data;
	}
}
