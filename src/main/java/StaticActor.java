// 静态场景(StaticActor)
public final class StaticActor extends Actor2 {
    /**
     * The counter array is allocated only so shared base-class code can index it.
     */
    public final void initCounters() {
        this.counters = new int[this.getFrameCount()];
    }

    public final int getFrameCount() {
        return 21;
    }

    public final void updateAnimation() {
    }
}
