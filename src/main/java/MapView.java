/*
 * Draws a map screen: a panel from frame, a 16-pixel grid, one icon per region, and a blinking
 * marker whose world position is scaled into the selected region's box. offsetX and offsetY shift
 * everything drawn; setFrame centres the selected region in the frame, and pan moves the offsets
 * with the keys. setRegions and setMapState must run before setFrame, which indexes regions by
 * selectedIndex.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class MapView {
	private static short offsetX;
	private static short offsetY;

	private static short selectedIndex;
	private static short mapWidth;
	private static short mapHeight;
	private static short frameWidth;
	private static short frameHeight;

	private static int[] frame;
	private static Actor2 marker;
	private static int[][] regions;
	private static IconSet icons;

	/**
	 * Counts draw calls for the marker blink; it cycles from 0 up to 11 and then back to 0.
	 */
	private static int blinkCounter;
	private static int iconBase;
	private static int iconFrame;

	private MapView() {
	}

	public static final void setRegions(int[][] data) {
		// Row 0 holds the frame size at indices 3 and 4 and is dropped; every other row is copied,
		// with its x, y, w and h at indices 1 to 4.
		regions = new int[data.length - 1][];

		for (int i = 1; i < data.length; i++) {
			regions[i - 1] = new int[data[i].length];

			for (int j = 0; j < regions[i - 1].length; j++) {
				regions[i - 1][j] = data[i][j];
			}
		}

		frameWidth = (short) data[0][3];
		frameHeight = (short) data[0][4];
	}

	public static final void setIcons(IconSet iconSet) {
		icons = iconSet;
	}

	public static final void setMapState(int index, int width, int height) {
		selectedIndex = (short) index;
		mapWidth = (short) width;
		mapHeight = (short) height;
	}

	public static final void setMarker(Actor2 playerMarker) {
		marker = playerMarker;
	}

	public static final void setFrame(int[] nextFrame) {
		frame = nextFrame;

		// A frame at 10,20 sized 200 by 100 has its centre at 110,70, and a region at 50,40 sized
		// 20 by 10 has its centre at 60,45, so the offsets become 50 and 25.
		int frameCenterX = frame[1] + frame[3] / 2;
		int frameCenterY = frame[2] + frame[4] / 2;
		int regionCenterX = regions[selectedIndex][1] + regions[selectedIndex][3] / 2;
		int regionCenterY = regions[selectedIndex][2] + regions[selectedIndex][4] / 2;

		offsetX = (short) (frameCenterX - regionCenterX);
		offsetY = (short) (frameCenterY - regionCenterY);
	}

	public static final void draw(Graphics g) {
		if (frame == null) {
			return;
		}

		GameWorld.drawPanel(g, frame, true);
		g.setColor(0x2d, 0x60, 0x34);

		// Grid lines span frameWidth plus frame[3] across and frameHeight plus frame[4] down,
		// centred on a 240 by 320 screen before the offset is added.
		for (int x = (240 - frameWidth - frame[3]) / 2; x < (240 + frameWidth + frame[3]) / 2; x = x + 16) {
			int startY = (320 - frameHeight - frame[4]) / 2;
			int endY = (320 + frameHeight + frame[4]) / 2;

			g.drawLine(x + offsetX, startY + offsetY, x + offsetX, endY + offsetY);
		}

		for (int y = (320 - frameHeight - frame[4]) / 2; y < (320 + frameHeight + frame[4]) / 2; y = y + 16) {
			int startX = (240 - frameWidth - frame[3]) / 2;
			int endX = (240 + frameWidth + frame[3]) / 2;

			g.drawLine(startX + offsetX, y + offsetY, endX + offsetX, y + offsetY);
		}

		for (int i = 0; i < regions.length; i++) {
			drawRegion(g, i, regions[i][1], regions[i][2], regions[i][3], regions[i][4]);
		}

		if (marker == null) {
			return;
		}

		short markerX = marker.props[8];
		short markerY = marker.props[9];
		// Scaling through 100000 keeps the fraction in integer math: markerX 500 on a 1000-wide
		// map with region width 40 gives 50000, then 20, and then the region's x is added.
		// mapWidth and mapHeight must be nonzero.
		int normX = markerX * 100000 / mapWidth;
		int normY = markerY * 100000 / mapHeight;
		int mapX = normX * regions[selectedIndex][3] / 100000;
		int mapY = normY * regions[selectedIndex][4] / 100000;
		int screenX = mapX + regions[selectedIndex][1];
		int screenY = mapY + regions[selectedIndex][2];

		// The counter is checked before it is incremented, so the marker shows when the counter
		// was 6 to 10, which is five of every eleven draws.
		if (blinkCounter++ > 5) {
			g.setColor(0xffff00);
			g.fillArc(screenX - 6 + offsetX, screenY - 6 + offsetY, 12, 12, 0, 360);
			g.setColor(0xff0000);
			g.fillArc(screenX - 4 + offsetX, screenY - 4 + offsetY, 8, 8, 0, 360);

			// The caller's font is restored after the label is drawn.
			Font currentFont = g.getFont();
			g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE));
			GeomUtil.drawOutlinedText(g, "当前位置", screenX + 10 + offsetX, screenY - g.getFont().getHeight() / 2 + offsetY, Graphics.LEFT | Graphics.TOP, 0xffff00, 0x000000);
			g.setFont(currentFont);
		}

		if (blinkCounter > 10) {
			blinkCounter = 0;
		}

		// By operator precedence, the id is 0x50000 | (iconFrame + 1) << 8.
		Drawing.drawSprite(g, 0x50000 | 1 + iconFrame << 8 | 0, 120 + offsetX, 160 + offsetY);
		GameWorld.drawOverlay(g);
	}

	public static final void setIconBase(int base) {
		iconBase = base;
	}

	public static final void setIconFrame(int frameIndex) {
		iconFrame = frameIndex;
	}

	public static final void drawRegion(Graphics g, int index, int x, int y, int w, int h) {
		if (icons == null) {
			return;
		}

		// The icon index is shifted by iconBase and the icon is centred on the region; nothing is
		// drawn until setIcons supplies an icon set.
		icons.draw(g, index + iconBase, 0, x + w / 2 + offsetX, y + h / 2 + offsetY, false);
	}

	public static final void pan() {
		if (frame == null) {
			return;
		}

		int frameCenterX = frame[1] + frame[3] / 2;
		int frameCenterY = frame[2] + frame[4] / 2;
		int minX = 120 - frameWidth / 2;
		int minY = 160 - frameHeight / 2;

		// Only the first held key counts on each call, and it moves the view 6 pixels; the move is
		// undone if it would carry the grid's top or left edge below the frame centre, or its
		// bottom or right edge above it.
		if (KeyState.isDown(1)) {
			offsetY += 6;

			if (offsetY + minY > frameCenterY) {
				offsetY -= 6;
				return;
			}
		} else if (KeyState.isDown(2)) {
			offsetY -= 6;

			if (offsetY + (minY + frameHeight) < frameCenterY) {
				offsetY += 6;
				return;
			}
		} else if (KeyState.isDown(4)) {
			offsetX += 6;

			if (offsetX + minX > frameCenterX) {
				offsetX -= 6;
				return;
			}
		} else if (KeyState.isDown(8)) {
			offsetX -= 6;

			if (offsetX + (minX + frameWidth) < frameCenterX) {
				offsetX += 6;
				return;
			}
		}
	}
}
