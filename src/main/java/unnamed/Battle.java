/*
 * Runs one battle stage of the game. The first construction loads the shared resource files, the
 * parallax layers, the hero and the fixed pools of actors, effects, containers, items and hazards.
 * startLevel then reads the stage map, the container table and the wave script from the "mapblock"
 * resource. Each update() passes through a chain of gates (fade, intro, scripted camera pan,
 * game-over menu, pause menu, tutorial, result screen) before it advances waves, the hero, actors,
 * particles, containers, items and hazards. paint() draws the backdrop, then map rows in painter's
 * order, then the overlays. Static helpers answer tile and spawn-position queries from mapData,
 * mapColumns, mapRows and groundY, so startLevel must run before update, paint or those helpers.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Base for the battle stages, SceneManager states 12 to 15, each playable in mode 0 or mode 1.
 * Most state is static and shared across stages. The hero and the fixed-size pools of actors,
 * particles, bubbles, containers, items and hazards survive a stage change and are freed only by
 * unload(true). Subclasses supply tick, step, render and initialize.
 */
public abstract class Battle
{

    /**
     * When set, paint skips the backdrop, the stage layers and the map cells, but it still draws
     * row entities, the HUD and the overlays.
     */
    public static boolean hidden;
    /**
     * Colour handed to GameCanvas.fillScreen at the start of every paint that is not frozen.
     */
    public static int fillColor;
    public static int stageColor;
    /**
     * True on the main map and false inside a side room entered through handleRoomTransition. It
     * selects the stage layer frame, whether waves run, which actor slots update, and the bounds
     * used by the horizontal shake.
     */
    public static boolean inMap;
    /**
     * Records which side room is open. paint uses it to choose layer frame 21 or 22, and
     * handleRoomTransition uses it to decide which leave flag ends the visit.
     */
    private boolean enteredLeft;
    /**
     * Camera area bounds saved when a room is entered and restored through
     * Character.setScreenOffset when the room is left.
     */
    private short savedScreenX;
    private short savedScreenY;
    /**
     * Selects the panel intro (16 frames, skippable) over the short 4-frame wipe. startLevel sets
     * it only for state 14 or mode 0, and room changes never set it, so they always get the wipe.
     */
    private boolean introActive;
    /**
     * True while handleFade plays its red flash. It also blocks updateMenu, so the pause menu
     * cannot open during the flash.
     */
    public static boolean transitioning;
    /**
     * Set when a result is committed. Every later paint then returns before drawing anything, and
     * startLevel clears it.
     */
    protected static boolean frozen;
    public static short spareShort;
    /**
     * 0 or 1. loadResources picks it on each construction, and update or updateResultCheck switch
     * a finished mode-0 level to mode 1 in place.
     */
    public static byte gameMode;
    public static Hero hero;
    /**
     * Renderer for the stage map, built anew in every startLevel and released in unload. Its
     * data.originY anchors groundY and the hero's start.
     */
    protected static SpriteRenderer stageRenderer;
    /**
     * Optional backdrop renderer. It is created only for some stage and mode pairs, so paint's
     * hasSprite argument must match whether it exists.
     */
    protected SpriteRenderer sprite;
    /**
     * Four layers drawn behind the special backdrop. They are created with the shared files and
     * released only by releaseResources.
     */
    protected static SpriteRenderer[] parallaxLayers;
    /**
     * Row-major tile codes: the tile at column c and row r is mapData[r * mapColumns + c]. Code 3
     * is the only one that counts for hitsWall and hasFloorBelow, and code 5 is the platform code
     * tested by avoidPlatformRow and findCeilingRow.
     */
    protected static byte[] mapData;
    protected static short mapColumns;
    protected static short mapRows;
    public static short groundY;
    /**
     * Fourteen enemy slots. Slots 0 to 6 are the wave monsters that countWaveMonsters counts. Slot
     * 7 is the boss or story actor. Slots 8 and up are the guards and room enemies that
     * clearEnemies resets.
     */
    protected static Enemy[] actors;
    /**
     * Seventeen effects. Their tileY and action fields decide which draw pass in drawLayerEntities
     * or drawFrontEntities paints them.
     */
    protected static Effect[] particles;
    /**
     * Two effects. Stage 14 spawns both at random and draws them below and above the map, and
     * stage 13 in mode 1 spawns them near two screen positions.
     */
    protected static Effect[] bubbles;
    /**
     * Single stage-wide effect. It is created only for some stage and mode pairs, and update
     * touches it only in those same pairs.
     */
    public static Effect ambient;
    /**
     * Six effects allocated anew for every mode-1 level and released by unload. Mode-0 code paths
     * never read them.
     */
    public static Effect[] extraParticles;
    /**
     * Thirty-seven slots, of which only the first Container.total are filled. Every loop over
     * containers must stop at Container.total, because the other slots stay null.
     */
    public static Container[] containers;
    public static ActorIndex[] items;
    public static ActorIndex[] hazards;
    /**
     * Loaded from script byte 0 and decremented each time a wave's last group step is read. Byte 0
     * also serves elsewhere as the map width in screens.
     */
    private byte wavesLeft;
    /**
     * Number of group steps in the current wave. waveRemaining counts down from it, and the step
     * where they are equal waits on waveType as its condition instead of on waveCleared.
     */
    private byte waveLength;
    private byte waveRemaining;
    /**
     * Number of spawn groups read for the current step. It must not exceed 3, the length of the
     * spawn arrays.
     */
    private byte spawnGroupCount;
    /**
     * Read cursor into levelScript. A mode-0 level counts as done once it equals
     * levelScript.length and the last wave is cleared.
     */
    private short scriptPos;
    /**
     * Per-group spawn data for the current step: enemy type, enemies left to spawn, checkCondition
     * code that arms the group, the odds argument for the next spawn roll, and whether the group
     * is armed.
     */
    private byte[] spawnTypes;
    private byte[] spawnCounts;
    private byte[] spawnConditions;
    private byte[] spawnDelays;
    private boolean[] spawnReady;
    /**
     * True when no wave monster is active and no group still has enemies to spawn. Later group
     * steps wait on it, and so does the start of the next wave.
     */
    private boolean waveCleared;
    private boolean waveStarting;
    /**
     * Type byte read at each wave start. Value 6 marks the boss wave; any other value is the
     * checkCondition code for the wave's first group step.
     */
    private byte waveType;
    /**
     * True from a wave start until the camera or hero reaches the new screen. While it is set, no
     * group step is read, and the boss wave stops updating actors.
     */
    public static boolean advancing;
    public static boolean levelDone;
    /**
     * Backdrop strip x offset, recomputed each frame by alignBackdrop, or by the special-mode
     * branch of update.
     */
    protected short scrollX;
    /**
     * Right-edge x of the special backdrop's column pattern. Each frame it is folded into a
     * 36-pixel period next to the view's right edge.
     */
    protected short stripeOffset;
    public static byte stripeTick;
    /**
     * Cycles 0 to 3, giving the banner a bob of -1, 0, +1, 0. It only advances on frames where a
     * banner is actually drawn.
     */
    private byte bobFrame;
    protected boolean paused;
    private boolean helpOpen;
    protected boolean entering;
    /**
     * Frame counter for the intro. It is also scaled into the random wipe width in drawIntro.
     */
    protected byte introTick;
    /**
     * Set while a tutorial page is shown. update returns right after the tutorial step, and the
     * pause menu cannot be opened.
     */
    protected boolean tutorialActive;
    /**
     * Shorts from map-block entry mapBlockId - 8: a count followed by four values per container.
     */
    private static short[] containerTable;
    /**
     * Wave script from map-block entry mapBlockId + 8, read in order by readByte. Byte 0 doubles
     * as the map width in screens: shake bounds and room offsets multiply it by 320.
     */
    protected static byte[] levelScript;
    /**
     * Cycled with period 8 to pick the two dot colours in drawSpecialBackdrop.
     */
    private static final boolean[] stripePattern = {true, true, false, true, false, false, true, false};
    /**
     * Scripted camera pan: a target x for bufferRect.left, a signed speed per frame, a direction,
     * and whether a forward pan has arrived and is holding.
     */
    private boolean cameraScripted;
    private short scriptTargetX;
    private boolean scriptForward;
    private byte scriptSpeed;
    private boolean scriptArrived;
    /**
     * Progress through stage 13's mode-1 story pans. It also picks that stage's subtitle text.
     */
    public static byte storyStep;
    /**
     * Frames spent holding at a pan's target. updateScripted and drawScriptSubtitle both read it,
     * and the result screen resets it.
     */
    private byte scriptTimer;
    public static boolean inputLocked;
    /**
     * Flash frame counter. -1 arms handleFade; 0 to 23 run the flash; after the flash it stays at
     * 23, so the flash cannot start again until startLevel or a restart sets -1.
     */
    private byte fadeTick;
    /**
     * While set, update runs only the death menu and paint adds the game-over text.
     */
    public static boolean gameOver;
    /**
     * Result flow: resultPending marks the 5-second wait started at resultTime, and showingResult
     * marks the result screen. resultScore is the hero score captured when the screen opens.
     */
    public static boolean resultPending;
    private long resultTime;
    private boolean showingResult;
    private int resultScore;
    /**
     * High-score slot of this stage and mode. It is computed in startLevel and used by
     * commitResult and drawResultText.
     */
    private byte slotIndex;
    public static boolean scoreSaved;
    /**
     * Current shake: shakeTimer counts down the frames, shakeType picks the pattern, and shakeX
     * and shakeY are this frame's offsets.
     */
    private static byte shakeTimer;
    private static byte shakeType;
    private static byte shakeX;
    private byte shakeY;
    /**
     * True while the pause menu shows its exit confirmation, which uses scroll list 1 instead of
     * list 0.
     */
    private boolean confirmQuit;
    /**
     * True while the current wave's type is 6. In that case no group steps are read, and mode 1
     * ends the level when actor 7 becomes inactive.
     */
    private boolean bossWave;
    public static boolean waveFlag;
    /**
     * Tutorial pointer sprite. It is created by loadHelp only until tutorial bit 4 is set.
     */
    private SpriteRenderer helpIcon;
    /**
     * Tutorial hint state: showHint turns on the text and arrows of drawHelpHint, and hintFinished
     * ends the hint walk once actor 1 is defeated.
     */
    public static boolean showHint;
    public static boolean hintFinished;
    /**
     * Tutorial animation counter. -1 hides the current pointer, and each tutorial stage cycles it
     * over its own range through GameUtil.wrapValue.
     */
    public static byte tutorialTick;
    /**
     * Value for the hint pointer: 0 or 1 when the hero stands at x 200 but not at y 164, and 3 or
     * 2 when the hero is left or right of x 200.
     */
    public static byte tutorialArrow;
    private boolean tutorialPage2;

    /**
     * Subclass hooks. This class calls only initialize, from the constructor and again when a
     * mode-0 level switches to mode 1.
     */
    protected abstract void tick();
    protected abstract void step();
    protected abstract void render(Graphics g);
    protected abstract void initialize();

    /**
     * Any exception from loading or from the subclass's initialize is logged, and then the whole
     * canvas is stopped.
     */
    public Battle() {
        try {
            loadResources();
            initialize();
        } catch (Exception e) {
            Log.logException(e);
            GameCanvas.stop();
        }
    }

    /**
     * Outside battle states 12 to 15, only resets the view rectangle to the full 240 by 320
     * screen. Shared files and layers are built only while frameFile is null, and the hero and
     * pools only while hero is null, so both survive until releaseResources nulls them. The game
     * mode is chosen again on every construction.
     */
    private void loadResources() {
        if (!GameUtil.inRange(SceneManager.state, 12, 15)) {
            GameUtil.bufferRect.set(0, 0, 240, 320);
            return;
        }
        // The four shared files are opened and their streams closed at once. Only the null test on
        // frameFile guards all of them, so releaseResources must null frameFile along with the
        // others.
        if (SpriteRenderer.frameFile == null) {
            SpriteRenderer.frameFile = new BinResourceFile("misc", 61, 61);
            SpriteRenderer.frameFile.closeStream();
            SpriteRenderer.tileFile = new BinResourceFile("pic", 127, 127);
            SpriteRenderer.tileFile.closeStream();
            SpriteRenderer.spriteFile = new BinResourceFile("magic", 143, 143);
            SpriteRenderer.spriteFile.closeStream();
            SpriteRenderer.iconFile = new BinResourceFile("ma", 22, 22);
            SpriteRenderer.iconFile.closeStream();
            parallaxLayers = new SpriteRenderer[4];
            parallaxLayers[0] = new SpriteRenderer(19, 0);
            for (int idx = 1; idx < parallaxLayers.length; idx++) {
                // Layers 1 to 3 use frames 15, 16 and 17 of the same sheet that layer 0 draws
                // from.
                parallaxLayers[idx] = new SpriteRenderer(false, 19, 0, 14, 14 + idx, true);
            }
        }
        GameUtil.bufferRect.set(0, 0, 240, Layout.screenWidth);
        // The hero and the pools are allocated once and then reused across stage changes. unload
        // only deactivates them; releaseResources frees them.
        if (Battle.hero == null) {
            Battle.hero = new Hero();
            Battle.hero.initFrames(55, 21, false, -1, -1);
            actors = new Enemy[14];
            for (int idx = 0; idx < actors.length; idx++) {
                actors[idx] = new Enemy();
            }
            particles = new Effect[17];
            for (int idx = 0; idx < particles.length; idx++) {
                particles[idx] = new Effect();
            }
            bubbles = new Effect[2];
            for (int idx = 0; idx < bubbles.length; idx++) {
                bubbles[idx] = new Effect();
            }
            // container slots stay null here. startLevel fills the first Container.total of them, and
            // unload releases them.
            containers = new Container[37];
            items = new ActorIndex[21];
            for (int idx = 0; idx < items.length; idx++) {
                items[idx] = new ActorIndex();
            }
            hazards = new ActorIndex[25];
            for (int idx = 0; idx < hazards.length; idx++) {
                hazards[idx] = new ActorIndex();
            }
        }
        // Mode 1 is chosen when menu position 3 is selected after MenuScene.gameStarted is
        // set, and otherwise when GameUtil.savedStage is 3.
        if (MenuScene.gameStarted) {
            // After a save, mode 1 is picked exactly when savedStage is 3. commitResult writes 3
            // only after state 14 finishes in mode 0, so a reload resumes the mode-1 half of that
            // stage.
            setGameMode(GameUtil.scrollPos[0] == 3 ? (byte) 1 : (byte) 0);
        } else {
            setGameMode(GameUtil.savedStage == 3 ? (byte) 1 : (byte) 0);
        }
        // The spawn arrays are instance fields and so are allocated per Battle object. Their
        // length of 3 caps how many groups one script step may list.
        if (spawnTypes == null) {
            spawnTypes = new byte[3];
            spawnCounts = new byte[3];
            spawnConditions = new byte[3];
            spawnDelays = new byte[3];
            spawnReady = new boolean[3];
        }
    }

