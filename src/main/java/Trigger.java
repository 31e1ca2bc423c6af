/*
 * Each Trigger is an area that fires when the player enters it while no trigger is active: it sets
 * an event flag, writes its flagged edges into the shared static limits, and moves to state 1.
 * While running, it resets when the player leaves or when a condition chosen by counters 22 holds;
 * a reset sets another flag and restores defaultLimits. activeTrigger is shared, so one trigger
 * runs at a time, and getLimits returns the single array that applyTrigger rewrites in place.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class Trigger extends Actor2 {
	/**
	 * Flag 0 picks the left edge, 1 the right, 2 the top and 3 the bottom, as applyTrigger reads
	 * them.
	 */
	public byte[] flags = new byte[4];

	private short[] seenIds;
	private int tickCount;

	private static short[] limits = new short[4];
	private static short[] defaultLimits = new short[4];
	private static Trigger activeTrigger;

	/**
	 * counters 21 to 26 hold the reset state mode, reset condition, condition argument, watched actor
	 * id, and event flags set on fire and reset; -1 means none.
	 */
	public final void initCounters() {
		counters = new int[dataLength()];
		counters[21] = props[15];
		counters[22] = props[16];
		counters[23] = props[17];
		counters[24] = props[18];
		counters[25] = props[19];
		counters[26] = props[20];

		flags[0] = (byte) props[23];
		flags[1] = (byte) props[24];
		flags[2] = (byte) props[21];
		flags[3] = (byte) props[22];

		// Allocated once with 24 slots and emptied to -1 on every init.
		if (seenIds == null) {
			seenIds = new short[24];
		}

		for (int i = 0; i < seenIds.length; i++) {
			seenIds[i] = -1;
		}

		tickCount = 0;
	}

	public final int dataLength() {
		return 27;
	}

	public final void fire() {
		// Restarts the timer used by reset condition 4.
		tickCount = 0;
		if (counters[25] >= 0) {
			GameWorld.eventFlags[counters[25]] = 1;
		}

		applyTrigger(this);
		setState((short) 1);
	}

	public final void reset() {
		if (counters[26] >= 0) {
			GameWorld.eventFlags[counters[26]] = 1;
		}

		applyTrigger(null);
		// Mode 0 returns the trigger to state 0 so it can fire again; modes other than 0 and 1
		// leave it in state 1.
		if (counters[21] == 0) {
			setState((short) 0);
		} else if (counters[21] == 1) {
			setState((short) 8);
		}
	}

	public final short[] getArea() {
		return getRect();
	}

	public static final short[] getLimits() {
		return limits;
	}

	/**
	 * Same edge choice as the camera zones: with a null trigger defaultLimits apply on every edge,
	 * otherwise flagged edges come from the trigger's rectangle.
	 */
	public static final void applyTrigger(Trigger trigger) {
		if (trigger != activeTrigger) {
			activeTrigger = trigger;
		}

		short[] rect = null;
		byte[] edgeFlags = null;

		if (activeTrigger == null) {
			rect = defaultLimits;
			edgeFlags = new byte[] { 1, 1, 1, 1 };
		} else {
			rect = trigger.getArea();
			edgeFlags = trigger.flags;
		}

		short left = edgeFlags[0] == 1 ? rect[0] : defaultLimits[0];
		short top = edgeFlags[2] == 1 ? rect[1] : defaultLimits[1];
		short right = edgeFlags[1] == 1 ? rect[2] : defaultLimits[2];
		short bottom = edgeFlags[3] == 1 ? rect[3] : defaultLimits[3];

		limits[0] = left;
		limits[1] = top;
		limits[2] = right;
		limits[3] = bottom;
	}

	public static final void setDefaultLimits(int x, int y, int w, int h) {
		defaultLimits[0] = (short) x;
		defaultLimits[1] = (short) y;
		defaultLimits[2] = (short) (x + w);
		defaultLimits[3] = (short) (y + h);
	}

	/**
	 * Stores the actor's props 1 id in the first free slot; returns false if the id is already
	 * present or all 24 slots are taken.
	 */
	public final boolean recordId(Actor2 actor) {
		int emptySlot = -1;

		for (int i = 0; i < seenIds.length; i++) {
			if (seenIds[i] == -1 && emptySlot == -1) {
				emptySlot = i;
			}

			if (seenIds[i] == -1) {
				continue;
			}

			if (seenIds[i] == actor.props[1]) {
				// A match anywhere in the array cancels any free slot found earlier.
				emptySlot = -1;
				break;
			}
		}

		if (emptySlot == -1) {
			return false;
		}

		seenIds[emptySlot] = actor.props[1];
		return true;
	}

	public final void writeState(DataOutputStream out) throws Exception {
		super.writeState(out);
		// Written after the base data; readState must read in the same order.
		GeomUtil.writeShorts(seenIds, out);
		out.writeInt(tickCount);
	}

	public final void readState(DataInputStream in) throws Exception {
		super.readState(in);
		seenIds = GeomUtil.readShorts(in);
		tickCount = in.readInt();
	}

	public final void onTick() {
	}

	public final boolean isActive() {
		return super.isActive();
	}

	public final void updateWaiting() {
		if (activeTrigger == null) {
			if (contains(GameWorld.player)) {
				fire();
			}

			return;
		}
	}

	public final void updateRunning() {
		tickCount++;
		boolean shouldReset = false;

		// Leaving the area causes a reset whatever the condition.
		if (!contains(GameWorld.player)) {
			shouldReset = true;
		}

		switch (counters[22]) {
			case 1:
				// With no watched id, condition 1 resets on the first running tick.
				if (counters[24] > -1) {
					Actor2 watched = GameWorld.getActor(counters[24]);

					if (watched == null) {
						shouldReset = true;
					} else if (watched.hasFlag(256)) {
						shouldReset = true;
					}
				} else {
					shouldReset = true;
				}
				break;
			// Resets also when every recorded actor has flag 256 or can no longer be found.
			case 2:
				boolean allGone = true;

				// With no recorded ids, allGone stays true and the trigger resets.
				for (int i = 0; i < seenIds.length; i++) {
					if (seenIds[i] == -1) {
						continue;
					}

					Actor2 other = GameWorld.getActor(seenIds[i]);

					if (other != null && !other.hasFlag(256)) {
						allGone = false;
						break;
					}
				}

				if (allGone) {
					shouldReset = true;
				}
				break;
			case 3:
				if (counters[23] > -1 && GameWorld.eventFlags[counters[23]] > 0) {
					shouldReset = true;
					// The flag is cleared so that one setting causes one reset.
					GameWorld.eventFlags[counters[23]] = 0;
				}
				break;
			case 4:
				// Fourteen ticks count as one unit of the limit in counters 23.
				int elapsed = tickCount / 14;

				// With counters 23 set to 3, the trigger resets once tickCount reaches 42.
				if (elapsed >= counters[23]) {
					shouldReset = true;
				}
				break;
		}

		if (shouldReset) {
			reset();
		}
	}
}
