/**
 * Static state scrolls one view over the map: moveCamera aims it at the target actor's props 8 and
 * 9, offsets that aim by the facing in prop 15, clamps the result inside limits, and moves there
 * either at once or by moveSpeed per axis. With no target, a pan begun by beginFollow steps toward
 * an anchor and then frees the focus actor. Each instance is a zone whose flagged edges replace
 * the default limits while the target is inside it, and event flags are set on entry and exit.
 * setView must run first, and applyZone must set limits before moveCamera reads them.
 */
public final class Camera extends Actor2 {
	/**
	 * Pixels per axis that a non-instant moveCamera call moves the view toward its goal.
	 */
	public static int moveSpeed = 10;
	/**
	 * Tenths of the view size kept between the target and the view edge on the side chosen by its
	 * facing; with viewWidth 240 and ratio 5, facing 0 puts the target 120 in from the left, which
	 * centres it.
	 */
	public static int offsetRatio = 5;

	/**
	 * Pan state is set by beginFollow and cleared when the pan ends; -1 and 0 mean no pan, and
	 * lastCameraX and lastCameraY hold the position from before the latest step.
	 */
	private static short panSpeed = 0;
	private static short anchorX = -1;
	private static short anchorY = -1;
	private static short lastCameraX = -1;
	private static short lastCameraY = -1;
	private static Actor2 focus;
	private static boolean following;

	/**
	 * Per-edge choice for this zone; a 1 means applyZone uses that edge of the zone rectangle.
	 */
	public byte[] flags;

	private static short[] bounds;

	/**
	 * Must run before setPosition or setDefaultLimits, since it allocates bounds and defaultLimits;
	 * bounds is stored as {left, top, right, bottom}.
	 */
	public static final void setView(short screenX, short screenY, short viewW, short viewH) {
		cameraX = screenX;
		cameraY = screenY;
		viewWidth = viewW;
		viewHeight = viewH;

		bounds = new short[4];
		bounds[0] = cameraX;
		bounds[1] = cameraY;
		bounds[2] = (short) (cameraX + viewWidth);
		bounds[3] = (short) (cameraY + viewHeight);

		// defaultLimits stays all zero until setDefaultLimits fills it.
		defaultLimits = new short[4];

		activeZone = null;
	}

	public static final void setDefaultLimits(int x, int y, int w, int h) {
		defaultLimits[0] = (short) x;
		defaultLimits[1] = (short) y;
		defaultLimits[2] = (short) (x + w);
		defaultLimits[3] = (short) (y + h);
	}

	private static short[] defaultLimits;
	private static Camera activeZone;

	/**
	 * With a null zone the stored defaultLimits apply on every edge; otherwise each edge whose flag
	 * is 1 comes from the zone and the rest from defaultLimits.
	 */
	public static final void applyZone(Camera cam, boolean immediate) {
		activeZone = cam;
		short[] newLimits = null;
		byte[] flags = null;

		if (activeZone == null) {
			newLimits = defaultLimits;
			flags = new byte[] { 1, 1, 1, 1 };
		} else {
			newLimits = activeZone.getRect();
			flags = activeZone.flags;
		}

		// Flags 0 and 1 pick left and right, and flags 2 and 3 pick top and bottom; flags
		// {1,0,0,0} take only the zone's left edge and keep the default top, right and bottom.
		short minX = flags[0] == 1 ? newLimits[0] : defaultLimits[0];
		short minY = flags[2] == 1 ? newLimits[1] : defaultLimits[1];
		short maxX = flags[1] == 1 ? newLimits[2] : defaultLimits[2];
		short maxY = flags[3] == 1 ? newLimits[3] : defaultLimits[3];

		setLimits(new short[] { minX, minY, maxX, maxY }, immediate);
	}

