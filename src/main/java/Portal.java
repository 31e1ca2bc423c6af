/**
 * A non-drawing actor that, in mode 1, sends the player elsewhere. It fires when the player's
 * position is inside its rectangle, or when forceEnter is set, provided it is not already
 * GameWorld.activePortal. On firing, it marks the previously active portal with portalState −1 and
 * clears its own flag 256. It then looks up the destination from props[1], becomes the active
 * portal, sets portalTimer to −1, resets heroes[0] to state 0 if that hero has flag 8, and clears
 * the key state.
 */
public final class Portal extends Actor2 {

    public boolean forceEnter;  // 为真时不检查玩家位置直接触发
    public int mode;
    public int portalState;  // 被新的传送门取代时为 -1

    public final void initCounters() {
        this.counters = new int[this.dataLength()];
    }

    public final int dataLength() {
        return 21;
    }

    public final void updateAnimation() {
    }

    public Portal(int newMode) {
        this.forceEnter = false;
        this.mode = newMode;
    }

    /**
     * Mode 0 removes itself at once. Mode 1 fires when the player enters its area (or forceEnter
     * is set), unless it is already the active portal.
     */
    public final boolean handleAction() {
        if (this.mode == 0) {
            this.remove();
            return true;
        } else if (this.mode == 1 && GameWorld.activePortal != this) {
            Actor2 player = GameWorld.player;
            short[] area = this.getRect();
            if (forceEnter ||
                    GeomUtil.pointInRect(player.props[8], player.props[9], area[0], area[1], area[2], area[3])) {
                if (GameWorld.activePortal != null && GameWorld.activePortal != this) {
                    GameWorld.activePortal.portalState = -1;
                    this.clearFlag(256);
                }
                GameWorld.portalDestination = GameWorld.findDestination(this.props[1]);
                GameWorld.activePortal = this;
                GameWorld.portalTimer = -1;
                // The loop bound of 1 means only heroes[0] is ever reset.
                for (int i = 0; i < 1; ++i) {
                    if (GameWorld.heroes[i].hasFlag(8)) {
                        GameWorld.heroes[i].setState((short) 0);
                    }
                }
                KeyState.reset();
            }
        }

        return true;
    }
}
