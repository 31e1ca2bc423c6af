/**
 * SaveStore 读写的一条记录。
 */
public final class SaveData {
	/**
	 * Plain holder with no logic; SaveStore writes and reads these fields as one record.
	 */
	public int version;
	public int number;
	public String text;
	public String detail;
	public String note;
	public int count;
	public String key;
	public String value;
	public boolean enabled;
	public int total;
	public long time;
}
