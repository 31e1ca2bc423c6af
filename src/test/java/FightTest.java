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
			assertTrue(Beam.acquire(GameWorld.player, spike.getX() - 40, spike.getY() - 4, 10, 0, 30, 100, 5) != null);
			for (int i = 0; i < 6; i++) {
				GameWorld.step();
			}
			assertEquals(hp - spike.props[18] * (shot + 1), spike.counters[4]);
		}
		assertEquals(12, spike.props[3]);
		for (int i = 0; i < 30; i++) {
			GameWorld.step();
		}
		assertEquals(8, spike.props[3]);
	}
}
