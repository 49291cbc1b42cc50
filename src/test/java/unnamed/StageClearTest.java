package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Test;

public class StageClearTest {

	/**
	 * Plays by the keys until the stage's result screen is shown (on through the waves and the door
	 * to the boss area). The boss is left one hit point once it comes into the area: this test is of
	 * the result, not of fighting. Returns the score shown.
	 */
	static int clear() throws InterruptedException {
		Play.fight(() -> {
			Enemy boss = Battle.actors[7];
			if (boss.active && boss.targetValue > 1 && boss.pixelX > Character.screenX && boss.pixelX < Character.screenY) {
				boss.targetValue = 1;
			}
			return Battle.resultPending;
		});
		for (long end = System.currentTimeMillis() + 6000; Battle.resultPending; ) {
			assertTrue("the result comes 5 s after the stage's end", System.currentTimeMillis() < end);
			Play.frames(1);
			Thread.sleep(10);
		}
		Play.frames(3);
		assertEquals("the result panel", Colors.colorOrange, Play.pixel(5, 150));
		return Battle.hero.score;
	}

	static int slot(int i) throws Exception {
		return ByteBuffer.wrap(Play.record(), 11 + 4 * i, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
	}

	@Test
	public void theResultKeepsTheScoreSavesProgressAndLeadsOnAndAfterStage15TheCreditsToTheMenu() throws Exception {
		Play.menu(-7);
		// What clearing the waves of stage 14 saves (Battle.commitResult), the tutorial done, and
		// lives to spare for the bot's clumsy fighting.
		GameUtil.savedStage = 3;
		GameUtil.unlockedStages = 4;
		GameUtil.tutorialFlags = 127;
		Hero.lives = 9;
		GameUtil.saveSettings();
		Play.press(-6); // Play
		Play.press(-6); // Continue
		Play.frames(6);
		Play.press(-6);
		assertEquals("the boss area of stage 14", 1, Battle.gameMode);

		int score = clear();
		assertTrue("points for the hits", score > 0);
		Play.press(-6); // next
		assertEquals("the best of slot 3", score, slot(3));
		byte[] save = Play.record();
		assertEquals("stage 15 to continue", 4, save[10]);
		assertEquals("five stages unlocked", 5, save[9]);
		Play.frames(1);
		assertEquals(15, SceneManager.state);
		assertEquals(0, Battle.gameMode);

		score = clear(); // its waves, the door, the boss area
		Play.press(-6);
		assertEquals(score, slot(4));
		assertEquals("the credits", new TextFile(GameUtil.rawFile.openEntry(4)).getLine(0), GameUtil.stringTable.getLine(0));
		Play.until(10);
	}
}
