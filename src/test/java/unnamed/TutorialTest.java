package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TutorialTest {

	/** The tutorial's pages are panels across the middle of the screen. */
	static boolean page() {
		return Play.pixel(5, 150) == Colors.colorOrange;
	}

	@Test
	public void eachPageOpensAndClosesAndTheTutorialBitsAreSaved() throws Exception {
		Play.menu(-7);
		Hero.energy = 100; // a full special gauge: the last page opens as soon as its turn comes
		Play.press(-6);
		Play.press(-6);
		Play.press(-7); // the story skipped: stage 1
		Play.frames(20);
		assertTrue("the arrow keys' page is shown", Battle.tutorialTick >= 0);
		assertEquals(0, Play.record()[3]);
		Play.press(-1);
		assertEquals("the page is closed", -1, Battle.tutorialTick);
		// Save offset 49 is byte 3: the tutorial bits are written there.
		assertEquals(3, Play.record()[3]);

		Play.fight(() -> (GameUtil.tutorialFlags & 4) > 0); // the centre key next to the first monster
		assertEquals(7, Play.record()[3]);

		// Once the second monster is beaten and its drops are gone: two pages, each closed by a key
		// after 16 ticks.
		Play.fight(TutorialTest::page);
		Play.frames(17);
		Play.press(-5);
		Play.frames(17);
		assertTrue("the second page", page());
		Play.press(-5);
		assertEquals(31, Play.record()[3]);

		Play.frames(17);
		assertTrue("the last page, at a full gauge", page());
		Play.press(-5);
		assertFalse(page());
		assertEquals("the tutorial is over", 63, Play.record()[3]);
	}
}
