/*
 * Keeps a pool of ten beams, each storing its fields in a byte array and a short array through
 * setVar and getVar, plus ten shared effect slots. acquire loads the first free beam. updateAll
 * advances every beam once, tracing its flight against map flags and actors. An ended beam then
 * plays an animation in a slot until that finishes and the beam is freed. sendEffects registers
 * active beams by pool index, the index draw(g, idx) takes; initPool must run before the rest.
 */
import javax.microedition.lcdui.Graphics;

/**
 * 子弹（射线）。
 */
public final class Beam {
	/**
	 * Ids of zero or more index vars as bytes; negative ids index shorts at the negated position,
	 * so VAR_SX is shorts[1] and the knockback id -5 is shorts[5].
	 */
	private static final int VAR_ACTIVE = 0;
	private static final int VAR_DRX = 1;
	private static final int VAR_DRY = 2;
	private static final int VAR_SX = -1;
	private static final int VAR_SY = -2;
	private static final int VAR_SZ = -3;
	private static final int VAR_ANGLE = -4;
	
	private static final int STATE_FLY = 1;
	private static final int STATE_END = 2;
	
	private static Beam[] pool;
	
	/**
	 * One effect slot per pool entry; slotFree[i] stays true while slots[i] is unclaimed.
	 */
	private static Slot[] slots = new Slot[10];
	private static boolean[] slotFree = new boolean[10];
	
	private byte[] vars;
	private short[] shorts;
	
	private byte phase;
	private Slot currentSlot;
	private Actor2 owner;	// 发射者，子弹不会打中自己
	// 结束方式：0 撞墙或出界，1 命中角色，2 飞行超时
	private byte mode = -1;
	
	/**
	 * An 8 by 8 box centred on the beam point, copied with an offset into the shared hitRect for
	 * each overlap test.
	 */
	private static final short[] hitBox = {
		-4, -4, 4, 4
	};	// 碰撞区域
	private static short[] hitRect = new short[4];
	
	private int stepCount;
	
	private static int dx;
	private static int dy;
	private static int startX;
	private static int startY;
	private static int curX;
	private static int curY;
	private static int steps;
	private static int stepX;
	private static int stepY;
	private static int angle;
	
	/*
	 * 初始化子弹对象池。
	 */
	public static final void initPool() {
		if (pool == null) {
			pool = new Beam[10];
		}
		for (int i = 0; i < pool.length; i++) {
			pool[i] = new Beam();
			pool[i].reset();
			// 对象池索引设置
			pool[i].vars[3] = (byte) i;
		}
		resetSlots();
	}
	
	/*
	 * 获得子弹对象。
	 */
	public static final Beam acquire(Actor2 owner,
			int sx, int sy, int sz, int heading, int speed, int knockback, int dmg) {
		Beam picked = null;
		// First-fit search; returns null when all ten beams are busy, so callers must check the
		// result.
		for (int i = 0; i < pool.length; i++) {
			if (pool[i].vars[VAR_ACTIVE] == 0) {
				picked = pool[i];
				break;
			}
		}
		if (picked == null) {
			return null;
		}
		
		picked.setVar(VAR_SX, sx);
		picked.setVar(VAR_SY, sy);
		picked.setVar(VAR_SZ, sz);
		// Velocity per frame is the heading scaled by speed; it is stored as a byte, so each
		// component must fit in -128 to 127.
		picked.setVar(VAR_DRX, GeomUtil.mulCos(speed, heading));
		picked.setVar(VAR_DRY, -GeomUtil.mulSin(speed, heading));
		picked.setVar(VAR_ANGLE, heading);	//　方向角
		picked.setVar(-5, knockback);
		picked.setVar(VAR_ACTIVE, STATE_FLY);
		picked.setVar(4, dmg);
		picked.owner = owner;
		return picked;
	}
	
	/*
	 * 所有子弹对象统一更新。
	 */
	public static final void updateAll() {
		for (int i = 0; i < pool.length; i++) {
			pool[i].update();
		}
	}
	
	/*
	 * 绘制特效。
	 */
	public static final void draw(Graphics g, int idx) {
		if (idx < 0 || idx >= pool.length)
			return;
		pool[idx].draw(g);
	}
	