	public static final void beginFollow(Actor2 target, short targetX, short targetY, short speed) {
		short mapW = GameWorld.map.width;
		short mapH = GameWorld.map.height;

		// The goal is clamped so that a fixed 240 by 320 view centred on it fits the map, or it is
		// centred on a smaller map; map width 400 with targetX 350 gives targetX 280 and anchorX
		// 160.
		if (mapW < 240) {
			targetX = (short) (mapW / 2);
		} else if (targetX - 120 < 0) {
			targetX = 120;
		} else if (targetX + 120 > mapW) {
			targetX = (short) (mapW - 120);
		}

		if (mapH < 320) {
			targetY = (short) (mapH / 2);
		} else if (targetY - 160 < 0) {
			targetY = 160;
		} else if (targetY + 160 > mapH) {
			targetY = (short) (mapH - 160);
		}

		following = true;
		focus = target;
		anchorX = (short) (targetX - 120);
		anchorY = (short) (targetY - 160);

		// These are reset so the first step is not read as a stalled pan.
		lastCameraX = -1;
		lastCameraY = -1;
		panSpeed = speed;
	}

	private static short viewWidth;
	private static short viewHeight;

	/**
	 * Moves the camera one step of length panSpeed toward the anchor, and on arrival clears busy
	 * on the focus actor and ends following.
	 */
	private static void stepToward() {
		if (!following) {
			return;
		}

		int nextX = cameraX;
		int nextY = cameraY;
		boolean done;

		// If the view still sits where it was before the last step, for instance because
		// moveCamera's clamping put it back, the pan ends instead of repeating.
		if (nextX == lastCameraX && nextY == lastCameraY) {
			done = true;
		} else if (GeomUtil.approxMagnitude(anchorX - nextX, anchorY - nextY) < panSpeed) {
			nextX = anchorX;
			nextY = anchorY;
			done = true;
		} else {
			done = false;
			lastCameraX = (short) nextX;
			lastCameraY = (short) nextY;

			// The y difference goes in negated and the sine step comes out negated, so the step is
			// back in screen coordinates.
			int angle = GeomUtil.atan2Deg(anchorX - nextX, -(anchorY - nextY));
			int stepX = GeomUtil.mulCos(panSpeed, angle);
			int stepY = -GeomUtil.mulSin(panSpeed, angle);

			nextX += stepX;
			nextY += stepY;
		}

		setPosition((short) nextX, (short) nextY);

		if (done) {
			focus.busy = false;

			anchorX = -1;
			anchorY = -1;
			panSpeed = 0;
			focus = null;

			following = false;
		}
	}

	public static final void moveCamera(boolean instant) {
		// A target takes priority: pan steps run only while no target is set, and in either case
		// the result is clamped below.
		if (target == null) {
			stepToward();
		}

		int curX = cameraX;
		int curY = cameraY;
		int newX = cameraX;
		int newY = cameraY;
		short targetX = 0;
		short targetY = 0;

		if (target != null) {
			targetX = target.props[8];
			targetY = target.props[9];
		}

		if (target != null) {
			// Facing values other than 0 to 3 leave the goal at the current position. With
			// viewWidth 240 and offsetRatio 3, facing 0 places the view 72 left of the target and
			// facing 1 places it 168 left.
			switch (target.props[15]) {
				case 0:
					newX = targetX - viewWidth / 10 * offsetRatio;
					newY = targetY - viewHeight / 2;
					break;
				case 2:
					newY = targetY - viewHeight / 10 * offsetRatio;
					newX = targetX - viewWidth / 2;
					break;
				case 3:
					newY = targetY - viewHeight / 10 * (10 - offsetRatio);
					newX = targetX - viewWidth / 2;
					break;
				case 1:
					newX = targetX - viewWidth / 10 * (10 - offsetRatio);
					newY = targetY - viewHeight / 2;
					break;
			}
		}

		short areaX = limits[0];
		short areaY = limits[1];
		int areaW = limits[2] - limits[0];
		int areaH = limits[3] - limits[1];

		// A limits area narrower than the view centres the view on that area; an area from 0 to
		// 200 with a view of 240 gives newX -20.
		if (areaW <= viewWidth) {
			newX = areaX + areaW / 2 - viewWidth / 2;
		} else if (newX < areaX) {
			newX = areaX;
		} else if (newX + viewWidth > areaX + areaW) {
			newX = areaX + areaW - viewWidth;
		}

		if (areaH <= viewHeight) {
			newY = areaY + areaH / 2 - viewHeight / 2;
		} else if (newY < areaY) {
			newY = areaY;
		} else if (newY + viewHeight > areaY + areaH) {
			newY = areaY + areaH - viewHeight;
		}

		// Step toward the clamped target by at most moveSpeed per axis.
		if (!instant) {
			// With curX 100, newX 95 and moveSpeed 10, the step to 90 overshoots, so curX becomes
			// 95.
			if (curX > newX) {
				curX -= moveSpeed;

				if (curX < newX) {
					curX = newX;
				}
			} else if (curX < newX) {
				curX += moveSpeed;

				if (curX > newX) {
					curX = newX;
				}
			}

			if (curY > newY) {
				curY -= moveSpeed;

				if (curY < newY) {
					curY = newY;
				}
			} else if (curY < newY) {
				curY += moveSpeed;

				if (curY > newY) {
					curY = newY;
				}
			}
		} else {
			curX = newX;
			curY = newY;
		}

		setPosition((short) curX, (short) curY);
	}

