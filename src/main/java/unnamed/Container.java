package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Once broken is set, frame advances each tick. Frame 1 plays effect 11, frame 2 spawns dropCount
 * items, and frame 8 deactivates the container.
 */
public final class Container extends Actor {
   public boolean active = false;
   private byte dropKind;
   private byte dropCount;
   /**
    * Shared by all containers. release() on any one frees it for every instance.
    */
   private static SpriteRenderer sprite;
   public boolean broken;
   private byte frame;
   public static byte total;

   public void spawn(int x, int y, int index, int count) {
      active = true;
      dropKind = (byte)index;
      broken = false;
      pixelX = (short)x;
      pixelY = (short)y;
      frame = 0;
      super.updateTileY();
      dropCount = (byte)count;

      int spriteMode = 1;
      // Subtracted from the position in paint to place the sprite.
      facing = 48;
      animFrame = 49;

      int spriteSlots = 5;

      if (sprite == null) {
         sprite = new SpriteRenderer(spriteSlots, spriteMode);
      }

   }

   protected void tick() {
      if (!active) return;

      if (broken) {
         frame++;
      }

      switch (frame) {
         case 1:
            GameUtil.playEffect(11);
            break;
         case 2:
            int baseX = pixelX + 16;
            for (int i = 0; i < dropCount; i++) {
               // The first item spawns at baseX and pixelY. Each later one spawns randomly 16 px
               // left or right and 8 px higher.
               Battle.items[ActorIndex.nextItem].spawn(dropKind, i == 0 ? baseX : baseX + (GameUtil.oneIn(2) ? 16 : -16), i == 0 ? pixelY : pixelY - 8, true);
            }
            break;
         case 8:
            active = false;
            break;
         default:
            break;
      }

   }

   public void checkHit() {
      if (!active) return;

      // A hit needs pixelX within screenX..screenY, the hero row within tileY-2..tileY+1, and a
      // facing-dependent horizontal gap measured in 8 px tiles.
      if (GameUtil.inRange(pixelX, Character.screenX, Character.screenY) && GameUtil.inRange(Battle.hero.tileY, tileY + 1, tileY - 2) && (Battle.hero.facingRight ? GameUtil.inRange(pixelX - Battle.hero.pixelX >> 3, 10, -4) : GameUtil.inRange(Battle.hero.pixelX - pixelX >> 3, 0, 14))) {
         broken = true;

         // Clear the tiles covered by the container.
         int startCol = pixelX >> 3;
         // Clears four columns of one row. For example, pixelX 80 clears columns 10..13 on row
         // tileY - 1.
         int row = tileY - 1;
         for (int col = startCol; col < startCol + 4; col++) {
            if (GameUtil.inRange(col, 0, Battle.mapColumns - 1)) {
               for (int rowIndex = row; rowIndex < tileY; rowIndex++) {
                  if (GameUtil.inRange(rowIndex, 0, Battle.mapRows)) {
                     Battle.mapData[col + rowIndex * Battle.mapColumns] = 0;
                  }
               }
            }
         }

      }
   }

   protected void paint(Graphics graphics) {
      if (!active) return;

      byte effectFrame = 0;
      if (this.broken) {
         // While broken, even frames draw nothing so the effect blinks. Frame 3 draws effect
         // frame 22.
         if(frame%2==0) {return;}

         else effectFrame = (byte)(21 + (frame >> 1));
      }

      sprite.drawLayer(false, 0, pixelX - facing, pixelY - animFrame, 20, 0, effectFrame, true, (byte)127, (byte)127);
   }

   protected void release() {
      if (sprite != null) {
         sprite.release();
         sprite = null;
      }

   }
}
