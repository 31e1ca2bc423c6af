/*
 * The base actor runs a per-frame state machine, plays animations from icon-set frames, and takes
 * its body and attack boxes from the current frame. It walks over the tile map, takes damage and
 * saves or restores its own state. GameWorld.step calls onTick to advance the animation, then
 * handleAction, which dispatches on props[3] to hooks that subclasses override. setState resets
 * stateTime and reselects the animation through updateAnimation, so the state hooks see fresh
 * frames. Movement and blocking read the shared GameWorld.map, GameWorld.actors and
 * GameWorld.player.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

/**
 * 角色基类。props 为出生属性（运行中也在用），counters 由各子类的 initCounters 分配。
 * props: [0] 种类序号, [1] id, [2] flags, [3] 状态, [4] 高度层, [5] status, [6] 图标集,
 * [7] 当前动画, [8] x, [9] y, [10] 区域宽, [11] 区域高, [15] 朝向, 16 以后归各子类。
 */
public class Actor2 {
	/**
	 * GameWorld.spawn assigns the very array read from the level file, so writes here are the
	 * actor's live state and are what writeState saves.
	 */
	public short[] props;
	/**
	 * counters[4] is current HP and counters[5] is max HP (addHp clamps 4 to 5).
	 * GameWorld.recordInside reads counters[1].
	 */
	public int[] counters;
	/**
	 * animPos[1] starts at -1 so the first playAnimation moves it to 0 and can raise the event of
	 * frame 0.
	 */
	public short[] animPos = { 0, -1 };	// 当前动画中的帧与该帧已过的 tick
	/**
	 * setState resets this to 0; it is not advanced in this class.
	 */
	public int stateTime;
	public short animIndex;
	public byte attackVariant;
	public byte hitResult;
	public byte skillVariant;
	public Actor2 target;
	public boolean hitLanded;
	public boolean busy;
	public short waitTicks;
	public short turnCooldown;
	public short attackCooldown;

	/**
	 * This is a bitfield read by hasStatus. A bit counts only if every bit of the mask is set.
	 */
	private int status;
	/**
	 * Counts bullet hits since the last knockdown. The third one knocks the actor down.
	 */
	private int hitCount;
	/**
	 * True only during the tick on which a frame with a nonzero EVENT starts.
	 */
	private boolean frameEvent;

	/**
	 * Indexed by direction 0..7 like stepX and stepY. For example, 0 (left) is 180 and 2 (up) is
	 * 90.
	 */
	private static final short[] angles = { 180, 0, 90, 270, 135, 45, 225, 315 };
	static final int[] stepX = { -1, 1, 0, 0, -1, 1, -1, 1 };	// 各朝向一步的 x、y 增量
	static final int[] stepY = { 0, 0, -1, 1, -1, -1, 1, 1 };

	public void initCounters() {
		// Allocates 21 slots. Index 4 is HP and index 5 is max HP.
		counters = new int[21];
	}

	/*
	 * 每帧调用：按状态分派到各状态钩子，已处理时返回真。
	 */
	public boolean handleAction() {
		// Cooldowns tick down before dispatch, even for states that return false.
		updateCooldown();
		switch (props[3]) {
		case 0:
			updateWaiting();
			return true;
		case 1:
			updateRunning();
			return true;
		case 5:
			updateAttack();
			return true;
		case 6:
			updateDying();
			return true;
		case 8:
			// HP 耗尽倒地的角色在倒地动画放完后退出场景
			if (hasFlag(128) && counters[5] > 0 && counters[4] <= 0) {
				if (isAnimationDone()) {
					remove();
				}
				return true;
			}
			updateDone();
			return true;
		case 9:
			startSkill();
			return true;
		case 10:
			// 出生后等待，进入镜头时开始行动
			short[] view = Camera.getBounds();
			// With no camera bounds the actor starts at once.
			if (view == null || GeomUtil.pointInRect(props[8], props[9], view[0], view[1], view[2], view[3])) {
				setState((short) 0);
			}
			return true;
		default:
			// Returning false lets a subclass handle its own state numbers after calling super.
			return false;
		}
	}

	/* 状态0：站立，不做任何事。 */
	public void updateWaiting() {
	}

	/* 状态1：沿朝向行走，被挡住就掉头。 */
	public void updateRunning() {
		short step = (short) getMoveStep();
		// The step comes from the current frame's MOVE field, so a zero-move frame never turns the
		// actor. Turning happens only when not a single pixel could be walked.
		if (step > 0 && moveBy(props[15], step) == 0) {
			setDirection(reverseDirection(props[15]));
		}
	}

