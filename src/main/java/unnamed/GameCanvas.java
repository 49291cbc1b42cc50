/*
 * Full-screen canvas that drives the game: run repaints on a 70 ms schedule until stop() is
 * called, and each paint draws the pause screen, steps the logo loading sequence, or hands the
 * frame to SceneManager. Key callbacks store codes in static fields that paint clears after each
 * frame, so scene code reads them as per-frame input. The static drawing helpers use graphics,
 * which is only set while paint runs. One current SoundPlayer is tracked by the start and cancel
 * calls and restarted on resume, and a 52-byte save array lives in record 1 of a RecordStore, read
 * and written through packed offsets.
 */
package unnamed;

import com.nokia.mid.ui.FullCanvas;

import game.Gamelet;

import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

/**
 * Main canvas and game loop. Runs static key polling + SceneManager.render().
 */
public class GameCanvas extends FullCanvas implements Runnable {

    public static final Font    font            = Font.getFont(0, 0, Font.SIZE_SMALL);
    /**
     * Holds the key pressed since the previous frame while a scene is rendering.
     */
    public static int        prevKey;
    public static int        pendingKey;
    public static int        releasedKey;
    public static int        frameCount;
    public static int        tick            = 0;
    private static int       currentKey;
    private SceneManager        scene;

    /**
     * Marker for no key in every key field.
     */
    private static int       KEY_NONE        = 0xfffffff;
    private static boolean      stopped;
    private static boolean      paused;
    /**
     * Non-negative values step the logo sequence; any negative value means the scene runs.
     */
    private int                 loadState       = 0;

    public static Graphics      graphics;
    private static Sprite       sprite;
    private static Image        blankImage;
    private Image               logoImage;
    private Image               logoFlash;

    private static Image        cachedImage     = null;
    private static int[]        buffer          = null;
    private static int          spare           = 0;

    private static int          alpha           = 0xff;
    private static SoundPlayer  pendingTask;                    // SoundPlayer hiện đang chơi/load
    private static boolean      taskActive;                     // true sau khi playLooped() thành công
    /**
     * Zero turns every sound start call into a no-op.
     */
    public static int           soundVolume     = 0x50;
    private static Random       random;
    public static boolean           flagI           = false;
    public static boolean           flagJ           = false;
    /**
     * Null until loadRecord succeeds.
     */
    private static byte[]       saveData;

    public GameCanvas() {
        scene = new SceneManager(this);
        prevKey     = KEY_NONE;
        pendingKey  = KEY_NONE;
        releasedKey = KEY_NONE;
        currentKey  = KEY_NONE;
        frameCount  = 0;
        stopped     = false;
        random      = new Random(System.currentTimeMillis());
    }

    public static void stop() { stopped = true; }

    // ── Game Loop ─────────────────────────────────────────────────────────────

    public synchronized void run() {
        try {
            while (!stopped) {
                // repaint only queues a paint, and the loop then yields until 70 ms after the pass
                // began.
                long deadline = System.currentTimeMillis() + 0x46L;  // 70 ms per frame (~14 FPS)
                repaint();
                while (deadline > System.currentTimeMillis()) {
                    Thread.yield();
                }
            }
        } catch (Exception ignored) {
        }
        // Reached on stop() or on any exception, so the midlet is destroyed either way.
        Gamelet.midlet.notifyDestroyed();
    }

    public void showNotify() { }

    protected void resume() {
        // Only a looped sound started by startLoop is restarted. This must run before paused is
        // cleared.
        if (paused) runPendingTask();
        paused = false;
        // The scene is told after paused is cleared.
        if (scene != null) scene.onEnter();
    }

    /**
     * The next paint shows the pause screen instead of the scene.
     */
    public void hideNotify() { paused = true; }

    // ── Input ─────────────────────────────────────────────────────────────────

    protected void keyPressed(int keyCode) {
        currentKey  = keyCode;
        pendingKey  = keyCode;
        // Resetting frameCount lets the scene count frames since the last press.
        frameCount  = 0;
        scene.onKeyPressed(keyCode);
    }

    protected void keyReleased(int keyCode) {
        releasedKey = keyCode;
        scene.onKeyReleased(keyCode);
        // Cleared only after onKeyReleased, so the handler still sees the keys.
        prevKey     = KEY_NONE;
        pendingKey  = KEY_NONE;
    }

    // ── Rendering ─────────────────────────────────────────────────────────────

