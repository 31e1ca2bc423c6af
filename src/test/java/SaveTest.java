import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Arrays;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/* Saved games, settings and records, sound, and the helpers. */
public class SaveTest {
	@Before
	public void setUp() {
		Host.start();
		KeyState.reset();
		GameWorld.load();
	}

	/**
	 * The release frame makes the next call a new press; a key left down would count once.
	 */
	static void press(int keys) {
		KeyState.currentKeys = keys;
		GameWorld.step();
		KeyState.currentKeys = 0;
		GameWorld.step();
	}

	static byte[] state(Actor2 a) throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		a.writeState(new DataOutputStream(b));
		return b.toByteArray();
	}

	static DataInputStream in(byte[] b) {
		return new DataInputStream(new ByteArrayInputStream(b));
	}

	static String items() {
		StringBuffer s = new StringBuffer();
		for (Item it : SoldierUnit.items) {
			s.append(it == null ? "-" : it.id + "x" + it.count).append(' ');
		}
		return s.toString();
	}

	/* A Hero2 is charged when its idle animation comes from the charged row (Hero2.animTable row 12). */
	static boolean charged(Actor2 h2) {
		// setState(0) picks the idle animation again, so props[7] shows which row it came from at
		// facing props[15].
		h2.setState((short) 0);
		return h2.props[7] == Hero2.animTable[12][h2.props[15]];
	}

	/* Save; change the soldier's place, stock, items and weapon, Hero2's charge, the event flags and the
	 * level; load: all of it is back (Hero2 in a new actor, the soldier in the same one). */
	@Test
	public void savedGameComesBack() throws Exception {
		SoldierUnit p = GameWorld.player;
		Actor2 h2 = GameWorld.getActor(4);
		assertEquals(1, h2.hitByActor(p)); // it holds the charge item: the first hit charges it
		assertTrue(charged(h2));
		p.addStock(1, 3);
		int weapon = SoldierUnit.weaponIndex, stock = p.getStock(1), reserve = p.getReserve(1);
		String items = items();
		GameWorld.eventFlags[5] = 7;
		assertTrue(GameWorld.saveGame());

		// Everything changed from here on must be undone by loadGame.
		p.setLocation((short) 330, (short) 140);
		p.addStock(1, 2);
		SoldierUnit.removeItem(1, 1, 1);
		press(2048);
		assertEquals(1, h2.hitByActor(p)); // the next hit uses the charge up
		assertFalse(charged(h2));
		assertTrue(weapon != SoldierUnit.weaponIndex && stock != p.getStock(1) && !items.equals(items()));
		GameWorld.eventFlags[5] = 0;
		// A different level is loaded, so loadGame must bring back level 1 itself.
		GameWorld.loadLevel(2);
		assertTrue(GameWorld.loadGame());

		assertEquals(1, GameWorld.level);
		assertSame(p, GameWorld.player);
		// 320,100 is where the soldier stood at the save, before setLocation.
		assertEquals("320,100", p.getX() + "," + p.getY());
		assertEquals(weapon, SoldierUnit.weaponIndex);
		assertEquals(stock, p.getStock(1));
		assertEquals(reserve, p.getReserve(1));
		assertEquals(items, items());
		assertEquals(7, GameWorld.eventFlags[5]);
		assertTrue(GameWorld.getActor(4) != h2 && charged(GameWorld.getActor(4)));
		// Cleared so later tests start from 0.
		GameWorld.eventFlags[5] = 0;
	}

	/* What held the game at the save holds it after loading: the open reel game is the screen again and takes the
	 * keys; trigger 12 (given a time limit of 28 ticks) holds the soldier, keeps what it recorded and its clock; zone
	 * 11 holds the camera at its top; hero 2, saved hidden in its flash, lands in static actor 10's area; a soldier
	 * saved gripping a block pushes it after loading, and one loaded while held is free. */
	@Test
	public void openSceneFiredTriggerAndCameraZoneComeBack() throws Exception {
		Actor2 reel = ScreenTest.open(16);
		assertTrue(GameWorld.saveGame());
		assertTrue(GameWorld.loadGame());
		// The loaded reel is a new actor, installed as the scene at id 16.
		assertTrue(GameWorld.scene != reel && GameWorld.scene == GameWorld.getActor(16));
		press(128);
		assertEquals(1, GameWorld.scene.props[3]);

		GameWorld.loadLevel(1);
		Trigger t = (Trigger) GameWorld.getActor(12);
		t.counters[22] = 4;
		t.counters[23] = 2;
		GameWorld.player.setLocation((short) 400, (short) 620);
		// press(0) runs two steps with no key, enough for the trigger to fire.
		press(0); // fired, Hero2 3 recorded
		GameWorld.getActor(3).clearFlag(8);
		for (int i = 0; i < 20; i++) {
			GameWorld.step();
		}
		assertTrue(GameWorld.saveGame());
		assertTrue(GameWorld.loadGame());
		t = (Trigger) GameWorld.getActor(12);
		// The limits come back as saved, and the camera stays at 560, the top of zone 11.
		assertArrayEquals(new short[] { 380, 600, 620, 780 }, Trigger.getLimits());
		assertEquals(560, Camera.getCameraY());
		// recordId refuses actor 3, which the trigger recorded before the save.
		assertFalse(t.recordId(GameWorld.getActor(3)));
		for (int i = 0; i < 6; i++) {
			GameWorld.step();
		}
		// The clock runs on from its saved value: state 1 after 6 more steps, 8 on the next.
		assertEquals(1, t.props[3]);
		GameWorld.step();
		assertEquals(8, t.props[3]);

		GameWorld.loadLevel(1);
		GameWorld.player.setLocation((short) 130, (short) 420);
		Actor2 hero = GameWorld.getActor(2);
		hero.setState((short) 9);
		for (int i = 0; i < 100 && hero.props[3] != 13; i++) {
			GameWorld.step();
		}
		assertTrue(GameWorld.saveGame());
		assertTrue(GameWorld.loadGame());
		hero = GameWorld.getActor(2);
		for (int i = 0; i < 60 && hero.props[3] == 13; i++) {
			GameWorld.step();
		}
		short[] area = GameWorld.getActor(10).getRect();
		assertTrue(GeomUtil.pointInRect(hero.getX(), hero.getY(), area[0], area[1], area[2], area[3]));

		GameWorld.loadLevel(1);
		GameWorld.player.setLocation((short) 240, (short) 140);
		GameWorld.player.setDirection((short) 1);
		press(16); // grips block 8
		assertTrue(GameWorld.saveGame());
		assertTrue(GameWorld.loadGame());
		KeyState.currentKeys = 8;
		for (int i = 0; i < 12; i++) {
			GameWorld.step();
		}
		assertTrue(GameWorld.getActor(8).getX() > 260);

		press(16384); // lets go
		assertTrue(GameWorld.saveGame());
		// Held after the save: a second attachHolder succeeds only if loadGame freed the soldier.
		assertTrue(GameWorld.player.attachHolder(GameWorld.getActor(3))); // held: what a Hero2's lunge does
		assertTrue(GameWorld.loadGame());
		assertTrue(GameWorld.player.attachHolder(GameWorld.getActor(3)));
	}

	/* Without a saved game loadGame returns false and leaves level and soldier alone. */
	@Test
	public void loadWithoutSaveChangesNothing() throws Exception {
		try {
			// deleteRecordStore throws when there is no store; that case is ignored.
			RecordStore.deleteRecordStore(GameWorld.SAVE_STORE);
		} catch (Exception ex) { // none saved yet
		}
		GameWorld.loadLevel(2);
		Actor2[] actors = GameWorld.actors;
		GameWorld.player.setLocation((short) 222, (short) 333);
		assertFalse(GameWorld.loadGame());
		assertEquals(2, GameWorld.level);
		// The same actors array shows that no level was rebuilt.
		assertSame(actors, GameWorld.actors);
		assertEquals("222,333", GameWorld.player.getX() + "," + GameWorld.player.getY());
	}

	/* writeState / readState: what a charged Hero2 and the soldier write is read back whole into new actors (the
	 * second write gives the same bytes), the soldier's shared inventory and weapon included. */
	@Test
	public void soldierAndHero2StatesRoundTrip() throws Exception {
		Actor2 h2 = GameWorld.getActor(4);
		h2.hitByActor(GameWorld.player);
		byte[] hero = state(h2);
		Hero2 h = new Hero2();
		h.readState(in(hero));
		// Writing the read-back actor gives the same bytes, so nothing is lost or added.
		assertArrayEquals(hero, state(h));
		assertTrue(charged(h));

		GameWorld.player.addStock(2, 4);
		byte[] soldier = state(GameWorld.player);
		// Changes after the write must not reach s, which gets only the bytes.
		SoldierUnit.removeItem(1, 2, 2);
		press(2048);
		SoldierUnit s = new SoldierUnit();
		s.readState(in(soldier));
		assertArrayEquals(soldier, state(s));
		// 4 is what was added before the write.
		assertEquals(4, s.getStock(2));
	}

	/* The two flags are written when the game is saved (SaveManager.saveSlot) and read at start
	 * (loadSlot), each under its own record name. */
	@Test
	public void settingsFlagsAreSavedAndReadAtStart() {
		for (int i = 0; i < 2; i++) {
			// The two flags are set opposite to each other and flipped before load, so a flag that
			// is not read back fails in one of the two rounds.
			GameFlags.doubleExp = i == 0;
			GameFlags.activeStory = i == 1;
			assertTrue(GameWorld.saveGame());
			GameFlags.doubleExp = i != 0;
			GameFlags.activeStory = i != 1;
			GameWorld.load();
			assertEquals(i == 0, GameFlags.doubleExp);
			assertEquals(i == 1, GameFlags.activeStory);
		}
	}

	static SaveData data(int version) {
		SaveData d = new SaveData();
		d.version = version;
		d.number = 42;
		d.text = "t";
		d.detail = "d";
		d.note = "n";
		d.count = 3;
		d.key = "k";
		d.value = "v";
		d.enabled = true;
		d.total = 99;
		d.time = 1234567890123L;
		return d;
	}

	/* A SaveData written by SaveStore comes back from its record. */
	@Test
	public void saveStoreRoundTrip() {
		SaveStore.saveRecord(data(1), "A", "hero", "st", "m", 2);
		SaveData d = SaveStore.loadRecord("A", "hero", "st", "m", 2);
		assertEquals("1 42 t d n 3 k v true 99 1234567890123", d.version + " " + d.number + " " + d.text + " "
				+ d.detail + " " + d.note + " " + d.count + " " + d.key + " " + d.value + " " + d.enabled + " " + d.total
				+ " " + d.time);
	}

	/* The record is named "dcn" + type + name + stage ("00" when null or empty) + v; from version v on only the
	 * version is stored and read. */
	@Test
	public void saveStoreNameAndVersionRule() throws Exception {
		// "dcn" + B + hero + 00 + 3; the fourth argument is not part of the name.
		assertEquals("dcnBhero003", SaveStore.recordName("B", "hero", null, "m", 3));
		assertEquals("dcnBhero003", SaveStore.recordName("B", "hero", "", "m", 3));
		assertEquals("dcnBheros13", SaveStore.recordName("B", "hero", "s1", "m", 3));
		for (int version = 3; version <= 4; version++) {
			SaveStore.saveRecord(data(version), "B", "hero", "", "m", 3);
			RecordStore rs = RecordStore.openRecordStore("dcnBhero003", false);
			// From version 3 on, the record is a single 4-byte int: the version.
			assertEquals(4, rs.getRecordSize(1));
			rs.closeRecordStore();
			SaveData d = SaveStore.loadRecord("B", "hero", null, "m", 3);
			assertEquals(version, d.version);
			// Fields that are not stored come back as defaults: 0 and null.
			assertEquals(0, d.number);
			assertNull(d.text);
		}
	}

	/* The menu's "sound on/off" turns sound on and off; playSound doesn't throw. Here every player
	 * failed: the stack traces are printed and the game plays on. */
	@Test
	public void soundIsToggledFromTheMenu() throws Exception {
		GameMIDlet m = new GameMIDlet();
		m.startApp();
		try {
			boolean was = SoundPlayer.isSoundEnabled();
			for (int i = 0; i < 2; i++) {
				m.showMenu();
				Displayable menu = null;
				// Polls up to 100 times 10 ms, since setCurrent takes effect later.
				for (int t = 0; t < 100 && !(menu instanceof List); t++) { // setCurrent is dispatched as an event
					Thread.sleep(10);
					menu = Display.getDisplay(m).getCurrent();
				}
				((List) menu).setSelectedIndex(4, true);
				// Index 4 is the sound on/off entry; two rounds toggle it and back, leaving it as
				// it was.
				m.commandAction(List.SELECT_COMMAND, menu);
				assertEquals(i == 0 ? !was : was, SoundPlayer.isSoundEnabled());
				SoundPlayer.playSound(0, 1);
			}
			SoundPlayer.unmuteAll(); // players that failed are passed over
			SoundPlayer.stopSound(0);
			SoundPlayer.muteAll();
		} finally {
			m.destroyApp(true);
			Thread.sleep(200); // the frame loop ends
		}
	}

	static int[] pixels(Image img) {
		int[] px = new int[img.getWidth() * img.getHeight()];
		img.getRGB(px, 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight());
		for (int i = 0; i < px.length; i++) {
			// Alpha is dropped so pixels compare as 0xRRGGBB.
			px[i] &= 0xffffff;
		}
		return px;
	}

	/* Frames of the rotation transition until it stops, each on a white screen: black pixels per frame. */
	static int[] transition(Graphics g, Image img) {
		int[] n = new int[40];
		int f = 0;
		// on is read before drawing, so one more frame is drawn after the transition stops; n
		// holds at most 40 frames.
		for (boolean on = true; on; f++) {
			on = !GeomUtil.isRotationNone();
			g.setColor(0xffffff);
			g.fillRect(0, 0, 240, 320);
			GeomUtil.drawRotationTransition(g);
			for (int p : pixels(img)) {
				n[f] += p == 0 ? 1 : 0;
			}
		}
		assertEquals(0, n[f - 1]); // a stopped transition draws nothing
		// The final empty frame is dropped.
		return Arrays.copyOf(n, f - 1);
	}

	/* fillQuad fills its quad through the Nokia stand-in; the portal's rotation transition covers the
	 * screen, uncovers it and stops by itself; outlined text anchored BASELINE|HCENTER (the HUD's) is centred on
	 * its y by Fonts.textCenterY, i.e. drawn as TOP|HCENTER at y - lineHeight / 2. */
	@Test
	public void helpersDrawWhereTheGameCallsThem() {
		Image img = Image.createImage(240, 320);
		Graphics g = img.getGraphics();
		GeomUtil.fillQuad(g, 10, 20, 30, 40, 0xff123456);
		int[] px = pixels(img);
		// The quad fills from (10,20) to at least (38,59); x 9, x 41, y 19 and y 60 stay white.
		assertEquals("123456 123456 ffffff ffffff ffffff ffffff", Integer.toHexString(px[20 * 240 + 10]) + " "
				+ Integer.toHexString(px[59 * 240 + 38]) + " " + Integer.toHexString(px[30 * 240 + 9]) + " "
				+ Integer.toHexString(px[60 * 240 + 20]) + " " + Integer.toHexString(px[30 * 240 + 41]) + " "
				+ Integer.toHexString(px[19 * 240 + 20]));

		GeomUtil.setRotation((byte) 1); // the portal covers the screen ...
		int[] cover = transition(g, img);
		GeomUtil.setRotation((byte) -1); // ... and uncovers it
		int[] uncover = transition(g, img);
		// Both run 12 frames, and the black count changes strictly every frame.
		assertEquals(12, cover.length);
		assertEquals(12, uncover.length);
		for (int i = 1; i < 12; i++) {
			assertTrue(cover[i] > cover[i - 1] && uncover[i] < uncover[i - 1]);
		}
		// 97% of 240 * 320 = 76800 is 74496 black pixels.
		assertTrue(cover[11] > 240 * 320 * 97 / 100);
		assertTrue(uncover[0] >= 240 * 320 - 4); // r = 200 just reaches the corners: MicroEmulator leaves (0,0) out

		Image a = Image.createImage(240, 40), b = Image.createImage(240, 40);
		Graphics ga = a.getGraphics(), gb = b.getGraphics();
		ga.setFont(Fonts.smallFont);
		gb.setFont(Fonts.smallFont);
		// Main colour 0 with a white outline: on white only the main text is black, so it can be
		// compared with a plain drawString.
		GeomUtil.drawOutlinedText(ga, "宽Ag", 120, 20, Graphics.BASELINE | Graphics.HCENTER, 0, 0xffffff);
		gb.setColor(0);
		gb.drawString("宽Ag", 120, 20 - Fonts.lineHeight / 2, Graphics.TOP | Graphics.HCENTER);
		int[] pa = pixels(a), pb = pixels(b);
		int ink = 0;
		for (int i = 0; i < pa.length; i++) { // the main text (black on white) is where drawString puts it
			assertEquals(pb[i] == 0, pa[i] == 0);
			ink += pa[i] == 0 ? 1 : 0;
		}
		// Some ink must exist, or the comparison above would prove nothing.
		assertTrue(ink > 0);
	}

	/* GeomUtil's array writers: null is one false byte; else true, the length (short for shorts, ints and
	 * short rows; int for bytes and byte rows), then the values; what the readers give back writes the same. */
	@Test
	public void serialisersWriteAndReadTheirLayout() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		for (int i = 0; i < 2; i++) {
			GeomUtil.writeShorts(i == 0 ? null : new short[] { 1, -2 }, out);
			GeomUtil.writeInts(i == 0 ? null : new int[] { 5, -1 }, out);
			GeomUtil.writeBytes(i == 0 ? null : new byte[] { -1, 2 }, out);
			GeomUtil.writeByteArrays(i == 0 ? null : new byte[][] { { 7 }, {} }, out);
			GeomUtil.writeShortArrays(i == 0 ? null : new short[][] { { 3 }, {} }, out);
		}
		byte[] b = bytes.toByteArray();
		// Five null flags; then shorts: flag 1, short length 2, values 1 and -2; ints: short
		// length, 4-byte values; bytes: int length; byte rows: int count, then each row as int
		// length and bytes, without a null flag; short rows: short count and short row lengths.
		assertArrayEquals(new byte[] { 0, 0, 0, 0, 0, 1, 0, 2, 0, 1, -1, -2, 1, 0, 2, 0, 0, 0, 5, -1, -1, -1, -1, 1, 0, 0,
				0, 2, -1, 2, 1, 0, 0, 0, 2, 0, 0, 0, 1, 7, 0, 0, 0, 0, 1, 0, 2, 0, 1, 0, 3, 0, 0 }, b);
		DataInputStream in = in(b);
		assertNull(GeomUtil.readShorts(in));
		assertNull(GeomUtil.readInts(in));
		assertNull(GeomUtil.readBytes(in));
		assertNull(GeomUtil.readByteArrays(in));
		assertNull(GeomUtil.readShortArrays(in));
		bytes.reset();
		out.writeInt(0); // stands for the five nulls (5 bytes) below
		out.writeByte(0);
		GeomUtil.writeShorts(GeomUtil.readShorts(in), out);
		GeomUtil.writeInts(GeomUtil.readInts(in), out);
		GeomUtil.writeBytes(GeomUtil.readBytes(in), out);
		GeomUtil.writeByteArrays(GeomUtil.readByteArrays(in), out);
		GeomUtil.writeShortArrays(GeomUtil.readShortArrays(in), out);
		// Nothing is left unread, so each reader consumed exactly what its writer wrote.
		assertEquals(0, in.available());
		assertArrayEquals(b, bytes.toByteArray());
	}

	/* The game's angles turn anticlockwise with y up: GeomUtil.cos gives the x part, sin the y part, both
	 * * 4096; atan2Deg(x, y) in whole degrees; inCircleSector takes screen points (y down). */
	@Test
	public void trigonometry() {
		// 450 and -90 wrap to 90 and 270; mulCos(100, a) is 100 * cos / 4096.
		int[][] trig = { { 0, 4096, 0 }, { 90, 0, 4096 }, { 180, -4096, 0 }, { 270, 0, -4096 }, { -90, 0, -4096 },
				{ 450, 0, 4096 } };
		for (int[] t : trig) {
			assertEquals(t[1] + " " + t[2] + " " + t[1] * 100 / 4096 + " " + t[2] * 100 / 4096, GeomUtil.cos(t[0]) + " "
					+ GeomUtil.sin(t[0]) + " " + GeomUtil.mulCos(100, t[0]) + " " + GeomUtil.mulSin(100, t[0]));
		}
		// (1000, 577) is 30 degrees, since tan 30 is about 0.577.
		int[][] at = { { 10, 10, 45 }, { -10, 10, 135 }, { -10, -10, 225 }, { 10, -10, 315 }, { 1000, 577, 30 },
				{ -1000, -577, 210 }, { 5, 0, 0 }, { 0, 5, 90 }, { -5, 0, 180 }, { 0, -5, 270 } };
		for (int[] a : at) {
			assertEquals(a[2], GeomUtil.atan2Deg(a[0], a[1]));
		}
		// 16 is nearer 20 than 10; values past either end give the first or last index.
		int[][] near = { { 30, 3 }, { 12, 1 }, { 16, 2 }, { -5, 0 }, { 99, 4 } };
		for (int[] n : near) {
			assertEquals(n[1], GeomUtil.nearestIndex(n[0], new int[] { 0, 10, 20, 30, 40 }));
		}
		assertEquals(100, GeomUtil.approxMagnitude(100, 0));
		assertEquals(100, GeomUtil.approxMagnitude(0, -100));
		assertEquals(5, GeomUtil.approxMagnitude(3, 4));
		int[][] mag = { { 30, 40, 50 }, { -40, -30, 50 }, { 100, 100, 141 }, { -200, 50, 206 } };
		for (int[] m : mag) {
			// Approximate lengths within 7%: 141 for (100,100), 206 for (-200,50).
			assertTrue(Math.abs(GeomUtil.approxMagnitude(m[0], m[1]) - m[2]) <= m[2] * 7 / 100);
		}
		// {facing angle, width, x, y, inside} around (100, 100), radius 50
		int[][] sector = { { 0, 90, 140, 100, 1 }, { 0, 90, 130, 90, 1 }, { 0, 90, 60, 100, 0 }, { 0, 90, 160, 100, 0 },
				{ 0, 90, 100, 60, 0 }, { 90, 90, 110, 60, 1 }, { 90, 90, 140, 85, 0 }, { 90, 90, 100, 140, 0 },
				{ 270, 180, 100, 140, 1 }, { 270, 180, 100, 60, 0 }, { 315, 90, 130, 130, 1 }, { 315, 90, 135, 110, 1 },
				{ 315, 90, 100, 60, 0 } };
		// Facing 90 with y up points to screen y below 100, so (110,60) is inside and (100,140) is
		// not.
		for (int[] c : sector) {
			assertEquals(c[4] == 1, GeomUtil.inCircleSector(c[0], 100, 100, c[1], 50, c[2], c[3]));
		}
	}

	/* clipRect: false for a src wholly beside or below the clip (as above or left of it); else src is clipped. */
	@Test
	public void clipRectReportsNoOverlapOnEverySide() {
		int[] clip = { 0, 0, 100, 100 };
		// Rects are {x1, y1, x2, y2}; each of these lies wholly to one side of the clip.
		int[][] outside = { { 120, 10, 150, 20 }, { 10, 120, 20, 150 }, { -50, 10, -20, 20 }, { 10, -50, 20, -20 } };
		for (int[] src : outside) {
			assertFalse(GeomUtil.clipRect(src, clip));
		}
		int[] src = { -10, 50, 120, 150 };
		assertTrue(GeomUtil.clipRect(src, clip));
		assertArrayEquals(new int[] { 0, 50, 100, 100 }, src);
	}

	/* isqrt is the integer (floor) square root, also for k * k - 1 where the Newton guesses rise again. */
	@Test
	public void isqrtIsTheFloorRoot() {
		// 3 and 99 are 2 * 2 - 1 and 10 * 10 - 1; a negative input gives 0.
		int[][] roots = { { -4, 0 }, { 0, 0 }, { 1, 1 }, { 2, 1 }, { 10, 3 }, { 100, 10 }, { 40000, 200 }, { 3, 1 },
				{ 99, 9 } };
		for (int[] r : roots) {
			assertEquals("isqrt(" + r[0] + ")", r[1], GeomUtil.isqrt(r[0]));
		}
	}

	/* bytesToInt reads big-endian; lengths 1 and 2 are sign-extended, 4 is the whole int. */
	@Test
	public void bytesToIntSign() {
		byte[][] b = { { (byte) 0x80 }, { 0x7f }, { -1, -2 }, { 1, -1 }, { 9, -1, (byte) 0x80 }, { -1, -1, -1, -2 },
				{ 0x12, 0x34, 0x56, 0x78 } };
		// {1,-1} is 0x01FF = 511; from offset 1, {-1,0x80} reads 0xFF80 = -128; -1,-1,-1,-2 as 4
		// bytes give -2.
		int[][] offLenInt = { { 0, 1, -128 }, { 0, 1, 127 }, { 0, 2, -2 }, { 0, 2, 511 }, { 1, 2, -128 }, { 0, 4, -2 },
				{ 0, 4, 0x12345678 } };
		for (int i = 0; i < b.length; i++) {
			assertEquals(offLenInt[i][2], GeomUtil.bytesToInt(b[i], offLenInt[i][0], offLenInt[i][1]));
		}
	}

	/* findWrapIndex: past a newline, at the first overflowing character, 0 when the rest fits; drawWrapped
	 * returns the y below the last wrapped line (skipped lines and lines past limitY don't move it). */
	@Test
	public void textWrapping() {
		Font f = Fonts.smallFont;
		int w = f.charWidth('A'), h = f.getHeight();
		// Index 3 is just past the newline.
		assertEquals(3, TextUtil.findWrapIndex("AB\nCD", f, 100 * w));
		assertEquals(2, TextUtil.findWrapIndex("AAAA", f, 2 * w + w / 2));
		assertEquals(0, TextUtil.findWrapIndex("AAAA", f, 4 * w));
		Graphics g = Image.createImage(240, 100).getGraphics();
		assertEquals(10 + h + 2, TextUtil.drawWrapped(g, "AA\nBB", f, 100 * w, 300, 0, 0, 10, 2)[0]);
		// Six A's at two per line make three lines, so two advances of h + 2 from y 10.
		assertEquals(10 + 2 * (h + 2), TextUtil.drawWrapped(g, "AAAAAA", f, 2 * w + 1, 300, 0, 0, 10, 2)[0]);
		// Skipping one line, or a limit at the second line's y, leaves a single advance.
		assertEquals(10 + h + 2, TextUtil.drawWrapped(g, "AAAAAA", f, 2 * w + 1, 300, 1, 0, 10, 2)[0]);
		assertEquals(10 + h + 2, TextUtil.drawWrapped(g, "AAAAAA", f, 2 * w + 1, 10 + h + 2, 0, 0, 10, 2)[0]);
	}
}
