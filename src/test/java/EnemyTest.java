import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/*
 * The enemies and obstacles of level 1, frame by frame through GameWorld.step().
 * Hero 1 (320,500) faces up; hero 2 flashes into static actor 10; Hero2 3 and 4 (4 holds the charge item);
 * monster 5, spike 6, barrel (Cannon) 7.
 */
public class EnemyTest {
	private static final int HUD = 0xfadc3c;	// colour of icon set 5 (the HP icons)
	private SoldierUnit soldier;

	@Before
	public void setUp() {
		Host.start();
		KeyState.reset();
		GameWorld.load();
		soldier = GameWorld.player;
		soldier.setWeapon((byte) 0);
	}

	private static Actor2 actor(int id) {
		return GameWorld.getActor(id);
	}

	/* Takes every actor but the soldier and the given ones out of play. */
	private static void only(int... keep) {
		// Index 0 is never cleared, so the soldier stays; clearing flag 8 takes an actor out of
		// play.
		next: for (int i = 1; i < GameWorld.actors.length; i++) {
			for (int k : keep) {
				if (k == i) {
					continue next;
				}
			}
			GameWorld.actors[i].clearFlag(8);
		}
	}

	private static void put(Actor2 a, int x, int y) {
		a.setLocation((short) x, (short) y);
	}

	private static void step(int frames) {
		for (int i = 0; i < frames; i++) {
			GameWorld.step();
		}
	}

	private static void until(Actor2 a, int state, int frames) {
		// Stops as soon as the state is reached; if the frames run out first, the assert names the
		// actor.
		for (int i = 0; i < frames && a.props[3] != state; i++) {
			GameWorld.step();
		}
		assertEquals("state of actor " + a.props[1], state, a.props[3]);
	}

	private static void untilHurt(Actor2 a, int hp, int frames) {
		// Stops on the first change of HP (counters[4]); it asserts nothing, so the caller checks
		// the amount.
		for (int i = 0; i < frames && a.counters[4] == hp; i++) {
			GameWorld.step();
		}
	}

	/* One frame with a beam flying down into the actor from 30 px above it. */
	private static void shoot(Actor2 a, int knock, int damage) {
		// Angle 270 points down on screen, because the game's angles have y up.
		assertNotNull(Beam.acquire(GameWorld.player, a.getX(), a.getY() - 30, 10, 270, 30, knock, damage));
		GameWorld.step();
	}

	private static void press(int times) {
		// The key is released for a frame each time, so every iteration counts as a new press; a
		// key held over several frames counts once.
		for (int i = 0; i < times; i++) {
			KeyState.currentKeys = 16384;
			GameWorld.step();
			KeyState.currentKeys = 0;
			GameWorld.step();
		}
	}

	/* What Hero2.updateLunge does when its lunge reaches the soldier. */
	private void grab(Actor2 h) {
		assertTrue(soldier.attachHolder(h));
		h.target = soldier;
		h.attackVariant = 1;
		h.setState((short) 5);
	}

	private static int pixel(Image img, int x, int y) {
		int[] rgb = new int[1];
		img.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xffffff;
	}

	private static Image paint() {
		Image img = Image.createImage(240, 320);
		GameWorld.paintWorld(img.getGraphics());
		return img;
	}

	/* Asleep until the camera shows it; then it spots the soldier in its sector, turns to it and shoots. */
	@Test
	public void heroWakesTurnsAndShoots() {
		Actor2 hero = actor(1);
		only(1);
		hero.setDirection((short) 1);
		put(soldier, 384, 423);	// 50 degrees, 100 px: inside the near sector of facing right
		GameWorld.step();
		assertEquals(10, hero.props[3]);
		// The hero leaves state 10 only once the camera shows it, which the next assert checks.
		for (int i = 0; i < 40 && hero.props[3] == 10; i++) {
			GameWorld.step();
		}
		short[] view = Camera.getBounds();
		assertTrue(GeomUtil.pointInRect(hero.getX(), hero.getY(), view[0], view[1], view[2], view[3]));
		until(hero, 12, 3);
		step(1);
		assertEquals(2, hero.props[15]);	// turned up to it; 50 degrees is outside the far sector: no shot yet
		assertEquals(12, hero.props[3]);
		assertEquals(100, soldier.counters[4]);
		put(soldier, 320, 420);
		until(hero, 5, 3);
		untilHurt(soldier, 100, 10);
		// One shot costs the soldier 8 of its 100.
		assertEquals(92, soldier.counters[4]);
		assertEquals(6, soldier.props[3]);
	}

