/*
 * Drives the menu through the help section list, the about text and the high-score list, checking
 * offsets and scroll positions as keys move, then reads a text file from a stream that yields one
 * byte per read. The drawn helper tells which list rows hold text by sampling screen pixels
 * against the panel's orange background.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

public class HelpTest {

	/** Is anything drawn on the panel in columns x0..x1 of the list row (18 px rows below the header)? */
	static boolean drawn(int x0, int x1, int row) {
		for (int x = x0; x <= x1; x++) {
			for (int y = 0; y < 18; y++) {
				// Row r spans y from 24 + headerOffset + 18r for 18 pixels; any non-orange pixel
				// there counts as drawn.
				if (Play.pixel(x, 24 + GameUtil.headerOffset + row * 18 + y) != Colors.colorOrange) return true;
			}
		}
		return false;
	}

	@Test
	public void helpSectionOpensScrollsAndBackAboutScrollsHighScoresShowFiveScores() throws Exception {
		Play.menu(-6);
		Play.choose(2);
		assertTrue("the section list of table 2", GameUtil.titleMode && GameUtil.subMode);
		Play.press(-2);
		Play.press(-6);
		// A section's text starts on the line after its header entry, so three held frames reach
		// first + 3.
		int first = GameUtil.headerIndices[1] + 1;
		assertEquals("section 2 opens", first, GameUtil.listOffset);
		Play.hold(-2, 3);
		assertEquals("held down scrolls a row a frame", first + 3, GameUtil.listOffset);
		Play.press(-7);
		assertTrue("back to the section list", GameUtil.subMode);
		assertEquals(1, GameUtil.scrollPos[0]);
		Play.press(-7);
		assertNull("back to the menu", GameUtil.stringTable);

		Play.choose(3);
		assertEquals("about: all of table 0", GameUtil.stringTable.lineCount, GameUtil.listRange);
		Play.hold(-2, 3);
		assertEquals(3, GameUtil.listOffset);
		Play.press(-7);
		assertNull(GameUtil.stringTable);

		Play.choose(0);
		Play.choose(2);
		assertEquals("high scores: table 1", 10, GameUtil.listRange);
		// Row 10 is checked too, proving nothing is drawn below the ten rows: names on even rows,
		// scores on odd ones.
		for (int row = 0; row < 11; row++) {
			assertEquals("name on row " + row, row < 10 && row % 2 == 0, drawn(10, 60, row));
			assertEquals("score on row " + row, row < 10 && row % 2 == 1, drawn(180, 231, row));
		}

		// Text from a stream that hands over one byte a call, as a packed build's can.
		byte[] file = {0, 1, 2, 0, 0, 0, 2, 'o', 'k'};
		TextFile text = new TextFile(new DataInputStream(new ByteArrayInputStream(file) {
			public synchronized int read(byte[] b, int off, int len) {
				// Capping each read at one byte means TextFile must keep reading until the whole
				// line has arrived.
				return super.read(b, off, Math.min(len, 1));
			}
		}));
		assertEquals("ok", text.getLine(0));
	}
}
