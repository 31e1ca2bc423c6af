/*
 * Runs a three-column slot-style scene: a key press in the waiting state starts the columns
 * scrolling, and separate keys stop each column. A stopping column creeps down one pixel a frame
 * until a tile's y hits the column's vertical centre, and that tile's index is recorded. Once all
 * three columns have stopped the state becomes 8, and updateDone compares the recorded indices
 * with props[18..20] to pick the value written into GameWorld.eventFlags. initCounters must run
 * before resetPositions, which needs layout and tiles. paint switches on props[3], whose cases 0,
 * 1 and 8 match the values passed to setState.
 */
import javax.microedition.lcdui.Graphics;

/**
 * 三列滚动图块，按键依次停止各列
 */
public final class PressKeyScene extends Actor2 {
    private short[][][] tiles;
    /**
     * Per column: [0] is 0 while scrolling, 1 while stopping and 2 once stopped; [1] is the tile
     * index recorded at the stop.
     */
    private short[][] states;
    private int speed;
    /**
     * Rows hold x, y, width and height in entries 1 to 4; rows 1 to 3 are the column rectangles.
     */
    private int[][] layout;
    private int stepX;
    private int stepY;

    public final void initCounters() {
        this.counters = new int[dataLength()];
        this.layout = Drawing.layoutRects();
        this.stepX = this.layout[1][3];
        // Column 1's height split into three gives the vertical spacing used for every column.
        this.stepY = this.layout[1][4] / 3;
        this.speed = this.props[16];
        // Each tile holds {x, y, tile index}; props[17] is the count of tiles per column and also
        // the range of tile indices.
        this.tiles = new short[3][this.props[17]][3];
        resetPositions();
    }

    public final int dataLength() {
        return 21;
    }

    public final void reset() {
    }

    public final void resetPositions() {
        if (this.states == null) {
            this.states = new short[3][2];
        }
        for (int i = 0; i < this.states.length; i++) {
            for (int j = 0; j < this.states[i].length; j++) {
                this.states[i][j] = 0;
            }
        }
        for (int i = 0; i < this.tiles.length; i++) {
            for (int j = 0; j < this.tiles[i].length; j++) {
                // Tiles sit at the horizontal centre of their column, using column 1's width.
                this.tiles[i][j][0] = (short) (this.layout[1 + i][1] + this.stepX / 2);
                this.tiles[i][j][1] = (short) (this.layout[1 + i][2] + this.stepY * j + this.stepY / 2);
                if (j == 1) {
                    // The middle tile of each column starts on the target index in props[18..20].
                    this.tiles[i][j][2] = this.props[18 + i];
                } else {
                    this.tiles[i][j][2] = (short) GeomUtil.randomInt(this.props[17]);
                }
            }
        }
        setState((short) 0);
    }

    public final void updateWaiting() {
        // The all-ones mask lets any key start the run.
        if (KeyState.isDown(0xffffffff)) {
            KeyState.consume();
            setState((short) 1);
        }
    }

