package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StageSelectTest {

	@Test
	public void onlyUnlockedStagesAreOfferedAndConfirmStartsTheChosenOne() throws Exception {
		Play.menu(-7);
		GameUtil.unlockedStages = 2; // stages 1 and 2 unlocked
		GameUtil.saveSettings();
		Play.press(-6); // Play
		Play.press(-2);
		Play.press(-6); // Arcade
		Play.frames(4); // the panel opens
		assertEquals(2, GameUtil.scrollLimit[0]);
		Play.press(-3); // from stage 1 left wraps to the last unlocked one
		Play.frames(16); // the cursor moves
		Play.press(-6);
		assertEquals("stage 2", 13, SceneManager.state);
		assertEquals(0, Battle.gameMode);
		assertEquals("an arcade run skips the tutorial", 127, GameUtil.tutorialFlags);
	}
}
