/*
 * Runs a 6 by 6 pipe-swapping puzzle as an actor whose action state props[3] goes from 0 (waiting
 * for a key) to 1 (running) and then to 8 (solved) or 6 (out of time). generateBoard fills board
 * from a layout, randomises and shuffles every tile except the two outlets, and resets cursor,
 * selection and timer. While running, each update moves the cursor or selects and swaps two
 * adjacent tiles, then isSolved walks the water path from the start outlet, marking cells that
 * paint draws in their connected frame. On the result screen a key regenerates the board and
 * writes props[18] or props[19] into GameWorld.eventFlags[props[17]].
 */
import javax.microedition.lcdui.Graphics;

/**
 * 水管连通小游戏。
 */
public final class TileFlowPuzzle extends Actor2 {
	
	/*
	 * 水管块形态表：
	 * 每行为未连通时的图标帧、连通时的图标帧，以及左、右、上、下四个方向是否有接口（1为有）。
	 */
	private static final byte[][] tileTable = {
			{0, 12,	0, 1, 1, 0},
			{1, 13,	1, 0, 1, 0},
			{2, 14,	1, 0, 0, 1},
			{3, 11,	0, 1, 0, 1},
			{4, 15,	0, 0, 1, 1},
			{5, 16,	1, 1, 0, 0},
			{6,	6,	0, 0, 0, 0},
			{7,	7, 1, 0, 0, 0},
			{8,	8,	0, 0, 0, 1},
			{9,	9,	0, 1, 0, 0},
			{10, 10, 0, 0, 1, 0},
			};
	
	/**
	 * Each cell holds a tileTable row index; visited marks cells on the traced water path.
	 */
	private byte[][] board;
	private byte[][] visited;
	private int cursorX;
	private int cursorY;
	private int selX;
	private int selY;
	/**
	 * The first outlet met in row-major order becomes the start and the last the end; in the only
	 * layout these are tile 8 at the top left and tile 7 at the bottom right.
	 */
	private int startX;
	private int startY; 	// 出口位置
	private int endX;
	private int endY;	// 入口位置
	private long startTime;
		/*
		 * 水管布局表
		 * 0-5对应水管块，7-10是四个方向的出水口的水管块，11为随机水管块
		 */
	private static final byte[][] layouts = {
			{8, 11, 11, 11, 11, 11},
			{4, 11, 11, 11, 11, 11},
			{0, 2, 11, 11, 11, 11},
			{11, 4, 11, 11, 11, 11},
			{11, 0, 5, 2, 11, 11},
			{11, 11, 11, 0, 5, 7}
	};
		/*
		 * 布局集，生成地图时随机选取其一。
		 */
	private static final byte[][][] layoutSets = {
			layouts,
	};

	// 剩余时间（单位：秒）
	public int secondsLeft = 0;
	private int animFrame;
	
	/*
	 * counters 数组长度。
	 */
	public final int dataLength() {
		return 21;
	}

	/*
	 * 初始化。
	 */
	public final void initCounters() {
		counters = new int[dataLength()];
		generateBoard();
	}
	
	public final void updateAnimation() {
	}
	
