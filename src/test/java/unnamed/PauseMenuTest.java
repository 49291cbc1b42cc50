package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

import game.Gamelet;

public class PauseMenuTest {

	/** Opens the pause menu, waits for its panel, and moves right to the entry. */
	static void pause(int entry) {
		Play.press(-6);
		Play.frames(4);
		assertTrue("the panel", shown());
		for (int i = 0; i < entry; i++) {
			Play.press(-4);
		}
	}

	static boolean shown() {
		return Play.pixel(20, Layout.panelX) == Colors.colorOrange;
	}

	@Test
	public void resumesReturnsToTheMenuTogglesSoundOpensHelpAndQuitsAfterYes() throws Exception {
		Play.stage(1);

		pause(0);
		assertTrue("play is held", Battle.inputLocked);
		int x = Battle.hero.pixelX;
		Play.press(-6); // resume
		assertFalse(shown());
		Play.hold(-4, 3);
		assertTrue("play goes on", Battle.hero.pixelX > x);

		pause(2);
		Play.press(-6); // sound on
		assertTrue(GameUtil.ready);
		assertEquals(80, GameCanvas.soundVolume);
		Play.press(-6); // and off again, the menu still open
		assertFalse(GameUtil.ready);
		assertTrue(shown());

		Play.press(-4); // help
		Play.press(-6);
		Play.frames(5);
		assertTrue("the help sections", GameUtil.titleMode && GameUtil.subMode);
		assertNotNull(GameUtil.stringTable);
		Play.press(-7);
		assertNull(GameUtil.stringTable);
		assertTrue("back in the pause menu", shown());
		assertEquals(0, GameUtil.scrollPos[0]);

		Play.press(-3); // left wraps to quit
		Play.press(-6);
		Play.press(-6); // the question takes only the centre key
		Play.press(-2);
		Play.press(-5); // no
		Thread.sleep(300);
		assertSame(Gamelet.midlet, MIDletBridge.getCurrentMIDlet());
		assertEquals(0, GameUtil.scrollPos[0]);

		Play.press(-4);
		Play.press(-6); // menu
		Play.frames(2);
		assertEquals(10, SceneManager.state);

		Play.frames(5); // the stage select again (an arcade run returns to it)
		Play.launch();
		pause(4);
		Play.press(-6);
		Play.press(-5); // yes
		Thread.sleep(300);
		assertNotSame(Gamelet.midlet, MIDletBridge.getCurrentMIDlet());
	}
}
