/**
 * A breakable spike. Each beam hit or actor touch takes props[18] off its HP, which starts at
 * props[17], except while it is in state 8 or 12. When HP is at or below zero it enters state 12,
 * where it plays sound 2 once on the first tick. When that animation ends it moves to state 8,
 * which ignores further hits. A non-fatal hit moves it to state 6 unless it is already there. It
 * has no skill.
 */
public class Spike extends Actor2 {

    /**
     * Indexed by state and then direction, with the same frame in all four directions, so the
     * spike never shows its facing.
     */
    public static final short[][] frameTable = new short[][]{
        {0, 0, 0, 0},
        new short[0],
        new short[0],
        {0, 0, 0, 0},
        new short[0],
        new short[0],
        {1, 1, 1, 1},
        new short[0],
        {3, 3, 3, 3},
        new short[0],
        new short[0],
        new short[0],
        {2, 2, 2, 2},
    };

    public void initCounters() {
        this.counters = new int[this.dataLength()];

        this.counters[5] = this.props[17];

        // Current HP in counters[4] starts equal to the maximum in counters[5].
        this.counters[4] = this.counters[5];
    }

    public int dataLength() {
        return 21;
    }

    public void updateAnimation() {
        if (frameTable[this.props[3]].length > 0) {
            setAnimation(frameTable[this.props[3]][this.props[15]]);
        }
    }

    public final int hitByBeam(Beam projectile) {   // 碰撞
        switch (this.props[3]) {
            default:
                this.addHp(-this.props[18]);
                // HP is checked in counters[4] after addHp. Reaching zero or below starts the
                // breaking state, and any other hit shows the hit reaction.
                if (this.counters[4] <= 0) {
                    this.setState((short) 12);
                } else if (this.props[3] != 6) {
                    this.setState((short) 6);
                }
                return 1;
            case 8:
            // States 8 and 12 take no damage but still return 1 to the caller.
            case 12:
                return 1;
        }
    }

    /**
     * Same rule as hitByBeam, so touches and projectiles wear the spike down equally.
     */
    public final int hitByActor(Actor2 actor) {
        switch (this.props[3]) {
            default:
                this.addHp(-this.props[18]);
                if (this.counters[4] <= 0) {
                    this.setState((short) 12);
                } else if (this.props[3] != 6) {
                    this.setState((short) 6);
                }
                return 1;
            case 8:
            case 12:
                return 1;
        }
    }

    public boolean handleAction() {

        if (super.handleAction()) {
            return true;
        }

        switch (this.props[3]) {
            case 12: {
                this.updateBreaking();
                return true;
            }
            default:
                return  false;
        }
    }

    public final void updateDying() {
        if (this.isAnimationDone()) {
            this.setState((short)0);
        }
    }

    public void updateBreaking() {
        ++this.stateTime;
        // The sound plays only on the first tick of breaking, not on every tick.
        if (this.stateTime == 1) {
            SoundPlayer.playSound(2, 1);
        }
        if (this.isAnimationDone()) {
            this.setState((short) 8);
        }
    }

    /**
     * Empty, so a spike ignores skill use.
     */
    public final void startSkill() {
    }

}
