package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HeroWalkTest {

	@Test
	public void arrowsWalkOnTheGridUntilAWallOrTheAreaBoundAndUpAtADoorEntersTheRoom() throws Exception {
		Play.stage(3); // state 14: a side room behind a door at x 2312, row 3
		Hero hero = Battle.hero;
		assertEquals("the first screen", 0, Character.screenX);
		Play.canvas.keyPressed(-3);
		Play.frames(20);
		assertEquals("held at the left bound: the area's left x + 24", Character.screenX + 24, hero.pixelX);
		assertEquals("walking, though blocked", 2, hero.state);
		Play.canvas.keyReleased(-3);
		Play.frames(1); // the release is seen
		Play.hold(-1, 20);
		assertEquals("up stops below the solid top row 0", 1, hero.tileY);
		assertEquals("on the 8-px grid", 0, hero.pixelY - Battle.groundY & 7);
		Play.frames(1); // the release is seen

		// Placed a row below the door, he walks the last step up, and goes on pressing up.
		hero.pixelX = 2312;
		hero.pixelY = (short) (Battle.groundY + 4 * 8);
		hero.updateTileY();
		Play.hold(-1, 3);
		assertFalse("in the side room", Battle.inMap);
		assertEquals("past the map's 10 screens", 3200, Character.screenX);
		Play.frames(1);
		for (int i = 0; Battle.inputLocked; i++) {
			assertTrue(i < 100);
			Play.frames(1);
		}
		// Its exit: left at the room's left bound, where he came in.
		Play.hold(-3, 2);
		assertTrue("back on the map", Battle.inMap);
		assertEquals(2312, hero.pixelX);
		assertEquals(0, Character.screenX);
	}
}
