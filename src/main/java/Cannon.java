public final class Cannon extends Actor {
	public static final short[][] frameTable = {
		{0, 0, 0, 0},
		{0, 0, 0, 0},
		{},
		{},
		{},
		{},
		{2, 2, 2, 2},
		{},
		{3, 3, 3, 3},
		{},
		{},
		{}
	};
	
	/*
	 * 更新动画。
	 */
	public final void updateAnimation() {
		// Empty rows mean that state keeps its current animation; non-empty rows are indexed by
		// direction props[15].
		if (frameTable[props[3]].length > 0)
			super.setAnimation(frameTable[props[3]][props[15]]);
	}
	
	public final void initCounters() {
		counters = new int[21];
		// Sets counters 18 and 19 to -1 and copies parameters into counters 1, 8 and 20 when the cannon
		// is set up.
		counters[18] = -1;
		counters[19] = -1;
		counters[1] = props[16];
		counters[8] = props[21];
		counters[20] = props[19];
	}
	
	public final void updateDying() {
		stateTime++;
		if (stateTime == 1)
			SoundPlayer.playSound(0, 1);
		
		if (attackBoxCount() > 0) {
			hitTargetsInRange();
		} 
		if (isAnimationDone()) {
			setState((short) 8);
		}
	}
	
	/*
	 * 对范围内的目标造成伤害。
	 */
	public final boolean hitTargetsInRange() {
		Actor2 target = null;
		
		// 得到搜索范围坐标
		short[] rect = getRangeRect();
		
		// First pass scans every actor slot for flagged actors of types 6 and 7; second pass scans
		// only active ids for types 4 and 5, cannons and spikes, excluding itself.
		for (int j = 0; j < GameWorld.actors.length; j++) {
			target = GameWorld.getActor(j);
			if (target != null
					&& (target.hasFlag(8)
							&& target.hasFlag(16)
							&& !target.hasStatus(16))
					&& (target.counters[1] == 6
							|| target.counters[1] == 7)) {
				if (GeomUtil.rectsIntersect(rect, target.getCollisionBox())) {
					target.hitByActor(this);
				}
			}
		}
		
		for (int j = 0; j < GameWorld.activeCount; j++) {
			target = GameWorld.getActor(GameWorld.activeIds[j]);
			if (target != null
					&& (target.hasFlag(8)
							&& !target.hasStatus(16)
							&& (target.counters[1] == 4
									|| target.counters[1] == 5
									|| target instanceof Cannon
									|| target instanceof Spike))
					&& !target.hasFlag(128)
					&& !target.hasFlag(256)
					&& target != this) {
				if (GeomUtil.rectsIntersect(rect, target.getCollisionBox())) {
					target.hitByActor(this);
				}
			}
		}
		return true;
	}
	
	public final void updateDone() { 
	}
	
	public final int hitByBeam(Beam beam) {
		// 状态6和8时不可被攻击
		if (props[3] == 6 || props[3] == 8)
			return 0;

		setFlag(128);
		// Setting flag 128 marks the cannon as hit, so Beam.traceShot skips it and the second pass
		// in hitTargetsInRange excludes it.
		setState((short) 6);
		return 1;
	}

	public final int hitByActor(Actor2 actor) {
		if (props[3] == 6 || props[3] == 8)
			return 0;

		setFlag(128);
		setState((short) 6);
		return 1;
	}
}
