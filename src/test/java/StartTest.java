/*
 * Drives the game through one JUnit scenario: start and load, one painted frame sampled under the
 * camera offset, then 60 steps holding key code 2 while checking the vertical camera.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class StartTest {
	/* The start loads the data and level 1; paint shows the soldier, the camera follows it inside the level. */
	@Test
	public void worldStartsAndFollowsTheWalkingSoldier() {
		Host.start();
		KeyState.reset();
		GameWorld.load();
		SoldierUnit p = GameWorld.player;
		assertEquals(1, GameWorld.level);
		assertTrue(GoodsTable.goodsCountTable.length > 15);
		assertTrue(GameWorld.getActor(1) instanceof Hero && GameWorld.getActor(7) instanceof Cannon);
		Image screen = Image.createImage(240, 320);
		GameWorld.step();
		GameWorld.paintWorld(screen.getGraphics());
		int[] px = new int[1];
		// Screen position is world position minus the camera origin, so the sampled pixel lies 10
		// rows above the soldier.
		screen.getRGB(px, 0, 1, p.getX() - Camera.getCameraX(), p.getY() - Camera.getCameraY() - 10, 1, 1);
		assertEquals(0x285adc, px[0] & 0xffffff);
		int y = p.getY();
		KeyState.currentKeys = 2;
		for (int i = 0; i < 60; i++) {
			GameWorld.step();
			assertTrue(Camera.getCameraY() >= 0 && Camera.getCameraY() <= GameWorld.map.height - 320);
		}
		assertTrue(p.getY() > y + 150);
		// 160 is half the 320-row screen, so after the walk the camera keeps the soldier
		// vertically centred.
		assertEquals(p.getY() - 160, Camera.getCameraY());
	}
}