    public void paint(Graphics g) {
        graphics = g;
        // The Sprite used by the transformed draws is built once, holding a 10 by 10 blank image
        // between uses.
        if (sprite == null) {
            blankImage  = Image.createImage(10, 10);
            sprite      = new Sprite(blankImage);
        }
        graphics.setClip(0, 0, 0xf0, 0x140);
        graphics.setFont(font);

        if (paused) {
            // Khi pause: chờ phím "-6" để resume.
            SceneManager.drawPaused();
            // Key -6 resumes; every key field is then cleared, so presses made while paused are
            // dropped.
            if (currentKey == -6) resume();
            currentKey  = KEY_NONE;
            releasedKey = KEY_NONE;
            pendingKey  = KEY_NONE;
            return;
        }

        if (loadState < 0) {
            // Pending state changes are applied before rendering so requests from the last frame
            // take effect now.
            scene.applyPendingState();
            prevKey     = currentKey;
            currentKey  = KEY_NONE;
            scene.render(graphics);
            ++frameCount;
            // pendingKey survives across frames until a release has been seen.
            if (releasedKey != KEY_NONE) {
                releasedKey = KEY_NONE;
                pendingKey  = KEY_NONE;
            }
        } else {
            try {
                drawLoadingScreen();
            } catch (Exception ex) {
                Log.log("Loading Err @ " + loadState);
                Log.logException(ex);
            }
            currentKey = KEY_NONE;
        }
        // Nulled so drawing helpers have no context outside paint.
        graphics = null;
    }

    private void drawLoadingScreen() {
        // Both logo images are read once, in order, from the same resource stream.
        if (logoImage == null) {
            BinResourceFile t1 = new BinResourceFile("logo", 0, 0);
            logoImage   = t1.readNextImage();
            logoFlash   = t1.readNextImage();
            t1.closeStream();
            t1          = null;
        }

        GameCanvas.fillScreen(0xffffff);
        // Two slices of logoImage: 116 by 77 from source x 0 at (62, 59), and 61 by 77 from source
        // x 116 at (27, 195).
        GameCanvas.drawImageClipped(logoImage,  0x3e,  0x3b, 0x00, 0x00, 0x74, 0x4d);
        GameCanvas.drawImageClipped(logoImage,  0x1b, 0xc3, 0x74, 0x00, 0x3d, 0x4d);

        // Order of states: 0, then 10 (sets timer 5), then 1 (slide), 20 (flash at rest), 2
        // (counts phase to 10), then -100, after which paint runs the scene.
        switch (loadState) {
            case 0x00:
                loadState = 0x0a;
                break;
            case 0x01:
                // logoFlash trượt dần sang trái về x = 117
                graphics.drawImage(logoFlash, 0x75 + SceneManager.timer * 0x19, 0xce, 0x14);
                // Starting at timer 5 the flash is drawn at 242 and reaches 117 at timer 0, after
                // which the state moves to 20.
                SceneManager.timer--;
                if (SceneManager.timer < 0) {
                    loadState = 0x14;
                }
                break;
            case 0x02:
                graphics.drawImage(logoFlash, 0x75, 0xce, 0x14);
                SceneManager.phase++;
                if (SceneManager.phase == 0x0a) {
                    // Images are dropped before scene state 0 is requested, and the negative
                    // loadState ends this sequence.
                    logoImage   = null;
                    logoFlash   = null;
                    System.gc();
                    scene.requestState(0x00);
                    loadState   = -0x64;
                }
                break;
            case 0x0a:
                SceneManager.timer  = 0x05;
                loadState           = 0x01;
                break;
            case 0x14:
                graphics.drawImage(logoFlash, 0x75, 0xce, 0x14);
                loadState = 0x02;
                break;
        }
    }

    // ── Graphics helpers (static) ─────────────────────────────────────────────

    public static void fillScreen(int color) {
        graphics.setColor(color);
        graphics.fillRect(0, 0, 0xf0, 0x140);
    }

    /**
     * Shows the w by h window at (cx, cy) of img at screen (x, y) by clipping and shifting the
     * whole image.
     */
    public static void drawImageClipped(Image img, int x, int y, int cx, int cy, int w, int h) {
        graphics.setClip(x, y, w, h);
        graphics.drawImage(img, x - cx, y - cy, 0x14);
        graphics.setClip(0, 0, 0xf0, 0x140);
    }

    public static void drawImageTransformed(Image img, int x, int y, int transform) {
        sprite.setImage(img, img.getWidth(), img.getHeight());
        sprite.setTransform(transform);
        sprite.setPosition(x, y);
        sprite.paint(graphics);
        // The shared sprite goes back to the blank image and transform 0 for the next call.
        sprite.setImage(blankImage, 0xa, 0xa);
        sprite.setTransform(0);
    }

    public static void drawImageMirrored(Image img, int x, int y, int anchor) {
        int w   = img.getWidth();
        int h   = img.getHeight();
        int dx  = x;
        int dy  = y;
        sprite.setImage(img, w, h);
        // Sprite ignores Graphics anchors, so HCENTER (0x01) and RIGHT (0x08) shift x, and VCENTER
        // (0x02) and BOTTOM (0x20) shift y; LEFT and TOP need none. Example: width 40, HCENTER, x
        // 100 gives dx 80.
        switch (anchor & 0xd) {
            case 0x01: dx -= w >> 1; break;
            case 0x08: dx -= w;      break;
        }
        switch (anchor & 0x32) {
            case 0x02: dy -= h >> 1;  break;
            case 0x20: dy -= h;       break;
        }
        // Transform 2 is Sprite.TRANS_MIRROR.
        sprite.setTransform(2);
        sprite.setPosition(dx, dy);
        sprite.paint(graphics);
        sprite.setImage(blankImage, 0xa, 0xa);
        sprite.setTransform(0);
    }

