/*
 * Drives the options screen from the main menu with sound on and checks the saved record after
 * each exit: confirm stores volume and difficulty, back restores the previewed volume and stores
 * nothing, and wipe keeps the record on no and rewrites the first-run record on yes.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class OptionsTest {

	@Test
	public void confirmSavesVolumeAndDifficultyBackDiscardsWipeAsksThenResets() throws Exception {
		Play.menu(-6);
		// Read before any change, as the record that a wipe must reproduce.
		byte[] fresh = Play.record();
		Play.choose(1);
		Play.press(-3); // volume 3 -> 2
		Play.press(-2);
		Play.press(-4); // difficulty 0 -> 1
		Play.press(-6);
		byte[] saved = Play.record();
		assertEquals("volume, save byte 17 >> 4", 2, saved[1]);
		assertEquals("difficulty, save byte 33 >> 4", 1, saved[2]);

		Play.choose(1);
		Play.press(-3); // volume 2 -> 1, heard at once
		assertEquals(26, GameCanvas.soundVolume);
		Play.press(-2);
		Play.press(-3); // difficulty 1 -> 0
		Play.press(-7);
		assertEquals("back undoes the preview", 53, GameCanvas.soundVolume);
		assertArrayEquals("back saves nothing", saved, Play.record());

		Play.choose(1);
		Play.press(-1); // wipe, the last row
		Play.press(-6);
		Play.frames(3);
		Play.press(-6); // the prompt starts on "no"
		assertArrayEquals("no keeps the record", saved, Play.record());
		Play.press(-6);
		Play.frames(3);
		Play.press(-1);
		Play.press(-6); // "yes"
		assertArrayEquals("the wipe writes the first-run record", fresh, Play.record());
		assertEquals(3, GameUtil.volume);
		assertEquals(0, GameUtil.difficulty);
	}
}
