/*
 * Runs battle monsters and bosses: placement, behaviour, reactions to the hero's blows, hits on
 * the hero, item drops and drawing. poseType picks the kind: 1 to 6 ordinary, 10 to 13 bosses, 100
 * to 103 variants reusing the frames of poses 1 to 3. setAction then spawn places a monster,
 * enterState places a boss, and changeState wraps both before setPose forces a state and frame.
 * Each update runs updateAlert, updateAi, updateAnimation and updateHitbox in that order. Strikes
 * arrive via performAction and applyAction, which lower targetValue and pick the next state
 * through setState. savedBias, energy and stackCount are static and shared by all instances.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Inherited Character fields carry the actor state used throughout: pixelX, pixelY, tileY and
 * yOffset for position, state and stateTimer for the state machine, targetValue for health,
 * currentValue for the health before the latest hit, currentIndex and firstIndex for the frame
 * window, and flagC and flagD as flags setState manages. flagC true makes canReachUnit,
 * canAttackFrom and isInMeleeRange report false, so the hero cannot connect.
 */
public class Enemy extends Character {
    /**
     * When false, render and paintOverlay draw nothing and update skips everything except the
     * respawn countdown. spawn and enterState set it; updateAi clears it when the monster is
     * defeated, slides away after a knock or walks off past the left edge.
     */
    public boolean active = false;
    /**
     * Static start mode for spawns with reuse true: spawn copies it into mode and then advances it
     * with GameUtil.wrapValue between 0 and 6. Consecutive reused spawns, whichever instance
     * performs them, therefore take successive values.
     */
    protected static byte savedBias;
    /**
     * Per-walk tick counter, zeroed when setState enters state 1. Its parity gates walking to
     * every second tick, updateAlert reads odd values, faceTarget acts only on multiples of 4, and
     * passing 32 ends the walk in state 5.
     */
    private byte frameCounter;
    /**
     * Walk direction handed to move: 0 toward smaller y, 1 toward larger y, 2 toward smaller x and
     * 3 toward larger x, as faceTarget and the state 16 code use them. chooseDirection can return
     * -1 when all four ways are blocked.
     */
    public byte direction;
    /**
     * Once true the monster hunts the hero: state 1 keeps the direction faceTarget sets instead of
     * a random one, and a boss's update does nothing else until it is true. drawBar shows the boss
     * bar only while it is set.
     */
    public boolean alerted;
    /**
     * Knock direction chosen in setState for states 7 and 10 from the hero's facing or relative
     * position. State 7 slides 40 px per tick toward larger x when true, and state 10 steps with
     * direction 3 when true and 2 otherwise.
     */
    private boolean flipped;
    /**
     * Spawn slot number: passed to Battle.actorX and Battle.spawnHeight when respawning, to every
     * extra particle spawn and to the hazard start in applyAction. enterState fixes it at 7 for
     * bosses.
     */
    private byte mode;
    /**
     * Static attack charge for bosses. enterState sets it to getSpeedShift() << 2, which is 4, and
     * update raises it by one per alerted tick while it is at most 4, so it tops out at 5. An
     * attack starts only when it exceeds 4, and a boss entering state 5 resets it to 0, so five
     * alerted updates pass (0, 1, 2, 3, 4, 5) before the next attack can be chosen.
     */
    private static byte energy;
    /**
     * Static count of boss bar rows still holding health, 3 after enterState and down to 1.
     * applyAction lowers it once targetValue falls to (stackCount - 1) rows of the pose's row cost
     * or below, and drawBar fills the row with index stackCount - 1 from targetValue.
     */
    private static byte stackCount;
    public boolean respawns;
    /**
     * Counts updates while inactive; update respawns a monster with respawns set once it passes the
     * limit.
     */
    private byte idleTicks;
    /**
     * State and timer captured in setState just before a change to state 12; while state is 12,
     * paintOverlay draws effects from these two fields instead of the live state and stateTimer.
     */
    private byte savedState;
    private int savedIndex;
    // Spawn lists: the first entry holds the number of entries that follow
    private static final byte[] attackFrames10;
    private static final byte[] attackFrames11;
    private static final byte[] attackFrames12;
    private static final byte[] attackFrames13;
    // Percent weights rolled in order by pickDropKind
    private static final byte[] probabilityWeights;
    /**
     * Weights for kinds 14 to 22, rolled after probabilityWeights fails or on their own. Both
     * arrays sum to 100, the value pickDropKind starts remaining from.
     */
    private static final byte[] fallbackWeights;
    // Integrity keys; every method returns early when its key differs from IntegrityCheck.values
    public static int check0 = 15649;
    public static int check1 = 56197;
    public static int check2 = 29370;
    public static int check3 = 56177;
    public static int check4 = 62061;
    public static int check5 = 63123;
    public static int check6 = 46551;
    public static int check7 = 15171;

    static {
        // Each list starts with its count: attackFrames10 holds 5, so updateAi reads indices 1 to
        // 5 and spawns kinds 21, 17, 15, 18 and 6. The other three hold 6, 7 and 7 kinds.
        attackFrames10 = new byte[]{5, 21, 17, 15, 18, 6};
        attackFrames11 = new byte[]{6, 18, 21, 4, 4, 11, 5};
        attackFrames12 = new byte[]{7, 18, 14, 17, 16, 21, 12, 12};
        attackFrames13 = new byte[]{7, 18, 19, 17, 16, 21, 6, 6};
        // probabilityWeights index i yields kind i, so its 13 entries map to kinds 0 to 12;
        // fallbackWeights index i yields kind 14 + i, so its 9 entries map to kinds 14 to 22.
        probabilityWeights = new byte[]{4, 7, 9, 6, 7, 9, 9, 3, 9, 9, 9, 9, 10};
        fallbackWeights = new byte[]{11, 10, 8, 6, 5, 3, 7, 10, 40};
    }

    /**
     * poseType and facingRight must already be set by setAction, because getMaxHealth and the switch
     * below read them. targetValue starts at getMaxHealth(). updateTileY runs after the new pixel
     * position is stored, and the pose 2 clamp below reads tileY.
     */
    protected void spawn(boolean reuse, int startX, int startY, int defaultMode) {
        if (check5 != IntegrityCheck.values[5]) {
            return;
        }
        targetValue = getMaxHealth();
        stateTimer = 0;
        idleTicks = 0;
        active = true;
        pixelX = (short) startX;
        pixelY = (short) startY;
        // yOffset lifts the sprite: isOnScreen subtracts it from y and the launch and knockback
        // states raise and lower it, so a new spawn starts at ground level.
        yOffset = 0;
        super.updateTileY();
        // reuse takes the shared savedBias as mode; otherwise the caller's defaultMode is kept.
        // update's respawn passes the monster's own mode back in, so a respawned monster keeps its
        // slot.
        mode = (byte) (reuse ? (int) savedBias : defaultMode);
        if (reuse) {
            savedBias = (byte) GameUtil.wrapValue(false, savedBias, 0, 6, 1);
        }
        // Only non-reuse spawns set respawns. Only such monsters respawn in update or
        // leave through state 16.
        respawns = !reuse;
        alerted = false;
        switch (poseType) {
            case 1 -> {
                // Every frame index this class uses for pose 1 lies in 122..134, which is 13
                // frames from 122. isOnScreen indexes frames[currentIndex - firstIndex], so
                // new frame numbers must stay inside the window opened here. The other windows
                // are: pose 2 135..147, pose 3 148..158, pose 4 159..171, pose 5 172..181, pose 6
                // 182..187.
                super.initFrames(13, 122, SceneManager.state != 12, 18, SceneManager.state == 14 ? 19 : 20);
                setState((byte) 0);
                // Frame 124 is the one updateAnimation shows for pose 1 in state 0 while
                // stateTimer is below 2, so the first drawn frame agrees with the next animation
                // step.
                currentIndex = 124;
            }
            case 2, 100 -> {
                super.initFrames(13, 135, SceneManager.state != 12 && SceneManager.state != 13, 21, SceneManager.state == 14 ? 22 : 23);
                // A spawn below Battle.mapRows starts in state 0, where updateAi raises it 8 px
                // every second tick, while a spawn within the rows starts walking in state 1 on
                // frame 141. The tileY of a low spawn is clamped to mapRows after the state choice
                // has read it.
                setState(tileY > Battle.mapRows ? (byte) 0 : (byte) 1);
                currentIndex = (short) (tileY > Battle.mapRows ? 136 : 141);
                if (tileY > Battle.mapRows) {
                    tileY = (byte) Battle.mapRows;
                }
            }
            case 3, 101 -> {
                // Pose 3 has no state 0 routine in updateAi, so it starts straight in state 1 on
                // its first walk frame 152.
                super.initFrames(11, 148, SceneManager.state == 15, 24, 25);
                setState((byte) 1);
                currentIndex = 152;
            }
            case 4 -> {
                super.initFrames(13, 159, false, -1, -1);
                setState((byte) 0);
                currentIndex = 162;
            }
            case 5 -> {
                super.initFrames(10, 172, false, -1, -1);
                setState((byte) 0);
                currentIndex = 175;
            }
            case 6 -> {
                super.initFrames(6, 182, Battle.gameMode == 1, 26, 27);
                setState((byte) 0);
                currentIndex = 185;
            }
            case 102, 103 -> {
                // Variant 102 faces right and 103 faces left whatever facing setAction stored;
                // both use pose 1's frame window and start walking.
                facingRight = poseType == 102;
                super.initFrames(13, 122, false, -1, -1);
                setState((byte) 1);
                currentIndex = 129;
            }
        }
        updateHitbox();
    }

    /**
     * update calls this with the current pose and a coin-flip facing before respawning, and
     * changeState calls it with its reuse argument as the facing.
     */
    protected void setAction(byte pose, boolean facing) {
        if (check2 != IntegrityCheck.values[2]) {
            return;
        }
        poseType = pose;
        facingRight = facing;
    }

    /**
     * nextState is used as the pose number here: 11 takes the boss path through enterState with
     * direction 2, while any other value goes to setAction with reuse as the facing and to spawn
     * with reuse false and poseArg2 as the mode. setPose then replaces the state and frame that
     * spawn or enterState chose with poseValue and poseArg, so the caller decides the opening
     * state.
     */
    protected void changeState(byte nextState, boolean reuse, int startX, int startY, byte poseValue, int poseArg, int poseArg2) {
        if (check4 != IntegrityCheck.values[4]) {
            return;
        }
        switch (nextState) {
            case 11 -> {
                enterState(nextState, startX, startY);
                direction = 2;
            }
            default -> {
                setAction(nextState, reuse);
                spawn(false, startX, startY, poseArg2);
            }
        }
        setPose(poseValue, poseArg);
    }

    /**
     * setState runs its side effects first (the state 12 snapshot, the flag updates and a possible
     * drop roll), then the frame is forced and the hitbox refreshed to match it.
     */
    protected void setPose(byte nextState, int value) {
        if (check7 != IntegrityCheck.values[7]) {
            return;
        }
        setState(nextState);
        currentIndex = (short) value;
        updateHitbox();
    }

    /**
     * Boss entry. poseType is assigned before getMaxHealth and getSpeedShift read it. respawns is
     * cleared, so an inactive boss is never respawned by update.
     */
    protected void enterState(byte pose, int startX, int startY) {
        if (check2 != IntegrityCheck.values[2]) {
            return;
        }
        respawns = false;
        poseType = pose;
        facingRight = false;
        targetValue = getMaxHealth();
        stateTimer = 0;
        active = true;
        pixelX = (short) startX;
        pixelY = (short) startY;
        yOffset = 0;
        super.updateTileY();
        // Every boss uses mode 7 for its particle spawns and hazard starts.
        mode = 7;
        alerted = false;
        energy = (byte) (getSpeedShift() << 2);
        // stackCount 3 means all three bar rows hold health, matching the fresh targetValue from
        // getMaxHealth.
        stackCount = 3;
        transitionStep = -1;
        switch (poseType) {
            case 10 -> {
                super.initFrames(13, 188, false, -1, -1);
                // Bosses open in state 5, where updateAi waits for alignment and enough energy
                // before choosing an attack.
                setState((byte) 5);
                currentIndex = 199;
            }
            case 11 -> {
                super.initFrames(15, 201, false, -1, -1);
                setState((byte) 5);
                currentIndex = 215;
            }
            case 12 -> {
                super.initFrames(5, 216, false, -1, -1);
                setState((byte) 5);
                currentIndex = 219;
            }
            case 13 -> {
                super.initFrames(13, 221, false, -1, -1);
                setState((byte) 5);
                currentIndex = 232;
            }
        }
        updateHitbox();
    }

    public void render(Graphics graphics) {
        if (check7 != IntegrityCheck.values[7]) {
            return;
        }
        if (!active) {
            return;
        }
        // Poses 2, 4, 5 and 100 draw no marker while still in their state 0 entrance; pose 10
        // switches its base icon to 59.
        int visible = 1;
        switch (poseType) {
            case 2, 4, 5, 100:
                if (state == 0) {
                    return;
                }
                break;
            case 10:
                visible = 0;
                break;
        }
        // The marker image is iconFrame plus 1 when selected, so ordinary poses use 58 or 59 and
        // pose 10 uses 59 or 60.
        int iconFrame = visible != 0 ? 58 : 59;
        int offsetX = 0;
        int selected = 0;
        // selected is set when currentIndex equals the pose's first frame, the one updateAnimation
        // shows in states 4 and 11; offsetX shifts the marker by a per-pose amount and is mirrored
        // for right facing. Example: pose 6 facing right at x 500 gets offsetX -12, so the
        // visibility box spans x 434 to 542.
        switch (poseType) {
            case 1, 102, 103 -> {
                offsetX = 4;
                selected = currentIndex == 122 ? 1 : 0;
            }
            case 2, 100 -> {
                offsetX = 2;
                selected = currentIndex == 135 ? 1 : 0;
            }
            case 3, 101 -> {
                offsetX = 6;
                selected = currentIndex == 148 ? 1 : 0;
            }
            case 4 -> selected = currentIndex == 159 ? 1 : 0;
            case 5 -> {
                offsetX = 2;
                selected = currentIndex == 172 ? 1 : 0;
            }
            case 6 -> {
                offsetX = 12;
                selected = currentIndex == 182 ? 1 : 0;
            }
            case 10 -> selected = currentIndex == 190 ? 1 : 0;
            case 11 -> selected = currentIndex == 205 ? 1 : 0;
            case 12 -> selected = currentIndex == 216 ? 1 : 0;
            case 13 -> selected = currentIndex == 221 ? 1 : 0;
        }
        if (facingRight) {
            offsetX = -offsetX;
        }
        // A 108 x 28 box centred on the marker point; drawing is skipped unless
        // screenRect.intersects(bufferRect) holds for it.
        GameUtil.screenRect.set(pixelX + offsetX - 54, pixelY - 14, 108, 28);
        if (!GameUtil.screenRect.intersects(GameUtil.bufferRect)) {
            return;
        }
        // Anchor 3 is Graphics.HCENTER | VCENTER, so the image is centred on the marker point
        // converted to buffer coordinates, with the same +41 y shift drawEffects uses.
        graphics.drawImage(SpriteRenderer.frameFile.getImage(iconFrame + (selected != 0 ? 1 : 0)), pixelX + offsetX - GameUtil.bufferRect.getLeft(), pixelY - GameUtil.bufferRect.getTop() + 41, 3);
    }

