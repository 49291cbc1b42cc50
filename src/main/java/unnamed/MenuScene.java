/*
 * Runs the game's front end: a sound prompt, an animated title sequence, the main menu and its
 * screens (options, help topics, text lists, high scores, story crawl, stage select and a continue
 * prompt). tick and render first branch on SceneManager.state (1, 2 or 10) and then on the private
 * state byte, which checkCondition sets and prepares for each screen. Most screens share
 * GameUtil's scroll lists and two transition counters: hintTimer for a screen's opening bar and
 * pendingAction for dialogs and the stage panel. Update code waits for a counter to turn negative
 * before it reads menu input. step frees the sprite files loaded by the constructor and by
 * individual states.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Only one screen is active at a time, held in state. stepCounter is shared as a frame counter by
 * the title steps, the menu slide-in and the background flash, so states that need a fresh count
 * reset it in checkCondition.
 */
public class MenuScene extends Battle {
    /**
     * Values 19–26 and 44 are screens run under SceneManager state 10; values 30–34 are title
     * steps run under state 2.
     */
    private byte state;
    /**
     * Set while a yes/no dialog is open; the options screen and the continue prompt both use it,
     * and checkCondition clears it when either is entered.
     */
    private boolean confirming;
    private BinResourceFile menuSprites;
    private BinResourceFile soundSprites;
    /**
     * Chooses between the two main-menu variants: false gives the five-entry list, true the
     * four-entry list whose frames start at 10. It is copied from gameStarted at construction and
     * toggled by entry 0 of the first list and entry 3 of the second.
     */
    private boolean hasProgress;
    /**
     * Horizontal offset of the background tiles, which sit 136 pixels apart; tick moves it through
     * the wrap helper every frame in every state.
     */
    private short scrollX2;
    /**
     * Counter for the title steps and the menu slide-in; in the other menu states it loops 0–23
     * and times the flash drawn by drawFrame.
     */
    private byte stepCounter;
    /**
     * Hidden while the title animation plays and turned on partway through state 33.
     */
    private boolean showBanner;
    /**
     * Frame of the spinning selector beside the main menu; selectorActive keeps it turning until
     * the frame wraps back to 0.
     */
    private byte selectorFrame;
    private boolean selectorActive;
    /**
     * Static, so it stays loaded until step clears it; state 26 loads it, and the effect renderer
     * with it, only while it is null.
     */
    public static BinResourceFile miscSprites;
    /**
     * Background layer of stage select, created in the same branch as miscSprites and released
     * with it.
     */
    private SpriteRenderer effect;
    /**
     * Three floating sprites stored as triples: index 3k is x, 3k+1 is y and 3k+2 is a frame from
     * 0 to 2.
     */
    private short[] particles2;
    private BinResourceFile overlaySprites;
    /**
     * Created on the first drawStory call and kept in static fields for later calls.
     */
    private static SpriteRenderer creditsLogo;
    private static SpriteRenderer creditsCaption;
    private boolean introActive2;
    private byte introTimer;
    /**
     * Sound on/off flag captured when options opens, so that a back press can undo a volume
     * preview.
     */
    private boolean soundOn;
    private static final int baseY = GameUtil.centerOffset(160, 3, 18, 4);
    private static final int secondRowY = baseY + 18;
    private static final int thirdRowY = secondRowY + 4;
    /**
     * Pairs of first and last string-table lines for each section of the open help topic, or null
     * when the topic has no section icons.
     */
    private static short sectionStarts[];
    public static boolean gameStarted;
    /**
     * Top y of the story's first line; it is static because the story methods that move and draw
     * it are static.
     */
    private static short scrollY;
    /**
     * Ring and caption frame of the story crawl, looping 0–41.
     */
    private static byte animFrame2;
    /**
     * Map positions of the five stages as x,y pairs: stage k sits at (level[2k], level[2k+1]), so
     * stage 1 is at (148,128).
     */
    private static final short[] level = {66, 120, 148, 128, 112, 192, 128, 296, 81, 225};
    /**
     * Current drawing position of the stage cursor, which moves between entries of level.
     */
    private short cursorX;
    private short cursorY;
    /**
     * Spinner counter from 0 to 7 for the cursor sprites; each drawn frame is selectedIndex >> 1.
     */
    private byte selectedIndex;
    /**
     * 0 when idle; 1–16 while the cursor moves between stages and the panel reopens.
     */
    private byte moveStep;
    /**
     * Direction of the last move; it is used to find the stage the cursor left.
     */
    private boolean movedRight;

    public MenuScene(boolean z) {
        frozen = false;
        hasProgress = gameStarted;
        scrollX2 = 0;
        particles2 = new short[9];
        // Chooses the first state: 26 when a stage was launched from stage select, otherwise 30
        // (the title sequence) when z is set, otherwise 19 (the menu slide-in).
        checkCondition(gameStarted ? (byte) 26 : z ? (byte) 30 : (byte) 19);
        // Cleared straight after use so that only the first MenuScene built after a launch reopens
        // the selection screen.
        gameStarted = false;
        // The banner is hidden during the title animation; updateTitle turns it on in state 33.
        showBanner = !z;
        try {
            // The overlay sheet is only drawn in title step 32, so it is loaded only on the intro
            // path.
            if (z) {
                overlaySprites = new BinResourceFile("ov", 33, 33);
                overlaySprites.closeStream();
            }
            menuSprites = new BinResourceFile("mainmenu", 11, 11);
            menuSprites.closeStream();
            soundSprites = new BinResourceFile("load", 8, 8);
            soundSprites.closeStream();
        } catch (Exception e) {
        }
    }

    protected void initialize() {

    }

    /**
     * Enters a state and prepares it. It does not start the hintTimer bar; callers that want the
     * opening animation set hintTimer to 0 first, as the main-menu confirm does.
     */
    private void checkCondition(byte state) {
        this.state = state;
        switch (state) {
            case 19:
            case 31:
            case 32:
            case 33:
            case 34:
              // These states count up from 0 in updateTitle or updateMenuScreens, so the count is
              // restarted on entry.
              stepCounter = 0;
              break;

            case 20:
              // Four entries in the second menu list and five in the first, matching the frames
              // drawMainMenu draws.
              GameUtil.initScroll(hasProgress ? 4 : 5, (byte) 1, 0, true, 0);
              break;

            // Options uses four scroll lists: list 0 picks the row, list 1 is the volume level
            // 0–3, list 2 the difficulty 0–2, and list 3 the two entries of the dialog opened from
            // row 2, starting on its second entry.
            case 21:
              GameUtil.initScroll(3, (byte) 1, 0, true, 0);
              GameUtil.initScroll(4, (byte) 0, 0, false, 1);
              // Shows 0 while sound is off, even though GameUtil.volume still holds the last
              // nonzero level.
              GameUtil.scrollPos[1] = GameUtil.ready ? (int) GameUtil.volume : 0;
              soundOn = GameUtil.ready;
              GameUtil.initScroll(3, (byte) 0, 0, true, 2);
              GameUtil.scrollPos[2] = GameUtil.difficulty;
              GameUtil.initScroll(2, (byte) 1, 0, true, 3);
              GameUtil.scrollPos[3] = 1;
              confirming = false;
              break;

            case 22:
              openHelp();
              break;

            case 23:
              GameUtil.setListState(false, 0, 0);
              break;

            case 24:
              GameUtil.setListState(false, 1, 32);
              break;

            // Besides its text list, the story loads the SpriteRenderer tile and sprite files;
            // step frees them again.
            case 25:
              startStory(3);
              try {
                SpriteRenderer.tileFile = new BinResourceFile("pic", 127, 127);
                SpriteRenderer.tileFile.closeStream();
                SpriteRenderer.spriteFile = new BinResourceFile("magic", 143, 143);
                SpriteRenderer.spriteFile.closeStream();
              } catch (Exception e) {
              }
              break;

            // The stage list is sized to unlockedStages, and the cursor starts on the first
            // stage's coordinates.
            case 26:
              if (miscSprites == null) {
                try {
                  miscSprites = new BinResourceFile("ms", 7, 7);
                  miscSprites.closeStream();
                  effect = new SpriteRenderer(20, 0);
                } catch (Exception e) {
                }
              }
              GameUtil.initScroll(GameUtil.unlockedStages, (byte) 0, 0, true, 0);
              cursorX = level[0];
              cursorY = level[1];
              selectedIndex = -1;
              moveStep = 0;
              // pendingAction 0 starts the info-panel opening that tickPanelOpening advances.
              GameUtil.pendingAction = 0;
              // The three-line notice appears only while exactly one stage is unlocked.
              introActive2 = GameUtil.unlockedStages == 1;
              introTimer = 0;
              // Seeds each triple: x from randomRange(0, 240), y from randomRange(20, 220) and
              // frame from randomRange(0, 2).
              for (int i = 0; i < particles2.length; i++) {
                switch (i % 3) {
                  case 0:
                    particles2[i] = (short) GameUtil.randomRange(0, 240);
                    break;

                  case 1:
                    particles2[i] = (short) GameUtil.randomRange(20, 220);
                    break;

                  case 2:
                    particles2[i] = (short) GameUtil.randomRange(0, 2);
                    break;
                }
              }
              break;

            case 30:
              // Starts at -1 rather than 0, so state 30 lasts eight ticks (-1 up to 7) before
              // updateTitle advances it.
              stepCounter = -1;
              break;

            // The prompt reopens on its question rather than on the dialog.
            case 44:
              confirming = false;
              break;
        }
    }


