/*
 * Confirms the sound prompt (state 1), then checks that the title (state 2) holds through 100
 * frames and that one key press brings the menu (state 10).
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SoundPromptTest {

	@Test
	public void confirmTurnsSoundOnThenTheTitleWaitsForAnyKey() throws Exception {
		Play.start();
		Play.until(1);
		Play.press(-6);
		assertTrue("confirm turns sound on", GameUtil.ready);
		Play.until(2);
		Play.frames(100);
		assertEquals("the title waits for a key", 2, SceneManager.state);
		Play.press(48);
		Play.frames(5);
		assertEquals("any key leads to the menu", 10, SceneManager.state);
	}
}
