/*
 * Sets up and runs one Battle stage whose setup depends on gameMode. Mode 0 uses Colors.colorSand
 * and "m03" and checks only the stage exit. Other modes use Colors.colorMaroon and "m04" and also
 * test two room doors and two room exits at fixed hero positions. tick passes those tests to
 * Battle.update, while render and step forward to Battle.paint and Battle.unload.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class Stage2 extends Battle {

   protected void render(Graphics graphics) {
      super.paint(graphics, gameMode == 0, 0, -1, -1, Colors.anchorV, 704, 1-hero.tileY, true, 1912, 52);
   }

   protected void step() {
      super.unload(SceneManager.state == 10);
   }

   protected void tick() {
      boolean firstMode = gameMode == 0;
      // In mode 0 the four room tests are passed as false without being called.
      super.update(this.atStageExit(), firstMode, 704, firstMode ? false : this.atRoomDoor(true), firstMode ? false : this.atRoomExit(true), firstMode ? false : this.atRoomDoor(false), firstMode ? false : this.atRoomExit(false));
   }

   private boolean atRoomDoor(boolean near) {
      // near selects the door at pixelX 240-248, otherwise 816-824. The hero must also be on tile
      // row 1 and have pressed up.
      return GameUtil.wasUpKey() && GameUtil.inRange(hero.pixelX, near?240:816, near?248:824) && hero.tileY == 1;
   }

   private boolean atRoomExit(boolean near) {
      // Needs an exact pixelX: 2584 with left pressed for the near exit, or 3176 with right
      // pressed for the far one.
      return (near ? GameUtil.wasLeftKey() : GameUtil.wasRightKey()) && hero.pixelX == (near?2584:3176);
   }

   private boolean atStageExit() {
      return GameUtil.wasRightKey() && hero.pixelX >= 1896;
   }

   protected void initialize() {
      stageColor = gameMode == 0 ? Colors.colorSand : Colors.colorMaroon;
      int firstMode = gameMode == 0 ? 1 : 0;
      super.startLevel(false, firstMode != 0 ? 10 : 11, firstMode != 0 ? 10 : 12, firstMode != 0 ? 3 : 3, firstMode != 0 ? 2 : 4, firstMode != 0 ? 3 : 5, false, firstMode != 0 ? "m03" : "m04", firstMode != 0 ? 14 : 17, firstMode != 0 ? 14 : 17, "ot", 57, 57);
   }
}