	@Test
	public void heroIsHurtThenKnockedDownOnThirdHit() {
		Actor2 hero = actor(1);
		only(1);
		// Hero 1 starts at 60: three hits of 5 leave 45; the first two only hurt it (6), the third
		// knocks it down (8).
		shoot(hero, 100, 5);
		assertEquals(6, hero.props[3]);
		shoot(hero, 100, 5);
		assertEquals(6, hero.props[3]);
		shoot(hero, 100, 5);
		assertEquals(8, hero.props[3]);
		assertEquals(45, hero.counters[4]);
		until(hero, 0, 20);
		assertTrue(hero.isActive());
	}

	@Test
	public void heroFlashesIntoTargetArea() {
		Actor2 hero = actor(2);
		short[] area = actor(10).getRect();
		only(2, 10);
		soldier.clearFlag(16);	// no target: the hero only uses its skill
		put(soldier, 130, 420);
		Camera.setTarget(soldier, true);
		assertFalse(GeomUtil.pointInRect(hero.getX(), hero.getY(), area[0], area[1], area[2], area[3]));
		hero.setState((short) 0);	// idle with no wait left: the skill comes first
		hero.waitTicks = 0;
		GameWorld.step();
		assertEquals(9, hero.props[3]);
		for (int i = 0; i < 200 && hero.props[3] != 13; i++) {
			GameWorld.step();
		}
		assertEquals(13, hero.props[3]);
		until(hero, 0, 40);
		assertTrue(GeomUtil.pointInRect(hero.getX(), hero.getY(), area[0], area[1], area[2], area[3]));
	}

	@Test
	public void hero2ChasesLungesGrabsAndIsThrownOff() {
		Actor2 h = actor(3);
		only(3);
		h.props[35] = 100;	// always lunge
		put(soldier, 420, 700);
		Camera.setTarget(soldier, true);
		until(h, 12, 3);
		soldier.setDirection((short) 5);	// a diagonal facing, which the break-free animation lacks
		int x = h.getX();
		until(h, 14, 40);
		assertTrue(h.getX() < x);
		until(soldier, 18, 10);
		assertEquals(5, h.props[3]);
		assertEquals(1, h.attackVariant);
		press(5);
		assertEquals(17, soldier.props[3]);
		until(h, 15, 10);
		until(soldier, 0, 10);
	}

	@Test
	public void chargedHero2AbsorbsFirstHitThenAttacksCharged() {
		Actor2 h = actor(4);
		only(4);
		put(soldier, 125, 700);
		Camera.setTarget(soldier, true);
		shoot(h, 100, 5);
		assertEquals(16, h.props[3]);
		// The absorbed hit leaves HP at 40; a later hit of 5 brings it to 35.
		assertEquals(40, h.counters[4]);
		until(h, 5, 30);
		assertEquals(2, h.attackVariant);
		untilHurt(soldier, 100, 10);
		assertEquals(88, soldier.counters[4]);	// the charged attack frame's 12
		shoot(h, 100, 5);
		assertEquals(35, h.counters[4]);
		assertEquals(6, h.props[3]);
	}

