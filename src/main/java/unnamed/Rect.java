/*
 * Rectangle stored as a corner plus a signed width and height. The getters normalize negative
 * extents, so getLeft and getTop return the smaller edge and getRight and getBottom the larger.
 * intersects compares those normalized edges.
 */
package unnamed;

public final class Rect {
   public int left;
   public int top;
   public int width;
   public int height;

   public Rect(int left, int top, int width, int height) {
      this.set(left, top, width, height);
   }

   public final void set(int left, int top, int width, int height) {
      this.left = left;
      this.top = top;
      this.width = width;
      this.height = height;
   }

   public final int getTop() {
      // A negative height extends upward from top: top 10 with height -4 spans 6 to 10.
      if (this.height < 0) {
         return this.top + this.height;
      } else {
         return this.top;
      }
   }

   public final int getBottom() {
      if (this.height < 0) {
         return this.top;
      } else {
         return this.top + this.height;
      }
   }

   public final int getLeft() {
      if (this.width < 0) {
         return this.left + this.width;
      } else {
         return this.left;
      }
   }

   public final int getRight() {
      if (this.width < 0) {
         return this.left;
      } else {
         return this.left + this.width;
      }
   }

   public final int getAbsWidth() {
      return Math.abs(this.width);
   }

   public final int getAbsHeight() {
      return Math.abs(this.height);
   }

   public final boolean intersects(Rect other) {
      // Every comparison is inclusive, so rectangles that only share an edge or a corner count as
      // intersecting.
      return other.getRight() >= this.getLeft() && other.getLeft() <= this.getRight() && other.getBottom() >= this.getTop() && other.getTop() <= this.getBottom();
   }
}