    /**
     * Loads one stage and mode. It resets the per-level flags, builds the stage renderer and the
     * effect file, then reads the map entry, the container table and the wave script from
     * "mapblock". The sizes of the table and the script depend on stage and mode. It then loads
     * per-stage sprites and the bullet, cursor and portrait files, places the hero, and fills the
     * containers. Any exception is logged and the level stays partly loaded.
     */
    protected void startLevel(boolean useMegaFont, int mapBlockId, int clutIndex, int clutAlt, int clutC, int clutBank, boolean sphere, String fxFile, int fxSlot, int fxLen, String textBin, int textW, int textH) {
        scoreSaved = false;
        transitioning = false;
        // -1 arms handleFade, so the death flash can trigger again in the new level.
        fadeTick = -1;
        Enemy.savedBias = 0;
        // Input stays locked until the first update gets past its gates.
        inputLocked = true;
        frozen = false;
        shakeX = 0;
        shakeY = 0;
        tutorialPage2 = false;
        try {
            inMap = true;
            SpriteRenderer.iconFile.clearCache();
            GameUtil.ohFile.clearCache();
            resetHazards();
            GameUtil.setTransition(false, 0);
            GameUtil.clearKeys();
            paused = false;
            entering = true;
            introTick = 0;
            // Stage 14 and all of mode 0 get the panel intro; mode 1 in states 12, 13 and 15 gets
            // the short wipe.
            introActive = SceneManager.state == 14 || gameMode == 0;
            levelDone = false;
            resultPending = false;
            showingResult = false;
            gameOver = false;
            bobFrame = 0;
            // Both flags start true, so the first updateWaves call reads the script header:
            // wavesLeft, then the first wave's type.
            waveCleared = true;
            waveStarting = true;
            scriptPos = 0;
            spawnGroupCount = 0;
            // Each spawn group's odds argument starts at 8. It drops by one on every ready frame
            // without a spawn, and goes back to 8 after a spawn.
            for (int idx = 0; idx < spawnDelays.length; idx++) {
                spawnDelays[idx] = (byte) 8;
            }
            stageRenderer = new SpriteRenderer(useMegaFont, clutIndex, clutAlt, clutC, clutBank, sphere);
            SpriteRenderer.effectFile = new BinResourceFile(fxFile, fxSlot, fxLen);
            SpriteRenderer.effectFile.closeStream();
            BinResourceFile mapBlock = new BinResourceFile("mapblock", 24, 0);
            DataInputStream stream = mapBlock.openEntry(mapBlockId);
            // Width comes from a single unsigned byte (0 to 255). State 14, and state 13 in mode
            // 1, add 256, so those maps are 256 to 511 columns wide; for example a stored 144
            // becomes 400 columns.
            mapColumns = (short) stream.readUnsignedByte();
            switch (SceneManager.state) {
                case 13: {
                    if (gameMode == 1) {
                        mapColumns += 256;
                    }
                    break;
                }
                case 14: {
                    mapColumns += 256;
                    break;
                }
            }
            mapRows = (short) stream.readUnsignedByte();
            // groundY is the world y of map row 0, and row r starts at groundY + 8r. Example: 20
            // rows give stageRenderer.data.originY − 164.
            groundY = (short) (stageRenderer.data.originY - (mapRows << 3) - 4);
            // The map entry must hold at least mapColumns × mapRows bytes after its two header
            // bytes, or readFully throws and the catch below ends loading.
            mapData = new byte[mapColumns * mapRows];
            stream.readFully(mapData);
            stream.close();
            stream = null;
            levelScript = null;
            containerTable = null;
            int waveTableSize = 0;
            int levelDataSize = 0;
            // levelDataSize and waveTableSize are the exact byte and short counts read below. They
            // must match the stage's script and container entries, and each script must end
            // exactly where the wave reader stops.
            switch (gameMode) {
                case 0: {
                    tutorialActive = false;
                    switch (SceneManager.state) {
                        case 12: {
                            showHint = false;
                            hintFinished = true;
                            levelDataSize = 45;
                            waveTableSize = 61;
                            break;
                        }
                        case 13: {
                            SpriteRenderer.textFile = new BinResourceFile(textBin, textW, textH);
                            SpriteRenderer.textFile.closeStream();
                            levelDataSize = 87;
                            waveTableSize = 77;
                            // Seven story actors, slots 7 to 13, go around baseX. Slot 7 sits at
                            // (baseX, 108). Slots 8 to 10 sit 48 left at y 124, 140 and 156, and
                            // slots 11 to 13 sit 48 right at the same three heights.
                            int baseX = Colors.spriteFrameB + 120;
                            for (int slot = 0; slot <= 6; slot++) {
                                switch (slot) {
                                    case 0: {
                                        actors[7 + slot].changeState((byte) 11, false, baseX, 108, (byte) 5, 215, -1);
                                        break;
                                    }
                                    case 1:
                                    case 2:
                                    case 3: {
                                        actors[7 + slot].changeState((byte) 4, true, baseX - 48, 108 + (slot << 4), (byte) 5, 161, 7 + slot);
                                        break;
                                    }
                                    default: {
                                        actors[7 + slot].changeState((byte) 5, false, baseX + 48, 108 + (slot - 3 << 4), (byte) 5, 175, 7 + slot);
                                        break;
                                    }
                                }
                            }
                            break;
                        }
                        case 14: {
                            levelDataSize = 301;
                            waveTableSize = 149;
                            break;
                        }
                        case 15: {
                            levelDataSize = 177;
                            waveTableSize = 65;
                            break;
                        }
                    }
                    break;
                }
                case 1: {
                    switch (SceneManager.state) {
                        case 12: {
                            levelDataSize = 101;
                            waveTableSize = 81;
                            // Mode 1 of stage 12 places three guards in slots 8 to 10, near the
                            // map position where the boss actor 7 is entered below.
                            actors[8].changeState((byte) 2, false, 1728, 100, (byte) 5, 147, 8);
                            actors[9].changeState((byte) 1, false, 1760, 108, (byte) 5, 125, 9);
                            actors[10].changeState((byte) 3, false, 1800, 196, (byte) 5, 158, 10);
                            break;
                        }
                        case 13: {
                            levelDataSize = 163;
                            waveTableSize = 121;
                            break;
                        }
                        case 14: {
                            levelDataSize = 217;
                            waveTableSize = 141;
                            spawnStage14Guards();
                            break;
                        }
                        case 15: {
                            levelDataSize = 116;
                            waveTableSize = 89;
                            spawnStage15Guards();
                            break;
                        }
                    }
                    // The six extra effects are allocated anew for each mode-1 level. unload
                    // releases and nulls them, so mode 0 never sees a stale array.
                    extraParticles = new Effect[6];
                    for (int idx = 0; idx < extraParticles.length; idx++) {
                        extraParticles[idx] = new Effect();
                    }
                    SpriteRenderer.textFile = new BinResourceFile(textBin, textW, textH);
                    SpriteRenderer.textFile.closeStream();
                    break;
                }
            }
            // The container table and the level script are the map-block entries 8 below and 8 above
            // the map entry.
            stream = mapBlock.openEntry(mapBlockId - 8);
            containerTable = new short[waveTableSize];
            for (int idx = 0; idx < containerTable.length; idx++) {
                containerTable[idx] = stream.readShort();
            }
            stream.close();
            stream = null;
            stream = mapBlock.openEntry(mapBlockId + 8);
            levelScript = new byte[levelDataSize];
            stream.readFully(levelScript);
            stream.close();
            stream = null;
            mapBlock.closeStream();
            mapBlock.unload();
            mapBlock = null;
            // -1 marks no pending menu action, so the intro's skip test, which needs a value below
            // -1, and the menus start from a known value.
            GameUtil.pendingAction = (byte) -1;
            switch (SceneManager.state) {
                case 12: {
                    switch (gameMode) {
                        case 0: {
                            loadHelp();
                            break;
                        }
                        case 1: {
                            sprite = new SpriteRenderer(9, 0);
                            ambient = new Effect();
                            ambient.spawn(false, (byte) 50, Byte.MIN_VALUE, 0);
                            actors[7].enterState((byte) 10, 1832, 140);
                            break;
                        }
                    }
                    SpriteRenderer.bulletFile = new BinResourceFile("oa", 19, 19);
                    SpriteRenderer.bulletFile.closeStream();
                    SpriteRenderer.cursorFile = new BinResourceFile("ob", 22, 22);
                    SpriteRenderer.cursorFile.closeStream();
                    SpriteRenderer.portraitFile = new BinResourceFile("oc", 20, 20);
                    SpriteRenderer.portraitFile.closeStream();
                    break;
                }
                case 13: {
                    switch (gameMode) {
                        case 0: {
                            sprite = new SpriteRenderer(11, 0);
                            break;
                        }
                        case 1: {
                            sprite = new SpriteRenderer(9, 0);
                            ambient = new Effect();
                            ambient.spawn(false, (byte) 50, Byte.MIN_VALUE, 0);
                            actors[7].enterState((byte) 11, 1280, 116);
                            break;
                        }
                    }
                    SpriteRenderer.bulletFile = new BinResourceFile("oe", 22, 22);
                    SpriteRenderer.bulletFile.closeStream();
                    SpriteRenderer.cursorFile = new BinResourceFile("od", 32, 32);
                    SpriteRenderer.cursorFile.closeStream();
                    SpriteRenderer.portraitFile = new BinResourceFile("oc", 20, 20);
                    SpriteRenderer.portraitFile.closeStream();
                    break;
                }
                case 14: {
                    switch (gameMode) {
                        case 1: {
                            actors[7].enterState((byte) 12, 2472, 156);
                            break;
                        }
                    }
                    ambient = new Effect();
                    ambient.spawn(false, (byte) 53, Byte.MIN_VALUE, 0);
                    SpriteRenderer.bulletFile = new BinResourceFile("oa", 19, 19);
                    SpriteRenderer.bulletFile.closeStream();
                    SpriteRenderer.cursorFile = new BinResourceFile("ob", 22, 22);
                    SpriteRenderer.cursorFile.closeStream();
                    SpriteRenderer.portraitFile = new BinResourceFile("of", 18, 18);
                    SpriteRenderer.portraitFile.closeStream();
                    break;
                }
                case 15: {
                    switch (gameMode) {
                        case 0: {
                            sprite = new SpriteRenderer(16, 1);
                            ambient = new Effect();
                            ambient.spawn(false, (byte) 55, Byte.MIN_VALUE, 0);
                            break;
                        }
                        case 1: {
                            actors[7].enterState((byte) 13, 1144, 132);
                            break;
                        }
                    }
                    SpriteRenderer.bulletFile = new BinResourceFile("oa", 19, 19);
                    SpriteRenderer.bulletFile.closeStream();
                    SpriteRenderer.cursorFile = new BinResourceFile("ob", 22, 22);
                    SpriteRenderer.cursorFile.closeStream();
                    SpriteRenderer.portraitFile = new BinResourceFile("oc", 20, 20);
                    SpriteRenderer.portraitFile.closeStream();
                    break;
                }
            }
            // The area bounds start at (0, 0). beginScriptedMoveCamera later widens them by 320
            // per wave.
            Character.setScreenOffset(0, 0);
            Battle.hero.begin(false, stageRenderer.data.originY);
            // containerTable[0] is the container count, and each container then takes four shorts. So
            // waveTableSize must be 1 + 4 × count, and the count may not exceed the 37 slots of
            // containers. Every size chosen above fits this rule; for example 61 = 1 + 4 × 15 and 149
            // = 1 + 4 × 37.
            Container.total = (byte) containerTable[0];
            int waveIdx = 0;
            for (int idx = 0; idx < Container.total; idx++) {
                containers[idx] = new Container();
                // Pre-increment reads indices 1 to 4 for the first container, 5 to 8 for the
                // second, and so on, which skips the count at index 0.
                containers[idx].spawn(containerTable[++waveIdx], containerTable[++waveIdx], containerTable[++waveIdx], containerTable[++waveIdx]);
            }
            shakeTimer = 0;
            cameraScripted = false;
            storyStep = 0;
            // Worked slots: state 12 gives 0, 13 gives 1, 14 in mode 0 gives 2, 14 in mode 1 gives
            // 3, and 15 gives 4 in either mode.
            slotIndex = (byte) (SceneManager.state - 12 + (SceneManager.state >= 14 && (SceneManager.state != 14 || gameMode != 0) ? 1 : 0));
        } catch (Exception e) {
            // Errors are only logged here, unlike the constructor, so play continues with whatever
            // was loaded before the failure.
            Log.logException(e);
        }
    }

    /**
     * Clears slots 8 and up, then places three fixed guards in slots 8 to 10. It runs at the start
     * of stage 14 in mode 1 and again each time the hero leaves that stage's room.
     */
    private void spawnStage14Guards() {
        clearEnemies();
        actors[8].changeState((byte) 6, false, 2400, 212, (byte) 5, 185, 8);
        actors[9].changeState((byte) 1, false, 2456, 196, (byte) 5, 125, 9);
        actors[10].changeState((byte) 2, false, 2440, 132, (byte) 5, 147, 10);
    }

    /**
     * Same pattern for stage 15. It runs at the start of mode 1 and again when a narrowing camera
     * step reaches screen x 640.
     */
    private void spawnStage15Guards() {
        clearEnemies();
        actors[8].changeState((byte) 1, false, 1112, 100, (byte) 5, 125, 8);
        actors[9].changeState((byte) 3, false, 1128, 108, (byte) 5, 158, 9);
        actors[10].changeState((byte) 2, false, 1136, 204, (byte) 5, 147, 10);
    }

    protected void setGameMode(byte mode) {
        gameMode = mode;
    }

