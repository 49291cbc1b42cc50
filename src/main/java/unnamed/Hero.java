package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The player: Character pose 0 (frames 21..75, extents of three tiles each side). Monsters read
 * state and stateTimer for their reach and reactions, and hit him through targetValue and
 * setState 11, 26, 27 or 29. States: 0 idle, 2 walk, 3..7 combo, 8 juggle, 9 dash, 11 hurt,
 * 13/16/28 magic, 14 hold, 17/18 special, 26 knocked down, 27 down, 29 held by boss 10.
 */
public class Hero extends Character {
	// Saved with the settings: lives, special gauge 0..100, magic charges, chosen magic 0..2
	public static byte lives;
	public static byte energy;
	public static byte magicCharges;
	public static byte chosenMagic;
	public int score;
	// Particle slot of the magic in flight (Enemy reads it for state 16)
	public byte magicSlot;
	// Particle slot the special's homing orbs start from (Effect action 32)
	public byte specialSlot;
	public boolean defeated;
	// False while the special holds its captured monsters; charged while it strikes them
	public boolean finished = true;
	public boolean charged;
	// Set by boss 10's charge: that stun lasts longer
	public boolean longStun;
	public boolean holding;
	// Knock-back toward larger x; Enemy sets it before setState(11/26/27/29)
	public boolean reversed;
	// Results of performAction 1, 2 and 3: launched, knocked flying, grabbed
	public boolean launchedFoe;
	public boolean knockedFoeAway;
	public boolean grabbedFoe;
	public int rollBase;
	public boolean specialActive;
	public boolean busy;
	public boolean cameraInit;
	public boolean levelEnded;
	// Lowest camera top: the stage height less the view
	private short floorTop;
	// Last arrow pressed (2 left, 3 right) and the frame count seen before this press
	private byte tap;
	private int gap;
	// Centre pressed during a combo blow
	private boolean chain;

	public Hero() {
		targetValue = GameUtil.savedHealth;
		// Draw offset: frames are anchored 24 px behind pixelX
		facing = 24;
	}

	/**
	 * Stage start at x 64, in the middle of the open rows there, facing right. Score, health,
	 * lives, gauge and magic carry over. height is the stage art's height.
	 */
	protected void begin(boolean unused, int height) {
		floorTop = (short) (height - GameUtil.bufferRect.getAbsHeight());
		rollBase = (SceneManager.state - 10) * 5;
		pixelX = 64;
		int top = Battle.findRowFrom(true, 64, 0);
		pixelY = (short) (Battle.groundY + ((top + Battle.findRowFrom(false, 64, top)) >> 1 << 3));
		updateTileY();
		facingRight = true;
		levelEnded = holding = false;
		currentValue = targetValue;
		setState((byte) 0);
	}

	// "Continue" after game over
	protected void restart() {
		lives = 3;
		targetValue = currentValue = 100;
		setState((byte) 0);
	}

	protected void setState(byte s) {
		super.setState(s);
		currentIndex = (short) (21 + s);
		// Flags that last exactly as long as their states, so any blow that interrupts clears them
		flagC = s == 17 || s == 18 || s == 26 || s == 27;
		specialActive = busy = s == 17 || s == 18;
		finished = s != 17;
		charged = s == 18;
		longStun &= s == 11;
		chain = false;
		if (s == 11 || s == 26 || s == 27) {
			facingRight = !reversed;
		}
	}

