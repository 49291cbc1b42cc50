/*
 * Configures a Battle stage with two variants picked by gameMode: mode 0 uses "m01", a white stage
 * colour and 242, and the other mode uses "m02", dark green and 484, passing these values to
 * startLevel, paint and update. The exit triggers on up with the hero on row 3 and pixelX within
 * 1888 to 1896 by GameUtil.inRange. step unloads, passing whether SceneManager.state is 10.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Stage1 extends Battle {

	protected void render(Graphics graphics) {
		boolean isDefault = gameMode == 0;
		super.paint(graphics, gameMode != 0, 18,
				-1, -1, isDefault ? Colors.anchorT : Colors.anchorU, isDefault ? 242 : 484, isDefault ? 22 - Battle.hero.tileY : 1 - Battle.hero.tileY, false,
				1892, 52);
	}

	protected void step() {
		super.unload(SceneManager.state == 10);
	}

	protected void tick() {
		super.update(atStageExit(), gameMode != 0, gameMode == 0 ? 242 : 484, false, false, false, false);
	}

	private boolean atStageExit() {
		return GameUtil.wasUpKey() && GameUtil.inRange(Battle.hero.pixelX, 1888, 1896) && Battle.hero.tileY == 3;
	}

	protected void initialize() {
		stageColor = gameMode == 0 ? 0xf8f8f8 : Colors.colorDarkGreen;
		boolean isDefault = gameMode == 0;
		super.startLevel(false, isDefault ? 8 : 9, isDefault ? 7 : 8, isDefault ? 1 : 3, isDefault ? -1 : 0, isDefault ? -1 : 1, false, isDefault ? "m01" : "m02",
				isDefault ? 19 : 11, isDefault ? 19 : 11, "os", 34, 34);
	}
}