    /**
     * Advances a camera pan that beginScriptedMove started. Before arrival it moves
     * bufferRect.left by scriptSpeed each frame. After a forward pan arrives, it waits per stage
     * (more than 32 frames, or a key once past 8 frames; stage 14 waits 16) and then starts a
     * backward pan. A backward pan ends the script as soon as it reaches its target.
     */
    private void updateScripted() {
        if (!cameraScripted) {
            return;
        }
        if (scriptArrived) {
            switch (SceneManager.state) {
                case 12: {
                    if (++scriptTimer > 32 || (GameUtil.hasKey() && scriptTimer > 8)) {
                        beginScriptedMove(false, -64, 0);
                    }
                    break;
                }
                case 13: {
                    switch (gameMode) {
                        case 0: {
                            if (++scriptTimer > 32 || (GameUtil.hasKey() && scriptTimer > 8)) {
                                beginScriptedMove(false, -64, 0);
                            }
                            break;
                        }
                        case 1: {
                            // Stage 13 mode-1 story: step 0 pans back to 960; step 1 pans back to
                            // the hero's x minus 120, clamped to 960 to 1040; step 2 pans back to
                            // 1600. Step 2 is never advanced here.
                            switch (storyStep) {
                                case 0: {
                                    if (++scriptTimer > 32 || (GameUtil.hasKey() && scriptTimer > 8)) {
                                        storyStep++;
                                        beginScriptedMove(false, -16, 960);
                                    }
                                    break;
                                }
                                case 1: {
                                    if (++scriptTimer > 32 || (GameUtil.hasKey() && scriptTimer > 8)) {
                                        storyStep++;
                                        beginScriptedMove(false, -16, GameUtil.clampValue(hero.pixelX - 120, 960, 1040));
                                    }
                                    break;
                                }
                                case 2: {
                                    if (++scriptTimer > 32 || (GameUtil.hasKey() && scriptTimer > 8)) {
                                        beginScriptedMove(false, -48, 1600);
                                    }
                                    break;
                                }
                            }
                            break;
                        }
                    }
                    break;
                }
                case 14: {
                    if (++scriptTimer > 16 || (GameUtil.hasKey() && scriptTimer > 8)) {
                        beginScriptedMove(false, -64, 1600);
                    }
                    break;
                }
                case 15: {
                    // Stage 15 holds for a fixed 32 frames and ignores keys. At frame 16 it poses
                    // actor 7, and at frame 18 it turns actors 8 to 10 to state 1 with direction
                    // 2.
                    switch (scriptTimer) {
                        case 16: {
                            actors[7].setPose((byte) 0, 224);
                            break;
                        }
                        case 18: {
                            for (int idx = 3; idx > 0; idx--) {
                                actors[7 + idx].setState((byte) 1);
                                actors[7 + idx].direction = 2;
                            }
                            break;
                        }
                    }
                    if (++scriptTimer > 32) {
                        beginScriptedMove(false, -64, 0);
                    }
                    break;
                }
            }
        } else {
            // A forward pan (positive speed) steps while left is at or before the target, and a
            // backward pan (negative speed) while at or past it. Example: left 0, target 100,
            // speed 64 gives 64, then 128, which the snap below sets to exactly 100.
            if (scriptForward ? GameUtil.bufferRect.getLeft() <= scriptTargetX : GameUtil.bufferRect.getLeft() >= scriptTargetX) {
                GameUtil.bufferRect.left += scriptSpeed;
            }
            if (scriptForward ? GameUtil.bufferRect.getLeft() >= scriptTargetX : GameUtil.bufferRect.getLeft() <= scriptTargetX) {
                GameUtil.bufferRect.left = scriptTargetX;
                // Only forward pans hold and show subtitles. A backward pan applies its stage
                // cleanup, such as clearing guards or posing actor 7, and then hands control back
                // to play.
                if (scriptForward) {
                    scriptArrived = true;
                } else {
                    switch (SceneManager.state) {
                        case 13: {
                            switch (gameMode) {
                                case 0: {
                                    clearEnemies();
                                    actors[7].active = false;
                                    break;
                                }
                                case 1: {
                                    if (storyStep == 1) {
                                        actors[7].setPose((byte) 1, 211);
                                        actors[7].alerted = true;
                                    }
                                    break;
                                }
                            }
                            break;
                        }
                        case 15: {
                            clearEnemies();
                            actors[7].setPose((byte) 5, 232);
                            break;
                        }
                    }
                    cameraScripted = false;
                }
            }
        }
        // update returns early while a pan runs, so stage 15's mode-1 guards are stepped here from
        // frame 19 of the hold onward.
        if (SceneManager.state == 15 && gameMode == 1 && scriptTimer > 18) {
            for (int idx = 3; idx > 0; idx--) {
                actors[7 + idx].update();
            }
        }
    }

    /**
     * The sign of speed must agree with rising: positive for a forward pan and negative for a
     * backward one, or the pan never reaches its target. The speed is stored in a byte, so the ±64
     * values used here fit.
     */
    private void beginScriptedMove(boolean rising, int speed, int target) {
        cameraScripted = true;
        scriptArrived = false;
        scriptForward = rising;
        scriptSpeed = (byte) speed;
        scriptTargetX = (short) target;
        scriptTimer = 0;
    }

    /**
     * Shows stage text only while a forward pan is holding and at least one hold frame has passed.
     * Stage 14 has no text, and stage 13 mode 1 picks its lines by storyStep.
     */
    private void drawScriptSubtitle(Graphics graphics) {
        if (!cameraScripted || !scriptArrived || scriptTimer <= 0) {
            return;
        }
        switch (SceneManager.state) {
            case 12: {
                drawSubtitle(graphics, "Nh\u1ecf \u0111\u1ec3 c\u00f3! Ng\u00e0y ah!", "Ha ha ha ...");
                break;
            }
            case 13: {
                switch (gameMode) {
                    case 0: {
                        drawSubtitle(graphics, "Baby ng\u01b0\u1eddi", "Khoan l\u00ean!");
                        break;
                    }
                    case 1: {
                        switch (storyStep) {
                            case 0: {
                                drawSubtitle(graphics, "Nh\u1eefng g\u00ec m\u1ecdi ng\u01b0\u1eddi", "V\u1ea5n \u0111\u1ec1 \u1edf \u0111\u00e2y!");
                                break;
                            }
                            case 1: {
                                drawSubtitle(graphics, "Monkey King: N\u01a1i \u0111\u1ec3 tho\u00e1t!", " ");
                                break;
                            }
                            case 2: {
                                drawSubtitle(graphics, "Baby ng\u01b0\u1eddi", "D\u1ea1y t\u00f4i ah!");
                                break;
                            }
                        }
                        break;
                    }
                }
                break;
            }
            case 15: {
                drawSubtitle(graphics, "\u0110\u1ec3 t\u1ed1t \u0110\u1ec3 t\u1ed1t!!", "");
                break;
            }
        }
    }

    /**
     * Draws two text lines in a box from y 271 with height 48, so the box ends one pixel above the
     * 320-pixel screen bottom.
     */
    private void drawSubtitle(Graphics graphics, String s, String s2) {
        drawDialogFrame(graphics, 1, 271, 238, 48);
        graphics.setColor(Colors.colorLightGold);
        graphics.drawString(s, 9, 277, 20);
        graphics.drawString(s2, 9, 295, 20);
    }

    /**
     * Clips to the box, fills it, and tiles the frame edges with GameUtil.drawRepeat. The full 240
     * by 320 clip is restored before the centre ornament is drawn, so the ornament may extend past
     * the box.
     */
    private void drawDialogFrame(Graphics graphics, int x, int y, int w, int h) {
        graphics.setClip(x, y, w, h);
        GameUtil.fillRectColored(Colors.colorNavyBlack, x, y, w, h);
        GameUtil.drawRepeat(GameUtil.menuPubFile.getImage(11), Colors.frameG, x, y, 18, (byte) 0, 20, 0);
        GameUtil.drawRepeat(GameUtil.menuPubFile.getImage(11), Colors.frameH, x, y, 18, (byte) 1, 20, 6);
        GameUtil.drawRepeat(GameUtil.menuPubFile.getImage(10), Colors.frameG, x, y + h, 18, (byte) 0, 36, 0);
        GameUtil.drawRepeat(GameUtil.menuPubFile.getImage(10), Colors.frameH, x + w, y, 18, (byte) 1, 24, 6);
        graphics.setClip(0, 0, 240, 320);
        GameUtil.drawMirrored(GameUtil.menuPubFile.getImage(0), x, y, 20, 120, y + (h >> 1));
    }

    /**
     * Draws a frame in this order: backdrop strip or special backdrop, front-layer effects, the
     * stage layer, the hero and actor bodies, map rows in painter's order, the foreground layer,
     * and finally the HUD and overlays. The tile arguments describe the backdrop strip. flag,
     * drawTX and drawTY place the exit banner. Nothing is drawn while frozen is set.
     */
    protected void paint(Graphics graphics, boolean hasSprite, int tileY, int hTile, int vTile, int tileCount, int tx, int ty, boolean flag, int drawTX, int drawTY) {
        if (frozen) {
            return;
        }
        GameCanvas.fillScreen(fillColor);
        if (!hidden) {
            drawSpecialBackdrop(graphics);
            if (!hero.specialActive) {
                // Stage 15 in mode 0 draws its sprite backdrop twice, with frame 0 and then frame
                // 21, and draws the ambient effect between the two passes.
                int twoPass = SceneManager.state == 15 && gameMode == 0 ? 1 : 0;
                if (hasSprite) {
                    for (int pass = 0; pass < (twoPass != 0 ? 2 : 1); pass++) {
                        for (int col = 0; col < tileCount; col++) {
                            sprite.drawLayer(false, 0, scrollX + col * tx + shakeX, ty + shakeY, 20, 0, pass == 0 ? (byte) 0 : (byte) 21, true, (byte) 127, (byte) 127);
                        }
                        if (twoPass != 0 && pass == 0) {
                            ambient.drawSprite(GameUtil.bufferRect.getRight() - 60, GameUtil.bufferRect.getTop() + 8, 0);
                        }
                    }
                } else if (SceneManager.state != 13) {
                    // Without a backdrop sprite, the strip image is tiled tileCount times starting
                    // at scrollX. The +41 moves view y below the 41-pixel HUD band that is blacked
                    // out at the end of paint.
                    GameUtil.drawRepeat(SpriteRenderer.effectFile.getCachedImage(tileY, (byte) hTile, (byte) vTile), tileCount, scrollX, ty + 41, tx, (byte) 0, 20, 0);
                }
                drawFrontEntities(graphics, true);
                if (SceneManager.state == 14) {
                    bubbles[0].paint(graphics);
                }
                // On the map the stage layer uses frame 0; in a room it uses frame 21 for the left
                // room and 22 for the right.
                stageRenderer.drawLayer(false, 0, 0, -4, 20, 0, inMap ? (byte) 0 : enteredLeft ? (byte) 21 : (byte) 22, true, (byte) 127, (byte) 127);
                if (SceneManager.state == 13 && gameMode == 1) {
                    for (int idx = 0; idx < bubbles.length; idx++) {
                        bubbles[idx].paint(graphics);
                    }
                }
                hero.draw(graphics);
                for (int idx = 0; idx < actors.length; idx++) {
                    actors[idx].render(graphics);
                }
            }
        }
        // The first banner call is the world-anchored exit marker. It is drawn before the rows so
        // entities can cover it.
        drawBanner(graphics, true, flag, drawTX, drawTY);
        // Painter's order by tile row. Rows 0..mapRows draw entities; the extra row mapRows + 1
        // only draws its map cells. Within a row the order is items behind, unbroken containers,
        // actor overlays, particles behind, hero, hazards, particles in front, items in front, and
        // last the broken containers.
        for (int row = 0; row <= mapRows + 1; row++) {
            // Map cells are redrawn per row only in stage and mode pairs that have overlapping
            // scenery. For stage 13 mode 1, the left room turns them off.
            int cellFlag = 0;
            if (!hidden && !hero.specialActive) {
                switch (SceneManager.state) {
                    case 12: {
                        if (gameMode == 1) {
                            cellFlag = 1;
                        }
                        break;
                    }
                    case 13: {
                        if (gameMode == 1) {
                            cellFlag = !inMap && enteredLeft ? 0 : 1;
                        }
                        break;
                    }
                    case 14:
                    case 15: {
                        cellFlag = 1;
                        break;
                    }
                }
                if (cellFlag != 0) {
                    stageRenderer.drawCells(row, mapRows, 0, -4, 20, 0, (byte) 2, true, (byte) 127, (byte) 127);
                }
            }
            // The extra row draws only its cells and stops before the entity passes, because no
            // entity has that tileY.
            if (row == mapRows + 1) break;
            for (int k = 0; k < items.length; k++) {
                if (items[k].tileY != row || items[k].inFront) continue;
                items[k].render(graphics);
            }
            for (int k = 0; k < Container.total; k++) {
                if (containers[k].tileY != row || containers[k].broken) continue;
                containers[k].paint(graphics);
            }
            for (int k = 0; k < actors.length; k++) {
                if (actors[k].tileY != row) continue;
                actors[k].paintOverlay(graphics);
            }
            drawLayerEntities(graphics, false, row);
            if (hero.tileY == row) {
                hero.render(graphics);
            }
            for (int k = 0; k < hazards.length; k++) {
                if (hazards[k].tileY != row) continue;
                hazards[k].paint(graphics);
            }
            drawLayerEntities(graphics, true, row);
            for (int k = 0; k < items.length; k++) {
                if (items[k].tileY != row || !items[k].inFront) continue;
                items[k].render(graphics);
            }
            for (int k = 0; k < Container.total; k++) {
                if (containers[k].tileY != row || !containers[k].broken) continue;
                containers[k].paint(graphics);
            }
        }
        // Layer frame 1 is the foreground and is drawn over every row. Stage 14 adds its second
        // bubble above it.
        if (!hidden && !hero.specialActive) {
            stageRenderer.drawLayer(false, 0, 0, -4, 20, 0, (byte) 1, true, (byte) 127, (byte) 127);
            if (SceneManager.state == 14) {
                bubbles[1].paint(graphics);
            }
        }
        drawFrontEntities(graphics, false);
        // Blacks out the top 41-pixel band, and a band at the bottom, so that world drawing never
        // shows under the HUD.
        graphics.setColor(0);
        GameUtil.fillRect(0, 0, 240, 41);
        GameUtil.fillRect(0, 320, 240, -Layout.marginRight);
        // The overlays are drawn in a fixed order, so later ones cover earlier ones. The screen
        // banner comes last of all.
        hero.paintHud(graphics);
        drawIntro(graphics);
        drawTutorial();
        drawMenu(graphics);
        drawScriptSubtitle(graphics);
        drawGameOverMenu(graphics);
        drawResult(graphics);
        drawBanner(graphics, false, flag, drawTX, drawTY);
    }

    /**
     * Both banner kinds are hidden while input is locked or inside a room. The world marker
     * appears only once levelDone is set, and only in mode 0 outside stage 14; it bobs sideways
     * when fullX is set and vertically otherwise. The screen banner shows at (120, 81) while
     * advancing. bobFrame advances only after a draw.
     */
    private void drawBanner(Graphics graphics, boolean isSprite, boolean fullX, int bannerX, int bannerY) {
        if (inputLocked || !inMap) {
            return;
        }
        int bob = bobFrame == 0 ? -1 : (bobFrame == 2 ? 1 : 0);
        if (isSprite) {
            if (SceneManager.state == 14 || gameMode == 1 || !levelDone) {
                return;
            }
            GameUtil.drawAnchored(SpriteRenderer.frameFile.getImage(19), bannerX - GameUtil.bufferRect.getLeft() + (fullX ? bob : 0), bannerY - GameUtil.bufferRect.getTop() + (fullX ? 0 : bob) + 41, fullX ? 10 : 33, fullX ? 0 : 5);
        } else {
            if (!advancing) {
                return;
            }
            graphics.drawImage(SpriteRenderer.frameFile.getImage(19), 120 + bob, 81, 17);
        }
        bobFrame = (byte) GameUtil.wrapValue(false, bobFrame, 0, 3, 1);
    }

