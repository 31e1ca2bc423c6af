/**
 * 存在记录里的两个开关（双倍经验、活动任务）。
 */
public final class GameFlags {
	/**
	 * Both are false until a record sets them.
	 */
	public static boolean doubleExp;
	public static boolean activeStory;
}
