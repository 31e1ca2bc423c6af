import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/* The pipe puzzle, the reel game and the world map, driven by keys and read off the painted screen. */
public class ScreenTest {
	/**
	 * Outlets at (0,0) and (5,5) are read like any other cell, but bring never moves them because
	 * they are marked fixed.
	 */
	private byte[][] board; // the puzzle as painted before the clock starts, then as the swaps sent change it
	private int cr, cc; // the puzzle cursor (row, column)

	@Before
	public void setUp() {
		// Keys are reset before the level loads so a key left down by an earlier test is not read
		// on the first step.
		Host.start();
		KeyState.reset();
		GameWorld.load();
	}

	/* Each key down for one frame, then up for one. */
	static void press(int... keys) {
		// The up frame between keys makes each key a fresh press. Without it, a repeated key would
		// read as held.
		for (int k : keys) {
			KeyState.currentKeys = k;
			GameWorld.step();
			KeyState.currentKeys = 0;
			GameWorld.step();
		}
	}

	static int[] shot() {
		Image img = Image.createImage(240, 320);
		GameWorld.paintWorld(img.getGraphics());
		int[] px = new int[240 * 320];
		img.getRGB(px, 0, 240, 0, 0, 240, 320);
		for (int i = 0; i < px.length; i++) {
			// Alpha is masked off so pixels compare against plain 0xRRGGBB colours.
			px[i] &= 0xffffff;
		}
		return px;
	}

	/* Pixels of the colour in a row of the shot, from x0 to x1. */
	static int count(int[] px, int y, int x0, int x1, int colour) {
		int n = 0;
		for (int x = x0; x <= x1; x++) {
			n += px[y * 240 + x] == colour ? 1 : 0;
		}
		return n;
	}

	/* Stand the idle soldier in the mini-game's area and press 0. */
	static Actor2 open(int id) {
		Actor2 a = GameWorld.getActor(id);
		// Puts the soldier 24 past the point (props[8], props[9]). The assert checks that this
		// press opened exactly this actor as the scene.
		GameWorld.player.setLocation((short) (a.props[8] + 24), (short) (a.props[9] + 24));
		press(16);
		assertSame(a, GameWorld.scene);
		return a;
	}

	/* Puzzle cell (r, c) is drawn at (45 + 25c, 85 + 25r): cursor frame green, selection frame salmon. */
	static int frameAt(int[] px, int r, int c) {
		// Reads one pixel inside the cell's left edge, on its middle row (85 + 12). Cell (1,2)
		// reads (96, 96).
		return px[(97 + 25 * r) * 240 + 46 + 25 * c];
	}

	static int selected(int[] px) {
		// Scans row-major and returns the index r * 6 + c, or -1 when no frame is salmon.
		for (int i = 0; i < 36; i++) {
			if (frameAt(px, i / 6, i % 6) == 0xff8b77) {
				return i;
			}
		}
		return -1;
	}

	void moveTo(int r, int c) {
		// Moves rows first, then columns, keys 2/1 down/up and 8/4 right/left. cr and cc must
		// match the real cursor, as nothing else reads it.
		for (; cr != r; cr += cr < r ? 1 : -1) {
			press(cr < r ? 2 : 1);
		}
		for (; cc != c; cc += cc < c ? 1 : -1) {
			press(cc < c ? 8 : 4);
		}
	}

	void swap(int r1, int c1, int r2, int c2) {
		moveTo(r1, c1);
		press(128);
		moveTo(r2, c2);
		press(128);
		// The second press always swaps or deselects, so no selection may remain. The board copy
		// is then swapped to match.
		assertEquals(-1, selected(shot()));
		byte t = board[r1][c1];
		board[r1][c1] = board[r2][c2];
		board[r2][c2] = t;
	}

