/*
 * Drives the top-level scene state machine and the startup loading screen. Callers post a target
 * state with requestState or setPendingState. applyPendingState later swaps it in, unloads the
 * previous Battle screen and builds the next one. render either draws the loading animation (state
 * 0) or ticks and renders the current screen. During loading, updateLoad starts LoaderTask threads
 * at fixed progress points and waits on the shared idle flag before moving on. Once progress
 * passes its end, it requests state 1.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public class SceneManager
{
    /**
     * Current scene. It is -1 from construction until the first pending state is applied.
     */
    public static int state;

    /**
     * Pending target state. A negative value means no transition is waiting.
     */
    static int nextState = -1;

    static int prevState = -1;

    public static int timer;

    public static int phase;

    public GameCanvas canvas;

    /**
     * Selects the routine for the next runLoadStep. reset sets it to -1, which matches no case.
     */
    private static int loadStep = 0;

    /**
     * False from startLoading until the LoaderTask calls reset. updateLoad stalls its progress on
     * this flag.
     */
    private static boolean idle = true;

    private static LoaderTask loaderTask;

    public static int progress = 0;

    /**
     * Loading progress, counted in steps of tickStep. It starts at -1 on entering state 0, and the
     * bar shows it as a percentage capped at 100.
     */
    private int tick = 0;

    private int tickStep = 10;

    private Battle screen;

    /**
     * When false, the next applyPendingState only swaps the state numbers and skips all setup and
     * teardown.
     */
    private static boolean transitionReady = true;

    private static BinResourceFile loadAnim = null;

    // Packed offsets: low 16 bits x, high 16 bits y.
    private int[] offsetsA = {5898289, 2293861, 1835040, 4259920};

    /**
     * Uses the same packing as offsetsA. Bits 8-11 of the frame mask choose between the two tables
     * for each piece.
     */
    private int[] offsetsB = {5374004, 2424927, 2293796, 4259913};

    /**
     * Per-frame bit fields read by drawLoading. Bits 0-3 pick which of the four pieces draw. Bits
     * 4-7 give each piece's image index. Bits 12-19 hold two bits per piece that select a nibble
     * of paletteSeed.
     */
    private int[] frameMasks = {360449, 360451, 372755, 340019, 340023, 340031, 602367, 1048575};

    /**
     * Packed the same way as offsetsA and indexed by the images drawn after the masked frames.
     */
    private int[] spriteOffsets = {3801145, 3932220, 5111869, 2752585, 2490440};

    /**
     * Holds four 4-bit palette values. drawLoading shifts it by 0, 4, 8 or 12 to pick one.
     */
    private int paletteSeed = 12816;


    public SceneManager(GameCanvas canvas) {
        this.canvas = canvas;
        state = -1;
    }

    /**
     * loadStep and loaderTask are single static slots, so updateLoad waits for idle between the
     * two loads it starts. progress is cleared only after the thread has started.
     */
    public synchronized void startLoading(int step) {
        loadStep = step;
        idle = false;
        loaderTask = new LoaderTask(this);
        new Thread(loaderTask).start();
        progress = 0;
    }

    /**
     * Called from the loader thread when its step ends, whether or not the step threw. This marks
     * loading idle again.
     */
    public static synchronized void reset() {
        idle = true;
        loadStep = -1;
        loaderTask = null;
    }

    /**
     * Errors in either stage are logged and swallowed, so a failed load still ends in reset and
     * lets updateLoad move on.
     */
    public final synchronized void runLoadStep() {
        switch (loadStep) {
            case 0:
                try {
                    loadStage0();
                    break;
                } catch (Exception ex) {
                    Log.log("loading 0 err!");
                    break;
                }

            case 1:
                try {
                    loadStage1();
                    break;
                } catch (Exception ex) {
                    Log.log("loading 1 err!");
                }
        }
    }

    /**
     * On frames where timer is even, the switch reads tick / tickStep. Value 3 starts stage 0 and
     * 6 starts stage 1. Values 4 and 7 return early while a load runs, which also skips the
     * increment, so progress holds. From -1, tick runs 9, 19, 29, 39 (start stage 0), 49 (wait),
     * 59, 69 (start stage 1), 79 (wait) and so on up to 159. At 159 the >= 150 check requests
     * state 1.
     */
    private void updateLoad() {
        if (timer % 2 == 0) {
            try {
                switch (tick / tickStep) {
                    case 3:
                        startLoading(0);
                        break;
                    case 4:
                    case 7:
                        if (!idle) {
                            return;
                        }
                        break;
                    case 6:
                        startLoading(1);
                        break;
                }
            } catch (Exception ex) {
                Log.logPair("loading err:", ex.getMessage());
            }
        }

        if (tick >= 100 + tickStep * 5) {
            requestState(1);
        }

        if (timer % 2 == 0) tick += tickStep;
    }

    private void loadStage0() throws IOException {
        Log.log("loading0 start");
        GameUtil.loadResources();
        Log.log("loading0 end");
    }

    private void loadStage1() {
        Log.log("loading1 start");
        // The MenuScene built here stays in screen. That is why entering state 10 only builds a
        // new one when screen is null.
        screen = (new MenuScene(true));
        Log.log("loading1 end");
    }

    public void onEnter() {
    }

    public void applyPendingState() {
        if (nextState < 0) {
            return;
        }

        prevState = state;
        state = nextState;
        nextState = -1;

        if (!transitionReady) {
            transitionReady = true;
        } else {
            timer = 0;
            phase = 0;
            // Leaving any state other than 10 cancels the canvas task.
            switch (prevState) {
                case 10:
                    break;
                default:
                    GameCanvas.cancelTask();
                    break;
            }

            // The loading images are freed only when leaving state 0.
            releaseLoadAnim();

            switch (state) {
                case 0:
                    try {
                        loadAnim = new BinResourceFile("load", 8, 5);
                        loadAnim.closeStream();
                    } catch (Exception ex) {
                    }

                    // drawLoading shows black frames while timer is negative, so -2 gives two of
                    // them before the animation. tick -1 restarts the progress count.
                    timer = -2;
                    tick = -1;
                    break;
                case 2:
                    GameUtil.playMusic(0);
                    break;
            }

            // Leaving state 10 or 12-15 unloads the old scene through step and drops it before the
            // next switch. The null checks there therefore keep only a screen created elsewhere,
            // such as the one from loadStage1.
            switch (prevState) {
                case 10:
                case 12:
                case 13:
                case 14:
                case 15:
                    screen.step();
                    screen = null;
                    System.gc();
                    break;
                default:
                    break;
            }

            switch (state) {
                case 2:
                    GameUtil.hintTimer = 0;
                    break;
                case 10:
                    if (screen == null) {
                        GameUtil.initSettings(false);
                        screen = new MenuScene(false);
                    }
                    break;
                case 12:
                    if (screen == null) {
                        screen = new Stage1();
                    }
                    break;
                case 13:
                    screen = new Stage2();
                    break;
                case 14:
                    screen = new Stage3();
                    break;
                case 15:
                    screen = new Stage4();
                    break;
                default:
                    break;
            }

        }
    }

    private void releaseLoadAnim() {
        switch (prevState) {
            case 0:
                loadAnim.clearCache();
                loadAnim = null;
                System.gc();
                break;
            default:
                break;
        }

    }

    public static void requestState(int newState) {
        setPendingState(newState, true);
    }

    public static void setPendingState(int newState, boolean ready) {
        transitionReady = ready;
        nextState = newState;
    }

    /**
     * Anchor 20 is Graphics.TOP | LEFT, so the text's top-left corner sits at (1, 301).
     */
    public static void drawMessage(String text, int color) {
        GameCanvas.graphics.setColor(color);
        GameCanvas.graphics.drawString(text, 1, 301, 20);
    }

    public void onKeyPressed(int keyCode) {
    }

    public void onKeyReleased(int keyCode) {
    }

    /**
     * Every state other than 0 expects screen to be set, and each frame ticks it before drawing.
     */
    public void render(Graphics graphics) {
        switch (state) {
            case 0:
                drawLoading(graphics);
                break;
            default:
                screen.tick();
                screen.render(graphics);
        }

    }

    /**
     * Has three stages keyed on timer and phase. A negative timer draws black. Phase 0 plays a
     * 37-frame intro for timer 0 to 36. Phase 1 draws the progress bar and advances loading
     * through updateLoad.
     */
    private void drawLoading(Graphics graphics) {
        byte originX = 58;
        int originY = 82;
        int frameDelay = 3;

        if (timer < 0) {
            GameCanvas.fillScreen(0);
            timer += 1;
        } else if (phase == 0) {
            GameCanvas.fillScreen(0);
            // Timer values 0 to 21 index frameMasks by timer / 3. Each of the 8 masks shows for 3
            // frames, except the last, which shows only at timer 21.
            if (timer < 8 * frameDelay - (frameDelay - 1)) {
                for (int bit = 0; bit < 4; ++bit) {
                    if ((frameMasks[timer / frameDelay] >> bit & 1) != 0) {
                        // frameIndex is rebuilt as 4x2 from loadingColors whenever it is missing or
                        // has a different length.
                        if (GameUtil.frameIndex == null || GameUtil.frameIndex.length != 4) {
                            GameUtil.frameIndex = new int[4][2];
                            int index = 0;

                            for (int row = 0; row < GameUtil.frameIndex.length; ++row) {
                                for (int col = 0; col < GameUtil.frameIndex[row].length; ++col) {
                                    GameUtil.frameIndex[row][col] = GameUtil.loadingColors[index++];
                                }
                            }
                        }

                        // Because of shift precedence, the image index is (mask >> (4 + bit)) & 1.
                        // The palette is (paletteSeed >> ((mask >> (12 + 2 * bit)) & 3) * 4) & 15.
                        // So a selector of 2 takes paletteSeed bits 8-11.
                        loadAnim.getCachedImage(frameMasks[timer / frameDelay] >> 4 + bit & 1, (byte) 0, (byte) (paletteSeed >> (frameMasks[timer / frameDelay] >> 12 + (bit << 1) & 3) * 4 & 15));
                        int packed = (frameMasks[timer / frameDelay] >> 8 + bit & 1) == 0 ? offsetsA[bit] : offsetsB[bit];
                        // Anchor 3 is Graphics.HCENTER | VCENTER, so each unpacked offset is the
                        // centre of the piece relative to originX and originY.
                        graphics.drawImage(loadAnim.image, originX + (packed & '\uffff'), originY + (packed >> 16) & '\uffff', 3);
                    }
                }
            } else {
                loadAnim.getImage(2);
                graphics.drawImage(loadAnim.image, originX + (spriteOffsets[0] & '\uffff'), originY + (spriteOffsets[0] >> 16 & '\uffff'), 3);
                // At timer 22 the screen is filled over the image just drawn. From timer 23 to 36
                // the other images are drawn on top of it instead.
                if (timer <= 8 * frameDelay - 2) {
                    GameCanvas.fillScreen(16777215);
                }

                if (timer > 8 * frameDelay - 2) {
                    // frameId alternates between 5 and 6 every 3 frames and selects spriteOffsets
                    // 3 or 4. For example, timer 24 gives 24 / 3 = 8, which is even, so image 5 is
                    // drawn.
                    byte frameId = (byte) (timer / frameDelay % 2 == 0 ? 5 : 6);
                    loadAnim.getImage(frameId + 0);
                    graphics.drawImage(loadAnim.image, originX + (spriteOffsets[frameId - 2] & '\uffff'), originY + (spriteOffsets[frameId - 2] >> 16 & '\uffff'), 3);
                    loadAnim.getImage(3);
                    graphics.drawImage(loadAnim.image, originX + (spriteOffsets[1] & '\uffff'), originY + (spriteOffsets[1] >> 16 & '\uffff'), 3);
                    loadAnim.getImage(4);
                    graphics.drawImage(loadAnim.image, originX + (spriteOffsets[2] & '\uffff'), originY + (spriteOffsets[2] >> 16 & '\uffff'), 3);
                }
            }

            timer += 1;
            // After timer 36 the intro ends, timer returns to 0 and phase 1 begins.
            if (timer > 12 * frameDelay) {
                timer = 0;
                phase = 1;
            }

        } else {
            byte barWidth = 100;
            int barY = originY + 134;
            GameCanvas.graphics.setColor(598825);
            // Precedence makes the x value (240 - 100) >> 1 = 70, which centres the 100-px bar on
            // a 240-px width.
            GameCanvas.graphics.fillRect(240 - barWidth >> 1, barY, barWidth, 4);
            GameCanvas.graphics.setColor(281460);
            GameCanvas.graphics.drawRect((240 - barWidth >> 1) - 1, barY - 1, barWidth + 2, 6);
            GameCanvas.graphics.setColor(3066306);
            // tick is clamped to 1..100, so tick -1 still fills 1 px and tick 159 fills the whole
            // bar. At tick 49 the fill is 100 * 49 / 100 = 49 px.
            byte percent = (byte) (tick > 0 ? (tick > 100 ? 100 : tick) : 1);
            GameCanvas.graphics.fillRect(240 - barWidth >> 1, barY, barWidth * percent / 100, 5);
            GameCanvas.graphics.setColor(1278093);
            GameCanvas.graphics.fillRect(240 - barWidth >> 1, barY + 3, barWidth * percent / 100, 2);
            updateLoad();
        }
    }

    /**
     * Clears the full 240x320 area to black. It then draws one line horizontally centred at y 151
     * (anchor HCENTER | TOP) and drawMessage's line at the lower left.
     */
    public static void drawPaused() {
        GameCanvas.graphics.setColor(0);
        GameCanvas.graphics.fillRect(0, 0, 240, 320);
        GameCanvas.graphics.setColor(16777215);
        Graphics g = GameCanvas.graphics;
        Graphics hcenterRef = GameCanvas.graphics;
        Graphics topRef = GameCanvas.graphics;
        g.drawString("Game b\u1ecb \u0111\u00ecnh ch\u1ec9 trong ...", 120, 151, 1 | 16);
        drawMessage("\u0110\u1ec3 ti\u1ebfp t\u1ee5c tr\u00f2 ch\u01a1i", 1048575);
    }
}