	protected void update() {
		// was*Key is the last key pressed while it is held; is*Key only on the frame it goes down
		int dir = GameUtil.wasUpKey() ? 0 : GameUtil.wasDownKey() ? 1 : GameUtil.wasLeftKey() ? 2 : GameUtil.wasRightKey() ? 3 : -1;
		int pdir = GameUtil.isLeftKey() ? 2 : GameUtil.isRightKey() ? 3 : -1;
		boolean press = GameUtil.hasKey();
		if (GameUtil.isKeyOne() || GameUtil.isKeyThree()) {
			chosenMagic = (byte) GameUtil.wrapValue(false, chosenMagic, 0, 2, GameUtil.isKeyOne() ? -1 : 1);
		}
		switch (state) {
			case 0, 2 -> control(dir, pdir, press);
			case 3, 4, 5, 6, 7, 8 -> {
				chain |= GameUtil.isCenterKey();
				if (stateTimer == 1) {
					// Holding, 3 pummels and 5 throws; else 5 launches, 7 knocks down and 8 sends
					// the launched monster flying
					byte action = (byte) (state == 5 ? (holding ? 6 : 1) : state == 7 ? 8 : state == 8 ? 2 : holding ? 4 : 0);
					holding &= action != 6;
					hit(action);
					fx((state & 1) == 0 ? -13 : -17, 0);
					// A launched monster stays up only if the hero is in state 8 on its next tick
					if (launchedFoe) {
						setState((byte) 8);
					}
				} else if (stateTimer > 3) {
					setState(holding ? (byte) 14 : chain && state < 7 ? (byte) (state + 1) : 0);
				}
			}
			case 9 -> {
				// The flash dash: 16 px a tick through the monsters, a blow ahead, then one behind
				if (stateTimer < 6) {
					step(false);
					step(false);
				}
				if (stateTimer == 2) {
					hit((byte) 0);
				} else if (stateTimer == 8) {
					hit((byte) 5);
				} else if (stateTimer > 9) {
					setState((byte) 0);
				}
			}
			case 11 -> {
				if (stateTimer < 2) {
					step(true);
				}
				if (stateTimer > (longStun ? 12 : 4)) {
					setState((byte) 0);
				}
			}
			case 13, 16, 28 -> {
				// The magic lasts as long as its particle, hitting every monster it reaches that
				// is not already reeling; each kind doubles on the poses it matches
				if (!Battle.particles[magicSlot].active) {
					setState((byte) 0);
				} else {
					for (int i = 0; i < Battle.actors.length; i++) {
						Enemy a = Battle.actors[i];
						if (a.canAttackFrom(false) && a.canReachUnit(magicSlot)) {
							a.applyAction((byte) (state == 16 ? 1 : state == 28 ? 2 : 3));
							a.setState((byte) 10);
							gain(20);
						}
					}
				}
			}
			case 14 -> {
				// Held until the monster breaks free of its state 8; 5 pummels, an arrow throws
				holding = false;
				for (int i = 0; i < Battle.actors.length; i++) {
					holding |= Battle.actors[i].active && Battle.actors[i].state == 8;
				}
				if (!holding) {
					setState((byte) 0);
				} else if (GameUtil.isCenterKey()) {
					setState((byte) 3);
				} else if (press && dir >= 0) {
					setState((byte) 5);
				}
			}
			case 17 -> {
				if (stateTimer > 11) {
					setState((byte) 18);
				}
			}
			case 18 -> {
				if (stateTimer == 4) {
					// The release: every captured monster is struck eight times as hard, which no
					// plain monster survives
					Battle.startShake((byte) 0);
					rollBase <<= 3;
					for (int i = 0; i < Battle.actors.length; i++) {
						Enemy a = Battle.actors[i];
						if (a.active && a.state == 12) {
							a.applyAction((byte) 4);
							a.setState((byte) 10);
							score += 50;
						}
					}
					rollBase >>= 3;
				} else if (stateTimer > 8) {
					setState((byte) 0);
				}
			}
			case 26 -> {
				if (stateTimer < 4) {
					step(true);
					step(true);
				} else {
					Battle.startShake((byte) 1);
					setState((byte) 27);
				}
			}
			case 27 -> {
				// Down, then up. A lost life is taken at tick 16, when Battle's red fade (it lets
				// only three updates through) is over.
				if (stateTimer == 16 && targetValue <= 0) {
					if (lives > 1) {
						lives--;
						targetValue = 100;
					} else {
						Battle.gameOver = true;
						GameUtil.pendingAction = 0;
						GameUtil.initScroll(2, (byte) 1, 0, true, 0);
					}
				} else if (stateTimer > 20) {
					setState((byte) 0);
				}
			}
			case 29 -> {
				// Held by boss 10 until its next blow; let go if none comes
				if (stateTimer > 24) {
					setState((byte) 0);
				}
			}
		}
		if (press) {
			tap = (byte) pdir;
		}
		gap = GameCanvas.frameCount;
		// Frame 21 + state; the walk alternates with 51 + state, and moves up to 9 show it on their
		// second half
		currentIndex = (short) ((state <= 9 && (state == 2 ? (stateTimer & 2) != 0 : stateTimer > 1) ? 51 : 21) + state);
		stateTimer++;
	}

