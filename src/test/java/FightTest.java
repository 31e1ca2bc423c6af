import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class FightTest {
	@Before
	public void setUp() {
		Host.start();
		GameWorld.load();
	}

	/* Beams from Beam.acquire fly into the Spike until its HP is gone: it breaks (12), then stays broken (8). */
	@Test
	public void beamsBreakSpike() {
		Actor2 spike = GameWorld.getActor(6);
		short hp = spike.props[17];
		for (int shot = 0; shot < 3; shot++) {
			// Angle 0 flies right, from 40 px left of the spike and 4 px above its y.
			assertTrue(Beam.acquire(GameWorld.player, spike.getX() - 40, spike.getY() - 4, 10, 0, 30, 100, 5) != null);
			for (int i = 0; i < 6; i++) {
				GameWorld.step();
			}
			// Each hit takes the spike's own props[18], whatever the beam's damage of 5.
			assertEquals(hp - spike.props[18] * (shot + 1), spike.counters[4]);
		}
		assertEquals(12, spike.props[3]);
		for (int i = 0; i < 30; i++) {
			GameWorld.step();
		}
		assertEquals(8, spike.props[3]);
	}

	/* Two beams ending in the same frame each play the whole end effect, as long as a lone beam's. */
	@Test
	public void beamsEndingTogetherEachPlayTheirEffect() {
		for (int i = 1; i < GameWorld.actors.length; i++) {
			// With every actor out of play, the beams hit nothing and run to their end.
			GameWorld.actors[i].clearFlag(8);
		}
		int[] frames = new int[3];
		for (int n = 1; n <= 2; n++) {
			Beam[] b = new Beam[n];
			for (int k = 0; k < n; k++) {
				b[k] = Beam.acquire(GameWorld.player, 300, 100, 10, 0, 30, 100, 5);
			}
			while (b[n - 1].getVar(0) != 0) {
				GameWorld.step();
				// frames[0] stays unused; frames[n] counts steps until the last of n beams ends.
				frames[n]++;
			}
		}
		assertEquals(frames[1], frames[2]);
	}
}