	/*
	 * 生成地图。用于初始化水管及布局。
	 */
	public final void generateBoard() {
		// 重置开始水管位置标记
		startX = -1;
		startY = -1;
		
		// 获取水管布局表
		int layout = GeomUtil.randomInt(layoutSets.length);
		
		// 根据水管布局表初始化地图
		board = new byte[6][6];
		for (int i = 0; i < board.length; i++) {
			for (int j = 0; j < board[i].length; j++) {
				byte tile = layoutSets[layout][i][j];
				
				//　如果水管为出水口水管，则记录其位置
				if (tile >= 7 && tile <= 10) {
					if (startY == -1 && startX == -1) {
						startX = j;
						startY = i;
					} else {
						endX = j;
						endY = i;
					}
				}
				// 随机生成水管
				if (tile == 11)
					tile = (byte) GeomUtil.randomInt(7);
				
				// 将水管分配到地图中
				board[i][j] = tile;
			}
		}
		
		
		// 打乱出水口以外的水管块，生成水管位置
		byte cell;
		byte partner;
		int swapX;
		int swapY;
		// Each non-outlet cell swaps with a randomly drawn non-outlet cell, retrying draws that
		// land on an outlet, so outlets keep their positions.
		for (int i = 0; i < board.length; i++) {
			for (int j = 0; j < board[i].length; j++) {
				cell = board[i][j];
				if (cell == 7 || cell == 9 || cell == 10 || cell == 8)
					continue;
				do {
					swapY = GeomUtil.randomInt(6);
					swapX = GeomUtil.randomInt(6);
				} while ((partner = board[swapY][swapX]) == 7
						|| partner == 9 || partner == 10 || partner == 8);
				
				board[i][j] = partner;
				board[swapY][swapX] = cell;
			}
		}
		
		// 重置光标和选中位置
		cursorX = 0;
		cursorY = 0;
		selX = -1;
		selY = -1;
		setState((short) 0);
		
		// 绘制水流路径初始化
		visited = new byte[6][6];
		
		// 倒数计时开始时间
		startTime = -1;
	}
	
	public final void updateWaiting() {
		// Starts the countdown on a press of any key in mask 20480; input is consumed every update
		// in this state.
		if (KeyState.isDown(20480)) {
			setState((short) 1);
			startTime = System.currentTimeMillis();
		}
		KeyState.consume();
	}
	
	public final void updateRunning() {
		// ===--移动光标--===
		if (KeyState.isDown(1)) {
			KeyState.consume();
			cursorY--;
			if (cursorY < 0)
				cursorY = 0;
		} else if (KeyState.isDown(2)) {
			KeyState.consume();
			cursorY++;
			if (cursorY >= 6)
				cursorY = 5;
		} else if (KeyState.isDown(4)) {
			KeyState.consume();
			cursorX--;
			if (cursorX < 0)
				cursorX = 0;
		} else if (KeyState.isDown(8)) {
			KeyState.consume();
			cursorX++;
			if (cursorX >= 6)
				cursorX = 5;
		} else if (KeyState.isDown(20608)) {
			// ===--选定可以选定的水管--===
			KeyState.consume();
			
			byte cursorTile = board[cursorY][cursorX];
			// The first press selects a non-outlet tile; a later press swaps only with an
			// orthogonally adjacent non-outlet tile, otherwise the selection stays.
			if (selX == -1 && selY == -1) {
				if (cursorTile != 7 && cursorTile != 9 && cursorTile != 10 && cursorTile != 8) {
					selX = cursorX;
					selY = cursorY;
				}
			} else {
				int dx = Math.abs(selX - cursorX);
				int dy = Math.abs(selY - cursorY);
				byte selTile = board[selY][selX];
				//　判断选定的两个水管块是否位于地图的相邻位置
				if ((dx == 0 && dy == 1) || (dx == 1 && dy == 0)) {
					if (selTile != 7 && selTile != 9
							&& selTile != 10 && selTile != 8
							&& cursorTile != 7 && cursorTile != 9
							&& cursorTile != 10 && cursorTile != 8) {
						// 交换两块水管
						board[cursorY][cursorX] = board[selY][selX];
						board[selY][selX] = cursorTile;
						
						selX = -1;
						selY = -1;
					}
				}
			}
		}
		// Solving is tested before time, so a swap that completes the path on the last update
		// still passes.
		if(isSolved()) {
			setState((short) 8);
		} else if (System.currentTimeMillis() - startTime > props[16] * 1000) {
			setState((short) 6);
			startTime = -2;			
		}
	}
	
