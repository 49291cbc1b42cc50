package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GameOverTest {

	/** On the last life with one hit point left, stands until a monster's blow opens the game-over menu. */
	static void dieByAMonster() {
		Hero.lives = 1;
		Battle.hero.targetValue = 1;
		boolean red = false;
		for (int i = 0; !Battle.gameOver; i++) {
			assertTrue(i < 2000);
			Play.frames(1);
			red |= Play.pixel(120, 200) == 0xff0000;
		}
		assertTrue("the red fade comes first", red);
		Play.frames(3); // the menu opens
	}

	@Test
	public void onTheLastLifeContinueRestoresTheHeroAndMenuLeaves() throws Exception {
		Play.stage(1);
		Play.hold(-4, 10); // far enough in for the first monster

		dieByAMonster();
		Play.press(-6); // continue; the key must not reach play too (it would open the pause menu)
		assertFalse(Battle.gameOver);
		assertEquals("lives back", 3, Hero.lives);
		assertEquals("full health", 100, Battle.hero.targetValue);
		int x = Battle.hero.pixelX;
		Play.hold(-4, 4);
		assertTrue("play goes on", Battle.hero.pixelX != x);

		dieByAMonster();
		Play.press(-2);
		Play.press(-6); // menu
		Play.frames(2);
		assertEquals(10, SceneManager.state);
	}
}