    /**
     * Loads text list i, restarts the ring animation and puts scrollY at 283, so the first line
     * begins near the bottom of the 160–300 window that drawStory clips to.
     */
    public static final void startStory(int i) {
        animFrame2 = 0;
        GameUtil.setListState(false, i, 0);
        scrollY = 283;
    }

    /**
     * Runs one help tick and returns true only when the player leaves help from the topic index,
     * so that the caller can return to the menu. With subMode set, the list is the 11-entry index
     * that openHelp builds: confirm opens a topic and records its sections. With subMode clear,
     * the topic text is shown and back returns to the index.
     */
    public static final boolean updateHelp() {
        tickTransition(false);
        // Input is ignored until the opening bar finishes.
        if (GameUtil.hintTimer >= 0) {
            return false;
        }
        GameUtil.scrollByInput();
        if (!GameUtil.subMode) {
            if (GameUtil.isBackKey()) {
                GameUtil.setListState(true, 2, 0);
                GameUtil.playEffect(3);
            }
            return false;
        }

        GameUtil.updateScroll(0, false);
        // Leaving is tested before confirm, so a tick that reports both leaves help.
        if (GameUtil.closeText()) {
            GameUtil.playEffect(3);
            GameUtil.titleMode = false;
            return true;
        }

        if (GameUtil.isConfirmKey()) {
            GameUtil.setListState(false, 2, 0);

            // Only topics 1, 2, 8 and 9 have section icons; the counts give the number of line
            // pairs to reserve.
            int nSect = 0;
            switch (GameUtil.scrollPos[0]) {
                case 1:
                    nSect = 13;
                    break;
                case 2:
                    nSect = 9;
                    break;
                case 8:
                    nSect = 6;
                    break;
                case 9:
                    nSect = 4;
                    break;
            }

            // null tells drawHelp to draw no section icons for lists other than 1, 2, 8 and
            // 9.
            sectionStarts = null;
            if (nSect == 0) {
                return false;
            }
            // each section is stored as a pair: first line, last line
            sectionStarts = new short[(nSect << 1)];

            // Visits lines from header + 1 up to header + 1 + listRange, so a run reaching the
            // topic's end can still be closed. An even idx waits for a backslash-led line, which
            // starts a run; an odd idx waits for the first line without one and records the line
            // before it. Example: lines h+1 and h+2 start with a backslash and h+3 does not, so
            // the pair is (h+1, h+2).
            byte idx = 0;
            for (int i = GameUtil.headerIndices[GameUtil.scrollPos[0]] + 1; i < GameUtil.headerIndices[GameUtil.scrollPos[0]] + 2 + GameUtil.listRange; i++) {
                if ((idx & 1) == 0) {
                    if (GameUtil.stringTable.getLine(i).length() > 0 && GameUtil.stringTable.getLine(i).substring(0, 1).equals("\\")) {
                        sectionStarts[idx++] = (short) i;
                    }
                } else if (GameUtil.stringTable.getLine(i).length() == 0 || !GameUtil.stringTable.getLine(i).substring(0, 1).equals("\\")) {
                    sectionStarts[idx++] = (short) (i - 1);
                }
            }
        }
        return false;
    }

    /**
     * Starts the bar with hintTimer 0, sets titleMode (updateHelp clears it on exit), zeroes
     * savedOffset and builds scroll list 0 with 11 entries.
     */
    public static final void openHelp() {
        GameUtil.hintTimer = 0;
        GameUtil.titleMode = true;
        GameUtil.savedOffset = 0;
        GameUtil.setListState(true, 2, 0);
        GameUtil.initScroll(11, (byte) 1, 0, false, 0);
    }

    /**
     * Draws the bar, then the labels and the list once the bar is open. For topic text that has
     * sections, it overlays an icon and redraws each section's lines without their leading
     * backslash, shifted right of the icon.
     */
    public static final void drawHelp(Graphics graphics) {
        drawTitleBar(false, false, true);
        if (GameUtil.hintTimer >= 0) {
            return;
        }

        if (GameUtil.subMode) {
            GameUtil.drawBottomLabel(true, false, "Xác định", 16, Colors.colorLightGold, Colors.colorLightGold);
        }
        GameUtil.drawBottomLabel(false, false, "Quay trở lại lần", 16, Colors.colorLightGold, Colors.colorLightGold);
        GameUtil.drawList(graphics);
        if (GameUtil.subMode || sectionStarts == null) {
            return;
        }

        // Clips to the list area below the 25-pixel top band.
        graphics.setClip(0, 25, 240, 295);
        int nSect = 0;
        int frame = 0;
        // nSect keeps its place across rows because the pairs are in ascending order. A pair that
        // starts below the last visible row ends the whole scan by pushing i past the loop bound.
        for (int i = GameUtil.listOffset; i < GameUtil.listOffset + GameUtil.visibleRows; i++) {
            if (GameUtil.stringTable.getLine(i).length() > 0 && GameUtil.stringTable.getLine(i).substring(0, 1).equals("\\")) {
                for (; nSect < sectionStarts.length; nSect += 2) {
                    if (sectionStarts[nSect] >= GameUtil.listOffset + GameUtil.visibleRows) {
                        i = GameUtil.listOffset + GameUtil.visibleRows;
                        break;
                    }
                    // Picks the icon frame from the section number nSect >> 1: topic 1 uses its
                    // own table, topic 2 uses 1 + section, topic 8 uses the section, and topic 9
                    // uses 6 + section.
                    if (GameUtil.inRange(i, sectionStarts[nSect], sectionStarts[nSect + 1])) {
                        switch (GameUtil.scrollPos[0]) {
                            case 1:
                                switch (nSect >> 1) {
                                    case 0:
                                        frame = 26;
                                        break;
                                    case 1:
                                        frame = 19;
                                        break;
                                    case 2:
                                        frame = 22;
                                        break;
                                    case 3:
                                        frame = 20;
                                        break;
                                    case 4:
                                        frame = 23;
                                        break;
                                    case 5:
                                        frame = 30;
                                        break;
                                    case 6:
                                        frame = 24;
                                        break;
                                    case 7:
                                        frame = 21;
                                        break;
                                    case 8:
                                        frame = 27;
                                        break;
                                    case 9:
                                        frame = 25;
                                        break;
                                    case 10:
                                        frame = 29;
                                        break;
                                    case 11:
                                        frame = 28;
                                        break;
                                    case 12:
                                        frame = 31;
                                        break;
                                }
                                break;
                            case 2:
                                frame = 1 + (nSect >> 1);
                                break;
                            case 8:
                                frame = 0 + (nSect >> 1);
                                break;
                            case 9:
                                frame = 6 + (nSect >> 1);
                                break;
                            default:
                                break;
                        }

                        // Rows are 18 pixels tall from y 25, so the icon's y is the bottom of the
                        // section's last row; a section ending on row listOffset + 2 gets 25 +
                        // 3×18 = 79.
                        if (GameUtil.scrollPos[0] != 9) {
                            GameUtil.drawAnchored(pickSpriteSet(GameUtil.scrollPos[0] <= 2).getImage(frame), 10, 25 + (((sectionStarts[nSect + 1] + 1) - GameUtil.listOffset) * 18), 36, 0);
                        } else {
                            // Topic 9 crops each image to getFrameAnchor(frame) wide and b2 high
                            // from ohFile, then switches frame to 8 so that its lines are indented
                            // by frame 8's value.
                            byte b2 = 0;
                            switch (frame) {
                                case 6:
                                    b2 = 39;
                                    break;
                                case 7:
                                    b2 = 29;
                                    break;
                                case 8:
                                    b2 = 34;
                                    break;
                                case 9:
                                    b2 = 41;
                                    break;
                            }
                            GameUtil.screenRect.set(0, 0, pickSpriteSet(false).getFrameAnchor(frame), b2);
                            GameUtil.drawClipped(pickSpriteSet(false).getImage(frame), GameUtil.screenRect, 31, 25 + (((sectionStarts[nSect + 1] + 1) - GameUtil.listOffset) * 18), 33, 0);
                            frame = 8;
                        }

                        // Each line starts at 10 + getFrameAnchor(frame), the same value that
                        // sizes the icon, so the text sits to its right; lines of one character or
                        // less are skipped.
                        for (int i3 = sectionStarts[nSect]; i3 <= sectionStarts[nSect + 1]; i3++) {
                            if (GameUtil.stringTable.getLine(i3).length() > 1) {
                                graphics.drawString(GameUtil.stringTable.getLine(i3).substring(1), 10 + pickSpriteSet(GameUtil.scrollPos[0] <= 2).getFrameAnchor(frame), 24 + ((i3 - GameUtil.listOffset) * 18) + GameUtil.headerOffset, 20);
                            }
                        }
                        // Jumps to the section's last line; the loop's i++ then resumes below the
                        // section.
                        i = sectionStarts[nSect + 1];
                        break;
                    }
                }
            }
        }

        graphics.setClip(0, 0, 240, 320);
    }

