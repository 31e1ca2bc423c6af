/*
 * Runs the player hero's per-tick behaviour as a state machine keyed on props[3]. While waiting,
 * the hero picks the nearest eligible actor inside its facing sector. It then turns toward that
 * actor, moves into an attack state when the actor is in the far sector, and on animation frame
 * events either hits touching enemies or launches a Beam. A skill aimed at an actor with flag 8
 * instead starts a timed "flash" that lands the hero at a random point in that actor's rectangle.
 * initCounters copies spawn props into counters, which later hold the skill, reload, beam and HP
 * values. writeState and readState add the flash data after the base state.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

// 主角（玩家英雄）
public class Hero extends Actor2 {

    /**
     * Set by computeAimPoint and used by fireBeam: the offset from the hero's position to the
     * bottom centre of its collision box, and the box height.
     */
    private int aimX;
    private int aimY;
    private int aimZ;
    private short flashTimer;  // 闪现计时
    /**
     * The target's area rectangle copied in startSkill, read by updateFlash as
     * {minX, minY, maxX, maxY} for the random landing point.
     */
    private short[] flashArea;  // 闪现后随机落点的范围
    /**
     * Indexed by state props[3]. Each row holds blocks of 4 frames, one per direction props[15],
     * and one block per variant. Row 6 has 3 blocks, chosen by hitResult, and row 8 has 2, chosen
     * by skillVariant. For example, state 6 with hitResult 1 and direction 2 gives index 2 + 4 =
     * 6, which is frame 13. An empty row leaves the animation unchanged.
     */
    public static final short[][] frameTable = new short[][]{
        {0, 0, 1, 2},
        {3, 3, 4, 5},
        new short[0],
        {0, 0, 1, 2},
        {3, 3, 4, 5},
        {6, 6, 7, 8},
        {9, 9, 10, 11, 12, 12, 13, 14, 15, 15, 16, 17},
        new short[0],
        {18, 18, 19, 20, 21, 21, 22, 23},
        new short[0],
        new short[0],
        new short[0],
        {3, 3, 4, 5},
        {0, 0, 1, 2},};

    /**
     * Copies spawn properties into the per-actor counters. The array must be allocated before any
     * counter write, and dataLength() must exceed the highest index used (21).
     */
    public void initCounters() {
        setState((short) 10);
        counters = new int[dataLength()];
        // Sets the facing direction from the spawn data before the counters are filled.
        setDirection(this.props[15]);
        this.counters[1] = this.props[16];
        this.counters[14] = this.props[17];
        this.counters[17] = this.props[20];
        this.counters[15] = this.props[18];
        this.counters[16] = this.props[19];
        this.counters[18] = this.props[21];
        this.counters[19] = this.props[22];
        this.counters[21] = this.props[31];
        this.counters[8] = this.props[29];
        this.counters[9] = this.props[30];
        this.counters[5] = this.props[24];  // HP
        // Current HP (counters[4]) starts equal to the maximum copied from props[24].
        this.counters[4] = this.counters[5];
        this.counters[20] = this.props[39];
    }

    /**
     * Has one more slot than the other actors' 21, because counters[21] holds the reload time that
     * updateAttack uses.
     */
    public int dataLength() {
        return 22;
    }

    public void updateAnimation() {
        byte offset = 0;
        // Only states 5, 6 and 8 have several animation variants. Every other state uses offset 0,
        // which is the first block of 4 frames.
        switch (this.props[3]) {
            case 5: {
                offset = attackVariant;
                break;
            }
            case 6: {
                offset = hitResult;
                break;
            }
            case 8: {
                offset = skillVariant;
                break;
            }
        }
        // State 11 with a non-negative props[32] plays that animation directly, instead of looking
        // one up in frameTable.
        if (this.props[3] == 11 && this.props[32] >= 0) {
            animIndex = -1;
            setAnimation(this.props[32]);
        } else if (frameTable[this.props[3]].length > 0) {
            // 每个方向占 4 帧
            super.setAnimation(frameTable[this.props[3]][this.props[15] + offset * 4]);
        }
    }

    /**
     * The base class handles the state first. Here only states 12 (attack phase) and 13 (flash)
     * are handled. Returning false reports the state as not handled.
     */
    public boolean handleAction() {
        if (super.handleAction()) {
            return true;
        }
        switch (this.props[3]) {
            case 12: {
                this.attackPhase();
                return true;
            }
            case 13: {
                this.updateFlash();   // 闪现
                return true;
            }
            default: {
                return false;
            }
        }
    }

    /**
     * A pending skill in counters[17] takes priority and moves the hero to state 9. Without one,
     * waitTicks is counted down first. Once it reaches zero, the target is re-checked, searched
     * for if needed, and the hero moves to state 12 if it has a target or to state 1 if not.
     */
    public void updateWaiting() {
        if (this.counters[17] >= 0) {
            useSkill(this.counters[17]);
            setState((short) 9);
            return;
        }
        if (this.waitTicks > 0) {
            --this.waitTicks;
            return;
        }
        // A target is dropped when it is outside the near sector, has flag 128 or has status 256,
        // so the search below can replace it in the same tick.
        if (this.target != null && (!this.isInRangeOf(this.target) || this.target.hasFlag(128) || this.target.hasStatus(256))) {
            this.target = null;
        }
        if (this.target == null) {
            this.target = this.findNearestTarget();
        }
        if (this.target != null) {
            setState((short) 12);
        } else {
            setState((short) 1);
        }
    }

    /**
     * Two checks run in order and both can fire in one tick. If the facing direction is not open
     * but some direction is, the hero turns to the first open one. When the run animation ends, it
     * picks a random direction from 0 to 3. Both checks send it back to state 0 with a 10-tick
     * wait, and the second one overrides the first one's direction.
     */
    public final void updateRunning() {
        short openDirs = (short) this.getOpenDirections();
        boolean facingOpen = directionMatches(this.props[15], openDirs) > 0;
        if (!facingOpen && openDirs > 0) {
            setDirection((short) this.firstOpenDirection());
            this.waitTicks = 10;
            setState((short) 0);
        }
        if (this.isAnimationDone()) {
            setDirection((short) GeomUtil.randomInt(4));
            this.waitTicks = 10;
            setState((short) 0);
        }
    }

    public void attackPhase() {
        ++this.stateTime;
        if (this.target == null) {
            setState((short) 0);
            return;
        }
        // The hero turns toward the target on the first tick of the phase, or after an animation
        // ends. turnCooldown 10 limits how often it can turn again.
        if ((this.stateTime == 1 || this.isAnimationDone()) && this.turnCooldown == 0) {
            setDirection(this.directionTo(this.target));
            this.turnCooldown = 10;
        }
        // While a target is in the far sector and the attack cooldown is zero, move toward it
        // (state 5) using getAttackVariant() as the move variant.
        if (this.isInFarRange(this.target) && this.attackCooldown == 0) {
            this.attackVariant = getAttackVariant();
            setState((short) 5);
            return;
        }
        short openDirs = (short) this.getOpenDirections();
        boolean facingOpen = directionMatches(this.props[15], openDirs) > 0;
        // The phase ends with a 15-tick wait when the target leaves the near sector, or when the
        // facing direction is blocked while another direction is open.
        if (!this.isInRangeOf(this.target) || !facingOpen && openDirs > 0) {
            this.waitTicks = 15;
            setState((short) 0);
        }
    }

    /**
     * Always 0, so attackVariant set from it in attackPhase is always 0.
     */
    public byte getAttackVariant() {
        return 0;
    }

    /**
     * Needs at least two ticks in this method before it checks the animation. Resetting hitResult
     * makes the next hit reaction start from its first frame block.
     */
    public void updateDying() {
        ++this.stateTime;
        this.updateCooldown();    // 冷却时间计算
        if (this.stateTime > 1 && this.isAnimationDone()) {
            setState((short) 0);
            this.hitResult = 0;
        }
    }

    /**
     * Advances the attack animation: it moves forward until a hit lands, fires frame events, and
     * sets the cooldown when the animation ends.
     */
    public final void updateAttack() {
        // Forward motion along animPos[1] stops once a hit has landed, so the hero does not push
        // past what it struck.
        if (!this.hitLanded && this.getMoveStep() > 0) {
            this.animPos[1] += this.getMoveStep();
        }
        if (this.hasFrameEvent()) {
            this.consumeFrameEvent();
            switch (this.getFrameEvent()) {
                case 1: {
                    this.hitLanded = this.hitNearbyEnemies();
                    break;
                }
                case 2: {
                    this.fireBeam();
                    break;
                }
            }
        }
        if (this.isAnimationDone()) {
            // The hero leaves the attack only when counters[21] is positive, or when the target
            // has flag 256 and is outside the near sector. The reload time is then counters[21],
            // and it is 0 in the second case when counters[21] is 0. Otherwise the hero stays in
            // this state after the animation ends.
            if (this.counters[21] > 0 || this.target.hasFlag(256) && !this.isInRangeOf(this.target)) {
                this.attackCooldown = (short) this.counters[21];
                setState((short) 0);
            }
        }
    }

    public final void updateDone() {
        if (this.isAnimationDone()) {
            setState((short) 0);
        }
    }

    /**
     * Waits for the current animation to finish. It then flashes toward the actor whose id is in
     * props[33] if that actor has flag 8, and otherwise uses the base skill.
     */
    public void startSkill() {
        this.updateCooldown();
        if (this.isAnimationDone()) {
            this.skillVariant = 0;
            Actor2 targetActor = GameWorld.getActor(this.props[33]); // 目标
            if (targetActor != null && targetActor.hasFlag(8)) {    // 闪现
                this.flashArea = targetActor.getRect();
                // Flash duration in ticks is props[34] × 14. For example, props[34] = 3 gives 42.
                this.flashTimer = (short) (this.props[34] * 14);
                setFlag(16);
                setState((short) 13);
            } else {
                super.startSkill();
            }
            if (this.props[36] == 1) {
                // When props[36] is 1, an effect with a random frame from 0 to 4 is spawned at the
                // hero's position.
                Slot.spawn(GameWorld.effectSprite, (short) GeomUtil.randomInt(5), this.props[8], this.props[9], (short) 0, -1);
            }
        }
    }

    /**
     * The timer must drop below zero before the flash ends, so a timer of T lasts T + 1 ticks. On
     * landing, HP is refilled, flag 16 is swapped for flag 128, props[4] is set to 1, and the hero
     * is placed at a random point within flashArea.
     */
    public final void updateFlash() {  // 闪现
        --this.flashTimer;
        if (this.flashTimer < 0) {
            clearFlag(16);
            setFlag(128);
            this.counters[4] = this.counters[5];
            this.props[4] = 1;
            setLocation((short) GeomUtil.randomInRange(this.flashArea[0], this.flashArea[2]), (short) GeomUtil.randomInRange(this.flashArea[1], this.flashArea[3]));
            setState((short) 0);
        }
    }

    /**
     * The flash's landing area and timer come after the base data, so a hero saved mid-flash lands
     * after loading; readState must read in the same order.
     */
    public void writeState(DataOutputStream out) throws Exception {
        super.writeState(out);
        GeomUtil.writeShorts(this.flashArea, out);
        out.writeShort(this.flashTimer);
    }

    /**
     * Must read the same fields in the same order as writeState: base data, then flashArea, then
     * flashTimer.
     */
    public void readState(DataInputStream in) throws Exception {
        super.readState(in);
        this.flashArea = GeomUtil.readShorts(in);
        this.flashTimer = in.readShort();
    }

    /**
     * Counts actors with flags 8 and 16, without status 16, with counters[1] of 6 or 7, whose hit
     * box overlaps ours and whose hitByActor returns > 0. onTouch runs on every such actor, so one
     * swing can hit several.
     */
    public final boolean hitNearbyEnemies() {
        int nearbyCount = 0;
        for (int i = 0; i < GameWorld.actors.length; ++i) {
            Actor2 actor2;
            if ((actor2 = GameWorld.getActor(i)) != null) {
                if (actor2.hasFlag(8)) {
                    if (actor2.hasFlag(16) && !actor2.hasStatus(16)) {
                        if (actor2.counters[1] == 6 || actor2.counters[1] == 7) {
                            if (GeomUtil.rectsIntersect(this.getCollisionBox(), actor2.getCollisionBox()) && actor2.hitByActor(this) > 0) {
                                ++nearbyCount;
                            }
                        }
                    }
                }
            }
        }
        if (nearbyCount >= 1) {
            return true;
        }
        return false;
    }

    /**
     * Example: box {10, 20, 30, 50} with the hero at (15, 40) gives aimX = 10 + 10 − 15 = 5, aimY
     * = 50 − 40 = 10 and aimZ = 30.
     */
    private void computeAimPoint() {
        short[] collisionBox = this.getCollisionBox();
        this.aimX = collisionBox[0] + (collisionBox[2] - collisionBox[0]) / 2 - this.props[8];
        this.aimY = collisionBox[3] - this.props[9];
        this.aimZ = collisionBox[3] - collisionBox[1];
    }

    /**
     * Does nothing without a target, yet always returns true. A target of kind 92 is aimed at a
     * random point inside its rectangle. Any other target is aimed at its position.
     */
    public final boolean fireBeam() {
        short aimTargetX;
        short aimTargetY;
        short depth;
        if (this.target != null) {
            this.computeAimPoint();
            if (GameWorld.actorKinds[this.target.props[0]] == 92) {
                short[] targetRect = this.target.getRect();
                aimTargetX = (short) GeomUtil.randomInRange(targetRect[0], targetRect[2]);
                aimTargetY = (short) GeomUtil.randomInRange(targetRect[1], targetRect[3]);
                depth = (short) this.aimZ;
            } else {
                aimTargetX = this.target.props[8];
                aimTargetY = this.target.props[9];
                depth = (short) this.aimZ;
            }
            // The y difference is negated before atan2Deg, so an aim point with a smaller y than
            // the hero counts as a positive y offset.
            short attackAngle = (short) GeomUtil.atan2Deg(aimTargetX - this.props[8], -(aimTargetY - this.props[9]));

            // The beam's damage value comes from the frame data of the hero's current animation
            // frame, animPos[0].
            int damage = GameWorld.iconSets[this.props[6]].getFrameData(this.props[7], this.animPos[0]);
            // Speed 25..40.
            int randomSpeed = 25 + GeomUtil.randomInRange(0, 16);

            // The beam starts at the hero's position plus the aim offset. counters[8] is passed
            // along with the speed and damage.
            Beam.acquire(this, this.getX() + this.aimX, this.getY() + this.aimY, depth, attackAngle, randomSpeed, this.counters[8], damage);
        }
        return true;
    }

    public final boolean isInRangeOf(Actor2 target) {   // 检查目标是否在可攻击范围内
        // The near sector: centred on the hero, facing props[15], sized by props[28] and
        // props[27]. It is used for target search and for deciding when to stop attacking.
        return GeomUtil.inCircleSector(Actor2.directionAngle(this.props[15]), this.props[8], this.props[9], this.props[28], this.props[27], target.props[8], target.props[9]);
    }

    public final boolean isInFarRange(Actor2 target) {
        // Same as isInRangeOf but sized by props[26] and props[25]. It decides when attackPhase
        // enters state 5.
        return GeomUtil.inCircleSector(Actor2.directionAngle(this.props[15]), this.props[8], this.props[9], this.props[26], this.props[25], target.props[8], target.props[9]);
    }

    public int hitByBeam(Beam projectile) {
        short knockback;
        // Only a negative value in the projectile's var −5 is handled here. Without double speed
        // the value is flipped to positive. With double speed it is left as is and skillVariant
        // becomes 1, which selects the second block of frameTable row 8.
        if ((knockback = projectile.getVar(-5)) < 0) {
            if (!this.isDoubleSpeed()) {
                projectile.setVar(-5, -knockback);
            } else {
                skillVariant = 1;
            }
        }

        return super.hitByBeam(projectile);
    }

    public void onHit(Actor2 actor, Beam beam) {
        super.onHit(actor, beam);
    }

    /**
     * Nearest candidate in the attack sector, using the same actor filter as hitNearbyEnemies. Ties
     * keep the earlier index, and null means none was found.
     */
    public Actor2 findNearestTarget() {  // 范围内寻找目标
        Actor2 nearest = null;
        // Starts at 100000, so a candidate whose approximate distance is 100000 or more is never
        // chosen.
        int minDistance = 100000;
        for (int i = 0; i < GameWorld.actors.length; ++i) {
            Actor2 obj;
            if ((obj = GameWorld.getActor(i)) != null) {
                if (obj.hasFlag(16) && obj.hasFlag(8)) {
                    if (!obj.hasStatus(16)) {
                        if (obj.counters[1] == 6 || obj.counters[1] == 7) {
                            if (isInRangeOf(obj)) {

                                int diffX = obj.props[8] - this.props[8];
                                int diffY = obj.props[9] - this.props[9];

                                // Compares approxMagnitude of the offset, not the exact Euclidean
                                // distance.
                                int distance = GeomUtil.approxMagnitude(diffX, diffY);

                                if (distance < minDistance) {
                                    nearest = obj;
                                    minDistance = distance;
                                }
                            }
                        }
                    }
                }
            }
        }
        return nearest;
    }

    public final void setTarget(Actor2 target) {
        this.target = target;
    }

    public boolean isDoubleSpeed() {    // 双倍速度
        // True only when props[37] is exactly 1.
        if (this.props[37] == 1) {
            return true;
        }
        return false;
    }
}