	private void control(int dir, int pdir, boolean press) {
		if (levelEnded && Battle.gameMode == 1) {
			// The boss is beaten: stand until the result
			setState((byte) 0);
		} else if ((GameUtil.isKeySeven() || GameUtil.isKeyNine()) && energy >= 100) {
			// The special, toward 7's or 9's side: orbs from a flash at the chest home on every
			// monster in view and hold it (state 12) until the release
			facingRight = GameUtil.isKeyNine();
			energy = 0;
			setState((byte) 17);
			specialSlot = (byte) fx(9, 0);
			fx(18, 0);
			for (int i = 0; i < Battle.actors.length; i++) {
				if (Battle.actors[i].canAttackFrom(true)) {
					fx(32, i);
				}
			}
		} else if (GameUtil.isKeyZero() && magicCharges > 0) {
			// The chosen magic: 0 a rock burst ahead, 1 a wave, 2 a bolt that flies off the view
			magicCharges--;
			setState(chosenMagic == 0 ? (byte) 16 : chosenMagic == 1 ? (byte) 28 : 13);
			magicSlot = (byte) fx(state == 16 ? 15 : state == 28 ? 28 : 30, 0);
		} else if (GameUtil.isCenterKey()) {
			attack(state == 2);
		} else if (pdir > 1 && pdir == tap && gap < 5) {
			// The same arrow pressed again within a few frames
			facingRight = pdir == 3;
			setState((byte) 9);
			fx(3, 0);
		} else if (dir < 0) {
			setState((byte) 0);
		} else {
			if (dir > 1) {
				facingRight = dir == 3;
			}
			// A press only starts the walk; held, it moves 8 px a tick where nothing blocks
			if (state != 2 || press) {
				setState((byte) 2);
			} else if (dir == 0 ? !isBlockedUp() : dir == 1 ? !isBlockedDown() : !isStepBlocked(false)) {
				move((byte) dir);
			}
		}
	}

	/**
	 * The first combo blow. Walking into a monster within its own reach grabs it instead; with
	 * monsters in reach only behind, the hero turns first.
	 */
	private void attack(boolean walking) {
		setState((byte) 3);
		boolean front = false;
		boolean back = false;
		for (int i = 0; i < Battle.actors.length; i++) {
			Enemy a = Battle.actors[i];
			if (a.isInRangeFacing(true)) {
				front = true;
				if (walking && Math.abs(a.pixelX - pixelX) <= a.getAttackRange()) {
					setState((byte) 14);
					hit((byte) 3);
					holding = grabbedFoe;
					return;
				}
			} else if (a.isInMeleeRange()) {
				back = true;
			}
		}
		if (back && !front) {
			facingRight = !facingRight;
		}
	}

	// A blow through every monster's performAction, then at the breakable containers
	private void hit(byte action) {
		launchedFoe = knockedFoeAway = grabbedFoe = false;
		for (int i = 0; i < Battle.actors.length; i++) {
			if (Battle.actors[i].performAction(action)) {
				gain(10);
			}
		}
		for (int k = 0; k < Container.total; k++) {
			Battle.containers[k].checkHit();
		}
		if (knockedFoeAway) {
			Battle.startShake((byte) 2);
		}
	}