    /**
     * Per-frame logic. Each gate in turn may take over the frame: fade, intro, scripted pan, game
     * over, pause, tutorial, result. Only if none does, the stage runs: mode switch, ambient
     * effects, room changes, particles, waves, hero, actors, containers, items, hazards, backdrop,
     * score cap and shake. The room and backdrop arguments come from the subclass.
     */
    protected void update(boolean atStageExit, boolean snapBackdrop, int backdropWidth, boolean enterLeftRoom, boolean leaveLeftRoom, boolean enterRightRoom, boolean leaveRightRoom) {
        if (handleFade()) {
            return;
        }
        // Cleared first, so only a gate that blocks play this frame locks input again.
        inputLocked = false;
        if (entering) {
            inputLocked = true;
            updateIntro();
            return;
        }
        updateScripted();
        if (cameraScripted) {
            inputLocked = true;
            alignBackdrop(snapBackdrop, backdropWidth);
            switch (gameMode) {
                case 1: {
                    if (SceneManager.state != 15) {
                        ambient.update();
                    }
                    break;
                }
            }
            return;
        }
        updateDeathMenu();
        if (gameOver) {
            inputLocked = true;
            return;
        }
        updateMenu();
        if (paused) {
            inputLocked = true;
            return;
        }
        updateTutorial();
        if (tutorialActive) {
            return;
        }
        updateResultCheck();
        if (showingResult) {
            return;
        }
        switch (gameMode) {
            case 0: {
                // A finished mode-0 level whose hero reaches the exit in state 2 becomes mode 1 in
                // place. The hero and the pools are kept; only the per-level resources are
                // unloaded before initialize runs again.
                if (levelDone && hero.state == 2 && atStageExit) {
                    unload(false);
                    setGameMode((byte) 1);
                    initialize();
                }
                break;
            }
            case 1: {
                for (int idx = 0; idx < extraParticles.length; idx++) {
                    extraParticles[idx].update();
                }
                if (SceneManager.state == 13) {
                    for (int idx = 0; idx < bubbles.length; idx++) {
                        // Stage 13 mode-1 bubbles spawn only while the area starts at 320 or 1280,
                        // with GameUtil.oneIn(16) per free bubble per frame. The spawn argument is
                        // idx + 1 or idx + 3 respectively.
                        if (!bubbles[idx].active && (Character.screenX == 320 || Character.screenX == 1280) && GameUtil.oneIn(16)) {
                            bubbles[idx].spawn(false, GameUtil.oneIn(2) ? (byte) 51 : (byte) 52, Byte.MIN_VALUE, idx + (Character.screenX == 320 ? 1 : 3));
                        }
                    }
                    // Once actor 7 stands at x 1280 in state 16 during story step 1, a forward pan
                    // to 1040 starts. Its return pan then poses actor 7.
                    if (storyStep == 1 && actors[7].pixelX == 1280 && actors[7].state == 16) {
                        beginScriptedMove(true, 16, 1040);
                    }
                }
                break;
            }
        }
        // Stage 14 always updates its ambient effect and rolls GameUtil.oneIn(32) per free bubble.
        // Other stages update ambient only in mode 1 outside stage 15, the same pairs that create
        // it.
        switch (SceneManager.state) {
            case 14: {
                ambient.update();
                for (int idx = 0; idx < bubbles.length; idx++) {
                    if (!bubbles[idx].active && GameUtil.oneIn(32)) {
                        bubbles[idx].spawn(false, (byte) 54, Byte.MIN_VALUE, idx);
                    }
                }
                break;
            }
            default: {
                if (gameMode != 0 && SceneManager.state != 15) {
                    ambient.update();
                }
            }
        }
        // Room changes run before any entity update, so the hero and enemies they move are stepped
        // from their new positions in this same frame.
        handleRoomTransition(enterLeftRoom, leaveLeftRoom, enterRightRoom, leaveRightRoom);
        for (int idx = 0; idx < particles.length; idx++) {
            particles[idx].update();
        }
        for (int idx = 0; idx < bubbles.length; idx++) {
            bubbles[idx].update();
        }
        // The wave script runs only on the main map. Rooms keep their fixed enemies.
        if (inMap) {
            updateWaves();
        }
        hero.update();
        // Actor range: a normal wave on the map updates slots 0 to 7, a boss wave updates 7 to 13
        // but is skipped entirely while advancing, and a room updates 8 to 13.
        if (!inMap || !bossWave || !advancing) {
            for (int idx = inMap ? bossWave ? 7 : 0 : 8; idx < (inMap && !bossWave ? 8 : actors.length); idx++) {
                actors[idx].update();
            }
        }
        // hero.refresh comes after every actor has moved, so it sees this frame's actor positions.
        hero.refresh();
        for (int idx = 0; idx < Container.total; idx++) {
            containers[idx].tick();
        }
        // The item and hazard flags are cleared before their loops, so they report only this
        // frame's updates.
        ActorIndex.itemUpdated = false;
        for (int idx = 0; idx < items.length; idx++) {
            items[idx].update();
        }
        ActorIndex.hazardUpdated = false;
        for (int idx = 0; idx < hazards.length; idx++) {
            hazards[idx].tick();
        }
        // Worked stripe offset: screenY 640 and a right edge of 240 give 400 % 36 = 4, plus 222,
        // so 226. Java's % keeps the sign, so screenY below the right edge gives a smaller value.
        if (hero.specialActive) {
            stripeOffset = (short) (Character.screenY - GameUtil.bufferRect.getRight());
            stripeOffset = (short) (stripeOffset % 36);
            stripeOffset = (short) (stripeOffset + (GameUtil.bufferRect.getRight() - 18));
            // stripeTick cycles 0..53 and drives the bob in drawSpecialBackdrop.
            stripeTick = (byte) (stripeTick + 1);
            if (stripeTick > 53) {
                stripeTick = 0;
            }
            // The 252-pixel period matches the spacing of the three parallax copies in
            // drawSpecialBackdrop.
            scrollX = (short) GameUtil.alignOffset(GameUtil.bufferRect.getLeft(), 1, 252);
        } else {
            alignBackdrop(snapBackdrop, backdropWidth);
        }
        // The score is capped at 999999, the largest six-digit value.
        if (hero.score > 999999) {
            hero.score = 999999;
        }
        // The shake runs last, after every camera change this frame, so its offset is added on top
        // of the final view position.
        updateShake();
    }

    /**
     * Returns true to skip the rest of update. It starts the flash when the hero is on the last
     * life with no health left, or when a boss wave's actor 7 has none. The flash runs 24 frames,
     * red for two frames and clear for two. Frames 7, 15 and 23 let one normal update through, and
     * frame 23 ends the flash.
     */
    private boolean handleFade() {
        if (transitioning) {
            if (fadeTick == 23) {
                transitioning = false;
                GameUtil.setTransition(false, 0);
                return false;
            }
            fadeTick = (byte) GameUtil.wrapValue(false, fadeTick, 0, 23, 1);
            // >> binds tighter than &, so this is (fadeTick >> 1) & 1: ticks 0 and 1 are red, 2
            // and 3 are clear, 4 and 5 are red again, and so on.
            switch (1 & fadeTick >> 1) {
                case 0: {
                    GameUtil.setTransition(true, 0xFF0000);
                    break;
                }
                case 1: {
                    GameUtil.setTransition(false, 0);
                    break;
                }
            }
            switch (fadeTick) {
                case 7:
                case 15:
                case 23: {
                    return false;
                }
            }
            return true;
        }
        // fadeTick stays 23 after a flash, so a flash starts only after startLevel or a restart
        // has rearmed it to -1.
        if (fadeTick < 0) {
            if (Hero.lives == 1 && hero.targetValue <= 0 || bossWave && actors[7].targetValue <= 0) {
                transitioning = true;
                return true;
            }
        }
        return false;
    }

    /**
     * Runs the game-over choice once the title transition has settled (pendingAction below 0).
     * Option 0 restarts the hero and rearms the flash; option 1 requests state 10. Music 9 starts
     * when the pending action reaches 2.
     */
    private void updateDeathMenu() {
        if (!gameOver) return;
        MenuScene.tickTransition(true);
        if (GameUtil.pendingAction == 2) {
            GameUtil.playMusic(9);
        }
        if (GameUtil.pendingAction < 0) {
            GameUtil.updateScroll(0, true);
            if (GameUtil.isConfirmKey()) {
                switch (GameUtil.scrollPos[0]) {
                    case 0: {
                        GameUtil.clearKeys();
                        gameOver = false;
                        hero.restart();
                        fadeTick = (byte) -1;
                        break;
                    }
                    case 1: {
                        SceneManager.requestState(10);
                        break;
                    }
                }
                GameUtil.playEffect(3);
            }
        }
    }

    /**
     * Draws the title bar, then four centred lines once the transition settles. The last two are
     * the options, and the one matching GameUtil.scrollPos[0] is drawn in the bright colour.
     */
    private void drawGameOverMenu(Graphics graphics) {
        if (!gameOver) {
            return;
        }
        MenuScene.drawTitleBar(true, true, false);
        String s = "";
        if (GameUtil.pendingAction < 0) {
            for (int idx = 0; idx < 4; idx++) {
                graphics.setColor(Colors.colorLightGold);
                switch (idx) {
                    case 0: {
                        s = "Game th\u1ea5t b\u1ea1i";
                        break;
                    }
                    case 1: {
                        s = "Cho d\u00f9 \u0111\u1ec3 ti\u1ebfp t\u1ee5c c\u00e1c tr\u00f2 ch\u01a1i?";
                        break;
                    }
                    case 2: {
                        if (GameUtil.scrollPos[0] == 0) {
                            graphics.setColor(Colors.colorYellowBright);
                        }
                        s = "Be";
                        break;
                    }
                    case 3: {
                        if (GameUtil.scrollPos[0] == 1) {
                            graphics.setColor(Colors.colorYellowBright);
                        }
                        s = "Kh\u00f4ng";
                        break;
                    }
                }
                graphics.drawString(s, 120, Layout.bottomRowY + idx * Layout.footerY, 17);
            }
        }
    }

    /**
     * Runs only after levelDone, and only in stage 14 or in mode 1. The first call starts a
     * five-second wait and plays effect 8. When the wait ends, the result screen opens and
     * captures the score. On the screen, a key commits the result and then continues the story,
     * switches to mode 1 or requests the next state.
     */
    private void updateResultCheck() {
        if (SceneManager.state != 14 && gameMode != 1 || !levelDone) return;
        if (showingResult) {
            MenuScene.tickTransition(true);
            if (GameUtil.pendingAction < 0) {
                switch (SceneManager.state) {
                    case 15: {
                        if (scoreSaved) {
                            MenuScene.updateStory(10);
                            break;
                        }
                        // In stage 15 only the left soft key commits. After that the same branch
                        // just advances story 10 on every frame.
                        scoreSaved = GameUtil.isLeftSoftKey();
                        if (scoreSaved) {
                            commitResult();
                            MenuScene.startStory(4);
                            GameUtil.bufferRect.set(0, 0, 240, 320);
                        }
                        break;
                    }
                    default: {
                        if (GameUtil.isLeftSoftKey() || GameUtil.isBackKey()) {
                            // frozen is set before the state change, so paint stops drawing the
                            // old level while the next scene loads.
                            frozen = true;
                            commitResult();
                            // Stage 14 in mode 0 continues into mode 1 in place, unless the back
                            // key was pressed.
                            if (SceneManager.state == 14 && gameMode != 1 && !GameUtil.isBackKey()) {
                                unload(false);
                                setGameMode((byte) 1);
                                initialize();
                                break;
                            }
                            // The left soft key moves to the next stage (for example 13 to 14),
                            // and the back key returns to state 10.
                            SceneManager.requestState(GameUtil.isLeftSoftKey() && SceneManager.state < 15 ? SceneManager.state + 1 : 10);
                        }
                        break;
                    }
                }
            }
        } else if (resultPending) {
            // The result appears 5 s after the level ends. When MenuScene.gameStarted is
            // set, the result is skipped and state 10 is requested instead.
            if (System.currentTimeMillis() - resultTime > 5000L) {
                if (MenuScene.gameStarted) {
                    SceneManager.requestState(10);
                } else {
                    showingResult = true;
                    resultScore = hero.score;
                    scriptTimer = 0;
                    GameUtil.pendingAction = (byte) 0;
                    resultPending = false;
                }
            }
        } else {
            resultPending = true;
            GameUtil.playEffect(8);
            resultTime = System.currentTimeMillis();
        }
    }

    /**
     * Saves the finished stage. The high score keeps the larger of the stored value and
     * resultScore. savedStage is 1 after stage 12, 2 after 13, 3 after 14 in mode 0 and 4 after 14
     * in mode 1, and stage 15 leaves savedStage and unlockedStages unchanged.
     */
    private void commitResult() {
        hero.score = 0;
        GameUtil.savedHealth = (byte) hero.targetValue;
        GameUtil.highScores[slotIndex] = Math.max(GameUtil.highScores[slotIndex], resultScore);
        if (SceneManager.state != 15) {
            GameUtil.savedStage = (byte) (SceneManager.state - 12 + (SceneManager.state >= 14 && gameMode != 0 ? 2 : 1));
            // unlockedStages only ever grows here.
            GameUtil.unlockedStages = (byte) Math.max(GameUtil.unlockedStages, GameUtil.savedStage + 1);
        }
        GameUtil.saveSettings();
    }

    /**
     * Stage 15 shows a confirm label until the score is saved, then the story screen. Other stages
     * show continue and back labels.
     */
    private void drawResult(Graphics graphics) {
        if (!showingResult) return;
        switch (SceneManager.state) {
            case 15: {
                if (scoreSaved) {
                    MenuScene.drawStory(graphics, true);
                    break;
                }
                drawResultText(graphics, false, "X\u00e1c \u0111\u1ecbnh", "");
                break;
            }
            default: {
                drawResultText(graphics, true, "Ti\u1ebfp t\u1ee5c", "Quay tr\u1edf l\u1ea1i l\u1ea7n");
            }
        }
    }

    /**
     * The new-record line compares resultScore with the stored high score, so it shows only before
     * commitResult raises that score.
     */
    private void drawResultText(Graphics graphics, boolean showX, String s, String s2) {
        MenuScene.drawTitleBar(true, false, false);
        if (GameUtil.pendingAction < 0) {
            graphics.setColor(Colors.colorLightGold);
            graphics.drawString("Gi\u1ea3i ph\u00f3ng m\u1eb7t b\u1eb1ng th\u00e0nh c\u00f4ng", 120, Layout.panelX - 1, 33);
            if (resultScore > GameUtil.highScores[slotIndex]) {
                graphics.drawString("M\u1edbi ghi \u0111i\u1ec3m s\u1ed1 cao!", 120, Layout.panelX - 1, 17);
            }
        }
        GameUtil.drawBottomLabel(true, true, s, 0, Colors.colorLightGold, Colors.colorLightGold);
        if (showX) {
            GameUtil.drawBottomLabel(false, true, s2, 0, Colors.colorLightGold, Colors.colorLightGold);
        }
    }

    /**
     * Keeps the background strip aligned to the camera: snapped when snap is set, otherwise
     * aligned, except in state 13.
     */
    private void alignBackdrop(boolean snap, int width) {
        if (snap) {
            scrollX = (short) GameUtil.snapToGrid(GameUtil.bufferRect.getLeft(), 4, width);
        } else {
            if (SceneManager.state != 13) {
                scrollX = (short) GameUtil.alignOffset(GameUtil.bufferRect.getLeft(), 4, width);
            }
        }
    }