	/* Bring the nearest free pipe of one of the kinds to (r, c) by neighbour swaps through free cells. */
	boolean bring(int r, int c, boolean[][] fixed, int... kinds) {
		// Breadth-first search outward from the target through non-fixed cells. from[] holds -2
		// for unvisited, -1 for the start, else the cell it was reached from. Each cell is queued
		// once, so 36 slots suffice.
		int[] from = new int[36];
		java.util.Arrays.fill(from, -2);
		int[] queue = new int[36];
		int head = 0, tail = 0;
		queue[tail++] = r * 6 + c;
		from[r * 6 + c] = -1;
		while (head < tail) {
			int at = queue[head++];
			for (int k : kinds) {
				if (board[at / 6][at % 6] == k) {
					// Walks back from the found pipe to the target, swapping it one neighbour
					// closer each time. If the target already holds the kind, nothing swaps.
					for (int p = at; from[p] >= 0; p = from[p]) {
						swap(p / 6, p % 6, from[p] / 6, from[p] % 6);
					}
					return true;
				}
			}
			// Left and right become -1 at the row ends so a cell never wraps to the neighbouring
			// row. Up and down are filtered by the range check.
			int[] next = { at - 6, at + 6, at % 6 > 0 ? at - 1 : -1, at % 6 < 5 ? at + 1 : -1 };
			for (int n : next) {
				if (n >= 0 && n < 36 && from[n] == -2 && !fixed[n / 6][n % 6]) {
					from[n] = at;
					queue[tail++] = n;
				}
			}
		}
		return false;
	}

	/* Open the puzzle, read its board off the screen (pipe k is drawn 6 + k wide) and start the clock. */
	Actor2 startPuzzle() {
		Actor2 p = open(15);
		int[] px = shot();
		board = new byte[6][6];
		for (int i = 0; i < 36; i++) {
			int x = 45 + 25 * (i % 6);
			// Pipe kind k shows 6 + k pixels of its colour on the cell's middle row, so 10 pixels
			// give kind 4.
			board[i / 6][i % 6] = (byte) (count(px, 97 + 25 * (i / 6), x, x + 24, 0x3cc8dc) - 6);
		}
		assertEquals(0, p.props[3]);
		press(20480);
		assertEquals(1, p.props[3]);
		return p;
	}

	/* The pipe puzzle and its board rule: the path from the top-left outlet to the bottom-right one is joined by swaps;
	 * the board stays unsolved (1) until the last swap, then wins (8); confirm writes props[18] and closes. */
	@Test
	public void pipePuzzleIsPlayedFromTheWorld() {
		// Set to -1 so the 1 written on a win is seen to come from this run.
		GameWorld.eventFlags[30] = -1;
		Actor2 p = startPuzzle();
		assertEquals(0xff00, frameAt(shot(), 0, 0));
		press(8, 2);
		assertEquals(0xff00, frameAt(shot(), 1, 1));
		assertEquals(0, frameAt(shot(), 0, 0));
		// The cursor is at (1,1) after right then down, and moveTo counts from here.
		cr = cc = 1;
		boolean[][] fixed = new boolean[6][6];
		fixed[0][0] = fixed[5][5] = true;
		// (1,0) first gets a pipe with no upward opening (3, 6, else 2, 5), so the flow stops at the outlet
		assertTrue(bring(1, 0, fixed, 3, 6) || bring(1, 0, fixed, 2, 5));
		fixed[1][0] = true;
		// Each entry is {row, column, kind}. A placed pipe is fixed so later searches route around
		// it, and the board must stay unsolved (1) after every step.
		int[][] steps = { { 1, 1, 4 }, { 2, 1, 2 }, { 4, 3, 2 }, { 5, 4, 5 }, { 2, 0, 0 }, { 3, 1, 4 },
				{ 4, 1, 0 }, { 5, 3, 0 }, { 4, 2, 5 } };
		for (int[] s : steps) {
			assertTrue(bring(s[0], s[1], fixed, s[2]));
			fixed[s[0]][s[1]] = true;
			assertEquals(1, p.props[3]);
		}
		// This swap puts the first pipe into (1,1) and moves (1,0)'s blocker aside, joining the
		// path.
		swap(1, 1, 1, 0);
		assertEquals(8, p.props[3]);
		int[] px = shot();
		assertEquals(22, count(px, 97 + 25 * 4, 70, 94, 0x3cc8dc)); // joined pipes show their full frame
		press(20480);
		assertEquals(1, GameWorld.eventFlags[30]);
		assertNull(GameWorld.scene);
		assertFalse(p.hasFlag(8));
	}

	/* Outlets can't be selected; a selected pipe doesn't swap with a diagonal, a far cell or an outlet, only with
	 * a neighbour (the selection frame stays until a swap). */
	@Test
	public void pipesSwapOnlyWithNeighbours() {
		startPuzzle();
		press(128);
		assertEquals(-1, selected(shot()));
		press(8, 128);
		assertEquals(1, selected(shot()));
		press(2, 8, 128); // (1,2) is diagonal
		assertEquals(1, selected(shot()));
		press(1, 8, 128); // (0,3) is two cells away
		assertEquals(1, selected(shot()));
		press(4, 4, 4, 128); // (0,0) is an outlet
		assertEquals(1, selected(shot()));
		press(2, 8, 128); // (1,1) is below it
		assertEquals(-1, selected(shot()));
	}

