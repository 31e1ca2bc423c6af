import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/* Camera zones, triggers and the portal on level 1: zone 11 {0,560,640,960} with only its top
 * flagged (entry flag 20, exit 21); trigger 12 {380,600,620,780}, all edges flagged (fire flag 12, reset 13);
 * portal 13 {100,180,148,228} to level 2 at (240,240); portal 14 of mode 0. */
public class ZoneTest {
	private SoldierUnit p;
	private Trigger t;
	private Image screen;

	@Before
	public void setUp() {
		Host.start();
		screen = Image.createImage(240, 320);
		KeyState.reset();
		GameWorld.portalTimer = 0;
		GameWorld.mapOpen = false;
		// These statics outlive each test and are cleared before load, so no test depends on what
		// an earlier one left behind.
		SoldierUnit.climbedTop = null;
		GeomUtil.setRotation((byte) 0);
		Arrays.fill(GameWorld.eventFlags, 0);
		GameWorld.load();
		p = GameWorld.player;
		t = (Trigger) GameWorld.getActor(12);
	}

	/* Takes every actor but the soldier and the given ids out of play. */
	private static void isolate(int... keep) {
		// Index 0 is skipped because it holds the soldier.
		for (int i = 1; i < GameWorld.actors.length; i++) {
			boolean kept = false;
			for (int k : keep) {
				kept |= k == i;
			}
			if (!kept && GameWorld.actors[i] != null) {
				GameWorld.actors[i].clearFlag(8);
			}
		}
	}

	private static void steps(int n) {
		for (int i = 0; i < n; i++) {
			GameWorld.step();
		}
	}

	private static void hold(int key, int n) {
		KeyState.currentKeys = key;
		steps(n);
		KeyState.currentKeys = 0;
	}

	/* One frame of the running game: the transition advances only when the world is painted. */
	private void frame() {
		GameWorld.step();
		GameWorld.paintWorld(screen.getGraphics());
	}

	/* Frames until the level changes; then one step more before the next paint (see firstPaintAfterTheLevelSwitch). */
	private int cover() {
		int level = GameWorld.level;
		int frames = 0;
		// Capped at 40 frames. The step that switches the level gets no paint, and the returned
		// count includes that step.
		while (frames++ < 40) {
			GameWorld.step();
			if (GameWorld.level != level) {
				break;
			}
			GameWorld.paintWorld(screen.getGraphics());
		}
		GameWorld.step();
		return frames;
	}

	private void place(int x, int y) {
		p.setLocation((short) x, (short) y);
	}

	/* Trigger 12 alone in play with the given reset state mode, condition and argument, fired by the soldier. */
	private void fire(int stateMode, int mode, int arg) {
		isolate(12);
		// Counters 21, 22 and 23 hold the reset state mode, the condition and its argument.
		t.counters[21] = stateMode;
		t.counters[22] = mode;
		t.counters[23] = arg;
		// (500,700) lies inside trigger 12's {380,600,620,780}.
		place(500, 700);
		GameWorld.step();
		assertEquals(1, t.props[3]);
		assertEquals(1, GameWorld.eventFlags[12]);
	}

	private void assertReset(int state) {
		assertEquals(state, t.props[3]);
		assertEquals(1, GameWorld.eventFlags[13]);
		// After a reset the limits fall back to the whole level, 640 by 960.
		assertArrayEquals(new short[] { 0, 0, 640, 960 }, Trigger.getLimits());
	}

	/* Walking down into zone 11 and back up: the view stops at its top (560) only while inside. */
	@Test
	public void cameraZoneHoldsItsTopEdgeWhileTheSoldierIsInside() {
		isolate(11);
		Actor2 zone = GameWorld.getActor(11);
		place(320, 520);
		Camera.setTarget(p, true);
		hold(2, 40);
		steps(30);
		// An unclamped view would have its top above 560, so seeing 560 proves the zone holds it.
		assertTrue(p.getY() > 600 && p.getY() - 160 < 560);
		assertEquals(1, zone.props[3]);
		assertEquals(1, GameWorld.eventFlags[20]);
		assertEquals(0, GameWorld.eventFlags[21]);
		assertEquals(560, Camera.getCameraY());
		hold(1, 40);
		steps(30);
		assertTrue(p.getY() < 560);
		assertEquals(0, zone.props[3]);
		assertEquals(1, GameWorld.eventFlags[21]);
		assertEquals(p.getY() - 160, Camera.getCameraY());
	}