    /**
     * true selects menuPubFile (used by topics 0–2); false selects ohFile.
     */
    private static final BinResourceFile pickSpriteSet(boolean info) {
        return info ? GameUtil.menuPubFile : GameUtil.ohFile;
    }

    /**
     * Drives state 23: opens the bar, scrolls the text by input, and after the bar is open returns
     * to the main menu when closeText reports true. closeText is not called while hintTimer is
     * non-negative, because the || stops at its first true operand.
     */
    private void handleFade() {
        tickTransition(false);
        GameUtil.scrollByInput();
        if (!(GameUtil.hintTimer >= 0 || !GameUtil.closeText())) {
            GameUtil.playEffect(3);
            checkCondition((byte) 20);
        }
    }

    /**
     * The bar is always drawn; the label and list are drawn only after it has opened.
     */
    private void drawMenuItems(Graphics graphics) {
        drawTitleBar(false, false, true);
        if (GameUtil.hintTimer < 0) {
            GameUtil.drawBottomLabel(false, false, "Quay trở lại lần", 16, Colors.colorLightGold, Colors.colorLightGold);
            GameUtil.drawList(graphics);
        }
    }

    /**
     * Moves the crawl up one pixel per call and loops the ring frame through 0–41. The crawl ends
     * on back, or when scrollY + listRange×18, the y just below the last line, reaches 160. With
     * listRange 10 and the start of 283, that happens at scrollY -20, after 303 calls. Back is
     * tested first, so the decrement is skipped on that call.
     */
    public static final void updateStory(int scene) {
        animFrame2 = (byte) GameUtil.wrapValue(false, animFrame2, 0, 41, 1);
        if (GameUtil.isBackKey() || --scrollY + (GameUtil.listRange * 18) <= 160) {
            // frozen stops render from reaching drawStory, which reads the string
            // table that is closed and nulled just below.
            frozen = true;
            if (GameUtil.stringTable != null) {
                GameUtil.stringTable.clear();
                GameUtil.stringTable = null;
            }
            SceneManager.requestState(scene);
        }
    }

    /**
     * The counter rises from 0 and plays effect 1 when it reaches 1. On the fourth call it passes 3,
     * returns true once, and parks at -2. Values below -1 mean idle. Callers test "< 0" to mean
     * the panel is fully open.
     */
    public static final boolean tickPanelOpening(boolean z) {
        // A value of -1, which tickTransition leaves behind, is not idle here: the next call moves
        // it to 0 and replays the opening.
        if (GameUtil.pendingAction < -1) {
            return false;
        }
        if (z && GameUtil.pendingAction == 1) {
            GameUtil.playEffect(1);
        }
        GameUtil.pendingAction++;
        if (GameUtil.pendingAction <= 3) {
            return false;
        }
        GameUtil.pendingAction = -2;
        return true;
    }

    /**
     * Draws the orange info panel centred on y and height pixels tall. While pendingAction is 0, 1
     * or 2 it widens from x 120: at 1 it spans 83–157 (74 wide) and at 2 it spans 46–194 (148
     * wide). At any other value it is the full 224-pixel panel from x 8.
     */
    public static final void drawPanel(Graphics graphics, boolean z, int y, int height) {
        int startY = y - (height >> 1);
        int startX;
        int panelWidth;
        if (GameUtil.inRange(GameUtil.pendingAction, 0, 2)) {
            startX = 120 - 37 * GameUtil.pendingAction;
            panelWidth = 37 * GameUtil.pendingAction << 1;
        } else {
            startX = 8;
            panelWidth = 224;
        }
        graphics.setClip(startX, startY, panelWidth, height);
        GameUtil.fillRectColored(Colors.colorOrange, startX, startY, panelWidth, height);
        GameUtil.drawRepeat(GameUtil.menuPubFile.getImage(11), Colors.frameE, startX, startY, 18, (byte) 0, 20, 0);
        GameUtil.drawRepeat(GameUtil.menuPubFile.getImage(11), Colors.frameF, startX, startY, 18, (byte) 1, 20, 6);
        GameUtil.drawRepeat(GameUtil.menuPubFile.getImage(10), Colors.frameE, startX, startY + height, 18, (byte) 0, 36, 0);
        GameUtil.drawRepeat(GameUtil.menuPubFile.getImage(10), Colors.frameF, startX + panelWidth, startY, 18, (byte) 1, 24, 6);

        // Insets the decoration clip 6 pixels on each side; at width 0 no inset is taken, so the
        // clip width never goes negative.
        graphics.setClip(startX + 6, startY, panelWidth - (panelWidth > 0 ? 12 : 0), height);
        for (int i = 0; i < 2; i++) {
            GameUtil.drawMirrored(GameUtil.menuPubFile.getImage(16), 119 - (i * 73), startY + 6, 24, 120, y);
        }
        graphics.setClip(0, 0, 240, 320);
        // Image 0 is skipped at step 0, when the panel has no width yet.
        if (GameUtil.pendingAction != 0) {
            GameUtil.drawMirrored(GameUtil.menuPubFile.getImage(0), startX, startY, 20, 120, y);
        }
        GameUtil.drawMirrored(GameUtil.menuPubFile.getImage(32), startX, startY + 31, 40, 120, y);
    }

    /**
     * With z set, pendingAction steps 0 → 1 → 2 → -1, taking three calls, and plays effect 1 on
     * reaching 1. Without z, hintTimer steps 0 → 4 → -1, taking five calls. A negative value means
     * the transition is finished. Callers start one by setting the counter to 0.
     */
    public static final void tickTransition(boolean z) {
        if (z) {
            // Any negative value counts as finished, so the -2 left by tickPanelOpening also stops
            // this counter.
            if (GameUtil.pendingAction < 0) {
                return;
            }
            GameUtil.pendingAction++;
            if (GameUtil.pendingAction > 2) {
                GameUtil.pendingAction = -1;
            }
            if (GameUtil.pendingAction == 1) {
                GameUtil.playEffect(1);
            }
        } else if (GameUtil.hintTimer >= 0) {
            GameUtil.hintTimer++;
            if (GameUtil.hintTimer > 4) {
                GameUtil.hintTimer = -1;
            }
            if (GameUtil.hintTimer == 1) {
                GameUtil.playEffect(1);
            }
        }
    }