	public void updateAttack() {
		if (isAnimationDone()) {
			setState((short) 0);
		}
	}

	public void updateDying() {
		if (isAnimationDone()) {
			setState((short) 0);
		}
	}

	public void updateDone() {
		// Only a living actor (HP above 0) gets up again after its animation finishes.
		if (counters[4] > 0 && isAnimationDone()) {
			setState((short) 0);
		}
	}

	public void startSkill() {
		if (isAnimationDone()) {
			setState((short) 0);
		}
	}

	public void updateCooldown() {
		if (turnCooldown > 0) {
			turnCooldown--;
		}
		if (attackCooldown > 0) {
			attackCooldown--;
		}
	}

	public void setState(short state) {
		props[3] = state;
		stateTime = 0;
		updateAnimation();
	}

	public void updateAnimation() {
		// Here this only reapplies the current animation, which setAnimation ignores. Subclasses
		// override it to pick one by state and direction.
		setAnimation(props[7]);
	}

	public final void setAnimation(short anim) {
		// Setting the animation already playing does not restart it.
		if (props[7] != anim) {
			props[7] = anim;
			animPos[0] = 0;
			animPos[1] = -1;
			frameEvent = false;
		}
	}

	private short[] frame() {
		// A negative icon-set index means the actor has no graphics. The null frame then makes
		// isAnimationDone true and the move step 0.
		IconSet set = props[6] < 0 ? null : GameWorld.iconSets[props[6]];
		if (set == null || set.frameCount(props[7]) == 0) {
			return null;
		}
		return set.getFrame(props[7], animPos[0] < 0 ? 0 : animPos[0]);
	}

	/*
	 * 动画前进一个 tick，播完最后一帧后从头循环；进入带事件的帧时记下事件。
	 */
	public final void playAnimation() {
		short[] f = frame();
		if (f == null) {
			return;
		}
		frameEvent = false;
		// With TICKS = 3, animPos[1] goes -1, 0, 1, 2. The next call reaches 3, resets it to 0 and
		// advances the frame, wrapping to frame 0 after the last frame.
		if (++animPos[1] >= f[IconSet.TICKS]) {
			animPos[1] = 0;
			if (++animPos[0] >= GameWorld.iconSets[props[6]].frameCount(props[7])) {
				animPos[0] = 0;
			}
			f = frame();
		}
		// The event fires only on the first tick of a frame, not on every tick it stays.
		if (animPos[1] == 0 && f[IconSet.EVENT] != 0) {
			frameEvent = true;
		}
	}

	public final boolean isAnimationDone() {
		short[] f = frame();
		if (f == null) {
			return true;
		}
		// Done means the last tick of the last frame. For example, with 4 frames of 2 ticks it is
		// done at {3, 1}.
		return animPos[0] >= GameWorld.iconSets[props[6]].frameCount(props[7]) - 1 && animPos[1] >= f[IconSet.TICKS] - 1;
	}

	public final boolean hasFrameEvent() {
		return frameEvent;
	}

	public final void consumeFrameEvent() {
		frameEvent = false;
	}

	public final int getFrameEvent() {
		short[] f = frame();
		return f == null ? 0 : f[IconSet.EVENT];
	}

	public final int getMoveStep() {
		short[] f = frame();
		return f == null ? 0 : f[IconSet.MOVE];
	}

	private int getFrameData() {
		// onDamage uses this frame value as the damage of a melee hit.
		return props[6] < 0 ? 0 : GameWorld.iconSets[props[6]].getFrameData(props[7], animPos[0] < 0 ? 0 : animPos[0]);
	}

	/*
	 * 当前帧在 off 处的框（身体框或攻击框）平移到角色位置；没有帧或框全为 0 时为 null。
	 */
	private short[] box(int off) {
		short[] f = frame();
		// A box whose four values are all 0 means the frame has no such box.
		if (f == null || f[off] == 0 && f[off + 1] == 0 && f[off + 2] == 0 && f[off + 3] == 0) {
			return null;
		}
		short[] r = new short[4];
		GeomUtil.translateRect(new short[] { f[off], f[off + 1], f[off + 2], f[off + 3] }, r, props[8], props[9]);
		return r;
	}

