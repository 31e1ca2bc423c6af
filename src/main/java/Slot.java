/*
 * Plays an animation from an IconSet one tick at a time, and keeps a fixed pool of up to eight
 * free-standing effects. spawn fills the first empty pool entry, updateAll advances each one and
 * clears those that finish, and sendEffects hands each live entry's index and position to Effects.
 */
import javax.microedition.lcdui.Graphics;

/**
 * 在图标集上播放的一段特效动画。
 */
public final class Slot {
	public short animIndex;
	public short frameIndex;
	/**
	 * Decremented each time the animation wraps, and the slot finishes when it reaches exactly 0.
	 * A start of 0 or below goes -1, -2 and so on, so that animation keeps playing.
	 */
	private int loops;
	private int ticks;
	private IconSet set;
	private int x;
	private int y;
	private int z;

	/*
	 * 独立在场景中播放的特效（循环数为负时一直播放），最多 8 个。
	 */
	public static final Slot[] spawned = new Slot[8];

	public Slot(short anim, short frame, int loops) {
		reset(anim, frame, loops);
	}

	public final void reset(short anim, short frame, int loops) {
		this.animIndex = anim;
		this.frameIndex = frame;
		this.loops = loops;
		this.ticks = 0;
	}

	public final void start(IconSet iconSet, short anim, int loops) {
		this.set = iconSet;
		reset(anim, (short) 0, loops);
	}

	/*
	 * 前进一个 tick，全部循环播完时返回真。
	 */
	public final boolean update() {
		// Nothing to play counts as finished, so updateAll frees the entry.
		if (set == null || animIndex < 0 || set.frameCount(animIndex) == 0) {
			return true;
		}
		// The frame advances when ticks reaches that frame's TICKS column: with TICKS 3 it moves
		// on the third update.
		if (++ticks >= set.getFrame(animIndex, frameIndex)[IconSet.TICKS]) {
			ticks = 0;
			if (++frameIndex >= set.frameCount(animIndex)) {
				frameIndex = 0;
				if (--loops == 0) {
					return true;
				}
			}
		}
		return false;
	}

	/*
	 * x, y 为场景坐标，z 为离地高度。
	 */
	public final void draw(Graphics g, int x, int y, int z, boolean flip) {
		if (set != null) {
			// Screen position is the scene position minus the camera, and z raises the image above
			// the ground.
			set.draw(g, animIndex, frameIndex, x - Camera.getCameraX(), y - Camera.getCameraY() - z, flip);
		}
	}

	public static final void spawn(IconSet iconSet, short anim, int x, int y, short z, int loops) {
		for (int i = 0; i < spawned.length; i++) {
			if (spawned[i] == null) {
				// When all eight entries are taken, the loop ends without spawning anything.
				spawned[i] = new Slot(anim, (short) 0, loops);
				spawned[i].start(iconSet, anim, loops);
				spawned[i].x = x;
				spawned[i].y = y;
				spawned[i].z = z;
				return;
			}
		}
	}

	public static final void updateAll() {
		for (int i = 0; i < spawned.length; i++) {
			if (spawned[i] != null && spawned[i].update()) {
				spawned[i] = null;
			}
		}
	}

	public static final void sendEffects() {
		for (int i = 0; i < spawned.length; i++) {
			if (spawned[i] != null) {
				// The pool index serves as the effect's id, with type 3.
				Effects.add((short) i, (byte) 3, spawned[i].x, spawned[i].y, spawned[i].z);
			}
		}
	}
}
