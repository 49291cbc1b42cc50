package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HeroMovesTest {

	@Test
	public void theMagicTheDashAndTheSpecialGoByTheirKeys() throws Exception {
		Play.stage(1);
		Hero hero = Battle.hero;
		// Magic, before the first wave: 3 chooses the next kind and 0 casts it for a charge
		Hero.chosenMagic = 0;
		Hero.magicCharges = 1;
		Play.press(51);
		assertEquals(1, Hero.chosenMagic);
		Play.press(48);
		assertEquals("the wave's cast", 28, hero.state);
		assertEquals(0, Hero.magicCharges);
		for (int i = 0; hero.state != 0; i++) {
			assertTrue("the magic never ended", i < 100);
			Play.frames(1);
		}
		Play.press(48);
		assertEquals("no charge, no magic", 0, hero.state);

		// The dash: the same arrow twice within a few frames, 16 px a tick where a walk goes 8
		Play.press(-4);
		Play.hold(-4, 1);
		assertEquals(9, hero.state);
		int x = hero.pixelX;
		Play.frames(4);
		assertTrue("dashed " + (hero.pixelX - x), hero.pixelX - x > 4 * 8);

		// The special at a full gauge: a monster in view is captured, then struck at the release
		Enemy foe = null;
		for (int i = 0; foe == null; i++) {
			assertTrue("no monster came into view", i < 600);
			Play.frames(1);
			for (Enemy a : Battle.actors) {
				if (hero.state == 0 && a.canAttackFrom(true)) {
					foe = a;
				}
			}
		}
		int health = foe.targetValue;
		int score = hero.score;
		Hero.energy = 100;
		Play.press(57);
		assertEquals(17, hero.state);
		assertEquals(0, Hero.energy);
		boolean captured = false;
		for (int i = 0; hero.state != 0; i++) {
			assertTrue("the special never ended", i < 100);
			captured |= foe.state == 12;
			Play.frames(1);
		}
		assertTrue("captured", captured);
		assertTrue("struck", foe.targetValue < health && hero.score >= score + 50);
	}
}
