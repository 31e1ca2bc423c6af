/*
 * Adds a charged flag and three extra action states to Hero. updateAnimation turns the action
 * state props[3] into a stateTable row, picks a column from charge, attack, hit or skill fields,
 * and plays animTable[row][direction props[15]]. handleAction lets the base class act first and
 * runs states 14 (lunge), 15 (thrown back) and 16 (charging wait) only when it declines. Damage
 * taken while not charged and canCharge holds is absorbed into state 16 and sets charged; the next
 * damage goes to the base class with skillVariant 2 and clears it. writeState and readState append
 * charged after the base data.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * 主角。
 */
public final class Hero2 extends Hero {
	/*
	 * 动画帧列表，每行按方向(props[15])取帧。
	 */
	public static final short[][] animTable = {
			{0,  0,  1,  2},
			{3,  3,  4,  5},
			{6,  6,  7,  8},
			{12, 12, 13, 14},
			{39, 39, 40, 41},
			{18, 18, 19, 20},
			{21, 21, 22, 23},
			{24, 24, 25, 26},
			{27, 27, 28, 29},
			{30, 30, 31, 32},
			{33, 33, 34, 35},
			{42, 42, 43, 44},
			{36, 36, 37, 38},
			{9, 9, 10, 11},
			{15, 15, 16, 17}
	};
	
	/*
	 * 按动作状态组织的animTable行号列表。
	 */
	public static final short[][] stateTable = {
			{0, 12},
			{1, 12},
			{},
			{0},
			{1},
			{2, 3, 4},
			{5, 6, 7},
			{0},
			{8, 9, 11},
			{1, 12},
			{},
			{},
			{1, 12},
			{0},
			{13},
			{14},
			{10},
	};
	
	/*
	 * 是否已进入充能状态（状态16）。
	 */
	private boolean charged;
	
	/*
	 * 动画。
	 */
	public final void updateAnimation() {
				
		// Column within the stateTable row; for example state 0 while charged gives
		// stateTable[0][1] = 12, then animTable[12][2] = 37 when facing direction 2.
		byte variant = 0;
		switch (props[3]) {
		case 0:
		case 1:
		case 12:
			if (charged)
				variant = 1;
			break;
		case 5:
			variant = attackVariant;
			break;
		case 6:
			variant = hitResult;
			if (charged)
				variant = 1;
			break;
		case 8:
			variant = skillVariant;
			break;
		default:
			break;
		}
		
		// State 11 with props[32] set plays that animation directly and clears animIndex.
		if (props[3] == 11 && props[32] >= 0) {	
			animIndex = -1;
			setAnimation(props[32]);
			return;
		}
		
		// Empty rows, such as states 2, 10 and 11, leave the current animation playing.
		if (stateTable[props[3]].length > 0) {
			animIndex = stateTable[props[3]][variant];
			setAnimation(animTable[animIndex][props[15]]);
		}
	}

	public final boolean handleAction() {
		if (super.handleAction())
			return true;
		
		switch (props[3]) {
		case 14:
			updateLunge();
			return true;
		case 15:
			updateThrownOff();
			return true;
	
		case 16:
			waitFinish();
			return true;
		default:
			return false;
		}
	}
	
	/*
	 * 追随目标。
	 */
	public final void attackPhase() {
		stateTime++;
		if (target == null) {
			setState((short) 0);
			return;
		}
		
		// Re-aims on the first frame and whenever an animation ends, but only when turnCooldown is
		// 0.
		if (stateTime == 1 || isAnimationDone()) {
			// turnCooldown 10 limits turning to once per delay period.
			if (turnCooldown == 0) {	// 避免频繁转身
				setDirection(directionTo(target));
				turnCooldown = 10;
			}
		}
		
		// 目标在攻击范围内
		if (isInFarRange(target) && attackCooldown == 0) {
			// A charged attack uses variant 2, stateTable[5][2] = 4, the animTable row with frames
			// 39 to 41.
			if (charged) {
				attackVariant = 2;
				setState((short) 5);
				return;
			} else {
				// 目标为特定角色时按概率进入状态14
				if (target == GameWorld.player 
						&& GeomUtil.chance(props[35])) {
					setState((short) 14);
					return;
				} else {
					attackVariant = 0;
					setState((short) 5);
					return;
				}
			}
		}
		
		short distance = (short) getMoveStep();
		boolean moved = moveBy(props[15], distance) > 0;
		// Gives up and waits 15 ticks when the target leaves range or a nonzero move made no
		// progress.
		if (!isInRangeOf(target) || (!moved && distance > 0)) {
			waitTicks = 15;
			setState((short) 0);
		} 
	}
	
	/*
	 * 扑向目标。
	 */
	public final void updateLunge() {
		short step = (short) getMoveStep();
		moveBy(props[15], step);
		
		// attackBoxCount() >= 0 is always true for a count, and target is cast to SoldierUnit, so
		// a different target type would throw.
		if (attackBoxCount() >= 0
				&& GeomUtil.rectsIntersect(getRangeRect(), target.getCollisionBox())
				&& ((SoldierUnit) target).attachHolder(this)) {
			attackVariant = 1;
			setState((short) 5);
		}
		if (isAnimationDone()) {
			setState((short) 0);
		}
	}
	
	/*
	 * 被甩开，后退。
	 */	
	public final void updateThrownOff() {
		short step = (short) getMoveStep();
		moveBy(reverseDirection(props[15]), step);
		if (isAnimationDone()) {
			setState((short) 0);
		}
	}
	
	/*
	 * 等待动画结束。
	 */
	public final void waitFinish() {
		if (isAnimationDone()) {
			setState((short) 0);
		}
	}
	
	public final int hitByBeam(Beam beam) {
		switch (props[3]) {
		case 16:   //　状态16时不可被攻击
			return 0;
		default:
			return super.hitByBeam(beam);
		}
	}

	public final int hitByActor(Actor2 actor) {
		switch (props[3]) {
		case 16:
			return 0;
		default:
			return super.hitByActor(actor);
		}
	}
	
	public final void onHit(Actor2 attacker, Beam beam) {
		super.onHit(attacker, beam);
	}
	
	public final void onDamage(Actor2 attacker, Beam beam) {
		// The charging branch returns before super.onDamage, so that hit deals no damage.
		if (charged == false
				&&  canCharge() == true) {
			charged = true;
			setHitCount(1);
			setState((short) 16);
			return;
		}
		if (charged) {
			skillVariant = 2;
		}
		super.onDamage(attacker, beam);
		
		// Cleared after every damage that reaches the base class.
		charged = false;
	}
	
	/*
	 * 判断是否可以进入充能状态。
	 */
	public final boolean canCharge() {
		if (props[38] == 1) {
			return true;
		}
		return false;
	}
	
	public final void writeState(DataOutputStream dos) throws Exception {
		super.writeState(dos);
		// Written after the base data; readState must read in the same order.
		dos.writeBoolean(charged);
	}

	public final void readState(DataInputStream dis) throws Exception {
		super.readState(dis);
		charged = dis.readBoolean();
	}
}
