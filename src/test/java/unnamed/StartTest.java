/*
 * Checks startup by screen pixels: a white logo splash, the loading bar, then the sound prompt,
 * reached with sounds loaded and a 52-byte saved record.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class StartTest {

	@Test
	public void startsThroughTheLogoAndLoadingToTheSoundPrompt() throws Exception {
		Play.start();
		Play.frames(1);
		assertEquals("logo splash", 0xffffff, Play.pixel(0, 0));
		Play.until(0);
		Play.frames(60);
		assertEquals("loading bar frame", 281460, Play.pixel(69, 215));
		Play.until(1);
		assertNotNull(GameUtil.sounds);
		assertEquals(52, Play.record().length);
	}
}
