/*
 * Shared static helpers for a MIDP game: loading resource packs and the save record, sound gating,
 * anchored and clipped image drawing, digit strips, scrolling menus and text lists, PNG palette
 * recolouring, key tests and random numbers. loadResources must run first: it opens the save
 * record, allocates the arrays that initSettings fills, indexes the section headers of text table
 * 2 and builds the sound players. Menu selection state (initScroll/updateScroll) and text-list
 * state (setListState, scrollByInput, clampScroll, drawList) live in static fields shared by every
 * caller. Key tests read GameCanvas.prevKey or pendingKey, which clearKeys resets to a sentinel.
 */
package unnamed;

import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameUtil {
  /**
   * Resource packs opened by loadResources; each has its stream closed right after construction,
   * so later reads go through the pack's own open calls (rawFile.openEntry in loadTextTable).
   */
  public static BinResourceFile dataPack;
  public static BinResourceFile paletteFile;
  public static BinResourceFile rawFile;
  public static BinResourceFile menuPubFile;
  public static BinResourceFile ohFile;

  public static Rect screenRect;
  public static Rect bufferRect;

  /**
   * Allocated with 5 slots in loadResources; frameIndex is rebuilt with 28 empty rows on every
   * loadResources call.
   */
  public static SpriteData[] animations;
  public static int[][] frameIndex;

  public static final int[] loadingColors = new int[]{10812, 4892, 4194424, 1900854, 7209472, 2098176, 5719296, 2233344};

  /**
   * Line numbers in text table 2 of lines starting with '^', found by loadResources; at most 11
   * are recorded, and any slots past the last header found stay 0.
   */
  public static short[] headerIndices;
  public static boolean ready;

  /**
   * Mirrors of save-record bytes, filled by initSettings and written back by saveSettings at the
   * same offsets.
   */
  public static byte volume;
  public static byte difficulty;
  public static byte tutorialFlags;
  public static byte unlockedStages;
  public static byte savedStage;

  /**
   * Allocated with 5, 14 and 7 entries in loadResources; initSettings and saveSettings loop over
   * exactly these counts, so resizing one needs the matching loop changed.
   */
  public static int[] highScores;
  public static byte[] itemCounts;
  public static byte[] skillLevels;
  public static byte savedHealth;

  /**
   * Thirteen players; index i below 10 is built with id i, and indices 10 to 12 with ids 100 to
   * 102.
   */
  public static SoundPlayer[] sounds;
  /**
   * Counts calls to showHint, masked to 0..7.
   */
  public static int hintTimer;
  public static int pendingAction;

  /**
   * Per-slot selection state for up to four menus, allocated on the first initScroll. rowWidth,
   * scrollPage and lastPage are single values shared by all slots, so only one paged menu can be
   * tracked at a time.
   */
  private static int[] maxValues;
  private static byte[] scrollTypes;
  private static int rowWidth;
  private static int scrollPage;
  private static int lastPage;

  private static boolean[] wrapFlags;
  /**
   * Published per-slot position and item count; scrollPos[0] also chooses the text section in
   * setListState, drawList and clampScroll.
   */
  public static int[] scrollPos;
  public static int[] scrollLimit;
  public static int stepSize;
  public static int pageCount;
  /**
   * The currently loaded text table, or null; loadTextTable loads only when this is null, and
   * closeText or loadResources clear it.
   */
  public static TextFile stringTable;
  /**
   * First table line shown in the list view and how many lines the view covers; clampScroll keeps
   * listOffset between the view's first line and listRange - visibleRows past it.
   */
  public static int listOffset;
  public static int listRange;

  /**
   * Scrollbar geometry in pixels, set by setListState and clampScroll and drawn by drawList.
   */
  public static boolean hasScrollbar;
  public static int thumbSize;
  public static int thumbTravel;
  public static int thumbPos;
  public static int visibleRows;

  /**
   * listHeight is visibleRows * 18; headerOffset is the pixel gap above the first list row.
   */
  public static int listHeight;
  public static int headerOffset;
  /**
   * titleMode picks the sectioned view of the table; subMode inside it shows the header list
   * instead of one section's lines; savedOffset keeps the header list's offset while a section is
   * open.
   */
  public static boolean titleMode;
  public static boolean subMode;
  public static int savedOffset;

  /**
   * Seeded from the clock, so sequences differ between runs.
   */
  private static Random rng = new Random(System.currentTimeMillis());

  /**
   * Loads settings from the save record into the static fields. A zero at save offset 1 means the
   * record was never set up: defaults are written and offset 1 is set to 1, so this runs once per
   * record. Requires highScores, itemCounts and skillLevels to be allocated already, as
   * loadResources does.
   */
  public static final void initSettings(boolean fullReset) {
    if(GameCanvas.readSaveByte(1) == 0) {
      GameCanvas.writeSaveByte((byte) 1, 1);
      GameCanvas.writeSaveByte((byte) 3, 17);
      GameCanvas.writeSaveByte((byte) 0, 33);
      GameCanvas.writeSaveByte((byte) 0, 161);
      GameCanvas.writeSaveByte((byte) 0, 49);
      GameCanvas.writeSaveByte((byte) 3, 65);
      GameCanvas.writeSaveByte((byte) 100, 81);
      GameCanvas.writeSaveByte((byte) 0, 97);
      GameCanvas.writeSaveByte((byte) 0, 113);
      GameCanvas.writeSaveByte((byte) 0, 129);
      int i;
      // Only a full reset also resets the byte at 145 (read back as unlockedStages) to 1 and the
      // five high scores to 0; otherwise those keep whatever the record holds.
      if(fullReset) {
        GameCanvas.writeSaveByte((byte) 1, 145);

        for(i = 0; i < 5; ++i) {
          GameCanvas.writeSavePacked(0, 180, i);
        }
      }

      // Even-indexed item entries default to -1 and odd ones to 0, e.g. index 0 gets -1 and index
      // 1 gets 0; all seven skill entries default to -1.
      for(i = 0; i < 14; ++i) {
        GameCanvas.writeSavePacked((i & 1) == 0?-1:0, 497, i);
      }

      for(i = 0; i < 7; ++i) {
        GameCanvas.writeSavePacked(-1, 721, i);
      }

      // Persists the defaults before they are read back below, so the fields always come from the
      // record.
      GameCanvas.saveRecord();
    }

    volume = GameCanvas.readSaveByte(17);
    difficulty = GameCanvas.readSaveByte(33);
    tutorialFlags = GameCanvas.readSaveByte(49);
    unlockedStages = GameCanvas.readSaveByte(145);
    savedStage = GameCanvas.readSaveByte(161);
    Hero.lives = GameCanvas.readSaveByte(65);
    savedHealth = GameCanvas.readSaveByte(81);
    Hero.energy = GameCanvas.readSaveByte(97);
    Hero.magicCharges = GameCanvas.readSaveByte(113);
    Hero.chosenMagic = GameCanvas.readSaveByte(129);

    int i;
    for(i = 0; i < 5; ++i) {
      highScores[i] = GameCanvas.readSavePacked(180, i);
    }

    for(i = 0; i < 14; ++i) {
      itemCounts[i] = (byte)GameCanvas.readSavePacked(497, i);
    }

    for(i = 0; i < 7; ++i) {
      skillLevels[i] = (byte)GameCanvas.readSavePacked(721, i);
    }

  }

  /**
   * Writes every mirrored field back to the offsets initSettings reads from, then commits the
   * record; the packed values are stored at the same base offsets and indices.
   */
  public static final void saveSettings() {
    GameCanvas.writeSaveByte(volume, 17);
    GameCanvas.writeSaveByte(difficulty, 33);
    GameCanvas.writeSaveByte(tutorialFlags, 49);
    GameCanvas.writeSaveByte(unlockedStages, 145);
    GameCanvas.writeSaveByte(savedStage, 161);
    GameCanvas.writeSaveByte(Hero.lives, 65);
    GameCanvas.writeSaveByte(savedHealth, 81);
    GameCanvas.writeSaveByte(Hero.energy, 97);
    GameCanvas.writeSaveByte(Hero.magicCharges, 113);
    GameCanvas.writeSaveByte(Hero.chosenMagic, 129);

    int i;
    for(i = 0; i < 5; ++i) {
      GameCanvas.writeSavePacked(highScores[i], 180, i);
    }

    for(i = 0; i < 14; ++i) {
      GameCanvas.writeSavePacked(itemCounts[i], 497, i);
    }

    for(i = 0; i < 7; ++i) {
      GameCanvas.writeSavePacked(skillLevels[i], 721, i);
    }

    GameCanvas.saveRecord();
  }

  /**
   * Runs the one-time start-up sequence. The record is loaded first because initSettings reads it
   * at the end, and the score, item and skill arrays must exist before that call.
   */
  public static final void loadResources() throws IOException {
    GameCanvas.loadRecord();
    dataPack = new BinResourceFile("data");
    dataPack.closeStream();
    paletteFile = new BinResourceFile("plt");
    paletteFile.closeStream();
    // The two-argument forms of the constructor are used for raw, menupub and oh; the pack name
    // alone is used for data and plt.
    rawFile = new BinResourceFile("raw", 0, 0);
    rawFile.closeStream();
    menuPubFile = new BinResourceFile("menupub", 33, 33);
    menuPubFile.closeStream();
    ohFile = new BinResourceFile("oh", 10, 10);
    ohFile.closeStream();
    screenRect = new Rect(0, 0, 0, 0);
    bufferRect = new Rect(0, 0, 0, 0);
    Actor.clipRect = new Rect(0, 0, 0, 0);
    animations = new SpriteData[5];
    if(frameIndex != null) {
      for(int i = 0; i < frameIndex.length; ++i) {
        frameIndex[i] = null;
      }

      frameIndex = (int[][])null;
    }

    frameIndex = new int[28][];
    highScores = new int[5];
    itemCounts = new byte[14];
    skillLevels = new byte[7];
    headerIndices = new short[11];
    // Table 2 is loaded only to find its '^' headers, and is released afterwards so the next
    // loadTextTable call can load any table.
    loadTextTable(2);
    int lineCount = stringTable.lineCount;
    int headerCount = 0;

    // lines starting with '^' mark section headers
    for(int line = 0; line < lineCount; ++line) {
      if(stringTable.getLine(line).length() >= 1 && stringTable.getLine(line).substring(0, 1).equals("^")) {
        headerIndices[headerCount] = (short)line;
        ++headerCount;
        // Stops scanning once all 11 header slots are used, so later headers are ignored.
        if(headerCount >= headerIndices.length) {
          break;
        }
      }
    }

    stringTable.clear();
    stringTable = null;
    sounds = new SoundPlayer[13];

    for(int i = 0; i < sounds.length; ++i) {
      sounds[i] = new SoundPlayer(i + (i < 10?0:90));
    }

    // Full reset applies only when the record has never been initialised.
    initSettings(true);
    MenuScene.gameStarted = false;
  }

  /**
   * Adds half the value (rounded down) once per difficulty level, e.g. value 10 at difficulty 2
   * gives 10 + 5 * 2 = 20.
   */
  public static final int scaleRow(int value) {
    return value + (value >> 1) * difficulty;
  }

  /**
   * When hidden, the fill colour takes the tick value itself; otherwise it reverts to the stage
   * colour.
   */
  public static final void setTransition(boolean hidden, int tick) {
    Battle.hidden = hidden;
    Battle.fillColor = hidden?tick:Battle.stageColor;
  }

  /**
   * Starts a looping sound only after ready is set. In scene state 10 every index plays; in any
   * other state, once the battle is over, only index 9 may start.
   */
  public static final void playMusic(int index) {
    if(!ready) return;
    switch(SceneManager.state) {
    case 10:
      break;
    default:
      if(Battle.gameOver) {
        switch(index) {
        case 9:
          break;
        default:
          return;
        }
      }
    }

    GameCanvas.startLoop(sounds[index]);
  }

  /**
   * One-shot counterpart of playMusic: index 7 is never played, and outside scene state 10 a
   * pending result lets only index 8 through.
   */
  public static final void playEffect(int index) {
    if(!ready) return;
    if(index == 7) return;
    switch(SceneManager.state) {
    case 10:
      break;
    default:
      if(Battle.resultPending) {
        switch(index) {
        case 8:
          break;
        default:
          return;
        }
      }
    }

    GameCanvas.startOnce(sounds[index]);
  }

  /**
   * Blinks the prompt: the text is drawn while the pre-increment counter is 0 to 3 and skipped for
   * 4 to 7, so it shows for four calls out of every eight.
   */
  public static final void showHint() {
    if(hintTimer++ < 4) {
      drawOutlinedText("Bấm phím bất kỳ để bắt đầu", 16777215, 0, 120, 300, 17);
    }

    hintTimer &= 7;
  }

  /**
   * Draws four copies reflected around (centerX, centerY). XOR with 12 swaps the LEFT and RIGHT
   * anchor bits, 48 swaps TOP and BOTTOM, and 60 swaps both, so each copy mirrors its position and
   * its anchor. E.g. x 100 with centerX 120 puts the mirrored copy at 140.
   */
  public static final void drawMirrored(Image image, int x, int y, int anchor, int centerX, int centerY) {
    drawAnchored(image, x, y, anchor, 0);
    drawAnchored(image, (centerX << 1) - x, y, anchor ^ 12, 2);
    drawAnchored(image, x, (centerY << 1) - y, anchor ^ 48, 1);
    drawAnchored(image, (centerX << 1) - x, (centerY << 1) - y, anchor ^ 60, 3);
  }

  /**
   * Converts anchor bits (HCENTER 1, VCENTER 2, RIGHT 8, BOTTOM 32) to a top-left position using
   * the drawn size, then draws with TOP|LEFT (20). Transform 0 is drawn directly, 1 and 2 go to
   * the GameCanvas mirror helpers, and any other value is passed unchanged to
   * drawImageTransformed.
   */
  public static final void drawAnchored(Image image, int x, int y, int anchor, int transform) {
    int width = image.getWidth();
    int height = image.getHeight();
    switch(transform) {
    case 4:
    case 5:
    case 6:
    case 7:
      // rotated transforms swap width and height
      int sum = width + height;
      // Swaps without a temporary: with width 10 and height 20, sum 30 gives height 10 then width
      // 20.
      height = sum - height;
      width = sum - height;
      break;
    default:
      break;
    }

    Graphics graphicsRef = GameCanvas.graphics;
    if((anchor & 32) > 0) {
      y -= height;
    }

    graphicsRef = GameCanvas.graphics;
    if((anchor & 8) > 0) {
      x -= width;
    }

    graphicsRef = GameCanvas.graphics;
    if((anchor & 1) > 0) {
      x -= width >> 1;
    }

    graphicsRef = GameCanvas.graphics;
    if((anchor & 2) > 0) {
      y -= height >> 1;
    }

    switch(transform) {
    case 0:
      GameCanvas.graphics.drawImage(image, x, y, 20);
      break;
    case 1:
      GameCanvas.drawImageMirroredRot180(image, x, y, 20);
      break;
    case 2:
      GameCanvas.drawImageMirrored(image, x, y, 20);
      break;
    default:
      GameCanvas.drawImageTransformed(image, x, y, transform);
    }

  }

  /**
   * Draws one sub-rectangle of the image. The clip is set to the region's size at the anchored
   * spot, and the whole image is drawn shifted by the region's left and top so only that region
   * shows. Absolute sizes are used because drawTile builds mirrored regions with a negative width.
   * Only transforms 0 and 2 draw anything, and the clip is always reset to the full 240x320 screen
   * afterwards.
   */
  public static final void drawClipped(Image image, Rect region, int x, int y, int anchor, int transform) {
    Graphics graphicsRef = GameCanvas.graphics;
    if((anchor & 32) > 0) {
      y -= region.getAbsHeight();
    }

    graphicsRef = GameCanvas.graphics;
    if((anchor & 8) > 0) {
      x -= region.getAbsWidth();
    }

    graphicsRef = GameCanvas.graphics;
    if((anchor & 1) > 0) {
      x -= region.getAbsWidth() >> 1;
    }

    graphicsRef = GameCanvas.graphics;
    if((anchor & 2) > 0) {
      y -= region.getAbsHeight() >> 1;
    }

    GameCanvas.graphics.setClip(x, y, region.getAbsWidth(), region.getAbsHeight());
    switch(transform) {
    case 0:
      GameCanvas.graphics.drawImage(image, x - region.getLeft(), y - region.getTop(), 20);
      break;
    case 2:
      GameCanvas.drawImageMirrored(image, x - region.getLeft(), y - region.getTop(), 20);
      break;
    }

    GameCanvas.graphics.setClip(0, 0, 240, 320);
  }

  /**
   * Tiles are numbered row-major across the sheet: with a 64-pixel-wide image and 16-pixel tiles
   * there are 4 columns, so tile 6 is column 2, row 1, at (32, 16). Tile numbers outside the
   * sheet's grid draw nothing.
   */
  public static final void drawTile(Image image, int tile, int tileWidth, int tileHeight, int x, int y, int anchor, int transform) {
    int width = image.getWidth();
    int height = image.getHeight();
    int columns = width / tileWidth;
    if(tile < columns * (height / tileHeight) && tile >= 0 && tileWidth > 0 && tileHeight > 0) {
      Rect region = new Rect(0, 0, 0, 0);
      switch(transform) {
      case 0:
        region.set(tile % columns * tileWidth, tile / columns * tileHeight, tileWidth, tileHeight);
        break;
      case 2:
        // For the mirrored case the region starts from the image's right edge with a negative
        // width, matching a horizontally flipped sheet.
        region.set(width - tile % columns * tileWidth, tile / columns * tileHeight, -tileWidth, tileHeight);
        break;
      default:
        break;
      }

      drawClipped(image, region, x, y, anchor, transform);
      region = null;
    }
  }

  /**
   * Draws a non-negative integer from a digit strip laid out 0 to 9, horizontal if the image holds
   * more than one digit width, vertical otherwise. Digits are drawn right to left from x, so x is
   * first moved to the rightmost digit. Zero padding repeats glyph 0 to reach minDigits. Negative
   * values, non-positive sizes or minDigits, and anchors outside the listed nine draw nothing.
   */
  public static final void drawNumber(Image image, int value, int digitWidth, int digitHeight, int x, int y, int anchor, int minDigits) {
    if(value >= 0 && minDigits > 0 && digitWidth > 0 && digitHeight > 0) {
      Rect region = new Rect(0, 0, 0, 0);
      boolean horizontal = false;
      if(image.getWidth() / digitWidth > 1) {
        horizontal = true;
      }

      int digits = 0;
      int power = 1;

      // Counts digits with at least one, so 0 is one digit; 345 stops when 345 / 1000 is 0, giving
      // 3.
      do {
        ++digits;
        power *= 10;
      } while(value / power > 0);

      int padding = 0;
      if(digits < minDigits) {
        padding = minDigits - digits;
        digits = minDigits;
      }

      // For centred anchors (HCENTER with VCENTER, TOP or BOTTOM) each digit is centred on its own
      // x, so the rightmost centre sits half the run right of x: 3 digits 8 wide give +8 (digits
      // at x+8, x, x-8); 4 digits give 2*8 - 4 = +12 (x+12, x+4, x-4, x-12). LEFT anchors shift by
      // all but one digit width and fall through; RIGHT anchors are already at the rightmost
      // digit.
      switch(anchor) {
      case 3:
      case 17:
      case 33:
        if((digits & 1) == 1) {
          x += digits / 2 * digitWidth;
        } else {
          x += digits / 2 * digitWidth - (digitWidth >> 1);
        }
        break;
      case 6:
      case 20:
      case 36:
        x += (digits - 1) * digitWidth;
      case 10:
      case 24:
      case 40:
        break;
      default:
        Object cleared = null;
        return;
      }

      // digits are drawn right to left
      do {
        if(horizontal) {
          region.set(value % 10 * digitWidth, 0, digitWidth, digitHeight);
        } else {
          region.set(0, value % 10 * digitHeight, digitWidth, digitHeight);
        }

        drawClipped(image, region, x, y, anchor, 0);
        x -= digitWidth;
        value /= 10;
      } while(value > 0);

      // Padding glyphs continue leftward from where the last real digit ended.
      if(padding > 0) {
        region.set(0, 0, digitWidth, digitHeight);

        for(int i = 0; i < padding; ++i) {
          drawClipped(image, region, x, y, anchor, 0);
          x -= digitWidth;
        }
      }

      Object cleared = null;
    }
  }

  public static final void drawSpaced(Image image, boolean horizontal, int tileWidth, int tileHeight, int span, int first, int last, int x, int y, int anchor) {
    drawSpacedRange(image, horizontal, tileWidth, tileHeight, span, first, last, -1, -1, x, y, anchor);
  }

  /**
   * Lays out one or two consecutive tile ranges evenly across span pixels. The step is the tile
   * size plus an equal gap clamped to at least 0, e.g. span 100, 10-pixel tiles, 5 tiles: gap (100
   * - 50) / 4 = 12, step 22. If the tiles don't fit, the gap is 0 and they abut. The second range
   * is used only when both of its bounds are non-negative.
   */
  public static final void drawSpacedRange(Image image, boolean horizontal, int tileWidth, int tileHeight, int span, int first, int last, int secondFirst, int secondLast, int x, int y, int anchor) {
    boolean hasSecond = secondFirst >= 0 && secondLast >= 0;
    int count = last - first + 1 + (hasSecond?secondLast - secondFirst + 1:0);
    int tileSize = horizontal?tileWidth:tileHeight;
    int gaps = count - 1;
    int step = tileSize + (gaps > 0?clampValue((span - tileSize * count) / gaps, 0, span):0);
    // RIGHT/BOTTOM moves the start back by the whole run and HCENTER/VCENTER by half; each tile is
    // still drawn with the same anchor, so the run as a whole lines up the way one tile would.
    if(horizontal) {
      Graphics graphicsRef = GameCanvas.graphics;
      if((anchor & 8) > 0) {
        x -= gaps * step;
      }

      graphicsRef = GameCanvas.graphics;
      if((anchor & 1) > 0) {
        x -= (gaps * step >> 1);
      }
    } else {
      Graphics graphicsRef = GameCanvas.graphics;
      if((anchor & 32) > 0) {
        y -= gaps * step;
      }

      graphicsRef = GameCanvas.graphics;
      if((anchor & 2) > 0) {
        y -= (gaps * step >> 1);
      }
    }

    for(int pass = 0; pass < (hasSecond?2:1); ++pass) {
      for(int tile = pass == 0?first:secondFirst; tile <= (pass == 0?last:secondLast); ++tile) {
        drawTile(image, tile, tileWidth, tileHeight, x, y, anchor, 0);
        if(horizontal) {
          x += step;
        } else {
          y += step;
        }
      }
    }

  }

  /**
   * Reversed bounds are swapped first, so clampValue(5, 10, 0) treats the range as 0..10 and
   * returns 5.
   */
  public static final int clampValue(int value, int min, int max) {
    if(min > max) {
      int sum = min + max;
      max = sum - max;
      min = sum - max;
    }

    if(value < min) {
      return min;
    } else {
      return value > max?max:value;
    }
  }

  /**
   * Inclusive on both ends after the same bound swap as clampValue.
   */
  public static final boolean inRange(int value, int min, int max) {
    if(min > max) {
      int sum = min + max;
      max = sum - max;
      min = sum - max;
    }

    return value <= max && value >= min;
  }

  /**
   * Steps value by delta inside [min, max], wrapping past either end. A value already outside the
   * range snaps to min for a non-negative delta and to max otherwise. Without carry a step of 1
   * past max lands on min (min + 1 % 1), and -1 below min lands on max; with carry the overshoot
   * is added, e.g. 0..9, value 8, delta 3 gives next 11 and result 0 + 2 = 2.
   */
  public static int wrapValue(boolean carry, int value, int min, int max, int delta) {
    if(min > max) {
      int sum = min + max;
      max = sum - max;
      min = sum - max;
    }

    if(value >= min && value <= max) {
      int next = value + delta;
      if(next > max) {
        return min + (carry?next - max:(next - max) % delta);
      } else {
        if(next < min) {
          next = max + (carry?next - min:(next - min) % delta);
        }

        return next;
      }
    } else {
      return delta >= 0?min:max;
    }
  }

  /**
   * Argument order is divisor first; ceilDivide(4, 10) is 2 + 1 = 3.
   */
  public static final int ceilDivide(int divisor, int value) {
    return value / divisor + (value % divisor == 0?0:1);
  }

  /**
   * Returns 2 whenever divisor exceeds value; otherwise the quotient plus 2 when the remainder is
   * above 1, else plus 1: (4, 10) gives 4, (4, 9) gives 3, (4, 3) gives 2.
   */
  public static final int rowsNeeded(int divisor, int value) {
    return divisor > value?2:value / divisor + (value % divisor > 1?2:1);
  }

  /**
   * Negates value / divisor and adds step until the result is above -step; with value 50, divisor
   * 2, step 8: -25, -17, -9, then -1.
   */
  public static final int alignOffset(int value, int divisor, int step) {
    int result = -(value / divisor);

    while(result <= -step) {
      result += step;
    }

    return result;
  }

  /**
   * Subtracts the remainder modulo cell * count, divided by cell; with value 47, cell 4, count 3:
   * 47 % 12 = 11, 11 / 4 = 2, result 45.
   */
  public static final int snapToGrid(int value, int cell, int count) {
    return value - value % (cell * count) / cell;
  }

  /**
   * Direction 0 repeats the image rightward by spacing, 1 downward; any other direction draws
   * nothing.
   */
  public static final void drawRepeat(Image image, int count, int x, int y, int spacing, byte direction, int anchor, int transform) {
    switch(direction) {
    case 0:
      for(int i = 0; i < count; ++i) {
        drawAnchored(image, x + i * spacing, y, anchor, transform);
      }

      return;
    case 1:
      for(int i = 0; i < count; ++i) {
        drawAnchored(image, x, y + i * spacing, anchor, transform);
      }

      return;
    default:
    }
  }

  /**
   * Resets a menu slot to position 0 with count items. Types 0 and 1 are simple lists; types above
   * 1 are paged grids of width items per page, and only those reset the shared page to 0 and
   * recompute lastPage, e.g. 10 items with width 4 gives lastPage 2. pageCount is derived from
   * lastPage even for list types, so it then reflects the last paged menu set up.
   */
  public static final void initScroll(int count, byte type, int width, boolean wrap, int slot) {
    if(maxValues == null) {
      maxValues = new int[4];
      scrollTypes = new byte[4];
      wrapFlags = new boolean[4];
      scrollPos = new int[4];
      scrollLimit = new int[4];
    }

    maxValues[slot] = count - 1;
    scrollTypes[slot] = type;
    rowWidth = width;
    wrapFlags[slot] = wrap;
    if(type > 1) {
      scrollPage = 0;
      lastPage = maxValues[slot] / rowWidth;
    }

    scrollPos[slot] = 0;
    scrollLimit[slot] = maxValues[slot] + 1;
    stepSize = rowWidth;
    pageCount = lastPage + 1;
  }

  /**
   * Moves the selection for one frame from the current key. Types 0 (left/right) and 1 (up/down)
   * step by one and either wrap or stop at the ends; the sound plays only when the move will
   * actually change position. Types 2 and 3 are paged grids with the axes swapped, and no sound is
   * played for them.
   */
  public static final void updateScroll(int slot, boolean playSound) {
    switch(scrollTypes[slot]) {
    case 0:
    case 1:
      if(scrollTypes[slot] == 0) {
        if(isLeftKey()) {
          if(playSound && (wrapFlags[slot] || scrollPos[slot] > 0)) {
            playEffect(2);
          }

          --scrollPos[slot];
        } else if(isRightKey()) {
          if(playSound && (wrapFlags[slot] || scrollPos[slot] < maxValues[slot])) {
            playEffect(2);
          }

          ++scrollPos[slot];
        }
      } else if(isUpKey()) {
        if(playSound && (wrapFlags[slot] || scrollPos[slot] > 0)) {
          playEffect(2);
        }

        --scrollPos[slot];
      } else if(isDownKey()) {
        if(playSound && (wrapFlags[slot] || scrollPos[slot] < maxValues[slot])) {
          playEffect(2);
        }

        ++scrollPos[slot];
      }

      // Out-of-range positions wrap to the other end when the slot wraps, otherwise clamp:
      // stepping below 0 gives max or 0.
      if(scrollPos[slot] < 0) {
        scrollPos[slot] = wrapFlags[slot]?maxValues[slot]:0;
      }

      if(scrollPos[slot] > maxValues[slot]) {
        scrollPos[slot] = wrapFlags[slot]?0:maxValues[slot];
      }
      break;
    case 2:
    case 3:
      // movement within the current page
      if(scrollTypes[slot] == 2 && (isLeftKey() || isRightKey()) || scrollTypes[slot] == 3 && (isUpKey() || isDownKey())) {
        if(!isLeftKey() && !isUpKey()) {
          ++scrollPos[slot];
        } else {
          --scrollPos[slot];
        }

        // Keeps the position inside the current page: with width 4 on page 1 (items 4..7), left
        // from 4 becomes 7, clamped to max if the page is partial; right from 7 gives 8, back to
        // 4. On a partial last page (max 5), right from 5 gives 6, which exceeds max and returns
        // to 4.
        if(scrollPos[slot] < scrollPage * rowWidth) {
          scrollPos[slot] += rowWidth;
          if(scrollPos[slot] > maxValues[slot]) {
            scrollPos[slot] = maxValues[slot];
          }
        }

        if(scrollPos[slot] >= (scrollPage + 1) * rowWidth) {
          scrollPos[slot] -= rowWidth;
        }

        if(scrollPos[slot] > maxValues[slot]) {
          scrollPos[slot] = scrollPage * rowWidth;
        }
      }

      // movement between pages
      if(scrollTypes[slot] == 2 && (isUpKey() || isDownKey()) || scrollTypes[slot] == 3 && (isLeftKey() || isRightKey())) {
        // Moving to the next page keeps the column; past the end it returns to page 0 in the same
        // column. With width 4, max 9, position 6 on page 1: 10 exceeds 9, so 10 - 2*4 = 2 on page
        // 0.
        if(!isLeftKey() && !isUpKey()) {
          scrollPos[slot] += rowWidth;
          ++scrollPage;
          if(scrollPos[slot] > maxValues[slot]) {
            scrollPos[slot] -= scrollPage * rowWidth;
            scrollPage = 0;
          }
        } else {
          scrollPos[slot] -= rowWidth;
          --scrollPage;
          // Moving back from page 0 jumps to the same column on the last page, or one page earlier
          // if that column doesn't exist there: position 2, lastPage 2 gives -2 + 12 = 10, which
          // exceeds max 9, so 6 on page 1.
          if(scrollPos[slot] < 0) {
            scrollPos[slot] += rowWidth * (lastPage + 1);
            scrollPage = lastPage;
            if(scrollPos[slot] > maxValues[slot]) {
              scrollPos[slot] -= rowWidth;
              --scrollPage;
            }
          }
        }
      }
      break;
    default:
      break;
    }

  }

  /**
   * Draws the outline as four copies one pixel left, right, up and down, then the text on top; y
   * is raised one pixel first. The graphics colour is left as the text colour.
   */
  public static final void drawOutlinedText(String text, int color, int outlineColor, int x, int y, int anchor) {
    --y;
    GameCanvas.graphics.setColor(outlineColor);
    GameCanvas.graphics.drawString(text, x - 1, y, anchor);
    GameCanvas.graphics.drawString(text, x + 1, y, anchor);
    GameCanvas.graphics.drawString(text, x, y - 1, anchor);
    GameCanvas.graphics.drawString(text, x, y + 1, anchor);
    GameCanvas.graphics.setColor(color);
    GameCanvas.graphics.drawString(text, x, y, anchor);
  }

  public static final void drawOutlinedSubstring(String text, int color, int outlineColor, int offset, int length, int x, int y, int anchor) {
    --y;
    GameCanvas.graphics.setColor(outlineColor);
    GameCanvas.graphics.drawSubstring(text, offset, length, x - 1, y, anchor);
    GameCanvas.graphics.drawSubstring(text, offset, length, x + 1, y, anchor);
    GameCanvas.graphics.drawSubstring(text, offset, length, x, y - 1, anchor);
    GameCanvas.graphics.drawSubstring(text, offset, length, x, y + 1, anchor);
    GameCanvas.graphics.setColor(color);
    GameCanvas.graphics.drawSubstring(text, offset, length, x, y, anchor);
  }

  /**
   * MIDP drawRect covers width + 1 by height + 1 pixels, so both sizes are reduced to outline
   * exactly width by height.
   */
  public static final void drawRectOutline(int color, int x, int y, int width, int height) {
    GameCanvas.graphics.setColor(color);
    Graphics graphics = GameCanvas.graphics;
    --width;
    graphics.drawRect(x, y, width, --height);
  }

  public static final void drawLineColored(int color, int x1, int y1, int x2, int y2) {
    GameCanvas.graphics.setColor(color);
    drawLine(x1, y1, x2, y2);
  }

  /**
   * Pulls back the far endpoint by one pixel on each axis where the ends differ, so (0,0) to
   * (10,0) lights pixels 0 to 9 rather than 0 to 10 as MIDP drawLine would.
   */
  public static final void drawLine(int x1, int y1, int x2, int y2) {
    if(x1 != x2) {
      if(x1 < x2) {
        --x2;
      } else {
        --x1;
      }
    }

    if(y1 != y2) {
      if(y1 < y2) {
        --y2;
      } else {
        --y1;
      }
    }

    GameCanvas.graphics.drawLine(x1, y1, x2, y2);
  }

  public static final void fillRectColored(int color, int x, int y, int width, int height) {
    GameCanvas.graphics.setColor(color);
    fillRect(x, y, width, height);
  }

  /**
   * Negative sizes extend left or up from the given corner: x 240 with width -36 fills from 204 to
   * 240.
   */
  public static final void fillRect(int x, int y, int width, int height) {
    if(width < 0) {
      x += width;
      width = -width;
    }

    if(height < 0) {
      y += height;
      height = -height;
    }

    GameCanvas.graphics.fillRect(x, y, width, height);
  }

  /**
   * Draws a soft-key style label at the bottom corner: left labels start at x 1 with TOP|LEFT,
   * right labels end at x 239 with TOP|RIGHT, both at y 301 - offsetY. The optional background is
   * a 36 by 19 orange strip whose negative sizes fillRect flips to the screen's bottom corner.
   * Equal colours skip the outline and draw once.
   */
  public static final void drawBottomLabel(boolean leftSide, boolean drawBackground, String text, int offsetY, int color, int outlineColor) {
    boolean left = false ^ leftSide;
    if(drawBackground) {
      fillRectColored(Colors.colorOrange, left?0:240, 320, (left?1:-1) * 18 * 2, -19);
    }

    GameCanvas.graphics.setColor(color);
    if(left) {
      if(color == outlineColor) {
        GameCanvas.graphics.drawString(text, 1, 301 - offsetY, 20);
      } else {
        drawOutlinedText(text, color, outlineColor, 1, 301 - offsetY, 20);
      }
    } else if(color == outlineColor) {
      GameCanvas.graphics.drawString(text, 239, 301 - offsetY, 24);
    } else {
      drawOutlinedText(text, color, outlineColor, 239, 301 - offsetY, 24);
    }

  }

  /**
   * Sets up one of three list views of a text table: the whole table (titleMode off), the header
   * list (titleMode and headersOnly), or the lines of the section chosen by scrollPos[0]. Opening
   * a section saves the header list's offset so returning to the headers restores it. Lines above
   * the first header become a title block 18 pixels per line in the header view.
   */
  public static final void setListState(boolean headersOnly, int tableIndex, int offset) {
    loadTextTable(tableIndex);
    subMode = headersOnly;
    if(!subMode) {
      savedOffset = listOffset;
    }

    listOffset = titleMode?(subMode?savedOffset:headerIndices[scrollPos[0]] + 1):0;
    listRange = titleMode?(subMode?headerIndices.length:(scrollPos[0] < headerIndices.length - 1?headerIndices[scrollPos[0] + 1]:stringTable.lineCount) - headerIndices[scrollPos[0]] - 1):stringTable.lineCount;
    headerOffset = subMode?headerIndices[0] * 18:offset;
    // Rows are 18 pixels in a 268-pixel area: with headerOffset 36, (268 - 36) / 18 = 12 rows and
    // listHeight 216.
    visibleRows = (268 - headerOffset) / 18;
    listHeight = visibleRows * 18;
    hasScrollbar = listRange > visibleRows;
    if(hasScrollbar) {
      // Thumb length is proportional to the visible share of the 2-pixel-inset track: 12 rows of
      // 30 in a 216 list gives 12 * 214 / 30 = 85, leaving 129 pixels of travel. It is at least 1
      // pixel.
      thumbSize = visibleRows * (listHeight - 2) / listRange;
      if(thumbSize < 1) {
        thumbSize = 1;
      }

      thumbTravel = listHeight - 2 - thumbSize;
      clampScroll();
    }

  }

  /**
   * Does nothing while a table is loaded, even for a different index, so closeText must release
   * the current one first. Load failures are logged and stringTable stays null.
   */
  public static final void loadTextTable(int index) {
    if(stringTable == null) {
      try {
        stringTable = new TextFile(rawFile.openEntry(index));
      } catch (Exception e) {
        Log.logException(e);
      }
    }

  }

  /**
   * Rows are 18 pixels apart, starting 24 pixels down plus headerOffset. The header view draws the
   * title lines, then the headers without their leading '^', highlighting the one at scrollPos[0].
   * The section view stops at the section's last line and leaves a blank row for empty lines or
   * lines starting with a backslash. The scrollbar track sits at x 232.
   */
  public static final void drawList(Graphics graphics) {
    graphics.setColor(Colors.colorLightGold);
    int i;
    if(titleMode) {
      if(subMode) {
        for(i = 0; i < headerIndices[0]; ++i) {
          graphics.setColor(Colors.colorLightGold);
          graphics.drawString(stringTable.getLine(i), 10, 24 + i * 18, 20);
        }

        for(i = 0; i < visibleRows && listOffset + i < headerIndices.length; ++i) {
          graphics.setColor(scrollPos[0] == listOffset + i?Colors.colorYellowBright:Colors.colorLightGold);
          graphics.drawString(stringTable.getLine(headerIndices[listOffset + i]).substring(1), 10, 24 + i * 18 + headerOffset, 20);
        }
      } else {
        for(i = 0; i < visibleRows && listOffset + i <= headerIndices[scrollPos[0]] + listRange; ++i) {
          if(stringTable.getLine(listOffset + i).length() != 0 && !stringTable.getLine(listOffset + i).substring(0, 1).equals("\\")) {
            graphics.drawString(stringTable.getLine(listOffset + i), 10, 24 + i * 18 + headerOffset, 20);
          }
        }
      }
    } else {
      for(i = 0; i < visibleRows; ++i) {
        graphics.drawString(stringTable.getLine(listOffset + i), 10, 24 + i * 18 + headerOffset, 20);
      }
    }

    if(hasScrollbar) {
      drawRectOutline(Colors.colorAmber, 232, 25 + headerOffset, 4, listHeight);
      fillRectColored(Colors.colorCream, 233, 26 + thumbPos + headerOffset, 2, thumbSize);
    }

  }

  /**
   * Moves the list one line per call and then clamps. The header view tests prevKey, while the
   * other views test pendingKey via the was* helpers.
   */
  public static final void scrollByInput() {
    if(hasScrollbar) {
      if(titleMode && subMode) {
        if(isUpKey()) {
          --listOffset;
        }

        if(isDownKey()) {
          ++listOffset;
        }
      } else {
        if(wasUpKey()) {
          --listOffset;
        }

        if(wasDownKey()) {
          ++listOffset;
        }
      }

      clampScroll();
    }
  }

  /**
   * Clamps the offset, then converts it to a thumb position. It is only called while hasScrollbar
   * is set, so listRange - visibleRows is positive and the division is defined. E.g. 30 lines, 12
   * rows, travel 129: offset 9 gives 9 * 129 / 18 = 64.
   */
  private static final void clampScroll() {
    if(titleMode && !subMode) {
      listOffset = clampValue(listOffset, headerIndices[scrollPos[0]] + 1, headerIndices[scrollPos[0]] + 1 + listRange - visibleRows);
      thumbPos = (listOffset - headerIndices[scrollPos[0]] - 1) * thumbTravel / (listRange - visibleRows);
    } else {
      listOffset = clampValue(listOffset, 0, listRange - visibleRows);
      thumbPos = listOffset * thumbTravel / (listRange - visibleRows);
    }

  }

  /**
   * Returns false and keeps the table unless the key is -7; on that key it releases the table so
   * loadTextTable can load another.
   */
  public static final boolean closeText() {
    if(!isBackKey()) {
      return false;
    } else {
      stringTable.clear();
      stringTable = null;
      return true;
    }
  }

  /**
   * Recolours an indexed PNG held in memory: each fromColors entry is swapped for the toColors
   * entry at the same index, the PLTE chunk CRC is recomputed, and the bytes are decoded. The
   * array is modified in place and null is returned if decoding fails. toColors must be at least
   * as long as fromColors.
   */
  public static final Image buildPalettedImage(byte[] png, int[] fromColors, int[] toColors) {
    Image image = null;
    int[] palette = new int[]{0, 0, 0};
    findPalette(png, palette);

    for(int i = 0; i < fromColors.length; ++i) {
      replaceColor(png, palette, fromColors[i], toColors[i]);
    }

    writePngCrc(png, palette);

    try {
      image = Image.createImage(png, 0, png.length);
    } catch (Exception e) {
      System.out.println(new StringBuffer().append("getPalettedImage  &&  ").append(e.toString()).toString());
    }

    return image;
  }

  // palette[0] = PLTE data start, palette[1] = CRC position, palette[2] = entry count
  private static final void findPalette(byte[] png, int[] palette) {
    // Chunks start after the 8-byte PNG signature; each chunk is a 4-byte length, 4-byte type,
    // data, then a 4-byte CRC, hence the 12-byte overhead in the step.
    int offset = 8;
    int unusedIndex = 0;

    int length;
    // skip chunks until the "PLTE" chunk
    for(length = 0; png[offset + 4] != 80 || png[offset + 5] != 76 || png[offset + 6] != 84 || png[offset + 7] != 69; offset += 8 + readInt(png, offset) + 4) {
      ;
    }

    length = readInt(png, offset);
    palette[2] = length / 3;
    palette[0] = offset + 8;
    palette[1] = offset + 8 + length;
  }

  /**
   * Reads a big-endian 32-bit value, the byte order PNG uses for chunk lengths.
   */
  private static final int readInt(byte[] data, int offset) {
    return (data[offset] & 255) << 24 | (data[offset + 1] & 255) << 16 | (data[offset + 2] & 255) << 8 | data[offset + 3] & 255;
  }

  /**
   * Compares RGB triples entry by entry and rewrites only the first match; a colour missing from
   * the palette leaves the image unchanged.
   */
  private static final void replaceColor(byte[] png, int[] palette, int fromColor, int toColor) {
    byte red = (byte)(fromColor >> 16 & 255);
    byte green = (byte)(fromColor >> 8 & 255);
    byte blue = (byte)(fromColor & 255);
    int unusedFlag = 0;
    int pos = palette[0];

    int entry;
    for(entry = 0; entry < palette[2]; ) {
      if(red == png[pos] && green == png[pos + 1] && blue == png[pos + 2]) {
        png[pos] = (byte)(toColor >> 16 & 255);
        png[pos + 1] = (byte)(toColor >> 8 & 255);
        png[pos + 2] = (byte)(toColor & 255);
        return;
      }

      ++entry;
      pos += 3;
    }

  }

  /**
   * The PNG CRC covers the chunk type and data, so it starts 4 bytes before the data and spans
   * entry count * 3 + 4 bytes; the result is stored big-endian after the data.
   */
  private static final void writePngCrc(byte[] png, int[] palette) {
    int crc = crc32(png, palette[0] - 4, palette[2] * 3 + 4);
    png[palette[1]] = (byte)(crc >> 24 & 255);
    png[palette[1] + 1] = (byte)(crc >> 16 & 255);
    png[palette[1] + 2] = (byte)(crc >> 8 & 255);
    png[palette[1] + 3] = (byte)(crc & 255);
  }

  /**
   * Standard CRC-32 as PNG requires: the 256-entry table is rebuilt on every call, then each byte
   * is folded in low-byte first, starting from all ones and inverting at the end.
   */
  private static final int crc32(byte[] data, int offset, int length) {
    int crc = -1;
    int[] table = new int[256];

    int i;
    for(int n = 0; n < 256; ++n) {
      int c = n;

      for(i = 0; i < 8; ++i) {
        if((c & 1) == 1) {
          c = -306674912 ^ c >>> 1;
        } else {
          c >>>= 1;
        }
      }

      table[n] = c;
    }

    for(i = offset; i < offset + length; ++i) {
      crc = table[(crc ^ data[i]) & 255] ^ crc >>> 8;
    }

    return ~crc;
  }

  /**
   * Accepts codes -6, -5 or 53 (digit 5) from prevKey.
   */
  public static final boolean isConfirmKey() {
    switch(GameCanvas.prevKey) {
    case -6:
    case -5:
    case 53:
      return true;
    default:
      return false;
    }
  }

  /**
   * Sets both key fields to the sentinel that hasKey treats as no key.
   */
  public static final void clearKeys() {
    GameCanvas.pendingKey = 268435455;
    GameCanvas.prevKey = 268435455;
  }

  public static final boolean hasKey() {
    return GameCanvas.prevKey != 268435455;
  }

  /**
   * Each direction accepts one negative code or a digit key: up is 2, down 8, left 4 and right 6.
   * The is* forms read prevKey and the was* forms pendingKey.
   */
  public static final boolean isUpKey() {
    switch(GameCanvas.prevKey) {
    case -1:
    case 50:
      return true;
    default:
      return false;
    }
  }

  public static final boolean isDownKey() {
    switch(GameCanvas.prevKey) {
    case -2:
    case 56:
      return true;
    default:
      return false;
    }
  }

  public static final boolean isLeftKey() {
    switch(GameCanvas.prevKey) {
    case -3:
    case 52:
      return true;
    default:
      return false;
    }
  }

  public static final boolean isRightKey() {
    switch(GameCanvas.prevKey) {
    case -4:
    case 54:
      return true;
    default:
      return false;
    }
  }

  public static final boolean wasLeftKey() {
    switch(GameCanvas.pendingKey) {
    case -3:
    case 52:
      return true;
    default:
      return false;
    }
  }

  public static final boolean wasRightKey() {
    switch(GameCanvas.pendingKey) {
    case -4:
    case 54:
      return true;
    default:
      return false;
    }
  }

  public static final boolean wasUpKey() {
    switch(GameCanvas.pendingKey) {
    case -1:
    case 50:
      return true;
    default:
      return false;
    }
  }

  public static final boolean wasDownKey() {
    switch(GameCanvas.pendingKey) {
    case -2:
    case 56:
      return true;
    default:
      return false;
    }
  }

  public static final boolean isCenterKey() {
    switch(GameCanvas.prevKey) {
    case -5:
    case 53:
      return true;
    default:
      return false;
    }
  }

  public static final boolean isKeyOne() {
    return GameCanvas.prevKey == 49;
  }

  public static final boolean isKeyThree() {
    return GameCanvas.prevKey == 51;
  }

  public static final boolean isKeySeven() {
    return GameCanvas.prevKey == 55;
  }

  public static final boolean isKeyNine() {
    return GameCanvas.prevKey == 57;
  }

  public static final boolean isKeyZero() {
    return GameCanvas.prevKey == 48;
  }

  public static final boolean isLeftSoftKey() {
    return GameCanvas.prevKey == -6;
  }

  public static final boolean isBackKey() {
    return GameCanvas.prevKey == -7;
  }

  /**
   * Inclusive at both ends in either argument order: randomRange(3, 1) returns 1, 2 or 3.
   */
  public static final int randomRange(int min, int max) {
    int low = min;
    int high = max;
    if(min > max) {
      int sum = min + max;
      high = sum - max;
      low = sum - high;
    }

    return Math.abs(rng.nextInt()) % (high - low + 1) + low;
  }

  /**
   * Picks a value in the range other than the starting one by walking from value one step at a
   * time with wrap, stopping at each step with chance 1 / remaining; the last step is always taken
   * because oneIn(1) is true. Reversed bounds walk downward. When both bounds are equal there is
   * no step and -1 is returned.
   */
  public static final int pickRandomStep(int value, int min, int max) {
    int direction = 1;
    int low = min;
    int high = max;
    if(min > max) {
      int sum = min + max;
      high = sum - max;
      low = sum - high;
      direction = -1;
    }

    int remaining = high - low;
    int current = value;

    while(remaining > 0) {
      current = wrapValue(false, current, low, high, direction);
      if(oneIn(remaining)) {
        return current;
      }

      --remaining;
    }

    return -1;
  }

  /**
   * Any n of 1 or less always succeeds; larger n succeeds when the raw random value is divisible
   * by n.
   */
  public static final boolean oneIn(int n) {
    if(n <= 1) {
      return true;
    } else {
      return rng.nextInt() % n == 0;
    }
  }

  /**
   * True for chance out of range: 30 of 100 rolls 0..99 and succeeds on 0..29. Chances below 1
   * always fail and chances of at least range always succeed.
   */
  public static final boolean rollChance(int chance, int range) {
    if(chance < 1) return false;
    if(chance >= range) return true;
    int roll = Math.abs(rng.nextInt()) % range;
    return inRange(roll, 0, chance - 1);
  }

  public static final boolean rollPercent(int percent) {
    return rollChance(percent, 100);
  }

  /**
   * Returns where a row of count items with gaps should start to be centred: centre 120, items 20
   * wide, count 3, gap 10 gives a total of 80 and a start of 80.
   */
  public static final int centerOffset(int center, int itemSize, int count, int gap) {
    return center - (itemSize * count + gap * (count - 1) >> 1);
  }

  /**
   * Each channel is masked to 8 bits, so out-of-range inputs keep only their low byte.
   */
  public static final int packRgb(int red, int green, int blue) {
    return (red & 255) << 16 | (green & 255) << 8 | blue & 255;
  }
}
