/*
 * Holds one SpriteData layout loaded from GameUtil.dataPack and draws it through the shared static
 * resource files. Each draw aligns the requested point by its anchor flags, returns early when the
 * layout box misses GameUtil.bufferRect, then walks the cells from last to first, so cell 0 is
 * drawn last. drawCells also derives a row for each top-level cell from its type and y offset and
 * draws only cells that pass the startRow/endRow test; drawLayer draws nested sets without that
 * filter. drawSprite places each frame inside the box according to the caller's transform,
 * combines it with the cell's own transform and draws relative to the buffer's top-left. Every
 * clip check overwrites the shared GameUtil.screenRect.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Draws a sprite made of cells from data; a nested cell is a set from GameUtil.animations
 * drawn recursively, any other cell is one frame from the file picked by fileFor.
 */
public class SpriteRenderer {

	/**
	 * fileFor hands out these shared files by a cell's file id, so a file must be opened before
	 * any cell that names it is drawn.
	 */
	public static BinResourceFile tileFile;
	public static BinResourceFile spriteFile;
	public static BinResourceFile iconFile;
	public static BinResourceFile frameFile;
	public static BinResourceFile effectFile;
	public static BinResourceFile bulletFile;
	public static BinResourceFile cursorFile;
	public static BinResourceFile portraitFile;
	public static BinResourceFile textFile;
	public static BinResourceFile helpFile;
	public SpriteData data;
	/**
	 * Truncated to byte; drawSprite passes both as the cache kind and flag, and a negative offsetX
	 * turns off cached drawing unless forceShow is set.
	 */
	private byte offsetX;
	private byte offsetY;
	private boolean forceShow;

	public SpriteRenderer(boolean fullLoad, int index, int variant, int offX, int offY, boolean showAll) {
		setup(fullLoad, index, variant, offX, offY, showAll);
	}

	/**
	 * Offsets of -1 make shouldDraw false, so frames from this renderer are always fetched through
	 * getImage.
	 */
	public SpriteRenderer(int index, int variant) {
		setup(false, index, variant, -1, -1, false);
	}

	private void setup(boolean fullLoad, int index, int variant, int offX, int offY, boolean showAll) {
		data = new SpriteData();
		offsetX = (byte) offX;
		offsetY = (byte) offY;
		forceShow = showAll;
		try {
			// Any load error is logged and stops GameCanvas instead of propagating.
			data.load(GameUtil.dataPack.getData(), GameUtil.dataPack.getOffset(index), variant, offX, offY, showAll, fullLoad);
		} catch(Exception e) {
			Log.logException(e);
			GameCanvas.stop();
		}
	}

	/**
	 * Checks only the whole layout box with transform 0, so its width and height are never
	 * swapped.
	 */
	public boolean isVisibleAt(int x, int y, int flags) {
		// alignX applies the horizontal anchor flags and alignY the vertical ones; the box is
		// originX wide and originY high.
		return clipAndCheck(alignX(false, 0, x, flags), alignY(false, 0, y, flags), data.originX, data.originY, 0);
	}

	/**
	 * Overwrites the shared GameUtil.screenRect, then returns the result of its intersects check
	 * against GameUtil.bufferRect.
	 */
	protected boolean clipAndCheck(int x, int y, int w, int h, int mode) {
		// transforms 0..3 keep width and height, the others swap them
		switch(mode) {
			case 0:
			case 1:
			case 2:
			case 3:
				GameUtil.screenRect.set(x, y, w, h);
				break;
			default:
				GameUtil.screenRect.set(x, y, h, w);
		}
		if(GameUtil.screenRect.intersects(GameUtil.bufferRect)) {
			return true;
		}
		return false;
	}

	/**
	 * A true result makes the caller skip the cell. Without invert, kindA is ignored and the cell
	 * is skipped when its byte equals kindB or kindC; with invert it is skipped when it equals
	 * none of the three. Example: nested calls pass 0, 127, 127, so without invert cells tagged
	 * 127 are skipped.
	 */
	private boolean matchesCell(SpriteData cells, int index, byte kindA, boolean invert, byte kindB, byte kindC) {
		if(invert) {
			if(cells.extraBytes[index] != kindA && cells.extraBytes[index] != kindB && cells.extraBytes[index] != kindC) {
				return true;
			}
			return false;
		} else if(cells.extraBytes[index] == kindB || cells.extraBytes[index] == kindC) {
			return true;
		}
		return false;
	}

