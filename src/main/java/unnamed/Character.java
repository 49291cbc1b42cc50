/*
 * Base for battle actors that own a run of sprite frames and test movement against a tile map.
 * poseType drives several switch tables: how many leading frames get flag 1, and the front and
 * back extents, in 8-pixel tiles, that size the body. Extents, facing and pixel position combine
 * into tile indexes looked up in Battle.mapData, and into left and right limits taken from the
 * static screen offsets shared by all characters. Static helpers draw bars and borders, and
 * stepTransition eases currentValue toward targetValue over nine calls.
 */
package unnamed;

public abstract class Character extends Actor {
    /**
     * Element i renders sprite firstIndex + i, so currentIndex must stay between firstIndex and
     * firstIndex + frames.length - 1 whenever a frame is drawn.
     */
    protected SpriteRenderer[]  frames;
    protected boolean               facingRight;
    protected short             firstIndex;
    protected int               stateTimer;
    protected short             currentIndex;
    protected byte             state;
    protected byte              poseType;
    protected byte              yOffset;
    protected short             targetValue;
    protected short             currentValue;
    protected boolean               flagC;
    protected boolean               flagD;
    /**
     * Negative means no transition is running; set it to 0 to start one, and stepTransition counts
     * it up to 9.
     */
    protected byte             transitionStep;
    /**
     * Static, so every character shares these bounds; setScreenOffset writes all four together.
     */
    protected static short      screenX;
    protected static short      screenY;
    protected static short      savedScreenX;
    protected static short      savedScreenY;

    /**
     * Any earlier frames are released before the new array is built.
     */
    protected void initFrames(int frameCount, int firstIdx, boolean hFlip, int refW, int gridW) {
        releaseFrames();

        frames = new SpriteRenderer[frameCount];
        firstIndex = (short)firstIdx;

        // A poseType missing from this switch leaves 0, so every frame gets flag 0; for example
        // poseType 2 with five frames gives flags 1, 1, 1, 0, 0.
        int visibleCount = 0;
        switch (poseType) {
            case 0:   visibleCount = 10; break;
            case 1: case 3:
            case 101: case 102: case 103: visibleCount = 2; break;
            case 2:   case 100: visibleCount = 3; break;
            case 4:   case 5:   case 10: case 13: visibleCount = 4; break;
            case 6:   case 12:  visibleCount = 5; break;
            case 11:            visibleCount = 7; break;
        }

        for (int i = 0; i < frames.length; i++) {
            // Only the hFlip path passes refW and gridW.
            if (hFlip) {
                frames[i] = new SpriteRenderer(false, firstIndex + i, i < visibleCount ? 1 : 0, refW, gridW, true);
            } else {
                frames[i] = new SpriteRenderer(firstIndex + i, i < visibleCount ? 1 : 0);
            }
        }
    }

    protected void releaseFrames() {
        // Returning on null lets this run before initFrames or twice in a row.
        if (frames == null) return;
        for (int i = 0; i < frames.length; i++) {
            frames[i].release();
            frames[i] = null;
        }
        frames = null;
    }

    /**
     * X adds the facing offset when facingRight and subtracts it otherwise; Y is pixelY plus
     * animFrame minus yOffset, and the anchor and transform also switch with facing.
     */
    protected void drawCurrentFrame(byte layer) {
        frames[currentIndex - firstIndex].drawLayer(false, 0,
                pixelX + (facingRight ? (int)facing : -facing),
                pixelY + animFrame - yOffset,
                facingRight ? 40 : 36,
                facingRight ? 2 : 0,
                layer, true, (byte)127, (byte)127);
    }

    /**
     * Same placement as drawCurrentFrame, but always layer 0 with the caller's flip and
     * destination bytes instead of true, 127, 127.
     */
    protected void drawFrameAt(boolean flipX, byte destX, byte destY) {
        frames[currentIndex - firstIndex].drawLayer(false, 0,
                pixelX + (facingRight ? (int)facing : -facing),
                pixelY + animFrame - yOffset,
                facingRight ? 40 : 36,
                facingRight ? 2 : 0,
                (byte)0, flipX, destX, destY);
    }

    /**
     * Each state change restarts stateTimer, so per-state timing counts from zero.
     */
    protected void setState(byte s) {
        state = s;
        stateTimer = 0;
    }

