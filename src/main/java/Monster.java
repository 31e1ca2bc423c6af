// 怪物
public final class Monster extends Actor2 {

    /**
     * Indexed by state and then direction. Only states 0, 1, 3 and 4 have frames, and every other
     * state keeps its current animation.
     */
    public static final short[][] frameTable = new short[][]{
        {0, 0, 1, 2},
        {3, 3, 4, 5},
        new short[0],
        {0, 0, 1, 2},
        {3, 3, 4, 5},
        new short[0],
        new short[0],
        new short[0],
        new short[0],
        new short[0],
        new short[0],
        new short[0],
    };

    /**
     * Allocates the counters and fills none of them, so all 21 start at zero.
     */
    public final void initCounters() {
        this.counters = new int[this.dataLength()];
    }

    public final int dataLength() {
        return 21;
    }

    public final void updateAnimation() {
        if (frameTable[this.props[3]].length > 0) {
            setAnimation(frameTable[this.props[3]][this.props[15]]);
        }
    }

}