	/**
	 * BOTTOM subtracts the full height and VCENTER half of it, rounded down; example: y 100,
	 * originY 31 and VCENTER give 85.
	 */
	private int alignY(boolean otherSet, int index, int coord, int flags) {
		SpriteData spriteData;
		if(otherSet) {
			spriteData = GameUtil.animations[index];
		} else {
			spriteData = data;
		}
		if((flags & Graphics.BOTTOM) > 0) {
			coord -= spriteData.originY;
		}
		if((flags & Graphics.VCENTER) > 0) {
			coord -= spriteData.originY >> 1;
		}
		return coord;
	}

	/**
	 * Same rule horizontally: RIGHT subtracts originX and HCENTER subtracts originX >> 1.
	 */
	private int alignX(boolean otherSet, int index, int coord, int flags) {
		SpriteData spriteData;
		if(otherSet) {
			spriteData = GameUtil.animations[index];
		} else {
			spriteData = data;
		}
		if((flags & Graphics.RIGHT) > 0) {
			coord -= spriteData.originX;
		}
		if((flags & Graphics.HCENTER) > 0) {
			coord -= spriteData.originX >> 1;
		}
		return coord;
	}

	/**
	 * Unlike drawLayer, the matchesCell skip applies whether or not the set has hasExtraByte.
	 */
	public void drawCells(int startRow, int endRow, int x, int y, int flags, int mode, byte kindA, boolean invert, byte kindB, byte kindC) {
		int baseX = alignX(false, 0, x, flags);
		int baseY = alignY(false, 0, y, flags);
		if(!clipAndCheck(baseX, baseY, data.originX, data.originY, mode)) {
			return;
		}
		int idx = data.count - 1;
		// A type missing from the switch has height 0.
		int row = 0;
		for(; idx >= 0; idx--) {
			if(matchesCell(data, idx, kindA, invert, kindB, kindC))
				continue;
			// The low bit is the flag shouldDraw tests, so types 2 and 3 share the same height.
			switch(data.secondExtra[idx] & 0xFFFE) {
				case 2:
					row = 27;
					break;

				case 4:
					row = 33;
					break;

				case 6:
					row = 25;
					break;

				case 8:
					row = 42;
					break;

				case 10:
					row = 50;
					break;

				case 12:
					row = 19;
					break;

				case 14:
					row = 44;
					break;

				case 16:
					row = 24;
					break;

				case 18:
					row = 49;
					break;

				case 20:
					row = 55;
					break;

				case 22:
					row = 33;
					break;

				case 24:
					row = 52;
					break;

				case 26:
					row = 47;
					break;

				case 28:
					row = 19;
					break;

				case 30:
					row = 146;
					break;

				case 32:
					row = 77;
					break;

				case 34:
					row = 35;
					break;

				case 36:
					row = 24;
					break;

				case 38:
					row = 71;
					break;

				case 40:
					row = 35;
					break;

				case 42:
					row = 32;
					break;

				case 44:
					row = 55;
					break;

				case 46:
					row = 61;
					break;

				case 48:
					row = 30;
					break;

				case 50:
					row = 58;
					break;

				case 52:
					row = 25;
					break;

				case 54:
					row = 53;
					break;

				case 56:
					row = 38;
					break;

				case 58:
					row = 67;
					break;

				case 60:
					row = 63;
					break;

				case 62:
					row = 56;
					break;

				case 64:
				case 66:
					row = 48;
					break;

				case 70:
					// Stores the index before the row filter, so it is set on every call; walking
					// downward, the lowest type-70 index is the one left.
					Battle.spareShort = (short) idx;
					// fall through

				case 68:
					row = 85;
					break;

				default:
					row = 0;
					break;
			}
			// Example: type 2 (height 27), yOffset 100 and groundY 40 give (27 + 100 - 40 - 4) >>
			// 3 = 10.
			row = (row + data.yOffsets[idx] - Battle.groundY - 4) >> 3;
			// When startRow < endRow only cells on exactly startRow are drawn; otherwise every row
			// from startRow upward is drawn, e.g. startRow 5 and endRow 5 draw rows 5, 6 and so
			// on.
			if(startRow < endRow ? startRow != row : startRow > row)
				continue;
			if(data.nested[idx]) {
				// Nested sets are drawn top-left anchored at the cell's offset from the aligned
				// base, with fresh kinds 0, 127, 127 but the caller's invert.
				drawLayer(true, data.spriteIds[idx], baseX + data.xOffsets[idx], baseY + data.yOffsets[idx], Graphics.TOP | Graphics.LEFT, mode, (byte) 0, invert, (byte) 127,
						(byte) 127);
			} else {
				int extraA = 0;
				int extraB = 0;
				switch(data.secondExtra[idx] & 0xFFFE) {
					case 32:
						// Type 32 draws Battle.ambient at the cell's raw offsets instead of a
						// frame, without the base position.
						Battle.ambient.drawSprite(data.xOffsets[idx], data.yOffsets[idx], 0);
						continue;

					// these offsets are computed but not applied to the draw call
					case 34:
						if(Math.abs(row - Battle.hero.tileY) > 3 || !GameUtil.inRange(Battle.hero.pixelX, data.xOffsets[idx] - 40, data.xOffsets[idx] + 88)) {
							extraA = -4;
							extraB = 1;
						}
						break;

					default:
						break;
				}
				drawSprite(shouldDraw(data, idx), data.fileIds[idx], data.spriteIds[idx], offsetX, offsetY,
						data.xOffsets[idx], data.yOffsets[idx],
						baseX, baseY, data.originX, data.originY, data.transforms[idx], mode);
				switch(data.secondExtra[idx] & 0xFFFE) {
					case 2:
						// Type 2 adds Battle.ambient after the frame at the cell's offsets shifted
						// by 23 and 4, again without the base position.
						Battle.ambient.drawSprite(data.xOffsets[idx] + 23, data.yOffsets[idx] + 4, 0);
						break;

					default:
						break;
				}
			}
		}

	}