	/**
	 * Keeps bounds matching the position; getBounds hands out this same array, so anyone holding
	 * it sees the update.
	 */
	public static final void setPosition(short x, short y) {
		cameraX = x;
		cameraY = y;

		bounds[0] = cameraX;
		bounds[1] = cameraY;
		bounds[2] = (short) (cameraX + viewWidth);
		bounds[3] = (short) (cameraY + viewHeight);
	}

	private static short cameraX;
	private static short cameraY;

	public static final int getCameraX() {
		return cameraX;
	}

	public static final int getCameraY() {
		return cameraY;
	}

	private static Actor2 target;
	private static short[] limits;

	public static final short[] getBounds() {
		return bounds;
	}

	/**
	 * Returns true only when instant moved the view now; otherwise the next moveCamera call moves
	 * it.
	 */
	public static final boolean setTarget(Actor2 newTarget, boolean instant) {
		if (newTarget != target) {
			target = newTarget;
		}

		if (instant) {
			moveCamera(true);
			return true;
		}

		return false;
	}

	public static final Actor2 getTarget() {
		return target;
	}

	private static boolean setLimits(short[] newLimits, boolean instant) {
		// Keeps the given array itself; applyZone passes a new one on each call.
		limits = newLimits;

		if (instant) {
			moveCamera(true);
			return true;
		}

		return false;
	}

	/**
	 * Zone flags are stored as left, right, top, bottom from props 17, 18, 15, 16; counters 21 and 22
	 * hold event flag indices for entry and exit, and -1 means none.
	 */
	public final void initCounters() {
		// The array is sized by dataLength, 23, so indices 21 and 22 exist.
		counters = new int[dataLength()];
		counters[21] = props[19];
		counters[22] = props[20];

		flags = new byte[4];
		flags[0] = (byte) props[17];
		flags[1] = (byte) props[18];
		flags[2] = (byte) props[15];
		flags[3] = (byte) props[16];
	}

	public final int dataLength() {
		return 23;
	}

	public final void onTick() {
	}

	public final void updateWaiting() {
		if (target == null) {
			return;
		}

		// Only one zone is active at a time; other zones wait until the target leaves it.
		if (activeZone != null) {
			return;
		}

		if (contains(target)) {
			applyZone(this, false);
			setState((short) 1);

			if (counters[21] > -1) {
				GameWorld.eventFlags[counters[21]] = 1;
			}
		}
	}

	public final void updateRunning() {
		if (target == null) {
			return;
		}

		// Leaving the zone restores the default limits on all four edges.
		if (!contains(target)) {
			applyZone(null, false);
			setState((short) 0);

			if (counters[22] > -1) {
				GameWorld.eventFlags[counters[22]] = 1;
			}
		}
	}

	public final boolean contains(Actor2 other) {
		// props 21 and 22 inset the rectangle on each side; rect 0,0,100,100 with insets 10 and 5
		// shrinks to x 10 to 90 and y 5 to 95.
		short[] rect = getRect();

		return GeomUtil.pointInRect(
				other.props[8], other.props[9],
				rect[0] + props[21], rect[1] + props[22],
				rect[2] - props[21], rect[3] - props[22]);
	}
}