	/* Walking into trigger 12 with Hero2 3 inside; Hero2 is taken out of play (alive) once recorded. */
	@Test
	public void triggerFiresRecordsHoldsTheSoldierAndResetsWhenTheRecordedDie() {
		isolate(12, 3);
		Actor2 hero2 = GameWorld.getActor(3);
		place(420, 570);
		KeyState.currentKeys = 2;
		for (int i = 0; i < 30 && t.props[3] == 0; i++) {
			GameWorld.step();
		}
		assertEquals(1, t.props[3]);
		assertEquals(1, GameWorld.eventFlags[12]);
		assertArrayEquals(new short[] { 380, 600, 620, 780 }, Trigger.getLimits());
		GameWorld.step();
		hero2.clearFlag(8);
		// Hero2 was recorded when the trigger fired, so recording it again is refused.
		assertFalse(t.recordId(hero2));
		steps(20);
		hold(4, 30);
		// Holding left stops the soldier at the trigger's left edge, 380.
		assertEquals(380, p.getX());
		assertEquals(1, t.props[3]);
		hero2.remove();
		GameWorld.step();
		assertReset(8);
	}

	/* Walking into portal 13: covered while level 2 loads (first reveal frame all black), then play goes on. */
	@Test
	public void portalTakesTheSoldierToLevel2BehindTheTransition() {
		isolate(13, 14);
		Actor2 modeZero = GameWorld.getActor(14);
		place(124, 160);
		KeyState.currentKeys = 2;
		for (int i = 0; i < 20 && GameWorld.portalTimer == 0; i++) {
			frame();
		}
		assertFalse(modeZero.hasFlag(8));
		assertTrue(modeZero.hasFlag(256));
		assertSame(GameWorld.getActor(13), GameWorld.activePortal);
		// The transition covers the screen for more than 10 frames.
		assertTrue(cover() > 10);
		assertEquals(2, GameWorld.level);
		GameWorld.paintWorld(screen.getGraphics());
		int[] px = new int[1];
		for (int i = 0; i < 4; i++) {
			// Samples (60,80), (180,80), (60,240) and (180,240), one point in each quarter of the
			// 240 by 320 screen.
			screen.getRGB(px, 0, 1, 60 + 120 * (i & 1), 80 + 160 * (i >> 1), 1, 1);
			assertEquals(0, px[0] & 0xffffff);
		}
		assertEquals(480, GameWorld.map.width);
		assertSame(p, GameWorld.player);
		assertSame(p, GameWorld.actors[0]);
		assertEquals(240, p.getX());
		assertEquals(240, p.getY());
		for (int i = 0; i < 20; i++) {
			KeyState.currentKeys = 8;
			frame();
		}
		assertTrue(GeomUtil.isRotationNone());
		assertTrue(p.getX() > 260);
		assertEquals(2, GameWorld.level);
		assertEquals(0, GameWorld.portalTimer);
	}

	/* With the soldier far up-left the view sits at the limits' top-left corner, far down-right at the other. */
	private void assertLimits(Camera zone, int left, int top, int right, int bottom) {
		place(20, 20);
		Camera.applyZone(zone, true);
		assertEquals(left, Camera.getCameraX());
		assertEquals(top, Camera.getCameraY());
		place(620, 940);
		Camera.applyZone(zone, true);
		// The far edge less the screen size: right - 240, bottom - 320.
		assertEquals(right - 240, Camera.getCameraX());
		assertEquals(bottom - 320, Camera.getCameraY());
	}

	@Test
	public void followTakesFlaggedEdgesFromTheZoneAndTheRestFromLastBounds() {
		Camera zone = (Camera) GameWorld.getActor(11);
		// The arguments are x, y, width and height, so the right edge is 40 + 560 = 600 and the
		// bottom is 80 + 820 = 900.
		Camera.setDefaultLimits(40, 80, 560, 820);
		// Flags are in the order left, right, top, bottom. Each flagged edge comes from the zone,
		// and each unflagged edge from the default limits.
		zone.flags = new byte[] { 1, 0, 1, 0 };
		assertLimits(zone, 0, 560, 600, 900);
		zone.flags = new byte[] { 0, 1, 0, 1 };
		assertLimits(zone, 40, 80, 640, 960);
		zone.flags = new byte[] { 0, 1, 1, 0 };
		assertLimits(zone, 40, 560, 640, 900);
		// Without a zone, all four edges come from the default limits.
		assertLimits(null, 40, 80, 600, 900);
	}

	@Test
	public void watchedActorDeadResetsToState8() {
		fire(1, 1, -1);
		// Mode 1 watches the actor whose id is in counters[24], here actor 3.
		t.counters[24] = 3;
		steps(5);
		assertEquals(1, t.props[3]);
		GameWorld.getActor(3).remove();
		GameWorld.step();
		assertReset(8);
		steps(5);
		assertEquals(8, t.props[3]);
	}

	@Test
	public void oneRecordedActorDeadIsNotEnough() {
		// Mode 2 resets only once every recorded actor is gone.
		fire(0, 2, -1);
		Actor2 a = GameWorld.getActor(3);
		Actor2 b = GameWorld.getActor(4);
		assertTrue(t.recordId(a));
		assertTrue(t.recordId(b));
		b.remove();
		steps(5);
		assertEquals(1, t.props[3]);
		a.remove();
		GameWorld.step();
		assertReset(0);
	}