	public void drawLayer(boolean otherSet, int index, int x, int y, int flags, int mode, byte kindA, boolean invert, byte kindB, byte kindC) {
		SpriteData spriteSet;
		if(otherSet) {
			spriteSet = GameUtil.animations[index];
		} else {
			spriteSet = data;
		}
		int baseX = alignX(otherSet, index, x, flags);
		int baseY = alignY(otherSet, index, y, flags);
		// A set whose box misses the buffer is skipped along with every set nested inside it.
		if(!clipAndCheck(baseX, baseY, spriteSet.originX, spriteSet.originY, mode)) {
			return;
		}
		for(int idx = spriteSet.count - 1; idx >= 0; idx--) {
			if(spriteSet.nested[idx]) {
				// Cells are filtered by matchesCell only when the set carries the extra byte;
				// there is no row filter and no per-type handling here.
				if(spriteSet.hasExtraByte && matchesCell(spriteSet, idx, kindA, invert, kindB, kindC))
					continue;
				drawLayer(true, spriteSet.spriteIds[idx], baseX + spriteSet.xOffsets[idx], baseY + spriteSet.yOffsets[idx], Graphics.TOP | Graphics.LEFT, mode, (byte) 0, invert,
						(byte) 127, (byte) 127);
			} else if(!spriteSet.hasExtraByte || !matchesCell(spriteSet, idx, kindA, invert, kindB, kindC)) {
				drawSprite(shouldDraw(spriteSet, idx), spriteSet.fileIds[idx], spriteSet.spriteIds[idx], offsetX, offsetY,
						spriteSet.xOffsets[idx], spriteSet.yOffsets[idx],
						baseX, baseY, spriteSet.originX, spriteSet.originY, spriteSet.transforms[idx],
						mode);
			}
		}

	}

	/**
	 * Places a frame inside a boxW by boxH layout box. getFrameSize and getFrameTag give the
	 * frame's spans, swapped when the cell's own transform is 4 to 7. The caller's transform then
	 * mirrors or swaps the position: 1 mirrors y, 2 mirrors x, 3 both, and 4 to 7 swap the axes.
	 * Example: rotMode 2, baseX 100, boxW 64, anchorX 10, spanX 20 give drawX = 100 + 64 - 10 - 20
	 * = 134.
	 */
	private void drawSprite(boolean cached, byte fileId, int frame, int kindX, int kindY, int anchorX, int anchorY, int baseX, int baseY,
			int boxW, int boxH, int flipMode, int rotMode) {
		int drawX = baseX + anchorX;
		int drawY = baseY + anchorY;
		int frameSize = fileFor(fileId).getFrameSize(frame);
		int frameTag = fileFor(fileId).getFrameTag(frame);
		int orientation = combineOrientation(flipMode, rotMode);
		int spanX;
		int spanY;
		switch(flipMode) {
			case 4:
			case 5:
			case 6:
			case 7:
				spanX = frameTag;
				spanY = frameSize;
				break;

			default:
				spanX = frameSize;
				spanY = frameTag;
				break;
		}
		switch(rotMode) {
			case 1:
				drawY = (baseY + boxH - anchorY) - spanY;
				break;

			case 2:
				drawX = (baseX + boxW - anchorX) - spanX;
				break;

			case 3:
				drawX = (baseX + boxW - anchorX) - spanX;
				drawY = (baseY + boxH - anchorY) - spanY;
				break;

			case 4:
				drawX = baseX + anchorY;
				drawY = baseY + anchorX;
				break;

			case 5:
				drawX = (baseX + boxH - anchorY) - spanY;
				drawY = baseY + anchorX;
				break;

			case 6:
				drawX = baseX + anchorY;
				drawY = (baseY + boxW - spanX) - anchorX;
				break;

			case 7:
				drawX = (baseX + boxH - anchorY) - spanY;
				drawY = (baseY + boxW - anchorX) - spanX;
				break;

			default:
				break;
		}
		// The clip uses the combined transform, which swaps width and height for codes 4 to 7.
		if(!clipAndCheck(drawX, drawY, frameSize, frameTag, orientation))
			return;
		// Converts to buffer coordinates; 41 is added to y unless SceneManager.state is 10 or
		// Battle.scoreSaved is set.
		int screenX = drawX - GameUtil.bufferRect.getLeft();
		int screenY = drawY - GameUtil.bufferRect.getTop();
		GameCanvas.drawImageTransformed(cached ? fileFor(fileId).getCachedImage(frame, (byte) kindX, (byte) kindY)
				: fileFor(fileId).getImage(frame), screenX, screenY + (SceneManager.state != 10 && !Battle.scoreSaved ? 41 : 0), orientation);
	}

