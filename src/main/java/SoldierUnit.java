/*
 * The player-controlled soldier. On each update chooseAction turns key state into a pending action
 * code and facing, and the handler for the current state (props[3]) turns these into state
 * changes, movement, melee hits or beam shots. It keeps ammo for two weapons: loaded stock per
 * instance, plus static reserves worked out from the static items inventory. Targeting keeps a
 * score-sorted list of nearby candidate actors for aiming. It also holds links to a grabbed block,
 * a climbed block and a holding actor, and writeState and readState save and restore all of this
 * in one fixed field order.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

public final class SoldierUnit extends Actor2 {

	/**
	 * Rows are picked by animIndex (taken from stateAnimIndex) and columns by facing props[15].
	 * The value found is passed to setAnimation. Rows with four entries cover facings 0-3 only;
	 * eight-entry rows cover all eight facings.
	 */
	public static final short[][] animFrames = { { 0, 0, 1, 2, 3, 3, 4, 4 }, { 5, 5, 6, 7 }, { 13, 13, 14, 15, 16, 16, 17, 17 }, { 35, 35, 36, 37 }, { 23, 23, 24, 25 }, { 26, 26, 27, 28 }, { 29, 29, 30, 31 }, { 38, 38, 39, 40 }, { 41, 41, 42, 43 }, { 8, 8, 9, 10, 11, 11, 12, 12 }, { 44, 44, 45, 46 }, { 47, 47, 48, 49 }, { 50, 50, 51, 52 }, { 53, 53, 54, 55 }, { 53, 53, 54, 55 }, { 32, 32, 33, 34 }, { 56, 56, 57, 58 }, { 18, 18, 19, 20, 21, 21, 17, 17 }, { 71, 71, 72, 73, 74, 74, 75, 75 } };

	/**
	 * Indexed by state, then by the variant chosen in updateAnimation; states 10 and 11 are empty, and
	 * updateAnimation leaves their animation untouched.
	 */
	public static final short[][] stateAnimIndex = { { 0 }, { 1 }, { 0 }, { 0 }, { 1 }, { 2, 3 }, { 4, 5, 6 }, { 0 }, { 7, 8 }, { 1 }, {}, {}, { 16 }, { 9 }, { 10, 11, 12 }, { 13, 14 }, { 17 }, { 15 }, { 0 }, { 18 } };

	/**
	 * Raised by one through tick on each handleAction in which the soldier is not flagged 128 or
	 * 256.
	 */
	public int frameCounter;

	/**
	 * Action code from chooseAction, reset to -1 each update. As used by the handlers: 0 is idle,
	 * 1 run, 2 and 7 dash, 3 attack, 6 target selection, 8 reload, 9 aim hold.
	 */
	private short pendingAction;

	/**
	 * Facing to turn to, or -1 to keep the current one. The keys give 0-3 for the four straight
	 * directions and 4-7 for the diagonal keys.
	 */
	private short pendingDir;

	/**
	 * Set by grabBlock and cleared by releaseBlock; it is non-null while in state 14.
	 */
	private Actor grabbedBlock;

	/**
	 * Facing at grab time. 0/1 restrict pushing to keys 4 and 8, 2/3 to keys 1 and 2.
	 */
	private byte grabDir;

	private Actor climbedBlock;

	private byte climbMode;

	/**
	 * Shared result buffer: getClimbedTop returns this same array on every call, so a stored
	 * reference (climbedTop) changes with the next call.
	 */
	private static short[] climbedTopBuffer = new short[4];

	/**
	 * Rectangle of the block climbed on, null when on the ground; it is only refreshed when a
	 * climb ends.
	 */
	public static short[] climbedTop;

	/**
	 * 0 standing, 1 pushing toward grabDir, 2 pulling the other way; it also picks the state 14
	 * animation variant.
	 */
	private byte pushMode;

	/**
	 * Fire presses counted while held in state 18; the fifth press breaks free.
	 */
	private byte breakFreePresses;

	/**
	 * Set by key 1024 in state 13 and consumed by the next updateSelect, so one press steps the
	 * target once.
	 */
	private boolean nextTargetPending;

	/**
	 * Every entry is set to -1 by clearSlots during initCounters.
	 */
	private short[] slotIds = new short[15];

	/**
	 * Actor ids (props[1]) of up to ten target candidates, ordered by rebuildCandidates from
	 * highest score down; it runs parallel to candidateScores.
	 */
	private short[] candidateIds = new short[10];

	private short[] candidateScores = new short[10];

	private byte candidateCount;

	/**
	 * Current aim target, or null. setState keeps it when state 13 moves to 5 or 19, so attacks
	 * and aim holds stay on the chosen actor.
	 */
	public Actor2 target;

	private byte candidateIndex;

	/**
	 * Static, so it is shared by every instance. Weapon 0 has no ammo and attacks straight from
	 * idle; weapons 1 and 2 draw on stock and reserve.
	 */
	public static byte weaponIndex;

	/**
	 * Accuracy countdown. A new target sets it to weaponStats[w][3], each update takes off [w][5],
	 * and each shot resets it to [w][4]. For weapon 2, a shot sets 12, and after six updates at 2
	 * each it is 0 and shots are aimed exactly again.
	 */
	public static int aimTimer;

	/**
	 * Only weapon 0 is unlocked at init; addItem unlocks 1 and 2 when items 14 and 15 are picked
	 * up.
	 */
	private boolean[] weaponUnlocked = new boolean[3];

	/**
	 * Loaded rounds for weapon 1, capped by addStock at weaponStats[1][2]. secondaryStock does the
	 * same for weapon 2.
	 */
	private int primaryStock;

	private int secondaryStock;

	/**
	 * Static and rebuilt by recalcReserves from the items table whenever the inventory changes;
	 * firing does not lower it.
	 */
	private static int primaryReserve;

	private static int secondaryReserve;

	/**
	 * Degrees for facings 0-7, with the same convention as the atan2Deg calls below, which negate
	 * the y difference.
	 */
	private static final short[] directionAngles = { 180, 0, 90, 270, 135, 45, 225, 315 };

	/**
	 * One row per weaponIndex. Columns as used here: 0 power while aimTimer is running, 1 power
	 * once aimed, 2 stock cap, 3 aimTimer on a new target, 4 aimTimer after a shot, 5 aimTimer
	 * drop per update, 6 spread width in degrees. The whole table is saved and loaded.
	 */
	public static short[][] weaponStats = { { 0, 0, 0, 0, 0, 0, 0 }, { 100, 200, 10, 16, 8, 2, 6 }, { 150, 300, 30, 20, 12, 2, 10 } };

	private int aimOffsetX;

	private int aimOffsetY;

	private int aimRange;

	/**
	 * Shared {frame, tick} for drawIndicator. Every call advances it, so all indicators drawn step
	 * one common animation.
	 */
	private static short[] indicatorAnim = new short[2];

	/**
	 * Static inventory of 36 slots; null marks an empty slot.
	 */
	public static Item[] items = new Item[36];

	/**
	 * Item applied most recently; handleAction clears it at the start of each update.
	 */
	public static Item lastItem;

	/**
	 * Actor holding this soldier, set by attachHolder and cleared when updateRelease finishes.
	 */
	private Actor2 holder;

	public final void tick() {
		this.frameCounter++;
	}

	public final void initCounters() {
		// counters must exist before the writes below; dataLength fixes its size at 21, so
		// indices up to 20 (read in scoreTarget) are valid.
		super.counters = new int[dataLength()];
		super.counters[2] = props[16];
		super.counters[1] = 7;
		super.counters[8] = props[19];
		super.counters[9] = props[20];
		// drawIndicator reads counters[4] as the current value and counters[5] as its maximum, so
		// the soldier starts full.
		super.counters[5] = super.counters[4] = props[21];
		clearSlots();
		this.weaponUnlocked[0] = true;
	}

	public final int dataLength() {
		return 21;
	}

	public final void paint(Graphics graphics, int x, int y) {
		super.paint(graphics, x, y);
	}

	public final int hitByBeam(Beam beam) {
		// Being shot while pushing drops the pushed actor too, as in hitByActor.
		if (super.props[3] == 14) {
			this.releaseBlock();
		}
		return super.hitByBeam(beam);
	}

	/**
	 * Returns 0, meaning no hit, while props[2] bit 4096 is set or in states 6, 15, 16 or 17.
	 */
	public final int hitByActor(Actor2 other) {
		if ((super.props[2] & 4096) == 4096) {
			return 0;
		} else {
			switch (super.props[3]) {
				case 6:
				case 15:
				case 16:
				case 17:
					return 0;
				// There is no break: after letting go of the block the hit falls through to the
				// base handling.
				case 14:
					this.releaseBlock();
				default:
					return super.hitByActor(other);
			}
		}
	}

	/**
	 * Base hit handling runs first, then GameWorld.triggerEffect is called with fixed arguments.
	 */
	public final void onHit(Actor2 other, Beam beam) {
		super.onHit(other, beam);
		GameWorld.triggerEffect((byte) 0, (short) 1);
	}

	public final void onDamage(Actor2 other, Beam beam) {
		super.onDamage(other, beam);
	}

	/**
	 * Only accepted from idle (state 0); grabDir records the facing at grab time and fixes the
	 * axis the push may run along.
	 */
	public final boolean grabBlock(Actor grabbedBlock) {
		if (super.props[3] == 0) {
			this.grabbedBlock = grabbedBlock;
			this.grabDir = (byte) super.props[15];
			this.pushMode = 0;
			this.setState((short) 14);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Climbing on and off share state 15; climbMode (0 on, 1 off) selects the animation variant
	 * and the ending in updateClimb.
	 */
	public final boolean climbOn(Actor climbedBlock) {
		if (super.props[3] == 0) {
			this.climbedBlock = climbedBlock;
			this.climbMode = 0;
			this.setState((short) 15);
			return true;
		} else {
			return false;
		}
	}

	public final boolean climbOff(Actor climbedBlock) {
		if (super.props[3] == 0) {
			this.climbedBlock = climbedBlock;
			this.climbMode = 1;
			this.setState((short) 15);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Moves the block's bounds by the block's position into the shared buffer. Returns null when
	 * no block is held.
	 */
	public final short[] getClimbedTop() {
		if (this.climbedBlock != null) {
			GeomUtil.translateRect(this.climbedBlock.bounds, climbedTopBuffer, this.climbedBlock.getX(), this.climbedBlock.getY());
			return climbedTopBuffer;
		} else {
			return null;
		}
	}

	/**
	 * Leaving targeting for anything but attack (5) or aim hold (19) drops the target. Entering
	 * state 13 always rebuilds candidates, but it only picks a new target and restarts aimTimer
	 * when none is kept.
	 */
	public final void setState(short state) {
		if (super.props[3] == 13 && state != 13 && state != 5 && state != 19) {
			target = null;
		}

		if (state == 13) {
			this.rebuildCandidates();
			if (target == null) {
				target = this.currentCandidate();
				aimTimer = weaponStats[weaponIndex][3];
			}
		}

		super.setState(state);
	}

	/**
	 * The variant comes from attackVariant, hitResult, pushMode or climbMode depending on the
	 * state, and is 0 otherwise. For example, state 14 with pushMode 2 gives stateAnimIndex[14][2]
	 * = 12, then animFrames[12][facing].
	 */
	public final void updateAnimation() {
		byte variant = 0;
		switch (super.props[3]) {
			case 5:
				variant = this.attackVariant;
				break;
			case 6:
				variant = hitResult;
				break;
			case 14:
				variant = this.pushMode;
				break;
			case 15:
				variant = this.climbMode;
		}

		if (stateAnimIndex[super.props[3]].length > 0) {
			super.animIndex = stateAnimIndex[super.props[3]][variant];
			super.setAnimation(animFrames[super.animIndex][super.props[15]]);
		}
	}

	/**
	 * Order per update: the aim countdown first, then input (skipped when flagged 128 or 256, and
	 * chooseAction also skipped when props[2] bit 8192 is set). Then the base handler runs, and
	 * only the states it does not take are dispatched here. Returns false for any state left
	 * unhandled.
	 */
	public final boolean handleAction() {
		if (super.props[4] <= 0) {
			System.out.println("error!");
		}
		lastItem = null;
		// Weapon 0 is skipped; its stats row is all zeros in any case.
		if (weaponIndex != 0) {
			aimTimer -= weaponStats[weaponIndex][5];
			if (aimTimer < 0) {
				aimTimer = 0;
			}
		}

		if (!hasFlag(128) && !hasFlag(256)) {
			this.tick();
			this.pendingAction = -1;
			if ((super.props[2] & 8192) != 8192) {
				this.chooseAction();
			}
		}

		if (super.handleAction()) {
			return true;
		} else {
			switch (super.props[3]) {
				case 12:
					this.updateDash();
					return true;
				case 13:
					this.updateSelect();
					return true;
				case 14:
					this.updateGrab();
					return true;
				case 15:
					this.updateClimb();
					return true;
				case 16:
					this.updateReload();
					return true;
				case 17:
					this.updateRelease();
					return true;
				case 18:
					this.updateHeld();
					return true;
				case 19:
					this.updateAimHold();
					return true;
				default:
					return false;
			}
		}
	}

	/**
	 * Applies the action codes chooseAction sets in state 0, after turning to the pending facing.
	 */
	public final void updateWaiting() {
		if (this.pendingDir != -1 && super.props[15] != this.pendingDir) {
			setDirection(this.pendingDir);
		}

		switch (this.pendingAction) {
			case 1:
				this.setState((short) 1);
				break;
			case 3:
				this.attackVariant = 0;
				this.setState((short) 5);
				break;
			case 6:
				// Clearing the index and target makes setState take the top-scored candidate.
				this.candidateIndex = 0;
				target = null;
				this.setState((short) 13);
				break;
			case 7:
				this.setState((short) 12);
				break;
			case 8:
				this.setState((short) 16);
		}

	}

	/**
	 * No held direction (-1) drops back to idle. Once the state changes, the early return keeps
	 * that update from moving.
	 */
	public final void updateRunning() {
		switch (this.pendingAction) {
			case -1:
				this.setState((short) 0);
				break;
			case 3:
				this.attackVariant = 0;
				this.setState((short) 5);
		}

		if (super.props[3] != 1) {
			return;
		} else {
			if (this.pendingDir != -1 && super.props[15] != this.pendingDir) {
				setDirection(this.pendingDir);
			}

			short step = (short) this.getMoveStep();
			this.moveBy(super.props[15], step);
		}
	}

	/**
	 * Moves along the facing by getMoveStep each update until the dash animation ends, then goes
	 * back to idle.
	 */
	public final void updateDash() {
		short step = (short) this.getMoveStep();
		this.moveBy(super.props[15], step);
		if (isAnimationDone()) {
			this.setState((short) 0);
		}
	}

	public final void updateReload() {
		// stateTime is 1 only on the first update of the state, so the sound plays once.
		stateTime += 1;
		// Reload finishes on the last animation frame.
		if (stateTime == 1) {
			SoundPlayer.playSound(6, 1);
		}

		if (isAnimationDone()) {
			// Goods rows mark ammo for weapon 1 with kind -2 and for weapon 2 with kind -1.
			int ammoKind = 0;
			switch (weaponIndex) {
				case 1:
					ammoKind = -2;
					break;
				case 2:
					ammoKind = -1;
			}
			boolean used = false;
			Item item;
			// Applies only the first item whose goods rows list the current weapon's ammo kind.
			// Rows are walked with stride countColumns and the kind is in column 0. With no such
			// item nothing is applied, and it still returns to targeting.
			for (int i = 0; i < items.length && !used; ++i) {
				if ((item = items[i]) != null) {
					short[] goods = GoodsTable.goodsCountTable[item.id];
					for (int k = 0; k < goods.length; k += GoodsTable.countColumns) {
						if (goods[k] == ammoKind) {
							applyItem(item);
							used = true;
							break;
						}
					}
				}
			}
			this.setState((short) 13);
		}
	}

	/**
	 * The fire key lets go of the block. Otherwise only the two keys on the grab axis count: the
	 * grabDir direction pushes, the opposite one pulls, and no key stands still facing grabDir.
	 */
	public final void updateGrab() {
		if (KeyState.isDown(16512)) {
			KeyState.consume();
			this.releaseBlock();
		} else {
			short dir = -1;
			switch (this.grabDir) {
				case 0:
				case 1:
					if (KeyState.isHeld(4)) {
						dir = 0;
					} else if (KeyState.isHeld(8)) {
						dir = 1;
					}
					break;
				case 2:
				case 3:
					if (KeyState.isHeld(1)) {
						dir = 2;
					} else if (KeyState.isHeld(2)) {
						dir = 3;
					}
			}

			// pushMode 0 idle, 1 pushing toward grabDir, 2 pulling away.
			if (this.pushMode == 0) {
				if (dir != -1) {
					if (dir == this.grabDir) {
						this.pushMode = 1;
					} else {
						this.pushMode = 2;
					}
					setDirection(dir);
				}
			} else if (dir != -1) {
				// A reversal mid-move switches mode and facing before this update's move.
				if (dir != super.props[15]) {
					if (dir == this.grabDir) {
						this.pushMode = 1;
					} else {
						this.pushMode = 2;
					}
					setDirection(dir);
				}

				if (this.pushMode == 1) {
					// Pushing moves only as far as the block allows.
					this.moveBy(dir, (short) this.grabbedBlock.push(this, dir));
				} else if (this.pushMode == 2) {
					this.moveBy(dir, (short) this.grabbedBlock.getStep());
					// Pulling moves a full step first, then undoes it when the block cannot follow
					// that far, so the pair never separates.
					if (this.grabbedBlock.push(this, dir) < this.grabbedBlock.getStep()) {
						this.moveBy(reverseDirection(dir), (short) this.grabbedBlock.getStep());
						return;
					}
				}
			} else {
				this.pushMode = 0;
				setDirection(this.grabDir);
			}

		}
	}

	/**
	 * Also called from hitByBeam and hitByActor while in state 14. The block's status is reset
	 * before the reference is dropped.
	 */
	private void releaseBlock() {
		this.setState((short) 0);
		this.grabbedBlock.setStatus((short) 0);
		this.grabbedBlock = null;
	}

	/**
	 * Climbing on raises props[4] by the block height plus one from the first moving frame on;
	 * climbing off lowers it by the same amount after the move.
	 */
	public final void updateClimb() {
		short step;
		if ((step = (short) this.getMoveStep()) > 0) {
			if (this.climbMode == 0) {
				super.props[4] += this.climbedBlock.height + 1;
			} else if (this.climbMode == 1) {
				climbedTop = null;
			}
		}

		this.moveBy(super.props[15], step);
		if (step > 0 && this.climbMode == 1) {
			super.props[4] -= this.climbedBlock.height + 1;
		}

		// On the last frame climbing on records the top rect; climbing off clears it, frees the
		// block and drops the link.
		if (isAnimationDone()) {
			if (this.climbMode == 0) {
				// climbedTop refers to climbedTopBuffer, which the next getClimbedTop call overwrites.
				climbedTop = this.getClimbedTop();
			} else if (this.climbMode == 1) {
				climbedTop = null;
				this.climbedBlock.setStatus((short) 0);
				this.climbedBlock = null;
			}

			this.setState((short) 0);
		}
	}

	/**
	 * Turns toward the target, and plays the weapon sound on the first update of a normal (variant
	 * 0) attack. Frame event 1 runs the melee check; event 2 fires and uses a round. consumeStock
	 * returning 1 starts a reload, and -1 returns to targeting.
	 */
	public final void updateAttack() {
		if (target != null) {
			short dir;
			if ((dir = directionTo(target)) != super.props[15]) {
				setDirection(dir);
			}
		}

		stateTime += 1;
		if (stateTime == 1 && attackVariant == 0) {
			switch (weaponIndex) {
				case 0:
					SoundPlayer.playSound(5, 1);
					break;
				case 1:
					SoundPlayer.playSound(3, 1);
					break;
				case 2:
					SoundPlayer.playSound(4, 1);
			}
		}

		if (hasFrameEvent()) {
			consumeFrameEvent();
			int result;
			switch (getFrameEvent()) {
				case 1:
					hitLanded = this.hitTargetsInRange();
					break;
				case 2:
					this.fireWeapon();
					if ((result = this.consumeStock(weaponIndex, 1)) == 1) {
						this.setState((short) 16);
					} else if (result == -1) {
						this.setState((short) 13);
					}
			}
		}

		// A reload or targeting switch made by the frame event ends this update.
		if (super.props[3] != 5) {
			return;
		} else {
			if (isAnimationDone()) {
				if (weaponIndex == 0) {
					this.setState((short) 0);
					return;
				}

				// && binds tighter, so this reads as weapon 1, or weapon 2 with fire released.
				if (weaponIndex == 1 || weaponIndex == 2 && !KeyState.isHeld(16512)) {
					if (target != null && (target.hasFlag(256) || target.hasFlag(128))) {
						this.candidateIndex = 0;
						target = null;
					}

					this.setState((short) 13);
					return;
				}

				// Holding fire with weapon 2 repeats the attack by resetting stateTime,
				// retargeting when the target is gone.
				if (weaponIndex == 2 && KeyState.isHeld(16512)) {
					if (target == null || target.hasFlag(256) || target.hasFlag(128)) {
						this.candidateIndex = 0;
						this.rebuildCandidates();
						target = this.currentCandidate();
						aimTimer = weaponStats[weaponIndex][3];
					}

					if (target != null) {
						setDirection(directionTo(target));
					}

					// With stateTime back at 0, the next update counts as the first one again and
					// replays the shot sound.
					stateTime = 0;
				}
			}

		}
	}

	/**
	 * Once the holder leaves state 5 the soldier is released; otherwise five consumed fire presses
	 * break free.
	 */
	public final void updateHeld() {
		if (this.holder.props[3] != 5) {
			this.setState((short) 17);
			this.breakFreePresses = 0;
		} else {
			if (KeyState.isDown(16512)) {
				KeyState.consume();
				this.breakFreePresses += 1;
				if (this.breakFreePresses >= 5) {
					this.setState((short) 17);
					this.breakFreePresses = 0;
					return;
				}
			}

		}
	}

	/**
	 * The frame event puts the holder into state 15, and the end of the animation clears the link
	 * and returns to idle.
	 */
	public final void updateRelease() {
		// A holder killed meanwhile (flag 128) is left to fall and leave play.
		if (hasFrameEvent() && !this.holder.hasFlag(128)) {
			this.holder.setState((short) 15);
		}

		if (isAnimationDone()) {
			this.holder = null;
			this.setState((short) 0);
		}
	}

	/**
	 * When the animation ends, hitResult picks the next state: 1 with a holder goes to held (18),
	 * 2 to a variant 1 attack, and anything else to idle. It is then reset to 0.
	 */
	public final void updateDying() {
		playAnimation();
		if (isAnimationDone()) {
			if (hitResult == 1 && this.holder != null) {
				this.setState((short) 18);
			} else if (hitResult == 2) {
				this.attackVariant = 1;
				this.setState((short) 5);
			} else {
				this.setState((short) 0);
			}

			hitResult = 0;
		}
	}

	/**
	 * Maps the state 13 action codes to states. Code 0, which comes from a turn key press or a
	 * weapon change, returns to idle.
	 */
	public final void updateSelect() {
		if (this.pendingDir != -1 && super.props[15] != this.pendingDir) {
			setDirection(this.pendingDir);
		}

		switch (this.pendingAction) {
			case 0:
				this.setState((short) 0);
				break;
			case 1:
				this.setState((short) 1);
				break;
			case 2:
				this.setState((short) 12);
				break;
			case 3:
				this.attackVariant = 0;
				this.setState((short) 5);
				break;
			case 8:
				this.setState((short) 16);
				break;
			case 9:
				this.setState((short) 19);
		}

		if (super.props[3] != 13) {
			return;
		}
		if (this.nextTargetPending) {
			this.nextTargetPending = false;
			this.rebuildCandidates();
			// With several candidates it steps until one differs from the current target. With
			// zero or one, a single step and lookup gives that one or null.
			if (this.candidateCount > 1) {
				Actor2 next = null;
				do {
					this.nextCandidate();
				} while ((next = this.currentCandidate()) == target);
				target = next;
			} else {
				this.nextCandidate();
				target = this.currentCandidate();
			}
			aimTimer = weaponStats[weaponIndex][3];
		}

		if (target != null) {
			short dir;
			if ((dir = directionTo(target)) != super.props[15]) {
				setDirection(dir);
			}
		}

	}

	/**
	 * Releasing fire turns the hold into a normal attack. While fire is held, each frame event
	 * sets animPos[0] back by one.
	 */
	public final void updateAimHold() {
		if (!KeyState.isHeld(16512)) {
			this.attackVariant = 0;
			this.setState((short) 5);
		}

		if (hasFrameEvent()) {
			animPos[0]--;
		}

		if (target != null) {
			short dir;
			if ((dir = directionTo(target)) != super.props[15]) {
				setDirection(dir);
			}
		}

	}

	/**
	 * Checks every active actor without stopping at the first hit. Thanks to short-circuiting,
	 * hitByActor only runs on actors that pass the flag, status, counters[1] and box tests.
	 */
	public final boolean hitTargetsInRange() {
		boolean found = false;
		short[] body = getCollisionBox();
		Actor2 actor = null;
		for (int i = 0; i < GameWorld.activeCount; ++i) {
			if ((actor = GameWorld.getActor(GameWorld.activeIds[i])) != null && actor.hasFlag(8) && !actor.hasStatus(16) && (actor.counters[1] == 4 || actor.counters[1] == 5) && !actor.hasFlag(128) && !actor.hasFlag(256) && GeomUtil.rectsIntersect(body, actor.getCollisionBox()) && actor.hitByActor(this) > 0) {
				found = true;
			}
		}

		return found;
	}

	/**
	 * The beam starts at the bottom centre of the collision box, with the box height as its range.
	 * With a target and aimTimer at 0 the shot uses column 1 power, the exact angle and velocity
	 * 50. While aimTimer runs, or with no target, the angle gets randomInt(col6) - col6/2 added
	 * and the velocity 50 + randomInt(16).
	 */
	public final boolean fireWeapon() {
		this.computeAim();
		int originX = super.props[8] + this.aimOffsetX;
		int originY = super.props[9] + this.aimOffsetY;
		int range = this.aimRange;
		int power;
		if ((power = weaponStats[weaponIndex][1]) <= 0) {
			System.out.println(">> ERROR : GUN POWER IS " + power + "!!!");
		}

		int velocity = 50;
		// Frame data for the weapon's icon set (props[6]), animation props[7] and position
		// animPos[0] is handed to the beam.
		int frameData = GameWorld.iconSets[super.props[6]].getFrameData(super.props[7], animPos[0]);
		int angle;
		if (target != null) {
			angle = GeomUtil.atan2Deg(target.props[8] - originX, -(target.props[9] - originY));
			if (aimTimer != 0) {
				power = weaponStats[weaponIndex][0];
				angle += GeomUtil.randomInt(weaponStats[weaponIndex][6]) - weaponStats[weaponIndex][6] / 2;
				velocity = 50 + GeomUtil.randomInt(16);
			}
		} else {
			angle = directionAngles[super.props[15]] + (GeomUtil.randomInt(weaponStats[weaponIndex][6]) - weaponStats[weaponIndex][6] / 2);
			velocity = 50 + GeomUtil.randomInt(16);
		}

		// For weapon 1 the power is negated whenever GeomUtil.chance(25) succeeds.
		if (weaponIndex == 1 && GeomUtil.chance(25)) {
			power = -power;
		}

		Beam.acquire(this, originX, originY, range, angle, velocity, power, frameData);
		// Every shot restarts the countdown, so the next shot is inaccurate until aimTimer reaches
		// 0 again.
		aimTimer = weaponStats[weaponIndex][4];
		return true;
	}

	/**
	 * Within each state the first matching key wins, through break. In state 0 fire comes first.
	 * Key 16 blocks all movement. After that come double taps (dash), held keys (run), and last
	 * single presses, which only turn; keys 32, 64, 256 and 512 give diagonal facings 4-7.
	 */
	public final void chooseAction() {
		this.pendingAction = -1;
		this.pendingDir = -1;
		switch (super.props[3]) {
			case 0:
				if (KeyState.isDown(16512)) {
					if (weaponIndex == 0) {
						this.pendingAction = 3;
						this.pendingDir = super.props[15];
						break;
					}

					// An empty weapon reloads only when reserve remains; otherwise fire does
					// nothing.
					if (this.getStock(weaponIndex) <= 0) {
						if (this.getReserve(weaponIndex) > 0) {
							this.pendingAction = 8;
							this.pendingDir = super.props[15];
						}
						break;
					}

					this.pendingAction = 6;
					this.pendingDir = super.props[15];
					break;
				}

				if (KeyState.isDown(16)) {
					break;
				}

				if (KeyState.isDoubleTapped(1)) {
					this.pendingAction = 7;
					this.pendingDir = 2;
					break;
				}

				if (KeyState.isDoubleTapped(2)) {
					this.pendingAction = 7;
					this.pendingDir = 3;
					break;
				}

				if (KeyState.isDoubleTapped(4)) {
					this.pendingAction = 7;
					this.pendingDir = 0;
					break;
				}

				if (KeyState.isDoubleTapped(8)) {
					this.pendingAction = 7;
					this.pendingDir = 1;
					break;
				}

				if (KeyState.isHeld(1)) {
					this.pendingAction = 1;
					this.pendingDir = 2;
					break;
				}

				if (KeyState.isHeld(2)) {
					this.pendingAction = 1;
					this.pendingDir = 3;
					break;
				}

				if (KeyState.isHeld(4)) {
					this.pendingAction = 1;
					this.pendingDir = 0;
					break;
				}

				if (KeyState.isHeld(8)) {
					this.pendingAction = 1;
					this.pendingDir = 1;
					break;
				}

				if (KeyState.isDown(1)) {
					this.pendingDir = 2;
					break;
				}

				if (KeyState.isDown(2)) {
					this.pendingDir = 3;
					break;
				}

				if (KeyState.isDown(4)) {
					this.pendingDir = 0;
					break;
				}

				if (KeyState.isDown(8)) {
					this.pendingDir = 1;
					break;
				}

				if (KeyState.isDown(32)) {
					this.pendingDir = 4;
					break;
				}

				if (KeyState.isDown(64)) {
					this.pendingDir = 5;
					break;
				}

				if (KeyState.isDown(256)) {
					this.pendingDir = 6;
					break;
				}

				if (KeyState.isDown(512)) {
					this.pendingDir = 7;
				}
				break;
			// While running only held keys count, and releasing them all leaves -1, which
			// updateRunning turns into idle.
			case 1:
				if (KeyState.isHeld(1)) {
					this.pendingAction = 1;
					this.pendingDir = 2;
					break;
				}

				if (KeyState.isHeld(2)) {
					this.pendingAction = 1;
					this.pendingDir = 3;
					break;
				}

				if (KeyState.isHeld(4)) {
					this.pendingAction = 1;
					this.pendingDir = 0;
					break;
				}

				if (KeyState.isHeld(8)) {
					this.pendingAction = 1;
					this.pendingDir = 1;
				}
				break;
			case 13:
				// Fire needs loaded stock here. Weapon 1 goes to aim hold (9); the other weapons
				// attack at once.
				if (KeyState.isHeld(16512) && this.getStock(weaponIndex) > 0) {
					if (weaponIndex == 1) {
						this.pendingAction = 9;
						break;
					}

					this.pendingAction = 3;
					break;
				}

				if (KeyState.isDown(16)) {
					break;
				}

				if (KeyState.isHeld(1)) {
					this.pendingAction = 1;
					this.pendingDir = 2;
					break;
				}

				if (KeyState.isHeld(2)) {
					this.pendingAction = 1;
					this.pendingDir = 3;
					break;
				}

				if (KeyState.isHeld(4)) {
					this.pendingAction = 1;
					this.pendingDir = 0;
					break;
				}

				if (KeyState.isHeld(8)) {
					this.pendingAction = 1;
					this.pendingDir = 1;
					break;
				}

				if (KeyState.isDown(1)) {
					this.pendingDir = 2;
					this.pendingAction = 0;
					break;
				}

				if (KeyState.isDown(2)) {
					this.pendingDir = 3;
					this.pendingAction = 0;
					break;
				}

				if (KeyState.isDown(4)) {
					this.pendingDir = 0;
					this.pendingAction = 0;
					break;
				}

				if (KeyState.isDown(8)) {
					this.pendingDir = 1;
					this.pendingAction = 0;
					break;
				}

				if (KeyState.isDown(1024)) {
					this.nextTargetPending = true;
					KeyState.consume();
				}
		}

		// cycle to the next unlocked weapon
		if (KeyState.isDown(2048) && super.props[3] != 19) {
			// Weapon cycling is skipped in state 19.
			KeyState.consume();
			byte weapon = weaponIndex;

			// Wraps 2 to 0 and skips locked weapons. The loop ends at the latest when it comes
			// back round to the current weapon.
			do {
				if (++weapon > 2) {
					weapon = 0;
				}
			} while (!this.weaponUnlocked[weapon]);

			if (weapon != weaponIndex) {
				this.setWeapon(weapon);
				// Code 0 sends state 13 back to idle; updateWaiting has no case for it, so state 0
				// is unchanged.
				this.pendingAction = 0;
				Drawing.showWeapon(weapon);
			}
		}

	}

	/**
	 * readState reads the same fields in the same order, so both must change together. The items
	 * are written as 36 slots, each a -1 byte, or a 1 byte followed by id and count.
	 */
	public final void writeState(DataOutputStream stream) throws Exception {
		super.writeState(stream);
		stream.writeByte(weaponIndex);
		stream.writeInt(this.primaryStock);
		stream.writeInt(this.secondaryStock);
		stream.writeInt(primaryReserve);
		stream.writeInt(secondaryReserve);
		int i;
		for (i = 0; i < this.weaponUnlocked.length; ++i) {
			stream.writeBoolean(this.weaponUnlocked[i]);
		}

		GeomUtil.writeShortArrays(weaponStats, stream);
		for (i = 0; i < items.length; ++i) {
			Item item;
			if ((item = items[i]) == null) {
				stream.writeByte(-1);
			} else {
				stream.writeByte(1);
				stream.writeInt(item.id);
				stream.writeInt(item.count);
			}
		}

		// The gripped block, the block climbed and the holder follow as ids (-1 for none), so that
		// after loading they are the loaded level's actors.
		stream.writeShort(this.grabbedBlock == null ? -1 : this.grabbedBlock.props[1]);
		stream.writeByte(this.grabDir);
		stream.writeShort(this.climbedBlock == null ? -1 : this.climbedBlock.props[1]);
		stream.writeByte(this.climbMode);
		stream.writeShort(this.holder == null ? -1 : this.holder.props[1]);
	}

	public final void readState(DataInputStream stream) throws Exception {
		super.readState(stream);
		weaponIndex = stream.readByte();
		this.primaryStock = stream.readInt();
		this.secondaryStock = stream.readInt();
		primaryReserve = stream.readInt();
		secondaryReserve = stream.readInt();
		int i;
		for (i = 0; i < this.weaponUnlocked.length; ++i) {
			this.weaponUnlocked[i] = stream.readBoolean();
		}

		weaponStats = GeomUtil.readShortArrays(stream);
		for (i = 0; i < items.length; ++i) {
			if (stream.readByte() == 1) {
				int id = stream.readInt();
				int count = stream.readInt();
				// The item type is not saved, so loaded items are created with type 1.
				items[i] = Item.create(1, id, count);
			} else {
				items[i] = null;
			}
		}

		// Saved ids are turned back into actors through GameWorld.getActor.
		this.grabbedBlock = (Actor) GameWorld.getActor(stream.readShort());
		this.grabDir = stream.readByte();
		this.climbedBlock = (Actor) GameWorld.getActor(stream.readShort());
		this.climbMode = stream.readByte();
		this.holder = GameWorld.getActor(stream.readShort());
	}

	private void clearSlots() {
		for (int i = 0; i < this.slotIds.length; ++i) {
			this.slotIds[i] = -1;
		}

	}

	/**
	 * True only in states 0, 1, 3, 4 and 12.
	 */
	public final boolean isReady() {
		switch (super.props[3]) {
			case 0:
			case 1:
			case 3:
			case 4:
			case 12:
				return true;
			default:
				return false;
		}
	}

	/**
	 * Weapon 0 and any other index report 0; getReserve works the same way.
	 */
	public final int getStock(int weapon) {
		switch (weapon) {
			case 1:
				return this.primaryStock;
			case 2:
				return this.secondaryStock;
			default:
				return 0;
		}
	}

	public final int getReserve(int weapon) {
		switch (weapon) {
			case 1:
				return primaryReserve;
			case 2:
				return secondaryReserve;
			default:
				return 0;
		}
	}

	/**
	 * Returns 0 while rounds remain, 1 when the weapon is empty but has reserve (the caller
	 * reloads), and -1 when both are empty. For example, a primaryStock of 1 with reserve 30 drops
	 * to 0 and gives 1.
	 */
	private int consumeStock(int weapon, int amount) {
		if (weapon == 1) {
			this.primaryStock -= amount;
			if (this.primaryStock <= 0) {
				if (primaryReserve > 0) {
					return 1;
				}

				return -1;
			}
		} else if (weapon == 2) {
			this.secondaryStock -= amount;
			if (this.secondaryStock <= 0) {
				if (secondaryReserve > 0) {
					return 1;
				}

				return -1;
			}
		}

		return 0;
	}

	/**
	 * Clamped to column 2; weapon 1 at 7 plus 5 ends at 10. Other weapon numbers are ignored.
	 */
	public final void addStock(int weapon, int amount) {
		switch (weapon) {
			case 1:
				this.primaryStock += amount;
				if (this.primaryStock > weaponStats[weapon][2]) {
					this.primaryStock = weaponStats[weapon][2];
				}
				break;
			case 2:
				this.secondaryStock += amount;
				if (this.secondaryStock > weaponStats[weapon][2]) {
					this.secondaryStock = weaponStats[weapon][2];
				}
		}

	}

	/**
	 * Both sums start from zero. Each goods row of kind -2 or -1 adds randomInRange(col1, col2)
	 * times the item count, so the same inventory can give different totals on different calls.
	 */
	private static void recalcReserves() {
		primaryReserve = 0;
		secondaryReserve = 0;
		Item item;
		for (int i = 0; i < items.length; ++i) {
			if ((item = items[i]) != null) {
				short[] goods = GoodsTable.goodsCountTable[item.id];
				for (int k = 0; k < goods.length; k += GoodsTable.countColumns) {
					if (goods[k] == -2) {
						primaryReserve += GeomUtil.randomInRange(goods[k + 1], goods[k + 2]) * item.count;
					} else if (goods[k] == -1) {
						secondaryReserve += GeomUtil.randomInRange(goods[k + 1], goods[k + 2]) * item.count;
					}
				}
			}
		}

	}

	/**
	 * Takes at most ten active actors that lack status 16, carry flag 8, are not flagged 128, and
	 * have counters[1] of 4 or 5 or are a Cannon. Those inside the facing arc get 10000 added,
	 * which normally ranks them above the rest.
	 */
	private void rebuildCandidates() {
		Actor2 actor = null;
		this.candidateCount = 0;

		for (int i = 0; i < GameWorld.activeCount && this.candidateCount < this.candidateIds.length; ++i) {
			if (!(actor = GameWorld.getActor(GameWorld.activeIds[i])).hasStatus(16) && (actor.counters[1] == 4 || actor.counters[1] == 5 || actor instanceof Cannon) && actor.hasFlag(8) && !actor.hasFlag(128)) {
				this.candidateIds[this.candidateCount] = actor.props[1];
				this.candidateScores[this.candidateCount] = this.scoreTarget(actor);
				if (this.isInArc(actor)) {
					this.candidateScores[this.candidateCount] += 10000;
				}

				++this.candidateCount;
			}
		}

		if (this.candidateCount < 2) {
			return;
		} else {
			short limit = (short) (this.candidateCount - 1);

			// bubble sort, highest score first
			for (int pass = 0; pass < this.candidateCount - 1; ++pass) {
				// Descending bubble sort with a strict comparison, so equal scores keep their
				// collection order. For example, {5, 10200, 900} becomes {10200, 5, 900} and then
				// {10200, 900, 5} in the first pass.
				for (int k = 0; k < limit; ++k) {
					short score = this.candidateScores[k];
					short nextScore = this.candidateScores[k + 1];
					if (score < nextScore) {
						this.candidateScores[k] = nextScore;
						this.candidateScores[k + 1] = score;
						short id = this.candidateIds[k];
						this.candidateIds[k] = this.candidateIds[k + 1];
						this.candidateIds[k + 1] = id;
					}
				}

				--limit;
			}

			// Keeps a carried-over index inside the new list.
			if (this.candidateIndex >= this.candidateCount) {
				this.candidateIndex = 0;
			}

		}
	}

	/**
	 * Steps forward and wraps to 0 past the end; an empty list is left as it is.
	 */
	private void nextCandidate() {
		if (this.candidateCount <= 0) {
			return;
		} else {
			this.candidateIndex = (byte) (this.candidateIndex + 1);
			if (this.candidateIndex >= this.candidateCount) {
				this.candidateIndex = 0;
			}

		}
	}

	/**
	 * Resolves the id at candidateIndex through GameWorld, or gives null when there are no
	 * candidates.
	 */
	private Actor2 currentCandidate() {
		return this.candidateCount <= 0 ? null : GameWorld.getActor(this.candidateIds[this.candidateIndex]);
	}

	/**
	 * The arc has width props[23] and is centred on the facing's angle. If its upper end reaches
	 * 360, both ends move down so the lower end goes negative, and the test becomes "not in the
	 * gap". For example, facing 1 (0°) with width 90 gives -45..45, so only angles strictly
	 * between 45 and 315 are outside.
	 */
	private boolean isInArc(Actor2 actor) {
		short facing = super.props[15];
		int from = directionAngles[facing] - (super.props[23] >> 1);
		int to = directionAngles[facing] + (super.props[23] >> 1);
		int angle = GeomUtil.atan2Deg(actor.props[8] - super.props[8], -actor.props[9] + super.props[9]);
		if (to >= 360) {
			to -= 360;
			from -= 360;
		}

		if (from < 0) {
			if (angle > to && angle < from + 360) {
				return false;
			} else {
				return true;
			}
		} else if (angle > from && angle < to) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Example: a target 300 away by approxMagnitude with counters[20] = 2 scores 1000 - 300 + 2000
	 * = 2700, and inside the arc 12700.
	 */
	private short scoreTarget(Actor2 actor) {
		// Closer is better and counters[20] adds 1000 per point; the result is narrowed to short
		// and can wrap for large sums.
		return (short) (1000
				- GeomUtil.approxMagnitude(Math.abs(actor.props[8] - super.props[8]), Math.abs(actor.props[9] - super.props[9])) + actor.counters[20] * 1000);
	}

	/**
	 * The icon set index props[6] follows the weapon, and fireWeapon uses it to look up frame
	 * data.
	 */
	public final void setWeapon(byte weapon) {
		weaponIndex = weapon;
		switch (weapon) {
			case 0:
				super.props[6] = 0;
				break;
			case 1:
				super.props[6] = 1;
				break;
			case 2:
				super.props[6] = 2;
		}

	}

	/**
	 * Box given as {x1, y1, x2, y2}. Box {10, 20, 30, 60} at position (20, 60) gives offsets (0,
	 * 0) and range 40.
	 */
	private void computeAim() {
		short[] body = getCollisionBox();
		this.aimOffsetX = body[0] + (body[2] - body[0]) / 2 - super.props[8];
		this.aimOffsetY = body[3] - super.props[9];
		this.aimRange = body[3] - body[1];
	}

	/**
	 * The icon depends on counters[4] against thirds of counters[5]. With a maximum of 90, a value
	 * above 60 gives icon 4, above 30 icon 5, and anything else icon 3. It is drawn 10 pixels
	 * above the actor, raised further by offsetY, in camera space.
	 */
	public static final void drawIndicator(Graphics graphics, Actor2 actor, int offsetY) {
		int maxValue = actor.counters[5];
		int value = actor.counters[4];
		int x = actor.props[8] - Camera.getCameraX();
		int y = actor.props[9] - Camera.getCameraY() - offsetY - 10;
		IconSet icons = GameWorld.iconSets[GameWorld.hudIconSet];
		int icon;
		if (value > maxValue / 3 * 2) {
			icon = 4;
		} else if (value > maxValue / 3) {
			icon = 5;
		} else {
			icon = 3;
		}

		icons.draw(graphics, icon, indicatorAnim, x, y, false);
		indicatorAnim[1] += 1;
		if (indicatorAnim[1] > 3) {
			indicatorAnim[1] = 0;
			indicatorAnim[0] += 1;
			if (indicatorAnim[0] >= 3) {
				indicatorAnim[0] = 0;
			}
		}

	}

	/**
	 * Items 14 and 15 also unlock weapons 1 and 2 on GameWorld.player. Slots are walked in order:
	 * an empty slot gets a new item and a matching one is topped up, each taking what add accepts.
	 * Returns 0 once everything is placed and -1 when some is left over; the part already placed
	 * stays.
	 */
	public static final int addItem(int type, int id, int amount) {
		if (id == 14) {
			GameWorld.player.weaponUnlocked[1] = true;
		} else if (id == 15) {
			GameWorld.player.weaponUnlocked[2] = true;
		}

		int remaining = amount;
		Item item;
		for (int i = 0; i < items.length; ++i) {
			if (items[i] == null) {
				item = Item.create(type, id, 0);
				remaining -= item.add(remaining);
				items[i] = item;
			} else if (items[i].type == type && items[i].id == id) {
				remaining -= items[i].add(remaining);
			}

			if (remaining <= 0) {
				recalcReserves();
				return 0;
			}
		}

		recalcReserves();
		return -1;
	}

	/**
	 * Takes from matching stacks in slot order and frees a slot once its count reaches 0. Returns
	 * 0 if anything at all was removed, and -1 only when nothing matched; reserves are
	 * recalculated only when something changed.
	 */
	public static final int removeItem(int type, int id, int amount) {
		int remaining = amount;
		Item item;
		for (int i = 0; i < items.length; ++i) {
			if (items[i] != null && (item = items[i]).type == type && item.id == id) {
				remaining -= item.remove(remaining);
				if (item.count <= 0) {
					items[i] = null;
				}

				if (remaining == 0) {
					recalcReserves();
					return 0;
				}
			}
		}

		if (remaining < amount) {
			recalcReserves();
			return 0;
		} else {
			return -1;
		}
	}

	/**
	 * Matches by identity, not by type and id.
	 */
	public static final int discardItem(Item item) {
		for (int i = 0; i < items.length; ++i) {
			if (items[i] == item) {
				items[i] = null;
				recalcReserves();
				return 0;
			}
		}

		return -1;
	}

	/**
	 * An item used up is removed from the inventory, but it is still recorded in lastItem.
	 */
	public final int applyItem(Item item) {
		if (item == null) {
			return -1;
		} else {
			item.applyTo(this);
			if (item.count <= 0) {
				discardItem(item);
			}

			lastItem = item;
			return 0;
		}
	}

	/**
	 * Refused when a holder is already attached or when not idle (0) or running (1).
	 */
	public final boolean attachHolder(Actor2 other) {
		if (this.holder != null) {
			return false;
		} else if (super.props[3] != 0 && super.props[3] != 1) {
			return false;
		} else {
			// The break-free animation covers only the cardinal facings, so a diagonal facing
			// turns up or down, as a hit does.
			faceCardinal();
			this.setState((short) 18);
			this.holder = other;
			this.breakFreePresses = 0;
			return true;
		}
	}
}
