/*
 * Runs short-lived battle visual effects. spawn places an effect for its action code next to the
 * hero, an entry of Battle.actors, a particle or the screen, and builds its SpriteRenderer. update
 * advances the frame counter and ends the effect by clearing active. paint draws the current image
 * through SpriteRenderer.drawLayer or drawRing. The inherited facing and animFrame fields hold the
 * sprite's horizontal and vertical anchor offsets, so most drawing happens at pixelX - facing,
 * pixelY - animFrame. Some actions turn into others on the way: 32 becomes a homing -18, which
 * becomes -19 on reaching its target, and 15 and 33 become 16. Actions 5 to 8 crawl over the tile
 * map through collide on every update.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Effect extends Actor
{
	public static byte turnCounter = 0;

	/**
	 * Set when a landing probe finds floor through hasFloorBelow or a wall box check succeeds;
	 * actions 25 and 39 set it at spawn, and case 14 clears it again on its last row change.
	 */
	public boolean hit;
	/**
	 * Set for actions 10 and 33 when the effect's row lies above the row Battle.findRowFrom gives
	 * for its column; a blocked 33 vanishes instead of landing, and a blocked 10 skips its landing
	 * sprite.
	 */
	public boolean blocked;
	/**
	 * spawn sets this and the lifetime checks in update clear it; inactive effects skip both
	 * update and paint, so one Effect object can be spawned again.
	 */
	public boolean active = false;
	/**
	 * Selects the behaviour in spawn, update, paint and collide; update may rewrite it to chain
	 * into another action, resetting frame at the same time.
	 */
	public byte action;
	/**
	 * update increments this before its checks, so the first update sees 1; actions 10, 33 and 38
	 * start it at a random negative value, and 10 and 33 neither move nor end until it reaches 1.
	 */
	public byte frame;
	/**
	 * Index into Battle.actors; getDirection, distanceSquared, move, startFall and drawOther read
	 * it, so spawn must set it for any action that reaches them.
	 */
	private byte targetIndex;
	/**
	 * Homing heading from 0 to 7, counter-clockwise from right in 45 degree steps, as move lays
	 * them out.
	 */
	private byte direction;
	/**
	 * Homing turn state: 0 goes straight, 1 steps direction up by one and 2 steps it down; while
	 * the target is more than three tiles away it stays non-zero until the heading matches.
	 */
	private byte turnMode;
	/**
	 * Position before the latest move, which paint uses to draw the -18 trail.
	 */
	private short savedX, savedY;

	/**
	 * Renderer owned by this effect; releaseSprite frees it before every replacement, so only one
	 * is held.
	 */
	private SpriteRenderer sprite;

	/**
	 * The meaning of xPos depends on action: it is usually an index into Battle.actors, but it is
	 * a pixel x for 10, a 96 px band for 25, a screen region 1 to 4 for 51 and 52, the start frame
	 * for -11, 1 and 2, and a row choice for 54. param feeds setOffset and, for 10, 25, 33, 38, 41
	 * and 42, also picks a variant.
	 */
	public void spawn(boolean randomTurn, byte action, byte param, int xPos)
	{
		active = true;
		this.action = action;
		hit = false;
		blocked = false;

		if (randomTurn)
		{
			// Static, so one counter is shared by every Effect; it is stepped within 0..16.
			turnCounter = (byte) GameUtil.wrapValue(false, turnCounter, 0, 16, 1);
		}

		frame = 0;

		int spriteId = 0;

		// Runs before the switch, so it decides the position only where the action's case leaves
		// pixelX or pixelY unassigned; for example, -11, 1, 2, 50, 53 and 55 assign neither.
		setOffset(param);

		// place the effect relative to the hero, a target actor or the screen
		switch (action)
		{
			case -23:
				targetIndex = (byte) xPos;
				tileY = Battle.actors[targetIndex].tileY;
				pixelX = (short) (Battle.actors[targetIndex].pixelX + (Battle.actors[targetIndex].facingRight ? 121 : -121));
				pixelY = (short) (Battle.actors[targetIndex].pixelY - 54);
				facing = 84;
				animFrame = 0;
				spriteId = 119;
				break;
			case -22:
				targetIndex = (byte) xPos;
				tileY = Battle.actors[targetIndex].tileY;
				switch (Battle.actors[targetIndex].poseType)
				{
					case 10:
						facing = 27;
						animFrame = 17;
						break;
					case 11:
						facing = 21;
						animFrame = 17;
						break;
					case 13:
						facing = 33;
						animFrame = 30;
						break;
					default:
						break;
				}
				// The anchors come from the target's pose. The left edge is set back by facing
				// when the target faces right and by animFrame otherwise, and facing then becomes
				// the combined width that paint uses to place the second half. Pose 10 facing
				// right gives x = target - 27 and facing 44, so the halves sit at x and x + 44.
				pixelX = (short) (Battle.actors[targetIndex].pixelX + (Battle.actors[targetIndex].facingRight ? -facing : -animFrame));
				pixelY = (short) (Battle.actors[targetIndex].pixelY - 1);
				spriteId = 78;
				facing += animFrame;
				break;
			case -21:
				targetIndex = (byte) xPos;
				tileY = Battle.actors[targetIndex].tileY;
				pixelX = (short) (Battle.actors[targetIndex].pixelX + (Battle.actors[targetIndex].facingRight ? 34 : -34));
				pixelY = (short) (Battle.actors[targetIndex].pixelY - 34);
				facing = 28;
				animFrame = 25;
				spriteId = 113;
				break;
			case -20:
				targetIndex = (byte) xPos;
				tileY = Battle.actors[targetIndex].tileY;
				pixelY = (short) (Battle.actors[targetIndex].pixelY + 4);
				spriteId = 78;
				facing = 16;
				break;
			case -17:
				tileY = Battle.hero.tileY;
				pixelX = (short) (Battle.hero.pixelX + (Battle.hero.facingRight ? 40 : -40));
				pixelY = (short) (Battle.hero.pixelY - 44);
				facing = 26;
				animFrame = 11;
				spriteId = 82;
				break;
			case -16:
				tileY = Battle.actors[xPos].tileY;
				pixelX = Battle.actors[xPos].pixelX;
				pixelY = Battle.actors[xPos].pixelY;
				facing = 32;
				animFrame = 76;
				spriteId = 105;
				break;
			case -15:
				tileY = Battle.hero.tileY;
				pixelX = (short) (Battle.hero.pixelX + (Battle.hero.facingRight ? -26 : 26));
				pixelY = (short) (Battle.hero.pixelY - 82);
				facing = 40;
				animFrame = 11;
				spriteId = 110;
				break;
			case -14:
			case 11:
				tileY = Battle.hero.tileY;
				// -14 sits 36 px left of the hero when the hero faces right and 31 px left
				// otherwise; 11 sits on the hero's x and 23 px up instead of 33.
				pixelX = (short) (Battle.hero.pixelX + (action == 11 ? 0 : Battle.hero.facingRight ? -36 : -31));
				pixelY = (short) (Battle.hero.pixelY - (action == 11 ? 23 : 33));
				// fall through
			case 50:
				facing = 10;
				animFrame = 34;
				spriteId = 93;
				break;
			case -13:
				tileY = Battle.hero.tileY;
				pixelX = (short) (Battle.hero.pixelX + (Battle.hero.facingRight ? 44 : -44));
				pixelY = (short) (Battle.hero.pixelY - 43);
				facing = 37;
				animFrame = 15;
				spriteId = 81;
				break;
			case -12:
				// -12 sets its own x before sharing the row and sprite of 3; action 3 leaves
				// pixelX alone because paint draws it from the hero's x.
				pixelX = (short) (Battle.hero.pixelX + (Battle.hero.facingRight ? -13 : -10));
				// fall through
			case 3:
				tileY = Battle.hero.tileY;
				pixelY = (short) (Battle.hero.pixelY + 4);
				spriteId = 78;
				facing = (byte) (action == 3 ? 8 : 23);
				break;
			case -11:
			case 1:
			case 2:
				tileY = Battle.hero.tileY;
				// xPos becomes the starting frame, which shifts where in the sequence paint begins
				// and how soon update ends the effect.
				frame = (byte) xPos;
				facing = 47;
				animFrame = 31;
				spriteId = 80;
				break;
			case -1:
				tileY = Battle.hero.tileY;
				pixelX = Battle.hero.pixelX;
				pixelY = Battle.hero.pixelY;
				facing = 83;
				animFrame = 62;
				spriteId = 111;
				break;
			case 0:
				tileY = Battle.hero.tileY;
				pixelX = Battle.actors[xPos].pixelX;
				facing = 69;
				animFrame = 39;
				spriteId = 79;
				break;
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
				tileY = Battle.hero.tileY;
				pixelX = Battle.hero.pixelX;
				pixelY = Battle.hero.pixelY;
				spriteId = 95;
				break;
			case 9:
				tileY = Battle.hero.tileY;
				pixelX = Battle.hero.pixelX;
				pixelY = (short) (Battle.hero.pixelY - 33);
				facing = 50;
				animFrame = 50;
				spriteId = 94;
				break;
			case 10:
			{
				// The random start frame from randomRange(-7, 0) delays the drop, because update
				// does nothing until frame reaches 1.
				frame = (byte) GameUtil.randomRange(-7, 0);
				tileY = param;
				int distance = 150;
				// Starts 150 px behind and 150 px above the ground line of row param (groundY +
				// row * 8). Frames 1 to 3 then move 25, 50 and 75 px, 150 in total, so it arrives
				// exactly at xPos on that row.
				pixelX = (short) (xPos + (Battle.hero.facingRight ? -distance : distance));
				pixelY = (short) (Battle.groundY + (tileY << 3) - distance);
				facing = 9;
				animFrame = 29;
				spriteId = 83;
				break;
			}
			case 12:
				tileY = (byte) (Battle.hero.tileY - 1);
				pixelX = (short) (Battle.hero.pixelX - 21);
				pixelY = (short) (Battle.hero.pixelY - 53);
				facing = 43;
				animFrame = 14;
				spriteId = 85;
				break;
			case 13:
				tileY = (byte) (Battle.hero.tileY + 1);
				pixelX = (short) (Battle.hero.pixelX - 17);
				pixelY = (short) (Battle.hero.pixelY - 32);
				facing = 23;
				animFrame = 27;
				spriteId = 86;
				break;
			case 14:
				tileY = (byte) (Battle.hero.tileY + 2);
				pixelX = (short) (Battle.hero.pixelX - 96);
				pixelY = (short) (Battle.hero.pixelY - 61);
				facing = 24;
				animFrame = 63;
				spriteId = 87;
				break;
			case 15:
				tileY = Battle.hero.tileY;
				pixelX = (short) (Battle.hero.pixelX + (Battle.hero.facingRight ? 32 : -32));
				pixelY = (short) (Battle.hero.pixelY - 31);
				facing = 4;
				animFrame = 21;
				spriteId = 91;
				break;
			case 17:
				tileY = Battle.hero.tileY;
				pixelX = (short) (Battle.hero.pixelX - 5);
				pixelY = (short) (Battle.hero.pixelY - 62);
				facing = 33;
				animFrame = 9;
				spriteId = 100;
				break;
			case 18:
				tileY = 0;
				pixelX = Battle.hero.pixelX;
				pixelY = Battle.hero.pixelY;
				return;
			case 19:
				tileY = (byte) (Battle.hero.tileY + 4);
				// Keeps the row inside the map; a hero two rows above the last row gives mapRows +
				// 2, which is cut back to mapRows.
				if (tileY > Battle.mapRows)
				{
					tileY = (byte) Battle.mapRows;
				}
				pixelX = (short) (GameUtil.bufferRect.getLeft() + 120);
				// The shift binds looser than the minus, so this is (tileY - hero.tileY) * 8; rows
				// are 8 px apart.
				pixelY = (short) (Battle.hero.pixelY + (tileY - Battle.hero.tileY << 3));
				facing = 30;
				animFrame = 47;
				spriteId = 99;
				break;
			case 20:
				tileY = (byte) (Battle.hero.tileY + 3);
				if (tileY > Battle.mapRows - 1)
				{
					tileY = (byte) Battle.mapRows;
				}
				pixelX = (short) (GameUtil.bufferRect.getLeft() + 120);
				pixelY = (short) (Battle.hero.pixelY + (tileY - Battle.hero.tileY << 3) - 312);
				facing = 46;
				animFrame = 0;
				spriteId = 98;
				break;
			case 21:
				// One past the last map row, whatever row the hero is on.
				tileY = (byte) (Battle.mapRows + 1);
				pixelX = (short) (Battle.hero.pixelX + (Battle.hero.facingRight ? -13 : 13));
				pixelY = (short) (Battle.hero.pixelY - 49);
				facing = 90;
				animFrame = 42;
				spriteId = 109;
				break;
			case 22:
				tileY = Battle.hero.tileY;
				pixelX = Battle.hero.pixelX;
				pixelY = (short) (Battle.hero.pixelY - 92);
				facing = 36;
				animFrame = 89;
				spriteId = 106;
				break;
			case 23:
				tileY = Battle.hero.tileY;
				pixelX = (short) (Battle.hero.pixelX + (Battle.hero.facingRight ? 32 : -32));
				pixelY = Battle.hero.pixelY;
				facing = 26;
				animFrame = 14;
				spriteId = 107;
				break;
			case 24:
				tileY = Battle.hero.tileY;
				pixelX = (short) (Battle.hero.pixelX + (Battle.hero.facingRight ? 32 : -32));
				pixelY = (short) (Battle.hero.pixelY - 25);
				facing = 34;
				animFrame = 127;
				spriteId = 108;
				break;
			case 25:
				hit = true;
				pixelX = (short) (GameUtil.bufferRect.getLeft() - param * 80);
				// param spaces copies 80 px apart to the left of the visible area and, below 4,
				// staggers them by |param - 2| * 48 px; xPos picks a 96 px band. param 0 and xPos
				// 1 give x = left, y = top + 208, while param 2 and xPos 0 give x = left - 160, y
				// = top + 16.
				pixelY = (short) (GameUtil.bufferRect.getTop() + 16 + (param < 4 ? (Math.abs(param - 2) * 48) : 0) + (xPos * 96));
				pixelX += GameUtil.randomRange(-24, 24);
				pixelY += GameUtil.randomRange(-8, 8);
				facing = 53;
				animFrame = 13;
				spriteId = 104;
				break;
			case 26:
				tileY = Battle.hero.tileY;
				pixelX = (short) (Battle.hero.pixelX + (Battle.hero.facingRight ? 32 : -32));
				pixelY = (short) (Battle.hero.pixelY - 25);
				facing = 13;
				animFrame = 8;
				spriteId = 102;
				break;
			case 27:
				tileY = Battle.actors[xPos].tileY;
				pixelX = Battle.actors[xPos].pixelX;
				pixelY = (short) (Battle.actors[xPos].pixelY - 100);
				facing = 50;
				animFrame = 110;
				spriteId = 103;
				break;
			case 28:
				tileY = Battle.hero.tileY;
				pixelX = (short) (Battle.hero.pixelX + (Battle.hero.facingRight ? 104 : -104));
				pixelY = (short) (Battle.hero.pixelY - 30);
				facing = 58;
				animFrame = 31;
				spriteId = 101;
				break;
			case 29:
				tileY = Battle.hero.tileY;
				pixelX = (short) (Battle.hero.pixelX + (Battle.hero.facingRight ? 37 : -37));
				pixelY = (short) (Battle.hero.pixelY - 43);
				facing = 42;
				animFrame = 33;
				spriteId = 97;
				break;
			case 30:
				tileY = Battle.hero.tileY;
				pixelX = (short) (Battle.hero.pixelX + (Battle.hero.facingRight ? 64 : -64));
				pixelY = (short) (Battle.hero.pixelY - 43);
				facing = 2;
				animFrame = 25;
				spriteId = 96;
				break;
			case 31:
				tileY = Battle.hero.tileY;
				pixelX = (short) (Battle.hero.pixelX + (Battle.hero.facingRight ? 35 : -35));
				pixelY = (short) (Battle.hero.pixelY - 43);
				facing = 15;
				animFrame = 16;
				spriteId = 90;
				break;
			case 32:
				targetIndex = (byte) xPos;
				tileY = Battle.hero.tileY;
				// Starts a few pixels off the hero's special particle; on its first update it
				// becomes -18 and its x is moved beside the hero.
				pixelX = (short) (Battle.particles[Battle.hero.specialSlot].pixelX + GameUtil.randomRange(4, 8));
				pixelY = (short) (Battle.particles[Battle.hero.specialSlot].pixelY + GameUtil.randomRange(4, 8));
				facing = 5;
				animFrame = 5;
				spriteId = 88;
				break;
			case 33:
				switch (param)
				{
					case 0:
					case 1:
						// For params 0 and 1 the low bit picks -68 or +52 px. Params 2 to 5 use
						// -28 or +12 px, and even params go three rows up while odd ones go one
						// row down.
						pixelX = (short) (Battle.actors[xPos].pixelX + ((param & 1) == 0 ? -68 : 52));
						tileY = (byte) (Battle.actors[xPos].tileY - 1);
						break;
					case 2:
					case 3:
					case 4:
					case 5:
						pixelX = (short) (Battle.actors[xPos].pixelX + (param <= 3 ? -28 : 12));
						tileY = (byte) (Battle.actors[xPos].tileY + ((param & 1) == 0 ? -3 : 1));
						break;
					default:
						break;
				}

				pixelX = (short) GameUtil.randomRange(pixelX, pixelX + 16);
				tileY = (byte) GameUtil.randomRange(tileY, tileY + 2);
				// Starts 220 px above the chosen row's ground line. update drops it 40, 50, 60 and
				// 70 px on frames 1 to 4, exactly 220, so it lands on frame 4.
				pixelY = (short) (Battle.groundY + (tileY << 3) - 220);
				blocked = tileY < Battle.findRowFrom(true, pixelX, 0);
				facing = 4;
				animFrame = 10;
				// A random delay of up to five updates before it starts falling.
				frame = (byte) GameUtil.randomRange(-5, 0);
				spriteId = 91;
				break;
			case 34:
				targetIndex = (byte) xPos;
				tileY = Battle.actors[targetIndex].tileY;
				pixelX = (short) (Battle.actors[targetIndex].pixelX + (Battle.actors[targetIndex].facingRight ? 53 : -53));
				pixelY = (short) (Battle.actors[targetIndex].pixelY - 40);
				facing = 74;
				animFrame = 30;
				spriteId = 112;
				break;
			case 35:
				targetIndex = (byte) xPos;
				tileY = Battle.actors[targetIndex].tileY;
				pixelX = (short) (Battle.actors[targetIndex].pixelX + (Battle.actors[targetIndex].facingRight ? 84 : -84));
				pixelY = (short) (Battle.actors[targetIndex].pixelY - 41);
				facing = 79;
				animFrame = 50;
				spriteId = 114;
				break;
			case 36:
				targetIndex = (byte) xPos;
				tileY = Battle.actors[targetIndex].tileY;
				pixelX = (short) (Battle.actors[targetIndex].pixelX + (Battle.actors[targetIndex].facingRight ? 92 : -92));
				pixelY = (short) (Battle.actors[targetIndex].pixelY - 58);
				facing = 0;
				animFrame = 0;
				spriteId = 115;
				break;
			case 37:
				targetIndex = (byte) xPos;
				tileY = Battle.actors[targetIndex].tileY;
				pixelX = (short) (Battle.actors[targetIndex].pixelX + (Battle.actors[targetIndex].facingRight ? 36 : -36));
				pixelY = (short) (Battle.actors[targetIndex].pixelY - 46);
				facing = 86;
				animFrame = 24;
				spriteId = 116;
				break;
			case 38:
				switch (param)
				{
					case 0:
						pixelX = Battle.actors[xPos].pixelX;
						tileY = Battle.actors[xPos].tileY;
						break;
					default:
						// Params 1 and 2 land 40 to 48 px left of the actor and larger params 40
						// to 48 px right. Odd params go one row down and even ones one row up.
						pixelX = (short) GameUtil.randomRange(Battle.actors[xPos].pixelX + (param < 3 ? -48 : 40), Battle.actors[xPos].pixelX + (param < 3 ? -40 : 48));
						tileY = (byte) (Battle.actors[xPos].tileY + ((param & 1) == 0 ? -1 : 1));
						break;
				}
				pixelY = (short) (Battle.groundY + (tileY << 3));

				// Kept only if the row is inside the map and not above the row findRowFrom gives
				// for this x; otherwise the effect ends at once, before a renderer is made.
				if (tileY <= Battle.mapRows && tileY >= Battle.findRowFrom(true, pixelX, 0))
				{
					frame = param == 0 ? (byte) 0 : (byte) GameUtil.randomRange(-3, 0);
					facing = 43;
					animFrame = 48;
					spriteId = 92;
					break;
				}

				active = false;
				return;
			case 39:
				hit = true;
				pixelX = (short) (Battle.actors[xPos].pixelX - 163);
				pixelY = (short) (Battle.actors[xPos].pixelY - 201);
				facing = 0;
				animFrame = 0;
				spriteId = 117;
				break;
			case 40:
				targetIndex = (byte) xPos;
				tileY = Battle.actors[targetIndex].tileY;
				pixelX = (short) (Battle.actors[targetIndex].pixelX + (Battle.actors[targetIndex].facingRight ? 271 : -271));
				pixelY = (short) (Battle.actors[targetIndex].pixelY - 52);
				facing = 0;
				animFrame = 33;
				spriteId = 118;
				break;
			case 41:
			case 42:
				tileY = Battle.actors[xPos].tileY;
				pixelX = Battle.actors[xPos].pixelX;
				switch (param)
				{
					case 0:
						tileY++;
						pixelX -= 64;
						break;
					case 1:
						pixelX += 64;
						break;
					case 2:
						tileY += 3;
						pixelX -= 16;
						break;
					case 3:
						tileY -= 2;
						pixelX += 8;
						break;
					default:
						break;
				}
				// Follows the row shift at 8 px per row; param 2 moves three rows, giving
				// actor.pixelY - 100 + 24.
				pixelY = (short) (Battle.actors[xPos].pixelY - 100 + ((tileY - Battle.actors[xPos].tileY) << 3));
				facing = 50;
				animFrame = 110;
				spriteId = 103;
				break;
			case 51:
			case 52:
				// 51 uses the larger anchors (32, 28) and 52 the smaller ones (16, 19). facing
				// also trims both ends of each x range below.
				facing = (byte) (action == 51 ? 32 : 16);
				animFrame = (byte) (action == 51 ? 28 : 19);
				switch (xPos)
				{
					case 1:
						pixelX = (short) GameUtil.randomRange(Character.screenX + 104 + facing, Character.screenX + 264 - facing);
						pixelY = (short) GameUtil.randomRange(84 - (action == 51 ? 0 : 8), 124);
						break;
					case 2:
						pixelX = (short) GameUtil.randomRange(Character.screenX + 88 + facing, Character.screenX + 296 - facing);
						pixelY = (short) GameUtil.randomRange(196 - (action == 51 ? 0 : 8), 220);
						break;
					case 3:
						pixelX = (short) GameUtil.randomRange(Character.screenX + 24 + facing, Character.screenX + 256 - facing);
						pixelY = (short) GameUtil.randomRange(84 - (action == 51 ? 0 : 8), 100);
						break;
					case 4:
						pixelX = (short) GameUtil.randomRange(Character.screenX + 24 + facing, Character.screenX + 264 - facing);
						pixelY = (short) GameUtil.randomRange(172 - (action == 51 ? 0 : 8), 220);
						break;
					default:
						break;
				}
				spriteId = action == 51 ? 76 : 77;
				break;
			case 53:
				facing = 0;
				animFrame = 0;
				spriteId = 121;
				break;
			case 54:
				facing = 27;
				animFrame = 0;
				pixelX = (short) GameUtil.randomRange(Character.screenX, Character.screenY);
				// xPos 0 uses row 3 and other values the last map row; it starts 180 px above that
				// ground line, with -16 to +4 px of jitter.
				pixelY = (short) (Battle.groundY + ((xPos == 0 ? (short) 3 : Battle.mapRows) << 3) - 180 + GameUtil.randomRange(-16, 4));
				spriteId = 120;
				break;
			case 55:
				facing = 75;
				animFrame = 0;
				spriteId = 17;
				break;
			default:
				break;
		}

		// Frees the previous renderer before a new one is made; action 18 and a rejected 38 return
		// before this point.
		releaseSprite();

		// An action with no case leaves spriteId at 0.
		sprite = new SpriteRenderer(spriteId, 1);

		// Gives crawlers 5 to 8 their first movement; if that fails, they end at once.
		collide();
	}

	// vertical offset (and for ids up to 100 also horizontal offset) from the hero for the given pose
	private void setOffset(byte param)
	{
		// Gives a pose offset from the hero. Poses 92 to 100 set both x and y, 101 to 107 set only
		// y, and -128 or any unlisted value changes nothing.
		int dx = 0, dy = 0;

		switch (param)
		{
			case -128:
				return;
			case 92:
				dx = 36;
				dy = 45;
				break;
			case 93:
				dx = 23;
				dy = 30;
				break;
			case 94:
				dx = -3;
				dy = 31;
				break;
			case 95:
				dx = -9;
				dy = 33;
				break;
			case 96:
				dx = 13;
				dy = 45;
				break;
			case 97:
				dx = -22;
				dy = 46;
				break;
			case 98:
				dx = -14;
				dy = 65;
				break;
			case 99:
				dx = 4;
				dy = 25;
				break;
			case 100:
				dx = -17;
				dy = 69;
				break;
			case 101:
				dy = 36;
				break;
			case 102:
				dy = 54;
				break;
			case 103:
				dy = 30;
				break;
			case 104:
				dy = 16;
				break;
			case 105:
				dy = -16;
				break;
			case 106:
				dy = 40;
				break;
			case 107:
				dy = 24;
				break;
			default:
				return;
		}

		// For param 92 with the hero facing right: x = hero.pixelX + 36 and y = hero.pixelY -
		// yOffset + animFrame - 45.
		pixelY = (short) (Battle.hero.pixelY - Battle.hero.yOffset + Battle.hero.animFrame - dy);

		if (param <= 100)
		{
			pixelX = (short) (Battle.hero.pixelX + (Battle.hero.facingRight ? dx : -dx));
		}
	}

	/**
	 * Gives the octant from this effect to its target in tile units. x counts 8 px columns,
	 * rounded down by the arithmetic shift, and y is the row difference, positive when the
	 * target's row is smaller. It returns -1 within one column on the same row, which callers
	 * treat as reaching the target. With integer division, a ratio of 3 or more snaps to the axis.
	 * For example, x 7 and y 2 give 0 (right), x 5 and y 2 give 1 (right/up), and x 0 and y -4
	 * give 6 (down).
	 */
	private byte getDirection()
	{
		int x = Battle.actors[targetIndex].pixelX - pixelX >> 3;
		int y = tileY - Battle.actors[targetIndex].tileY;

		if ((Math.abs(x) <= 1 && y == 0))
		{
			return -1;
		}

		if (y != 0 && (Math.abs(x / y) < 3))
		{
			if (x != 0 && (Math.abs(y / x) < 3))
			{
				return ((x > 0) ^ (y > 0)) ? (x > 0 ? (byte) 7 : (byte) 3) : (x > 0 ? (byte) 1 : (byte) 5);
			}
			else
			{
				return y > 0 ? (byte) 2 : (byte) 6;
			}
		}
		else
		{
			return x > 0 ? (byte) 0 : (byte) 4;
		}
	}

	/**
	 * Squared distance in the same tile units as getDirection; the homing code compares it with 9,
	 * which is three tiles.
	 */
	private int distanceSquared()
	{
		int x = (Battle.actors[targetIndex].pixelX - pixelX) >> 3;
		int y = tileY - Battle.actors[targetIndex].tileY;

		return (x * x) + (y * y);
	}

	// advance up to three tiles along the current direction
	private void move(boolean unitize)
	{
		int x = 0;
		int y = 0;

		switch (direction)
		{
			case 0: // right
				x = 3;
				y = 0;
				break;
			case 1: // right/up
				x = 2;
				y = -2;
				break;
			case 2: // up
				x = 0;
				y = -3;
				break;
			case 3: // left/up
				x = -2;
				y = -2;
				break;
			case 4: // left
				x = -3;
				y = 0;
				break;
			case 5: // left/down
				x = -2;
				y = 2;
				break;
			case 6: // down
				x = 0;
				y = 3;
				break;
			case 7: // right/down
				x = 2;
				y = 2;
				break;
			default:
				break;
		}
		// Cuts each non-zero axis to a single step, so a turning projectile moves 8 px per axis
		// instead of up to 24.
		if (unitize)
		{
			x = (x == 0 ? 0 : x / Math.abs(x));
			y = (y == 0 ? 0 : y / Math.abs(y));
		}
		savedX = pixelX;
		savedY = pixelY;
		int i = 0;

		int anx = Math.abs(x);
		int any = Math.abs(y);

		// Each pass moves 8 px on every axis that still has steps left. Direction 1 moves (+16,
		// -16), and its third pass moves nothing but still runs the checks.
		while (i < 3)
		{
			if (anx > 0)
			{
				pixelX += (x > 0 ? 8 : -8);
			}
			if (any > 0)
			{
				pixelY += (y > 0 ? 8 : -8);
				// Vertical moves keep tileY in step with pixelY, at one row per 8 px.
				tileY += (y > 0 ? 1 : -1);
			}

			// Ends the effect once neither the target nor the sprite is on screen.
			if (!Battle.actors[targetIndex].isOnScreen() && !sprite.isVisibleAt(pixelX - facing, pixelY - animFrame, 20))
			{
				active = false;
				return;
			}

			// Checked after every pass, so the projectile stops on reaching the target instead of
			// passing it.
			if (getDirection() == -1)
			{
				startFall();
				return;
			}

			++i;
			anx--;
			any--;
		}
	}

	/**
	 * Turns the homing projectile into the -19 impact. The target is put into state 12, which
	 * update then watches, and the renderer is swapped. pixelX stays where the projectile reached,
	 * within one column of the target.
	 */
	private void startFall()
	{
		Battle.actors[targetIndex].setState((byte) 12);
		frame = 0;
		action = -19;
		pixelY = (short) (Battle.actors[targetIndex].pixelY - 32);
		facing = 13;
		animFrame = 22;
		releaseSprite();
		sprite = new SpriteRenderer(89, 1);
	}

	/**
	 * Most actions only count frames and clear active at a fixed length; the rest move, probe the
	 * map or chain into another action with frame reset.
	 */
	protected void update()
	{
		if (!active)
		{
			return;
		}

		++frame;

		switch (action)
		{
			case -23:
			case -22:
			case -20:
			case -12:
			case -11:
			case 1:
			case 2:
			case 3:
			case 36:
				if (frame >= 5)
				{
					active = false;
				}
				break;
			case 22:
				if (frame == 2)
				{
					// Drops 8 px once on frame 2, then shares the three-frame lifetime below.
					pixelY += 8;
				}
				// fall through
			case -21:
			case -17:
			case -14:
			case -13:
			case 0:
			case 9:
			case 37:
				if (frame >= 3)
				{
					active = false;
				}
				break;
			case -19:
				// The impact lasts only while the target is still in the state 12 that startFall
				// set and its stateTimer is at most 5.
				if (Battle.actors[targetIndex].state == 12 && Battle.actors[targetIndex].stateTimer <= 5)
				{
					break;
				}
				active = false;
				break;
			case 32:
				// Converts to -18 on its first update and falls into the homing code; from then on
				// only the -18 case runs.
				if (frame >= 1)
				{
					action = -18;
				}
				// fall through
			case -18:
				// homing projectile steering towards the target actor
				if (frame == 1)
				{
					// First homing tick: it restarts 32 px in front of the hero, aims, and goes
					// straight; a target already in reach triggers the impact at once.
					pixelX = (short) (Battle.hero.pixelX + (Battle.hero.facingRight ? 32 : -32));
					direction = getDirection();
					turnMode = 0;
				}
				if (frame >= 1)
				{
					if (frame == 1)
					{
						if (direction == -1)
						{
							startFall();
							return;
						}
						move(false);
						break;
					}

					byte newDirection = getDirection();

					if (newDirection == -1)
					{
						startFall();
						return;
					}

					int distance = distanceSquared();
					int delta = newDirection - direction;
					int abs = Math.abs(delta);

					// Far away, being one octant off is ignored, and a larger offset starts a turn
					// that lasts until the heading matches. (delta > 0) ^ (abs > 4) picks the
					// short way round: from 0 towards 2 gives mode 1 and heading 1, and from 1
					// towards 7 gives mode 2 and heading 0. A reversal picks a side at random, and
					// moves shrink to single steps while turning.
					if (distance > 9)
					{
						switch (turnMode)
						{
							case 0:
								if (abs > 1)
								{
									if (abs == 4)
									{
										turnMode = GameUtil.oneIn(2) ? (byte) 1 : (byte) 2;
										break;
									}
									turnMode = ((delta > 0) ^ (abs > 4)) ? (byte) 1 : (byte) 2;
								}
								break;
							default:
								// During a turn, a reversal keeps the current side; only full
								// alignment ends the turn.
								if (abs > 0)
								{
									if (abs != 4)
									{
										turnMode = ((delta > 0) ^ (abs > 4)) ? (byte) 1 : (byte) 2;
									}
									break;
								}
								turnMode = 0;
								break;
						}
						if (turnMode != 0)
						{
							direction = (byte) GameUtil.wrapValue(false, direction, 0, 7, turnMode == 1 ? 1 : -1);
						}
						move(turnMode != 0);
						break;
					}

					// Within three tiles it turns at once and keeps full speed. From heading 0
					// with the target in octant 3, delta 3 gives mode 1; that is a sharp turn, so
					// the heading jumps by two to 2.
					if (abs > 0)
					{
						if (abs == 4)
						{
							if (turnMode == 0)
							{
								turnMode = GameUtil.oneIn(2) ? (byte) 1 : (byte) 2;
							}
						}
						else
						{
							turnMode = ((delta > 0) ^ (abs > 4)) ? (byte) 1 : (byte) 2;
						}
					}
					else
					{
						turnMode = 0;
					}
					if (turnMode != 0)
					{
						// A turn of one octant each way (abs 1, or 7 across the wrap) steps by
						// one; anything else steps by two.
						boolean sharp = abs != 1 && abs != 7;
						direction = (byte) GameUtil.wrapValue(false, direction, 0, 7, turnMode == 1 ? (sharp ? 2 : 1) : (sharp ? -2 : -1));
					}
					move(false);
				}
				break;
			case -16:
			case 16:
			case 38:
				if (frame >= 7)
				{
					active = false;
				}
				break;
			case -15:
				// From frame 3, each odd frame moves 1 px, down on frames 3, 7, 11 and up on 5, 9,
				// 13, a small bob that lasts until frame 27.
				if (frame >= 3 && (frame & 1) == 1)
				{
					pixelY += ((frame - 3) % 4) < 2 ? 1 : -1;
				}
				if (frame >= 27)
				{
					active = false;
				}
				break;
			case -1:
				if (frame >= 36)
				{
					active = false;
				}
				break;
			case 4:
				if (frame >= 11)
				{
					active = false;
				}
				break;
			case 10:
				// Waits out the random start delay from spawn.
				if (frame < 1)
				{
					return;
				}
				if (frame >= 8)
				{
					active = false;
					return;
				}
				// Frames 1 to 3 move 25, 50 and 75 px, which uses up the 150 px start offset.
				if (frame <= 3)
				{
					int step = 25 * frame;
					pixelX += Battle.hero.facingRight ? step : -step;
					pixelY += step;
					int row = Battle.findRowFrom(true, pixelX, 0);
					blocked = tileY < row;
					// On arrival, hit records floor below it, and without floor the row moves to
					// findCeilingRow. The landing sprite 84 plays only if the effect is not
					// blocked and is on floor or at or above the row from findRowFrom(false, ...).
					// Otherwise frame jumps to 8, paint shows one closing image, and the next
					// update ends it.
					if (frame == 3)
					{
						int floorRow = Battle.findRowFrom(false, pixelX, row);
						if (Battle.hasFloorBelow(pixelX, pixelY, 2))
						{
							hit = true;
						}
						if (!hit)
						{
							tileY = (byte) Battle.findCeilingRow(pixelX, tileY, 2);
						}
						if (!blocked && (tileY <= floorRow || hit))
						{
							facing = 12;
							animFrame = 101;
							releaseSprite();
							sprite = new SpriteRenderer(84, 1);
							break;
						}
						frame = 8;
					}
				}
				break;
			case 11:
			case 40:
			case 51:
			case 52:
				if (frame >= 6)
				{
					active = false;
				}
				break;
			case 12:
			case 13:
			case 28:
				if (frame >= 8)
				{
					active = false;
				}
				break;
			case 14:
				// change row every 2 frames
				switch (frame >> 1)
				{
					case 1:
						tileY = (byte) (Battle.hero.tileY + 3);
						break;
					case 2:
						tileY = (byte) (Battle.hero.tileY - 3);
						break;
					// A wall in the box left of the hero sets hit on frames 8 and 9, frames 10 and
					// 11 check a box to its right, and frames 12 and 13 clear hit.
					case 4:
						tileY = (byte) (Battle.hero.tileY + 5);
						if (Battle.hitsWall(Battle.hero.pixelX - 104, Battle.hero.pixelY, 80, 40))
						{
							hit = true;
						}
						break;
					case 5:
						if (Battle.hitsWall(Battle.hero.pixelX + 24, Battle.hero.pixelY + 8, 96, 32))
						{
							hit = true;
						}
						break;
					case 6:
						tileY = (byte) (Battle.hero.tileY - 5);
						hit = false;
						break;
					default:
						break;
				}
				if (tileY < 0)
				{
					tileY = 0;
				}
				if (frame >= 16)
				{
					active = false;
				}
				break;
			case 15:
				// Frame 2 shifts the drawn sprite 4 px in the hero's facing direction and frame 3
				// undoes it. Frames 3 and 4 advance up to 8 and 16 px, stopping at a column that
				// isClear accepts. At frame 4 it becomes action 16 with sprite 92, which ends
				// after seven frames.
				switch (frame)
				{
					case 2:
						facing += (Battle.hero.facingRight ? -4 : 4);
						break;
					case 3:
						facing += (Battle.hero.facingRight ? 4 : -4);
						// fall through
					case 4:
						pixelX += scanDistance(Battle.hero.facingRight, frame - 2, pixelX, 0, tileY);
						break;
					default:
						break;
				}
				if (frame >= 4)
				{
					action = 16;
					frame = 0;
					pixelY = (short) (Battle.hero.pixelY - 1);
					facing = 43;
					animFrame = 48;
					releaseSprite();
					sprite = new SpriteRenderer(92, 1);
				}
				break;
			case 17:
				if (frame >= 2)
				{
					active = false;
				}
				break;
			case 18:
				if (frame >= 40)
				{
					active = false;
				}
				break;
			case 19:
				if (frame >= 12)
				{
					active = false;
				}
				break;
			case 20:
			case 21:
				if (frame >= 22)
				{
					active = false;
				}
				break;
			case 23:
				// On its first tick it drops to row 0 and is cancelled if
				// hero.isStepBlocked(false) returns true.
				if (frame == 1)
				{
					tileY = 0;

					if (Battle.hero.isStepBlocked(false))
					{
						active = false;
					}
				}
				else if (frame >= 10)
				{
					active = false;
				}
				break;
			case 24:
				// Scripted bounce: a 3 px dip, a 179 px rise over frames 6 to 9, a 200 px drop on
				// 10 and 11, and a 180 px rise over 17 to 19.
				switch (frame)
				{
					case 5:
						pixelY += 3;
						break;
					case 6:
						pixelY -= 80;
						break;
					case 7:
						pixelY -= 50;
						break;
					case 8:
						pixelY -= 30;
						break;
					case 9:
						pixelY -= 19;
						// At the top it scans up to three columns forward, moves two rows down and
						// probes for floor at that row's ground line, falling back to
						// findCeilingRow when there is none.
						pixelX += scanDistance(Battle.hero.facingRight, 3, pixelX, 0, tileY);
						tileY += 2;
						hit = Battle.hasFloorBelow(pixelX, Battle.groundY + (tileY << 3), 8);

						if (!hit)
						{
							tileY = (byte) Battle.findCeilingRow(pixelX, tileY, 8);
						}
						break;
					case 10:
						pixelY += 80;
						break;
					case 11:
						pixelY += 120;
						break;
					case 17:
						pixelY -= 80;
						break;
					case 18:
						pixelY -= 60;
						break;
					case 19:
						pixelY -= 40;
						break;
					default:
						break;
				}
				if (frame >= 20)
				{
					active = false;
				}
				break;
			case 25:
				// Moves 48 px per frame until its left edge passes the right edge of the buffer
				// rectangle.
				pixelX += 48;
				if (pixelX - facing >= GameUtil.bufferRect.getRight())
				{
					active = false;
				}
				break;
			case 26:
				switch (frame)
				{
					case 5:
						pixelY += 3;
						break;
					case 6:
						pixelY -= 61;
						pixelX += Battle.hero.facingRight ? 6 : -6;
						break;
					case 7:
						pixelY -= 12;
						pixelX += Battle.hero.facingRight ? -5 : 5;
						break;
					default:
						break;
				}
				if (frame >= 9)
				{
					active = false;
				}
				break;
			case 27:
				if (frame >= 13)
				{
					active = false;
				}
				break;
			case 29:
			case 34:
			case 35:
				if (frame >= 4)
				{
					active = false;
				}
				break;
			case 30:
				// From frame 3 it flies 32 px per frame. From frame 5, once the mirrored sprite is
				// no longer visible, it ends and puts the hero into state 0.
				if (frame > 2)
				{
					pixelX += Battle.hero.facingRight ? 32 : -32;
					if (frame > 4 && !sprite.isVisibleAt(pixelX + (Battle.hero.facingRight ? (int) facing : -facing), pixelY - animFrame, Battle.hero.facingRight ? 24 : 20))
					{
						active = false;
						Battle.hero.setState((byte) 0);
					}
				}
				break;
			case 31:
			case 42:
				if (frame >= 9)
				{
					active = false;
				}
				break;
			case 33:
				if (frame < 1)
				{
					return;
				}
				if (pixelY < Battle.groundY + (tileY << 3))
				{
					pixelY += 30 + 10 * frame;
				}
				if (pixelY >= Battle.groundY + (tileY << 3))
				{
					if (tileY <= Battle.mapRows && !blocked)
					{
						pixelY = (short) (Battle.groundY + (tileY << 3));
						// The post-decrement passes the ground line to hasFloorBelow and then
						// leaves the sprite one pixel above it; the effect continues as action 16.
						hit = Battle.hasFloorBelow(pixelX, pixelY--, 2);
						action = 16;
						frame = 0;
						facing = 43;
						animFrame = 48;
						releaseSprite();
						sprite = new SpriteRenderer(92, 1);
						break;
					}
					active = false;
				}
				break;
			case 39:
				if (frame >= 7)
				{
					active = false;
				}
				break;
			case 41:
				if (frame >= 13)
				{
					active = false;
				}
				break;
			case 50:
			case 53:
				// Loops frames 0 to 5 and never ends on its own; paint has no case for these
				// actions, and drawSprite picks their image.
				if (frame > 5)
				{
					frame = 0;
				}
				break;
			case 54:
				if (frame >= 18)
				{
					active = false;
				}
				break;
			default:
				// Actions without a case here, including the crawlers 5 to 8, run collide on every
				// tick.
				collide();
				break;
		}
	}

	/**
	 * Returns the signed pixel distance to the first column, in 8 px steps from currentX, that
	 * isClear accepts, or steps * 8 if none does. Going right with 3 steps, acceptance at the
	 * second column returns 8, and no acceptance returns 24.
	 */
	private int scanDistance(boolean direction, int steps, int currentX, int offset, int currentTileY)
	{
		for (int c = 0; c < steps; ++c)
		{
			if (isClear(direction, currentX, offset, currentTileY))
			{
				return (c * (direction ? 8 : -8));
			}

			currentX += (direction ? 8 : -8);
		}

		return steps * (direction ? 8 : -8);
	}

	/**
	 * True when newX is at or past the buffer edge in the direction of travel. It is also true
	 * when, for the column of newX or the one left of it, rows tileY - 1 and tileY are each either
	 * outside the map or reported true by isSolidDefault.
	 */
	private boolean isClear(boolean direction, int currentX, int offset, int currentTileY)
	{
		int newX = currentX + (direction ? offset : -offset);

		if ((direction ? (newX >= GameUtil.bufferRect.getRight()) : (newX <= GameUtil.bufferRect.getLeft())))
		{
			return true;
		}

		for (int j = -1; j <= 0; ++j)
		{
			int row = currentTileY - 1;

			for (; row <= currentTileY; ++row)
			{
				// stop at the first row inside the map that is not walkable
				if (GameUtil.inRange(row, 0, Battle.mapRows - 1) && !Battle.isSolidDefault(((newX >> 3) + (row * Battle.mapColumns)) + j))
				{
					break;
				}
			}

			if (row > currentTileY)
			{
				// All rows clear
				return true;
			}
		}

		return false;
	}

	/**
	 * Draws at any point with the effect's anchors, for the -18 trail. For 50 and 53 the argument
	 * is ignored and the image is 21 + this.frame / 2, so frames 0 to 5 show 21, 21, 22, 22, 23,
	 * 23.
	 */
	public void drawSprite(int x, int y, int frame)
	{
		int f = 21;
		byte frameIndex;

		switch (action)
		{
			case 50:
			case 53:
				frameIndex = (byte) (f + (this.frame >> 1));
				break;
			default:
				frameIndex = (byte) frame;
				break;
		}

		sprite.drawLayer(false, 0, x - facing, y - animFrame, 20, 0, frameIndex, true, (byte) 0x7F, (byte) 0x7F);
	}

	/**
	 * Mirrored draws take the flip from the hero or the target, put the x reference at pixelX +
	 * facing or pixelX - facing, and switch the 24/20 and 2/0 arguments together. Plain draws put
	 * the left edge at pixelX - facing + offset. Every action that reaches drawOther sets
	 * targetIndex in spawn.
	 */
	private void drawAt(boolean heroRelative, boolean mirrored, int frame, int overlayFrame, int offset)
	{
		if (mirrored)
		{
			boolean flipX = heroRelative ? Battle.hero.facingRight : Battle.actors[targetIndex].facingRight;
			sprite.drawLayer(false, 0, pixelX + (flipX ? (int) facing : -facing), pixelY - animFrame, flipX ? 24 : 20, flipX ? 2 : 0, (byte) frame, true, (byte) overlayFrame, (byte) 0x7F);
		}
		else
		{
			sprite.drawLayer(false, 0, pixelX - facing + offset, pixelY - animFrame, 20, 0, (byte) frame, true, (byte) overlayFrame, (byte) 0x7F);
		}
	}

	private void drawSide(boolean mirrored, int frame, int overlayFrame)
	{
		drawAt(true, mirrored, frame, overlayFrame, 0);
	}

	private void drawOther(boolean mirrored, int frame, int overlayFrame)
	{
		drawAt(false, mirrored, frame, overlayFrame, 0);
	}

	/**
	 * Each action picks an image and overlay per frame; f and overlay start at 127 and change only
	 * in the table-driven cases.
	 */
	protected void paint(Graphics graphics)
	{
		if (!active)
		{
			return;
		}

		int f = 127;
		int overlay = 127;

		switch (action)
		{
			case -23:
			case -21:
			case 34:
			case 35:
			case 37:
			case 40:
				drawOther(true, 21 + frame, 127);
				break;
			case -22:
			case -12:
				// Two halves: the first at pixelX with transform 2, and the second facing pixels
				// further on, forming a mirrored pair.
				for (int col = 0; col < 2; col++)
				{
					sprite.drawLayer(false, 0, pixelX + col * facing, pixelY, col == 0 ? 40 : 36, col == 0 ? 2 : 0, (byte) (21 + frame), true, (byte) 127, (byte) 127);
				}
				break;
			case -20:
				// Drawn from the target's own x, since spawn never sets pixelX for -20.
				sprite.drawLayer(false, 0, Battle.actors[targetIndex].pixelX + (Battle.actors[targetIndex].facingRight ? -facing : (int) facing), pixelY, Battle.actors[targetIndex].facingRight ? 40 : 36, Battle.actors[targetIndex].facingRight ? 2 : 0, (byte) (21 + frame), true, (byte) 127, (byte) 127);
				break;
			case -19:
				drawSide(false, Battle.hero.charged && Battle.actors[targetIndex].stateTimer > 1 ? 22 : 21, 127);
				break;
			case -18:
				// trail between the previous and current position
				if (frame > 1)
				{
					drawSprite(savedX, savedY, 24);
					// Midpoint by halving: a saved x of 100 and a current x of 124 give 112.
					drawSprite(savedX + ((pixelX - savedX) >> 1), savedY + ((pixelY - savedY) >> 1), 23);
				}
				drawSide(false, 22, 127);
				break;
			case -17:
			case -13:
			case 22:
			case 28:
				drawSide(true, 21 + frame, 127);
				break;
			case -16:
				// Seven-frame script with overlays 22, 24 and 25 on the first three frames.
				switch (frame)
				{
					case 0:
						drawSide(false, 21, 22);
						break;
					case 1:
						drawSide(false, 23, 24);
						break;
					case 2:
						drawSide(false, 23, 25);
						break;
					case 3:
						drawSide(false, 23, 127);
						break;
					case 4:
						drawSide(false, 26, 127);
						break;
					case 5:
						drawSide(false, 21, 127);
						break;
					case 6:
						drawSide(false, 22, 127);
						break;
					default:
						break;
				}
				break;
			case -15:
				switch (frame)
				{
					case 0:
					case 26:
						drawSide(true, 21, 127);
						break;
					case 1:
					case 25:
						drawSide(true, 22, 127);
						break;
					case 2:
					case 3:
					case 4:
						drawSide(true, 23, 127);
						break;
					default:
						drawSide(true, 23, 24);
						break;
				}
				break;
			case -14:
				for (int c = 0; c < 2; c++)
				{
					// Two copies 67 px apart.
					drawAt(true, false, 21 + frame, 127, c * 67);
				}
				break;
			case 38:
				// Draws nothing during the random delay, then falls through to the plain sequence.
				if (frame < 0)
				{
					return;
				}
			case -11:
			case 0:
			case 1:
			case 9:
			case 16:
			case 21:
			case 32:
				drawSide(false, 21 + frame, 127);
				break;
			case -1:
				// 36-frame script: it rises through images 21 to 23, alternates overlays 25 and 26
				// on 24 during frames 5 to 10, holds 27 (with overlay 28 on frame 11), and
				// reverses on frames 33 to 35.
				switch (frame)
				{
					case 0:
					case 35:
						f = 21;
						break;
					case 1:
					case 34:
						f = 22;
						break;
					case 2:
					case 3:
					case 4:
					case 33:
						f = 23;
						break;
					case 5:
					case 7:
					case 9:
						f = 24;
						overlay = 25;
						break;
					case 6:
					case 8:
					case 10:
						f = 24;
						overlay = 26;
						break;
					case 11:
						f = 27;
						overlay = 28;
						break;
					default:
						f = 27;
						break;
				}

				drawSide(true, f, overlay);
				break;
			case 2:
				// A 2 by 2 grid starting 39 px ahead of pixelX, with rows 45 px apart. Each later
				// copy is 2 px further back, and each column adds 65 px back and 2 px down. The
				// base image shows only on frames 0 to 3.
				if (frame > 0)
				{
					int x1 = pixelX + (Battle.hero.facingRight ? 39 : -39);
					int y1 = pixelY - 26;

					for (int col = 0; col < 2; col++)
					{
						for (int row = 0; row < 2; row++)
						{
							sprite.drawLayer(false, 0, x1 - facing, y1 - animFrame + row * 45, 20, 0, (byte) (21 + frame), true, (byte) 127, (byte) 127);
							x1 += (Battle.hero.facingRight ? -2 : 2);
						}

						x1 += (Battle.hero.facingRight ? -65 : 65);
						y1 += 2;
					}
				}
				if (frame < 4)
				{
					drawSide(false, 21 + frame, 127);
				}
				break;
			case 3:
				// Anchored to the hero's x rather than pixelX, like -20 is to its target.
				sprite.drawLayer(false, 0, Battle.hero.pixelX + (Battle.hero.facingRight ? -facing : (int) facing), pixelY, Battle.hero.facingRight ? 40 : 36, Battle.hero.facingRight ? 2 : 0, (byte) (21 + frame), true, (byte) 127, (byte) 127);
				break;
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
				// Action 4 flickers by the table, and unlisted frames keep 127. Actions 5 and 6
				// show 21 on even frames and 22 on odd ones, and 7 and 8 the reverse.
				if (action == 4)
				{
					switch (frame)
					{
						case 0:
						case 4:
						case 9:
							f = 21;
							break;
						case 2:
						case 6:
						case 7:
						case 8:
						case 10:
							f = 22;
							break;
						default:
							break;
					}
				}
				else
				{
					f = ((action < 7) ^ ((frame & 1) == 0)) ? 22 : 21;
				}
				sprite.drawLayer(false, 0, pixelX, pixelY, 33, 0, (byte) f, true, (byte) 127, (byte) 127);
				break;
			case 10:
				if (frame < 0)
				{
					return;
				}
				if (frame >= 8)
				{
					drawSide(true, 23, 127);
					break;
				}
				// Frames 0 to 2 show the mirrored falling images 21 to 23, frames 3 to 7 the
				// landing sprite's images 21 to 25, and frame 8 the closing image after a failed
				// landing.
				drawSide(frame <= 2, 21 + frame + (frame <= 2 ? 0 : -3), 127);
				break;
			case 11:
				drawSide(false, 21 + frame % 3, 127);
				break;
			case 12:
			case 13:
			case 14:
			case 19:
			case 20:
			case 51:
			case 52:
			case 54:
				// Each image is held for two frames.
				drawSide(false, 21 + (frame >> 1), 127);
				break;
			case 15:
				drawSide(false, 21 + (frame == 0 ? 0 : frame - 1), 127);
				break;
			case 17:
			case 25:
				drawSide(false, 21, 127);
				break;
			case 18:
				// Drawn as rings rather than a sprite, since spawn makes no renderer for this
				// action.
				drawRing(graphics, pixelX, pixelY + 41, frame);
				break;
			case 23:
				drawSide(true, 21 + (frame > 0 ? 1 : 0), 127);
				break;
			case 24:
				drawSide(false, frame <= 8 ? 21 : (frame >= 11 && frame <= 17 ? 23 : 22), 127);
				break;
			case 26:
				drawSide(true, frame == 8 ? 23 : frame == 7 ? 22 : 21, 127);
				break;
			case 27:
				switch (frame)
				{
					case 0:
					case 4:
						f = 21;
						break;
					case 2:
					case 6:
						f = 22;
						break;
					case 8:
					case 12:
						f = 23;
						break;
					case 10:
						f = 24;
						break;
					default:
						break;
				}
				drawSide(false, f, overlay);
				break;
			case 29:
				drawSide(true, 21 + (frame <= 1 ? 0 : frame == 2 ? 1 : 2), 127);
				break;
			case 30:
				if (frame >= 2)
				{
					drawSide(true, 0, (frame == 2 ? 127 : 21 + ((frame == 3) ? 0 : 1)));
				}
				break;
			case 31:
				// Frame 3 passes 127 as the image, and later frames step back by one, so frame 4
				// shows 24.
				drawSide(false, frame == 3 ? 127 : 21 + (frame < 3 ? (int) frame : frame - 1), 127);
				break;
			case 33:
				drawSide(false, 22, 127);
				break;
			case 36:
				// Images 21, 22, 23, 23, 22 for frames 0 to 4.
				drawOther(true, 21 + (frame <= 2 ? frame : frame == 3 ? 2 : 1), 127);
				break;
			case 39:
				drawSide(false, 21 + (frame <= 2 ? 0 : frame - 2), 127);
				break;
			case 41:
				switch (frame)
				{
					case 0:
					case 5:
					case 10:
						f = 21;
						break;
					case 2:
					case 7:
					case 12:
						f = 22;
						break;
					default:
						break;
				}
				drawSide(false, f, overlay);
				break;
			case 42:
				switch (frame)
				{
					case 0:
					case 3:
					case 5:
					case 8:
						f = 21;
						break;
					case 1:
					case 6:
						f = 22;
						break;
					default:
						break;
				}
				drawSide(false, f, overlay);
				break;
			default:
				break;
		}
	}

	// concentric yellow ellipses that grow in and shrink out over 40 frames
	public static final void drawRing(Graphics g, int x, int y, int frame)
	{
		g.setColor(0xfff000);

		int num = 3;

		// The ring count ramps up over the first six frames and down over the last six: frames 0
		// and 1 give one ellipse, frame 20 gives four, and frame 37 gives two.
		if (frame < 6)
		{
			num = frame >> 1;
		}
		else if (frame > 34)
		{
			num = (40 - frame) >> 1;
		}

		int c = 0;
		int width = 5;

		while (c <= num)
		{
			// Each ellipse is 6 * width by 2 * width, centred on (x, y) and moved to screen space
			// by subtracting the buffer's top-left corner. Widths run 5, 15, 30, 50, so the
			// outermost is 300 by 100.
			g.drawArc(x - (width * 3) - GameUtil.bufferRect.getLeft(), y - width - GameUtil.bufferRect.getTop(), width * 6, width << 1, 0, 360);
			c++;
			width += 5 * (c + 1);
		}
	}

	/**
	 * Clears the field after releasing, so a second call does nothing.
	 */
	protected void releaseSprite()
	{
		if (sprite != null)
		{
			sprite.release();
			sprite = null;
		}
	}

	/**
	 * Moves crawlers 5 to 8 over the tile map. They pause on frames 1 to 3, take 3 steps (5 and 6)
	 * or 5 steps (7 and 8) on the spawn frame, and 5 steps from frame 4 on. After a move that
	 * leaves the sprite visible, hit records floor, or tileY moves by findCeilingRow; otherwise
	 * the effect ends.
	 */
	private void collide()
	{
		switch (action)
		{
			case 5:
			case 6:
			case 7:
			case 8:
			{
				if (frame >= 1 && frame <= 3)
				{
					break;
				}

				int steps = 5;

				if (frame == 0)
				{
					switch (action)
					{
						case 5:
						case 6:
							steps = 3;
							break;
						default:
							break;
					}
				}

				if (checkTiles(steps) && sprite.isVisibleAt(pixelX, pixelY, 33))
				{
					hit = Battle.hasFloorBelow(pixelX, pixelY, 6);

					if (!hit)
					{
						tileY = (byte) Battle.findCeilingRow(pixelX, tileY, 6);
					}
					break;
				}

				active = false;
				return;
			}
			default:
				break;
		}
	}

	/**
	 * Alternates horizontal steps on even i with vertical steps on odd i, so 5 steps try three
	 * horizontal and two vertical moves (up to 24 and 16 px). Every step runs, and the result is
	 * true if any step moved.
	 */
	private boolean checkTiles(int length)
	{
		boolean hit = false;

		for (int i = 0; i < length; ++i)
		{
			boolean _hit = (i & 1) == 0 ? canStepForward() : stepDown();

			if (!hit)
			{
				hit = _hit;
			}
		}

		return hit;
	}

	/**
	 * Horizontal crawl step: 5 and 7 go left, 6 and 8 right. It checks the cell 4 columns behind
	 * or 3 ahead on the row of pixelY - 8, then the next row. If either cell is off the map or not
	 * tile value 2, it moves 8 px and returns true; only two cells of value 2 stop it.
	 */
	private boolean canStepForward()
	{
		boolean backward;

		switch (action)
		{
			case 5:
			case 7:
				backward = true;
				break;
			default:
				backward = false;
				break;
		}

		int i = (((pixelY - Battle.groundY - 8)) >> 3) * Battle.mapColumns + (pixelX >> 3) + (backward ? -4 : 3);

		for (int j = 0; j < 2; j++)
		{
			if (!GameUtil.inRange(i, 0, Battle.mapData.length - 1) || Battle.mapData[i] != 2)
			{
				pixelX += (backward ? -8 : 8);
				return true;
			}

			i += Battle.mapColumns;
		}

		return false;
	}

	/**
	 * Vertical crawl step: 5 and 6 rise, 7 and 8 sink. A rising step scans six cells from three
	 * columns left on the row of pixelY - 8 and refuses if any in-map cell holds 2; a sinking step
	 * is never refused. After moving 8 px it refreshes tileY through updateTileY.
	 */
	private boolean stepDown()
	{
		boolean rising;

		switch (action)
		{
			case 5:
			case 6:
				rising = true;
				break;
			default:
				rising = false;
				break;
		}

		int i = (((pixelY - Battle.groundY - (rising ? 8 : 0))) >> 3) * Battle.mapColumns + (pixelX >> 3) - 3;

		if (rising)
		{
			for (int j = 0; j < 6; j++)
			{
				if (GameUtil.inRange(i, 0, Battle.mapData.length - 1) && Battle.mapData[i] == 2)
				{
					return false;
				}

				i++;
			}
		}

		pixelY += (rising ? -8 : 8);

		super.updateTileY();

		return true;
	}
}