    /**
     * The labelled blocks route the flag updates. States 0 and 4 only set flagC true. States 6, 10
     * and 11 set flagD false and then flagC true. Every other state leaves through break outer
     * without touching them below. rollDrop runs last in every case except the early return in
     * state 5.
     */
    protected void setState(byte nextState) {
        if (check1 != IntegrityCheck.values[1]) {
            return;
        }
        // The snapshot must be taken before super.setState changes state; paintOverlay needs the
        // old pair while the monster is frozen.
        if (nextState == 12) {
            savedState = state;
            savedIndex = stateTimer;
        }
        super.setState(nextState);
        outer:
        {
            markBlocked:
            {
                switch (state) {
                    case 0:
                    case 4:
                        break markBlocked;
                    case 1:
                        switch (poseType) {
                            // Poses 100 and 102 walk the way they face; 101 and 103 head toward
                            // smaller x while right of x 240 and otherwise up. The other poses
                            // turn back inward when isPastLimit holds and, if not yet alerted,
                            // take a random direction from GameUtil.randomRange(0, 3).
                            case 100, 102 -> direction = facingRight ? (byte) 3 : (byte) 2;
                            case 101, 103 -> direction = pixelX > 240 ? (byte) 2 : (byte) 0;
                            default -> {
                                if (isPastLimit()) {
                                    direction = facingRight ? (byte) 3 : (byte) 2;
                                } else if (!alerted) {
                                    direction = (byte) GameUtil.randomRange(0, 3);
                                }
                            }
                        }
                        frameCounter = 0;
                        // Clearing flagC lets the hero strike the walking monster again.
                        flagC = false;
                        break outer;
                    case 3:
                        switch (Battle.hero.state) {
                            // For most hero states flagD is true when the two face opposite ways;
                            // hero state 9 at timers 8 and 12 inverts that, states 13 to 18
                            // compare positions instead, 21 uses the monster's facing alone and 22
                            // clears it. updateHitbox then picks the alternate width for the hit
                            // frame.
                            case 3, 4, 5, 6, 7, 8, 10, 14 -> flagD = facingRight ^ Battle.hero.facingRight;
                            case 9 -> {
                                switch (Battle.hero.stateTimer) {
                                    case 8, 12 -> flagD = !(facingRight ^ Battle.hero.facingRight);
                                    default -> flagD = facingRight ^ Battle.hero.facingRight;
                                }
                            }
                            case 13, 15, 17, 18 ->
                                    flagD = pixelX == Battle.hero.pixelX ? false : facingRight ^ pixelX > Battle.hero.pixelX;
                            case 21 -> flagD = !facingRight;
                            case 22 -> flagD = false;
                        }
                        break outer;
                    case 5:
                        switch (poseType) {
                            case 10, 11, 12, 13 -> {
                                energy = 0;
                                // This return skips flagC = false and rollDrop, keeping the
                                // flagC that applyAction set for pose 11 in early phases.
                                if (poseType == 11 && Battle.storyStep < 2 && targetValue <= 30) {
                                    return;
                                }
                            }
                        }
                        flagC = false;
                        break outer;
                    case 6:
                    case 11:
                        break;
                    case 7:
                        // A knock-away sets flagC and takes flipped from how the hero struck.
                        // Bosses are rewritten straight to state 10 here without super.setState,
                        // so a boss entering state 7 through setState runs updateAi's state 10
                        // code instead of the state 7 slide.
                        flagC = true;
                        switch (Battle.hero.state) {
                            case 8, 9, 10, 24 -> flipped = Battle.hero.facingRight;
                            case 13 ->
                                    flipped = pixelX == Battle.hero.pixelX ? !facingRight : pixelX > Battle.hero.pixelX;
                        }
                        switch (poseType) {
                            case 10, 11, 12, 13 -> state = 10;
                            // Non-boss monsters reach 0 on entering state 7. rollDrop, which
                            // runs next, can then roll a drop, and updateAi's tick 12 removes the
                            // monster.
                            default -> targetValue = 0;
                        }
                        break outer;
                    case 8:
                        // A grabbed monster gets flagD and is snapped to the hero's row, so the
                        // later slide in performAction starts level with the hero.
                        flagD = true;
                        if (pixelY != Battle.hero.pixelY) {
                            pixelY = Battle.hero.pixelY;
                            tileY = Battle.hero.tileY;
                        }
                        break outer;
                    case 10:
                        switch (Battle.hero.state) {
                            // For a knockdown, flipped is the hero's facing for most hero states,
                            // a mix of facing and side for hero state 9, the side the monster is
                            // on for states 13 to 28 in the list, its side relative to the hero's
                            // magic particle for state 16, and true for state 21.
                            case 3, 4, 5, 6, 7, 8, 10, 14, 23 -> flipped = Battle.hero.facingRight;
                            case 9 ->
                                    flipped = Battle.hero.facingRight ^ (Battle.hero.facingRight ? pixelX < Battle.hero.pixelX : pixelX > Battle.hero.pixelX);
                            case 13, 15, 17, 18, 22, 28 ->
                                    flipped = pixelX == Battle.hero.pixelX ? !facingRight : pixelX > Battle.hero.pixelX;
                            case 16 ->
                                    flipped = pixelX == Battle.particles[Battle.hero.magicSlot].pixelX ? !facingRight : pixelX > Battle.particles[Battle.hero.magicSlot].pixelX;
                            case 21 -> flipped = true;
                        }
                        break;
                    case 16:
                        // Setting flagC keeps the monster unhittable for the rest of its exit.
                        flagC = true;
                        switch (poseType) {
                            case 11 -> {
                                if (!facingRight) {
                                    facingRight = true;
                                    // Turning keeps the sprite anchored by shifting x by
                                    // getExtentDiff() * 8 toward the new facing. turnTowardHero
                                    // and updateAi's state 5 use the same shift. Pose 11 leaves
                                    // facing right. The others face left with direction 2 and are
                                    // removed once 32 px past viewLeft.
                                    pixelX += super.getExtentDiff() << 3;
                                }
                            }
                            default -> {
                                if (facingRight) {
                                    facingRight = false;
                                    pixelX -= super.getExtentDiff() << 3;
                                }
                                direction = 2;
                            }
                        }
                        break outer;
                    default:
                        break outer;
                }
                flagD = false;
            }
            flagC = true;
        }
        // rollDrop returns at once while targetValue is above 0, so calling it on every state
        // change only matters for a defeated monster.
        rollDrop();
    }

    private void rollDrop() {
        if (check4 != IntegrityCheck.values[4]) {
            return;
        }
        // waveFlag blocks any further drop once one has spawned, and a monster with health left
        // cannot drop.
        if (Battle.waveFlag || targetValue > 0) {
            return;
        }
        // Bosses and the 100 to 103 variants get no drop from this method; bosses scatter their
        // fixed spawn lists in updateAi's state 4 instead.
        switch (poseType) {
            case 10, 11, 12, 13, 100, 101, 102, 103:
                return;
        }
        switch (state) {
            // Only the states 6, 7, 10 and 11 roll. A coin flip picks both the chance from
            // getDropChance and the table in pickDropKind. Example: pose 4 with e true calls
            // GameUtil.rollChance(8, 1000) and on success takes a kind from probabilityWeights;
            // with e false it uses 12 and kinds 14 to 22.
            case 6, 7, 10, 11 -> {
                boolean e = GameUtil.oneIn(2);
                if (GameUtil.rollChance(getDropChance(e), 1000)) {
                    Battle.waveFlag = true;
                    // ActorIndex.nextItem selects the item slot, and the drop appears at the
                    // monster's position.
                    Battle.items[ActorIndex.nextItem].spawn(pickDropKind(e), pixelX, pixelY, false);
                }
            }
        }
    }

    private byte pickDropKind(boolean reverse) {
        if (check5 != IntegrityCheck.values[5]) {
            return 0;
        }
        // With reverse true the 13 probabilityWeights are tried first; if none succeeds the code
        // goes on to the fallback table instead of returning.
        if (reverse) {
            int remaining = 100;
            for (int index = 0; index < probabilityWeights.length; ++index) {
                // remaining shrinks by each missed weight, so the calls run rollChance(4, 100),
                // rollChance(7, 96), rollChance(9, 89) and so on.
                if (GameUtil.rollChance(probabilityWeights[index], remaining)) {
                    return (byte) (0 + index);
                }
                remaining -= probabilityWeights[index];
            }
        }
        int remaining = 100;
        for (int index = 0; index < fallbackWeights.length; ++index) {
            if (GameUtil.rollChance(fallbackWeights[index], remaining)) {
                return (byte) (14 + index);
            }
            remaining -= fallbackWeights[index];
        }
        // Reached only when every fallback roll fails; 22 is also the last table entry, 14 + 8.
        return 22;
    }

    /**
     * Returns the chance out of 1000 that rollDrop passes to GameUtil.rollChance, by pose,
     * SceneManager.state and the coin flip. Example: pose 2 in scene state 15 gives 12 with
     * reverse true and 14 with it false; in a scene state not listed, 8 and 12.
     */
    private int getDropChance(boolean reverse) {
        if (check7 != IntegrityCheck.values[7]) {
            return 0;
        }
        switch (poseType) {
            case 1 -> {
                if (reverse) {
                    return SceneManager.state == 12 ? 4 : (SceneManager.state == 14 ? 10 : 12);
                }
                return SceneManager.state == 12 ? 10 : (SceneManager.state == 14 ? 13 : 14);
            }
            case 2 -> {
                if (reverse) {
                    return SceneManager.state == 12 ? 4 : (SceneManager.state == 14 ? 10 : (SceneManager.state == 15 ? 12 : 8));
                }
                return SceneManager.state == 12 ? 10 : (SceneManager.state == 14 ? 13 : (SceneManager.state == 15 ? 14 : 12));
            }
            case 3 -> {
                if (reverse) {
                    return SceneManager.state == 15 ? 12 : 4;
                }
                return SceneManager.state == 15 ? 14 : 10;
            }
            case 4 -> {
                if (reverse) {
                    return 8;
                }
                return 12;
            }
            case 5 -> {
                if (reverse) {
                    return 8;
                }
                return 12;
            }
            case 6 -> {
                if (reverse) {
                    return 10;
                }
                return 13;
            }
        }
        return 0;
    }

    /**
     * Bosses get 1 and every other pose 2. Callers use 1 << shift as a one-in-N roll, 1 in 2 for
     * bosses and 1 in 4 otherwise, and shift << 2 as the boss energy threshold 4.
     */
    private int getSpeedShift() {
        if (check6 != IntegrityCheck.values[6]) {
            return 0;
        }
        switch (poseType) {
            case 10, 11, 12, 13 -> {
                return 1;
            }
        }
        return 2;
    }

    private boolean turnTowardHero(boolean force) {
        if (check1 != IntegrityCheck.values[1]) {
            return false;
        }
        // facingRight XOR (pixelX < hero x) is true only when the monster faces away from the
        // hero, and equal x never turns. Example: an ordinary monster facing left at x 100 with
        // the hero at 140 turns on a 1 in 4 roll; the calls in this class pass force false.
        if (pixelX != Battle.hero.pixelX && facingRight ^ pixelX < Battle.hero.pixelX) {
            if (force || GameUtil.oneIn(1 << getSpeedShift())) {
                facingRight = !facingRight;
                pixelX += facingRight ? super.getExtentDiff() << 3 : -(super.getExtentDiff() << 3);
                return true;
            }
        }
        return false;
    }

    private byte chooseDirection() {
        if (check4 != IntegrityCheck.values[4]) {
            return 0;
        }
        // Builds a bit mask of blocked directions and counts the free ones, then walks the free
        // directions in order with GameUtil.oneIn(remaining--). Example: up and down blocked gives
        // mask 3 and remaining 2, so direction 2 is taken on oneIn(2) and otherwise direction 3 is
        // tried with oneIn(1). With all four blocked no candidate is tried and -1 is returned.
        byte mask = 0;
        boolean found = false;
        int remaining = 4;
        for (int dir = 0; dir <= 3; dir++) {
            switch (dir) {
                case 0 -> found = isBlockedUp();
                case 1 -> found = isBlockedDown();
                case 2 -> found = isStepBlocked(facingRight);
                case 3 -> found = isStepBlocked(!facingRight);
            }
            if (found) {
                mask |= (1 << dir);
                remaining--;
            }
        }
        for (byte candidate = 0; candidate <= 3; candidate++) {
            if ((mask & (1 << candidate)) != 0)
                continue;
            if (GameUtil.oneIn(remaining--)) {
                return candidate;
            }
        }
        return -1;
    }

    /**
     * Horizontal reach in pixels for the pose, state and stateTimer; faceTarget,
     * isAlignedWithTarget, isInAttackRange and canPerformAttack compare the hero's x distance with
     * it. Example: pose 5 in state 2 at timers 6, 7 and 8 gives 8 + 20 * (t - 5) = 28, 48 and 68,
     * and 88 otherwise; the 100 to 103 variants get 0.
     */
    private int getReach(boolean flag) {
        if (check4 != IntegrityCheck.values[4]) {
            return 0;
        }
        switch (poseType) {
            case 1 -> {
                return 32;
            }
            case 2 -> {
                return 40;
            }
            case 3, 4 -> {
                return 48;
            }
            case 5 -> {
                if (state == 2 && GameUtil.inRange(stateTimer, 6, 8)) {
                    return 8 + 20 * (stateTimer - 5);
                }
                return 88;
            }
            case 6 -> {
                if (state == 2) {
                    switch (stateTimer) {
                        case 6, 9 -> {
                            return 72;
                        }
                        case 7, 8 -> {
                            return 56;
                        }
                    }
                }
                return 88;
            }
            case 10 -> {
                switch (state) {
                    case 14 -> {
                        return 56;
                    }
                    case 15 -> {
                        switch (stateTimer) {
                            case 3 -> {
                                return 112;
                            }
                            default -> {
                                return 144;
                            }
                        }
                    }
                    default -> {
                        return 88;
                    }
                }
            }
            case 11 -> {
                switch (state) {
                    case 13 -> {
                        return 80;
                    }
                    case 14 -> {
                        switch (stateTimer) {
                            case 3 -> {
                                return 48;
                            }
                            case 4, 7 -> {
                                return 72;
                            }
                            case 5, 6 -> {
                                return 96;
                            }
                            default -> {
                                return 88;
                            }
                        }
                    }
                    case 15 -> {
                        switch (stateTimer) {
                            case 3, 4, 5, 6, 10 -> {
                                return 56;
                            }
                            case 7 -> {
                                return 80;
                            }
                            case 8 -> {
                                return 104;
                            }
                            case 9 -> {
                                return 120;
                            }
                            default -> {
                                return 88;
                            }
                        }
                    }
                }
                return 88;
            }
            case 12 -> {
                switch (state) {
                    case 13 -> {
                        // Pose 12 in state 13 cycles on stateTimer % 4: 0 gives 56 or 48 and 2
                        // gives 48 or 56 depending on flag, and odd values give 40. flag affects
                        // no other pose.
                        switch (stateTimer % 4) {
                            case 0 -> {
                                return flag ? 56 : 48;
                            }
                            case 2 -> {
                                return flag ? 48 : 56;
                            }
                            default -> {
                                return 40;
                            }
                        }
                    }
                    case 14 -> {
                        return flag ? 40 : 32;
                    }
                    case 15 -> {
                        // Pose 12's state 15 reach grows from 64 at timers 8 to 10 to 240 at timer
                        // 15, in step with the row range isInAttackRange widens over the same
                        // timers.
                        switch (stateTimer) {
                            case 8, 9, 10 -> {
                                return 64;
                            }
                            case 11 -> {
                                return 96;
                            }
                            case 12 -> {
                                return 120;
                            }
                            case 13 -> {
                                return 144;
                            }
                            case 14 -> {
                                return 168;
                            }
                            case 15 -> {
                                return 240;
                            }
                            default -> {
                                return 32;
                            }
                        }
                    }
                    default -> {
                        return 88;
                    }
                }
            }
            case 13 -> {
                switch (state) {
                    case 13 -> {
                        switch (stateTimer) {
                            case 5, 12 -> {
                                return 128;
                            }
                            case 6, 8, 13, 15, 19 -> {
                                return 160;
                            }
                            case 7, 9, 14, 16, 20 -> {
                                return 200;
                            }
                            case 18 -> {
                                return 120;
                            }
                            case 21, 23 -> {
                                return 264;
                            }
                            case 22 -> {
                                return 216;
                            }
                            default -> {
                                return 96;
                            }
                        }
                    }
                    case 15 -> {
                        return 104;
                    }
                }
                return 96;
            }
        }
        return 0;
    }

