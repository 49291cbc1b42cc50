/*
 * Base for positioned objects; updateTileY turns pixelY below Battle.groundY into 8-pixel rows.
 */
package unnamed;

public abstract class Actor {

	protected static Rect clipRect;
	public short pixelX;
	public short pixelY;
	public byte tileY;
	protected byte facing;
	protected byte animFrame;

	protected void updateTileY() {
		tileY = (byte) (pixelY - Battle.groundY >> 3);
	}

}