    public static void drawImageMirroredRot180(Image img, int x, int y, int anchor) {
        int w   = img.getWidth();
        int h   = img.getHeight();
        int dx  = x;
        int dy  = y;
        sprite.setImage(img, w, h);
        switch (anchor & 0xd) {
            case 0x01: dx -= w >> 1; break;
            case 0x08: dx -= w;      break;
        }
        switch (anchor & 0x32) {
            case 0x02: dy -= h >> 1;  break;
            case 0x20: dy -= h;       break;
        }
        // Transform 1 is Sprite.TRANS_MIRROR_ROT180, a vertical flip.
        sprite.setTransform(1);
        sprite.setPosition(dx, dy);
        sprite.paint(graphics);
        sprite.setImage(blankImage, 0xa, 0xa);
        sprite.setTransform(0);
    }

    // ── Sound task management ─────────────────────────────────────────────────

    public static void startLoop(SoundPlayer task) {
        if (soundVolume == 0) return;
        // The previous sound is released even when task is null.
        cancelTask();
        try {
            if (task == null) return;
            if (task.load()) {
                if (task.playLooped()) {
                    // Stored only when both load and playLooped succeed; an exception leaves no
                    // current task.
                    pendingTask = task;
                    taskActive  = true;
                }
            }
        } catch (Exception ignored) { }
    }

    private static void runPendingTask() {
        if (soundVolume == 0) return;
        if (pendingTask == null) return;
        // startLoop releases this same player through cancelTask and then loads it again.
        if (taskActive) startLoop(pendingTask);
    }

    public static void startOnce(SoundPlayer task) {
        if (soundVolume == 0) return;
        cancelTask();
        try {
            if (task == null) return;
            if (task.load()) {
                if (task.playOnce()) {
                    // taskActive stays false from cancelTask, so runPendingTask never replays a
                    // one-shot sound.
                    pendingTask = task;
                }
            }
        } catch (Exception ignored) { }
    }

    public static void cancelTask() {
        if (pendingTask != null) {
            // Release errors are ignored, and both fields are reset regardless.
            try { pendingTask.release(); } catch (Exception ignored) { }
            pendingTask = null;
        }
        taskActive = false;
    }

    // ── RMS persistence ───────────────────────────────────────────────────────

    public static void saveRecord() {
        Log.log("RMS ---- SaveFile ");
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("mk2008_12_12_v1", true);
            if (rs == null) return;
            // Overwrites record 1, so loadRecord must have created the record and the array first.
            rs.setRecord(1, saveData, 0, saveData.length);
            if (rs != null) rs.closeRecordStore();
        } catch (Exception ex) {
            Log.logException(ex);
        }
        rs = null;
        Log.log("RMS ---- SaveFile END");
    }

    public static void loadRecord() {
        Log.log("RMS ---- LoadData");
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("mk2008_12_12_v1", true);
            if (rs == null) return;
            // On a store with no records, 52 zero bytes are added as record 1; afterward record 1
            // is read back.
            if (rs.getNumRecords() == 0) {
                Log.log("RMS ---- LoadData: FirstRun");
                saveData = null;
                saveData = new byte[0x34];
                rs.addRecord(saveData, 0, 0x34);
            } else {
                saveData = null;
                saveData = rs.getRecord(1);
            }
            if (rs != null) rs.closeRecordStore();
        } catch (Exception ex) {
            Log.logException(ex);
        }
        rs = null;
        Log.log("RMS ---- LoadData END");
    }

    // offset: byte index in the upper bits, byte count in the low 4 bits
    public static byte readSaveByte(int offset) {
        // The byte count in the low bits is ignored; indexes from 52 on read as 0. Example: offset
        // 0x53 reads index 5.
        int index = offset >> 4;
        return (index < 0x34) ? saveData[index] : 0;
    }

    public static int readSavePacked(int offset, int flag) {
        int result      = 0;
        int byteCount   = offset & 0x0f;
        // flag picks the flag-th entry of byteCount bytes, read little-endian. Example: offset
        // 0x22, flag 3: two bytes from index 8, giving data[8] | data[9] << 8.
        int startIndex  = (offset >> 4) + flag * byteCount;
        if (startIndex >= 0x34) return 0;

        int idx = startIndex;
        for (int i = 0; idx < 0x34 && i < byteCount; i++, idx++) {
            // Masking with 0xff stops the signed byte from filling the upper bits.
            result |= (0xff & saveData[idx]) << (i << 3);
        }
        return result;
    }

    public static void writeSaveByte(byte value, int offset) {
        int index = offset >> 4;
        if (index < 0x34) saveData[index] = value;
    }

    /**
     * Inverse of readSavePacked: the low byte is written first and value is cut to byteCount
     * bytes; changes stay in memory until saveRecord.
     */
    public static void writeSavePacked(int value, int offset, int flag) {
        int byteCount   = offset & 0x0f;
        int startIndex  = (offset >> 4) + flag * byteCount;
        if (startIndex >= 0x34) return;
        int idx = startIndex;
        for (int i = 0; idx < 0x34 && i < byteCount; i++, idx++) {
            saveData[idx] = (byte)(0xff & value);
            value >>= 8;
        }
    }
}