    /**
     * alerted is never cleared here; only spawn and enterState reset it. Bosses become alerted
     * once isOnScreen is true. Other poses become alerted after losing any targetValue, in
     * state 1 on odd frameCounter ticks with a 1 in 4 roll, or in states 1 and 5 when aligned with
     * the hero. Other states leave it unchanged.
     */
    private void updateAlert() {
        if (check0 != IntegrityCheck.values[0]) {
            return;
        }
        if (alerted) {
            return;
        }
        switch (poseType) {
            case 10, 11, 12, 13 -> {
                alerted = isOnScreen();
                return;
            }
        }
        // Any lost health alerts an ordinary monster at once, whatever its state.
        if (targetValue < getMaxHealth()) {
            alerted = true;
            return;
        }
        switch (state) {
            case 1 -> {
                if ((frameCounter & 1) == 1 && GameUtil.oneIn(1 << getSpeedShift())) {
                    alerted = true;
                    return;
                }
            }
            case 5 -> {
            }
            default -> {
                return;
            }
        }
        if (isAlignedWithTarget()) {
            alerted = true;
        }
    }

    /**
     * Standing at the hero's exact x counts as facing; otherwise right facing is required when the
     * hero is at larger x and left facing when at smaller x.
     */
    private boolean isFacingTarget() {
        if (check7 != IntegrityCheck.values[7]) {
            return false;
        }
        return pixelX == Battle.hero.pixelX ? true : pixelX < Battle.hero.pixelX ? facingRight : !facingRight;
    }

    private void faceTarget() {
        if (check3 != IntegrityCheck.values[3]) {
            return;
        }
        // Acts only for alerted monsters already facing the hero and only on every fourth walk
        // tick; turning around is left to turnTowardHero.
        if (!alerted || frameCounter % 4 != 0 || !isFacingTarget()) {
            return;
        }
        // Beyond reach the monster closes horizontally; within reach it heads for the hero's row.
        // Example: pose 1 (reach 32) at x 200 with the hero at 260 picks direction 3; at x 240
        // with a larger tileY than the hero's it picks 0.
        if (Math.abs(pixelX - Battle.hero.pixelX) > getReach(true)) {
            direction = pixelX > Battle.hero.pixelX ? (byte) 2 : (byte) 3;
            return;
        }
        if (tileY != Battle.hero.tileY) {
            direction = tileY > Battle.hero.tileY ? (byte) 0 : (byte) 1;
        }
    }

    /**
     * True when the monster is beyond a bound on the side behind it: left of getBoundLeft while
     * facing right, or right of getBoundRight while facing left. State 1 then keeps walking along
     * its facing until this is false.
     */
    private boolean isPastLimit() {
        if (check5 != IntegrityCheck.values[5]) {
            return false;
        }
        return facingRight ? pixelX < getBoundLeft() : pixelX > getBoundRight();
    }

    /**
     * Only bosses have a range here and every other pose gets false. Most cases need facing, at
     * most one row apart and within getReach(true). Pose 10 in state 15 drops the x test except at
     * timer 3, pose 12 ignores facing except through getReach's flag, and pose 13 in state 15
     * ignores facing and allows three rows. Pose 13 outside states 13 to 15 and pose 10 outside 14
     * and 15 get false.
     */
    private boolean isInAttackRange() {
        if (check3 != IntegrityCheck.values[3]) {
            return false;
        }
        switch (poseType) {
            case 10 -> {
                switch (state) {
                    case 14 -> {
                        return isFacingTarget() && Math.abs(tileY - Battle.hero.tileY) <= 1 && Math.abs(pixelX - Battle.hero.pixelX) <= getReach(true);
                    }
                    case 15 -> {
                        switch (stateTimer) {
                            case 3 -> {
                                return isFacingTarget() && Math.abs(tileY - Battle.hero.tileY) <= 1 && Math.abs(pixelX - Battle.hero.pixelX) <= getReach(true);
                            }
                            default -> {
                                return isFacingTarget() && Math.abs(tileY - Battle.hero.tileY) <= 1;
                            }
                        }
                    }
                }
                return false;
            }
            case 11 -> {
                return isFacingTarget() && Math.abs(tileY - Battle.hero.tileY) <= 1 && Math.abs(pixelX - Battle.hero.pixelX) <= getReach(true);
            }
            case 12 -> {
                // Example: in state 15 at timer 12 pose 12 accepts a hero 11 rows away and up to
                // 120 px off.
                int rangeY = 1;
                if (state == 15) {
                    switch (stateTimer) {
                        case 8, 9, 10 -> rangeY = 5;
                        case 11 -> rangeY = 8;
                        case 12 -> rangeY = 11;
                        case 13 -> rangeY = 14;
                        case 14 -> rangeY = 17;
                        case 15 -> rangeY = 30;
                    }
                }
                return Math.abs(tileY - Battle.hero.tileY) <= rangeY && Math.abs(pixelX - Battle.hero.pixelX) <= getReach(isFacingTarget());
            }
            case 13 -> {
                switch (state) {
                    case 13, 14 -> {
                        return isFacingTarget() && Math.abs(tileY - Battle.hero.tileY) <= 1 && Math.abs(pixelX - Battle.hero.pixelX) <= getReach(true);
                    }
                    case 15 -> {
                        return Math.abs(tileY - Battle.hero.tileY) <= 3 && Math.abs(pixelX - Battle.hero.pixelX) <= getReach(true);
                    }
                }
            }
        }
        return false;
    }

    /**
     * Used both to start an ordinary attack and to alert: same tile row, within getReach(true),
     * facing the hero, and the hero not defeated.
     */
    private boolean isAlignedWithTarget() {
        if (check3 != IntegrityCheck.values[3]) {
            return false;
        }
        return !Battle.hero.defeated && tileY == Battle.hero.tileY && Math.abs(pixelX - Battle.hero.pixelX) <= getReach(true) && isFacingTarget();
    }

    private void approachTarget() {
        if (check3 != IntegrityCheck.values[3]) {
            return;
        }
        // In state 9 always, and in state 3 only while the hero is in state 10, a monster within
        // 48 px steps the way the hero faces unless blocked. The isStepBlocked argument is true
        // when the facings differ, which is when that way lies behind the monster, the same
        // convention chooseDirection uses for directions 2 and 3.
        if (state != 3 || Battle.hero.state == 10) {
            if (Math.abs(pixelX - Battle.hero.pixelX) <= 48 && !isStepBlocked(facingRight ^ Battle.hero.facingRight)) {
                move(Battle.hero.facingRight ? (byte) 3 : (byte) 2);
            }
        }
    }

