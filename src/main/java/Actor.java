/**
 * 可推动、可攀爬的箱子。站在旁边面对它（面向箱子中心）：按 0 抓住（推拉），
 * 比士兵矮的箱子按方向键爬上去，站在箱顶边缘向外按方向键爬下来。
 * status: 0 空闲，2 有人站在上面，4 被抓住。
 */
public class Actor extends Actor2 {
	public short[] bounds = new short[4];	// 身体框（相对位置）
	public short height;

	public boolean handleAction() {
		short[] box = getCollisionBox();
		GeomUtil.translateRect(box, bounds, -props[8], -props[9]);
		height = props[4];
		SoldierUnit p = GameWorld.player;
		if (props[3] == 0 && p != null && p.props[3] == 0) {
			int x = p.props[8];
			int y = p.props[9];
			if (hasStatus(2)) {
				// 站在箱顶：朝外按方向键，走一小步就离开箱顶时爬下
				for (short d = 0; d < 4; d++) {
					if (KeyState.isDown(directionKey(d)) && !GeomUtil.pointInRect(x + dx(d) * 6, y + dy(d) * 6, box[0], box[1], box[2], box[3])) {
						p.setDirection(d);
						p.beginThrow(this);
						break;
					}
				}
			} else if (!hasStatus(4) && GeomUtil.pointInRect(x, y, box[0] - 6, box[1] - 6, box[2] + 6, box[3] + 6)
					&& towardCentre(box, x, y) == p.props[15]) {
				if (KeyState.isDown(16)) {
					if (p.attachOwner(this)) {
						setStatus((short) 4);
					}
				} else if (height < p.props[4] && KeyState.isDown(directionKey(p.props[15]))) {
					if (p.beginCarry(this)) {
						setStatus((short) 2);
					}
				}
			}
		}
		return super.handleAction();
	}

	/* 从 (x, y) 看箱子中心所在的正方向。 */
	private static short towardCentre(short[] box, int x, int y) {
		int cx = (box[0] + box[2]) / 2 - x;
		int cy = (box[1] + box[3]) / 2 - y;
		if (Math.abs(cx) >= Math.abs(cy)) {
			return (short) (cx < 0 ? 0 : 1);
		}
		return (short) (cy < 0 ? 2 : 3);
	}

	private static int dx(int d) {
		return d == 0 ? -1 : d == 1 ? 1 : 0;
	}

	private static int dy(int d) {
		return d == 2 ? -1 : d == 3 ? 1 : 0;
	}

	/*
	 * 被推着沿 dir 移动一步（最多 getStep），整个身体框都要落在可通行处；返回实际移动距离。
	 */
	public final int pushDistance(SoldierUnit pusher, short dir) {
		int moved = 0;
		while (moved < getStep()) {
			short[] box = getCollisionBox();
			GeomUtil.offsetRect(box, dx(dir), dy(dir));
			if ((GameWorld.map.getFlags(box[0], box[1]) & 2) == 0 || (GameWorld.map.getFlags(box[2], box[1]) & 2) == 0
					|| (GameWorld.map.getFlags(box[0], box[3]) & 2) == 0 || (GameWorld.map.getFlags(box[2], box[3]) & 2) == 0) {
				break;
			}
			props[8] += dx(dir);
			props[9] += dy(dir);
			moved++;
		}
		return moved;
	}

	public final int getStep() {
		return getMoveStep();
	}
}
