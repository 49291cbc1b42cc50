/*
 * Parses one sprite definition from a byte array into parallel per-entry arrays, moving a static
 * read cursor as it goes. load reads a count, may fill palette tables in GameUtil.frameIndex,
 * reads an origin and then the entries. Last, it loads any nested sprites the entries point to
 * into GameUtil.animations by calling load again on new instances. Those child loads reset the
 * shared cursor, so they come only after the parent's last read.
 */
package unnamed;

public final class SpriteData {
   public short count;
   public int originX;
   public int originY;
   public int[] spriteIds;
   public int[] transforms;
   public boolean[] nested;
   public byte[] fileIds;
   public short[] xOffsets;
   public short[] yOffsets;
   public boolean hasExtraByte;
   public byte[] extraBytes;
   public boolean hasSecondExtra;
   public byte[] secondExtra;
   /**
    * Cursor into the sprite data. readByte, readShort, readInt and readUnsigned without fromTable
    * move it by the bytes they consume.
    */
   private static int readPos;
   /**
    * Separate cursor into the palette file, used by loadIntTable.
    */
   private static int tablePos;

   /**
    * The layout is big-endian. It holds a count (one unsigned byte, or a signed short with
    * wideCount), originX and originY as two bytes each, then the entries. The tables are loaded
    * when preloadTables is set or either index is non-negative.
    */
   public void load(byte[] data, int offset, int flags, int tableA, int tableB, boolean preloadTables, boolean wideCount) {
      readPos = offset;
      if (wideCount) {
         this.count = readShort(data, readPos);
      } else {
         this.count = (short)readUnsigned(data, readPos, false);
      }

      if (preloadTables || tableA >= 0 || tableB >= 0) {
         loadIntTable(tableA);
         loadIntTable(tableB);
      }

      this.originX = readInt(data, readPos);
      this.originY = readInt(data, readPos);
      this.spriteIds = new int[this.count];
      this.transforms = new int[this.count];
      this.nested = new boolean[this.count];
      this.fileIds = new byte[this.count];
      this.xOffsets = new short[this.count];
      this.yOffsets = new short[this.count];
      if (this.hasExtraByte = (flags & 1) > 0) {
         this.extraBytes = new byte[this.count];
      }

      if (this.hasSecondExtra = (flags & 2) > 0) {
         this.secondExtra = new byte[this.count];
      }

      int consumed = 0;

      // Each entry takes 7 bytes, plus one for each of flag bits 0 and 1. With flags 3, for
      // example, each entry takes 9 bytes.
      for (int entry = 0; entry < this.count; ++entry) {
         // Packed entry: sprite id in bits 0-11, transform in bits 12-14, nested flag in bit 15.
         int packed = readInt(data, readPos);
         this.spriteIds[entry] = packed & 4095;
         this.transforms[entry] = packed >> 12 & 7;
         this.nested[entry] = (packed & '耀') == 32768;
         this.fileIds[entry] = readByte(data, readPos);
         if (this.hasExtraByte) {
            this.extraBytes[entry] = readByte(data, readPos);
         }

         if (this.hasSecondExtra) {
            this.secondExtra[entry] = readByte(data, readPos);
         }

         this.xOffsets[entry] = readShort(data, readPos);
         this.yOffsets[entry] = readShort(data, readPos);
      }

      // Nested entries load the sprite they reference into GameUtil.animations, at most once per
      // id.
      for (int entry = 0; entry < this.count; ++entry) {
         if (this.nested[entry] && GameUtil.animations[this.spriteIds[entry]] == null) {
            GameUtil.animations[this.spriteIds[entry]] = new SpriteData();
            // The slot is filled before its load runs, so a sprite that names itself does not
            // recurse again. Children use their id as the dataPack resource id and load with no
            // extras, no tables and a one-byte count.
            int resourceId = 0 + this.spriteIds[entry];
            int childFlags = 0;
            int childTableA = -1;
            int childTableB = -1;
            boolean childPreload = false;
            switch (resourceId) {
               default:
                  GameUtil.animations[this.spriteIds[entry]].load(GameUtil.dataPack.getData(), GameUtil.dataPack.getOffset(resourceId), childFlags, childTableA, childTableB, childPreload, false);
                  break;
            }
         }
      }

   }

   /**
    * Loads a palette table once: a one-byte length, then that many three-byte values cached in
    * GameUtil.frameIndex. Later calls for the same table return at once.
    */
   public static final void loadIntTable(int table) {
      if (GameUtil.frameIndex[table] != null) {
         return;
      } else {
         byte[] data = GameUtil.paletteFile.getData();
         tablePos = GameUtil.paletteFile.getOffset(table);
         GameUtil.frameIndex[table] = new int[readUnsigned(data, tablePos, true)];

         for (int i = 0; i < GameUtil.frameIndex[table].length; ++i) {
            GameUtil.frameIndex[table][i] = readInt24(data, tablePos);
         }

      }
   }

   /**
    * Moves tablePos, not readPos, by 3. Bytes 01 02 03, for example, give 66051.
    */
   public static final int readInt24(byte[] data, int pos) {
      tablePos += 3;
      return (data[pos + 0] & 255) << 16 | (data[pos + 1] & 255) << 8 | (data[pos + 2] & 255) << 0;
   }

   public static final byte readByte(byte[] data, int pos) {
      ++readPos;
      return data[pos];
   }

   /**
    * fromTable picks which cursor advances. The result is always in 0-255.
    */
   public static final int readUnsigned(byte[] data, int pos, boolean fromTable) {
      if (fromTable) {
         ++tablePos;
      } else {
         ++readPos;
      }

      return data[pos] & 255;
   }

   /**
    * Reads a signed value with the high byte first: bytes FF FE give -2.
    */
   public static final short readShort(byte[] data, int pos) {
      readPos += 2;
      return (short)(data[pos] << 8 | data[pos + 1] & 255);
   }

   /**
    * & ~0 keeps every bit, so this returns the sign-extended two-byte value and moves readPos by
    * 2.
    */
   public static final int readInt(byte[] data, int pos) {
      return readShort(data, pos) & ~0;
   }

   /**
    * Leaves count, originX and originY as they were.
    */
   public void clear() {
      this.spriteIds = null;
      this.transforms = null;
      this.nested = null;
      this.fileIds = null;
      this.xOffsets = null;
      this.yOffsets = null;
      this.extraBytes = null;
      this.secondExtra = null;
   }
}