    /**
     * Switches on state and then poseType. It reads stateTimer as updateAnimation left it and
     * leaves advancing it to updateAnimation, except where a branch jumps stateTimer directly.
     * Transitions go through setState, so its flag updates and drop roll apply.
     */
    private void updateAi() {
        if (check0 != IntegrityCheck.values[0]) {
            return;
        }
        switch (state) {
            // State 0 is the entrance: each pose runs a short scripted movement keyed on
            // stateTimer and then idles in state 5. Pose 1 moves 16 then 24 px forward while
            // yOffset falls from 24 to 16 to 0, clears flagC at timer 2 and idles after timer 4.
            case 0 -> {
                switch (poseType) {
                    case 1 -> {
                        switch (stateTimer) {
                            case 0 -> {
                                yOffset = 24;
                                pixelX += facingRight ? 16 : -16;
                            }
                            case 1 -> {
                                yOffset = 16;
                                pixelX += facingRight ? 24 : -24;
                            }
                            case 2 -> {
                                yOffset = 0;
                                flagC = false;
                            }
                            default -> {
                                if (stateTimer > 4) {
                                    setState((byte) 5);
                                }
                            }
                        }
                    }
                    // Example for pose 2: timers 2, 4, 6 and so on each raise it 8 px, and tileY
                    // drops only once pixelY is above originY. When it is above originY with
                    // isBlockedDown true, stateTimer jumps to 100, which also switches
                    // updateAnimation from frame 136 to 138, and after timer 103 it idles.
                    case 2, 100 -> {
                        if (stateTimer < 100) {
                            if (pixelY < Battle.stageRenderer.data.originY && isBlockedDown()) {
                                stateTimer = 100;
                            } else if (stateTimer > 0 && stateTimer % 2 == 0) {
                                pixelY -= 8;
                                if (pixelY < Battle.stageRenderer.data.originY) {
                                    --tileY;
                                }
                            }
                        } else if (stateTimer > 103) {
                            setState((byte) 5);
                        }
                    }
                    // Poses 4 and 5 only wait, until past timer 17 and 6. Pose 6 moves 16, 16 and
                    // 8 px forward at timers 0 to 2, 40 px in all, and idles after timer 8.
                    case 4 -> {
                        if (stateTimer > 17) {
                            setState((byte) 5);
                        }
                    }
                    case 5 -> {
                        if (stateTimer > 6) {
                            setState((byte) 5);
                        }
                    }
                    case 6 -> {
                        switch (stateTimer) {
                            case 0, 1 -> pixelX += facingRight ? 16 : -16;
                            case 2 -> pixelX += facingRight ? 8 : -8;
                            default -> {
                                if (stateTimer > 8) {
                                    setState((byte) 5);
                                }
                            }
                        }
                    }
                }
            }
            // State 1 is walking. Poses 101 and 103 run a short scripted path, 100 and 102 use the
            // shared walk after this switch, and every other pose, bosses included, runs the
            // hunting walk in the default branch.
            case 1 -> {
                switch (poseType) {
                    case 100:
                        break;
                    case 103:
                        if (isPastLimit()) {
                            move(direction);
                            return;
                        }
                        // falls through to the 101 handling
                    case 101:
                        // While direction is 2 this branch never advances frameCounter, so it
                        // stays at the 0 set on entering state 1 and the monster moves every tick
                        // until x is 240 or less. Otherwise the counter paces one step with
                        // direction 0, a switch to 1 at count 2, one step with 1 and state 5 at
                        // count 4.
                        if (frameCounter % 2 == 0) {
                            move(direction);
                        }
                        if (direction == 2) {
                            if (pixelX <= 240) {
                                setState((byte) 5);
                            }
                            return;
                        }
                        switch (++frameCounter) {
                            case 2 -> direction = 1;
                            case 4 -> setState((byte) 5);
                        }
                        return;
                    case 102:
                        if (isPastLimit()) {
                            move(direction);
                            return;
                        }
                        break;
                    default:
                        // Hunting walk: first return inside the bounds, then possibly turn toward
                        // the hero, which uses up the tick, then attack if aligned. An aligned
                        // boss without enough energy falls out of the inner switch and keeps
                        // walking.
                        if (isPastLimit()) {
                            move(direction);
                        } else if (!turnTowardHero(false)) {
                            if (isAlignedWithTarget()) {
                                switch (poseType) {
                                    case 10, 11, 12, 13 -> {
                                        if (energy > (getSpeedShift() << 2)) {
                                            // Boss attack choice: state 15 on a 1 in 20 roll for
                                            // pose 12 and 1 in 3 for the others, else a coin flip
                                            // between states 13 and 14.
                                            setState(GameUtil.oneIn(poseType == 12 ? 20 : 3) ? (byte) 15 : (GameUtil.oneIn(2) ? (byte) 13 : (byte) 14));
                                            return;
                                        }
                                    }
                                    default -> {
                                        setState((byte) 2);
                                        return;
                                    }
                                }
                            }
                            // After faceTarget may retarget, the way ahead is tested: a blocked
                            // way is replaced through chooseDirection without moving this tick,
                            // and a free one is walked on even frameCounter values.
                            faceTarget();
                            boolean found = false;
                            switch (direction) {
                                case 0 -> found = isBlockedUp();
                                case 1 -> found = isBlockedDown();
                                case 2 -> found = isStepBlocked(facingRight);
                                case 3 -> found = isStepBlocked(!facingRight);
                            }
                            if (found) {
                                direction = chooseDirection();
                            } else if (frameCounter % 2 == 0) {
                                super.move(direction);
                            }
                            if (++frameCounter > 32) {
                                setState((byte) 5);
                            }
                        }
                        return;
                }
                // Poses 100 and 102 end up here. They walk every second tick until isStepBlocked(false)
                // is true, then enter state 5.
                if (frameCounter % 2 == 0) {
                    if (isStepBlocked(false)) {
                        setState((byte) 5);
                    } else {
                        move(direction);
                    }
                }
                if (++frameCounter > 32) {
                    setState((byte) 5);
                }
            }
            // State 2 is the ordinary attack: performAttack runs every tick, but canPerformAttack
            // limits the hit to timer 6 for poses 1 to 4 and timers 6 to 9 for poses 5 and 6, and
            // the attack ends after timer 9.
            case 2 -> {
                if (poseType == 6) {
                    switch (stateTimer) {
                        case 7, 8, 9 -> {
                            // Pose 6 lunges 4, 2 and 1 steps at timers 7, 8 and 9, stopping early
                            // at the first true isStepBlocked(false).
                            byte steps = (byte) (stateTimer == 7 ? 4 : (stateTimer == 8 ? 2 : 1));
                            while (steps > 0) {
                                if (super.isStepBlocked(false)) {
                                    break;
                                }
                                super.move(facingRight ? (byte) 3 : (byte) 2);
                                --steps;
                            }
                        }
                    }
                }
                performAttack();
                if (stateTimer > 9) {
                    setState((byte) 5);
                }
            }
            // Hit reactions 3 and 9 last until timer 2 passes, with approachTarget possibly
            // pushing the monster along the hero's facing.
            case 3, 9 -> {
                approachTarget();
                if (stateTimer > 2) {
                    setState((byte) 5);
                }
            }
            case 4 -> {
                // At timer 8 of a boss's defeat, five extra particles of kind 38 start, one in
                // each slot 0 to 4.
                if (stateTimer == 8) {
                    switch (poseType) {
                        case 10, 11, 12, 13 -> {
                            for (byte slot = 0; slot < 5; ++slot) {
                                Battle.extraParticles[slot].spawn(false, (byte) 38, slot, mode);
                            }
                        }
                    }
                }
                if (stateTimer > 13) {
                    // After timer 13 the monster is removed and drops every entry of its pose's
                    // spawn list at a random x across its sprite width. Back and front extents
                    // swap with facing so the first bound is always the smaller-x edge. idleTicks
                    // restarts, so a monster with respawns set waits the full delay in update before
                    // respawning.
                    active = false;
                    idleTicks = 0;
                    switch (poseType) {
                        case 10 -> {
                            for (int index = 1; index <= attackFrames10[0]; ++index) {
                                Battle.items[ActorIndex.nextItem].spawn(attackFrames10[index], GameUtil.randomRange(pixelX - ((facingRight ? super.getBackExtent() : super.getFrontExtent()) << 3), pixelX + ((facingRight ? super.getFrontExtent() : super.getBackExtent()) << 3)), pixelY, true);
                            }
                        }
                        case 11 -> {
                            for (int index = 1; index <= attackFrames11[0]; ++index) {
                                Battle.items[ActorIndex.nextItem].spawn(attackFrames11[index], GameUtil.randomRange(pixelX - ((facingRight ? super.getBackExtent() : super.getFrontExtent()) << 3), pixelX + ((facingRight ? super.getFrontExtent() : super.getBackExtent()) << 3)), pixelY, true);
                            }
                        }
                        case 12 -> {
                            for (int index = 1; index <= attackFrames12[0]; ++index) {
                                Battle.items[ActorIndex.nextItem].spawn(attackFrames12[index], GameUtil.randomRange(pixelX - ((facingRight ? super.getBackExtent() : super.getFrontExtent()) << 3), pixelX + ((facingRight ? super.getFrontExtent() : super.getBackExtent()) << 3)), pixelY, true);
                            }
                        }
                        case 13 -> {
                            for (int index = 1; index <= attackFrames13[0]; ++index) {
                                Battle.items[ActorIndex.nextItem].spawn(attackFrames13[index], GameUtil.randomRange(pixelX - ((facingRight ? super.getBackExtent() : super.getFrontExtent()) << 3), pixelX + ((facingRight ? super.getFrontExtent() : super.getBackExtent()) << 3)), pixelY, true);
                            }
                        }
                    }
                }
            }
            case 5 -> {
                switch (poseType) {
                    case 10:
                    case 12:
                    case 13:
                        break;
                    // Pose 11 left of x 1600 with 30 or less health leaves through state 16
                    // instead of attacking; before story step 2 applyAction keeps its health at 1
                    // or more.
                    case 11:
                        if (pixelX < 1600 && targetValue <= 30) {
                            setState((byte) 16);
                            return;
                        }
                        break;
                    case 100:
                    case 102:
                        if (stateTimer == 8) {
                            // At timer 8 these variants turn toward x 88: facing left below 88 or
                            // facing right at 88 or more flips them. Example: facing right at x
                            // 200 gives false XOR true, so it turns left.
                            if (pixelX < 88 ^ facingRight) {
                                facingRight = !facingRight;
                                pixelX += facingRight ? super.getExtentDiff() << 3 : -(super.getExtentDiff() << 3);
                            }
                            return;
                        }
                        if (stateTimer > 16) {
                            setState((byte) 1);
                        }
                        return;
                    case 101:
                    case 103:
                        if (stateTimer > 16) {
                            setState((byte) 1);
                        }
                        return;
                    default:
                        // A non-boss with respawns set leaves through state 16 in a map once
                        // actors[7].targetValue is 0 or less. canPerformAttack uses the same test
                        // to suppress its attacks.
                        if (respawns && Battle.inMap && Battle.actors[7].targetValue <= 0) {
                            setState((byte) 16);
                            return;
                        }
                        if (isAlignedWithTarget()) {
                            setState((byte) 2);
                            return;
                        }
                        if (stateTimer > 16) {
                            setState((byte) 1);
                        }
                        return;
                }
                // Bosses 10, 12 and 13, and 11 when not retreating, attack if aligned and charged,
                // return to walking after timer 16, and otherwise may turn toward the hero.
                if (isAlignedWithTarget() && energy > (getSpeedShift() << 2)) {
                    setState(GameUtil.oneIn(poseType == 12 ? 20 : 3) ? (byte) 15 : (GameUtil.oneIn(2) ? (byte) 13 : (byte) 14));
                } else if (stateTimer > 16) {
                    setState((byte) 1);
                } else {
                    turnTowardHero(false);
                }
            }
            // State 6 is the launch arc driven by yOffset. If the hero is not in state 8 or 19 at
            // timer 1, stateTimer jumps to 7 and updateAnimation's increment makes it 8, so timers
            // 2 to 7 are skipped and yOffset drops to 48 at timer 9 sooner.
            case 6 -> {
                switch (stateTimer) {
                    case 0 -> {
                        yOffset = 40;
                        return;
                    }
                    case 1 -> {
                        yOffset = 56;
                        if (Battle.hero.state != 8 && Battle.hero.state != 19) {
                            stateTimer = 7;
                        }
                        return;
                    }
                    case 9 -> {
                        yOffset = 48;
                        return;
                    }
                    case 10 -> {
                        yOffset = 32;
                        return;
                    }
                    // Timers 11, 15 and 17 fall out of the switch to yOffset 0, with 11 also
                    // firing the boss hit effect; 13, 14 and 16 give bounces of 5, 4 and 3. At
                    // timer 20 a defeated monster goes to state 4, and otherwise it idles at 21.
                    case 11 -> triggerHitEffect();
                    case 13 -> {
                        yOffset = 5;
                        return;
                    }
                    case 14 -> {
                        yOffset = 4;
                        return;
                    }
                    case 15, 17 -> {
                    }
                    case 16 -> {
                        yOffset = 3;
                        return;
                    }
                    case 20 -> {
                        if (targetValue <= 0) {
                            setState((byte) 4);
                        }
                        return;
                    }
                    case 21 -> {
                        setState((byte) 5);
                        return;
                    }
                    default -> {
                        return;
                    }
                }
                yOffset = 0;
            }
            // State 7 slides 40 px per tick over timers 1 to 12, 480 px in all. yOffset rises by
            // 20, 16 and 12 at timers 1 to 3 and drops the same 48 at timer 12, where the monster,
            // whose targetValue setState set to 0, is removed.
            case 7 -> {
                if (stateTimer > 0 && stateTimer < 13) {
                    pixelX += (this.flipped ? 40 : -40);
                }
                switch (stateTimer) {
                    case 1, 2, 3 -> yOffset += 24 - (stateTimer << 2);
                    case 12 -> {
                        yOffset -= 48;
                        if (targetValue <= 0) {
                            active = false;
                        }
                    }
                }
            }
            // State 8 is the grab: at timer 1 the monster faces the hero and sits 48 px in front
            // of it, at timer 2 it moves 16 px toward the hero, and after timer 10 it idles.
            case 8 -> {
                switch (stateTimer) {
                    case 1 -> {
                        facingRight = !Battle.hero.facingRight;
                        pixelX = (short) (Battle.hero.pixelX + (facingRight ? -48 : 48));
                    }
                    case 2 -> pixelX += facingRight ? 16 : -16;
                    default -> {
                        if (stateTimer > 10) {
                            setState((byte) 5);
                        }
                    }
                }
            }
            // State 10 is the knockdown: for timers 0 to 3 it steps the way flipped selects unless
            // blocked, where facingRight XOR flipped is true when that way is behind it. yOffset
            // runs 6, 9, 6, 0, 3, 2, 0 over timers 0 to 6; a defeated monster goes to state 4 at
            // timer 7 and a survivor idles at timer 10.
            case 10 -> {
                if (stateTimer <= 3 && !isStepBlocked(facingRight ^ this.flipped)) {
                    super.move(this.flipped ? (byte) 3 : (byte) 2);
                }
                switch (stateTimer) {
                    case 0, 2 -> {
                        yOffset = 6;
                        return;
                    }
                    case 1 -> {
                        yOffset = 9;
                        return;
                    }
                    case 3 -> triggerHitEffect();
                    case 4 -> {
                        yOffset = 3;
                        return;
                    }
                    case 5 -> {
                        yOffset = 2;
                        return;
                    }
                    case 6 -> {
                    }
                    case 7 -> {
                        if (targetValue <= 0) {
                            setState((byte) 4);
                        }
                        return;
                    }
                    case 10 -> {
                        setState((byte) 5);
                        return;
                    }
                    default -> {
                        return;
                    }
                }
                yOffset = 0;
            }
            // State 11 fires the hit effect at timer 0, sends a defeated monster to state 4 at
            // timer 12, and idles a survivor after timer 16.
            case 11 -> {
                switch (stateTimer) {
                    case 0 -> triggerHitEffect();
                    case 12 -> {
                        if (targetValue <= 0) {
                            setState((byte) 4);
                        }
                    }
                    default -> {
                        if (stateTimer > 16) {
                            setState((byte) 5);
                        }
                    }
                }
            }
            // State 12 is a freeze; updateAnimation advances stateTimer only while
            // Battle.hero.finished holds, so the monster idles once stateTimer passes 142.
            case 12 -> {
                if (stateTimer > 142) {
                    setState((byte) 5);
                }
            }
            case 13 -> {
                switch (poseType) {
                    // At timer 6 pose 10 releases six extra particles of kind 33 and sets flagC;
                    // from then on it attacks while any extra particle is active and idles once
                    // none is.
                    case 10 -> {
                        if (stateTimer >= 6) {
                            if (stateTimer == 6) {
                                flagC = true;
                                for (byte slot = 0; slot < 6; ++slot) {
                                    Battle.extraParticles[slot].spawn(false, (byte) 33, slot, mode);
                                }
                            }
                            if (anyUnitActive()) {
                                performAttack();
                            } else {
                                setState((byte) 5);
                            }
                        }
                    }
                    case 11 -> {
                        if (stateTimer > 2) {
                            if (stateTimer == 3) {
                                flagC = true;
                            }
                            byte steps = 0;
                            // Steps are 3 at timers 4 and 5, 2 at timer 6, and 1 at timer 7,
                            // stopping at the first true isStepBlocked(false).
                            if (stateTimer == 7) {
                                steps = 1;
                            } else if (stateTimer == 6) {
                                steps = 2;
                            } else if (GameUtil.inRange(stateTimer, 4, 5)) {
                                steps = (byte) 3;
                            }
                            while (steps > 0) {
                                if (super.isStepBlocked(false)) {
                                    break;
                                }
                                super.move(facingRight ? (byte) 3 : (byte) 2);
                                --steps;
                            }
                            if (isInAttackRange()) {
                                performAttack();
                            }
                            if (stateTimer > 9) {
                                setState((byte) 5);
                            }
                        }
                    }
                    case 12 -> {
                        if (stateTimer == 1) {
                            flagC = true;
                        }
                        if (!super.isStepBlocked(false)) {
                            super.move(facingRight ? (byte) 3 : (byte) 2);
                        }
                        if (stateTimer > 7) {
                            setState((byte) 5);
                        } else if (isInAttackRange()) {
                            performAttack();
                        }
                    }
                    // Pose 13 fires extra particle kind -23 at timers 5 and 12 and kind 40 at 18,
                    // all in slot 0, and attacks in range through timer 24.
                    case 13 -> {
                        if (stateTimer > 2) {
                            if (stateTimer == 3) {
                                flagC = true;
                            }
                            switch (stateTimer) {
                                case 5, 12 -> Battle.extraParticles[0].spawn(false, (byte) -23, (byte) -128, mode);
                                case 18 -> Battle.extraParticles[0].spawn(false, (byte) 40, (byte) -128, mode);
                            }
                            if (stateTimer > 24) {
                                setState((byte) 5);
                            } else if (isInAttackRange()) {
                                performAttack();
                            }
                        }
                    }
                }
            }
            case 14 -> {
                switch (poseType) {
                    case 10 -> {
                        switch (stateTimer) {
                            case 3 -> {
                                flagC = true;
                                if (isInAttackRange()) {
                                    // A hit at timers 3..5 jumps stateTimer to 5 so the remaining
                                    // lunge is skipped; launchAttack then sees timer 5 and sets
                                    // hero.longStun. Timers 4 and 5 take up to 3 and 2 steps, testing
                                    // range before each one.
                                    stateTimer = 5;
                                    performAttack();
                                }
                                Battle.extraParticles[0].spawn(false, (byte) -20, (byte) -128, mode);
                            }
                            case 4, 5 -> {
                                int tries = 0;
                                while (tries < (stateTimer == 4 ? 3 : 2)) {
                                    if (isInAttackRange()) {
                                        stateTimer = 5;
                                        performAttack();
                                        break;
                                    }
                                    if (super.isStepBlocked(false)) {
                                        break;
                                    }
                                    super.move(facingRight ? (byte) 3 : (byte) 2);
                                    ++tries;
                                }
                            }
                            // At timer 8 pose 10 tries a last hit, which launchAttack turns into
                            // hero state 26, or idles when out of range.
                            case 8 -> {
                                if (isInAttackRange()) {
                                    performAttack();
                                } else {
                                    setState((byte) 5);
                                }
                            }
                            case 15 -> setState((byte) 5);
                        }
                    }
                    case 11 -> {
                        if (stateTimer > 2) {
                            if (stateTimer == 3) {
                                flagC = true;
                                Battle.extraParticles[0].spawn(false, (byte) 36, (byte) -128, mode);
                            }
                            if (GameUtil.inRange(stateTimer, 3, 7) && isInAttackRange()) {
                                performAttack();
                            }
                            if (stateTimer > 9) {
                                setState((byte) 5);
                            }
                        }
                    }
                    // Pose 12 lunges stateTimer - 5 steps at timers 7 to 9, that is 2, 3 and 4,
                    // and attacks in range until timer 10.
                    case 12 -> {
                        if (stateTimer == 2) {
                            flagC = true;
                        } else if (stateTimer > 2) {
                            if (stateTimer > 10) {
                                setState((byte) 5);
                            } else {
                                if (GameUtil.inRange(stateTimer, 7, 9)) {
                                    byte steps = (byte) (stateTimer - 5);
                                    while (steps > 0) {
                                        if (super.isStepBlocked(false)) {
                                            break;
                                        }
                                        super.move(facingRight ? (byte) 3 : (byte) 2);
                                        --steps;
                                    }
                                }
                                if (isInAttackRange()) {
                                    performAttack();
                                }
                            }
                        }
                    }
                    // Pose 13 lunges 8 - stateTimer steps at timers 4 to 7, that is 4, 3, 2 and 1,
                    // and idles after timer 7.
                    case 13 -> {
                        if (stateTimer > 2) {
                            if (stateTimer == 3) {
                                flagC = true;
                            }
                            if (GameUtil.inRange(stateTimer, 4, 7)) {
                                byte steps = (byte) (8 - stateTimer);
                                while (steps > 0) {
                                    if (super.isStepBlocked(false)) {
                                        break;
                                    }
                                    super.move(facingRight ? (byte) 3 : (byte) 2);
                                    --steps;
                                }
                            }
                            if (stateTimer > 7) {
                                setState((byte) 5);
                            } else if (isInAttackRange()) {
                                performAttack();
                            }
                        }
                    }
                }
            }
            case 15 -> {
                switch (poseType) {
                    // Pose 10 fires kind 34 at timer 3 with an immediate attack check, two more
                    // particles at timer 7, attack checks at timers 7 to 10, and idles at 13;
                    // every other timer does nothing.
                    case 10 -> {
                        switch (stateTimer) {
                            case 3 -> {
                                flagC = true;
                                Battle.extraParticles[0].spawn(false, (byte) 34, (byte) -128, mode);
                                if (isInAttackRange()) {
                                    performAttack();
                                }
                                return;
                            }
                            case 7 -> {
                                Battle.extraParticles[1].spawn(false, (byte) -21, (byte) -128, mode);
                                Battle.extraParticles[2].spawn(false, (byte) 35, (byte) -128, mode);
                            }
                            case 8, 9, 10 -> {
                            }
                            case 13 -> {
                                setState((byte) 5);
                                return;
                            }
                            default -> {
                                return;
                            }
                        }
                        if (isInAttackRange()) {
                            performAttack();
                        }
                    }
                    case 11 -> {
                        if (stateTimer > 2) {
                            if (stateTimer == 3) {
                                flagC = true;
                            }
                            if (GameUtil.inRange(stateTimer, 3, 10)) {
                                if (isInAttackRange()) {
                                    performAttack();
                                }
                                if (stateTimer == 7) {
                                    Battle.extraParticles[0].spawn(false, (byte) 37, (byte) -128, mode);
                                }
                            }
                            if (stateTimer > 12) {
                                setState((byte) 5);
                            }
                        }
                    }
                    case 12 -> {
                        if (stateTimer == 2) {
                            flagC = true;
                        } else if (stateTimer > 2) {
                            if (stateTimer > 15) {
                                setState((byte) 5);
                            } else {
                                if (stateTimer == 8) {
                                    Battle.extraParticles[0].spawn(false, (byte) 39, (byte) -128, mode);
                                }
                                if (isInAttackRange()) {
                                    performAttack();
                                }
                            }
                        }
                    }
                    // Pose 13 releases kind 41 particles in slots 0 and 1 at timer 7 and slots 2
                    // and 3 at timer 11, attacks in range at timers 7 to 19 and idles after 21.
                    case 13 -> {
                        if (stateTimer > 2) {
                            switch (stateTimer) {
                                case 3 -> flagC = true;
                                case 7 -> {
                                    for (byte slot = 0; slot < 2; ++slot) {
                                        Battle.extraParticles[slot].spawn(false, (byte) 41, slot, mode);
                                    }
                                }
                                case 11 -> {
                                    for (byte slot = 2; slot < 4; ++slot) {
                                        Battle.extraParticles[slot].spawn(false, (byte) 41, slot, mode);
                                    }
                                }
                            }
                            if (stateTimer > 21) {
                                setState((byte) 5);
                            } else if (GameUtil.inRange(stateTimer, 7, 19) && isInAttackRange()) {
                                performAttack();
                            }
                        }
                    }
                }
            }
            case 16 -> {
                switch (poseType) {
                    // Pose 11 first moves vertically to pixelY 116, then toward larger x along it;
                    // at x 1320 or more enterState places it afresh at (2464, 132), which also
                    // resets its health, stackCount and energy.
                    case 11 -> {
                        if (pixelY == 116) {
                            super.move((byte) 3);
                        } else {
                            super.move(pixelY > 116 ? (byte) 0 : (byte) 1);
                        }
                        if (pixelX >= 1320) {
                            enterState(poseType, 2464, 132);
                        }
                    }
                    default -> {
                        // While moving vertically, a true isStepBlocked(false) leads either to reversing
                        // when isBlocked or to a vertical step; a false one turns the monster
                        // toward smaller x. While moving toward smaller x, a true check inside the
                        // left bound picks a random vertical direction.
                        switch (direction) {
                            case 0, 1 -> {
                                if (super.isStepBlocked(false)) {
                                    if (super.isBlocked(direction == 0)) {
                                        direction = direction == 0 ? (byte) 1 : (byte) 0;
                                    } else {
                                        super.move(direction);
                                    }
                                } else {
                                    direction = 2;
                                    super.move((byte) 2);
                                }
                            }
                            case 2 -> {
                                if (super.isStepBlocked(false) && pixelX > super.getBoundLeft()) {
                                    direction = GameUtil.oneIn(2) ? (byte) 0 : (byte) 1;
                                } else {
                                    super.move(direction);
                                }
                            }
                        }
                        if (pixelX <= Character.screenX - 32) {
                            active = false;
                        }
                    }
                }
            }
        }
    }

