// Writes every data file the game opens into src/main/resources (blank art, plainest data).
// Run from the repo root: java tools/MakeData.java
import java.io.*;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.zip.*;

public class MakeData {
    static final String DIR = "src/main/resources/";

    // Image containers and their entry counts.
    static final String IMAGES = "logo 2 load 8 menupub 33 oh 10 mainmenu 11 ms 7 help 11 misc 61 pic 127 magic 143"
            + " ma 22 oa 19 ob 22 oc 20 od 32 oe 22 of 18 os 34 ot 57 ou 7 ov 33"
            + " m01 19 m02 11 m03 14 m04 17 m05 29 m07 9 m08 26";
    // Images the code clips or tiles: file, entry, width, height. The rest are 1x1.
    static final String SIZES = "logo 0 177 77 mainmenu 9 59 234 mainmenu 10 20 80 misc 11 110 48 menupub 10 18 6 menupub 11 18 6";

    // Per stage/mode 12/0, 12/1, 13/0, 13/1, 14/0, 14/1, 15/0, 15/1:
    // waves (320-px screens), map columns, script bytes, container table shorts.
    static final int[][] STAGES = {
        {6, 240, 45, 61}, {6, 240, 101, 81}, {6, 240, 87, 77}, {8, 400, 163, 121},
        {10, 440, 301, 149}, {8, 360, 217, 141}, {4, 160, 177, 65}, {4, 200, 116, 89}};
    // Monster poses each stage's code uses (12, 13, 14, 15), cycled over the waves.
    static final String[] POSES = {"123", "345", "126", "123"};