	/*
	 * 超时失败。按键后重置地图，并写入失败时的结果值。
	 */
	public final void updateDying() {
		if (KeyState.isDown(20480)) {
			KeyState.consume();
			
			// 重新生成地图，准备重新进入
			generateBoard();
			clearFlag(8);
			clearFlag(16);
			setState((short) 0);
			
			short flagIndex = props[17];
			short failValue = props[19];
			if (flagIndex >= 0) {
				// A negative props[17] means no result slot is written.
				GameWorld.eventFlags[flagIndex] = failValue;
			}
		}
	}
	
	/*
	 * 通过。按键后重置地图，并写入成功时的结果值。
	 */
	public final void updateDone() {
		if (KeyState.isDown(20480)) {
			KeyState.consume();
			
			// 重新生成地图，准备重新进入
			generateBoard();
			clearFlag(8);
			clearFlag(16);
			setState((short) 0);
			
			short flagIndex = props[17];
			short passValue = props[18];
			if (flagIndex >= 0) {
				GameWorld.eventFlags[flagIndex] = passValue;
			}
		}
	}
	
	public final void paint(Graphics g, int sx, int sy) {
	    // 清屏
	    g.setColor(0x000000);
	    g.fillRect(0, 0, 240, 320);
	    animFrame++;
	    
	    // 获取图标集
	    IconSet iconSet = GameWorld.iconSets[props[6]];
	    
	    // 绘出水管地图
	    for (int i = 0; i < board.length; i++) {
	    	for (int j = 0; j < board[i].length; j++) {
	    		// Cells are 25 pixels apart starting at (45, 85); row 2, column 3 sits at (120,
	    		// 135), and its icon is drawn centred 12 pixels in.
	    		int y = 85 + i * 25;
	    		int x = 45 + j * 25;
	    		
	    		short anim = 0;
				// Cells reached by the last isSolved walk use the connected frame from column 1.
				if (visited[i][j] == 1) {
					anim = tileTable[board[i][j]][1]; 
				} else {
					anim = tileTable[board[i][j]][0];
				}
				
	    		iconSet.draw(g, anim, 0, x + 12, y + 12, false);
	    		
	    		if (i == cursorY && j == cursorX) {
	    			g.setColor(0x00ff00);
	    			g.drawRect(x, y, 24, 24);
	    			g.drawRect(x + 1, y + 1, 22, 22);
	    		}
	    		if (i == selY && j == selX) {
	    			g.setColor(255, 139, 119);
	    			g.drawRect(x, y, 24, 24);
	    			g.drawRect(x + 1, y + 1, 22, 22);
	    			Drawing.drawBox(g, x, y, 25, 25, 0xff0000, animFrame, 25);
	    			Drawing.drawBox(g, x, y, 25, 25, 0xff0000, animFrame + 50, 25);
	    		}
	    	}
	    }
	    
	    // 绘制提示语
	    switch (props[3]) {
	    // 0(S0)：提示按任意键开始，其他状态则为按确定键返回
	    case 0:
	    	GeomUtil.drawOutlinedText(g, "\u6309\u4efb\u610f\u952e\u5f00\u59cb", 120, 
	    			160 - g.getFont().getHeight() / 2, Graphics.HCENTER | Graphics.TOP, 
	    			0xffffff, 0x000000);
	    	secondsLeft = props[16];
	    	break;
	    case 1:
	    	// Integer division truncates, so 29500 ms left shows 29.
	    	int msLeft = (int) (props[16] * 1000 - (System.currentTimeMillis() - startTime));
	    	secondsLeft = msLeft / 1000;
	    	break;
	    case 6:
	    	secondsLeft = 0;
	    	GeomUtil.drawOutlinedText(g, "\u65f6\u95f4\u8017\u5c3d", 120, 
	    			160 - g.getFont().getHeight() / 2, Graphics.HCENTER | Graphics.TOP, 
	    			0xff0000, 0x000000);
		    GeomUtil.drawOutlinedText(g, "\u6309\u786e\u5b9a\u952e\u8fd4\u56de", 120, 
		    		160 + g.getFont().getHeight() / 2, Graphics.HCENTER | Graphics.TOP, 
		    		0xffffff, 0x000000);
	    	break;
	    case 8:
	    	GeomUtil.drawOutlinedText(g, "\u901a\u8fc7", 120, 
	    			160 - g.getFont().getHeight() / 2, Graphics.HCENTER | Graphics.TOP, 
	    			0xff0000, 0x000000);
		    GeomUtil.drawOutlinedText(g, "\u6309\u786e\u5b9a\u952e\u8fd4\u56de", 120, 
		    		160 + g.getFont().getHeight() / 2, Graphics.HCENTER | Graphics.TOP, 
		    		0xffffff, 0x000000);
	    	break;
	    }
	    // 显示剩余时间
	    drawNumber(g, secondsLeft + "", 120, 55, secondsLeft < 10);
	}
	