    /**
     * Poses 10, 11 and 13 spawn kind -22 in extra particle slot 0 with the boss's mode; pose 12
     * and ordinary poses show nothing.
     */
    private void triggerHitEffect() {
        if (check6 != IntegrityCheck.values[6]) {
            return;
        }
        switch (poseType) {
            case 10, 11, 13:
                Battle.extraParticles[0].spawn(false, (byte) -22, (byte) -128, mode);
                break;
        }
    }

    /**
     * Scans every Battle.extraParticles entry; pose 10's state 13 keeps attacking only while this
     * finds one active.
     */
    private boolean anyUnitActive() {
        if (check2 != IntegrityCheck.values[2]) {
            return false;
        }
        for (int index = 0; index < Battle.extraParticles.length; ++index) {
            if (Battle.extraParticles[index].active) {
                return true;
            }
        }
        return false;
    }

    private boolean canPerformAttack() {
        if (check7 != IntegrityCheck.values[7]) {
            return false;
        }
        // A monster with respawns set never lands a hit while it leaves the map.
        if (respawns && Battle.inMap && Battle.actors[7].targetValue <= 0) {
            return false;
        }
        // Every case requires Battle.hero.flagC false except pose 10's particle test and hero
        // state 29. Pose 10 in state 13 hits when one of extra particles 0 to 5 has action 16, is
        // active, is on frame 1 to 3 and Battle.hero.canStrike(index) agrees. At the state 13 to
        // 15 call sites for poses 11 to 13, isInAttackRange is checked first, so here only the
        // hero's flagC matters for them.
        switch (poseType) {
            case 1, 2, 3, 4 -> {
                return stateTimer == 6 && !Battle.hero.flagC && isAlignedWithTarget();
            }
            case 5, 6 -> {
                return GameUtil.inRange(stateTimer, 6, 9) && !Battle.hero.flagC && isAlignedWithTarget();
            }
            case 10 -> {
                switch (this.state) {
                    case 13 -> {
                        for (int index = 0; index < 6; ++index) {
                            if (Battle.extraParticles[index].action == 16 && Battle.extraParticles[index].active && GameUtil.inRange(Battle.extraParticles[index].frame, 1, 3) && Battle.hero.canStrike(index)) {
                                return true;
                            }
                        }
                        return false;
                    }
                    case 14 -> {
                        return !Battle.hero.flagC;
                    }
                    case 15 -> {
                        switch (stateTimer) {
                            case 3 -> {
                                return !Battle.hero.flagC;
                            }
                            default -> {
                                if (Battle.hero.state == 29) {
                                    return true;
                                }
                                // After timer 3, pose 10's state 15 hits a hero in state 29
                                // outright, and otherwise one between 40 and 144 px away,
                                // getReach(true) for those timers.
                                return !Battle.hero.flagC && GameUtil.inRange(Math.abs(Battle.hero.pixelX - pixelX), 40, getReach(true));
                            }
                        }
                    }
                }
                return false;
            }
            case 11, 12, 13 -> {
                return !Battle.hero.flagC;
            }
        }
        return false;
    }

    private void performAttack() {
        if (check3 != IntegrityCheck.values[3]) {
            return;
        }
        if (!canPerformAttack()) {
            return;
        }
        // Pose 5 drops to state 5 on a successful hit, so of its timers 6 to 9 only the first
        // qualifying one lands. The hero's holding flag is cleared before the damage is applied.
        if (poseType == 5) {
            setState((byte) 5);
        }
        Battle.hero.holding = false;
        launchAttack();
    }

    private void launchAttack() {
        if (check7 != IntegrityCheck.values[7]) {
            return;
        }
        GameUtil.setTransition(false, 0);
        // All of the hero's particles are switched off when the hero is hit.
        for (int index = 0; index < Battle.particles.length; ++index) {
            Battle.particles[index].active = false;
        }
        // As applyAction does for bosses, the hero's health before the hit is kept in currentValue
        // and transitionStep restarts at 0; health then clamps at 0 and selects hero state 11
        // while some remains and 27 when none is left.
        Battle.hero.transitionStep = 0;
        Battle.hero.currentValue = Battle.hero.targetValue;
        Battle.hero.targetValue -= calcDamage();
        if (Battle.hero.targetValue < 0) {
            Battle.hero.targetValue = 0;
        }
        int nextState = Battle.hero.targetValue > 0 ? 11 : 27;
        // reversed defaults to the monster's facing; bosses override the state and reversed per
        // attack. Example: pose 10's state 15 at timer 3 sends a surviving hero to state 29, and
        // otherwise sets reversed by whether the hero stands within 56 px.
        Battle.hero.reversed = facingRight;
        switch (poseType) {
            case 10 -> {
                switch (state) {
                    case 13 -> {
                        nextState = 27;
                        Battle.hero.reversed = pixelX == Battle.hero.pixelX ? facingRight : pixelX < Battle.hero.pixelX;
                    }
                    case 14 -> {
                        switch (stateTimer) {
                            case 5 -> Battle.hero.longStun = true;
                            case 8 -> {
                                nextState = 26;
                                Battle.hero.reversed = !facingRight;
                            }
                        }
                    }
                    case 15 -> {
                        switch (stateTimer) {
                            case 3 -> {
                                if (Battle.hero.targetValue > 0) {
                                    nextState = 29;
                                } else {
                                    Battle.hero.reversed = GameUtil.inRange(Battle.hero.pixelX, pixelX - 56, pixelX + 56) ? facingRight : !facingRight;
                                }
                            }
                            default -> nextState = 26;
                        }
                    }
                }
            }
            case 11 -> {
                nextState = 27;
                Battle.hero.reversed = facingRight;
            }
            case 12 -> {
                switch (state) {
                    case 14 -> nextState = 27;
                    default -> nextState = 26;
                }
                Battle.hero.reversed = isFacingTarget() ? facingRight : !facingRight;
            }
            case 13 -> {
                switch (state) {
                    case 13 -> {
                        nextState = 27;
                        Battle.hero.reversed = facingRight;
                    }
                    case 14 -> {
                        nextState = 26;
                        Battle.hero.reversed = facingRight;
                    }
                    case 15 -> {
                        nextState = 27;
                        Battle.hero.reversed = Battle.hero.pixelX == pixelX ? facingRight : Battle.hero.pixelX > pixelX;
                    }
                }
            }
        }
        Battle.hero.setState((byte) nextState);
    }

    /**
     * Bosses add multiplier tenths of the base, 1 normally, 2 in state 14 and 4 in state 15, with
     * integer division. Example: pose 13 in state 15 gives 18 + 18 * 4 / 10 = 25, while pose 10 in
     * state 13 gives 8 + 8 / 10 = 8. The result is passed through GameUtil.scaleRow and spread by
     * a fifth either way: a scaled 25 yields GameUtil.randomRange(20, 30).
     */
    private int calcDamage() {
        if (check5 != IntegrityCheck.values[5]) {
            return 0;
        }
        int baseDamage = 0;
        switch (poseType) {
            // Ordinary base damage depends on SceneManager.state: pose 1 deals 2 in scene state
            // 12, 8 in 14 and 10 otherwise.
            case 1 -> baseDamage = SceneManager.state == 12 ? 2 : (SceneManager.state == 14 ? 8 : 10);
            case 2 -> baseDamage = SceneManager.state == 15 ? 10 : (SceneManager.state == 14 ? 8 : 4);
            case 3 -> baseDamage = SceneManager.state == 15 ? 12 : 6;
            case 4 -> baseDamage = 6;
            case 5 -> baseDamage = 8;
            case 6 -> baseDamage = 10;
            case 10 -> baseDamage = 8;
            case 11 -> baseDamage = 10;
            case 12 -> baseDamage = 12;
            case 13 -> baseDamage = 18;
        }
        switch (poseType) {
            case 10, 11, 12, 13 -> {
                int multiplier = 1;
                switch (state) {
                    case 14 -> multiplier = 2;
                    case 15 -> multiplier = 4;
                }
                baseDamage += (baseDamage * multiplier) / 10;
            }
        }
        int scaled = GameUtil.scaleRow(baseDamage);
        return GameUtil.randomRange(scaled - scaled / 5, scaled + scaled / 5);
    }

