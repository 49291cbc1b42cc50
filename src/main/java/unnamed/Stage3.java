/*
 * Battle stage whose setup depends on gameMode. Mode 0 uses Colors.colorTeal, passes 12 and 13 to
 * paint where other modes pass -1, and preloads palette tables 12 and 13. Other modes use
 * Colors.colorBlue. tick offers Battle.update one room door and one room exit, and their positions
 * differ by mode.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class Stage3 extends Battle {

   protected void render(Graphics graphics) {
      int firstMode = gameMode == 0 ? 1 : 0;
      super.paint(graphics, false, 11, firstMode != 0?12:-1, firstMode != 0?13:-1, Colors.anchorW, 90, 1-hero.tileY, true, 3192, 48);
   }

   protected void step() {
      super.unload(SceneManager.state == 10);
   }

   protected void tick() {
      super.update(false, false, 90, this.atRoomDoor(), this.atRoomExit(), false, false);
   }

   private boolean atRoomDoor() {
      // Mode 0 needs exactly pixelX 2312 on tile row 3. Other modes need pixelX 2128-2136 on row
      // 1.
      return GameUtil.wasUpKey() && (gameMode == 0 ? hero.pixelX == 2312 && hero.tileY == 3 : GameUtil.inRange(hero.pixelX, 2128, 2136) && hero.tileY == 1);
   }

   private boolean atRoomExit() {
      return GameUtil.wasLeftKey() && hero.pixelX == (gameMode == 0 ? 3224 : 2584);
   }

   protected void initialize() {
      boolean firstMode = gameMode == 0;
      stageColor = firstMode ? Colors.colorTeal : Colors.colorBlue;
      super.startLevel(firstMode, firstMode ? 12 : 13, firstMode ? 13 : 14, 3, firstMode ? 6 : 8, firstMode ? 7 : 9, false, "m05", 29, 29, "ou", 7, 7);
      // loadIntTable returns at once for a table already cached, so entering the stage again reads
      // nothing.
      if (firstMode) {
         SpriteData.loadIntTable(12);
         SpriteData.loadIntTable(13);
      }

   }
}
