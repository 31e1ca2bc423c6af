import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

/* Moving, fighting, the inventory and blocks on level 1: the soldier starts at (320, 100) facing down. */
public class SoldierTest {
	private static final int UP = 1, DOWN = 2, LEFT = 4, RIGHT = 8, KEY0 = 16, KEY1 = 32, FIRE = 16384, STAR = 1024, POUND = 2048;
	private SoldierUnit p;

	@Before
	public void setUp() {
		Host.start();
		KeyState.reset();
		// These statics outlive a test. They are cleared before load so the level's starting items
		// land in an empty inventory.
		Arrays.fill(SoldierUnit.items, null);
		SoldierUnit.weaponIndex = 0;
		SoldierUnit.aimTimer = 0;
		SoldierUnit.climbedTop = null;
		GameWorld.load();
		p = GameWorld.player;
	}

	private static void frames(int keys, int n) {
		// Keys stay down after return. Callers must set 0 themselves to let go.
		KeyState.currentKeys = keys;
		for (int i = 0; i < n; i++) {
			GameWorld.step();
		}
	}

	private static void tap(int keys) {
		frames(keys, 1);
		frames(0, 1);
	}

	/* Holds fire until the gun's stock changes (the shot), then lets go; returns the state the shot left. */
	private int holdFireUntilShot() {
		int stock = p.getStock(SoldierUnit.weaponIndex);
		for (int i = 0; i < 20 && p.getStock(SoldierUnit.weaponIndex) == stock; i++) {
			frames(FIRE, 1);
		}
		assertEquals(stock - 1, p.getStock(SoldierUnit.weaponIndex));
		// Released so later steps do not keep firing.
		KeyState.currentKeys = 0;
		return p.props[3];
	}

	/* Takes every enemy and barrel but the given ones out of play; the kept heroes stand still. */
	private static void onlyTargets(Actor2... keep) {
		for (Actor2 a : GameWorld.actors) {
			if (a != null && (a.counters[1] == 4 || a.counters[1] == 5 || a instanceof Cannon) && !Arrays.asList(keep).contains(a)) {
				a.clearFlag(8);
			}
		}
		for (Actor2 a : keep) {
			if (a instanceof Hero) {
				a.waitTicks = 10000;
				a.counters[17] = -1;
			}
		}
	}

	private static Object field(Class<?> c, Object o, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		// setAccessible reads private fields. A null object reads a static one.
		f.setAccessible(true);
		return f.get(o);
	}

	/* A tap turns (a diagonal too), a hold walks with the camera following, a double tap dashes. */
	@Test
	public void moveTapTurnsHoldWalksDoubleTapDashes() {
		tap(LEFT);
		// A tap of left leaves direction 0, and KEY1 turns to 4 without leaving (320, 100).
		assertEquals(0, p.props[15]);
		tap(KEY1);
		assertEquals(4, p.props[15]);
		assertEquals(320, p.getX());
		assertEquals(100, p.getY());
		assertEquals(0, p.props[3]);

		frames(DOWN, 30);
		assertEquals(1, p.props[3]);
		assertEquals(3, p.props[15]);
		// 30 frames walk 84 pixels, 100 to 184, and the camera keeps the soldier 160 below its
		// top.
		assertEquals(184, p.getY());
		assertEquals(p.getY() - 160, Camera.getCameraY());
		frames(0, 8);
		assertEquals(0, p.props[3]);

		tap(DOWN);
		// The press right after a tap is a double press, starting the dash (12), which covers 32
		// pixels.
		frames(DOWN, 1);
		assertEquals(12, p.props[3]);
		frames(0, 6);
		assertEquals(0, p.props[3]);
		assertEquals(184 + 32, p.getY());
	}

