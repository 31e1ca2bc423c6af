/**
 * 按键状态缓存。
 */
public final class KeyState {
	public static int pressed; // 上一时间周期的按键
	public static int justPressed;	// 当前时间周期新按下的按键
	public static int doubleTapped; // 短时间内连按两次的按键
	public static int pendingClick; // 等待第二次按下的按键
	public static int framesSincePress;	// 距上次新按下的帧数
	public static int currentKeys;	// 从外部获得的完整键盘输入信息
	
	private static int[] history = new int[6];
	
	/*
	 * 初始化。
	 */
	public static final void reset() {
		pressed = 0;
		justPressed = 0;
		doubleTapped = 0;
		pendingClick = 0;
		framesSincePress = 0;
		currentKeys = 0;
		for (int i = 0; i < history.length; i++) {
			history[i] = 0;
		}
	}
	
	/*
	 * 更新键盘状态。
	 */
	public static final void update() {
		// 由上一周期的按键求出本周期新按下的键
		// Keys down now that were not down last update.
		justPressed = ~pressed & currentKeys;
		pressed = currentKeys;
		
		// Counts updates since the last new press; reset to 0 when a press starts a possible
		// double tap.
		framesSincePress++;
		if (justPressed != 0) {
			// The same key set pressed again while the counter is under 6 is a double tap.
			// Example: a first press resets the counter to 0, and a repeat on the fifth update
			// after it still qualifies; pendingClick then clears, so a third press starts over.
			if (pendingClick != 0
					&& framesSincePress < 6
					&& pendingClick == justPressed) {
				doubleTapped = justPressed;
				pendingClick = 0;
			} else {
				framesSincePress = 0;
				doubleTapped = 0;
				pendingClick = justPressed;
			}
		} else if (doubleTapped != 0){	
			doubleTapped = 0;
		}
	}
	
	public static final boolean isDown(int key) {
		// Reports only keys new this update, not keys held.
		if ((justPressed & key) != 0) {
			return true;
		}
		return false;
	}
	
	/*
	 * 按住且不是本周期新按下的键：轻按一下只转身，按住才走。
	 */
	public static final boolean isHeld(int key) {
		return (pressed & key) != 0 && (justPressed & key) == 0;
	}
	
	/*
	 * 短时间内连按两次的键（doubleTapped）。
	 */
	public static final boolean isDoubleTapped(int key) {
		return (doubleTapped & key) != 0;
	}
	
	/*
	 * 忘掉本周期的新按键与连按，同一次按键不再被别处读到。
	 */
	public static final void consume() {
		justPressed = 0;
		doubleTapped = 0;
	}
	
}