	public final short[] getCollisionBox() {
		short[] r = box(IconSet.BODY);
		// With no body box the actor collides as a zero-size point at its position.
		return r != null ? r : new short[] { props[8], props[9], props[8], props[9] };
	}

	public final short[] getRangeRect() {
		return box(IconSet.ATTACK);
	}

	public final int attackBoxCount() {
		return getRangeRect() == null ? 0 : 1;
	}

	public final short[] getRect() {
		// The rect is {x, y, x + props[10], y + props[11]}. contains tests against it.
		return new short[] { props[8], props[9], (short) (props[8] + props[10]), (short) (props[9] + props[11]) };
	}

	/*
	 * 子弹的碰撞框与身体框相交时大于0。
	 */
	public final int overlaps(short[] rect) {
		return GeomUtil.rectsIntersect(rect, getCollisionBox()) ? 1 : 0;
	}

	public int hitByBeam(Beam beam) {
		// An actor that is already down (state 8), out of HP (128) or removed (256) ignores hits
		// and returns 0.
		if (props[3] == 8 || hasFlag(128) || hasFlag(256)) {
			return 0;
		}
		onHit(null, beam);
		return 1;
	}

	public int hitByActor(Actor2 actor) {
		if (props[3] == 8 || hasFlag(128) || hasFlag(256)) {
			return 0;
		}
		onHit(actor, null);
		return 1;
	}

	/*
	 * 受击反应：被抓住时为1，近身攻击为2，子弹为0。
	 */
	public void onHit(Actor2 attacker, Beam beam) {
		hitResult = (byte) (props[3] == 18 ? 1 : beam == null ? 2 : 0);
		onDamage(attacker, beam);
	}

	/*
	 * 扣血并进入受击(6)或倒地(8)：子弹带负的击退值、第三次中弹或 HP 耗尽时倒地。
	 */
	public void onDamage(Actor2 attacker, Beam beam) {
		boolean down = false;
		if (beam != null) {
			addHp(-beam.getVar(4));
			down = beam.getVar(-5) < 0;
		} else if (attacker != null) {
			addHp(-attacker.getFrameData());
		}
		// Diagonal facings become up or down before the hit animation is chosen.
		faceCardinal();
		if (counters[4] <= 0) {
			setFlag(128);
			down = true;
		} else if (beam != null && ++hitCount >= 3) {
			down = true;
		}
		if (down) {
			hitCount = 0;
			setState((short) 8);
		} else {
			setState((short) 6);
		}
	}

	public final void setHitCount(int count) {
		hitCount = count;
	}

	public final void addHp(int value) {
		// The result is clamped to 0..max. For example, with max 100 and HP 90, adding 20 gives
		// 100, and adding -120 gives 0.
		counters[4] += value;
		if (counters[4] > counters[5]) {
			counters[4] = counters[5];
		}
		if (counters[4] < 0) {
			counters[4] = 0;
		}
	}

	public final void useSkill(int anim) {
		setAnimation((short) anim);
	}

	/*
	 * 沿朝向移动 dist 像素，遇到不可通行（地图标志2）处停下，返回实际移动距离。
	 */
	public final int moveBy(short dir, short dist) {
		int moved = 0;
		// The check is made for each single pixel, so movement stops right before the first
		// blocked one. A dist of 0 returns 0.
		while (moved < dist && canMoveTo(props[8] + stepX[dir], props[9] + stepY[dir])) {
			props[8] += stepX[dir];
			props[9] += stepY[dir];
			moved++;
		}
		return moved;
	}

	/*
	 * 玩家还要留在触发器的范围里、站在箱子上时留在箱顶，且不能走进箱子。
	 */
	private boolean canMoveTo(int x, int y) {
		if ((GameWorld.map.getFlags(x, y) & 2) != 2) {
			return false;
		}
		if (this != GameWorld.player) {
			return true;
		}
		// The player must also stay inside the active trigger's limit rectangle.
		short[] d = Trigger.getLimits();
		if (!GeomUtil.pointInRect(x, y, d[0], d[1], d[2], d[3])) {
			return false;
		}
		short[] top = SoldierUnit.climbedTop;
		if (top != null) {
			// While the player is on a box, only the box top is walkable, so walking off the edge
			// is refused. Actor climbs the player off instead.
			return GeomUtil.pointInRect(x, y, top[0], top[1], top[2], top[3]);
		}
		for (int i = 0; i < GameWorld.actors.length; i++) {
			Actor2 a = GameWorld.actors[i];
			// A box that someone stands on (status 2) is skipped here.
			if (a instanceof Actor && a.hasFlag(8) && !a.hasStatus(2)) {
				short[] r = a.getCollisionBox();
				if (GeomUtil.pointInRect(x, y, r[0], r[1], r[2], r[3])) {
					return false;
				}
			}
		}
		return true;
	}