    /**
     * Patterns: type 0 runs 8 frames and moves ±1 sideways on timer values 7, 5, 3 and 1, with -4
     * vertically on those same frames. Type 1 runs 4 frames with ±2 sideways on values 3 and 1.
     * Type 2 runs 4 frames with -4 vertically on values 3 and 1. The timer is decremented before
     * the pattern is read.
     */
    private void updateShake() {
        // shakeX is static because spawnBaseX subtracts it when placing spawns at the view edge.
        shakeX = 0;
        shakeY = 0;
        if (shakeTimer <= 0) {
            return;
        }
        shakeTimer = (byte) (shakeTimer - 1);
        switch (shakeType) {
            case 0: {
                switch (shakeTimer) {
                    case 1:
                    case 5: {
                        shakeX = 1;
                        shakeY = -4;
                        break;
                    }
                    case 3:
                    case 7: {
                        shakeX = -1;
                        shakeY = -4;
                        break;
                    }
                }
                break;
            }
            case 1: {
                switch (shakeTimer) {
                    case 1: {
                        shakeX = 2;
                        break;
                    }
                    case 3: {
                        shakeX = -2;
                        break;
                    }
                }
                break;
            }
            case 2: {
                switch (shakeTimer) {
                    case 1: {
                        shakeY = -4;
                        break;
                    }
                    case 3: {
                        shakeY = -4;
                        break;
                    }
                }
                break;
            }
        }
        GameUtil.bufferRect.top += shakeY;
        // Sideways shake is dropped at the area edges. On the map the left bound is 0 and the
        // right bound is levelScript[0] × 320 minus the view width; in a room the bounds are
        // Character.screenX and Character.screenY.
        if (shakeX < 0 && GameUtil.bufferRect.left <= (inMap ? (short) 0 : Character.screenX) || shakeX > 0 && GameUtil.bufferRect.left >= (inMap ? levelScript[0] * 320 : (int) Character.screenY) - GameUtil.bufferRect.getAbsWidth()) {
            shakeX = 0;
            return;
        }
        GameUtil.bufferRect.left += shakeX;
    }

    /**
     * Types 0, 1 and 2 arm 8, 4 and 4 frames. Any other type changes shakeType but leaves the
     * timer as it was.
     */
    public static final void startShake(byte type) {
        shakeType = type;
        switch (shakeType) {
            case 0: {
                shakeTimer = 8;
                break;
            }
            case 1:
            case 2: {
                shakeTimer = 4;
                break;
            }
        }
    }

    /**
     * The panel intro ends after 16 frames, or on a key once pendingAction is below -1; stage 13
     * then pans forward to spriteFrameB. The wipe ends after 4 frames; stage 12 then pans to
     * spriteFrameA, and stage 15 pans to spriteFrameE only on the map with the area starting at 0.
     */
    private void updateIntro() {
        if (introActive) {
            MenuScene.tickPanelOpening(true);
            if (++introTick > 16 || (GameUtil.pendingAction < -1 && GameUtil.hasKey())) {
                entering = false;
                introActive = false;
                switch (SceneManager.state) {
                    case 13: {
                        beginScriptedMove(true, 64, Colors.spriteFrameB);
                        break;
                    }
                }
            }
        } else {
            if (++introTick > 4) {
                entering = false;
                switch (SceneManager.state) {
                    case 12: {
                        beginScriptedMove(true, 64, Colors.spriteFrameA);
                        break;
                    }
                    case 15: {
                        if (inMap && Character.screenX == 0) {
                            beginScriptedMove(true, 64, Colors.spriteFrameE);
                        }
                        break;
                    }
                }
            }
        }
    }

    /**
     * Draws one of five stage title icons, skipped while pendingAction is -1 or above. Index 3
     * reuses icon 14 with the reversed spacing arguments.
     */
    public static final void drawStageTitle(int iconIndex, int tx) {
        if (GameUtil.pendingAction >= -1) return;
        int iconW = 0;
        int iconH = 0;
        int id = 0;
        int rev = 0;
        switch (iconIndex) {
            case 0: {
                iconW = 21;
                iconH = 21;
                id = 12;
                break;
            }
            case 1: {
                iconW = 22;
                iconH = 20;
                id = 13;
                break;
            }
            case 3: {
                rev = 1;
            }
            // falls through: icon 3 is icon 2 drawn reversed
            case 2: {
                iconW = 22;
                iconH = 20;
                id = 14;
                break;
            }
            case 4: {
                iconW = 22;
                iconH = 19;
                id = 15;
                break;
            }
        }
        GameUtil.drawSpacedRange(GameUtil.menuPubFile.getImage(id), true, iconW, iconH, 204, 0, rev != 0 ? 2 : 5, rev != 0 ? 6 : -1, rev != 0 ? 8 : -1, 120, tx, 3);
    }

    /**
     * The panel intro draws the panel and the stage title. The wipe draws black 2-pixel bars from
     * y 41 to 261, each shortened by a random amount up to 60 × introTick; bars grow from the left
     * on the map and from the right inside a room.
     */
    private void drawIntro(Graphics graphics) {
        if (!entering) {
            return;
        }
        if (introActive) {
            MenuScene.drawPanel(graphics, false, Layout.secondPanelX, 44);
            // Title index: stage 12 in mode 0 gives 0 and in mode 1 gives 1. Stage 13 gives 1 or
            // 2, stage 14 gives 2 or 3, and stage 15 gives 4.
            drawStageTitle(SceneManager.state - 12 + (SceneManager.state <= 14 && gameMode != 1 ? 0 : 1), Layout.panelX);
        } else {
            graphics.setColor(0);
            int limit = Math.min(320, 220) + 41;
            for (int y = 41; y < limit; y += 2) {
                GameUtil.fillRect(inMap ? 0 : 240, y, (240 - GameUtil.randomRange(0, 60 * introTick)) * (inMap ? 1 : -1), 2);
            }
        }
    }

    /**
     * The pause menu opens with the left soft key when no tutorial page is up. Its options are
     * resume, quit to state 10, toggle sound, help, and exit with confirmation. Confirmed exit
     * stops the canvas. Help keeps the menu paused until MenuScene.updateHelp reports that help is
     * done.
     */
    private void updateMenu() {
        if (transitioning || showingResult) {
            return;
        }
        if (paused) {
            if (helpOpen) {
                // Help stays open until MenuScene.updateHelp returns true.
                if (MenuScene.updateHelp()) {
                    GameUtil.initScroll(5, (byte) 0, 0, true, 0);
                    helpOpen = false;
                }
                return;
            }
            // When the panel finishes opening, scroll list 0 is reset to five entries, starting at
            // the first.
            if (MenuScene.tickPanelOpening(false)) {
                GameUtil.initScroll(5, (byte) 0, 0, true, 0);
            }
            if (GameUtil.pendingAction < 0) {
                if (confirmQuit) {
                    GameUtil.updateScroll(1, true);
                    if (GameUtil.isCenterKey()) {
                        switch (GameUtil.scrollPos[1]) {
                            case 0: {
                                GameCanvas.cancelTask();
                                GameCanvas.stop();
                                break;
                            }
                            case 1: {
                                confirmQuit = false;
                                GameUtil.scrollPos[0] = 0;
                                break;
                            }
                        }
                    }
                } else {
                    GameUtil.updateScroll(0, true);
                    if (GameUtil.isBackKey()) {
                        GameUtil.clearKeys();
                        paused = false;
                    } else if (GameUtil.isConfirmKey()) {
                        switch (GameUtil.scrollPos[0]) {
                            case 0: {
                                GameUtil.clearKeys();
                                paused = false;
                                break;
                            }
                            case 1: {
                                SceneManager.requestState(10);
                                break;
                            }
                            case 2: {
                                GameUtil.ready = !GameUtil.ready;
                                if (GameUtil.ready) {
                                    GameCanvas.soundVolume = GameUtil.ready ? GameUtil.volume * 80 / 3 : 0;
                                }
                                GameUtil.playEffect(3);
                                break;
                            }
                            case 3: {
                                helpOpen = true;
                                MenuScene.openHelp();
                                break;
                            }
                            case 4: {
                                confirmQuit = true;
                                GameUtil.initScroll(2, (byte) 1, 0, true, 1);
                                break;
                            }
                        }
                    }
                }
            }
        } else if (GameUtil.isLeftSoftKey() && !tutorialActive) {
            confirmQuit = false;
            if (showingResult) {
                GameCanvas.cancelTask();
            }
            paused = true;
            helpOpen = false;
            GameUtil.pendingAction = (byte) 0;
        }
    }