	/*
	 * 提交特效数据。
	 */
	public static final void sendEffects() {
		for (int i = 0; i < pool.length; i++) {
			if (pool[i].getVar(VAR_ACTIVE) != 0) {
				Effects.add((short) i, (byte) 2,
						pool[i].getVar(VAR_SX), pool[i].getVar(VAR_SY),
						pool[i].getVar(VAR_SZ));
			}
		}
	}
	
	private static void resetSlots() {
		for (int i = 0; i < slots.length; i++) {
			slots[i] = new Slot((short) -1, (short) -1, 1);
			slotFree[i] = true;
		}
	}
	
	private static Slot findFreeSlot() {
		for (int i = 0; i < slots.length; i++) {
			if (slotFree[i]) {
				slotFree[i] = false;
				return slots[i];
			}
		}
		return null;
	}
	
	private static void releaseSlot(Slot s) {
		for (int i = 0; i < slots.length; i++) {
			if (slots[i] == s) {
				slotFree[i] = true;
				slots[i].reset((short) -1, (short) -1, -1);
				return;
			}
		}
	}
	
	/**
	 * Values are narrowed by cast, so out-of-range input wraps: 200 stored as a byte reads back as
	 * -56.
	 */
	public final void setVar(int var, int n) {
		if (var >= 0) {
			vars[var] = (byte) n;
		} else {
			shorts[-var] = (short) n;
		}
	}
	
	public final short getVar(int var) {
		if (var >= 0) {
			return vars[var];
		} else {
			return shorts[-var];
		}
	}
	
	/**
	 * 初始化子弹属性。
	 */
	private void reset() {
		vars = new byte[5];
		shorts = new short[6];
		
		setVar(VAR_ACTIVE, 0);	// 属性0：子弹状态
		setVar(VAR_DRX, 0);	// 属性1：x增量	
		setVar(VAR_DRY, 0);	// 属性2：y增量
		setVar(VAR_ANGLE, 0);	// 属性-4：方向角
		phase = 0;	// 飞行帧计数
		stepCount = 0;	// 检测次数
		mode = -1;
	}
	
	/*
	 * 更新子弹状态。
	 */
	private void update() {
		switch (getVar(VAR_ACTIVE)) {
		case 0:
			return;
		case STATE_FLY:
			// phase counts flying updates; on the fourth one it reaches 4 and the timeout below
			// ends the flight.
			phase++;
			int hit = 0;
			if (!GeomUtil.pointInRect(getVar(VAR_SX), getVar(VAR_SY), 0, 0, 
					GameWorld.map.width, GameWorld.map.height)) {
				hit = 1;	// 超出地图范围
				this.mode = 0;
			}
			int result = 0;
			if ((result = traceShot()) != 0) {
				hit = 1;
				if (result == -1) {
					this.mode = 0;
				} else if (result == -2) {
					this.mode = 1;
				}
			}
			// Checked last, so on the timeout update mode 2 replaces any wall or actor result from
			// the same update.
			if (phase > 3) {
				hit = 1;
				this.mode = 2;
			}
			if (hit != 0) {
				setVar(VAR_ACTIVE, STATE_END);
				// Each ending beam takes its own effect slot; there are as many slots as beams.
				currentSlot = findFreeSlot();
				// Mode 1, an actor hit, claims a slot but starts no animation here.
				switch (this.mode) {
				case 0:
					currentSlot.start(GameWorld.effectSprite, 
							(short) (1 + GeomUtil.randomInt(2)), 1);
					break;
				case 2:
					currentSlot.start(GameWorld.effectSprite, (short) 0, 1);
					break;
				}
			}
			break;
		case STATE_END:
			// When the slot's update returns true, the slot is freed and reset() returns the beam
			// to the free state.
			if (currentSlot.update()) {
				releaseSlot(currentSlot);
				reset();
			}
			break;
		}
	}
	