    /**
     * Draws the band that opens a screen or dialog, driven by pendingAction when z is set and by
     * hintTimer otherwise. At step 0 it is a thin line at the centre y (160 with z3, otherwise
     * Layout.halfWidth). At step n > 0 it spans the centre ± i×n with edge strips; with z3 i is
     * 40, so hintTimer 2 covers y 80–240. A negative step draws the finished band: the full screen
     * without z, or the dialog area with z.
     */
    public static final void drawTitleBar(boolean z, boolean z2, boolean z3) {
        int nStep = z ? GameUtil.pendingAction : GameUtil.hintTimer;
        switch (nStep) {
            case 0:
                GameUtil.fillRectColored(Colors.colorPeach, 0, (z3 ? 160 : Layout.halfWidth) - 3, 240, 6);
                GameUtil.fillRectColored(Colors.colorBronze, 0, (z3 ? 160 : Layout.halfWidth) - 1, 240, 2);
                return;
            default:
                int nLeftX2 = z2 ? Layout.dialogTopY : z3 ? 80 : Layout.innerLeftX;
                int nRightX2 = z2 ? Layout.dialogBottomY : z3 ? 240 : Layout.innerRightX;
                int i = z2 ? Layout.sixthWidth : z3 ? 40 : Layout.eighthWidth;
                GameUtil.fillRectColored(Colors.colorOrange, 0, nStep > 0 ? (z3 ? 160 : Layout.halfWidth) - (i * nStep) : z ? nLeftX2 : 0, 240, nStep > 0 ? (i * nStep) << 1 : z ? i << 2 : 320);
                GameUtil.drawRepeat(GameUtil.menuPubFile.getImage(11), Colors.frameK, 0, nStep > 0 ? (z3 ? 160 : Layout.halfWidth) - (i * nStep) : z ? nLeftX2 : 0, 18, (byte) 0, 20, 0);
                GameUtil.drawRepeat(GameUtil.menuPubFile.getImage(10), Colors.frameK, 0, nStep > 0 ? (z3 ? 160 : Layout.halfWidth) + (i * nStep) : z ? nRightX2 : 320, 18, (byte) 0, 36, 0);
                GameUtil.drawRepeat(GameUtil.menuPubFile.getImage(18), Colors.frameL, 0, (nStep > 0 ? (z3 ? 160 : Layout.halfWidth) - (i * nStep) : z ? nLeftX2 : 0) + 6, 25, (byte) 0, 20, 0);
                GameUtil.drawRepeat(GameUtil.menuPubFile.getImage(17), Colors.frameL, 0, (nStep > 0 ? (z3 ? 160 : Layout.halfWidth) + (i * nStep) : z ? nRightX2 : 320) - 6, 25, (byte) 0, 36, 0);
                return;
        }
    }

    /**
     * Frees what this scene loaded. miscSprites and effect are created together in state 26, so
     * one null check covers both; tileFile and spriteFile are loaded together in state 25.
     */
    protected void step() {
        menuSprites.unload();
        menuSprites = null;
        soundSprites.unload();
        soundSprites = null;
        particles2 = null;
        if (miscSprites != null) {
            miscSprites.unload();
            miscSprites = null;
            effect.release();
            effect = null;
        }

        if (overlaySprites != null) {
            overlaySprites.unload();
            overlaySprites = null;
        }
        if (SpriteRenderer.tileFile != null) {
            SpriteRenderer.tileFile.unload();
            SpriteRenderer.tileFile = null;
            SpriteRenderer.spriteFile.unload();
            SpriteRenderer.spriteFile = null;
        }
    }

    /**
     * Moves the background every frame, then runs the title sequence (SceneManager state 2) or the
     * menu screens (state 10). State 1 has no update here because drawSoundPrompt reads its own
     * keys.
     */
    protected void tick() {
        scrollX2 = (short) GameUtil.wrapValue(true, scrollX2, 0, -136, -8);
        switch (SceneManager.state) {
            case 2:
                updateTitle();
                return;
            case 10:
                updateMenuScreens();
                return;
            default:
                return;
        }
    }

    /**
     * Steps the title 30 → 31 → 32 → 33 → 34; checkCondition(++state) enters each next step with
     * its count reset. State 34 loops stepCounter through 0–3 until a key jumps it to 4, then
     * plays frames 4–7 and hands over to the menu in state 19.
     */
    private void updateTitle() {
        if (state == 34) {
            if (stepCounter < 4) {
                stepCounter = (byte) GameUtil.wrapValue(false, stepCounter, 0, 3, 1);
                if (GameUtil.hasKey()) {
                    stepCounter = 4;
                }
                return;
            }
            if (++stepCounter > 7) {
                SceneManager.requestState(10);
                checkCondition((byte) 19);
            }
            return;
        }
        // The limit per step, counted from the 0 set on entry: 31 ends after eight ticks, and 32
        // and 33 after twelve each.
        int i = 0;
        switch (state) {
            case 30:
                i = 6;
                break;
            case 31:
                i = 7;
                break;
            case 33:
                // The banner appears on the fifth tick of state 33 and stays.
                if (stepCounter >= 4) {
                    showBanner = true;
                }
                // falls through
            case 32:
                i = 11;
                break;
        }
        if (++stepCounter > i) {
            checkCondition(++state);
        }
    }

