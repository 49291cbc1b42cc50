package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TutorialTest {

	@Test
	public void closingTheFirstPageSavesTheTutorialBits() throws Exception {
		Play.menu(-7);
		Play.press(-6);
		Play.press(-6);
		Play.press(-7); // the story skipped: stage 1
		Play.frames(20);
		assertTrue("the arrow keys' page is shown", Battle.tutorialTick >= 0);
		assertEquals(0, Play.record()[3]);
		Play.press(-1);
		assertEquals("the page is closed", -1, Battle.tutorialTick);
		// Save offset 49 is byte 3 (GAPS.md 3: the bits were read instead of written).
		assertEquals(3, Play.record()[3]);
	}
}
