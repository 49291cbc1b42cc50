/*
 * Reads a packed classpath resource: a key byte, an entry count and an offset table, then entry
 * bytes that are each stored raised by the key. The three-argument constructor keeps only the
 * bytes before entry preloadCount in memory and leaves the stream open so readNextImage can decode
 * later entries one after another. The one-argument constructor reads the data up to the last
 * offset and closes the stream. getImage and getCachedImage turn an in-memory entry into an Image,
 * directly or through a small cache whose slots are reused by age. The getFrame methods read
 * big-endian fields at fixed positions inside preloaded entries.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public class BinResourceFile {

	private String resourceName;
	private int entryCount;
	private int preloadCount = 0;
	private byte data[];
	private int offsets[];
	public Image image;
	private DataInputStream stream;
	private int currentIndex;
	/**
	 * First header byte; it is subtracted from the count, from each offset times its index, and
	 * from every data byte.
	 */
	private int decodeKey;
	private short cacheSize;
	private Image cachedImages[];
	private short cacheKeys[];
	/**
	 * Ages hold a permutation of 0..cacheSize-1 after clearCache; age 0 marks the least recently
	 * used slot, which findCacheSlot replaces on a miss.
	 */
	private short cacheAge[];
	private byte cacheKinds[];
	private byte cacheFlags[];

	/**
	 * Leaves the stream positioned at entry preloadCount for readNextImage; the cache arrays are
	 * allocated only when preloadCount is positive, because readHeader returns before that step
	 * otherwise.
	 */
	public BinResourceFile(String resourceName, int preloadCount, int cacheCount) {
		entryCount = 0;
		decodeKey = 0;
		cacheSize = 0;
		this.resourceName = resourceName;
		this.preloadCount = preloadCount;
		cacheSize = (short) cacheCount;
		stream = new DataInputStream("".getClass().getResourceAsStream((new StringBuffer()).append("/").append(resourceName).toString()));
		readHeader();
		Log.logPair("Open", (new StringBuffer()).append("Bin Files ").append(resourceName).append(" OK").toString());
	}

	public BinResourceFile(String resourceName) throws IOException {
		entryCount = 0;
		decodeKey = 0;
		cacheSize = 0;
		this.resourceName = resourceName;
		preloadCount = 0;
		cacheSize = 0;
		stream = new DataInputStream("".getClass().getResourceAsStream((new StringBuffer()).append("/").append(resourceName).toString()));
		readHeader();
		// The last offset is the end of the data, so entries 0 to entryCount - 2 each end where
		// the next offset begins.
		data = new byte[offsets[entryCount - 1]];
		stream.readFully(data);
		for(int idx = 0; idx < data.length; idx++)
			data[idx] -= decodeKey;
		currentIndex = 0;
		stream.close();
		Log.logPair("Open", (new StringBuffer()).append("Bin Files ").append(resourceName).append(" OK").toString());
	}

	public int getOffset(int index) {
		if(index >= 0 && index < entryCount) {
			return offsets[index];
		} else {
			return -1;
		}
	}

	public byte[] getData() {
		return data;
	}

	public void unload() {
		clearCache();
		data = null;
		offsets = null;
	}

	private void readHeader() {
		try {
			currentIndex = 0;
			decodeKey = stream.readUnsignedByte();
			// Example: key 5 and a stored count of 105 give 100 entries, and a stored offset of
			// 1010 at index 2 becomes 1010 - 10 = 1000.
			entryCount = stream.readUnsignedShort() - decodeKey;
			offsets = new int[entryCount];
			for(int idx = 0; idx < entryCount; idx++)
				offsets[idx] = stream.readInt() - decodeKey * idx;

			if(preloadCount <= 0) {
				return;
			}
			// Offsets are relative to the first entry, so offsets[preloadCount] is the length of
			// entries 0..preloadCount-1; preloadCount must stay below entryCount.
			data = new byte[offsets[preloadCount]];
			stream.readFully(data);
			for(int idx = 0; idx < data.length; idx++)
				data[idx] -= decodeKey;

			if(cacheSize > 0) {
				cachedImages = new Image[cacheSize];
				cacheKeys = new short[cacheSize];
				cacheAge = new short[cacheSize];
				cacheKinds = new byte[cacheSize];
				cacheFlags = new byte[cacheSize];
				clearCache();
			}
			currentIndex = preloadCount;
		} catch(Throwable e) {
			throw sneakyThrow(e);
		}
	}

	public DataInputStream openEntry(int index) throws IOException {
		closeStream();
		stream = new DataInputStream("".getClass().getResourceAsStream((new StringBuffer()).append("/").append(resourceName).toString()));
		// Skips the header of 1 key byte, 2 count bytes and 4 bytes per offset; with 100 entries
		// the entry data starts 403 bytes in.
		stream.skip((entryCount << 2) + 3 + offsets[index]);
		currentIndex = index;
		return stream;
	}

	public void closeStream() {
		try {
			stream.close();
		} catch(Exception e) {
		}
		stream = null;
	}

	public Image readNextImage() {
		try {
			Log.logLong("loadImageFromRawData", currentIndex);
			Image image = null;
			// Needs the stream positioned at the start of entry currentIndex; an empty entry
			// yields null but still advances to the next index.
			int size = offsets[currentIndex + 1] - offsets[currentIndex];
			if(size > 0) {
				byte buffer[] = new byte[size];
				stream.readFully(buffer);
				for(int idx = 0; idx < buffer.length; idx++)
					buffer[idx] -= decodeKey;

				image = Image.createImage(buffer, 0, buffer.length);
				buffer = null;
			}
			currentIndex++;
			return image;
		} catch(Throwable t) {
			throw sneakyThrow(t);
		}
	}

	/**
	 * Returns the slot that already holds this key, kind and flag; on a miss it builds the image
	 * into the oldest slot.
	 */
	private short findCacheSlot(int key, byte kind, byte flag) {
		for(short slot = 0; slot < cacheSize; slot++)
			if(cacheKeys[slot] == key && cacheKinds[slot] == kind && cacheFlags[slot] == flag)
				return slot;

		short slot = 0;
		// If no slot has age 0, slot 0 is overwritten.
		for(short idx = 0; idx < cacheSize; idx++)
			if(cacheAge[idx] == 0) {
				slot = idx;
				break;
			}

		cachedImages[slot] = createRawImage(key, kind, flag);
		cacheKeys[slot] = (short) key;
		cacheKinds[slot] = kind;
		cacheFlags[slot] = flag;
		return slot;
	}

	public void clearCache() {
		image = null;
		if(cacheSize == preloadCount) {}
		// Ages restart as the slot numbers, so slot 0 is the first one replaced.
		for(short slot = 0; slot < cacheSize; slot++) {
			cacheKeys[slot] = -1;
			cacheAge[slot] = slot;
			cacheKinds[slot] = -1;
			cacheFlags[slot] = -1;
			cachedImages[slot] = null;
		}

	}

	public Image getCachedImage(int key, byte kind, byte flag) {
		return fetchImage(key, kind, flag);
	}

	public Image getImage(int key) {
		if(preloadCount == cacheSize) {}
		return fetchImage(key, (byte) -1, (byte) -1);
	}

	private Image fetchImage(int key, byte kind, byte flag) {
		image = null;
		if(cacheSize > 0) {
			short slot = findCacheSlot(key, kind, flag);
			// Example with 3 slots and ages [0,1,2]: touching slot 0 sets it to 3, then every age
			// above 0 drops by one, giving [2,0,1].
			short oldAge = cacheAge[slot];
			cacheAge[slot] = cacheSize;
			for(short idx = 0; idx < cacheSize; idx++)
				if(cacheAge[idx] > oldAge)
					cacheAge[idx]--;

			image = cachedImages[slot];
		} else {
			image = createRawImage(key, kind, flag);
		}
		return image;
	}

	private Image createRawImage(int key, byte kind, byte flag) {
		Image image = null;
		try {
			int start = offsets[key];
			int len = offsets[key + 1] - offsets[key];
			if(len == 0) {
				return null;
			}
			// A negative kind decodes the entry bytes directly; otherwise a copy is rebuilt
			// through GameUtil.buildPalettedImage with the frameIndex entries picked by kind and
			// flag.
			if(kind < 0) {
				image = Image.createImage(data, start, len);
			} else {
				byte raw[] = new byte[len];
				System.arraycopy(data, start, raw, 0, len);
				image = GameUtil.buildPalettedImage(raw, GameUtil.frameIndex[kind], GameUtil.frameIndex[flag]);
			}
		} catch(Exception ex) {
			// Any failure, including a key with no following offset, is logged and leaves the
			// result null.
			Log.logPair((new StringBuffer()).append("ERR ").append(resourceName).toString(), (new StringBuffer()).append("createRawTemp @ ").append(key).toString());
		}
		return image;
	}

	public int getFrameFlags(int idx) {
		// Only preloaded entries are in data; later indices read as 0.
		if(idx >= preloadCount) {
			return 0;
		}
		int offset = offsets[idx];
		return 0xff & data[offset + 23];
	}

	public int getFrameAnchor(int idx) {
		if(idx >= preloadCount) {
			return 0;
		}
		int offset = offsets[idx];
		return 0xff & data[offset + 19];
	}

	public int getFrameTag(int idx) {
		if(idx >= preloadCount) {
			return 0;
		}
		int offset = offsets[idx];
		// Bytes 20 to 23 form a big-endian int, so 00 00 01 2C gives 300; getFrameFlags returns
		// the low byte of this value.
		return (0xff & data[offset + 23]) | ((0xff & data[offset + 22]) << 8) | ((0xff & data[offset + 21]) << 16) | ((0xff & data[offset + 20]) << 24);
	}

	public int getFrameSize(int idx) {
		if(idx >= preloadCount) {
			return 0;
		}
		int offset = offsets[idx];
		// Same big-endian read over bytes 16 to 19; getFrameAnchor returns its low byte.
		return (0xff & data[offset + 19]) | ((0xff & data[offset + 18]) << 8) | ((0xff & data[offset + 17]) << 16) | ((0xff & data[offset + 16]) << 24);
	}

	// rethrows checked exceptions without declaring them
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