    /**
     * Draws five icons 37 pixels apart from x 41. The selected icon uses the frame 5 further
     * along. The sound icon is built from two clipped pieces, and the lower one depends on
     * GameUtil.ready.
     */
    private void drawMenu(Graphics graphics) {
        if (!paused) {
            return;
        }
        if (helpOpen) {
            MenuScene.drawHelp(graphics);
            return;
        }
        MenuScene.drawPanel(graphics, true, Layout.panelX, 62);
        if (GameUtil.pendingAction < 0) {
            if (confirmQuit) {
                MenuScene.drawTitleBar(true, true, false);
                graphics.setColor(Colors.colorLightGold);
                graphics.drawString("L\u00e0 ho\u00e0n to\u00e0n ra kh\u1ecfi game", 120, 124, 17);
                graphics.setColor(GameUtil.scrollPos[1] == 0 ? 16776960 : Colors.colorLightGold);
                graphics.drawString("Be", 120, 160, 17);
                graphics.setColor(GameUtil.scrollPos[1] == 1 ? 16776960 : Colors.colorLightGold);
                graphics.drawString("Kh\u00f4ng", 120, 178, 17);
            } else {
                for (int item = 0; item < 5; item++) {
                    switch (item) {
                        case 2: {
                            GameUtil.screenRect.set((item + (GameUtil.scrollPos[0] == item ? 5 : 0)) * 11, 0, 11, 24);
                            GameUtil.drawClipped(SpriteRenderer.frameFile.getImage(11), GameUtil.screenRect, 41 + item * 37, Layout.panelX, 36, 0);
                            GameUtil.screenRect.set((item + (GameUtil.scrollPos[0] == item ? 5 : 0)) * 11, 48 + (GameUtil.ready ? -12 : 0), 11, -12);
                            GameUtil.drawClipped(SpriteRenderer.frameFile.getImage(11), GameUtil.screenRect, 41 + item * 37, Layout.panelX + 12, 20, 0);
                            break;
                        }
                        default: {
                            GameUtil.drawTile(SpriteRenderer.frameFile.getImage(11), item + (GameUtil.scrollPos[0] == item ? 5 : 0), 11, 48, 41 + item * 37, Layout.panelX, 6, 0);
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Script layout: byte 0 is wavesLeft; each wave has a type byte and, unless it is a boss wave,
     * a step-count byte. Each step is a group count followed by three bytes per group: type, count
     * and condition. A wave start widens the camera area. The first step waits on the wave type's
     * condition, and later steps wait for waveCleared.
     */
    private void updateWaves() {
        if (checkLevelDone()) {
            return;
        }
        if (waveStarting && waveCleared) {
            if (scriptPos == 0) {
                bossWave = false;
                wavesLeft = readByte();
            }
            waveStarting = false;
            hero.specialActive = false;
            hero.busy = false;
            advancing = true;
            beginScriptedMoveCamera(true);
            waveFlag = false;
            waveType = readByte();
            bossWave = waveType == 6;
            if (!bossWave) {
                // In stage 12 mode 0, once tutorial bit 16 is set, the first wave becomes a single
                // step and nine script bytes are skipped.
                if (scriptPos == 2 && SceneManager.state == 12 && gameMode == 0 && (GameUtil.tutorialFlags & 16) > 0) {
                    waveLength = (byte) 1;
                    scriptPos += 9;
                } else {
                    waveLength = readByte();
                }
                waveRemaining = waveLength;
            }
        }
        // Advancing ends in one of three ways. In a multi-screen area, a boss wave waits until the
        // hero is 344 past the area's left and other waves until the view has moved 320 past it.
        // In a single-screen area it ends once the hero reaches x 120. Only the multi-screen case
        // then narrows the area.
        if (advancing && (Character.screenY - Character.screenX > 320 ? (bossWave ? hero.pixelX - Character.screenX >= 344 : GameUtil.bufferRect.getLeft() - Character.screenX >= 320) : hero.pixelX >= 120)) {
            advancing = false;
            if (Character.screenY - Character.screenX > 320) {
                beginScriptedMoveCamera(false);
            }
        }
        if (!bossWave) {
            if (!advancing && (waveRemaining == waveLength ? checkCondition(waveType) : waveCleared)) {
                // Reading the wave's last step sets waveStarting, so the next wave header is read
                // as soon as waveCleared holds again.
                if (--waveRemaining == 0) {
                    waveStarting = true;
                    wavesLeft = (byte) (wavesLeft - 1);
                }
                spawnGroupCount = readByte();
                for (int idx = 0; idx < spawnGroupCount; idx++) {
                    spawnTypes[idx] = readByte();
                    spawnCounts[idx] = readByte();
                    spawnConditions[idx] = readByte();
                    spawnReady[idx] = false;
                }
            }
            // The wave is cleared only when no monster in slots 0 to 6 is active and every group
            // has run out of enemies to spawn.
            waveCleared = checkCondition((byte) 1);
            for (int idx = 0; idx < spawnGroupCount; idx++) {
                if (spawnCounts[idx] > 0) {
                    waveCleared = false;
                    if (!spawnReady[idx]) {
                        spawnReady[idx] = checkCondition(spawnConditions[idx]);
                    }
                    // The group must be armed by its condition first. Each roll then passes the
                    // current odds argument and lowers it by one for the next frame.
                    if (spawnReady[idx] && GameUtil.oneIn(spawnDelays[idx]--)) {
                        spawnCounts[idx] = (byte) (spawnCounts[idx] - 1);
                        spawnDelays[idx] = (byte) 8;
                        spawnReady[idx] = false;
                        // The spawn goes into actor slot Enemy.savedBias, and type 101 never
                        // gets a random facing.
                        actors[Enemy.savedBias].setAction(spawnTypes[idx], spawnTypes[idx] == 101 ? false : GameUtil.oneIn(2));
                        int spawnX = actorX(Enemy.savedBias);
                        int spawnY = spawnHeight(Enemy.savedBias, spawnX);
                        actors[Enemy.savedBias].spawn(true, spawnX, spawnY, -1);
                    }
                }
            }
        }
    }

    /**
     * Wave start (true) widens the area by one screen to the right. Arrival (false) moves its left
     * bound one screen along. For example an area 0 to 320 becomes 0 to 640 and then 320 to 640.
     * On arrival, stage events fire by the new left bound, hazards are cleared, and items left of
     * it are deactivated.
     */
    private void beginScriptedMoveCamera(boolean he) {
        hero.cameraInit = he && Character.savedScreenY > 0 && hero.pixelX > Character.savedScreenY;
        Character.setScreenOffset(Character.screenX + (he ? 0 : 320), Character.screenY + (he ? 320 : 0));
        if (!he) {
            switch (SceneManager.state) {
                case 13: {
                    if (gameMode == 1) {
                        switch (Character.screenX) {
                            case 960: {
                                beginScriptedMove(true, 16, 1160);
                                clearEnemies();
                                actors[8].changeState((byte) 3, false, 2432, 92, (byte) 5, 158, 8);
                                actors[9].changeState((byte) 4, false, 2464, 196, (byte) 5, 161, 9);
                                actors[10].changeState((byte) 5, false, 2496, 172, (byte) 5, 175, 10);
                                break;
                            }
                            case 1600: {
                                beginScriptedMove(true, 48, Colors.spriteFrameC);
                                break;
                            }
                        }
                    }
                    break;
                }
                case 14: {
                    if (gameMode == 1) {
                        switch (Character.screenX) {
                            case 1600: {
                                beginScriptedMove(true, 48, Colors.spriteFrameD);
                                break;
                            }
                        }
                    }
                    break;
                }
                case 15: {
                    if (gameMode == 1) {
                        switch (Character.screenX) {
                            case 640: {
                                spawnStage15Guards();
                                break;
                            }
                        }
                    }
                    break;
                }
            }
            resetHazards();
            for (int idx = 0; idx < items.length; idx++) {
                if (!items[idx].active || items[idx].pixelX >= Character.screenX) continue;
                items[idx].active = false;
            }
        }
    }

    /**
     * Only slots 8 and up are cleared. Boss slot 7 and wave monsters 0 to 6 are left alone, and
     * respawns is cleared so the guards stay gone.
     */
    private void clearEnemies() {
        for (int idx = 8; idx < actors.length; idx++) {
            actors[idx].active = false;
            actors[idx].respawns = false;
        }
    }

    /**
     * Resets the shared hazard counter and cursor along with every hazard, so new hazards are
     * placed from the start of the pool.
     */
    private void resetHazards() {
        ActorIndex.hazardCounter = 0;
        ActorIndex.hazardCursor = 0;
        for (int idx = 0; idx < hazards.length; idx++) {
            hazards[idx].active = false;
        }
    }

    private void clearBubbles() {
        if (bubbles == null) {
            return;
        }
        for (int idx = 0; idx < bubbles.length; idx++) {
            bubbles[idx].active = false;
        }
    }

    /**
     * Condition codes: 0 always holds, 1 means no wave monster, 3 means not advancing, 4 means no
     * active pose-type-2 actor idling with stateTimer below 100, 5 means no active item, and 7
     * means actor 7 is past x 1600. Any other code never holds.
     */
    private boolean checkCondition(byte type) {
        switch (type) {
            case 0: {
                return true;
            }
            case 1: {
                return countWaveMonsters() == 0;
            }
            case 3: {
                return !advancing;
            }
            case 4: {
                return allActorsIdle();
            }
            case 5: {
                return countActiveItems() == 0;
            }
            case 7: {
                return actors[7].pixelX > 1600;
            }
        }
        return false;
    }

    private boolean allActorsIdle() {
        for (int idx = 0; idx < actors.length; idx++) {
            if (actors[idx].active && actors[idx].poseType == 2 && actors[idx].state == 0 && actors[idx].stateTimer < 100) {
                return false;
            }
        }
        return true;
    }

    /**
     * Mode 0 ends when the whole script has been read and the last wave is cleared. Mode 1 ends
     * when bossDefeated holds. Once levelDone is set, later calls only set hero.levelEnded and
     * stop the wave logic.
     */
    private boolean checkLevelDone() {
        if (levelDone) {
            hero.levelEnded = true;
            return true;
        }
        switch (gameMode) {
            case 0: {
                levelDone = scriptPos == levelScript.length && waveCleared;
                break;
            }
            case 1: {
                levelDone = bossDefeated();
                break;
            }
        }
        if (levelDone) {
            hero.specialActive = false;
        }
        return levelDone;
    }

    /**
     * Pose type 1 keeps the base x when GameUtil.oneIn(3) holds, and otherwise moves it 8 pixels
     * to a random side. Other types use the base x unchanged.
     */
    public static final int actorX(int index) {
        int baseX = spawnBaseX(index);
        switch (actors[index].poseType) {
            case 1: {
                if (GameUtil.oneIn(3)) {
                    return baseX;
                }
                return baseX + (GameUtil.oneIn(2) ? 8 : -8);
            }
        }
        return baseX;
    }

    /**
     * Spawn x by pose type. Types 1 and 6 use the view edge behind the facing side, and types 2
     * and 100 use an exit tile. Types 3 and 101 use 56 pixels outside the area, and 102 and 103
     * use a fixed offset. Types 4 and 5 take a random tile column inside the view, trimmed by the
     * actor's extents and converted to pixels. Any other type gives 0.
     */
    public static final int spawnBaseX(int actor) {
        switch (actors[actor].poseType) {
            case 1:
            case 6: {
                return actors[actor].facingRight ? GameUtil.bufferRect.getLeft() : GameUtil.bufferRect.getRight() - shakeX;
            }
            case 2:
            case 100: {
                return findExitX(actor);
            }
            case 3:
            case 101: {
                return actors[actor].facingRight ? Character.screenX - 56 : Character.screenY + 56;
            }
            case 4:
            case 5: {
                // Example: view 320 to 560 and an actor with extents of 2 give random columns 42
                // to 68, so x 336 to 544.
                return GameUtil.randomRange((GameUtil.bufferRect.getLeft() - shakeX >> 3) + (actors[actor].facingRight ? actors[actor].getBackExtent() : actors[actor].getFrontExtent()), (GameUtil.bufferRect.getRight() - shakeX >> 3) - (actors[actor].facingRight ? actors[actor].getFrontExtent() : actors[actor].getBackExtent())) << 3;
            }
            case 102:
            case 103: {
                return actors[actor].poseType == 102 ? Character.screenX - 24 : Character.screenY + 56;
            }
        }
        return 0;
    }

    // Looks for an exit tile (4) in the bottom map row of the current screen.
    public static final int findExitX(int ox) {
        // Columns run from screenX / 8 to screenY / 8 in the bottom row. Example: an area 320 to
        // 640 scans columns 40 to 79 and returns the first exit tile's x in pixels, with the actor
        // turned to face left.
        int lastRowBase = (mapRows - 1) * mapColumns;
        for (int kx = (Character.screenX >> 3) + lastRowBase; kx < (Character.screenY >> 3) + lastRowBase; kx++) {
            if (mapData[kx] == 4) {
                actors[ox].facingRight = false;
                return kx - lastRowBase << 3;
            }
        }
        // Without an exit tile, the spawn falls 24 pixels outside the area on the side the actor
        // faces from.
        return actors[ox].facingRight ? Character.screenX - 24 : Character.screenY + 24;
    }

    /**
     * Returns the spawn y for the poseType. Types 1 and 6 look 40 pixels ahead of the facing side.
     * Types 2 and 100 use stageRenderer.data.originY + 48 when the exit is inside the area, and
     * otherwise fall through to the random ground row at the body bound. Types 101, 103 and 102
     * use fixed values.
     */
    public static final int spawnHeight(int ox, int x) {
        switch (actors[ox].poseType) {
            case 1:
            case 6: {
                // Flying types sample the ground 40 pixels ahead of their facing side, then fall
                // to the random ground row below.
                x += actors[ox].facingRight ? 40 : -40;
                break;
            }
            case 2:
            case 100: {
                if (GameUtil.inRange(x, Character.screenX, Character.screenY)) {
                    return stageRenderer.data.originY + 48;
                }
            }
            // falls through when the exit lies outside the screen
            case 3: {
                return randomGroundY(ox, actors[ox].facingRight ? actors[ox].getBoundLeft() : actors[ox].getBoundRight());
            }
            case 4:
            case 5: {
                break;
            }
            case 101:
            case 103: {
                return 164;
            }
            case 102: {
                return 204;
            }
            default: {
                return 0;
            }
        }
        return randomGroundY(ox, x);
    }

    /**
     * Picks a random row from the first free row down to the next blocked row below it, moves it
     * off stacked platforms, and converts it to world y with groundY + 8 × row.
     */
    public static final int randomGroundY(int ox, int x) {
        int firstRow = findFirstFreeRow(ox, x);
        int row = avoidPlatformRow(ox, GameUtil.randomRange(firstRow, findBlockedRowBelow(ox, x, firstRow)), x);
        return groundY + (row << 3);
    }

    /**
     * Checks rows targetRow - 1 and targetRow across the actor's width. If any column has platform
     * code 5, or no map, in both rows, it searches randomly up from targetRow - 2 or down from
     * targetRow + 1 for a row free of code 5. Example going up from target 10: if row 8 is free it
     * returns 9; if only row 7 is free it returns 8. Going down, a free row 11 returns 11.
     */
    public static final int avoidPlatformRow(int ox, int targetRow, int x) {
        boolean hasGap = false;
        int playerTX = x >> 3;
        int width = actors[ox].getTotalExtent();
        targetRow--;
        int col = 0;
        int kx = playerTX - (actors[ox].facingRight ? actors[ox].getBackExtent() : actors[ox].getFrontExtent());
        while (col < width) {
            if (GameUtil.inRange(kx, 0, mapColumns - 1)) {
                int ky;
                for (ky = targetRow; ky < targetRow + 2 && (!GameUtil.inRange(ky, 0, mapRows - 1) || mapData[ky * mapColumns + kx] == 5); ky++) {
                }
                if (ky == targetRow + 2) {
                    hasGap = true;
                    break;
                }
            }
            col++;
            kx++;
        }
        targetRow++;
        if (!hasGap) {
            return targetRow;
        }
        boolean upward = GameUtil.oneIn(2);
        int steps = 0;
        int startRow = targetRow + (upward ? -2 : 1);
        int ty = startRow * mapColumns;
        int startCol = playerTX - (actors[ox].facingRight ? actors[ox].getBackExtent() : actors[ox].getFrontExtent());
        int endCol = startCol + width;
        while (steps < mapRows) {
            int colCheck;
            for (colCheck = startCol; colCheck < endCol && mapData[colCheck + ty] != 5; colCheck++) {
            }
            if (colCheck == endCol) break;
            steps++;
            ty += mapColumns * (upward ? -1 : 1);
        }
        return startRow + (upward ? -steps + 1 : steps);
    }

    /**
     * First finds the highest row blocking either of the two columns under x, and starts one row
     * below it, or at row 0 if none blocks. It then returns the first row from there with no
     * blocking tile across the actor's width, or mapRows if there is none.
     */
    public static int findFirstFreeRow(int ox, int x) {
        int playerTX = x >> 3;
        int firstRow = 0;
        for (int row = 0; row < mapRows; row++) {
            for (int leftTile = playerTX - 1; leftTile <= playerTX; leftTile++) {
                if (GameUtil.inRange(leftTile, 0, mapColumns - 1) && isBlocking(leftTile + row * mapColumns)) {
                    firstRow = row + 1;
                    row = mapRows - 1;
                    break;
                }
            }
        }
        for (int row = firstRow; row < mapRows; row++) {
            int leftTile = 0;
            int checkX = playerTX - (actors[ox].facingRight ? actors[ox].getBackExtent() : actors[ox].getFrontExtent());
            int checkLen = actors[ox].getTotalExtent();
            for (; leftTile < checkLen && (!GameUtil.inRange(checkX, 0, mapColumns - 1) || !isBlocking(checkX + row * mapColumns)); leftTile++, checkX++) {
            }
            if (leftTile == checkLen) {
                return row;
            }
        }
        return mapRows;
    }

    // Tile codes 1 to 3 are solid ground.
    public static final boolean isBlocking(int i) {
        switch (mapData[i]) {
            case 1:
            case 2:
            case 3: {
                return true;
            }
        }
        return false;
    }

    /**
     * Codes 1, 2, 3 and 5 are solid from every side. Code 6 is solid only when reverseDir is true.
     */
    public static final boolean isSolid(boolean reverseDir, int i) {
        switch (mapData[i]) {
            case 1:
            case 2:
            case 3:
            case 5: {
                return true;
            }
            case 6: {
                if (reverseDir) {
                    return true;
                }
            }
        }
        return false;
    }

    public static final boolean isSolidDefault(int i) {
        return Battle.isSolid(false, i);
    }

    /**
     * Only code 3 counts here. The box covers w / 8 by h / 8 whole tiles. Example: x 100 with w 16
     * tests columns 12 and 13, and rows and columns off the map are skipped.
     */
    public static final boolean hitsWall(int x, int y, int w, int h) {
        int startX = x >> 3;
        int playerTY = y - groundY >> 3;
        int tilesX = w >> 3;
        int tilesY = h >> 3;
        for (int k = 0; k < tilesY; k++, playerTY++) {
            if (!GameUtil.inRange(playerTY, 0, mapRows - 1)) continue;
            for (int kx = startX; kx < startX + tilesX; kx++) {
                if (!GameUtil.inRange(kx, 0, mapColumns - 1) || mapData[kx + playerTY * mapColumns] != 3) continue;
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the first row below fromRow that has a blocking tile anywhere across the actor's
     * width, or mapRows when none does.
     */
    public static int findBlockedRowBelow(int ox, int x, int fromRow) {
        int playerTX = x >> 3;
        for (int row = fromRow + 1; row < mapRows; row++) {
            int leftTile = 0;
            int checkX = playerTX - (actors[ox].facingRight ? actors[ox].getBackExtent() : actors[ox].getFrontExtent());
            int checkLen = actors[ox].getTotalExtent();
            while (leftTile < checkLen) {
                if (GameUtil.inRange(checkX, 0, mapColumns - 1) && isBlocking(checkX + row * mapColumns)) {
                    return row;
                }
                leftTile++;
                checkX++;
            }
        }
        return mapRows;
    }

    /**
     * Scans down from row 0 (top) or from startRow for the first row where both columns under x
     * are blocking or off the map. With top it returns the row just below that one. It returns
     * mapRows when no row matches.
     */
    public static int findRowFrom(boolean top, int x, int startRow) {
        int playerTX = x >> 3;
        for (int standY = top ? 0 : startRow; standY < mapRows; standY++) {
            int leftTile;
            for (leftTile = playerTX - 1; leftTile <= playerTX && (!GameUtil.inRange(leftTile, 0, mapColumns - 1) || isBlocking(leftTile + standY * mapColumns)); leftTile++) {
            }
            if (leftTile == playerTX + 1) {
                return standY + (top ? 1 : 0);
            }
        }
        return mapRows;
    }

    /**
     * by is a row index here. If the row above by has no code-5 tile within halfWidth columns of
     * bx, it returns by. Otherwise it counts the consecutive rows from by down that contain code 5
     * and returns by plus that count. Example: platforms in rows 9 and 10 with by 10 give 11.
     */
    public static final int findCeilingRow(int bx, int by, int boxWidth) {
        boolean hit = false;
        int halfWidth = boxWidth >> 1;
        int checkX = bx >> 3;
        int checkY = by - 1;
        if (!GameUtil.inRange(checkY, 0, mapRows - 1)) {
            return by;
        }
        checkY *= mapColumns;
        for (int kx = checkX - halfWidth; kx < checkX + halfWidth; kx++) {
            if (!GameUtil.inRange(kx, 0, mapColumns - 1) || mapData[kx + checkY] != 5) continue;
            hit = true;
            break;
        }
        if (!hit) {
            return by;
        }
        checkY += mapColumns;
        int heightScanned = 0;
        while (heightScanned < mapRows) {
            int kx;
            for (kx = checkX - halfWidth; kx < checkX + halfWidth && mapData[kx + checkY] != 5; kx++) {
            }
            if (kx == checkX + halfWidth) break;
            heightScanned++;
            checkY += mapColumns;
        }
        return heightScanned + by;
    }

    /**
     * Looks at the row above the one containing y, and reports whether any code-3 tile lies within
     * halfWidth columns of x. Rows off the map give false.
     */
    public static final boolean hasFloorBelow(int x, int y, int boxWidth) {
        int halfWidth = boxWidth >> 1;
        int playerTX = x >> 3;
        int row2Offset = (y - groundY >> 3) - 1;
        if (!GameUtil.inRange(row2Offset, 0, mapRows - 1)) {
            return false;
        }
        row2Offset *= mapColumns;
        for (int kx = playerTX - halfWidth; kx < playerTX + halfWidth; kx++) {
            if (!GameUtil.inRange(kx, 0, mapColumns - 1) || mapData[kx + row2Offset] != 3) continue;
            return true;
        }
        return false;
    }

    /**
     * Every read advances the shared cursor. The script must hold every byte the wave reader asks
     * for, since reading past its end throws ArrayIndexOutOfBoundsException.
     */
    private byte readByte() {
        return levelScript[scriptPos++];
    }

    /**
     * Holds only during a boss wave while the hero still has health. Actor 7's inactivity then
     * counts as the win.
     */
    private boolean bossDefeated() {
        if (bossWave && hero.targetValue > 0) {
            return !actors[7].active;
        }
        return false;
    }

    private int countWaveMonsters() {
        int count = 0;
        for (int idx = 0; idx < 7; idx++) {
            if (!actors[idx].active) continue;
            count++;
        }
        return count;
    }

    protected int countActiveItems() {
        int count = 0;
        for (int idx = 0; idx < 21; idx++) {
            if (!items[idx].active) continue;
            count++;
        }
        return count;
    }

    /**
     * Behind pass (infName false): effects with negative action on this row, drawn first for
     * actions -10 to -1 and then for actions below -10. Front pass: effects with action 0 or
     * above. Effects marked hit or blocked are left to drawFrontEntities. Extra particles use the
     * same sign split in one pass, and exist only in mode 1.
     */
    private void drawLayerEntities(Graphics graphics, boolean infName, int tileYLayer) {
        if (gameMode == 1) {
            for (int idx = 0; idx < 6; idx++) {
                if (extraParticles[idx].tileY != tileYLayer || !(infName ^ extraParticles[idx].action < 0) || extraParticles[idx].hit || extraParticles[idx].blocked) continue;
                extraParticles[idx].paint(graphics);
            }
        }
        for (int pass = 0; pass < (infName ? 1 : 2); pass++) {
            for (int idx = 0; idx < 17; idx++) {
                if (particles[idx].tileY != tileYLayer || !(infName ^ particles[idx].action < 0) || particles[idx].hit || particles[idx].blocked || !infName && ((pass == 0 ? 1 : 0) ^ (particles[idx].action >= -10 ? 1 : 0)) != 0) continue;
                particles[idx].paint(graphics);
            }
        }
    }

    /**
     * Before the world (infName true) it draws effects above row 0 or blocked. After the world it
     * draws those below the last row or hit. Together with drawLayerEntities, these passes cover
     * the effects that the row loop skips.
     */
    private void drawFrontEntities(Graphics graphics, boolean infName) {
        for (int idx = 0; idx < 17; idx++) {
            if (!(infName ? particles[idx].tileY < 0 || particles[idx].blocked : particles[idx].tileY > mapRows || particles[idx].hit)) continue;
            particles[idx].paint(graphics);
        }
        if (gameMode == 1) {
            for (int idx = 0; idx < 6; idx++) {
                if (!(infName ? extraParticles[idx].tileY < 0 || extraParticles[idx].blocked : extraParticles[idx].tileY > mapRows || extraParticles[idx].hit)) continue;
                extraParticles[idx].paint(graphics);
            }
        }
    }

    /**
     * Draws the special-mode backdrop: a fill, then four parallax layers (three copies each, 252
     * apart). Then a lower panel with checkered squares in 18-pixel columns stepping left from
     * stripeOffset, and dot rows coloured by stripePattern. The second dot pass blinks: it is
     * skipped while stripeTick % 6 is below 3.
     */
    private void drawSpecialBackdrop(Graphics graphics) {
        if (!hero.specialActive) {
            return;
        }
        GameCanvas.fillScreen(2425376);
        // Bob rises and falls with stripeTick: 0 gives 0, 27 and 28 give 18, and 53 gives 2, in
        // steps of 2 every three ticks.
        int bob = stripeTick <= 27 ? (stripeTick / 3) << 1 : ((56 - stripeTick) / 3) << 1;
        for (int layer = parallaxLayers.length - 1; layer >= 0; layer--) {
            for (int off = -1; off < 2; off++) {
                // Layer 0 moves by the full bob and layer 1 by minus half of it. Even layers are
                // shifted 24 left. The y of a layer is 44 - 11 × layer.
                parallaxLayers[layer].drawLayer(false, 0, GameUtil.bufferRect.getLeft() + scrollX + off * 252 + ((layer & 1) == 0 ? -24 : 0) + (layer <= 1 ? (layer == 0 ? bob : -(bob >> 1)) : 0), 44 - layer * 12 + layer, 20, 0, (byte) 0, true, (byte) 127, (byte) 127);
            }
        }
        GameUtil.fillRectColored(3736388, 0, 68 - GameUtil.bufferRect.getTop() + 41, 240, 152);
        graphics.setColor(4195405);
        int px = stripeOffset - GameUtil.bufferRect.getLeft() + bob;
        int limitX = -18;
        int bottom = GameUtil.bufferRect.getAbsHeight();
        int tileIdx = 0;
        while (px > limitX) {
            if (px < GameUtil.bufferRect.getAbsWidth()) {
                graphics.drawImage(SpriteRenderer.iconFile.getImage(19 + (tileIdx & 1)), px, 68 - GameUtil.bufferRect.getTop() + 41, 36);
                for (int py = 68 + ((tileIdx & 1) == 0 ? 0 : 18) - GameUtil.bufferRect.getTop(); py < bottom; py += 36) {
                    graphics.fillRect(px, py + 41, 18, 18);
                }
            }
            px -= 18;
            tileIdx++;
        }
        for (int pass = 0; pass < 2; pass++) {
            if (pass == 1 && stripeTick % 6 < 3) continue;
            int dx = stripeOffset + 18 - GameUtil.bufferRect.getLeft() - 2 + (pass == 0 ? bob : 0);
            int limitDx = -4;
            int dy = GameUtil.bufferRect.getAbsHeight();
            int patIdx = 0;
            while (dx > limitDx) {
                if (dx < GameUtil.bufferRect.getAbsWidth()) {
                    int dyStart = 68 - GameUtil.bufferRect.getTop() - 2 + (pass == 1 ? 18 : 0);
                    int patBit = patIdx;
                    while (dyStart < dy) {
                        graphics.setColor(stripePattern[patBit] ? 4657235 : 3016507);
                        graphics.fillRect(dx, dyStart + 1 + 41, 4, 2);
                        graphics.fillRect(dx + 1, dyStart + 41, 2, 4);
                        dyStart += 18;
                        patBit = GameUtil.wrapValue(false, patBit, 0, 7, 1);
                    }
                }
                dx -= 18;
                patIdx = GameUtil.wrapValue(false, patIdx, 0, 7, 1);
            }
        }
        GameUtil.drawRepeat(SpriteRenderer.iconFile.getImage(21), Colors.anchorC, 0, 41 - GameUtil.bufferRect.getTop() + shakeY, 16, (byte) 0, 20, 0);
    }

    /**
     * Releases what startLevel loaded and deactivates the pooled entities. The hero, the pools and
     * the shared files are kept unless goMenu is set. effectFile, bulletFile and stageRenderer are
     * used without null checks, so a level must have been loaded first.
     */
    protected void unload(boolean goMenu) {
        SpriteRenderer.effectFile.unload();
        SpriteRenderer.effectFile = null;
        SpriteRenderer.bulletFile.unload();
        SpriteRenderer.bulletFile = null;
        if (SpriteRenderer.cursorFile != null) {
            SpriteRenderer.cursorFile.unload();
            SpriteRenderer.cursorFile = null;
        }
        if (SpriteRenderer.portraitFile != null) {
            SpriteRenderer.portraitFile.unload();
            SpriteRenderer.portraitFile = null;
        }
        if (SpriteRenderer.textFile != null) {
            SpriteRenderer.textFile.unload();
            SpriteRenderer.textFile = null;
        }
        stageRenderer.release();
        stageRenderer = null;
        if (sprite != null) {
            sprite.release();
            sprite = null;
        }
        if (ambient != null) {
            ambient.releaseSprite();
            ambient = null;
        }
        if (extraParticles != null) {
            for (int idx = 0; idx < extraParticles.length; idx++) {
                extraParticles[idx].releaseSprite();
                extraParticles[idx] = null;
            }
            extraParticles = null;
        }
        for (int idx = 0; idx < actors.length; idx++) {
            actors[idx].active = false;
        }
        for (int idx = 0; idx < particles.length; idx++) {
            particles[idx].active = false;
        }
        mapData = null;
        for (int idx = 0; idx < GameUtil.animations.length; idx++) {
            if (GameUtil.animations[idx] != null) {
                GameUtil.animations[idx].clear();
                GameUtil.animations[idx] = null;
            }
        }
        for (int idx = 0; idx < GameUtil.frameIndex.length; idx++) {
            // Frame index entries 14 to 17 survive a stage-to-stage unload and are cleared only
            // when leaving for the menu.
            if (goMenu || !GameUtil.inRange(idx, 14, 17)) {
                GameUtil.frameIndex[idx] = null;
            }
        }
        // Containers are released and their slots nulled, so startLevel must create them again for
        // the next level.
        for (int idx = 0; idx < containers.length; idx++) {
            if (containers[idx] != null) {
                containers[idx].release();
                containers[idx] = null;
            }
        }
        for (int idx = 0; idx < items.length; idx++) {
            items[idx].active = false;
        }
        releaseHelp();
        if (goMenu) {
            releaseResources();
        }
    }

    /**
     * Frees the shared files, the parallax layers, the hero and every pool, and nulls them. The
     * next construction therefore sees frameFile and hero as null and rebuilds everything.
     */
    private void releaseResources() {
        SpriteRenderer.frameFile.unload();
        SpriteRenderer.frameFile = null;
        SpriteRenderer.iconFile.unload();
        SpriteRenderer.iconFile = null;
        SpriteRenderer.tileFile.unload();
        SpriteRenderer.tileFile = null;
        SpriteRenderer.spriteFile.unload();
        SpriteRenderer.spriteFile = null;
        if (parallaxLayers != null) {
            for (int idx = 0; idx < parallaxLayers.length; idx++) {
                parallaxLayers[idx].release();
                parallaxLayers[idx] = null;
            }
            parallaxLayers = null;
        }
        Battle.hero.releaseFrames();
        Battle.hero = null;
        for (int idx = 0; idx < actors.length; idx++) {
            actors[idx].releaseFrames();
            actors[idx] = null;
        }
        actors = null;
        for (int idx = 0; idx < particles.length; idx++) {
            particles[idx].releaseSprite();
            particles[idx] = null;
        }
        particles = null;
        if (bubbles != null) {
            for (int idx = 0; idx < bubbles.length; idx++) {
                bubbles[idx].releaseSprite();
                bubbles[idx] = null;
            }
            bubbles = null;
        }
        containers = null;
        for (int idx = 0; idx < items.length; idx++) {
            items[idx].unload();
            items[idx] = null;
        }
        items = null;
        for (int idx = 0; idx < hazards.length; idx++) {
            hazards[idx].unload();
            hazards[idx] = null;
        }
        hazards = null;
        spawnTypes = spawnCounts = spawnConditions = spawnDelays = null;
        spawnReady = null;
    }

    // Tutorial progress is kept as bit flags in GameUtil.tutorialFlags.
    private void updateTutorial() {
        if ((GameUtil.tutorialFlags & 32) > 0) return;
        if ((GameUtil.tutorialFlags & 16) > 0) {
            if (tutorialActive) {
                MenuScene.tickTransition(true);
                tutorialTick = (byte) (tutorialTick + 1);
                if (tutorialTick > 64 || (GameUtil.hasKey() && tutorialTick > 16)) {
                    tutorialActive = false;
                    GameUtil.tutorialFlags |= 32;
                    GameCanvas.writeSaveByte(GameUtil.tutorialFlags, 49);
                    GameCanvas.saveRecord();
                }
            } else {
                // The final page opens once Hero.energy reaches 100. It closes after 64 frames, or
                // on a key after 16, and then sets bit 32.
                if (Hero.energy >= 100) {
                    tutorialActive = true;
                    GameUtil.pendingAction = (byte) 0;
                    tutorialTick = (byte) 0;
                }
            }
            return;
        }
        if ((GameUtil.tutorialFlags & 8) > 0) {
            if (tutorialActive) {
                MenuScene.tickTransition(true);
                tutorialTick = (byte) (tutorialTick + 1);
                if (tutorialTick > 64 || (GameUtil.hasKey() && tutorialTick > 16)) {
                    if (tutorialPage2) {
                        tutorialActive = false;
                        GameUtil.tutorialFlags |= 16;
                        GameUtil.saveSettings();
                        releaseHelp();
                    } else {
                        GameUtil.pendingAction = (byte) 0;
                        tutorialTick = (byte) 0;
                        tutorialPage2 = true;
                    }
                }
            } else {
                // The two-page tutorial waits until every dropped item has been collected. Each
                // page closes after 64 frames, or on a key after 16.
                if (countActiveItems() == 0) {
                    tutorialActive = true;
                    GameUtil.pendingAction = (byte) 0;
                    tutorialTick = (byte) 0;
                }
            }
            return;
        }
        if ((GameUtil.tutorialFlags & 4) > 0) {
            // When actor 1 reaches x 368, the hero is forced to walk (state 2) toward x 200. At x
            // 200 and y 164 it stops and the hint opens; elsewhere tutorialArrow records the
            // relative position.
            if (actors[1].active && actors[1].pixelX == 368) {
                tutorialTick = -1;
                hintFinished = false;
                hero.facingRight = hero.pixelX <= 200;
                hero.setState((byte) 2);
            }
            if (!hintFinished) {
                if (hero.pixelX == 200) {
                    if (!hero.facingRight) {
                        hero.facingRight = true;
                    }
                    if (hero.pixelY == 164 && hero.state == 2) {
                        hero.setState((byte) 0);
                        showHint = true;
                        tutorialTick = (byte) -1;
                    } else {
                        tutorialArrow = (byte) (hero.pixelY > 164 ? 0 : 1);
                    }
                } else {
                    tutorialArrow = (byte) (hero.pixelX < 200 ? 3 : 2);
                }
                // Defeating actor 1 sets bit 8 and drops four items near it. The first item gets
                // type 1 and the others type 0.
                if (actors[1].targetValue <= 0) {
                    hintFinished = true;
                    GameUtil.tutorialFlags |= 8;
                    for (int idx = 0; idx < 4; idx++) {
                        items[ActorIndex.nextItem].spawn((byte) (idx == 0 ? 1 : 0), actors[1].pixelX + GameUtil.randomRange(-16, 16), actors[1].pixelY + GameUtil.randomRange(-1, 1) * 8, false);
                    }
                } else {
                    if (showHint) {
                        tutorialTick = (byte) GameUtil.wrapValue(false, tutorialTick, 0, 11, 1);
                    }
                }
            }
            return;
        }
        if ((GameUtil.tutorialFlags & 3) == 3) {
            // The pointer hides unless actor 0 is active, flagC is clear, and it is within one
            // tile row and 96 pixels of the hero.
            if (!actors[0].active || actors[0].flagC || Math.abs(actors[0].tileY - hero.tileY) > 1 || Math.abs(actors[0].pixelX - hero.pixelX) > 96) {
                tutorialTick = (byte) -1;
            } else {
                tutorialTick = (byte) GameUtil.wrapValue(false, tutorialTick, 0, 5, 1);
                if (GameUtil.isCenterKey()) {
                    GameUtil.tutorialFlags |= 4;
                    GameCanvas.writeSaveByte(GameUtil.tutorialFlags, 49);
                    GameCanvas.saveRecord();
                }
            }
            return;
        }
        if ((GameUtil.isUpKey() || GameUtil.isDownKey()) && (GameUtil.tutorialFlags & 1) == 0) {
            GameUtil.tutorialFlags |= 1;
            GameCanvas.writeSaveByte(GameUtil.tutorialFlags, 49);
            GameCanvas.saveRecord();
        }
        if ((GameUtil.wasUpKey() || GameUtil.wasDownKey()) && (GameUtil.tutorialFlags & 2) == 0) {
            GameUtil.tutorialFlags |= 2;
            GameCanvas.writeSaveByte(GameUtil.tutorialFlags, 49);
            GameCanvas.saveRecord();
        }
        if ((GameUtil.tutorialFlags & 3) == 3) {
            tutorialTick = (byte) -1;
        } else {
            tutorialTick = (byte) GameUtil.wrapValue(false, tutorialTick, 0, 3, 1);
        }
    }

    /**
     * Frees the help file and the pointer sprite if present. It runs from unload and once the
     * two-page tutorial ends.
     */
    private void releaseHelp() {
        if (SpriteRenderer.helpFile != null) {
            SpriteRenderer.helpFile.unload();
            SpriteRenderer.helpFile = null;
        }
        if (helpIcon != null) {
            helpIcon.release();
            helpIcon = null;
        }
    }

    /**
     * Loads the help file only until bit 16 is set and the pointer sprite only until bit 4, so
     * finished tutorials do not load them.
     */
    private void loadHelp() {
        tutorialTick = (byte) -1;
        if ((GameUtil.tutorialFlags & 16) == 0) {
            SpriteRenderer.helpFile = new BinResourceFile("help", 11, 11);
            SpriteRenderer.helpFile.closeStream();
        }
        if ((GameUtil.tutorialFlags & 4) == 0) {
            helpIcon = new SpriteRenderer(6, 1);
        }
    }

    /**
     * Draws the same text four times with offsets that depend on tutorialTick (cycling 0 to 11),
     * then two arrow tiles at x 190 and 215 whose frames swap every two ticks.
     */
    private void drawHelpHint() {
        int baseY = 40;
        for (int idx = 0; idx < 4; idx++) {
            switch (idx) {
                case 0: {
                    if (tutorialTick > 2) {
                        GameUtil.drawOutlinedSubstring("Click \u0111\u00f4i v\u00e0o ph\u00edm m\u0169i t\u00ean \u0111\u1ec3 kh\u1edfi \u0111\u1ed9ng m\u1ed9t c\u00f4ng ngh\u1ec7 flash", 0, 16777215, 0, tutorialTick - 2, baseY, 83, 20);
                    }
                    break;
                }
                case 1: {
                    if (tutorialTick > 0 && tutorialTick <= 10) {
                        GameUtil.drawOutlinedSubstring("Click \u0111\u00f4i v\u00e0o ph\u00edm m\u0169i t\u00ean \u0111\u1ec3 kh\u1edfi \u0111\u1ed9ng m\u1ed9t c\u00f4ng ngh\u1ec7 flash", 0, 16777215, tutorialTick - 1, 1, baseY + (tutorialTick - 1) * 16, 85, 20);
                    }
                    break;
                }
                case 2: {
                    if (tutorialTick > 1) {
                        GameUtil.drawOutlinedSubstring("Click \u0111\u00f4i v\u00e0o ph\u00edm m\u0169i t\u00ean \u0111\u1ec3 kh\u1edfi \u0111\u1ed9ng m\u1ed9t c\u00f4ng ngh\u1ec7 flash", 0, 16777215, tutorialTick - 2, 1, baseY + (tutorialTick - 2) * 16, 81, 20);
                    }
                    break;
                }
                case 3: {
                    if (tutorialTick < 10) {
                        GameUtil.drawOutlinedSubstring("Click \u0111\u00f4i v\u00e0o ph\u00edm m\u0169i t\u00ean \u0111\u1ec3 kh\u1edfi \u0111\u1ed9ng m\u1ed9t c\u00f4ng ngh\u1ec7 flash", 0, 16777215, tutorialTick, 10 - tutorialTick, baseY + tutorialTick * 16, 83, 20);
                    }
                    break;
                }
            }
        }
        int idx = 0;
        int flip = tutorialTick % 4 < 2 ? 1 : 0;
        while (idx < 2) {
            GameUtil.drawTile(SpriteRenderer.helpFile.getImage(0), flip, 25, 28, 190 + idx * 25, 106, 20, 0);
            idx++;
            flip ^= 1;
        }
    }

    /**
     * Follows the same flag order as updateTutorial and draws that stage's page, hint or pointer.
     * Nothing is drawn during the intro or after bit 32.
     */
    private void drawTutorial() {
        if (entering || (GameUtil.tutorialFlags & 32) > 0) {
            return;
        }
        if ((GameUtil.tutorialFlags & 16) > 0) {
            if (tutorialActive) {
                MenuScene.drawTitleBar(true, true, false);
                if (GameUtil.pendingAction < 0) {
                    GameCanvas.graphics.setColor(Colors.colorLightGold);
                    GameCanvas.graphics.drawString("V\u1ea5n \u0111\u1ec1 ch\u00ednh s\u1ebd gi\u1ebft b\u1eb1ng 7,9", 120, Layout.panelX - 9 - 1, 17);
                }
            }
            return;
        }
        if ((GameUtil.tutorialFlags & 8) > 0) {
            if (tutorialActive) {
                MenuScene.drawTitleBar(true, !tutorialPage2, false);
                if (GameUtil.pendingAction < 0) {
                    GameCanvas.graphics.setColor(Colors.colorLightGold);
                    if (tutorialPage2) {
                        GameCanvas.graphics.drawString("0 ch\u00eca kh\u00f3a", 120, Layout.panelX, 33);
                        GameCanvas.graphics.drawString("Nhanh ma thu\u1eadt", 120, Layout.panelX, 17);
                    } else {
                        int baseY = Layout.panelX - 45 - 1;
                        int line = 0;
                        GameCanvas.graphics.drawString("\u0110i\u1ec1u ch\u1ec9nh t\u1eeb 1,3-key", 120, baseY + line++ * 18, 17);
                        GameCanvas.graphics.drawString("Magic v\u0169 kh\u00ed s\u1eed d\u1ee5ng giao di\u1ec7n", 120, baseY + line++ * 18, 17);
                        GameCanvas.graphics.drawString("Magic t\u00e0i s\u1ea3n v\u1edbi ba d\u00f2ng", 120, baseY + line++ * 18, 17);
                        GameCanvas.graphics.drawString("S\u1eed d\u1ee5ng h\u1ee3p l\u00fd c\u00f3 s\u1eb5n", 120, baseY + line++ * 18, 17);
                        GameCanvas.graphics.drawString("Nhanh ch\u00f3ng xo\u00e1 b\u1ecf c\u00e1c nh\u00f3m \u0111\u1ed1i ph\u01b0\u01a1ng", 120, baseY + line++ * 18, 17);
                    }
                }
            }
            return;
        }
        if ((GameUtil.tutorialFlags & 4) > 0) {
            if (showHint && actors[1].targetValue > 0) {
                drawHelpHint();
            }
            return;
        }
        if ((GameUtil.tutorialFlags & 3) == 3) {
            if (tutorialTick >= 0) {
                int frame = 0;
                int mirror = 127;
                // tutorialTick / 2 picks the pointer look: 0 mirrors with 21, 1 mirrors with 22,
                // and 2 draws frame 23. The wrap range 0 to 5 keeps it within those three.
                switch (tutorialTick >> 1) {
                    case 0: {
                        mirror = 21;
                        break;
                    }
                    case 1: {
                        mirror = 22;
                        break;
                    }
                    case 2: {
                        frame = 23;
                        break;
                    }
                }
                this.helpIcon.drawLayer(false, 0, GameUtil.bufferRect.getLeft() + 120, GameUtil.bufferRect.getTop() + 40, 17, 0, (byte) frame, true, (byte) mirror, (byte) 127);
            }
            return;
        }
        int frame = 0;
        for (int idx = 0; idx < 4; idx++) {
            int iconX = hero.pixelX;
            int iconY = hero.pixelY;
            switch (idx) {
                case 0: {
                    iconX -= 41;
                    iconY -= 31;
                    frame = 1;
                    break;
                }
                case 1: {
                    iconX += 41;
                    iconY -= 31;
                    frame = 2;
                    break;
                }
                case 2: {
                    iconY -= 72;
                    frame = 0;
                    break;
                }
                case 3: {
                    iconY += 10;
                    frame = 3;
                    break;
                }
            }
            // The two side icons and the two vertical icons swap to their +4 frames alternately.
            // The side pair uses them while tutorialTick is at most 1, and the other pair after
            // that.
            GameUtil.drawTile(SpriteRenderer.helpFile.getImage(10), frame + (((idx < 2 ? 1 : 0) ^ (tutorialTick > 1 ? 1 : 0)) != 0 ? 4 : 0), 20, 20, iconX - GameUtil.bufferRect.getLeft(), iconY - GameUtil.bufferRect.getTop() + 41, 3, 0);
        }
    }

    /**
     * Room changes happen only while hero.state is 2. enterLeftRoom enters the left room and enterRightRoom
     * the right one. The exit is triggered by leaveLeftRoom from the left room and by leaveRightRoom from the
     * right one.
     */
    private void handleRoomTransition(boolean enterLeftRoom, boolean leaveLeftRoom, boolean enterRightRoom, boolean leaveRightRoom) {
        if (hero.state != 2) {
            return;
        }
        // Entering a room moves the hero to the room's spawn point, places four random enemies in
        // slots 8 to 11 and saves the map area. The area becomes one 320-wide screen past the map.
        // Example: levelScript[0] 8 puts the left room at 2560 to 2880 and the right room at 2880
        // to 3200, matching stage 13's enemy x bases.
        if (inMap) {
            if (enterLeftRoom || enterRightRoom) {
                GameUtil.clearKeys();
                resetHazards();
                inMap = false;
                enteredLeft = enterLeftRoom;
                switch (SceneManager.state) {
                    case 13: {
                        hero.pixelX = (short) (enteredLeft ? 2728 : 3176);
                        hero.pixelY = (short) (enteredLeft ? 212 : 124);
                        hero.updateTileY();
                        for (int idx = 1; idx <= 4; idx++) {
                            actors[7 + idx].changeState(idx < 3 ? (byte) 4 : (byte) 5, GameUtil.oneIn(2), (enteredLeft ? 2560 : 2880) + (GameUtil.randomRange(enteredLeft ? 4 : 7, enteredLeft ? 29 : 33) << 3), groundY + (GameUtil.randomRange(enteredLeft ? 6 : 5, enteredLeft ? 17 : 16) << 3), (byte) 5, idx < 3 ? 161 : 175, 7 + idx);
                        }
                        break;
                    }
                    case 14: {
                        hero.pixelX = (short) (gameMode == 0 ? 3224 : 2584);
                        hero.pixelY = (short) (gameMode == 0 ? 148 : 156);
                        hero.updateTileY();
                        for (int idx = 1; idx <= 4; idx++) {
                            switch (gameMode) {
                                case 0: {
                                    actors[7 + idx].changeState(idx < 3 ? (byte) 1 : (byte) 6, GameUtil.oneIn(2), 3200 + (GameUtil.randomRange(3, 37) << 3), groundY + (GameUtil.randomRange(5, 18) << 3), (byte) 5, idx < 3 ? 124 : 185, 7 + idx);
                                    break;
                                }
                                case 1: {
                                    actors[7 + idx].changeState(idx < 3 ? (byte) 2 : (byte) 6, GameUtil.oneIn(2), 2560 + (GameUtil.randomRange(3, 37) << 3), groundY + (GameUtil.randomRange(6, 20) << 3), (byte) 5, idx < 3 ? 141 : 185, 7 + idx);
                                    break;
                                }
                            }
                        }
                        break;
                    }
                    case 15: {
                        hero.pixelX = 1304;
                        hero.pixelY = 156;
                        hero.updateTileY();
                        for (int idx = 1; idx <= 4; idx++) {
                            actors[7 + idx].changeState(idx < 3 ? (byte) 1 : (byte) 2, GameUtil.oneIn(2), 1280 + (GameUtil.randomRange(3, 37) << 3), groundY + (GameUtil.randomRange(7, 19) << 3), (byte) 5, idx < 3 ? 124 : 141, 7 + idx);
                        }
                        break;
                    }
                }
                savedScreenX = Character.screenX;
                savedScreenY = Character.screenY;
                Character.setScreenOffset((levelScript[0] + (enteredLeft ? 0 : 1)) * 320, (levelScript[0] + (enteredLeft ? 1 : 2)) * 320);
                hero.updateCamera();
                // Both directions replay the short wipe, because introActive is not set here, and
                // both clear the bubbles.
                entering = true;
                introTick = 0;
                clearBubbles();
            }
        } else {
            if (enteredLeft ? leaveLeftRoom : leaveRightRoom) {
                GameUtil.clearKeys();
                resetHazards();
                inMap = true;
                switch (SceneManager.state) {
                    case 13: {
                        hero.pixelX = (short) (enteredLeft ? 240 : 816);
                        hero.pixelY = (short) 60;
                        hero.updateTileY();
                        break;
                    }
                    case 14: {
                        hero.pixelX = (short) (gameMode == 0 ? 2312 : 2136);
                        hero.pixelY = (short) (gameMode == 0 ? 84 : 60);
                        hero.updateTileY();
                        if (gameMode == 1) {
                            spawnStage14Guards();
                        }
                        break;
                    }
                    case 15: {
                        // Stage 15's return x depends on which of two map tiles hold code 6.
                        hero.pixelX = (short) (mapData[258] == 6 ? 480 : (mapData[266] == 6 ? 456 : 472));
                        hero.pixelY = (short) 60;
                        hero.updateTileY();
                        break;
                    }
                }
                // The saved area is restored, and the camera is updated before the wipe starts.
                Character.setScreenOffset(savedScreenX, savedScreenY);
                hero.updateCamera();
                entering = true;
                introTick = 0;
                clearBubbles();
            }
        }
    }

}
