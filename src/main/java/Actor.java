/**
 * 可推动、可攀爬的箱子。站在旁边面对它（面向箱子中心）：按 0 抓住（推拉），
 * 比士兵矮的箱子按方向键爬上去，站在箱顶边缘向外按方向键爬下来。
 * status: 0 空闲，2 有人站在上面，4 被抓住；出生时的状态位（props[5]，如桶子的 1）一直保留。
 */
public class Actor extends Actor2 {
	public short[] bounds = new short[4];	// 身体框（相对位置）
	public short height;

	private static final int[] directionKeys = { 4, 8, 1, 2 };	// 各正方向的方向键位

	public boolean handleAction() {
		short[] box = getCollisionBox();
		// The body box of the current frame is stored relative to the actor's own position.
		GeomUtil.translateRect(box, bounds, -props[8], -props[9]);
		height = props[4];
		SoldierUnit p = GameWorld.player;
		// The box reacts only while it is idle (state 0) and the player exists and is idle too.
		if (props[3] == 0 && p != null && p.props[3] == 0) {
			int x = p.props[8];
			int y = p.props[9];
			if (hasStatus(2)) {
				// 站在箱顶：朝外按方向键，走一小步就离开箱顶时爬下
				for (short d = 0; d < 4; d++) {
					// The probe point is 6 pixels ahead. For example, with the box spanning x
					// 40..60 and right held, a player at 50 probes 56 and stays, while one at 56
					// probes 62 and climbs off.
					if (KeyState.isDown(directionKeys[d]) && !GeomUtil.pointInRect(x + stepX[d] * 6, y + stepY[d] * 6, box[0], box[1], box[2], box[3])) {
						p.setDirection(d);
						p.climbOff(this);
						break;
					}
				}
			} else if (!hasStatus(4) && GeomUtil.pointInRect(x, y, box[0] - 6, box[1] - 6, box[2] + 6, box[3] + 6)
					&& facingOf((box[0] + box[2]) / 2 - x, (box[1] + box[3]) / 2 - y) == p.props[15]) {
				// This branch needs the player within 6 pixels of the box and facing its centre.
				if (KeyState.isDown(16)) {
					if (p.grabBlock(this)) {
						setStatus((short) 4);
					}
				} else if (height < p.props[4] && KeyState.isDown(directionKeys[p.props[15]])) {
					if (p.climbOn(this)) {
						setStatus((short) 2);
					}
				}
			}
		}
		return super.handleAction();
	}

	public final void setStatus(short value) {
		// The spawn bits stay set. For example, with props[5] = 1, setStatus(2) stores 3.
		super.setStatus((short) (value | props[5]));
	}

	/*
	 * 被推着沿 dir 移动一步（最多 getStep），整个身体框都要落在可通行处，不碰别的箱子，也不压到推它的士兵；
	 * 返回实际移动距离。
	 */
	public final int push(SoldierUnit pusher, short dir) {
		int moved = 0;
		// The step limit comes from the current frame's MOVE value.
		while (moved < getStep()) {
			short[] box = getCollisionBox();
			GeomUtil.offsetRect(box, stepX[dir], stepY[dir]);
			// All four corners must be passable (flag 2), the pusher's position must stay outside
			// the moved box, and no other active box may overlap it.
			if ((GameWorld.map.getFlags(box[0], box[1]) & 2) == 0 || (GameWorld.map.getFlags(box[2], box[1]) & 2) == 0
					|| (GameWorld.map.getFlags(box[0], box[3]) & 2) == 0 || (GameWorld.map.getFlags(box[2], box[3]) & 2) == 0
					|| GeomUtil.pointInRect(pusher.props[8], pusher.props[9], box[0], box[1], box[2], box[3]) || meetsBlock(box)) {
				break;
			}
			props[8] += stepX[dir];
			props[9] += stepY[dir];
			moved++;
		}
		return moved;
	}

	private boolean meetsBlock(short[] box) {
		for (int i = 0; i < GameWorld.actors.length; i++) {
			Actor2 a = GameWorld.actors[i];
			// Only other active Actor boxes (flag 8) block a push.
			if (a instanceof Actor && a != this && a.hasFlag(8) && GeomUtil.rectsIntersect(box, a.getCollisionBox())) {
				return true;
			}
		}
		return false;
	}

	public final int getStep() {
		return getMoveStep();
	}
}
