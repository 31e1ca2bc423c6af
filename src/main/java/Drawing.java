/*
 * Static drawing helpers used across the screens. drawSprite unpacks one int into icon set,
 * animation and frame. drawBox runs a moving dash around a rectangle outline. layoutRects gives
 * the fixed regions of the reel scene. showWeapon sets a notice that paintWorld draws through
 * drawNotice for a fixed number of frames.
 */
import javax.microedition.lcdui.Graphics;

/**
 * 绘图辅助：图标、选中框的流动虚线、转轮场景的布局、武器提示。
 */
public final class Drawing {
	private static String notice;
	private static int noticeTimer;

	/*
	 * packed = (图标集 << 16) | (动画 << 8) | 帧。
	 */
	public static final void drawSprite(Graphics g, int packed, int x, int y) {
		// For example, 0x020301 unpacks to icon set 2, animation 3, frame 1. Animation and frame
		// each fit in 8 bits.
		GameWorld.iconSets[packed >> 16].draw(g, (packed >> 8) & 0xff, packed & 0xff, x, y, false);
	}

	/*
	 * 沿方框边缘画一段长 length 的线段，起点随 phase 绕框移动。
	 */
	public static final void drawBox(Graphics g, int x, int y, int w, int h, int colour, int phase, int length) {
		int perimeter = 2 * (w + h);
		g.setColor(colour);
		for (int i = 0; i < length; i++) {
			// d is the distance along the outline, clockwise from the top-left corner. For
			// example, with w = 10 and h = 5 the perimeter is 30, and d = 12 lands on the right
			// edge at y + 2. A negative phase is wrapped into 0..29.
			int d = (phase + i) % perimeter;
			if (d < 0) {
				d += perimeter;
			}
			if (d < w) {
				g.fillRect(x + d, y, 1, 1);
			} else if (d < w + h) {
				g.fillRect(x + w, y + d - w, 1, 1);
			} else if (d < 2 * w + h) {
				g.fillRect(x + w - (d - w - h), y + h, 1, 1);
			} else {
				g.fillRect(x, y + h - (d - 2 * w - h), 1, 1);
			}
		}
	}

	/*
	 * 转轮场景各区域 {id, x, y, w, h}：0 背景，1-3 三列，4 边框，5-7 指示灯，8 文字。
	 */
	public static final int[][] layoutRects() {
		int[][] rects = new int[9][];
		rects[0] = new int[] { 0, 20, 60, 200, 200 };
		for (int i = 0; i < 3; i++) {
			rects[1 + i] = new int[] { 1 + i, 40 + i * 60, 90, 40, 120 };
			rects[5 + i] = new int[] { 5 + i, 40 + i * 60, 220, 40, 20 };
		}
		rects[4] = new int[] { 4, 20, 60, 200, 200 };
		rects[8] = new int[] { 8, 20, 270, 200, 20 };
		return rects;
	}

	public static final String weaponName(int weapon) {
		if (weapon == 0) {
			return "徒手";
		}
		// Weapon n reads row 13 + n of the goods table, column 0.
		return GoodsTable.goodsNameTable[13 + weapon][0];
	}

	public static final void showWeapon(int weapon) {
		notice = weaponName(weapon);
		// The notice lasts 20 painted frames, since drawNotice decrements the timer on each call.
		noticeTimer = 20;
	}

	public static final void drawNotice(Graphics g) {
		if (noticeTimer > 0) {
			noticeTimer--;
			GeomUtil.drawOutlinedText(g, notice, 120, 140, Graphics.HCENTER | Graphics.TOP, 0xffff00, 0);
		}
	}
}
