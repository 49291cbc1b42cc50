package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SystemPauseTest {

	@Test
	public void hideNotifyShowsThePauseScreenAndOnlyTheLeftSoftKeyResumes() throws Exception {
		Play.menu(-7);
		int menu = Play.pixel(0, 100);
		Play.canvas.hideNotify(); // a call comes in
		Play.frames(1);
		assertTrue(pauseShown());
		for (int key : new int[] {-5, -7, -2, 53}) {
			Play.press(key);
		}
		assertTrue(pauseShown());
		Play.press(-6);
		assertFalse(pauseShown());
		assertEquals(menu, Play.pixel(0, 100));
		// No key pressed while paused, nor the -6, reached the menu.
		assertEquals(5, GameUtil.scrollLimit[0]);
		assertEquals(0, GameUtil.scrollPos[0]);
	}

	/** SceneManager.drawPaused: a black screen with a line of white text at y 151. */
	private static boolean pauseShown() {
		int[] rgb = new int[240 * 16];
		Play.screen.getRGB(rgb, 0, 240, 0, 151, 240, 16);
		boolean text = false;
		for (int c : rgb) {
			text |= (c & 0xffffff) == 0xffffff;
		}
		return Play.pixel(0, 100) == 0 && text;
	}
}