	/*
	 * 检测子弹射向。返回-1表示撞墙或检测次数用尽，-2表示命中角色。
	 */
	private int traceShot() {
		stepCount++;
		if (stepCount > 10) {
			return -1;
		}
		
		int retCode = 0;
		dx = getVar(VAR_DRX);
		dy = getVar(VAR_DRY);
		startX = getVar(VAR_SX);
		startY = getVar(VAR_SY);
		curX = startX;
		curY = startY;
		
		int lastX = curX;
		int lastY = curY;
		angle = getVar(VAR_ANGLE);
		
		
		// Slow beams move in one step; otherwise the larger component is split into sub-steps of
		// about 4. Example: dx 20, dy -8 gives steps 5, stepX 4 and stepY -2, since -2048/5 is
		// -409 and the arithmetic shift rounds that down.
		if (Math.abs(dx) < 4 && Math.abs(dy) < 4) {
			steps = 1;
			stepX = dx;
			stepY = dy;
		} else {
			steps = (Math.abs(dx) > Math.abs(dy)
					? Math.abs(dx) : Math.abs(dy));
			steps = (steps << 8) / 4 >> 8;	
			// 放大结果，防止坐标被缩为0
			stepX = ((dx << 8) / steps) >> 8;
			stepY = ((dy << 8) / steps) >> 8;
		}
		
		// i only advances after both the wall and actor checks pass, so lastX and lastY hold the
		// last clear sub-step.
		for (int i = 0; i < steps;) {
			try {
				if (Math.abs(stepX) >= Math.abs(stepY)) {
					curX += stepX;
					if ((angle != 90) && (angle != 270)) {
						// Recomputes the other axis from the heading's slope so the line stays straight
						// despite rounded steps.
						curY = (-(curX - startX)
								* GeomUtil.sin(angle) / GeomUtil.cos(angle)) + startY;
					}
				} else {
					curY += stepY;
					if ((angle != 90) && (angle != 270)) {
						// Skipped at 90 and 270, where the line is vertical and x does not change.
						curX = (-(curY - startY)
								* GeomUtil.cos(angle) / GeomUtil.sin(angle)) + startX;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// A cell without map flag value 2 stops the trace as a wall hit before any actor is
			// tested.
			if ((GameWorld.map.getFlags(curX, curY) & 2) != 2) {
				retCode = -1;
				break;	// 碰撞到墙了，主动退出
			}
			
			Actor2 target = null;
			// 命中一个角色即停止
			for (int j = 0; j < GameWorld.activeCount; j++) {
				target = GameWorld.getActor(GameWorld.activeIds[j]);
				if (target != null
						&& target.hasStatus(1)
						&& target.hasFlag(8)
						&& !target.hasFlag(128)
						&& target != owner) {
					// 以当前位置平移子弹碰撞矩形后测试
					GeomUtil.translateRect(hitBox, hitRect, curX, curY);
					if (target.overlaps(hitRect) > 0) {
						target.hitByBeam(this);
						retCode = -2;
						break;
					}
				}
			}
			if (retCode != 0)
				break;
			// 更新子弹位移所在位置
			lastX = curX;
			lastY = curY;
			i++;
		}
		// 更新子弹所在位置
		setVar(VAR_SX, lastX);
		setVar(VAR_SY, lastY);
		return retCode;
	}
	
	private void draw(Graphics g) {
		switch (getVar(VAR_ACTIVE)) {
		case 0:
			return;
		case STATE_FLY:
			int x = getVar(VAR_SX) - Camera.getCameraX();
			int y = getVar(VAR_SY) - Camera.getCameraY() - getVar(VAR_SZ);
			short heading = getVar(VAR_ANGLE);
			int tailLength = GeomUtil.randomInRange(20, 40);
			int tailX = x - GeomUtil.mulCos(tailLength, heading);
			int tailY = y - -GeomUtil.mulSin(tailLength, heading);
			
			g.setColor(0xffff00);
			g.drawLine(x, y, tailX, tailY);
			break;
		case STATE_END:
			// Draws only while the slot holds a valid animation and frame; an actor hit (mode 1)
			// uses height 0.
			if (currentSlot != null && currentSlot.animIndex > -1 && currentSlot.frameIndex > -1) {
				short z = 0;
				if (mode == 0) {
					// On a wall hit the height VAR_SZ is passed as the draw height z.
					z = getVar(VAR_SZ);
				} else if (mode == 2) {
					z = 1;
				}
				currentSlot.draw(g, getVar(VAR_SX), getVar(VAR_SY), z, true);
			}
			break;
		}
	}
}