	@Test
	public void soldierOutsideResetsItWhileARecordedActorLives() {
		fire(0, 2, -1);
		assertTrue(t.recordId(GameWorld.getActor(3)));
		place(100, 100);
		GameWorld.step();
		assertReset(0);
	}

	@Test
	public void eventFlagResetsAndIsConsumed() {
		fire(0, 3, 40);
		steps(5);
		assertEquals(1, t.props[3]);
		GameWorld.eventFlags[40] = 1;
		GameWorld.step();
		assertReset(0);
		assertEquals(0, GameWorld.eventFlags[40]);
	}

	@Test
	public void timeLimitCountsUnitsOf14Ticks() {
		// Argument 2 gives 2 × 14 = 28 ticks. The firing step is the first tick, and the 28th step
		// after it resets the trigger.
		fire(0, 4, 2);
		for (int i = 1; i < 28; i++) {
			GameWorld.step();
			assertEquals(1, t.props[3]);
		}
		GameWorld.step();
		assertReset(0);
	}

	/* A re-fired trigger counts its time limit from the new firing. */
	@Test
	public void timeLimitStartsAgainOnEachFiring() {
		// After 14 ticks the trigger resets. The soldier is still inside, so it fires again and
		// then holds, which shows the timer restarted.
		fire(0, 4, 1);
		steps(14);
		assertEquals(0, t.props[3]);
		GameWorld.step();
		assertEquals(1, t.props[3]);
		GameWorld.step();
		assertEquals(1, t.props[3]);
	}

	@Test
	public void soldierLeavingThroughAnUnflaggedEdgeResetsIt() {
		isolate(12);
		t.counters[21] = 0;
		t.counters[22] = 0;
		// With the left edge unflagged, the left limit comes from the level (0) instead of 380.
		t.flags[0] = 0;
		place(400, 700);
		GameWorld.step();
		assertEquals(1, t.props[3]);
		assertArrayEquals(new short[] { 0, 600, 620, 780 }, Trigger.getLimits());
		KeyState.currentKeys = 4;
		for (int i = 0; i < 20 && p.getX() >= 380; i++) {
			GameWorld.step();
		}
		assertTrue(p.getX() < 380);
		assertReset(0);
	}

	/* A repeated id takes no slot: one id and 23 others fill the 24 slots. */
	@Test
	public void recordIdSkipsRepeatsAndHolds24() {
		Actor2 a = GameWorld.getActor(3);
		assertTrue(t.recordId(a));
		assertFalse(t.recordId(a));
		// Ids 100 to 122 are 23 new ids, taken from props[1]. With actor 3 they fill all 24 slots.
		for (int id = 100; id < 123; id++) {
			Actor2 d = new Actor2();
			d.props = new short[] { 0, (short) id };
			assertTrue(t.recordId(d));
		}
		// A 25th id is refused.
		assertFalse(t.recordId(GameWorld.getActor(4)));
	}

	@Test
	public void theActivePortalDoesNotFireAndIsReplacedByTheNextOne() {
		isolate(13);
		Portal p13 = (Portal) GameWorld.getActor(13);
		Portal p14 = (Portal) GameWorld.getActor(14);
		// (124,204) is inside portal 13's {100,180,148,228}, but the active portal does not fire.
		place(124, 204);
		GameWorld.activePortal = p13;
		steps(3);
		assertEquals(0, GameWorld.portalTimer);
		// Leaving the active portal clears it.
		place(124, 120);
		GameWorld.step();
		assertNull(GameWorld.activePortal);
		GameWorld.activePortal = p14;
		place(124, 204);
		GameWorld.step();
		// A portalTimer of -1 means portal 13 has fired and has become the active portal.
		assertEquals(-1, GameWorld.portalTimer);
		assertSame(p13, GameWorld.activePortal);
		assertEquals(-1, p14.portalState);
	}

	/* A destination inside level 2's portal 1 makes it the active one, so it does not fire. */
	@Test
	public void arrivingOnAPortalDoesNotSendTheSoldierBack() {
		isolate(13);
		place(124, 204);
		GameWorld.step();
		// The destination position (84,84) lies inside level 2's portal 1.
		GameWorld.portalDestination = new short[] { 13, 2, 84, 84 };
		cover();
		assertSame(GameWorld.getActor(1), GameWorld.activePortal);
		for (int i = 0; i < 10; i++) {
			frame();
		}
		assertEquals(2, GameWorld.level);
		assertEquals(0, GameWorld.portalTimer);
	}

	/* The first paint after runPortal loads level 2 must not read level 1's active ids. */
	@Test
	public void firstPaintAfterTheLevelSwitch() {
		isolate(13);
		place(124, 204);
		// Here every frame paints, including the one straight after the level switch.
		for (int i = 0; i < 40 && GameWorld.level == 1; i++) {
			frame();
		}
		assertEquals(2, GameWorld.level);
	}
}
