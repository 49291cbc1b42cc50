/*
 * Holds integer constants computed once, when the class first loads, by calling GameUtil helpers.
 * They are packed colors built from three 0-255 components, sprite frame values passed through
 * clampValue, and anchor and frame values from rowsNeeded and ceilDivide. The fields keep no state
 * that changes, and other classes read them directly; for example, Stage2 and Stage3 take their
 * stage colors and paint anchors from here.
 */
package unnamed;

public class Colors {
   /**
    * Each color field holds whatever GameUtil.packRgb returns for three literal components, given
    * in the order the method's name states.
    */
   public static final int colorIceBlue = GameUtil.packRgb(177, 229, 255);
   public static final int colorDarkGreen = GameUtil.packRgb(15, 42, 31);
   public static final int colorSand = GameUtil.packRgb(202, 174, 125);
   public static final int colorMaroon = GameUtil.packRgb(64, 8, 8);
   public static final int colorTeal = GameUtil.packRgb(83, 157, 172);
   public static final int colorBlue = GameUtil.packRgb(13, 99, 172);
   public static final int colorRed = GameUtil.packRgb(209, 57, 35);
   public static final int colorBrown = GameUtil.packRgb(100, 54, 36);
   public static final int colorSkyBlue = GameUtil.packRgb(66, 166, 242);
   public static final int colorDarkBrown = GameUtil.packRgb(35, 8, 3);
   public static final int colorBlack = GameUtil.packRgb(19, 10, 1);
   public static final int colorDarkTan = GameUtil.packRgb(37, 20, 13);
   public static final int colorYellow = GameUtil.packRgb(255, 228, 0);
   public static final int colorGray = GameUtil.packRgb(159, 159, 159);
   /**
    * Each sprite frame constant passes a value and a 0-to-max range to GameUtil.clampValue. For A,
    * C and D the value (1712, 2344, 2352) is above the last argument (1680, 2320, 2320). For B and
    * E the value (1568, 1024) is below it.
    */
   public static final int spriteFrameA = GameUtil.clampValue(1712, 0, 1680);
   public static final int spriteFrameB = GameUtil.clampValue(1568, 0, 1680);
   public static final int spriteFrameC = GameUtil.clampValue(2344, 0, 2320);
   public static final int spriteFrameD = GameUtil.clampValue(2352, 0, 2320);
   public static final int spriteFrameE = GameUtil.clampValue(1024, 0, 1040);
   /**
    * All anchor constants, anchorC included, pass 240 as the second argument to
    * GameUtil.rowsNeeded and differ only in the first.
    */
   public static final int anchorT = GameUtil.rowsNeeded(242, 240);
   public static final int anchorU = GameUtil.rowsNeeded(484, 240);
   /**
    * Used by Stage2.render.
    */
   public static final int anchorV = GameUtil.rowsNeeded(704, 240);
   /**
    * Used by Stage3.render.
    */
   public static final int anchorW = GameUtil.rowsNeeded(90, 240);
   public static final int anchorX = GameUtil.rowsNeeded(480, 240);
   public static final int anchorY = GameUtil.rowsNeeded(136, 240);
   public static final int colorNearBlack = GameUtil.packRgb(6, 4, 2);
   public static final int colorCrimson = GameUtil.packRgb(143, 7, 0);
   public static final int colorDarkCrimson = GameUtil.packRgb(87, 29, 0);
   public static final int anchorC = GameUtil.rowsNeeded(16, 240);
   public static final int colorOrange = GameUtil.packRgb(182, 111, 16);
   /**
    * The frame constants call GameUtil.ceilDivide with 18 as the first argument, except frameL,
    * which uses 25.
    */
   public static final int frameE = GameUtil.ceilDivide(18, 224);
   public static final int frameF = GameUtil.ceilDivide(18, 62);
   public static final int frameG = GameUtil.ceilDivide(18, 238);
   public static final int frameH = GameUtil.ceilDivide(18, 48);
   public static final int colorPeach = GameUtil.packRgb(255, 204, 102);
   public static final int colorBronze = GameUtil.packRgb(107, 65, 1);
   public static final int frameK = GameUtil.ceilDivide(18, 240);
   public static final int frameL = GameUtil.ceilDivide(25, 240);
   /**
    * colorLightGold is built from the same three arguments as colorPeach.
    */
   public static final int colorLightGold = GameUtil.packRgb(255, 204, 102);
   public static final int colorYellowBright = GameUtil.packRgb(255, 255, 0);
   public static final int colorAmber = GameUtil.packRgb(220, 163, 49);
   public static final int colorCream = GameUtil.packRgb(246, 205, 121);
   public static final int colorNavyBlack = GameUtil.packRgb(0, 0, 1);
   /**
    * colorChestnut repeats colorBronze's arguments, colorLemon repeats colorYellowBright's and
    * colorGoldenYellow repeats colorYellow's.
    */
   public static final int colorChestnut = GameUtil.packRgb(107, 65, 1);
   public static final int colorLemon = GameUtil.packRgb(255, 255, 0);
   public static final int colorOrangeRed = GameUtil.packRgb(255, 113, 0);
   public static final int colorCrimsonRed = GameUtil.packRgb(206, 0, 0);
   public static final int colorGoldenYellow = GameUtil.packRgb(255, 228, 0);
   public static final int colorAmberOrange = GameUtil.packRgb(255, 180, 0);
   public static final int colorRedOrange = GameUtil.packRgb(255, 36, 0);
   public static final int colorWine = GameUtil.packRgb(170, 11, 7);
   public static final int colorPaleYellow = GameUtil.packRgb(221, 221, 109);
   public static final int colorGreen = GameUtil.packRgb(43, 160, 70);
   public static final int colorGold = GameUtil.packRgb(229, 187, 40);
   public static final int colorBurntOrange = GameUtil.packRgb(206, 82, 17);
   public static final int colorPurple = GameUtil.packRgb(69, 30, 177);
   public static final int colorCyan = GameUtil.packRgb(6, 152, 196);
   public static final int colorRust = GameUtil.packRgb(151, 80, 7);
}