    public static void main(String[] args) throws IOException {
        new File(DIR).mkdirs();

        String[] im = IMAGES.split(" ");
        String[] sz = SIZES.split(" ");
        for (int f = 0; f < im.length; f += 2) {
            byte[][] e = new byte[Integer.parseInt(im[f + 1])][];
            for (int i = 0; i < e.length; i++) {
                int w = 1, h = 1;
                for (int s = 0; s < sz.length; s += 4) {
                    if (sz[s].equals(im[f]) && Integer.parseInt(sz[s + 1]) == i) {
                        w = Integer.parseInt(sz[s + 2]);
                        h = Integer.parseInt(sz[s + 3]);
                    }
                }
                e[i] = png(w, h);
            }
            container(im[f], e);
        }

        // Sprite records: count, originX, originY, no cells. Stage records get a 224x224 box;
        // record 13 (stage 14 mode 0) is read with a two-byte count.
        byte[][] data = new byte[234][];
        for (int i = 0; i < data.length; i++) {
            int box = ",7,8,10,12,13,14,15,18,".contains("," + i + ",") ? 224 : 0;
            ByteBuffer b = ByteBuffer.allocate(i == 13 ? 6 : 5);
            b.put(new byte[i == 13 ? 2 : 1]).putShort((short) box).putShort((short) box);
            data[i] = b.array();
        }
        container("data", data);

        // 28 colour tables with no colours.
        byte[][] plt = new byte[28][];
        for (int i = 0; i < plt.length; i++) {
            plt[i] = new byte[1];
        }
        container("plt", plt);

        // Text tables: 0 about, 1 high scores, 2 help, 3 story, 4 credits. About and help topic 2
        // run past the 14 rows a list shows, so they scroll.
        String more = "|Placeholder text".repeat(19);
        String help = "";
        for (int i = 1; i <= 11; i++) {
            help += (i > 1 ? "|" : "") + "^Topic " + i + "|Placeholder text" + (i == 2 ? more : "");
        }
        container("raw", new byte[][] {
            text("About|Placeholder text" + more),
            text("No.1||No.2||No.3||No.4||No.5|"),
            text(help),
            text("Story|Placeholder text"),
            text("Credits|Placeholder text")});

        // mapblock: 0..7 container tables, 8..15 maps, 16..23 level scripts.
        byte[][] mb = new byte[24][];
        for (int k = 0; k < 8; k++) {
            int waves = STAGES[k][0], cols = STAGES[k][1], size = STAGES[k][2], mode = k & 1;

            // One container per screen: x, y, item kind 0, one item.
            ByteBuffer t = ByteBuffer.allocate(STAGES[k][3] * 2);
            t.putShort((short) waves);
            for (int s = 0; s < waves; s++) {
                t.putShort((short) (320 * s + 200)).putShort((short) 132).putShort((short) 0).putShort((short) 1);
            }
            mb[k] = t.array();

            // Map: columns (low byte), 21 rows, row 0 solid.
            byte[] map = new byte[2 + cols * 21];
            map[0] = (byte) cols;
            map[1] = 21;
            for (int c = 0; c < cols; c++) {
                map[2 + c] = 1;
            }
            mb[8 + k] = map;

            // Script: wave count, then per wave: type 0, step count, one step spawning one
            // monster, then empty steps that pad the script to its exact size. Stage 12 mode 0
            // starts with the tutorial steps (poses 102, 103) in bytes 3..10. Mode 1 ends with
            // the boss wave (type 6).
            ByteArrayOutputStream s = new ByteArrayOutputStream();
            s.write(waves);
            int normal = waves - mode;
            int pad = size - 1 - mode - 6 * normal - (k == 0 ? 8 : 0);
            for (int w = 0; w < normal; w++) {
                int extra = w == 0 ? 0 : pad / (normal - 1) + (w <= pad % (normal - 1) ? 1 : 0);
                s.write(0);
                s.write(1 + extra + (k == 0 && w == 0 ? 2 : 0));
                if (k == 0 && w == 0) {
                    s.writeBytes(new byte[] {1, 102, 1, 0, 1, 103, 1, 0});
                }
                s.writeBytes(new byte[] {1, (byte) (POSES[k >> 1].charAt(w % 3) - '0'), 1, 0});
                s.writeBytes(new byte[extra]);
            }
            if (mode == 1) {
                s.write(6);
            }
            mb[16 + k] = s.toByteArray();
            if (mb[16 + k].length != size) {
                throw new IllegalStateException("script " + k + " is " + mb[16 + k].length + " bytes");
            }
        }
        container("mapblock", mb);

        // Sounds: one silent beat of MIDI, a tenth of a second of silent 8-bit 8 kHz WAV.
        byte[] midi = {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
                       'M', 'T', 'r', 'k', 0, 0, 0, 4, 96, (byte) 0xFF, 0x2F, 0};
        ByteBuffer wav = ByteBuffer.allocate(844).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes()).putInt(836).put("WAVEfmt ".getBytes()).putInt(16)
           .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8)
           .put("data".getBytes()).putInt(800);
        while (wav.hasRemaining()) {
            wav.put((byte) 128);
        }
        for (int i = 0; i < 13; i++) {
            try (FileOutputStream o = new FileOutputStream(DIR + "a" + (i < 10 ? i : i + 90))) {
                o.write(i < 10 ? midi : wav.array());
            }
        }
    }

    // Key 0, entry count + 1, one offset per entry plus the end offset, then the entries.
    static void container(String name, byte[][] entries) throws IOException {
        try (DataOutputStream d = new DataOutputStream(new FileOutputStream(DIR + name))) {
            d.writeByte(0);
            d.writeShort(entries.length + 1);
            int offset = 0;
            for (byte[] e : entries) {
                d.writeInt(offset);
                offset += e.length;
            }
            d.writeInt(offset);
            for (byte[] e : entries) {
                d.write(e);
            }
        }
    }

    // TextFile: line count, one length byte per line, byte length, UTF-8 text. Lines split on '|'.
    static byte[] text(String s) throws IOException {
        String[] lines = s.split("\\|", -1);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeShort(lines.length);
        for (String l : lines) {
            d.writeByte(l.length());
        }
        byte[] u = String.join("", lines).getBytes(StandardCharsets.UTF_8);
        d.writeInt(u.length);
        d.write(u);
        return b.toByteArray();
    }

    // Transparent paletted PNG: colour type 3, one palette entry, alpha 0.
    static byte[] png(int w, int h) throws IOException {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.writeBytes(new byte[] {(byte) 137, 'P', 'N', 'G', 13, 10, 26, 10});
        chunk(o, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put((byte) 8).put((byte) 3).array());
        chunk(o, "PLTE", new byte[3]);
        chunk(o, "tRNS", new byte[1]);
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        try (DeflaterOutputStream d = new DeflaterOutputStream(z)) {
            d.write(new byte[(w + 1) * h]);
        }
        chunk(o, "IDAT", z.toByteArray());
        chunk(o, "IEND", new byte[0]);
        return o.toByteArray();
    }

    static void chunk(ByteArrayOutputStream o, String type, byte[] data) {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes());
        crc.update(data);
        o.writeBytes(ByteBuffer.allocate(8).putInt(data.length).put(type.getBytes()).array());
        o.writeBytes(data);
        o.writeBytes(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }
}