	/* A punch hurts a hero in reach; # cycles the guns and names them; an empty gun reloads, aims, shoots. */
	@Test
	public void fightPunchCycleReloadAimShoot() throws Exception {
		Actor2 hero = GameWorld.getActor(1);
		onlyTargets(hero);
		hero.setLocation((short) 330, (short) 100);
		// The hero stands 10 to the right, within punch reach, and drops to 50.
		tap(FIRE);
		frames(0, 10);
		assertTrue(p.hitLanded);
		assertEquals(50, hero.counters[4]);
		assertEquals(0, p.props[3]);

		String[] names = { "手枪", "步枪", "徒手" };
		for (int i = 0; i < 3; i++) {
			tap(POUND);
			assertEquals((i + 1) % 3, SoldierUnit.weaponIndex);
			assertEquals(names[i], field(Drawing.class, null, "notice"));
		}
		tap(POUND);
		assertEquals(1, SoldierUnit.weaponIndex);
		assertEquals(0, p.getStock(1));

		hero.setLocation((short) 320, (short) 200);
		// Firing an empty gun with magazines reloads (16), then selects (13). One magazine of
		// three is used and loads 5 to 8 rounds.
		frames(FIRE, 1);
		assertEquals(16, p.props[3]);
		frames(0, 12);
		assertEquals(13, p.props[3]);
		assertEquals(2, SoldierUnit.items[0].count);
		int stock = p.getStock(1);
		assertTrue(stock >= 5 && stock <= 8);
		assertSame(hero, p.target);

		// Holding fire aims (19). Letting go shoots one round, taking the hero from 50 to 35.
		frames(FIRE, 3);
		assertEquals(19, p.props[3]);
		frames(0, 8);
		assertEquals(stock - 1, p.getStock(1));
		assertEquals(35, hero.counters[4]);
		assertEquals(13, p.props[3]);
	}

	/* The level's starting items are in the inventory, 14 and 15 unlocked the guns, the reserves come from them. */
	@Test
	public void inventoryStartsWithTheLevelsItems() throws Exception {
		int[][] start = { { 1, 3 }, { 2, 2 }, { 14, 1 }, { 15, 1 } };
		for (int i = 0; i < start.length; i++) {
			assertEquals(start[i][0], SoldierUnit.items[i].id);
			assertEquals(start[i][1], SoldierUnit.items[i].count);
		}
		assertNull(SoldierUnit.items[4]);
		assertTrue(Arrays.equals(new boolean[] { true, true, true }, (boolean[]) field(SoldierUnit.class, p, "weaponUnlocked")));
		int r1 = p.getReserve(1), r2 = p.getReserve(2);
		// Three item-1 magazines of 5 to 8 give 15 to 24 in steps of 3. Two item-2 ones give 20 to
		// 30, even.
		assertTrue(r1 % 3 == 0 && r1 >= 15 && r1 <= 24);
		assertTrue(r2 % 2 == 0 && r2 >= 20 && r2 <= 30);
	}

	/* 0 grabs a block, the grab axis pushes both, fire lets go; a low block is climbed on and off. */
	@Test
	public void blockGrabPushReleaseClimbOnAndOff() {
		Actor b = (Actor) GameWorld.getActor(8);
		p.setLocation((short) 240, (short) 140);
		p.setDirection((short) 1);
		tap(KEY0);
		assertEquals(14, p.props[3]);
		assertTrue(b.hasStatus(4));
		// Up is off the grab axis, so neither moves.
		frames(UP, 4);
		assertEquals(240, p.getX());
		assertEquals(140, p.getY());
		frames(0, 1);
		frames(RIGHT, 12);
		assertEquals(14, p.props[3]);
		assertEquals(20, b.getX() - 260);
		assertEquals(20, p.getX() - 240);
		frames(0, 1);
		tap(FIRE);
		assertEquals(0, p.props[3]);
		assertFalse(b.hasStatus(4));

		frames(RIGHT, 1);
		// One press of right toward the low block climbs (15). The soldier ends at props[4] 15 and
		// x 274, and stepping off gives 10.
		assertEquals(15, p.props[3]);
		frames(0, 8);
		assertEquals(0, p.props[3]);
		assertEquals(15, p.props[4]);
		assertEquals(274, p.getX());
		frames(RIGHT, 12);
		frames(0, 8);
		assertEquals(b.getX() + 16, p.getX());
		frames(RIGHT, 1);
		assertEquals(15, p.props[3]);
		frames(0, 8);
		assertEquals(0, p.props[3]);
		assertEquals(10, p.props[4]);
		assertEquals(b.getX() + 30, p.getX());
		assertNull(SoldierUnit.climbedTop);
		assertFalse(b.hasStatus(2));
	}