	private boolean canConnect(int tile, int nextTile, int dir) {
		// Both sides must open toward each other: the current tile in direction dir and the
		// neighbour in reverseDirection(dir), with columns 2 to 5 meaning left, right, up and
		// down.
		if(tileTable[tile][2 + dir] == 1 && tileTable[nextTile][2 + reverseDirection((short) dir)] == 1) {
			return true;
		}
		return false;
	}
	
	private boolean isSolved() {
		for (int i = 0; i < visited.length; i++) {
			for (int j = 0; j < visited[i].length; j++) {
				visited[i][j] = 0;
			}
		}
		// Walks greedily from the start: at each cell it takes the first opening, in the order
		// left, right, up, down, that leads in bounds to a connecting unvisited neighbour. The
		// walk ends when no opening qualifies, and because cells are never revisited it covers at
		// most 36 cells.
		int dir = -1;
		int curX = startX;
		int curY = startY;
		visited[startY][startX] = 1;
		
		do {
			byte tile = board[curY][curX];
			int nextX = -1;
			int nextY = -1;
			
			// 方向辨别（左右上下进行辨别）
			for (int i = 0; i <= 3; i++) {
				// dir is reset for each direction, so it stays non-negative only after a
				// successful move, which keeps the do-while going.
				dir = -1;
				if (tileTable[tile][2 + i] == 1) {	// 该方向有接口
					dir = i;
					
					switch (dir) {
						case 0:
							nextX = curX - 1;
							nextY = curY;
							break;
						case 1:
							nextX = curX + 1;
							nextY = curY;
							break;
						case 2:
							nextX = curX;
							nextY = curY - 1;
							break;
						case 3:
							nextX = curX;
							nextY = curY + 1;
							break;
					}
					
					// 地图水路判断：在地图内、可连通且未经过时前进一格
					if (nextX >= 0 && nextX < 6 && nextY >= 0 && nextY < 6
							&& canConnect(board[curY][curX], board[nextY][nextX], dir)
							&& visited[nextY][nextX] == 0) {
						curX = nextX;
						curY = nextY;
						visited[curY][curX] = 1;
						break;
					}
					dir = -1;
				}
			}
		} while (dir >= 0);
		
		// Solved exactly when the walk reached the end outlet.
		if (visited[endY][endX] == 1)
			return true;
		return false;
	}
	
	/*
	 * 用数字图标绘制数字串。
	 */
    private void drawNumber(Graphics g, String num, int ox, int oy, boolean hilite) {
    	if (num == null)
    		return;
    	
    	IconSet iconSet = GameWorld.iconSets[props[6]];
    	// Centres with 12 pixels per character but advances 14 per digit; for "30" the digits
    	// start at x 108 and 122.
    	ox -= (num.length() * 12) / 2;
    	int digit = 0;
    	
		for (int i = 0; i < num.length(); i++) {
			// Each character's value selects the frame of icon 20, or of icon 21 when highlighted.
			digit = (num.charAt(i) - '0');
    	
			if (hilite) {
				iconSet.draw(g, 21, digit, ox, oy, false);
			} else {
				iconSet.draw(g, 20, digit, ox, oy, false);
			}
			ox += 14;
		}
    }
}