    /**
     * Row-major index into a map Battle.mapColumns wide, with 8-pixel tiles and rows measured from
     * Battle.groundY; dir 2 drops the 8-pixel lift. Example: pixelX 40, pixelY groundY + 24, 30
     * columns, dir 0, facingRight, front extent 2: row (24 - 8) >> 3 = 2, idx 60 + 5 = 65, then
     * 67; facing left it is 65 - 3 = 62.
     */
    protected int getTileIndex(byte dir) {
        int row = (pixelY - Battle.groundY - (dir == 2 ? 0 : 8)) >> 3;
        int idx = row * Battle.mapColumns + (pixelX >> 3);
        switch (dir) {
            case 0:
                idx += facingRight ? getFrontExtent() : -(getFrontExtent() + 1);
                break;
            case 1:
            case 2:
                idx -= facingRight ? getBackExtent() : getFrontExtent();
                break;
        }
        return idx;
    }

    /**
     * backward flips which side is tested; explosion is passed straight to Battle.isSolid.
     */
    protected boolean isMoveBlocked(boolean backward, boolean explosion) {
        // Past the area bound on the side being tested, the move is blocked with no tile check.
        if (facingRight ^ backward ? pixelX >= getBoundRight() : pixelX <= getBoundLeft()) {
            return true;
        }
        // Two stacked tiles are tested. An index outside the map is skipped, so it never frees the move.
        int idx = getTileIndex((byte)0) + (backward ? (facingRight ? -(getTotalExtent() + 1) : (getTotalExtent() + 1)) : 0);
        int maxIdx = Battle.mapData.length - 1;
        for (int row = 0; row < 2; row++) {
            if (GameUtil.inRange(idx, 0, maxIdx) && !Battle.isSolid(explosion, idx)) {
                return false;
            }
            // The second tile tested is the one a row below.
            idx += Battle.mapColumns;
        }
        return true;
    }

    protected boolean isStepBlocked(boolean backward) {
        return isMoveBlocked(backward, false);
    }

    /**
     * Returns true as soon as one of the getTotalExtent() tiles is off the map or solid. Only
     * when every tile is open does it update tileY and return false. With an extent of 0 the
     * loop is skipped and that is the result.
     */
    protected boolean isBlocked(boolean up) {
        // Both directions start at the body's leftmost tile, since dir 1 and 2 subtract the
        // left-side extent, and walk right; up reads the row 8 pixels higher than down.
        int idx = getTileIndex(up ? (byte)1 : (byte)2);
        int maxIdx = Battle.mapData.length - 1;
        for (int i = 0; i < getTotalExtent(); i++) {
            if (!GameUtil.inRange(idx, 0, maxIdx)) {
                return true;
            }
            if (Battle.isSolid(true, idx)) {
                return true;
            }
            idx++;
        }
        super.updateTileY();
        return false;
    }

    protected boolean isBlockedUp() {
        return isBlocked(true);
    }

    protected boolean isBlockedDown() {
        return isBlocked(false);
    }

    /**
     * Tiles the body reaches ahead of pixelX for each poseType; unlisted poses give 0. Example:
     * poseType 10 has 5 ahead and 5 behind, total 10.
     */
    protected int getFrontExtent() {
        switch (poseType) {
            case 0: case 13:
                return 3;
            case 1: case 2: case 3: case 11: case 12:
            case 100: case 101: case 102: case 103:
                return 2;
            case 4: case 5: case 6:
                return 1;
            case 10:
                return 5;
            default:
                return 0;
        }
    }

    protected int getBackExtent() {
        switch (poseType) {
            case 0: case 1: case 2: case 3: case 13:
            case 100: case 101: case 102: case 103:
                return 3;
            case 4: case 5: case 6: case 11: case 12:
                return 2;
            case 10:
                return 5;
            default:
                return 0;
        }
    }

    protected int getTotalExtent() {
        return getFrontExtent() + getBackExtent();
    }

    /**
     * Example: poseType 1 gives 3 - 2 = 1; poseType 0 gives 0.
     */
    protected int getExtentDiff() {
        return getBackExtent() - getFrontExtent();
    }

    protected static void setScreenOffset(int x, int y) {
        screenX = (short)x;
        screenY = (short)y;
        savedScreenX = screenX;
        // Example: y 400 stores 160; zero or negative y stores 0.
        savedScreenY = screenY > 0 ? (short)(screenY - 240) : (short)0;
    }

    protected int getBoundLeft() {
        // The left limit grows by the extent on the left side, back when facing right and front
        // when facing left, in pixels.
        return screenX + ((facingRight ? getBackExtent() : getFrontExtent()) << 3);
    }