	/*
	 * 四个正方向中可以走一步的，按位返回（1 << 朝向）。
	 */
	public final int getOpenDirections() {
		int bits = 0;
		for (int d = 0; d < 4; d++) {
			// The probe is 16 pixels away, not one step. For example, if only right is open the
			// result is 1 << 1 = 2.
			if ((GameWorld.map.getFlags(props[8] + stepX[d] * 16, props[9] + stepY[d] * 16) & 2) == 2) {
				bits |= 1 << d;
			}
		}
		return bits;
	}

	public final int firstOpenDirection() {
		int bits = getOpenDirections();
		for (int d = 0; d < 4; d++) {
			if ((bits & (1 << d)) != 0) {
				return d;
			}
		}
		// With no open direction the current facing is kept.
		return props[15];
	}

	public final int directionMatches(short dir, int bits) {
		return bits & (1 << dir);
	}

	public static final short directionAngle(short dir) {
		return angles[dir];
	}

	/* 斜向朝向（4..7）转为上（2）或下（3）。 */
	public final void faceCardinal() {
		if (props[15] > 3) {
			// Directions 4 and 5 become 2 (up) and 6 and 7 become 3 (down), matching the sign of
			// stepY.
			props[15] = (short) (props[15] < 6 ? 2 : 3);
		}
	}

	public final void setDirection(short dir) {
		props[15] = dir;
		updateAnimation();
	}

	public final short directionTo(Actor2 other) {
		return facingOf(other.props[8] - props[8], other.props[9] - props[9]);
	}

	/* 位移 (dx, dy) 主要所在的正方向。 */
	static final short facingOf(int dx, int dy) {
		// Ties go horizontal. For example, dx = -5 and dy = 5 gives 0 (left).
		if (Math.abs(dx) >= Math.abs(dy)) {
			return (short) (dx < 0 ? 0 : 1);
		}
		return (short) (dy < 0 ? 2 : 3);
	}

	public final short reverseDirection(short dir) {
		// XOR 1 swaps the pairs 0/1, 2/3, 4/5 and 6/7.
		return (short) (dir ^ 1);
	}

	public boolean contains(Actor2 other) {
		short[] r = getRect();
		return GeomUtil.pointInRect(other.props[8], other.props[9], r[0], r[1], r[2], r[3]);
	}

	public boolean isActive() {
		return hasFlag(8);
	}

	public void onTick() {
		playAnimation();
	}

	public final void remove() {
		// The actor stays in the actors array. Clearing 8 drops it from the active list, and 256
		// makes hits ignore it.
		clearFlag(8);
		setFlag(256);
	}

	public final int getX() {
		return props[8];
	}

	public final int getY() {
		return props[9];
	}

	public final void setLocation(short x, short y) {
		props[8] = x;
		props[9] = y;
	}

	public final boolean hasFlag(int flag) {
		return (props[2] & flag) == flag;
	}

	public final void setFlag(int flag) {
		props[2] |= flag;
	}

	public final void clearFlag(int flag) {
		props[2] &= ~flag;
	}

	public final boolean hasStatus(int bit) {
		return (status & bit) == bit;
	}

	public void setStatus(short value) {
		status = value;
	}

	public void paint(Graphics g, int x, int y) {
		if (props[6] >= 0) {
			// The actor is drawn at its world position minus the camera origin.
			GameWorld.iconSets[props[6]].draw(g, props[7], animPos, props[8] - x, props[9] - y, false);
		}
	}

	public void writeState(DataOutputStream out) throws Exception {
		// The field order must match readState exactly.
		GeomUtil.writeShorts(props, out);
		GeomUtil.writeInts(counters, out);
		GeomUtil.writeShorts(animPos, out);
		out.writeInt(status);
		out.writeInt(stateTime);
		out.writeInt(hitCount);
	}

	public void readState(DataInputStream in) throws Exception {
		// This replaces the arrays, so props is no longer the array loaded from the level.
		props = GeomUtil.readShorts(in);
		counters = GeomUtil.readInts(in);
		animPos = GeomUtil.readShorts(in);
		status = in.readInt();
		stateTime = in.readInt();
		hitCount = in.readInt();
	}
}