    public final void updateRunning() {
        int j;
        short t[] = null;
        for (int i = 0; i < this.tiles.length; i++) {
            for (j = 0; j < this.tiles[i].length; j++) {
                t = this.tiles[i][j];
                if (this.states[i][0] == 1) {
                    t[1]++;
                    // Exact equality is reachable because a stopping column moves one pixel per
                    // frame; e.g. a column at y 40 with height 90 stops when a tile's y reaches
                    // 85.
                    if (t[1] == this.layout[1 + i][2] + this.layout[1 + i][4] / 2) {
                        this.states[i][0] = 2;
                        this.states[i][1] = t[2];
                    }
                } else if (this.states[i][0] == 0) {
                    // Later columns scroll slower; with speed 6 the columns move 6, 5 and 4 pixels
                    // a frame.
                    t[1] += this.speed - i;
                }
            }
            // 移出底部的图块接回到下一块的上方
            for (j = this.tiles[i].length - 1; j >= 0; j--) {
                t = this.tiles[i][j];
                if (t[1] > this.layout[i + 1][2] + this.layout[i + 1][4] + this.stepY / 2) {
                    // The wrapped tile is placed stepX above tile j+1, or above tile 0 for the
                    // last tile.
                    t[1] = (short) (this.tiles[i][j == this.tiles[i].length - 1 ? 0 : j + 1][1] - this.stepX);
                }
            }
        }
        // The else-if chain handles at most one stop key per frame, and the key is consumed even
        // when its column is already stopping.
        if (KeyState.isDown(4)) {
            KeyState.consume();
            if (this.states[0][0] == 0) {
                this.states[0][0] = 1;
            }
        } else if (KeyState.isDown(16512)) {
            KeyState.consume();
            if (this.states[1][0] == 0) {
                this.states[1][0] = 1;
            }
        } else if (KeyState.isDown(8)) {
            KeyState.consume();
            if (this.states[2][0] == 0) {
                this.states[2][0] = 1;
            }
        }
        // All three columns must have reached state 2 before the scene moves to state 8.
        boolean allDone = true;
        for (j = 0; j < this.states.length; j++) {
            if (this.states[j][0] != 2) {
                allDone = false;
                break;
            }
        }
        if (allDone) {
            setState((short) 8);
        }
    }

    public final void updateDone() {
        // stateTime stops the outcome from being written to eventFlags more than once.
        if (this.stateTime == 0) {
            this.stateTime++;
            boolean allMatch = true;
            for (int j = 0; j < this.states.length; j++) {
                if (this.states[j][1] != this.props[18 + j]) {
                    allMatch = false;
                    break;
                }
            }
            // A negative props[21] means no eventFlags slot is written.
            if (this.props[21] >= 0) {
                if (allMatch) {
                    GameWorld.eventFlags[this.props[21]] = this.props[22];
                } else {
                    GameWorld.eventFlags[this.props[21]] = this.props[23];
                }
            }
        }
    }

    public final void paint(Graphics g, int x, int y) {
        IconSet icons = GameWorld.iconSets[this.props[6]];
        icons.draw(g, 0, 0, this.layout[0][1] + this.layout[0][3] / 2, this.layout[0][2] + this.layout[0][4] / 2, false);
        for (int i = 0; i < this.tiles.length; i++) {
            // Clipping to the column rectangle hides tiles that have scrolled above or below it.
            GameWorld.pushClip(g, this.layout[1 + i], true);
            for (int j = 0; j < this.tiles[i].length; j++) {
                icons.draw(g, 7 + this.tiles[i][j][2], 0, this.tiles[i][j][0], this.tiles[i][j][1], false);
            }
            GameWorld.popClip(g);
        }
        icons.draw(g, 16, 0, this.layout[4][1] + this.layout[4][3] / 2, this.layout[4][2] + this.layout[4][4] / 2, false);
        int cx, cy;
        switch (this.props[3]) {
            case 0:
                g.setColor(0xffffff);
                g.drawString("按任意键开始", this.layout[8][1] + this.layout[8][3] / 2,
                        this.layout[8][2], Graphics.TOP | Graphics.HCENTER);
                break;
            case 1:
            case 8:
                for (int k = 0; k < this.tiles.length; k++) {
                    cx = this.layout[5 + k][1] + this.layout[5 + k][3] / 2;
                    cy = this.layout[5 + k][2] + this.layout[5 + k][4] / 2;
                    // A column shows icon 1+2k while scrolling, 2+2k while stopping, and its
                    // stopped tile's icon once done.
                    if (this.states[k][0] == 0) {
                        icons.draw(g, 1 + k * 2, 0, cx, cy, false);
                    } else if (this.states[k][0] == 1) {
                        icons.draw(g, 2 + k * 2, 0, cx, cy, false);
                    } else if (this.states[k][0] == 2) {
                        icons.draw(g, 7 + this.states[k][1], 0, cx, cy, false);
                    }
                }
                break;
        }
    }
}
