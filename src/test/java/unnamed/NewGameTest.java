package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class NewGameTest {

	@Test
	public void theStoryScrollsBackSkipsItAndStageOneStarts() throws Exception {
		Play.menu(-7);
		Play.press(-6); // Play: the second page
		Play.press(-6); // New game: no progress, so the story
		assertEquals(new TextFile(GameUtil.rawFile.openEntry(3)).getLine(0), GameUtil.stringTable.getLine(0));
		Play.frames(20);
		int top = storyTop();
		Play.frames(10);
		assertEquals("the story scrolls up a pixel a frame", top - 10, storyTop());
		Play.press(-7);
		assertEquals(12, SceneManager.state);
		assertEquals(0, Battle.gameMode);
		Play.frames(20); // the opening panel
		assertFalse(Battle.inputLocked);
		assertEquals("the stage's backdrop", Battle.stageColor, Play.pixel(120, 200));
	}

	/** The top row of the story's yellow text, or -1. */
	private static int storyTop() {
		for (int y = 160; y < 301; y++) {
			for (int x = 10; x < 60; x++) {
				if (Play.pixel(x, y) == 0xffff00) return y;
			}
		}
		return -1;
	}
}