	/* A pushed block stops short of another block; a pull with the wall behind the soldier does not move the block
	 * onto him (he walks after letting go); the barrel let go of keeps the status beams hit; a shot lets go of a block. */
	@Test
	public void blocksStopAtBlocksAndTheSoldierAndTheBarrelIsStillShot() {
		Actor low = (Actor) GameWorld.getActor(8), tall = (Actor) GameWorld.getActor(9), barrel = (Actor) GameWorld.getActor(7);
		p.setLocation((short) 240, (short) 140);
		p.setDirection((short) 1);
		tap(KEY0);
		// Sixty frames of pushing end with the boxes apart and the soldier still 20 behind the
		// block.
		frames(RIGHT, 60);
		assertFalse(GeomUtil.rectsIntersect(low.getCollisionBox(), tall.getCollisionBox()));
		assertEquals(low.getX() - 20, p.getX());
		frames(0, 1);
		tap(FIRE);

		p.setLocation((short) 410, (short) 125);
		p.setDirection((short) 3);
		tap(KEY0);
		frames(UP, 60);
		// The soldier reaches y 16 while the tall block's box stays below it.
		assertEquals(16, p.getY());
		assertTrue(tall.getCollisionBox()[1] > 16);
		frames(0, 1);
		tap(FIRE);
		frames(LEFT, 5);
		assertTrue(p.getX() < 410);

		p.setLocation((short) 186, (short) 186);
		p.setDirection((short) 1);
		tap(KEY0);
		assertTrue(barrel.hasStatus(4));
		tap(FIRE);
		// A beam hitting the let-go barrel sets its state to 6 on the next step.
		assertNotNull(Beam.acquire(p, barrel.getX(), barrel.getY() - 30, 10, 270, 30, 100, 5));
		GameWorld.step();
		assertEquals(6, barrel.props[3]);

		p.setLocation((short) (low.getX() - 20), (short) 140);
		p.setDirection((short) 1);
		tap(KEY0);
		assertNotNull(Beam.acquire(barrel, p.getX(), p.getY() - 30, 10, 270, 30, 100, 5));	// shot while holding: he lets go
		GameWorld.step();
		assertFalse(low.hasStatus(4));
	}

	/* KeyState: a new press is "down" for one update, then "held"; a second press within 6 updates is a double press; consume forgets both. */
	@Test
	public void keyStateTapHoldDoublePressConsume() {
		KeyState.currentKeys = RIGHT;
		KeyState.update();
		assertTrue(KeyState.isDown(RIGHT));
		assertFalse(KeyState.isHeld(RIGHT));
		KeyState.update();
		assertFalse(KeyState.isDown(RIGHT));
		assertTrue(KeyState.isHeld(RIGHT));
		KeyState.currentKeys = 0;
		KeyState.update();
		KeyState.currentKeys = RIGHT;
		KeyState.update();
		assertTrue(KeyState.isDoubleTapped(RIGHT));
		KeyState.update();
		assertFalse(KeyState.isDoubleTapped(RIGHT));

		KeyState.currentKeys = 0;
		// Six idle updates put the next press outside the double-press window.
		for (int i = 0; i < 6; i++) {
			KeyState.update();
		}
		KeyState.currentKeys = RIGHT;
		KeyState.update();
		assertFalse(KeyState.isDoubleTapped(RIGHT));
		KeyState.currentKeys = 0;
		KeyState.update();
		KeyState.currentKeys = RIGHT;
		KeyState.update();
		// Consume clears down and double but leaves held.
		KeyState.consume();
		assertFalse(KeyState.isDown(RIGHT));
		assertFalse(KeyState.isDoubleTapped(RIGHT));
		assertTrue(KeyState.isHeld(RIGHT));
	}

	/* moveBy stops where the map flag lacks bit 2 and, for the soldier, at a block's body. */
	@Test
	public void wallsAndBlocksStopMoveBy() {
		assertEquals(0, GameWorld.map.getFlags(100, 320) & 2);
		p.setLocation((short) 100, (short) 300);
		// Direction 3 adds to y. The soldier stops at 319, one short of the blocked row, and
		// moveBy returns the distance moved.
		assertEquals(19, p.moveBy((short) 3, (short) 40));
		assertEquals(0, p.moveBy((short) 3, (short) 5));
		assertEquals(5, p.moveBy((short) 1, (short) 5));
		assertEquals(319, p.getY());

		p.setLocation((short) 230, (short) 140);
		// Direction 1 adds to x. The block's body stops him after 13.
		assertEquals(13, p.moveBy((short) 1, (short) 20));
		assertEquals(243, p.getX());
	}

	/* An empty gun without a reserve ignores fire (no reload); addStock caps the stock at weaponStats[w][2]. */
	@Test
	public void emptyGunWithoutReserveAndStockCap() {
		p.setWeapon((byte) 2);
		// Removes both item-2 magazines, so weapon 2 has no reserve.
		assertEquals(0, SoldierUnit.removeItem(1, 2, 2));
		assertEquals(0, p.getReserve(2));
		tap(FIRE);
		frames(0, 4);
		assertEquals(0, p.props[3]);
		assertEquals(0, p.getStock(2));
		p.addStock(2, 100);
		// Weapon 2 caps at 30 and weapon 1 at 10.
		assertEquals(30, p.getStock(2));
		p.addStock(1, 100);
		assertEquals(10, p.getStock(1));
	}

