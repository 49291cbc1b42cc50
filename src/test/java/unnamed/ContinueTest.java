package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ContinueTest {

	@Test
	public void continueResumesTheSavedStageAndStartingAnewAsksThenWipesIt() throws Exception {
		Play.menu(-7);
		// What the result screen saves once stage 1 is cleared (Battle.commitResult).
		GameUtil.savedStage = 1;
		GameUtil.unlockedStages = 2;
		GameUtil.tutorialFlags = 63;
		GameUtil.saveSettings();
		Play.press(-6); // Play
		Play.press(-6); // New game over progress: "continue?"
		Play.frames(6); // the panel opens
		Play.press(-6); // yes
		assertEquals("stage 2", 13, SceneManager.state);
		assertEquals(0, Battle.gameMode);

		// Back to the menu through the stage's pause menu, once its opening pan lets go.
		for (int i = 0; Battle.inputLocked; i++) {
			assertTrue(i < 300);
			Play.frames(1);
		}
		Play.press(-6);
		Play.frames(5);
		Play.press(-4); // Menu
		Play.press(-6);
		Play.frames(15);
		assertEquals(10, SceneManager.state);

		Play.press(-6);
		Play.press(-6);
		Play.frames(6);
		Play.press(-7); // no: "start a new game? the record will be deleted"
		Play.frames(8);
		assertEquals("the question starts on no", 1, GameUtil.scrollPos[0]);
		Play.press(-1);
		Play.press(-5); // yes
		byte[] save = Play.record();
		assertEquals("no stage to continue", 0, save[10]);
		assertEquals("the tutorial anew", 0, save[3]);
		Play.until(12); // the story, then stage 1
	}
}
