/*
 * Loads a sprite sheet and its animation frame table from a resource, then looks up frames and
 * draws them. load reads the image name, the animation count, and for each animation a frame count
 * followed by 18 shorts per frame. Columns 0 to 3 of a frame row are the source rectangle and 4 to
 * 5 the draw offset; the named constants index the rest. frameCount turns a null table or a bad
 * animation index into 0, and getFrameData and draw both rely on it.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * 图标集：一张图片和若干动画，每个动画由若干帧组成。
 * 每帧: 图片中的区域 x, y, w, h，相对位置的绘制偏移 ox, oy，持续 tick 数，位移，帧事件，
 * 身体框 4 个值，攻击框 4 个值（全 0 为无），数据值。
 */
public final class IconSet {
	/**
	 * Column indexes into a frame row. BODY and ATTACK each start a run of four columns, so DATA =
	 * 17 is the last column and a row holds 18 shorts.
	 */
	public static final int TICKS = 6;
	public static final int MOVE = 7;
	public static final int EVENT = 8;
	public static final int BODY = 9;
	public static final int ATTACK = 13;
	public static final int DATA = 17;

	private Image image;
	private short[][][] anims;

	/*
	 * 从 /bin/ 下的资源读入：图片名（UTF），动画数，每个动画的帧数和每帧的 18 个 short。
	 */
	public static final IconSet load(String name) {
		IconSet set = new IconSet();
		DataInputStream in = GameWorld.openResource(name);
		try {
			set.image = GeomUtil.loadImage(in.readUTF());
			set.anims = new short[in.readShort()][][];
			for (int a = 0; a < set.anims.length; a++) {
				// Each row is sized DATA + 1 so that the inner loop's k <= DATA fills it exactly.
				set.anims[a] = new short[in.readShort()][DATA + 1];
				for (int f = 0; f < set.anims[a].length; f++) {
					for (int k = 0; k <= DATA; k++) {
						set.anims[a][f][k] = in.readShort();
					}
				}
			}
			in.close();
		} catch (Exception ex) {
			// After an exception the set is still returned with whatever was read, so image or
			// anims may be null.
			ex.printStackTrace();
		}
		return set;
	}

	public final int frameCount(int anim) {
		// A null table or an out-of-range index reads as an empty animation.
		if (anims == null || anim < 0 || anim >= anims.length) {
			return 0;
		}
		return anims[anim].length;
	}

	public final short[] getFrame(int anim, int frame) {
		return anims[anim][frame];
	}

	public final int getFrameData(int anim, int frame) {
		// Only the animation index is checked here, so frame must already be below
		// frameCount(anim).
		if (frameCount(anim) == 0) {
			return 0;
		}
		return anims[anim][frame][DATA];
	}

	public final void draw(Graphics g, int anim, int frame, int x, int y, boolean flip) {
		if (image == null || frame < 0 || frame >= frameCount(anim)) {
			return;
		}
		short[] f = anims[anim][frame];
		// Mirroring flips the region in place, and the frame's offsets at columns 4 and 5 shift
		// the top-left anchor.
		g.drawRegion(image, f[0], f[1], f[2], f[3], flip ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE,
				x + f[4], y + f[5], Graphics.TOP | Graphics.LEFT);
	}

	public final void draw(Graphics g, int anim, short[] pos, int x, int y, boolean flip) {
		// A negative pos[0], such as -1, draws frame 0.
		draw(g, anim, pos[0] < 0 ? 0 : pos[0], x, y, flip);
	}
}
