/*
 * Loads lines of text from a stream: an unsigned short count, one unsigned byte length per line,
 * an int byte length and UTF-8 text. The lengths are summed into start offsets, and each line is
 * the substring between two neighbouring offsets. getLine returns an empty string for indices
 * outside 0..lineCount-1.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public class TextFile {

	public int lineCount;
	private String lines[];
	private static String closingPunctuation = ".,;。，；？！?!、)]}>）'`”";

	public TextFile(DataInputStream stream) throws IOException {
		lineCount = stream.readUnsignedShort();
		Log.logLong("lines", lineCount);
		short offsets[] = new short[lineCount + 1];
		for(int idx = 1; idx <= lineCount; idx++) {
			// Offsets count characters of the decoded string, not bytes; lengths 3 and 5 give
			// offsets 0, 3, 8, and one line is at most 255 characters.
			offsets[idx] = (short) (stream.readUnsignedByte() + offsets[idx - 1]);
		}
		int length = stream.readInt();
		byte buffer[] = new byte[length];
		stream.readFully(buffer, 0, length);
		String joined = new String(buffer, 0, length, "UTF-8");
		lines = new String[lineCount];
		for(int idx = 0; idx < lineCount; idx++) {
			lines[idx] = joined.substring(offsets[idx], offsets[idx + 1]);
		}

		offsets = null;
		joined = null;
		stream = null;
		Log.logPair("Load", (new StringBuffer()).append("Text File End, Lines = ").append(lineCount).toString());

		System.gc();
	}

	public void clear() {
		for(int idx = 0; idx < lineCount; idx++) {
			lines[idx] = null;
		}
		lines = null;
	}

	public String getLine(int index) {
		if(index >= 0 && index < lineCount) {
			return lines[index];
		} else {
			return "";
		}
	}
}