    protected int getBoundRight() {
        // The right limit is taken from screenY. Example: facingRight, poseType 0, screenY 480
        // gives 480 - 24 = 456.
        return screenY - ((facingRight ? getFrontExtent() : getBackExtent()) << 3);
    }

    /**
     * dir 0 and 1 move one tile up or down and keep tileY in step; dir 2 and 3 shift pixelX only.
     */
    protected void move(byte dir) {
        switch (dir) {
            case 0:
                pixelY -= 8;
                tileY--;
                break;
            case 1:
                pixelY += 8;
                tileY++;
                break;
            case 2:
                pixelX -= 8;
                break;
            case 3:
                pixelX += 8;
                break;
        }
    }

    protected static final void drawFrameBorder(int x, int y, int len, int color1, int color2) {
        GameUtil.drawLineColored(color1, x, y, x + len - 2, y);
        GameUtil.drawLineColored(color2, x, y + 6, x + len - 2, y + 6);
        GameUtil.drawLineColored(color1, x + len - 2, y, x + len + 1, y + 3);
        GameUtil.drawLineColored(color1, x + len - 2, y + 6, x + len + 1, y + 3);
        GameUtil.drawLineColored(color2, x + len - 2, y + 7, x + len + 1, y + 4);
        GameUtil.drawLineColored(color2, x + len - 1, y + 7, x + len + 1, y + 5);
    }

    /**
     * A len - 2 by 5 block followed by two narrowing one-pixel columns that round off the right
     * end.
     */
    protected static final void drawTicks(int x, int y, int len, int color) {
        GameUtil.fillRectColored(color, x, y + 1, len - 2, 5);
        GameUtil.drawLineColored(color, x + len - 2, y + 1, x + len - 2, y + 5);
        GameUtil.drawLineColored(color, x + len - 1, y + 2, x + len - 1, y + 4);
    }

    protected static final void drawBar(int x, int y, int val, int maxVal, int len, int color) {
        // Clipping to val * len / maxVal pixels cuts the tick shape at that fraction, so maxVal
        // must be nonzero. Example: val 30, maxVal 100, len 50 gives 15 pixels.
        GameCanvas.graphics.setClip(x, y + 1, val * len / maxVal, 5);
        drawTicks(x, y, len, color);
        // The clip goes back to the full 240 by 320 screen.
        GameCanvas.graphics.setClip(0, 0, 240, 320);
    }

    protected static final void drawProgressBar(boolean color, int val, int maxVal, int maxLen, int offX, int offY) {
        offY++;
        int typ = color ? 1 : 2;
        int len = val * maxLen / maxVal;
        // Any positive value shows at least one pixel.
        if (val > 0 && len <= 0) len = 1;
        if (len > 0) {
            int clamped = len > maxLen - 2 ? maxLen - 2 : len;
            // The body is drawn in 16-pixel slices from source x 1, the last slice holding the
            // remainder. Example: maxLen 50, val 40, maxVal 50: len 40, slices 16, 16 and 8 at
            // offX, offX + 16 and offX + 32.
            int whole = clamped >> 4;
            for (int i = 0; i <= whole; i++) {
                clipRect.set(1, 0, i == whole ? clamped % 16 : 16, 5);
                GameUtil.drawClipped(SpriteRenderer.frameFile.getImage(typ), clipRect, offX + (i << 4), offY, 20, 0);
            }
            // One-pixel left cap from source x 0.
            clipRect.set(0, 0, 1, 5);
            GameUtil.drawClipped(SpriteRenderer.frameFile.getImage(typ), clipRect, offX, offY, 20, 0);
            // The right cap appears only past maxLen - 2: two pixels from source x 17 when full,
            // otherwise one.
            if (len > maxLen - 2) {
                clipRect.set(17, 0, len == maxLen ? 2 : 1, 5);
                GameUtil.drawClipped(SpriteRenderer.frameFile.getImage(typ), clipRect, offX + maxLen - 2, offY, 20, 0);
            }
        }
    }

    protected void stepTransition() {
        if (transitionStep < 0) return;
        // Shift binds looser than subtraction, so the gap itself is shifted. Calls 3, 5 and 7
        // close a quarter, a third and half of the gap, and call 9 snaps. Example: 100 toward 0
        // gives 75, 50, 25, then 0.
        switch (++transitionStep) {
            case 3:  currentValue -= currentValue - targetValue >> 2; break;
            case 5:  currentValue -= (currentValue - targetValue) / 3; break;
            case 7:  currentValue -= currentValue - targetValue >> 1; break;
            case 9:  currentValue = targetValue; transitionStep = -1; break;
        }
    }
}