	/**
	 * Picks the cached path: always with forceShow, never with a negative offsetX, otherwise only
	 * for a positive odd secondExtra, so 5 gives true and 4 false.
	 */
	private boolean shouldDraw(SpriteData spriteSet, int index) {
		return forceShow ? true : offsetX < 0 ? false : spriteSet.hasSecondExtra && spriteSet.secondExtra[index] > 0
				&& (spriteSet.secondExtra[index] & 1) == 1;
	}

	/**
	 * Ids not listed return null, so a cell's fileId must be one of these.
	 */
	private BinResourceFile fileFor(byte fileId) {
		switch(fileId) {
			case 3:
				return spriteFile;
			case 55:
				return MenuScene.miscSprites;
			case 4:
				return helpFile;
			case 54:
				return GameUtil.ohFile;
			case 33:
			case 31:
				return cursorFile;
			case 32:
			case 35:
				return portraitFile;
			case 1:
				return tileFile;
			case 10:
				return iconFile;
			case 2:
				return frameFile;
			case 30:
			case 34:
				return bulletFile;
			case 11:
			case 12:
			case 13:
			case 14:
			case 15:
			case 17:
			case 18:
				return effectFile;
			case 50:
			case 51:
			case 52:
			case 53:
				return textFile;
			default:
				return null;
		}
	}

	// combines two transform codes into the single resulting transform
	private int combineOrientation(int orientA, int orientB) {
		if(orientA == 0) {
			return orientB;
		}
		if(orientB == 0) {
			return orientA;
		}
		switch(orientA) {
			case 1:
				switch(orientB) {
					case 1:
						return 0;

					case 2:
						return 3;

					case 3:
						return 2;

					case 4:
						return 5;

					case 5:
						return 4;

					case 6:
						return 7;

					case 7:
						return 6;
				}
				break;

			case 2:
				switch(orientB) {
					case 1:
						return 3;

					case 2:
						return 0;

					case 3:
						return 1;

					case 4:
						return 6;

					case 5:
						return 7;

					case 6:
						return 4;

					case 7:
						return 5;
				}
				break;

			case 3:
				switch(orientB) {
					case 1:
						return 2;

					case 2:
						return 1;

					case 3:
						return 0;

					case 4:
						return 7;

					case 5:
						return 6;

					case 6:
						return 5;

					case 7:
						return 4;
				}
				break;

			case 4:
				switch(orientB) {
					case 1:
						return 6;

					case 2:
						return 5;

					case 3:
						return 7;

					case 4:
						return 0;

					case 5:
						return 2;

					case 6:
						return 1;

					case 7:
						return 3;
				}
				break;

			case 5:
				switch(orientB) {
					case 1:
						return 7;

					case 2:
						return 4;

					case 3:
						return 6;

					case 4:
						return 1;

					case 5:
						return 3;

					case 6:
						return 0;

					case 7:
						return 2;
				}
				break;

			case 6:
				switch(orientB) {
					case 1:
						return 4;

					case 2:
						return 7;

					case 3:
						return 5;

					case 4:
						return 2;

					case 5:
						return 0;

					case 6:
						return 3;

					case 7:
						return 1;
				}
				break;

			case 7:
				switch(orientB) {
					case 1:
						return 5;

					case 2:
						return 6;

					case 3:
						return 4;

					case 4:
						return 3;

					case 5:
						return 1;

					case 6:
						return 2;

					case 7:
						return 0;
				}
				break;
		}
		// Reached only when orientB is outside 1 to 7; for codes 0 to 7 the table composes
		// transforms, e.g. 1 with 1 gives 0 and 4 with 5 gives 2.
		return orientA + orientB;
	}

	/**
	 * Leaves data null, so no draw or visibility call may follow.
	 */
	public void release() {
		data.clear();
		data = null;
	}
}
