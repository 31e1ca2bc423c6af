/*
 * Holds the per-frame draw list. Each add keeps it sorted so that drawAll paints from back to
 * front. paintWorld clears the list, adds actors, then lets Beam and Slot add bullets and effects,
 * then calls drawAll.
 */
import javax.microedition.lcdui.Graphics;

/**
 * 每帧的绘制表，按 y（其次 z）排序，实现前后遮挡。
 * 类型 1 为角色，2 为子弹，3 为独立特效。
 */
public final class Effects {
	private static int[][] list = new int[96][5];
	private static int count;

	public static final void clear() {
		count = 0;
	}

	public static final void add(short id, byte type, int x, int y, int z) {
		// Entries beyond 96 in one frame are dropped without notice.
		if (count >= list.length) {
			return;
		}
		int i = count++;
		// 插入排序：比新项靠后的项后移一格
		while (i > 0 && (list[i - 1][3] > y || list[i - 1][3] == y && list[i - 1][4] > z)) {
			list[i] = list[i - 1];
			i--;
		}
		list[i] = new int[] { id, type, x, y, z };
	}

	public static final void drawAll(Graphics g) {
		for (int i = 0; i < count; i++) {
			int[] e = list[i];
			switch (e[1]) {
			case 1:
				GameWorld.getActor(e[0]).paint(g, Camera.getCameraX(), Camera.getCameraY());
				break;
			case 2:
				Beam.draw(g, e[0]);
				break;
			case 3:
				// Effects receive the x, y and z stored in the entry, not an actor position.
				Slot.spawned[e[0]].draw(g, e[2], e[3], e[4], false);
				break;
			}
		}
	}
}
