// 静态场景(StaticActor)
public final class StaticActor extends Actor2 {
    public final void initCounters() {
        this.counters = new int[this.dataLength()];
    }

    public final int dataLength() {
        return 21;
    }

    /**
     * Empty, so this actor's animation never follows its state.
     */
    public final void updateAnimation() {
    }
}