	@Test
	public void hero2StateAndChargeSurviveSaveAndLoad() throws Exception {
		Actor2 h = actor(4);
		only(4);
		shoot(h, 100, 5);
		assertEquals(16, h.props[3]);
		short[] props = h.props.clone();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		h.writeState(new DataOutputStream(bytes));
		// Reloading replaces the actors, so h is fetched again before the saved bytes are read
		// into it.
		GameWorld.load();
		only(4);
		h = actor(4);
		h.readState(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
		assertArrayEquals(props, h.props);
		until(h, 0, 10);
		shoot(h, 100, 5);	// still charged: this hit is not absorbed
		assertEquals(35, h.counters[4]);
		assertEquals(6, h.props[3]);
	}

	@Test
	public void monsterWalksAndTurnsAtWall() {
		Actor2 m = actor(5);
		only(5);
		put(m, 40, 280);	// walking left, the border wall ends at x 16
		step(10);
		// The monster walks 1 px per frame: 40 - 10 = 30.
		assertEquals(30, m.getX());
		step(20);
		// By then it has reached the wall at x 16 and turned to direction 1, walking on at 1 px
		// per frame.
		assertEquals(1, m.props[15]);
		assertEquals(1, m.props[3]);
		int x = m.getX();
		step(5);
		assertEquals(x + 5, m.getX());
	}

	@Test
	public void spikeShakesBreaksAndStaysBroken() {
		Actor2 s = actor(6);
		only(6);
		shoot(s, 100, 5);
		assertEquals(6, s.props[3]);
		shoot(s, 100, 5);
		assertEquals(6, s.props[3]);
		// Each hit takes the spike's own props[18], not the beam's 5: 30 - 2 * props[18].
		assertEquals(30 - 2 * s.props[18], s.counters[4]);
		until(s, 0, 10);
		shoot(s, 100, 5);
		assertEquals(12, s.props[3]);
		// Breaking (12) runs out into broken (8), which no later hit changes.
		until(s, 8, 20);
		shoot(s, 100, 5);
		assertEquals(8, s.props[3]);
		step(20);
		assertEquals(8, s.props[3]);
	}

	@Test
	public void cannonBlowsUpHurtsSoldierInBlastAndStaysBlown() {
		Actor2 c = actor(7);
		only(7);
		put(soldier, 225, 218);
		shoot(c, 100, 5);
		assertEquals(6, c.props[3]);
		untilHurt(soldier, 100, 15);
		assertEquals(80, soldier.counters[4]);	// the blast frame's 20
		assertEquals(6, soldier.props[3]);
		until(c, 8, 15);
		shoot(c, 100, 5);	// the wreck does not blow up again
		assertEquals(8, c.props[3]);
		step(30);
		assertEquals(8, c.props[3]);
	}

	@Test
	public void hpIconStandsOverActorsWithHp() {
		Actor2 hero = actor(1);
		only(1, 7);
		put(hero, 300, 200);	// screen (100, 200): the icon (24 x 4 full, 8 x 4 low) ends 10 px above its 34 px body
		GameWorld.step();
		Image img = paint();
		// Body top at 200 - 34 = 166 and a 10 px gap put the 4 px icon just above 156, so row 153
		// is inside it; x 90 and 109 both fall in the full icon, while at HP 10 the short icon
		// covers 100 but not 109.
		assertEquals(HUD, pixel(img, 90, 153));
		assertEquals(HUD, pixel(img, 109, 153));
		assertTrue(pixel(img, 1, 160) != HUD);	// the barrel at screen (0, 200) has no HP
		hero.counters[4] = 10;
		img = paint();
		assertEquals(HUD, pixel(img, 100, 153));
		assertTrue(pixel(img, 109, 153) != HUD);
	}

	/* Rules */

	@Test
	public void heroSectorAndRange() {
		Hero hero = (Hero) actor(1);	// facing up: near 120 degrees / 180 px, far 60 degrees / 140 px
		// Hero 1 stands at (320,500). (320,400) is 100 px ahead: in both. (320,340) is 160 px:
		// past far's 140. (320,300) is 200 px: past near's 180. (400,420) is 113 px, 45 degrees
		// off facing: inside near's 60 but not far's 30. (420,490) is about 84 degrees off, and
		// (320,600) is behind.
		int[][] cases = { { 320, 400, 1, 1 }, { 320, 340, 1, 0 }, { 320, 300, 0, 0 }, { 400, 420, 1, 0 },
				{ 420, 490, 0, 0 }, { 320, 600, 0, 0 } };
		for (int[] c : cases) {
			put(soldier, c[0], c[1]);
			assertEquals(c[0] + "," + c[1], c[2] == 1, hero.isInRangeOf(soldier));
			assertEquals(c[0] + "," + c[1], c[3] == 1, hero.isInFarRange(soldier));
			// findNearestTarget returns the soldier exactly when it is in the near sector.
			assertEquals(c[2] == 1 ? soldier : null, hero.findNearestTarget());
		}
	}

	@Test
	public void heroDamageToDeath() {
		Actor2 hero = actor(1);
		only(1);
		shoot(hero, -100, 5);	// a knock-back beam only hurts a normal-speed hero
		assertEquals(6, hero.props[3]);
		hero.props[37] = 1;	// double speed: it knocks it down
		shoot(hero, -100, 5);
		assertEquals(8, hero.props[3]);
		assertEquals(1, hero.skillVariant);
		// Two hits of 5 leave 50 of 60.
		assertEquals(50, hero.counters[4]);
		until(hero, 0, 20);
		// 60 damage is more than the 50 left: HP stops at 0 and flag 128 is set.
		shoot(hero, 100, 60);
		assertEquals(0, hero.counters[4]);
		assertTrue(hero.hasFlag(128));
		assertEquals(8, hero.props[3]);
		for (int i = 0; i < 20 && hero.isActive(); i++) {
			GameWorld.step();
		}
		// Out of play it has flag 256 and not 8; one more step drops it from activeIds.
		assertTrue(hero.hasFlag(256));
		assertFalse(hero.hasFlag(8));
		GameWorld.step();
		for (int i = 0; i < GameWorld.activeCount; i++) {
			assertTrue(GameWorld.activeIds[i] != 1);
		}
	}

	@Test
	public void grabRules() {
		Actor2 h = actor(3);
		only(3);
		put(soldier, 420, 700);
		put(h, 445, 700);
		grab(h);
		assertFalse(soldier.attachHolder(actor(4)));	// one holder at a time
		press(3);
		KeyState.currentKeys = 16384;	// a held key is one press
		step(4);
		KeyState.currentKeys = 0;
		step(1);
		// Three presses plus the held key make 4, one short of 5, so the soldier is still held
		// (18).
		assertEquals(18, soldier.props[3]);
		shoot(h, 100, 5);	// the holder is hit and stops attacking: the soldier gets free
		step(1);
		assertEquals(17, soldier.props[3]);
		assertFalse(soldier.attachHolder(h));
		until(soldier, 0, 10);
		until(h, 0, 20);
		grab(h);
		shoot(h, 100, h.counters[4]);	// a holder killed by another's shot stays dead
		until(soldier, 0, 20);
		step(20);
		assertTrue(h.hasFlag(256));
	}

	@Test
	public void blastVictims() {
		// Given id 17 and put into slot 17, so GameWorld steps it like a level actor.
		Cannon other = new Cannon();	// a second barrel, as GameWorld spawns one
		other.props = actor(7).props.clone();
		other.props[1] = 17;
		other.setStatus(other.props[5]);
		other.initCounters();
		GameWorld.actors[17] = other;
		Actor2 ally = actor(2);
		ally.counters[1] = 6;
		ally.counters[17] = -1;
		soldier.clearFlag(16);
		Camera.setTarget(null, false);	// parked away: the heroes stay asleep
		Camera.setPosition((short) 400, (short) 640);
		// Each row is {actor id, x, y}.
		int[][] at = { { 0, 170, 160 }, { 1, 230, 210 }, { 2, 230, 170 }, { 3, 170, 175 }, { 4, 300, 200 },
				{ 5, 200, 230 }, { 6, 230, 190 }, { 17, 170, 240 } };	// blast: (160,150)-(240,220)
		for (int[] p : at) {
			put(actor(p[0]), p[1], p[2]);
		}
		only(1, 2, 3, 4, 5, 6, 7, 17);
		shoot(actor(7), 100, 5);
		// Hero 1 starts at 60, so this waits for the blast to reach it; the blast takes 20.
		untilHurt(actor(1), 60, 15);
		assertEquals(40, actor(1).counters[4]);	// side 4
		assertEquals(20, actor(3).counters[4]);	// side 5
		assertEquals(20, ally.counters[4]);	// side 6 with flags 8 and 16
		assertEquals(20, actor(6).counters[4]);	// spike
		assertEquals(6, other.props[3]);	// another barrel
		assertEquals(100, soldier.counters[4]);	// side 7 without flag 16
		assertEquals(1, actor(5).props[3]);	// the monster has no side
		assertEquals(10, actor(4).props[3]);	// outside the blast
	}

	/* Faults */

	/* Hero2.updateThrownOff (state 15) moves back, away from its facing. */
	@Test
	public void thrownOffHero2MovesAwayFromSoldier() {
		Actor2 h = actor(3);	// at (500,700) facing left, toward the soldier
		only(3);
		put(soldier, 420, 700);
		h.setState((short) 15);	// what SoldierUnit.updateRelease does
		step(6);
		assertTrue("x " + h.getX(), h.getX() > 500);
	}

	/* SoldierUnit.breakFreePresses is reset only by the fifth press: presses of an earlier grab count for the next. */
	@Test
	public void everyGrabNeedsFivePresses() {
		Actor2 h = actor(3);
		only(3);
		put(soldier, 420, 700);
		put(h, 445, 700);
		grab(h);
		press(4);
		h.setState((short) 0);	// its hold ends before the fifth press
		until(soldier, 0, 10);
		grab(h);
		press(1);
		assertEquals(18, soldier.props[3]);
	}
}
