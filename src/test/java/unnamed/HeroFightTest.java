package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HeroFightTest {

	@Test
	public void theCentreKeyHurtsAMonsterAndScoresAndALostLifeRevivesTheHero() throws Exception {
		Play.stage(1);
		Hero hero = Battle.hero;
		Play.walk(-4, 136, hero.tileY); // past x 120 the first wave comes
		Enemy foe = null;
		for (int i = 0; foe == null; i++) {
			assertTrue("no monster came within reach", i < 600);
			Play.frames(1);
			for (int k = 0; k < 7; k++) {
				Enemy a = Battle.actors[k];
				if (hero.state == 0 && a.active && !a.flagC && Math.abs(a.tileY - hero.tileY) <= 1 && Math.abs(a.pixelX - hero.pixelX) <= 64) {
					foe = a;
				}
			}
		}
		int health = foe.targetValue;
		Play.press(53); // behind him or not: the blow turns him toward it
		assertTrue("the monster's health", foe.targetValue < health);
		assertTrue("the score", hero.score > 0);
		// The monster's hit effect shows, then ends by itself.
		assertTrue("a hit effect", anyHitEffect());
		Play.frames(10);
		assertFalse("ended", anyHitEffect());

		// A lost life: the monster's next blows find him one hit from death (GameOverTest: the last).
		Hero.lives = 2;
		hero.targetValue = 1;
		for (int i = 0; Hero.lives == 2; i++) {
			assertTrue(i < 600);
			Play.frames(1);
		}
		assertEquals("a life less, health back", 100, hero.targetValue);
		assertFalse(Battle.gameOver);

		// A guard that leaves the map comes back after the same delay each time.
		Enemy guard = Battle.actors[0];
		guard.changeState((byte) 1, false, 200, 100, (byte) 5, 125, 0);
		for (int left = 0; left < 2; left++) {
			for (int i = 0; guard.active; i++) {
				assertTrue("never left", i < 100);
				Play.frames(1);
			}
			int away = 0;
			for (; !guard.active; away++) {
				assertTrue("never came back", away < 100);
				Play.frames(1);
			}
			assertEquals("frames away", 33, away);
		}

		// The monsters' percent rolls: 50 holds about half the time.
		int held = 0;
		for (int i = 0; i < 10000; i++) {
			if (GameUtil.rollPercent(50)) held++;
		}
		assertTrue("50% held " + held + " times in 10000", held > 4500 && held < 5500);
	}

	private static boolean anyHitEffect() {
		for (ActorIndex h : Battle.hazards) {
			if (h.active) return true;
		}
		return false;
	}
}
