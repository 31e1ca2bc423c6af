/**
 * 物品栏里的一摞物品。每摞上限为 GoodsTable.goodsValueTable[id][0]。
 */
public final class Item {
	public int type;
	public int id;
	public int count;

	public static final Item create(int type, int id, int count) {
		Item item = new Item();
		item.type = type;
		item.id = id;
		item.count = count;
		return item;
	}

	/*
	 * 放入最多 n 个，返回实际放入的数量。
	 */
	public final int add(int n) {
		// room goes negative if count already exceeds the cap, and put is then clamped to 0. With
		// a cap of 10 and a count of 7, add(5) puts 3.
		int room = GoodsTable.goodsValueTable[id][0] - count;
		int put = n < room ? n : room;
		if (put < 0) {
			put = 0;
		}
		count += put;
		return put;
	}

	/*
	 * 取出最多 n 个，返回实际取出的数量。
	 */
	public final int remove(int n) {
		// At most count is taken, so count never drops below zero for n of zero or more.
		int out = n < count ? n : count;
		count -= out;
		return out;
	}

	/*
	 * 使用一个：按 goodsCountTable 的弹药行给武器补充弹药（-2 为武器1，-1 为武器2）。
	 */
	public final void applyTo(SoldierUnit soldier) {
		short[] goods = GoodsTable.goodsCountTable[id];
		// The row is read in groups of countColumns shorts: a code, then the low and high ends of
		// a random refill.
		for (int k = 0; k < goods.length; k += GoodsTable.countColumns) {
			if (goods[k] == -2) {
				soldier.addStock(1, GeomUtil.randomInRange(goods[k + 1], goods[k + 2]));
			} else if (goods[k] == -1) {
				soldier.addStock(2, GeomUtil.randomInRange(goods[k + 1], goods[k + 2]));
			}
		}
		// Exactly one item of this type and id is removed, whatever the row held.
		SoldierUnit.removeItem(type, id, 1);
	}
}
