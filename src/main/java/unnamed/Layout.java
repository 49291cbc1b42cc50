/*
 * Works out fixed layout positions once, in the static initializer. screenWidth comes from
 * GameUtil.clampValue and the menu and cell values come from GameUtil.centerOffset. Every other
 * field is derived from these or from fields assigned earlier in the block, so the assignment
 * order matters.
 */
package unnamed;

public final class Layout {
   public static final int screenWidth;
   public static final int halfWidth;
   public static final int marginLeft;
   public static final int marginRight;
   public static final int menuTopY;
   public static final int subMenuTopY;
   public static final int cursorIntroY;
   public static final int panelX;
   public static final int dialogTopY;
   public static final int dialogBottomY;
   public static final int boxGap;
   public static final int innerLeftX;
   public static final int innerRightX;
   public static final int innerGap;
   public static final int sixthWidth;
   public static final int eighthWidth;
   public static final int itemStep;
   public static final int bottomRowY;
   public static final int footerY;
   public static final int secondPanelX;
   public static final int smallCellWidth;
   public static final int smallCellHeight;

   static {
      screenWidth = GameUtil.clampValue(320, 0, 220);
      halfWidth = screenWidth >> 1;
      marginLeft = 220 - screenWidth;
      marginRight = 279 - screenWidth;
      menuTopY = GameUtil.centerOffset(160, 5, 13, 7);
      subMenuTopY = GameUtil.centerOffset(160, 4, 13, 7);
      cursorIntroY = menuTopY + 6;
      panelX = halfWidth + 41;
      // The dialog edges sit one third of screenWidth either side of panelX. For a screenWidth of
      // 220: halfWidth is 110 and panelX is 151. A third is 73, so dialogTopY is 78 and
      // dialogBottomY is 224. boxGap is then 114, itemStep is (114 - 72) / 5 = 8 and bottomRowY is
      // 102.
      dialogTopY = panelX - screenWidth / 3;
      dialogBottomY = panelX + screenWidth / 3;
      boxGap = dialogBottomY - dialogTopY - 32;
      innerLeftX = panelX - screenWidth / 4;
      innerRightX = panelX + screenWidth / 4;
      innerGap = innerRightX - innerLeftX - 32;
      sixthWidth = screenWidth / 6;
      eighthWidth = screenWidth / 8;
      itemStep = (boxGap - 72) / 5;
      bottomRowY = dialogTopY + 6 + 10 + itemStep;
      footerY = itemStep + 18;
      secondPanelX = halfWidth + 41;
      smallCellWidth = GameUtil.centerOffset(160, 5, 18, 4);
      smallCellHeight = GameUtil.centerOffset(160, 4, 18, 4);
   }
}