	private void gain(int points) {
		score += points;
		energy = (byte) Math.min(100, energy + 2);
	}

	// Starts Effect effect action in the first free particle slot, placed by the hero (action 32
	// homes on actor target)
	private int fx(int action, int target) {
		int i = 0;
		while (i < Battle.particles.length - 1 && Battle.particles[i].active) {
			i++;
		}
		Battle.particles[i].spawn(false, (byte) action, Byte.MIN_VALUE, target);
		return i;
	}

	// One 8 px step along the facing, or against it, unless tiles or the area bound block it
	private void step(boolean back) {
		if (!isStepBlocked(back)) {
			move(facingRight ^ back ? (byte) 3 : (byte) 2);
		}
	}

	protected void refresh() {
		stepTransition();
		defeated = targetValue <= 0;
		int left = GameUtil.bufferRect.left;
		updateCamera();
		if (cameraInit) {
			// The area widened with the hero past its old bound: slide over at 16 px a tick
			int d = GameUtil.bufferRect.left - left;
			if (Math.abs(d) > 16) {
				GameUtil.bufferRect.left = left + (d > 0 ? 16 : -16);
			} else {
				cameraInit = false;
			}
		}
	}

	// The view follows the hero within the area; top is rewritten every tick (updateShake adds to it)
	protected void updateCamera() {
		GameUtil.bufferRect.left = Math.max(screenX, Math.min(pixelX - 120, screenY - 240));
		GameUtil.bufferRect.top = Math.max(0, Math.min(pixelY - 140, floorTop));
	}

	// Boss 10's landed rock extraParticles[i] covers 48 by 24 px each way, as canReachUnit sizes kind 16
	protected boolean canStrike(int i) {
		return !flagC && Math.abs(Battle.extraParticles[i].pixelX - pixelX) <= 48 && Math.abs(Battle.extraParticles[i].pixelY - pixelY) <= 24;
	}

	// The shadow, as Enemy.render draws its own; 59 is the wide one, for lying down
	protected void draw(Graphics g) {
		g.drawImage(SpriteRenderer.frameFile.getImage(state == 27 ? 59 : 58), pixelX - GameUtil.bufferRect.getLeft(), pixelY - GameUtil.bufferRect.getTop() + 41, 3);
	}

	protected void render(Graphics g) {
		drawCurrentFrame((byte) 0);
	}

	/**
	 * Top band: portrait, health (with the trail of the last blow) and gauge rows, lives, score,
	 * chosen magic and charges (oh 0 portrait, 1 digit strip of ten 7x9 digits, 2..4 magic). Then
	 * the boss gauge at the bottom.
	 */
	public void paintHud(Graphics g) {
		g.drawImage(GameUtil.ohFile.getImage(0), 1, 20, 6);
		for (int row = 0; row < 2; row++) {
			drawFrameBorder(30, 5 + row * 14, 100, 5060140, 2359303);
			drawTicks(30, 5 + row * 14, 100, 4458501);
		}
		drawBar(30, 5, currentValue, 100, 100, (transitionStep & 1) == 1 ? Colors.colorCrimson : Colors.colorDarkCrimson);
		drawProgressBar(true, targetValue, 100, 100, 30, 5);
		drawProgressBar(false, energy, 100, 100, 30, 19);
		GameUtil.drawNumber(GameUtil.ohFile.getImage(1), lives, 7, 9, 30, 31, 20, 1);
		GameUtil.drawNumber(GameUtil.ohFile.getImage(1), score, 7, 9, 238, 5, 24, 6);
		g.drawImage(GameUtil.ohFile.getImage(2 + chosenMagic), 200, 19, 20);
		GameUtil.drawNumber(GameUtil.ohFile.getImage(1), magicCharges, 7, 9, 238, 22, 24, 1);
		Battle.actors[7].paintHud(g);
	}
}