    /**
     * Per-tick logic of the menu states. At the end, stepCounter loops through 0–23 for the flash
     * in every state except 19, whose case returns early so that only its own increment counts.
     */
    private void updateMenuScreens() {
        switch (state) {
            case 19:
                // The slide-in lasts twelve ticks (stepCounter 1 to 12), which matches
                // drawMainMenu's timings.
                if (++stepCounter > 11) {
                    checkCondition((byte) 20);
                }
                return;
            case 20:
                GameUtil.updateScroll(0, true);
                // Any navigation key restarts the selector spin from frame 0; it then runs through
                // frames 1–3 and stops once it wraps back to 0.
                if (GameUtil.isUpKey() || GameUtil.isDownKey() || GameUtil.isCenterKey()) {
                    selectorActive = true;
                    selectorFrame = 0;
                } else if (selectorActive) {
                    selectorFrame = (byte) GameUtil.wrapValue(false, selectorFrame, 0, 3, 1);
                    if (selectorFrame == 0) {
                        selectorActive = false;
                    }
                }
                // Set before the switch so that the chosen screen opens with its bar animation.
                if (GameUtil.isConfirmKey()) {
                    GameUtil.hintTimer = 0;
                    // Entries depend on hasProgress. In the five-entry list, 0 shows the other
                    // list, 1 opens options, 2 help, 3 state 23, and 4 stops the canvas. In the
                    // four-entry list, 0 goes to the story when savedStage is 0 and to the
                    // continue prompt otherwise, 1 opens stage select, 2 high scores, and 3 goes
                    // back.
                    switch (GameUtil.scrollPos[0]) {
                        case 0:
                            GameUtil.playEffect(3);
                            if (hasProgress) {
                                if (GameUtil.savedStage == 0) {
                                    checkCondition((byte) 25);
                                } else {
                                    checkCondition((byte) 44);
                                }
                            } else {
                                hasProgress = true;
                                checkCondition((byte) 20);
                            }
                            break;
                        case 1:
                            if (hasProgress) {
                                GameUtil.playEffect(3);
                                checkCondition((byte) 26);
                            } else {
                                checkCondition((byte) 21);
                            }
                            break;
                        case 2:
                            checkCondition(hasProgress ? (byte) 24 : (byte) 22);
                            break;
                        case 3:
                            if (hasProgress) {
                                GameUtil.playEffect(3);
                                hasProgress = false;
                                checkCondition((byte) 20);
                            } else {
                                checkCondition((byte) 23);
                            }
                            break;
                        case 4:
                            GameCanvas.cancelTask();
                            GameCanvas.stop();
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 21:
                updateOptions();
                break;
            case 22:
                if (updateHelp()) {
                    checkCondition((byte) 20);
                }
                break;
            case 23:
                handleFade();
                break;
            case 24:
                setupRoute2();
                break;
            case 25:
                updateStory(12);
                break;
            case 26:
                // With the drawn frame at selectedIndex >> 1, each of the four frames shows for
                // two ticks.
                selectedIndex = (byte) GameUtil.wrapValue(false, selectedIndex, 0, 7, 1);
                // The sprites drift left one pixel per tick. Once fully past the left edge (x ≤
                // -42, their width), they may respawn 240–480 pixels to the right with a new
                // height and frame. The chance argument is x + 142: 100 at -42, falling as x keeps
                // dropping.
                for (int i = 0; i < 9; i += 3) {
                    if (--particles2[i] <= -42 && GameUtil.oneIn(particles2[i] - -42 + 100)) {
                        particles2[i] = (short) (GameUtil.randomRange(0, 240) + 240);
                        particles2[i + 1] = (short) GameUtil.randomRange(20, 220);
                        particles2[i + 2] = (short) GameUtil.randomRange(0, 2);
                    }
                }
                // The panel opening advances every tick; once done, pendingAction rests at -2.
                tickPanelOpening(true);
                // While the notice shows, movement and confirm are blocked. After the panel has
                // opened, the notice closes after 65 ticks, or on a key once more than 8 ticks
                // have passed.
                if (introActive2) {
                    if (GameUtil.pendingAction < 0 && ((++introTimer > 64) || (introTimer > 8) && GameUtil.hasKey())) {
                        introActive2 = false;
                    }
                    break;
                }
                // A left or right press is read only when idle with the panel open. It lets
                // updateScroll move scrollPos[0] and sets moveStep to 1; later ticks count
                // moveStep up on their own.
                if (moveStep <= 0) {
                    if (GameUtil.pendingAction < 0) {
                        GameUtil.updateScroll(0, false);
                        if (GameUtil.isLeftKey() || GameUtil.isRightKey()) {
                            movedRight = GameUtil.isRightKey();
                            moveStep++;
                        }
                    }
                } else {
                    moveStep++;
                }
                if (moveStep > 0) {
                    if (moveStep >= 8) {
                        switch (moveStep) {
                            // Tick 8 snaps to the exact coordinates, because the eighth steps
                            // round down, and replays the panel with pendingAction 0. Tick 16 ends
                            // the move, leaving ticks 9–15 for the panel to open.
                            case 8:
                                cursorX = level[GameUtil.scrollPos[0] << 1];
                                cursorY = level[(GameUtil.scrollPos[0] << 1) + 1];
                                GameUtil.pendingAction = 0;
                                break;
                            case 16:
                                moveStep = 0;
                                break;
                            default:
                                break;
                        }
                    } else {
                        // Ticks 1–7 move the cursor one eighth of the gap from the stage it left,
                        // which is the neighbour found by stepping opposite to the move, toward
                        // the new one. Example: moving from stage 0 (66,120) to stage 1 (148,128)
                        // adds 82>>3 = 10 and 8>>3 = 1 per tick, reaching (136,127) before the
                        // snap.
                        int wrapValue = GameUtil.wrapValue(false, GameUtil.scrollPos[0], 0, GameUtil.unlockedStages - 1, movedRight ? -1 : 1);
                        cursorX = (short) (cursorX + ((level[GameUtil.scrollPos[0] << 1] - level[wrapValue << 1]) >> 3));
                        cursorY = (short) (cursorY + ((level[(GameUtil.scrollPos[0] << 1) + 1] - level[(wrapValue << 1) + 1]) >> 3));
                    }
                }
                // Back is honoured every tick, even during a move.
                if (GameUtil.isBackKey()) {
                    GameUtil.playEffect(3);
                    checkCondition((byte) 20);
                }
                // Launching needs both an idle cursor and a fully open panel.
                if (GameUtil.isConfirmKey() && moveStep == 0 && GameUtil.pendingAction < 0) {
                    // Makes the next MenuScene start in state 26 with hasProgress set.
                    gameStarted = true;
                    GameUtil.tutorialFlags = 127;
                    // Index 0–2 maps to scenes 12–14, and index 3 and 4 map to 14 and 15. The same
                    // mapping is applied to savedStage in state 44.
                    SceneManager.requestState(12 + GameUtil.scrollPos[0] + (GameUtil.scrollPos[0] < 3 ? 0 : -1));
                }
                break;
            // Continue prompt. Once the bar is open, confirm resumes savedStage with the same
            // scene mapping as stage select, and back opens a two-entry dialog starting on entry
            // 1. In the dialog, after its own transition, the centre key on entry 0 runs
            // switchState into the story state, and entry 1 resumes savedStage.
            case 44:
                tickTransition(false);
                if (GameUtil.hintTimer < 0) {
                    if (confirming) {
                        tickTransition(true);
                        if (GameUtil.pendingAction < 0) {
                            GameUtil.updateScroll(0, true);
                            if (GameUtil.isCenterKey()) {
                                switch (GameUtil.scrollPos[0]) {
                                    case 0:
                                        switchState((byte) 25);
                                        break;
                                    case 1:
                                        SceneManager.requestState(12 + GameUtil.savedStage + (GameUtil.savedStage < 3 ? 0 : -1));
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                    } else if (GameUtil.isConfirmKey()) {
                        SceneManager.requestState(12 + GameUtil.savedStage + (GameUtil.savedStage < 3 ? 0 : -1));
                    } else if (GameUtil.isBackKey()) {
                        confirming = true;
                        GameUtil.pendingAction = 0;
                        GameUtil.initScroll(2, (byte) 1, 0, true, 0);
                        GameUtil.scrollPos[0] = 1;
                    }
                }
                break;
            default:
                break;
        }
        stepCounter = (byte) GameUtil.wrapValue(false, stepCounter, 0, 23, 1);
    }

    /**
     * Options tick: the bar first, then either the dialog or the rows. On the volume row, left or
     * right previews the level at once in GameCanvas.soundVolume as level×80/3, before
     * updateScroll moves the list. From level 2, right gives 3×80/3 = 80 and left gives 1×80/3 =
     * 26; the bounds test stops at 0 and scrollLimit[1] - 1.
     */
    private void updateOptions() {
        tickTransition(false);
        // The dialog waits for its band to finish. Confirm on entry 0 runs switchState back to the
        // main menu; entry 1 only closes the dialog.
        if (confirming) {
            tickTransition(true);
            if (GameUtil.pendingAction >= 0) {
                return;
            }
            GameUtil.updateScroll(3, true);
            if (GameUtil.isConfirmKey()) {
                GameUtil.playEffect(3);
                confirming = false;

                switch (GameUtil.scrollPos[3]) {
                    case 0:
                        switchState((byte) 20);
                        return;
                    default:
                        return;
                }
            }
        } else if (GameUtil.hintTimer < 0) {
            GameUtil.updateScroll(0, true);
            switch (GameUtil.scrollPos[0]) {
                case 0:
                    if ((GameUtil.isLeftKey() || GameUtil.isRightKey()) && (GameUtil.isLeftKey() ? GameUtil.scrollPos[1] > 0 : GameUtil.scrollPos[1] < GameUtil.scrollLimit[1] - 1)) {
                        GameCanvas.soundVolume = (GameUtil.scrollPos[1] + (GameUtil.isLeftKey() ? -1 : 1)) * 80 / 3;
                        GameUtil.ready = GameCanvas.soundVolume > 0;
                    }

                    GameUtil.updateScroll(1, true);
                    break;
                case 1:
                    GameUtil.updateScroll(2, true);
                    break;
            }
            // Back restores the on/off flag and volume taken on entry, undoing any preview, and
            // writes nothing.
            if (GameUtil.isBackKey()) {
                GameUtil.ready = soundOn;
                GameCanvas.soundVolume = GameUtil.ready ? ((GameUtil.volume * 80) / 3) : 0;
                GameUtil.playEffect(3);
                checkCondition((byte) 20);
            }
            // Confirm on row 2 opens the dialog. On rows 0 and 1 it stores both settings at save
            // offsets 17 and 33, saves the record and returns to the menu.
            if (GameUtil.isConfirmKey()) {
                switch (GameUtil.scrollPos[0]) {
                    case 2:
                        confirming = true;
                        GameUtil.pendingAction = 0;
                        GameUtil.playEffect(3);
                        break;
                    default:
                        // The assignment inside the condition sets ready. volume keeps its old
                        // level when the bar is at 0, so sound switched back on later resumes that
                        // level.
                        if (GameUtil.ready = GameUtil.scrollPos[1] > 0) {
                            GameUtil.volume = (byte) GameUtil.scrollPos[1];
                        }
                        GameUtil.difficulty = (byte) GameUtil.scrollPos[2];
                        GameCanvas.writeSaveByte(GameUtil.volume, 17);
                        GameCanvas.writeSaveByte(GameUtil.difficulty, 33);
                        GameCanvas.saveRecord();
                        GameUtil.playEffect(3);
                        checkCondition((byte) 20);
                        break;
                }
            }
        }
    }

    /**
     * Writes 0 at save offset 1, saves the record and reinitialises settings before entering next;
     * both yes/no dialogs call it.
     */
    private void switchState(byte next) {
        GameCanvas.writeSaveByte((byte) 0, 1);
        GameCanvas.saveRecord();
        GameUtil.initSettings(false);
        checkCondition(next);
    }

    /**
     * Nothing is drawn while frozen, which updateStory sets before dropping the string table. In
     * state 10 the shared backdrop and flash are drawn first and the current screen on top.
     */
    protected void render(Graphics graphics) {
        if (frozen) {
            return;
        }

        switch (SceneManager.state) {
            case 1:
                drawSoundPrompt(graphics);
                return;
            case 2:
                drawIntroAnim(graphics);
                return;
            case 10:
                drawFrame(graphics);

                switch (state) {
                    case 19:
                    case 20:
                        drawMainMenu(graphics);
                        break;
                    case 21:
                        drawMenu(graphics);
                        break;
                    case 22:
                        drawHelp(graphics);
                        break;
                    case 23:
                        drawMenuItems(graphics);
                        break;
                    case 24:
                        drawHighScores(graphics);
                        break;
                    case 25:
                        drawStory(graphics, false);
                        break;
                    case 26:
                        drawStageSelect(graphics);
                        break;

                    case 44:
                        drawContinuePrompt(graphics);
                        break;
                }
        }
    }

    /**
     * Follows state 44: bar first, then either the dialog, whose entries take the highlight colour
     * when scrollPos[0] selects them, or the question with its two soft-key labels.
     */
    private void drawContinuePrompt(Graphics graphics) {
        drawTitleBar(false, false, true);
        if (GameUtil.hintTimer < 0) {
            if (confirming) {
                drawTitleBar(true, true, true);
                if (GameUtil.pendingAction >= 0) {
                    return;
                }
                graphics.setColor(Colors.colorLightGold);
                graphics.drawString("Bắt đầu một trò chơi mới?", 120, 134, 33);
                graphics.drawString("Trước hồ sơ sẽ bị xóa!", 120, 152, 33);
                graphics.setColor(GameUtil.scrollPos[0] == 0 ? 16776960 : Colors.colorLightGold);
                graphics.drawString("Be", 120, 168, 17);
                graphics.setColor(GameUtil.scrollPos[0] == 1 ? 16776960 : Colors.colorLightGold);
                graphics.drawString("Không", 120, 186, 17);
                return;
            }
            graphics.setColor(Colors.colorLightGold);
            graphics.drawString("Để tiếp tục các trò chơi?", 120, 160, 33);
            GameUtil.drawBottomLabel(true, false, "Be", 16, Colors.colorLightGold, Colors.colorLightGold);
            GameUtil.drawBottomLabel(false, false, "Không", 16, Colors.colorLightGold, Colors.colorLightGold);
        }
    }

    /**
     * Draws the stage map. The cursor halo shows only while idle, the spinning marker at the
     * cursor, and each floating sprite only when its 42×20 box meets bufferRect. The info panel is
     * drawn except on move ticks 1–8, with the stage title once it is open. The notice lines are
     * added in a dialog band while introActive2 is set.
     */
    private void drawStageSelect(Graphics graphics) {
        GameCanvas.fillScreen(Colors.colorSkyBlue);
        effect.drawLayer(false, 0, 0, 0, 20, 0, (byte) 0, true, (byte) 127, (byte) 127);
        if (moveStep == 0) {
            GameUtil.drawTile(miscSprites.getImage(6), selectedIndex >> 1, 28, 28, cursorX, cursorY, 3, 0);
        }
        GameUtil.drawTile(menuSprites.getImage(10), selectedIndex >> 1, 20, 20, cursorX, cursorY, 3, 0);
        for (int i = 0; i < 3; i++) {
            GameUtil.screenRect.set(particles2[i * 3], particles2[(i * 3) + 1], 42, 20);
            if (GameUtil.screenRect.intersects(GameUtil.bufferRect)) {
                GameUtil.drawTile(miscSprites.getImage(5), particles2[(i * 3) + 2], 42, 20, particles2[i * 3], particles2[(i * 3) + 1], 20, 0);
            }
        }
        if (!GameUtil.inRange(moveStep, 1, 8)) {
            drawPanel(graphics, false, 48, 44);
            if (GameUtil.pendingAction < 0) {
                Battle.drawStageTitle(GameUtil.scrollPos[0], 48);
            }
        }
        if (moveStep == 0 && GameUtil.pendingAction < 0) {
            GameUtil.drawBottomLabel(true, true, "Nhập", 0, Colors.colorLightGold, Colors.colorLightGold);
        }
        GameUtil.drawBottomLabel(false, true, "Quay trở lại lần", 0, Colors.colorLightGold, Colors.colorLightGold);
        if (introActive2 && GameUtil.pendingAction < 0) {
            drawTitleBar(true, false, true);
            graphics.setColor(Colors.colorLightGold);
            int y = 133;
            String pic = "";
            for (int i2 = 0; i2 < 3; i2++) {
                switch (i2) {
                    case 0:
                        pic = "Chỉ những trở ngại đầu tiên";
                        break;
                    case 1:
                        pic = "Đối với chế độ Arcade";
                        break;
                    case 2:
                        pic = "Tiếp theo là các rào cản còn lại để mở";
                        break;
                }
                graphics.drawString(pic, 120, y, 17);
                y += 18;
            }
        }
    }

    /**
     * Draws the crawl lines at scrollY + i×18 - 1, clipped to y 160–300. Then, clipped to the top
     * half, it draws the ring at (120,100) for animFrame2, the logo, and, while animFrame2 is
     * 9–30, the caption with frame 21 + (animFrame2 - 9)/2: 21 at 9 and 31 at 30. z only chooses
     * the bottom label.
     */
    public static final void drawStory(Graphics graphics, boolean z) {
        GameCanvas.fillScreen(0);
        GameUtil.drawBottomLabel(false, false, z ? "Kết thúc của vở kịch" : "Bỏ qua", 0, 16777215, 16777215);
        graphics.setClip(0, 160, 240, 141);
        for (int i = 0; i < GameUtil.listRange; i++) {
            graphics.setColor(16776960);
            graphics.drawString(GameUtil.stringTable.getLine(i), 10, (scrollY + (i * 18)) - 1, 20);
        }
        graphics.setClip(0, 0, 240, 320);
        graphics.setClip(0, 0, 240, 160);
        Effect.drawRing(graphics, 120, 100, animFrame2);
        // Both renderers are built together, so checking one is enough.
        if (creditsLogo == null) {
            creditsLogo = new SpriteRenderer(53, 0);
            creditsCaption = new SpriteRenderer(98, 1);
        }
        creditsLogo.drawLayer(false, 0, 120, 100, 33, 0, (byte) 0, true, (byte) 127, (byte) 127);
        if (GameUtil.inRange(animFrame2, 9, 30)) {
            creditsCaption.drawLayer(false, 0, 120, 124, 33, 0, (byte) (21 + (animFrame2 - 9 >> 1)), true, (byte) 127, (byte) 127);
        }
        graphics.setClip(0, 0, 240, 320);
    }

    private void drawHighScores(Graphics graphics) {
        drawTitleBar(false, false, true);
        if (GameUtil.hintTimer >= 0) {
            return;
        }
        // The header is cut from a 41×14 area at (47,48) of the menu sheet.
        GameUtil.screenRect.set(47, 48, 41, 14);
        GameUtil.drawClipped(menuSprites.getImage(0), GameUtil.screenRect, 120, 25, 17, 0);
        GameUtil.drawBottomLabel(false, false, "Quay trở lại lần", 16, Colors.colorLightGold, Colors.colorLightGold);
        GameUtil.drawList(graphics);
        graphics.setColor(16777215);
        // Values sit beside odd rows only: k2 is the first odd row at or after listOffset, and row
        // k reads highScores[k / 2]. For example, listOffset 2 starts at row 3, slot 1. Rows
        // beyond 9 are never given a value.
        int k2 = GameUtil.listOffset + ((GameUtil.listOffset & 1) == 0 ? 1 : 0);
        int to = GameUtil.listOffset + GameUtil.visibleRows;
        while (k2 <= 9 && k2 < to) {
            graphics.drawString(String.valueOf(GameUtil.highScores[k2 >> 1]), 231, 24 + ((k2 - GameUtil.listOffset) * 18) + GameUtil.headerOffset, 24);
            k2 += 2;
        }
    }

    /**
     * Same flow as handleFade, for the high-score list in state 24.
     */
    private void setupRoute2() {
        tickTransition(false);
        GameUtil.scrollByInput();
        if (!(GameUtil.hintTimer >= 0 || !GameUtil.closeText())) {
            GameUtil.playEffect(3);
            checkCondition((byte) 20);
        }
    }

    /**
     * Draws options. In the dialog, after its band opens, it shows a title crop and two entries
     * (frames 14 and 15, +16 when selected) 35 pixels apart. Otherwise it shows three rows 28
     * pixels apart from y 132, with the selected row's frames offset by 16. Row 0 adds the volume
     * bars, and row 1 adds the difficulty label at frame 8 + 2×difficulty.
     */
    private void drawMenu(Graphics graphics) {
        drawTitleBar(false, false, true);
        if (GameUtil.hintTimer >= 0) {
            return;
        }

        int nSelect = 0;
        if (confirming) {
            drawTitleBar(true, false, true);
            if (GameUtil.pendingAction >= 0) {
                return;
            }

            GameUtil.screenRect.set(0, 62, 75, 12);
            GameUtil.drawClipped(menuSprites.getImage(0), GameUtil.screenRect, 120, 119, 17, 0);
            for (int i = 1; i <= 2; i++) {
                nSelect = 13 + i;
                if (GameUtil.scrollPos[3] == i - 1) {
                    nSelect += 16;
                }
                GameUtil.drawSpaced(menuSprites.getImage(0), true, 11, 12, 0, nSelect, nSelect, 120, 119 + (i * 35), 17);
            }
            return;
        }
        int x;
        GameUtil.drawBottomLabel(true, false, "Xác định", 16, Colors.colorLightGold, Colors.colorLightGold);
        GameUtil.drawBottomLabel(false, false, "Quay trở lại lần", 16, Colors.colorLightGold, Colors.colorLightGold);
        for (int i2 = 0; i2 < 3; i2++) {
            nSelect = i2 << 1;
            if (i2 == GameUtil.scrollPos[0]) {
                nSelect += 16;
            }
            // Row 2's label spans four frames (nSelect to nSelect + 3); the other rows span two.
            GameUtil.drawSpaced(menuSprites.getImage(0), true, 11, 12, 0, nSelect, nSelect + (i2 == 2 ? 3 : 1), 76, 132 + (i2 * 28), 6);
            if (i2 < 2) {
                switch (i2) {
                    case 0:
                        drawLevelBars(graphics, true, 120, 138);
                        drawLevelBars(graphics, false, 120, 138);
                        break;
                    case 1:
                        for (int i3 = 0; i3 < 2; i3++) {
                            nSelect = 33 + ((i2 == GameUtil.scrollPos[0] ? 2 : 0));
                            GameUtil.drawSpaced(menuSprites.getImage(0), true, 11, 12, 0, nSelect, nSelect, 120 + (i3 == 1 ? 33 : 0), 154, 20);
                        }
                        GameUtil.fillRectColored(Colors.colorOrange, 126, 154, 33, 12);
                        nSelect = 8 + (GameUtil.scrollPos[2] << 1);
                        if (GameUtil.scrollPos[0] == 1) {
                            nSelect += 16;
                        }
                        x = nSelect + 1;
                        GameUtil.drawSpaced(menuSprites.getImage(0), true, 11, 12, 0, nSelect, x, 131, 132 + (i2 * 28), 6);
                        break;
                }
                nSelect = 32 + (i2 == GameUtil.scrollPos[0] ? 2 : 0);
                GameUtil.drawSpaced(menuSprites.getImage(0), true, 11, 12, 0, nSelect, nSelect, 98, 132 + (i2 * 28), 6);
            }
        }
    }

    /**
     * Draws the volume meter at x: a small outline, then bars at x+9, x+18 and x+28 with heights
     * passed as -7, -12 and -16. With z, everything takes the shadow colour. Without z, the meter
     * is drawn one pixel higher, and bar i is lit when scrollPos[1] ≥ i and chestnut otherwise;
     * drawMenu calls both at one point to get the shadow.
     */
    private void drawLevelBars(Graphics graphics, boolean z, int x, int y2) {
        if (!z) {
            y2--;
        }
        int color = 0;

        for (int i = 0; i < 4; i++) {
            switch (i) {
                case 0:
                    color = z ? Colors.colorNavyBlack : Colors.colorLemon;
                    break;
                default:
                    if (z) {
                        color = Colors.colorNavyBlack;
                    } else if (GameUtil.scrollPos[1] < i) {
                        color = Colors.colorChestnut;
                    } else {
                        switch (i) {
                            case 1:
                                color = Colors.colorLemon;
                                break;
                            case 2:
                                color = Colors.colorOrangeRed;
                                break;
                            case 3:
                                color = Colors.colorCrimsonRed;
                                break;
                        }
                    }
            }

            switch (i) {
                case 0:
                    graphics.setColor(color);
                    GameUtil.drawLine(x + 1, y2 - 1, x + 3, y2 - 1);
                    GameUtil.drawLine(x + 1, y2 - 6, x + 3, y2 - 6);
                    GameUtil.drawLine(x, y2 - 5, x, y2 - 1);
                    GameUtil.drawLine(x + 3, y2 - 5, x + 3, y2 - 1);
                    x += 9;
                    break;
                default:
                    GameUtil.fillRectColored(color, x, y2, 3, -(7 + (i == 1 ? 0 : i == 2 ? 5 : 9)));
                    x += i + 8;
                    break;
            }
        }
    }

    /**
     * Shared backdrop of every state-10 screen. drawFrameAt gets stepCounter - 3, so its six
     * frames show while stepCounter is 3–8 of its 0–23 cycle.
     */
    private void drawFrame(Graphics graphics) {
        drawScrollingBackground(graphics);
        drawFrameAt(stepCounter - 3);
        graphics.drawImage(menuSprites.getImage(2), 120, 318, 33);
    }

    /**
     * State 19 slides the first list in; state 20 draws whichever list hasProgress selects.
     */
    private void drawMainMenu(Graphics graphics) {
        int width = 0;
        switch (state) {
            case 19:
                for (int i = 0; i < 5; i++) {
                    switch (i) {
                        case 0:
                            width = 29;
                            break;
                        case 1:
                            width = 22;
                            break;
                        default:
                            width = 14;
                            break;
                    }
                    // Item i is in place once stepCounter ≥ i + 2 and otherwise trails by its
                    // width per place. At stepCounter 4, items 0–2 are home, item 3 is at +14 and
                    // item 4 at +28. Frame (i<<1)+1 is the highlighted frame that state 20 uses
                    // for the selection.
                    GameUtil.drawTile(menuSprites.getImage(9), (i << 1) + 1, 59, 13, 120 + (stepCounter < 8 ? stepCounter <= 2 ? i * width : i < stepCounter - 2 ? 0 : (i - stepCounter + 2) * width : 0), Layout.menuTopY + (20 * i), 17, 0);
                }
                // From stepCounter 5 the selector slides in 20 pixels per tick, x = 77 - (9 -
                // stepCounter)×20, so -3 at 5 and 77 at 9, spinning backwards on the way.
                if (stepCounter >= 5) {
                    selectorFrame = stepCounter < 10 ? stepCounter > 5 ? (byte) GameUtil.wrapValue(false, selectorFrame, 0, 3, -1) : (byte) 0 : (byte) 0;
                    GameUtil.drawTile(menuSprites.getImage(10), selectorFrame, 20, 20, 77 - ((stepCounter < 10 ? 9 - stepCounter : 0) * 20), Layout.cursorIntroY, 3, 0);
                    return;
                }
                return;
            case 20:
                // Frame 2i, +1 for the selected entry, +10 in the four-entry list; entries are 20
                // pixels apart.
                for (int i2 = 0; i2 < GameUtil.scrollLimit[0]; i2++) {
                    if (hasProgress) {
                        GameUtil.drawTile(menuSprites.getImage(9), 10 + (i2 << 1) + ((i2 == GameUtil.scrollPos[0] ? 1 : 0)), 59, 13, 120, (hasProgress ? Layout.subMenuTopY : Layout.menuTopY) + (20 * i2), 17, 0);
                    } else {
                        GameUtil.drawTile(menuSprites.getImage(9), (i2 << 1) + ((i2 == GameUtil.scrollPos[0] ? 1 : 0)), 59, 13, 120, (hasProgress ? Layout.subMenuTopY : Layout.menuTopY) + (20 * i2), 17, 0);
                    }
                }
                GameUtil.drawTile(menuSprites.getImage(10), selectorFrame, 20, 20, 77, (hasProgress ? Layout.subMenuTopY : Layout.menuTopY) + 6 + (20 * GameUtil.scrollPos[0]), 3, 0);
                return;
            default:
                return;
        }
    }

    /**
     * Reads its keys during render: confirm turns sound on, back turns it off, and either moves to
     * SceneManager state 2.
     */
    private void drawSoundPrompt(Graphics graphics) {
        GameCanvas.fillScreen(0);
        graphics.drawImage(soundSprites.getImage(7), 120, 160, 33);
        graphics.setColor(16777215);
        graphics.drawString("Về âm thanh?", 120, 165, 17);
        GameUtil.drawBottomLabel(true, false, "Be", 0, 16777215, 16777215);
        GameUtil.drawBottomLabel(false, false, "Không", 0, 16777215, 16777215);
        if (GameUtil.isConfirmKey() || GameUtil.isBackKey()) {
            GameUtil.ready = !GameUtil.isBackKey();
            SceneManager.requestState(2);
        }
    }

    private void drawIntroAnim(Graphics graphics) {
        drawScrollingBackground(graphics);
        drawTitleAnimation(graphics);
    }

    /**
     * Plays frames 0,1,2,2,1,0 for i from 0 to 5 as two tiles 11 pixels either side of x 120 at y
     * 160, with different anchor and last arguments; any i outside 0–5 draws nothing.
     */
    private void drawFrameAt(int i) {
        if (!GameUtil.inRange(i, 0, 5)) {
            return;
        }
        for (int i2 = 0; i2 < 2; i2++) {
            GameUtil.drawTile(menuSprites.getImage(3), i <= 2 ? i : 5 - i, 37, 19, 120 + (11 * (i2 == 0 ? 1 : -1)), 160, i2 == 0 ? 36 : 40, i2 == 0 ? 2 : 0);
        }
    }

    /**
     * Draws the current title step: the flash frames in 31, the overlay and image 7 or 8 in 32,
     * the bobbing image 6 with image 4 moving right in 33, and in 34 the bobbing wait followed by
     * the exit frames.
     */
    private void drawTitleAnimation(Graphics graphics) {
        int x = 0;
        int y = 0;
        switch (state) {
            case 31:
                if (stepCounter <= 5) {
                    drawFrameAt(stepCounter);
                }
                return;
            case 32:
                if (stepCounter <= 6) {
                    if (stepCounter == 4) {
                        GameCanvas.fillScreen(16777215);
                    } else {
                        // Ticks 0–3 show overlay frames 29–32, tick 4 a full-screen fill, and
                        // ticks 5–6 frames 30 and 29.
                        GameUtil.drawAnchored(overlaySprites.getImage(29 + (stepCounter < 4 ? stepCounter : 6 - stepCounter)), 120, 160, 3, 0);
                    }
                }
                if (GameUtil.inRange(stepCounter, 6, 9)) {
                    switch (stepCounter) {
                        case 6:
                            x = 133;
                            y = 178;
                            break;
                        case 7:
                            x = 155;
                            y = 183;
                            break;
                        case 8:
                            x = 181;
                            y = 190;
                            break;
                        case 9:
                            x = 208;
                            y = 193;
                            break;
                    }
                    graphics.drawImage(menuSprites.getImage(7 + (stepCounter < 8 ? 0 : 1)), x, y, 36);
                }
                return;
            case 33:
                x = 46;
                // x is 46 except on ticks 0 and 1; ticks 2, 6 and 10 raise the image to 252, tick
                // 8 lowers it to 254, and the rest use 253.
                switch (stepCounter) {
                    case 0:
                        x = 153;
                        y = 246;
                        break;
                    case 2:
                    case 6:
                    case 10:
                        y = 252;
                        break;
                    case 8:
                        y = 254;
                        break;
                    default:
                        y = 253;
                        if (stepCounter == 1) {
                            x = 43;
                        }
                        break;
                }
                graphics.drawImage(menuSprites.getImage(6), x, y, 36);
                if (GameUtil.inRange(stepCounter, 6, 9)) {
                    int i7 = 0;
                    int i8 = 41;
                    switch (stepCounter) {
                        case 7:
                            i7 = 37;
                            break;
                        case 8:
                            i7 = 78;
                            break;
                        case 9:
                            i7 = 114;
                            break;
                    }
                    graphics.drawImage(menuSprites.getImage(4), i7 + 59, i8, 36);
                }
                return;
            case 34:
                // While waiting, the image bobs 254, 253, 252, 253 and the hint shows; after the
                // key it moves to x 79 and 107, then off the left edge.
                if (stepCounter < 4) {
                    x = 46;
                    y = 253;
                    switch (stepCounter) {
                        case 0:
                            y++;
                            break;
                        case 2:
                            y--;
                            break;
                    }
                } else {
                    switch (stepCounter) {
                        case 4:
                            x = 79;
                            y = 248;
                            break;
                        case 5:
                            x = 107;
                            y = 242;
                            break;
                        case 6:
                            x = -25;
                            y = 252;
                            break;
                        case 7:
                            x = -135;
                            y = 252;
                            break;
                    }
                }
                graphics.drawImage(menuSprites.getImage(6), x, y, 36);
                if (stepCounter < 4) {
                    GameUtil.showHint();
                }
                return;
            default:
                return;
        }
    }

    /**
     * Fills the screen, then draws Colors.anchorY copies of image 1 every 136 pixels from
     * scrollX2, one row along y 320 and one along y 0; with showBanner set, image 5 is added
     * top-centred.
     */
    private void drawScrollingBackground(Graphics graphics) {
        GameCanvas.fillScreen(Colors.colorDarkBrown);
        for (int i = 0; i < Colors.anchorY; i++) {
            GameUtil.drawRepeat(menuSprites.getImage(1), Colors.anchorY, scrollX2 + i * 136, 320, 136, (byte) 0, 36, 0);
            GameUtil.drawRepeat(menuSprites.getImage(1), Colors.anchorY, scrollX2 + i * 136, 0, 136, (byte) 0, 20, 3);
        }
        if (showBanner) {
            graphics.drawImage(menuSprites.getImage(5), 120, 0, 17);
        }
    }
}