	/* The clock (props[16] seconds) runs out: lost (6); confirm writes props[19] and closes. */
	@Test
	public void pipeClockRunsOut() throws Exception {
		GameWorld.eventFlags[30] = -1;
		Actor2 p = open(15);
		// A one-second clock keeps the wait short. One step after 1.1 s of real time is enough to
		// end it.
		p.props[16] = 1;
		press(20480);
		assertEquals(1, p.props[3]);
		Thread.sleep(1100);
		GameWorld.step();
		assertEquals(6, p.props[3]);
		press(20480);
		assertEquals(2, GameWorld.eventFlags[30]);
		assertNull(GameWorld.scene);
	}

	/* Wait for a whole tile (index i drawn 8 + 3i high) in column col that lands on the centre line (y 150) if the
	 * column is stopped now, whose index is (or is not) the target; then press the column's key. The columns are
	 * drawn before the frame overlay that throws (see reelSceneIsPainted), so that paint's error is ignored here. */
	static boolean stopOn(Actor2 reel, int col, int key, boolean target) {
		// Right-hand columns use one less than props[16], so column 2 moves two slower than column
		// 0.
		int speed = reel.props[16] - col;
		for (int f = 0; f < 80; f++) {
			Image img = Image.createImage(240, 320);
			try {
				GameWorld.paintWorld(img.getGraphics());
			} catch (IllegalArgumentException ex) {
			}
			int x = 60 + 60 * col;
			int[] px = new int[122];
			img.getRGB(px, 0, 1, x, 89, 1, 122);
			for (int y = 91; y < 157; y++) {
				if ((px[y - 89] & 0xffffff) == 0x50c85a && (px[y - 90] & 0xffffff) != 0x50c85a) {
					int s = 0;
					while ((px[y - 89 + s] & 0xffffff) == 0x50c85a) {
						s++;
					}
					// land is the tile's centre one frame later. A tile starting at y 120 of index
					// 2 (s = 14) lands at 127 + speed.
					int land = y + (s + 1) / 2 + speed;
					// The tile must be whole (pixel above not green, bottom above 157), land in
					// [110, 150), and have index (s - 8) / 3 match or miss props[18 + col] as
					// asked.
					if (y + s < 157 && land >= 110 && land < 150 && ((s - 8) / 3 == reel.props[18 + col]) == target) {
						press(key);
						return true;
					}
				}
			}
			GameWorld.step();
		}
		return false;
	}

	static void finish(Actor2 reel) {
		for (int f = 0; f < 60 && reel.props[3] != 8; f++) {
			GameWorld.step();
		}
		assertEquals(8, reel.props[3]);
		GameWorld.step();
	}

	/* The reel game: any key spins; left, fire and right each stop their own column (left twice still leaves the right
	 * column turning); once all stand the result goes to eventFlags[props[21]] (props[22] win, props[23] lose);
	 * a key closes. */
	@Test
	public void reelGameIsPlayedFromTheWorld() {
		GameWorld.eventFlags[31] = -1;
		Actor2 reel = open(16);
		press(1024);
		assertEquals(1, reel.props[3]);
		press(4, 16384, 4);
		for (int f = 0; f < 60; f++) {
			GameWorld.step();
		}
		assertEquals(1, reel.props[3]);
		press(8);
		finish(reel);
		int result = GameWorld.eventFlags[31];
		// Which of the two is written depends on where the columns happened to stop.
		assertTrue(result == 1 || result == 2);
		press(2);
		assertNull(GameWorld.scene);
		assertFalse(reel.hasFlag(8));
	}

	/* Reel lamp k (centre 60 + 60k, 230): 30 wide while column k turns, 8 + 3i once it stands on index i. */
	static int lamp(int[] px, int k) {
		int w = count(px, 230, 30 + 60 * k, 90 + 60 * k, 0x50c85a);
		// A turning column shows 30 pixels. Otherwise 14 pixels give index 2.
		return w == 30 ? -1 : (w - 8) / 3;
	}

	/* The reel scene paints: the lamps show the columns turning, then the tile column 0 stopped on. */
	@Test
	public void reelSceneIsPainted() {
		open(16);
		press(1024, 4);
		int[] px = shot();
		for (int f = 0; f < 45 && lamp(px, 0) < 0; f++) {
			GameWorld.step();
			px = shot();
		}
		assertEquals("-1 -1", lamp(px, 1) + " " + lamp(px, 2));
		// Indices 0 to 4 are widths 8 to 20.
		assertTrue(lamp(px, 0) >= 0 && lamp(px, 0) < 5);
	}