    /**
     * Picks currentIndex from state, poseType and stateTimer, and advances stateTimer: states 1
     * and 16 wrap it through GameUtil.wrapValue, state 12 advances it only while
     * Battle.hero.finished and keeps the frame, and every other state increments it after choosing
     * the frame.
     */
    private void updateAnimation() {
        if (check1 != IntegrityCheck.values[1]) {
            return;
        }
        int frameA = 0;
        int frameB = 0;
        int frameC = 0;
        int frameD = 0;
        switch (state) {
            case 1, 16 -> {
                int lastSlot = 11;
                boolean useParity = true;
                switch (poseType) {
                    case 1, 102, 103 -> frameA = 129;
                    case 2, 100 -> frameA = 141;
                    case 3, 101 -> frameA = 152;
                    case 4 -> frameA = 166;
                    case 5 -> {
                        frameA = 178;
                        lastSlot = 7;
                    }
                    case 6 -> {
                        frameA = 184;
                        useParity = false;
                    }
                    case 10 -> {
                        frameA = 195;
                        lastSlot = 7;
                    }
                    case 11 -> {
                        frameA = 211;
                        lastSlot = 7;
                    }
                    case 12 -> {
                        frameA = 219;
                        lastSlot = 3;
                    }
                    case 13 -> frameA = 226;
                }
                // Walk frames step every two ticks: pose 1 with lastSlot 11 shows 129 + t / 2,
                // frames 129 to 134, ending at the last frame of its window. Pose 6 instead
                // alternates 185 and 184 every two ticks.
                frameA += useParity ? (stateTimer >> 1) : (((stateTimer >> 1) & 1) == 0 ? 1 : 0);
                stateTimer = GameUtil.wrapValue(false, stateTimer, 0, lastSlot, 1);
            }
            case 12 -> {
                if (Battle.hero.finished) {
                    ++stateTimer;
                }
                return;
            }
            default -> {
                switch (state) {
                    case 0 -> {
                        switch (poseType) {
                            case 1 -> frameA = stateTimer < 2 ? 124 : 125;
                            case 2, 100 -> frameA = stateTimer < 100 ? 136 : 138;
                            case 4 -> frameA = stateTimer < 12 ? 162 : 161;
                            case 5 -> frameA = 175;
                            case 6 -> frameA = 185;
                            case 13 -> frameA = 224;
                        }
                    }
                    case 2 -> {
                        switch (poseType) {
                            case 1 -> {
                                frameB = 126;
                                frameC = 127;
                            }
                            case 2 -> {
                                frameB = 139;
                                frameC = 140;
                            }
                            case 3 -> {
                                frameB = 150;
                                frameC = 151;
                            }
                            case 4 -> {
                                frameB = 163;
                                frameC = 164;
                            }
                            case 5 -> {
                                frameB = 176;
                                frameC = 174;
                            }
                            case 6 -> {
                                frameB = 187;
                                frameC = 186;
                            }
                        }
                        // Attack frames switch at timer 6, the tick canPerformAttack allows a hit
                        // for poses 1 to 4.
                        frameA = stateTimer < 6 ? frameB : frameC;
                    }
                    case 3 -> {
                        switch (poseType) {
                            case 1, 102, 103 -> frameA = 123;
                            case 2, 100 -> frameA = 137;
                            case 3, 101 -> frameA = 149;
                            case 4 -> frameA = 160;
                            case 5 -> frameA = 173;
                            case 6 -> frameA = 183;
                            case 10 -> frameA = 191;
                            case 11 -> frameA = 206;
                            case 12 -> frameA = 217;
                            case 13 -> frameA = 222;
                        }
                    }
                    case 4, 11 -> {
                        switch (poseType) {
                            case 1, 102, 103 -> frameA = 122;
                            case 2, 100 -> frameA = 135;
                            case 3, 101 -> frameA = 148;
                            case 4 -> frameA = 159;
                            case 5 -> frameA = 172;
                            case 6 -> frameA = 182;
                            case 10 -> frameA = 190;
                            case 11 -> frameA = 205;
                            case 12 -> frameA = 216;
                            case 13 -> frameA = 221;
                        }
                    }
                    case 5 -> {
                        switch (poseType) {
                            case 1, 102, 103 -> frameA = 125;
                            case 2, 100 -> frameA = 147;
                            case 3, 101 -> frameA = 158;
                            case 4 -> frameA = 161;
                            case 5 -> frameA = 175;
                            case 6 -> frameA = 185;
                            // Bosses 10 and 13 alternate two idle frames every four ticks through
                            // (stateTimer >> 2) & 1.
                            case 10 -> frameA = 199 + ((stateTimer >> 2) & 1);
                            case 11 -> frameA = 215;
                            case 12 -> frameA = 219;
                            case 13 -> frameA = 232 + ((stateTimer >> 2) & 1);
                        }
                    }
                    case 6 -> {
                        switch (poseType) {
                            case 1 -> {
                                frameB = 123;
                                frameC = 122;
                            }
                            case 2 -> {
                                frameB = 137;
                                frameC = 135;
                            }
                            case 3 -> {
                                frameB = 149;
                                frameC = 148;
                            }
                            case 4 -> {
                                frameB = 160;
                                frameC = 159;
                            }
                            case 5 -> {
                                frameB = 173;
                                frameC = 172;
                            }
                            case 6 -> {
                                frameB = 183;
                                frameC = 182;
                            }
                            case 10 -> {
                                frameB = 191;
                                frameC = 190;
                            }
                            case 11 -> {
                                frameB = 206;
                                frameC = 205;
                            }
                            case 12 -> {
                                frameB = 217;
                                frameC = 216;
                            }
                            case 13 -> {
                                frameB = 222;
                                frameC = 221;
                            }
                        }
                        // A launched monster shows frameB until timer 12 and frameC from then on.
                        frameA = stateTimer < 12 ? frameB : frameC;
                    }
                    case 7 -> {
                        switch (poseType) {
                            case 1 -> frameA = 128;
                            case 2 -> frameA = 137;
                            case 3 -> frameA = 149;
                            case 4 -> frameA = 165;
                            case 5 -> frameA = 177;
                            case 6 -> frameA = 183;
                            case 10 -> frameA = 191;
                            case 11 -> frameA = 206;
                            case 12 -> frameA = 217;
                            case 13 -> frameA = 222;
                        }
                    }
                    case 8 -> {
                        switch (poseType) {
                            case 1 -> {
                                frameB = 125;
                                frameC = 123;
                                frameD = 128;
                            }
                            case 2 -> {
                                frameB = 147;
                                frameC = 137;
                                frameD = frameB;
                            }
                            case 3 -> {
                                frameB = 158;
                                frameC = 149;
                                frameD = frameB;
                            }
                            case 4 -> {
                                frameB = 161;
                                frameC = 160;
                                frameD = 165;
                            }
                            case 5 -> {
                                frameB = 175;
                                frameC = 173;
                                frameD = 177;
                            }
                            case 6 -> {
                                frameB = 185;
                                frameC = 183;
                                frameD = 184;
                            }
                            case 10 -> {
                                frameB = 200;
                                frameC = 191;
                                frameD = 193;
                            }
                            case 11 -> {
                                frameB = 215;
                                frameC = 206;
                                frameD = 210;
                            }
                            case 12 -> {
                                frameB = 219;
                                frameC = 217;
                                frameD = frameC;
                            }
                            case 13 -> {
                                frameB = 232;
                                frameC = 222;
                                frameD = 233;
                            }
                        }
                        // Grab frames: timer 0 shows frameB, then odd XOR (timer > 2) picks frameC
                        // or frameD, giving C, D, D, C, D, C for timers 1 to 6; from timer 3 even
                        // timers show C and odd ones D.
                        frameA = stateTimer == 0 ? frameB : (((stateTimer & 1) == 1 ? 1 : 0) ^ (stateTimer > 2 ? 1 : 0)) != 0 ? frameC : frameD;
                    }
                    case 9 -> {
                        switch (poseType) {
                            case 1, 103 -> frameA = 128;
                            case 2 -> frameA = 147;
                            case 3, 101 -> frameA = 158;
                            case 4 -> frameA = 165;
                            case 5 -> frameA = 177;
                            case 6 -> frameA = 184;
                            case 10 -> frameA = 193;
                            case 11 -> frameA = 210;
                            case 12 -> frameA = 219;
                            case 13 -> frameA = 233;
                        }
                    }
                    case 10 -> {
                        switch (poseType) {
                            case 1, 102, 103 -> {
                                frameB = 123;
                                frameC = 122;
                            }
                            case 2, 100 -> {
                                frameB = 137;
                                frameC = 135;
                            }
                            case 3, 101 -> {
                                frameB = 149;
                                frameC = 148;
                            }
                            case 4 -> {
                                frameB = 160;
                                frameC = 159;
                            }
                            case 5 -> {
                                frameB = 173;
                                frameC = 172;
                            }
                            case 6 -> {
                                frameB = 183;
                                frameC = 182;
                            }
                            case 10 -> {
                                frameB = 191;
                                frameC = 190;
                            }
                            case 11 -> {
                                frameB = 206;
                                frameC = 205;
                            }
                            case 12 -> {
                                frameB = 217;
                                frameC = 216;
                            }
                            case 13 -> {
                                frameB = 222;
                                frameC = 221;
                            }
                        }
                        // The knockdown shows frameB through timer 2 and frameC from timer 3, the
                        // tick updateAi zeroes yOffset.
                        frameA = stateTimer <= 2 ? frameB : frameC;
                    }
                    case 13 -> {
                        switch (poseType) {
                            case 10 -> frameA = 192;
                            case 11 -> frameA = stateTimer <= 2 ? 215 : 207;
                            case 12 -> frameA = stateTimer == 0 ? 220 : 218;
                            case 13 -> frameA = stateTimer <= 2 ? 225 : 223;
                        }
                    }
                    case 14 -> {
                        switch (poseType) {
                            case 10 -> frameA = GameUtil.inRange(stateTimer, 3, 8) ? 188 : 191;
                            case 11 -> frameA = stateTimer == 0 ? 208 : (stateTimer > 7 ? 215 : 209);
                            case 12 -> frameA = 220;
                            case 13 -> frameA = stateTimer <= 2 ? 225 : 223;
                        }
                    }
                    case 15 -> {
                        switch (poseType) {
                            case 10 -> frameA = stateTimer == 7 ? 194 : (GameUtil.inRange(stateTimer, 3, 11) ? 189 : 193);
                            // Pose 11 cycles frames 201 to 204 over timers 3 to 10 via (t - 3) %
                            // 4, and shows 210 at other timers.
                            case 11 -> frameA = GameUtil.inRange(stateTimer, 3, 10) ? 201 + ((stateTimer - 3) % 4) : 210;
                            case 12 -> frameA = 219;
                            case 13 -> frameA = stateTimer <= 2 ? 225 : 224;
                        }
                    }
                }
                ++stateTimer;
            }
        }
        currentIndex = (short) frameA;
    }

    /**
     * spriteBoxW and spriteBoxH are the offsets isOnScreen applies; x is mirrored by facing
     * and yOffset is subtracted from y. Each pose sets a default and then overrides it per frame,
     * and flagD selects the alternate width on some frames. This must run after every change of
     * currentIndex.
     */
    private void updateHitbox() {
        if (check4 != IntegrityCheck.values[4]) {
            return;
        }
        // Example: pose 1 on frame 123 gets an x offset of 14 with flagD set and 40 without, and a
        // y offset of 0.
        switch (poseType) {
            case 1, 102, 103 -> {
                facing = 21;
                animFrame = 0;
                switch (currentIndex) {
                    case 122 -> {
                        facing = 38;
                        animFrame = 6;
                    }
                    case 123 -> facing = (byte) (flagD ? 14 : 40);
                    case 124 -> facing = 31;
                    case 125 -> facing = 23;
                    case 126 -> facing = 24;
                    case 127 -> facing = 61;
                    case 128 -> facing = 39;
                    case 129, 130 -> facing = 22;
                }
            }
            case 2, 100 -> {
                facing = 31;
                animFrame = 0;
                switch (currentIndex) {
                    case 135 -> {
                        facing = 37;
                        animFrame = 7;
                    }
                    case 136 -> {
                        animFrame = 16;
                        facing = 17;
                    }
                    case 137 -> facing = (byte) (flagD ? 23 : 38);
                    case 139 -> facing = 17;
                    case 140 -> facing = 77;
                }
            }
            case 3, 101 -> {
                facing = 68;
                animFrame = 0;
                switch (currentIndex) {
                    case 148 -> {
                        facing = 52;
                        animFrame = 7;
                    }
                    case 149 -> facing = (byte) (flagD ? 6 : 31);
                    case 150 -> facing = 49;
                    case 151 -> facing = 81;
                }
            }
            case 4 -> {
                facing = 33;
                animFrame = 4;
                switch (currentIndex) {
                    case 159 -> {
                        facing = 47;
                        animFrame = 8;
                    }
                    case 160 -> facing = (byte) (flagD ? 29 : 36);
                    case 161 -> facing = 38;
                    case 163 -> facing = 32;
                    case 164 -> facing = 54;
                    case 165 -> facing = 29;
                }
            }
            case 5 -> {
                facing = 9;
                animFrame = 4;
                switch (currentIndex) {
                    case 172 -> {
                        facing = 33;
                        animFrame = 6;
                    }
                    case 173 -> facing = (byte) (flagD ? 28 : 36);
                    case 174 -> facing = 89;
                    case 175 -> {
                        facing = 22;
                        animFrame = 3;
                    }
                    case 176, 179 -> facing = 11;
                }
            }
            case 6 -> {
                facing = 47;
                animFrame = -6;
                switch (currentIndex) {
                    case 182 -> {
                        facing = 31;
                        animFrame = 8;
                    }
                    case 183 -> facing = (byte) (flagD ? 38 : 36);
                    case 184 -> animFrame = -8;
                    case 186 -> facing = 74;
                    case 187 -> facing = 38;
                }
            }
            case 10 -> {
                facing = 50;
                animFrame = 0;
                switch (currentIndex) {
                    case 188 -> facing = 69;
                    case 189 -> facing = 48;
                    case 190 -> {
                        facing = 45;
                        animFrame = 5;
                    }
                    case 191 -> facing = (byte) (flagD ? 21 : 48);
                    case 192, 196, 197 -> facing = 52;
                    case 193, 194 -> facing = 45;
                    case 195, 198 -> facing = 51;
                }
            }
            case 11 -> {
                facing = 60;
                animFrame = 0;
                switch (currentIndex) {
                    case 201 -> facing = 58;
                    case 202 -> facing = 51;
                    case 203 -> facing = 48;
                    case 204 -> facing = 45;
                    case 205 -> {
                        facing = 65;
                        animFrame = 18;
                    }
                    case 206 -> facing = (byte) (flagD ? 35 : 53);
                    case 207 -> facing = 75;
                    case 208 -> facing = 67;
                    case 209 -> facing = 73;
                    case 210 -> facing = 61;
                }
            }
            case 12 -> {
                facing = 60;
                animFrame = 5;
                switch (currentIndex) {
                    case 216 -> animFrame = 23;
                    case 217 -> {
                        facing = 50;
                        animFrame = 3;
                    }
                    case 218 -> {
                        facing = 62;
                        animFrame = 21;
                    }
                }
            }
            case 13 -> {
                facing = 42;
                animFrame = 0;
                switch (currentIndex) {
                    case 221 -> {
                        facing = 58;
                        animFrame = 10;
                    }
                    case 222 -> facing = 34;
                    case 223 -> facing = 97;
                    case 224 -> facing = 31;
                    case 225 -> facing = 26;
                }
            }
        }
    }

    /**
     * Drawing is skipped for inactive monsters; in state 12 the saved state and timer are drawn,
     * otherwise the live ones.
     */
    protected void paintOverlay(Graphics graphics) {
        if (check3 != IntegrityCheck.values[3]) {
            return;
        }
        if (!active) {
            return;
        }
        boolean useSaved = state == 12;
        drawEffects(useSaved != false ? savedState : state, useSaved != false ? savedIndex : stateTimer);
    }

