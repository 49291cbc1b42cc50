/*
 * Configures a Battle stage whose variant comes from gameMode, passing level data "m07" or "m08"
 * to startLevel and matching values to paint and update. The stage exit needs right pressed at
 * pixelX 1256 or more. The room door and room exit checks are only evaluated when gameMode is
 * nonzero; in mode 0, false is passed for both.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class Stage4 extends Battle {

	protected void render(Graphics graphics) {
		super.paint(graphics, gameMode == 0, 0, -1, -1, Colors.anchorX, gameMode == 0 ? 480 : 484, 1 - Battle.hero.tileY, true, 1272, 24);
	}

	protected void step() {
		super.unload(SceneManager.state == 10);
	}

	protected void tick() {
		boolean isDefault = gameMode == 0;
		super.update(atStageExit(), isDefault, 480, isDefault ? false : atRoomDoor(), isDefault ? false : atRoomExit(), false, false);
	}

	private boolean atRoomDoor() {
		// Needs up pressed on row 1 with pixelX within 456 to 480.
		return GameUtil.wasUpKey() && GameUtil.inRange(Battle.hero.pixelX, 456, 480) && Battle.hero.tileY == 1;
	}

	private boolean atRoomExit() {
		// Only an exact pixelX of 1304 counts, so one pixel off does not trigger.
		return GameUtil.wasLeftKey() && Battle.hero.pixelX == 1304;
	}

	private boolean atStageExit() {
		return GameUtil.wasRightKey() && Battle.hero.pixelX >= 1256;
	}

	protected void initialize() {
		boolean isDefault = gameMode == 0;
		stageColor = isDefault ? Colors.colorRed : Colors.colorBrown;
		super.startLevel(false, isDefault ? 14 : 15, isDefault ? 15 : 18, 3, isDefault ? 10 : -1, isDefault ? 11 : -1,
				false, isDefault ? "m07" : "m08",
				isDefault ? 9 : 26, isDefault ? 9 : 26, "ov", 33, 33);
	}
}
