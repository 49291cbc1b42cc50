package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

import game.Gamelet;

public class MainMenuTest {

	/** Opens the entry, checks its screen's backdrop, goes back and checks the same page is shown. */
	static void visit(int row, int backdrop, int backs) {
		int rows = GameUtil.scrollLimit[0];
		Play.choose(row);
		assertEquals("entry " + row + " of the " + rows + "-row page", backdrop, Play.pixel(2, 2));
		for (int i = 0; i < backs; i++) {
			Play.frames(15);
			Play.press(-7);
		}
		assertEquals(Colors.colorDarkBrown, Play.pixel(2, 2));
		assertEquals(rows, GameUtil.scrollLimit[0]);
	}

	@Test
	public void bothPagesReachEveryScreenAndBackAndExitEndsTheMidlet() throws Exception {
		Play.menu(-7);
		assertFalse("back at the sound prompt turns sound off", GameUtil.ready);
		assertEquals(5, GameUtil.scrollLimit[0]);
		visit(1, Colors.colorOrange, 1); // options
		visit(2, Colors.colorOrange, 1); // help
		visit(3, Colors.colorOrange, 1); // about
		Play.choose(0);
		assertEquals("second page", 4, GameUtil.scrollLimit[0]);
		visit(1, Colors.colorSkyBlue, 2); // stage select: the first back closes its notice
		visit(2, Colors.colorOrange, 1); // high scores
		Play.choose(3);
		assertEquals("first page again", 5, GameUtil.scrollLimit[0]);
		Play.choose(4);
		Thread.sleep(300);
		assertNotSame(Gamelet.midlet, MIDletBridge.getCurrentMIDlet());
	}
}