    /**
     * Poses 1, 3 and 101 to 103 go straight to the shared kind cases at the end, poses 2, 4, 5, 6
     * and 100 first try their byKind cases, bosses try their kind 13 to 15 cases (and pose 12 some
     * other kinds) before byKind, and any other pose draws layer 0 alone. A case that draws
     * returns; one that breaks falls to the next stage and finally to drawCurrentFrame(0).
     */
    private void drawEffects(byte kind, int index) {
        if (check1 != IntegrityCheck.values[1]) {
            return;
        }
        // update increments stateTimer in updateAnimation after updateAi has acted on it, so slot,
        // one less than index, matches the value updateAi saw.
        int slot = index - 1;
        shared:
        {
            byPose:
            switch (poseType) {
                case 1:
                case 3:
                case 101:
                case 102:
                case 103:
                    break shared;
                case 2:
                case 4:
                case 5:
                case 6:
                case 100:
                    break;
                case 10:
                case 11:
                case 12:
                case 13:
                    switch (kind) {
                        case 13:
                            switch (poseType) {
                                case 11:
                                    // Pose 11 in state 13 draws an image 64 px out at slots 4 to 7
                                    // and one 70 px out at slots 3 to 8, plus layers 21 to 24 for
                                    // slots 3 to 6.
                                    if (GameUtil.inRange(slot, 3, 8)) {
                                        if (GameUtil.inRange(slot, 4, 7)) {
                                            GameUtil.drawAnchored(SpriteRenderer.textFile.getImage(34), pixelX + (facingRight ? 64 : -64) - GameUtil.bufferRect.getLeft(), pixelY - GameUtil.bufferRect.getTop() + 41, facingRight ? 40 : 36, facingRight ? 2 : 0);
                                        }
                                        GameUtil.drawAnchored(SpriteRenderer.textFile.getImage(34), pixelX + (facingRight ? 70 : -70) - GameUtil.bufferRect.getLeft(), pixelY - GameUtil.bufferRect.getTop() + 41, facingRight ? 40 : 36, facingRight ? 2 : 0);
                                        if (slot <= 6) {
                                            super.drawFrameAt(true, (byte) (21 + slot - 3), (byte) 127);
                                            return;
                                        }
                                    }
                                    break;
                                case 12:
                                    super.drawCurrentFrame((byte) (21 + slot % 4));
                                    return;
                                case 13:
                                    if (slot > 2) {
                                        super.drawFrameAt(true, (byte) (21 + (slot & 1)), (byte) 23);
                                        return;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 14:
                            switch (poseType) {
                                case 10:
                                    if (slot == 4) {
                                        super.drawCurrentFrame((byte) 21);
                                        return;
                                    }
                                    break;
                                case 12:
                                    switch (slot) {
                                        case 0:
                                        case 1:
                                        case 10:
                                            super.drawCurrentFrame((byte) (21 + (slot == 0 ? 0 : 1)));
                                            break;
                                        default:
                                            break;
                                    }
                                    // Pose 12 in state 14 adds layer 21 at slot 0 or 22 at slots 1
                                    // and 10 before the drawFrameAt call with layer 23.
                                    super.drawFrameAt(true, (byte) 23, slot == 7 ? (byte) 24 : slot == 8 ? (byte) 25 : (byte) 127);
                                    return;
                                case 13:
                                    if (slot > 2) {
                                        if (GameUtil.inRange(slot, 4, 6)) {
                                            GameUtil.drawAnchored(SpriteRenderer.textFile.getImage(25), pixelX + (facingRight ? 70 : -70) - GameUtil.bufferRect.getLeft(), pixelY - GameUtil.bufferRect.getTop() + 41, facingRight ? 40 : 36, facingRight ? 2 : 0);
                                        }
                                        GameUtil.drawAnchored(SpriteRenderer.textFile.getImage(25), pixelX + (facingRight ? 80 : -80) - GameUtil.bufferRect.getLeft(), pixelY - GameUtil.bufferRect.getTop() + 41, facingRight ? 40 : 36, facingRight ? 2 : 0);
                                        super.drawFrameAt(true, (byte) (21 + (slot & 1)), (byte) 24);
                                        return;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 15:
                            switch (poseType) {
                                case 10:
                                    switch (slot) {
                                        case 4:
                                        case 6:
                                            super.drawFrameAt(true, (byte) 21, (byte) 127);
                                            return;
                                        default:
                                            break byPose;
                                    }
                                case 11:
                                    if (GameUtil.inRange(slot, 6, 9)) {
                                        super.drawFrameAt(true, (byte) 21, (byte) 127);
                                        return;
                                    }
                                    break;
                                case 12:
                                    switch (slot) {
                                        case 2:
                                        case 4:
                                        case 6:
                                            super.drawFrameAt(true, (byte) 22, (byte) 23);
                                            break;
                                        case 3:
                                        case 5:
                                        case 7:
                                            super.drawFrameAt(true, (byte) 24, (byte) 25);
                                            break;
                                        case 8:
                                        case 9:
                                        case 10:
                                            break;
                                        default:
                                            super.drawCurrentFrame(slot == 1 ? (byte) 22 : (byte) 21);
                                            break;
                                    }
                                    return;
                                case 13:
                                    if (slot > 2) {
                                        int sub = 0;
                                        switch (slot) {
                                            case 3, 8, 14, 19 -> sub = 1;
                                            case 4, 7, 13, 18, 20 -> sub = 2;
                                            case 5 -> sub = 3;
                                        }
                                        // Pose 13 in state 15 alternates layers 21 and 22 by slot
                                        // parity and adds 23, 24 or 25 for the listed slots.
                                        super.drawFrameAt(true, (byte) (21 + (slot & 1)), (byte) (sub > 0 ? 22 + sub : 127));
                                        return;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            break;
                        default:
                            if (poseType == 12) {
                                switch (kind) {
                                    case 1:
                                        super.drawCurrentFrame(slot < 2 ? (byte) 21 : (byte) 22);
                                        return;
                                    case 5:
                                    case 9:
                                        super.drawCurrentFrame((byte) 21);
                                        return;
                                    case 8:
                                        if (currentIndex == 219) {
                                            super.drawCurrentFrame((byte) 21);
                                            return;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }
                            break;
                    }
                    break;
                default:
                    super.drawCurrentFrame((byte) 0);
                    return;
            }
            byKind:
            switch (poseType) {
                case 2:
                case 100:
                    if (kind == 0 && slot < 100) {
                        // Poses 2 and 100 in state 0 alternate layers 21 and 22 every two ticks
                        // while slot is under 100, the stateTimer range updateAi uses for the
                        // climb.
                        super.drawFrameAt(true, (byte) (21 + (slot % 4 < 2 ? 0 : 1)), (byte) 127);
                        return;
                    }
                    break;
                case 4:
                    if (kind == 0) {
                        // Pose 4's entrance steps through layers 21 to 24 every three ticks for
                        // slots 0 to 11, then shows 21 for slots 12 and 13 and 22 after.
                        if (slot < 12) {
                            super.drawCurrentFrame((byte) (21 + slot / 3));
                        } else {
                            super.drawFrameAt(true, (byte) (21 + (slot < 14 ? 0 : 1)), (byte) 127);
                        }
                        return;
                    }
                    break;
                case 5:
                    switch (kind) {
                        case 0:
                            if (slot < 3) {
                                super.drawCurrentFrame((byte) (21 + slot));
                            } else {
                                super.drawFrameAt(true, (byte) 24, (byte) 127);
                            }
                            return;
                        case 2:
                            if (GameUtil.inRange(slot, 6, 9)) {
                                super.drawFrameAt(true, (byte) (21 + (slot - 6)), (byte) 127);
                                return;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 6:
                    switch (kind) {
                        case 0:
                            switch (slot) {
                                case 3:
                                case 5:
                                case 7:
                                    super.drawCurrentFrame((byte) 23);
                                    return;
                                default:
                                    break byKind;
                            }
                        case 1:
                        case 16:
                            if (GameUtil.inRange(slot, 1, 4)) {
                                // Pose 6 walking uses 21 + slot / 2, so slots 1 to 4 give layers
                                // 21, 22, 22 and 23.
                                super.drawFrameAt(true, (byte) (21 + (slot >> 1)), (byte) 127);
                                return;
                            }
                            break;
                        case 2:
                            if (slot > 5) {
                                if (slot == 7) {
                                    super.drawCurrentFrame((byte) 22);
                                } else {
                                    super.drawFrameAt(true, (byte) (21 + (slot - 6)), (byte) 127);
                                }
                                return;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 13:
                    if (kind == 0) {
                        super.drawFrameAt(true, (byte) 21, (byte) 127);
                        return;
                    }
                    break;
                default:
                    break;
            }
        }
        switch (kind) {
            // Shared cases: hit reactions 3 and 10 draw layer 21 at slot 0 and 22 at slot 1 and
            // pass 127 for both layers at slot 2; defeat (4) draws layer 21 for every slot above
            // 0.
            case 3, 10 -> {
                if (slot < 3) {
                    super.drawFrameAt(true, (byte) (slot == 2 ? 127 : 21 + slot), (byte) 127);
                    return;
                }
            }
            case 4 -> {
                if (slot > 0) {
                    super.drawFrameAt(true, (byte) 21, (byte) 127);
                    return;
                }
            }
        }
        super.drawCurrentFrame((byte) 0);
    }

    /**
     * Runs the inherited stepTransition for callers outside update; alerted bosses also run it
     * inside update.
     */
    protected void stepBase() {
        if (check0 != IntegrityCheck.values[0]) {
            return;
        }
        super.stepTransition();
    }

    protected void update() {
        if (check3 != IntegrityCheck.values[3]) {
            return;
        }
        if (!active) {
            // An inactive monster without respawns stays dormant; enterState gives bosses respawns
            // false.
            if (!respawns) {
                return;
            }
            // Respawn is held, without counting idle ticks, while Battle.gameMode is not 0 and
            // actors[7] has no targetValue left; otherwise it waits until idleTicks passes 32 in a
            // map or 1 elsewhere. Example: outside a map the first inactive update counts 1 and
            // returns, the second counts 2 and respawns.
            if ((Battle.gameMode != 0 && Battle.actors[7].targetValue <= 0) || ++idleTicks <= (Battle.inMap ? 32 : 1)) {
                return;
            }
            byte poseSnapshot = this.poseType;
            if (Battle.inMap) ;
            // The respawn keeps the pose, flips a coin for facing and takes x from Battle.actorX
            // and y from Battle.spawnHeight for its mode; spawn with reuse false keeps respawns
            // set, and this same update goes on to run the new monster.
            setAction(poseSnapshot, GameUtil.oneIn(2));
            int spawnX = Battle.actorX((int) mode);
            spawn(false, spawnX, Battle.spawnHeight(mode, spawnX), mode);
        }
        updateAlert();
        // Bosses stay frozen until alerted; once alerted they refill energy and step the inherited
        // transition each update before acting.
        switch (poseType) {
            case 10, 11, 12, 13:
                if (!alerted) {
                    return;
                }
                if (energy <= (getSpeedShift() << 2)) {
                    ++energy;
                }
                super.stepTransition();
                break;
        }
        // updateAi must come before updateAnimation, which advances stateTimer, and updateHitbox
        // last so the box matches the new frame.
        updateAi();
        updateAnimation();
        updateHitbox();
    }

    /**
     * Asks the current frame, at currentIndex - firstIndex in frames, whether it is visible at the
     * offsets updateHitbox set, mirrored by facing and lifted by yOffset; 40 and 36 are the same
     * values drawEffects passes with its anchored images for right and left facing.
     */
    public boolean isOnScreen() {
        if (check4 != IntegrityCheck.values[4]) {
            return false;
        }
        return frames[currentIndex - firstIndex].isVisibleAt(pixelX + (facingRight ? (int) facing : -facing), pixelY + animFrame - yOffset, facingRight ? 40 : 36);
    }

    /**
     * Tests whether hero particle unit overlaps this monster, which must be active, have flagC
     * false and be on screen. Action 30 uses a 40 px strip starting 32 px behind the particle
     * relative to the hero's facing, with y within 8 after a 43 px shift. Example: hero facing
     * right and the particle at x 200 gives an x window of 168 to 208.
     */
    public boolean canReachUnit(int unit) {
        if (check0 != IntegrityCheck.values[0]) {
            return false;
        }
        if (active && !flagC && isOnScreen()) {
            int offsetX = 0;
            int offsetY = 0;
            int range = 0;
            int dy = Battle.particles[unit].pixelY - pixelY;
            if (Battle.particles[unit].action == 30) {
                range = Battle.particles[unit].pixelX + (Battle.hero.facingRight ? -32 : 32);
                offsetX = 40;
                offsetY = 8;
                dy += 43;
                return Math.abs(dy) <= offsetY && GameUtil.inRange(pixelX, range, range + (Battle.hero.facingRight ? offsetX : -offsetX));
            }
            // Action 28 takes per-frame behind and span distances from the table, then reuses
            // offsetX as a 16 px y tolerance after a 30 px shift. Example: frame 2, hero facing
            // right, particle at x 300 accepts x 260 to 332.
            if (Battle.particles[unit].action == 28) {
                switch (Battle.particles[unit].frame) {
                    case 0 -> {
                        offsetX = 64;
                        offsetY = 32;
                    }
                    case 1 -> {
                        offsetX = 56;
                        offsetY = 48;
                    }
                    case 2 -> {
                        offsetX = 40;
                        offsetY = 72;
                    }
                    case 3 -> {
                        offsetX = 16;
                        offsetY = 80;
                    }
                    case 4 -> {
                        offsetX = 16;
                        offsetY = 64;
                    }
                }
                range = Battle.particles[unit].pixelX + (Battle.hero.facingRight ? -offsetX : offsetX);
                offsetX = 2 << 3;
                dy += 30;
                return Math.abs(dy) <= offsetX && GameUtil.inRange(pixelX, range, range + (Battle.hero.facingRight ? offsetY : -offsetY));
            }
            // Other particles use a box of offsetX by offsetY times 8: 48 by 24 px for action 16,
            // 48 by 16 for action 24, and for any other action only an exact position match.
            int dx = Battle.particles[unit].pixelX - pixelX;
            switch (Battle.particles[unit].action) {
                case 16 -> {
                    offsetX = 6;
                    offsetY = 3;
                }
                case 24 -> {
                    offsetX = 6;
                    offsetY = 2;
                }
            }
            return Math.abs(dx) <= offsetX << 3 && Math.abs(dy) <= offsetY << 3;
        }
        return false;
    }

    /**
     * strict false additionally refuses a monster already in state 3.
     */
    public boolean canAttackFrom(boolean strict) {
        if (check3 != IntegrityCheck.values[3]) {
            return false;
        }
        return active && !flagC && isOnScreen() && (strict || state != 3);
    }

    /**
     * Base x reach the hero needs, added to getRangeBonus in isInMeleeRange; hero state 9 at timer
     * 2 zeroes this part while the bonus of 72 still applies.
     */
    public int getAttackRange() {
        if (check4 != IntegrityCheck.values[4]) {
            return 0;
        }
        if (Battle.hero.state == 9 && Battle.hero.stateTimer == 2) {
            return 0;
        }
        switch (poseType) {
            case 1, 2, 3, 11, 12, 100, 101, 102, 103:
                return 16;
            case 4, 5, 6:
                return 8;
            case 10:
                return 40;
            case 13:
                return 24;
        }
        return 0;
    }

    /**
     * Extra reach in pixels from the hero's state and stateTimer; hero states 9 and 10 at unlisted
     * timers get 0.
     */
    private int getRangeBonus() {
        if (check1 != IntegrityCheck.values[1]) {
            return 0;
        }
        switch (Battle.hero.state) {
            case 3, 4, 6 -> {
                return 80;
            }
            case 5, 7 -> {
                return 64;
            }
            case 8 -> {
                return 56;
            }
            case 9 -> {
                switch (Battle.hero.stateTimer) {
                    case 0, 2 -> {
                        return 72;
                    }
                    case 6, 8, 10, 12 -> {
                        return 48;
                    }
                    case 13 -> {
                        return 64;
                    }
                }
            }
            case 10 -> {
                switch (Battle.hero.stateTimer) {
                    case 6, 12 -> {
                        return 80;
                    }
                    case 9, 15 -> {
                        return 64;
                    }
                }
            }
        }
        return 0;
    }

    /**
     * Example: pose 4 (8) against a hero in state 3 (80) is in range up to 88 px away and one row
     * apart.
     */
    public boolean isInMeleeRange() {
        if (check0 != IntegrityCheck.values[0]) {
            return false;
        }
        return active && !flagC && Math.abs(tileY - Battle.hero.tileY) <= 1 && Math.abs(pixelX - Battle.hero.pixelX) <= getAttackRange() + getRangeBonus();
    }

    /**
     * The side test is true when the monster is in front of the hero, counting equal x; flag true
     * requires that and flag false requires the monster behind. performAction passes false only
     * for action 5.
     */
    public boolean isInRangeFacing(boolean flag) {
        if (check5 != IntegrityCheck.values[5]) {
            return false;
        }
        return isInMeleeRange() && !(flag ^ (Battle.hero.facingRight ? pixelX >= Battle.hero.pixelX : pixelX <= Battle.hero.pixelX));
    }

    /**
     * hit is true when action matches the pose's getDirectionCode through matchesDirection, and it
     * doubles the damage.
     */
    public boolean applyAction(byte action) {
        if (check2 != IntegrityCheck.values[2]) {
            return false;
        }
        boolean hit = matchesDirection(action);
        if (targetValue > 0) {
            switch (poseType) {
                case 10, 11, 12, 13 -> {
                    // Bosses keep their health before the hit in currentValue and restart
                    // transitionStep, which drawBar reads for the trailing fill and its colour.
                    transitionStep = 0;
                    currentValue = targetValue;
                }
            }
            // Damage is Battle.hero.rollBase shifted left once on a hit: rollBase 12 takes 12, or
            // 24 when hit. Health clamps at 0, and a monster already at 0 takes nothing and starts
            // no hazard.
            targetValue -= Battle.hero.rollBase << (hit ? 1 : 0);
            if (targetValue < 0) {
                targetValue = 0;
            }
            Battle.hazards[ActorIndex.hazardCursor].start(mode);
            switch (poseType) {
                case 10, 11, 12, 13 -> {
                    int cost = 0;
                    switch (poseType) {
                        case 10 -> cost = GameUtil.scaleRow(500);
                        case 11 -> {
                            if (Battle.storyStep < 2 && targetValue <= 0) {
                                flagC = true;
                                targetValue = 1;
                            }
                            cost = GameUtil.scaleRow(850 >> (Battle.storyStep < 2 ? 1 : 0));
                        }
                        case 12 -> cost = GameUtil.scaleRow(1000);
                        case 13 -> cost = GameUtil.scaleRow(1350);
                    }
                    // Example for pose 10 with row cost c = GameUtil.scaleRow(500): at stackCount
                    // 3 a hit leaving targetValue at 2c or less drops it to 2, and at c or less a
                    // later hit drops it to 1, at most one row per call.
                    if (stackCount > 1 && targetValue - (stackCount - 1) * cost <= 0) {
                        --stackCount;
                    }
                }
                default -> {
                    // For ordinary poses action 4 empties health outright; performAction itself
                    // passes action 0.
                    if (action == 4) {
                        targetValue = 0;
                    }
                }
            }
        }
        return hit;
    }

    /**
     * Action 1 matches direction code 2, action 2 code 3 and action 3 code 1; any other action,
     * including the 0 performAction passes, gets false. Example: pose 5 has code 2, so action 1
     * doubles damage against it.
     */
    private boolean matchesDirection(byte action) {
        if (check4 != IntegrityCheck.values[4]) {
            return false;
        }
        switch (action) {
            case 1 -> {
                return getDirectionCode() == 2;
            }
            case 2 -> {
                return getDirectionCode() == 3;
            }
            case 3 -> {
                return getDirectionCode() == 1;
            }
        }
        return false;
    }

    public boolean performAction(byte action) {
        if (check4 != IntegrityCheck.values[4]) {
            return false;
        }
        // A launched monster (state 6) struck with action 2 has flagC cleared first, because
        // isInMeleeRange, checked next, rejects any monster with flagC set.
        if (action == 2 && state == 6) {
            flagC = false;
        }
        // Returns false when out of reach or on the wrong side; from here on it returns true
        // whether or not the state changes.
        if (!isInRangeFacing(action != 5)) {
            return false;
        }
        // applyAction runs before any state choice, so the health checks below see the value after
        // this hit.
        applyAction((byte) 0);
        switch (action) {
            case 0, 1, 7 -> {
                if (targetValue <= 0) {
                    setState((byte) 10);
                    return true;
                }
            }
        }
        // A frozen monster is released to state 5 before its reaction is chosen.
        if (state == 12) {
            setState((byte) 5);
        }
        switch (action) {
            case 0 -> {
                // A true shouldAct sends the monster to state 3; otherwise it keeps its current
                // state.
                if (shouldAct()) {
                    setState((byte) 3);
                }
            }
            case 1 -> {
                // Only ordinary poses can be launched: canCounter(true, false) is false for bosses
                // and otherwise depends on GameUtil.rollPercent(getBlockDistance()) failing.
                if (canCounter(true, false)) {
                    Battle.hero.launchedFoe = true;
                    setState((byte) 6);
                    return true;
                }
                if (shouldAct()) {
                    setState((byte) 3);
                }
            }
            case 2 -> {
                // A knock-away needs a boss passing canCounter(false, true), which is false for
                // ordinary poses, or a monster already in state 6; setState turns it into state 10
                // for bosses.
                if (canCounter(false, true) || state == 6) {
                    Battle.hero.knockedFoeAway = true;
                    setState((byte) 7);
                    return true;
                }
                if (targetValue <= 0) {
                    setState((byte) 10);
                    return true;
                }
                if (shouldAct()) {
                    setState((byte) 3);
                }
            }
            case 3 -> {
                Battle.hero.grabbedFoe = true;
                setState((byte) 8);
                return true;
            }
            case 4 -> {
                // While grabbed (state 8), action 4 changes nothing but still returns true.
                if (state != 8) {
                    if (targetValue <= 0) {
                        setState((byte) 10);
                        return true;
                    }
                    setState((byte) 3);
                    return true;
                }
            }
            case 5 -> {
                if (targetValue <= 0) {
                    setState((byte) 10);
                    return true;
                }
                setState((byte) 3);
                return true;
            }
            case 6 -> {
                // A grabbed monster may break into state 7 on a canCounter(false, false) roll
                // before the slide below is tried.
                if (state == 8 && canCounter(false, false)) {
                    setState((byte) 7);
                    return true;
                }
                // A grabbed monster is placed on the hero's x. Each of the six passes moves it one
                // step along the hero's facing unless isStepBlocked(true) is true.
                if (state == 8) {
                    pixelX = Battle.hero.pixelX;
                    for (int index = 0; index < 6; ++index) {
                        if (!super.isStepBlocked(true)) {
                            super.move(Battle.hero.facingRight ? (byte) 3 : (byte) 2);
                        }
                    }
                }
                if (targetValue <= 0) {
                    setState((byte) 10);
                    return true;
                }
                setState((byte) 3);
                return true;
            }
            case 7 -> {
                // Action 7 gives state 3 when the hero's stateTimer is 9 and state 9 otherwise;
                // action 8 knocks down unconditionally.
                setState(Battle.hero.stateTimer == 9 ? (byte) 3 : (byte) 9);
            }
            case 8 -> setState((byte) 10);
        }
        return true;
    }

    /**
     * getSpacing is the percentage passed to GameUtil.rollPercent; a successful roll skips the
     * stagger into state 3.
     */
    private boolean shouldAct() {
        if (check5 != IntegrityCheck.values[5]) {
            return false;
        }
        return !GameUtil.rollPercent(getSpacing());
    }

    /**
     * Poses 1, 5 and 11 answer 2, poses 2, 4 and 10 answer 3, and poses 3, 6, 12 and 13 answer 1;
     * the 100 to 103 variants answer 0, which no action matches.
     */
    private int getDirectionCode() {
        if (check1 != IntegrityCheck.values[1]) {
            return 0;
        }
        switch (poseType) {
            case 1, 5, 11:
                return 2;
            case 2, 4, 10:
                return 3;
            case 3, 6, 12, 13:
                return 1;
        }
        return 0;
    }

    /**
     * Starting health per pose and scene state, passed through GameUtil.scaleRow; the variants
     * skip scaling with 16 for 100 and 102 and 1 for 101 and 103. Example: pose 11 before story
     * step 2 starts from 2500 >> 1 = 1250, matching applyAction's halved row cost.
     */
    private short getMaxHealth() {
        if (check4 != IntegrityCheck.values[4]) {
            return 0;
        }
        int delay = 0;
        switch (poseType) {
            case 1 -> delay = SceneManager.state == 12 ? 50 : (SceneManager.state == 14 ? 150 : 200);
            case 2 -> delay = SceneManager.state == 12 ? 100 : (SceneManager.state == 14 ? 150 : (SceneManager.state == 15 ? 200 : 100));
            case 3 -> delay = SceneManager.state == 15 ? 250 : 100;
            case 4 -> delay = 100;
            case 5 -> delay = 150;
            case 6 -> delay = 200;
            case 10 -> delay = 1500;
            case 11 -> delay = 2500 >> (Battle.storyStep < 2 ? 1 : 0);
            case 12 -> delay = 3000;
            case 13 -> delay = 4000;
            case 100, 102 -> {
                return 16;
            }
            case 101, 103 -> {
                return 1;
            }
        }
        return (short) GameUtil.scaleRow(delay);
    }

    /**
     * Percentage for shouldAct's roll by pose; pose 3 uses 20 in scene state 15, 8 in 13 and 5
     * otherwise, and every boss uses 70.
     */
    private int getSpacing() {
        if (check4 != IntegrityCheck.values[4]) {
            return 0;
        }
        switch (poseType) {
            case 1:
                return SceneManager.state == 12 ? 0 : 10;
            case 2:
                return SceneManager.state == 15 ? 15 : (SceneManager.state == 14 ? 10 : 8);
            case 3:
                return SceneManager.state == 15 ? 20 : (SceneManager.state == 13 ? 8 : 5);
            case 4:
                return 5;
            case 5:
                return 10;
            case 6:
                return 15;
            case 10:
                return 70;
            case 11:
                return 70;
            case 12:
                return 70;
            case 13:
                return 70;
        }
        return 0;
    }

    private boolean canCounter(boolean flag, boolean flag2) {
        if (check3 != IntegrityCheck.values[3]) {
            return false;
        }
        switch (poseType) {
            case 10, 11, 12, 13 -> {
                if (flag) {
                    return false;
                }
            }
            default -> {
                if (flag2) {
                    return false;
                }
            }
        }
        return !GameUtil.rollPercent(getBlockDistance());
    }

    /**
     * Percentage for canCounter's roll, rising with the boss: 30, 40, 50 and 60 for poses 10 to
     * 13.
     */
    private int getBlockDistance() {
        if (check7 != IntegrityCheck.values[7]) {
            return 0;
        }
        switch (poseType) {
            case 1:
                return SceneManager.state == 12 ? 0 : 20;
            case 2:
                return SceneManager.state == 15 ? 25 : (SceneManager.state == 14 ? 20 : 15);
            case 3:
                return SceneManager.state == 15 ? 30 : (SceneManager.state == 13 ? 15 : 10);
            case 4:
                return 10;
            case 5:
                return 20;
            case 6:
                return 25;
            case 10:
                return 30;
            case 11:
                return 40;
            case 12:
                return 50;
            case 13:
                return 60;
        }
        return 0;
    }

    /**
     * SceneManager.state 12..15 pair with boss poses 10..13. Each row capacity passed here equals
     * the per-row cost applyAction uses for that pose. Two v0 rows plus one v1 row add up to that
     * pose's getMaxHealth start value before scaleRow: 500*3 = 1500, 850+850+800 = 2500 (425+425+400 =
     * 1250 while bossPhase < 2), 1000*3 = 3000, and 1350*2+1300 = 4000. Change these together with
     * getMaxHealth and applyAction. The icon index 6 + (state - 12) runs 6..9.
     */
    public void paintHud(Graphics graphics) {
        if (check7 != IntegrityCheck.values[7]) {
            return;
        }
        switch (SceneManager.state) {
            case 12 ->
                    drawBar(graphics, 1, 290, 28, 272, 211, 211, GameUtil.scaleRow(500), GameUtil.scaleRow(500), 26, 37, 259);
            case 13 ->
                    drawBar(graphics, 1, 290, 39, 272, 200, 188, GameUtil.scaleRow(850 >> (Battle.storyStep < 2 ? 1 : 0)), GameUtil.scaleRow(800 >> (Battle.storyStep < 2 ? 1 : 0)), 23, 34, 259);
            case 14 ->
                    drawBar(graphics, 1, 290, 45, 272, 194, 194, GameUtil.scaleRow(1000), GameUtil.scaleRow(1000), 39, 50, 259);
            case 15 ->
                    drawBar(graphics, 1, 290, 31, 272, 208, 200, GameUtil.scaleRow(1350), GameUtil.scaleRow(1300), 29, 40, 259);
        }
    }

    /**
     * x0 and x1 are the icon's x and y, y0 and y1 the bars' left and top, w0 and w1 the row widths
     * and v0 and v1 the row capacities; the last row (index 2) uses w1 and v1, and rows sit 14 px
     * apart.
     */
    private void drawBar(Graphics graphics, int x0, int x1, int y0, int y1, int w0, int w1, int v0, int v1, int h0, int h1,
                         int extra) {
        if (check5 != IntegrityCheck.values[5]) {
            return;
        }
        int valueA = 0;
        int valueB = 0;
        int valueC = 0;
        int valueD = 0;
        if (Battle.gameMode == 1 && active && alerted) {
            int barX = x0;
            int barY = x1;
            int barW = y0;
            int barH = y1;
            // The active row is index stackCount - 1, and its fill subtracts the (stackCount - 1)
            // full rows before it. Example with v0 = V: targetValue 2.5V at stackCount 3 fills
            // half of row 2; once stackCount is 2, row 1 shows targetValue - V. Rows with a lower
            // index are drawn full, and higher ones get only a border and ticks.
            int fillW = stackCount == 3 ? w1 : w0;
            int fillH = stackCount == 3 ? v1 : v0;
            int fillA = targetValue - (stackCount - 1) * v0;
            int fillB = currentValue - (stackCount - 1) * v0;
            // The icon is frame 6 + (SceneManager.state - 12) of GameUtil.ohFile, drawn with
            // anchor 6, Graphics.LEFT | VCENTER.
            graphics.drawImage(GameUtil.ohFile.getImage(6 + (SceneManager.state - 12)), barX, barY, 6);
            for (int row = 0; row < 3; ++row) {
                drawFrameBorder(barW, barH + row * 14, row == 2 ? w1 : w0, 5060140, 2359303);
                drawTicks(barW, barH + row * 14, row == 2 ? w1 : w0, 4458501);
                if (row + 1 == stackCount) {
                    // This six-argument drawBar is the inherited overload, not this method: it
                    // draws the currentValue fill, whose colour alternates with transitionStep's
                    // parity, before the targetValue progress is drawn.
                    drawBar(barW, barH + row * 14, fillB, fillH, row == 2 ? w1 : w0, (transitionStep & 1) == 1 ? Colors.colorCrimson : Colors.colorDarkCrimson);
                    drawProgressBar(true, fillA, row == 2 ? v1 : v0, row == 2 ? w1 : w0, barW, barH + row * 14);
                    continue;
                }
                if (row + 1 < stackCount) {
                    drawProgressBar(true, v0, v0, w0, barW, barH + row * 14);
                }
            }
        } else if (!Battle.inputLocked) {
            GameUtil.drawLineColored(Colors.colorGoldenYellow, 1, 314, 21, 314);
            GameUtil.drawLineColored(Colors.colorAmberOrange, 1, 315, 21, 315);
            GameUtil.drawLineColored(Colors.colorRedOrange, 6, 314, 16, 314);
            GameUtil.drawLineColored(Colors.colorWine, 6, 315, 16, 315);
        }
    }
}
