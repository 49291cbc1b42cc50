package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ItemTest {

	@Test
	public void aBrokenContainerDropsAnItemAndEachKindPickedUpGivesItsOwn() throws Exception {
		Play.stage(1);
		Hero hero = Battle.hero;
		// Stage 1's first container stands at (200, 132), row 10, and holds one item of kind 0
		// (tools/MakeData.java).
		Play.walk(-1, 64, 10);
		Play.walk(-4, 136, 10);
		ActorIndex item = Battle.items[ActorIndex.nextItem];
		int charges = Hero.magicCharges;
		Play.press(53);
		Play.frames(4);
		assertTrue("dropped", item.active);
		assertEquals(10, item.tileY);
		Play.walk(-4, item.pixelX, 10);
		Play.frames(10); // a dropped item hops out of reach first
		assertFalse("picked up", item.active);
		assertEquals("kind 0: a magic charge", charges + 1, Hero.magicCharges);

		// Monsters drop the other kinds (Enemy.pickDropKind: 0..12, 14..22), placed here at his feet.
		hero.targetValue = 50;
		int energy = Hero.energy;
		int score = hero.score;
		pickUp(14);
		assertTrue("health", hero.targetValue > 50);
		pickUp(17);
		assertTrue("the special gauge", Hero.energy > energy);
		pickUp(19);
		assertTrue("score", hero.score > score);
		// The HUD draws the chosen magic as oh image 2 + chosenMagic (10 images).
		pickUp(12);
		assertTrue("the chosen magic stays one of the three that keys 1 and 3 cycle", Hero.chosenMagic <= 2);
	}

	private static void pickUp(int kind) {
		ActorIndex item = Battle.items[ActorIndex.nextItem];
		item.spawn((byte) kind, Battle.hero.pixelX, Battle.hero.pixelY, false);
		Play.frames(1);
		assertFalse(item.active);
	}
}