	/* The shot that empties the stock goes to select (13) without a reserve and to reload (16) with one. */
	@Test
	public void emptyingShotSelectsOrReloads() {
		onlyTargets();
		p.setWeapon((byte) 2);
		SoldierUnit.removeItem(1, 2, 2);
		// A stock of 1 makes the next shot the emptying one.
		p.addStock(2, 1);
		int state = holdFireUntilShot();
		assertEquals("the shooter's HP after its last round", 100, p.counters[4]);
		assertEquals(13, state);
		SoldierUnit.addItem(1, 2, 1);
		p.addStock(2, 1);
		assertEquals(16, holdFireUntilShot());
	}

	/* addItem / removeItem / applyItem / discardItem outcomes. */
	@Test
	public void inventoryAddRemoveUse() {
		Arrays.fill(SoldierUnit.items, null);
		// Item 3 stacks to 9, so 12 fill two slots.
		assertEquals(0, SoldierUnit.addItem(1, 3, 12));
		assertEquals(9, SoldierUnit.items[0].count);
		assertEquals(3, SoldierUnit.items[1].count);
		assertEquals(0, SoldierUnit.removeItem(1, 3, 5));
		assertEquals(4, SoldierUnit.items[0].count);
		// Removing more than held still returns 0 and clears both stacks. Removing from nothing
		// returns -1.
		assertEquals(0, SoldierUnit.removeItem(1, 3, 10));
		assertNull(SoldierUnit.items[0]);
		assertNull(SoldierUnit.items[1]);
		assertEquals(-1, SoldierUnit.removeItem(1, 3, 1));

		// Item 14 stacks to 1. Forty do not fit, so every slot holds one and -1 is returned.
		assertEquals(-1, SoldierUnit.addItem(1, 14, 40));
		for (int i = 0; i < SoldierUnit.items.length; i++) {
			assertEquals(1, SoldierUnit.items[i].count);
		}

		Arrays.fill(SoldierUnit.items, null);
		SoldierUnit.addItem(1, 1, 1);
		Item mag = SoldierUnit.items[0];
		assertTrue(p.getReserve(1) > 0);
		assertEquals(0, p.applyItem(mag));
		assertNull(SoldierUnit.items[0]);
		assertEquals(0, p.getReserve(1));
		assertTrue(p.getStock(1) >= 5);
		// Discarding an item already used up returns -1.
		assertEquals(-1, SoldierUnit.discardItem(mag));
		SoldierUnit.addItem(1, 2, 1);
		assertEquals(0, SoldierUnit.discardItem(SoldierUnit.items[0]));
		assertEquals(0, p.getReserve(2));
	}

	/* Using one magazine of two leaves one: the reserve must be one magazine's worth (5..8). */
	@Test
	public void reserveFollowsAMagazineUsed() {
		Arrays.fill(SoldierUnit.items, null);
		SoldierUnit.addItem(1, 1, 2);
		p.applyItem(SoldierUnit.items[0]);
		assertEquals(1, SoldierUnit.items[0].count);
		assertTrue("reserve " + p.getReserve(1), p.getReserve(1) <= 8);
	}

	/* Select ranks in-arc targets first, closer first among them; * moves to the next. */
	@Test
	public void selectOrdersCandidates() {
		Actor2 far = GameWorld.getActor(1), near = GameWorld.getActor(2), side = GameWorld.getActor(7);
		onlyTargets(far, near, side);
		side.counters[20] = 0;
		// From (320, 100) facing down, far is 160 straight below, near is 80 down and 20 left, and
		// side is 70 to the left, outside the arc.
		far.setLocation((short) 320, (short) 260);
		near.setLocation((short) 300, (short) 180);
		side.setLocation((short) 250, (short) 100);
		p.setWeapon((byte) 1);
		p.addStock(1, 5);
		tap(FIRE);
		assertEquals(13, p.props[3]);
		assertSame(near, p.target);
		tap(STAR);
		assertSame(far, p.target);
		tap(STAR);
		assertSame(side, p.target);
		// Selecting side turns the soldier to 0, the direction a left tap gives.
		assertEquals(0, p.props[15]);
	}
}
