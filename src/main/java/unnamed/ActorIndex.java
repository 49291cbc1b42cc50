package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * An item the hero picks up (spawn, update, render) or a hit effect on a monster (start, tick,
 * paint); an instance is used one way only. kind is the frame drawn: items 0..22, hits 24..27.
 */
public final class ActorIndex extends Actor {
	public static byte nextItem;
	public static byte hazardCursor;
	public static byte hazardCounter;
	public static boolean itemUpdated;
	public static boolean hazardUpdated;
	private static SpriteRenderer sprite;
	public boolean active;
	public boolean inFront;
	private byte kind;
	private byte timer;

	public ActorIndex() {
		if (sprite == null) {
			sprite = new SpriteRenderer(4, 1);
		}
	}

	public void spawn(byte kind, int x, int y, boolean scatter) {
		active = true;
		this.kind = kind;
		// A scattered item hops for 8 ticks, drawn in front and out of reach.
		inFront = scatter;
		timer = 0;
		pixelX = (short) x;
		pixelY = (short) y;
		super.updateTileY();
		nextItem = (byte) GameUtil.wrapValue(false, nextItem, 0, 20, 1);
	}

	public void update() {
		if (!active) return;

		if (++timer == 8) {
			inFront = false;
		}
		Hero hero = Battle.hero;
		if (timer > 120) {
			active = false;
		} else if (!inFront && !itemUpdated && !hero.defeated && hero.tileY == tileY && GameUtil.inRange(hero.pixelX - pixelX, -12, 12)) {
			// One pick-up, and one sound, per frame.
			itemUpdated = true;
			active = false;
			GameUtil.playEffect(12);
			if (kind < 14) {
				Hero.magicCharges++;
			} else if (kind < 17) {
				hero.targetValue = (short) Math.min(100, hero.targetValue + (10 << kind - 14));
			} else if (kind < 19) {
				Hero.energy = (byte) Math.min(100, Hero.energy + (25 << kind - 17));
			} else {
				hero.score += 100 << 22 - kind;
			}
		}
	}

	public void render(Graphics graphics) {
		paint(graphics);
	}

	public void start(int slot) {
		Enemy actor = Battle.actors[slot];
		active = true;
		kind = 23;
		tileY = actor.tileY;
		// Successive hits land at four x offsets in turn.
		pixelX = (short) (actor.pixelX + (hazardCounter++ & 3) * 6 - 9);
		pixelY = (short) (actor.pixelY - actor.yOffset - 12);
		hazardCursor = (byte) GameUtil.wrapValue(false, hazardCursor, 0, 24, 1);
		if (!hazardUpdated) {
			hazardUpdated = true;
			GameUtil.playEffect(10);
		}
	}

	protected void tick() {
		if (active && ++kind > 27) {
			active = false;
		}
	}

	protected void paint(Graphics graphics) {
		// Items blink for their last 30 ticks.
		if (!active || timer > 90 && (timer & 2) != 0) return;

		sprite.drawLayer(false, 0, pixelX, pixelY - (inFront ? timer * (8 - timer) : 0), 33, 0, kind, true, (byte) 127, (byte) 127);
	}

	public void unload() {
		if (sprite != null) {
			sprite.release();
			sprite = null;
		}
	}
}