	/* Stopping every column on its target index wins (props[22]); stopping one elsewhere loses (props[23]). */
	@Test
	public void reelOutcomeFollowsTheStoppedTiles() {
		Actor2 reel = open(16);
		press(1024);
		int[] keys = { 4, 16384, 8 };
		for (int k = 0; k < 3; k++) {
			assertTrue(stopOn(reel, k, keys[k], true));
		}
		finish(reel);
		assertEquals(1, GameWorld.eventFlags[31]);
		press(2);
		open(16);
		press(1024);
		boolean off = false;
		for (int k = 0; k < 3; k++) { // one column off its target is enough
			// If no off-target tile comes within 80 frames, this column is stopped on target and a
			// later one tries.
			if (off || !stopOn(reel, k, keys[k], false)) {
				assertTrue(stopOn(reel, k, keys[k], true));
			} else {
				off = true;
			}
		}
		assertTrue(off);
		finish(reel);
		assertEquals(2, GameWorld.eventFlags[31]);
	}

	/* Centre of the 16x16 "you are here" sprite of the map (regions are 20x20 in the same colour). */
	static int[] sprite(int[] px) {
		for (int i = 240; i < px.length - 240 * 16; i++) {
			// The top-left pixel of a run has no same-coloured pixel above or to its left.
			// Starting at 240 keeps i - 240 in range.
			if (px[i] == 0xfadc3c && px[i - 240] != 0xfadc3c && (i % 240 == 0 || px[i - 1] != 0xfadc3c)) {
				int w = 0, h = 0;
				while (i % 240 + w < 240 && px[i + w] == 0xfadc3c) {
					w++;
				}
				while (i / 240 + h < 320 && px[i + h * 240] == 0xfadc3c) {
					h++;
				}
				// The 20x20 regions fail this size test, so only the sprite is returned.
				if (w == 16 && h == 16) {
					return new int[] { i % 240 + 8, i / 240 + 8 };
				}
			}
		}
		return null;
	}

	static int markerShown(int x, int y) {
		int shown = 0;
		// The world is not stepped here, so the expected count of 5 in 11 comes from painting
		// alone.
		for (int f = 0; f < 11; f++) {
			shown += shot()[y * 240 + x] == 0xff0000 ? 1 : 0;
		}
		return shown;
	}

	/* The world map: it opens on region 0 centred in the frame (offset +50,+50; region icons at 120,160 and
	 * 210,270), the marker blinks at the soldier's place (320,100 of 640x960 -> 70,70 in region 0), arrows pan
	 * marker and sprite, confirm closes it and play goes on. */
	@Test
	public void worldMapOpensPansAndCloses() {
		GameWorld.openMap();
		assertTrue(GameWorld.mapOpen);
		assertEquals(5, markerShown(120, 120));
		int[] px = shot();
		assertEquals(0xfadc3c, px[160 * 240 + 120]);
		assertEquals(0xfadc3c, px[270 * 240 + 210]);
		assertArrayEquals(new int[] { 170, 210 }, sprite(px));
		// Left and up each move sprite and marker 6 pixels, right and down: 170,210 becomes
		// 176,216.
		press(4, 1);
		assertArrayEquals(new int[] { 176, 216 }, sprite(shot()));
		assertEquals(5, markerShown(126, 126));
		press(20480);
		assertFalse(GameWorld.mapOpen);
		int x = GameWorld.player.getX();
		// Holding right moves the soldier again, so the closed map no longer takes the keys.
		KeyState.currentKeys = 8;
		for (int i = 0; i < 10; i++) {
			GameWorld.step();
		}
		assertTrue(GameWorld.player.getX() > x);
	}

	/* Panning stops where a map edge would pass the frame centre: sprite x in [14, 230], y in [30, 288]. */
	@Test
	public void worldMapPanStopsAtTheEdges() {
		GameWorld.openMap();
		// Each entry is {key, expected coordinate, axis 0 = x / 1 = y}. 45 presses of 6 pixels
		// pass any edge.
		int[][] pans = { { 4, 230, 0 }, { 8, 14, 0 }, { 1, 288, 1 }, { 2, 30, 1 } };
		for (int[] p : pans) {
			for (int i = 0; i < 45; i++) {
				press(p[0]);
			}
			assertEquals(p[1], sprite(shot())[p[2]]);
		}
	}
}
