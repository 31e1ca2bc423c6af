/*
 * Acts as both the game canvas and the thread that drives it. The static fields (map, actors,
 * player, scene and others) are the world state every other class reads. load reads the shared
 * resources and level 1. run then calls step under LOCK about every 70 ms and repaints, and paint
 * draws under the same lock. Key callbacks set bits in KeyState.currentKeys. step gives control to
 * an open mini-game, then the map view, then a portal transition, and otherwise updates all active
 * actors. Save and load write one record holding the level, event flags and each actor's state.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * 游戏世界：关卡、角色、每帧的逻辑与绘制，也是游戏的画布。
 */
public final class GameWorld extends Canvas implements Runnable {
	/*
	 * 关卡地图：每格一个标志字节，标志2为可通行。
	 */
	public static final class TileMap {
		public short width;
		public short height;
		public short tile;
		public short cols;
		public byte[] flags;

		/**
		 * Points outside the map return 0, so they are never passable. For example, with tile 16
		 * and 20 columns, (35, 18) reads flags[1 * 20 + 2].
		 */
		public final int getFlags(int x, int y) {
			if (x < 0 || y < 0 || x >= width || y >= height) {
				return 0;
			}
			return flags[(y / tile) * cols + x / tile];
		}
	}

	public static final String[] RECORDS = { "GuJianQiXia_DOUBLE_EXP", "GuJianQiXia_ACTIVE_STRORY" };
	public static final String SAVE_STORE = "save";
	private static final String[] SOUNDS = { "boom.wav", "hit.wav", "break.wav", "gun1.wav", "gun2.wav", "punch.wav", "reload.wav" };
	/**
	 * run, paint and runLocked all synchronize on this lock.
	 */
	private static final Object LOCK = new Object();

	public static TileMap map;
	/**
	 * Indexed by each actor's props[1], not by file order.
	 */
	public static Actor2[] actors = new Actor2[0];
	/**
	 * Rebuilt at the start of each world step. paintWorld reuses it.
	 */
	public static short[] activeIds = new short[128];
	public static int activeCount;
	public static short[] actorKinds;
	public static SoldierUnit player;
	public static Actor2[] heroes = new Actor2[1];
	public static int[] eventFlags = new int[64];
	public static IconSet[] iconSets;
	public static IconSet effectSprite;
	public static int hudIconSet = 5;
	public static Portal activePortal;
	public static short[] portalDestination;
	/**
	 * -1 asks for a transition, 1 means the screen is being covered, and 0 means idle.
	 */
	public static int portalTimer;
	public static int level;
	/**
	 * While set, this actor alone gets step and paint.
	 */
	public static Actor2 scene;
	public static boolean mapOpen;

	private static short[][] destinations;
	private static int[][] regions;
	/**
	 * A stack of 4 ints per saved clip, so 8 levels deep.
	 */
	private static int[] clips = new int[32];
	private static int clipDepth;
	private static int flashTimer;
	private static int newKeys;	// 上次 update 之后按下的键
	private static int lateReleases;	// 还没被 update 看到就松开的键，下一帧再松开

	private final GameMIDlet midlet;
	/**
	 * These are written from MIDlet callbacks and read by the game thread.
	 */
	public volatile boolean running = true;
	public volatile boolean paused;

	public GameWorld(GameMIDlet owner) {
		midlet = owner;
		setFullScreenMode(true);
	}

	/*
	 * 启动时载入物品表、声音、两个设置记录、图标集、子弹池和第一关。
	 */
	public static final void load() {
		GoodsTable.loadGoods();
		SoundPlayer.initSounds(SOUNDS, "/bin/");
		SaveManager.loadSlot(RECORDS[0]);
		SaveManager.loadSlot(RECORDS[1]);
		iconSets = new IconSet[15];
		for (int i = 0; i < iconSets.length; i++) {
			// Loads the sets icons0 to icons14. effectSprite is set 6.
			iconSets[i] = IconSet.load("icons" + i);
		}
		effectSprite = iconSets[6];
		Beam.initPool();
		try {
			DataInputStream in = openResource("worldmap");
			// The format is a region count, then for each region a length followed by that many
			// shorts.
			regions = new int[in.readShort()][];
			for (int i = 0; i < regions.length; i++) {
				regions[i] = new int[in.readShort()];
				for (int j = 0; j < regions[i].length; j++) {
					regions[i][j] = in.readShort();
				}
			}
			in.close();
		} catch (Exception ex) {
			// If the resource is missing, openResource returns null, the exception is caught, and
			// regions stays null.
			ex.printStackTrace();
		}
		player = null;
		loadLevel(1);
	}

	/*
	 * 关卡数据：地图宽高与格子大小、格子标志、种类表、角色属性、传送门去向、初始物品。
	 * 玩家只在第一次载入时创建，之后换关沿用同一个。
	 */
	public static final void loadLevel(int n) {
		boolean fresh = player == null;
		try {
			DataInputStream in = openResource("level" + n);
			map = new TileMap();
			map.width = in.readShort();
			map.height = in.readShort();
			map.tile = in.readShort();
			// For example, a width of 320 with tile 16 gives 20 columns.
			map.cols = (short) (map.width / map.tile);
			map.flags = new byte[map.cols * (map.height / map.tile)];
			in.readFully(map.flags);
			actorKinds = new short[in.readShort()];
			for (int i = 0; i < actorKinds.length; i++) {
				actorKinds[i] = in.readShort();
			}
			actors = new Actor2[in.readShort()];
			for (int i = 0; i < actors.length; i++) {
				short[] props = new short[in.readShort()];
				for (int j = 0; j < props.length; j++) {
					props[j] = in.readShort();
				}
				// Actors are stored by id, so the file may list them in any order.
				actors[props[1]] = spawn(props, fresh);
			}
			destinations = new short[in.readShort()][4];
			for (int i = 0; i < destinations.length; i++) {
				for (int j = 0; j < 4; j++) {
					destinations[i][j] = in.readShort();
				}
			}
			int items = in.readShort();
			for (int i = 0; i < items; i++) {
				int type = in.readShort();
				int id = in.readShort();
				int count = in.readShort();
				// Items are always read to keep the stream position right, but they are only
				// granted on the first load.
				if (fresh) {
					SoldierUnit.addItem(type, id, count);
				}
			}
			in.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// The setup below runs even if reading the level failed.
		level = n;
		activeCount = 0;
		heroes[0] = player;
		scene = null;
		activePortal = null;
		Camera.setView((short) 0, (short) 0, (short) 240, (short) 320);
		Camera.setDefaultLimits(0, 0, map.width, map.height);
		Camera.applyZone(null, false);
		Camera.setTarget(player, true);
		Trigger.setDefaultLimits(0, 0, map.width, map.height);
		Trigger.applyTrigger(null);
	}

	private static Actor2 spawn(short[] props, boolean fresh) {
		Actor2 a;
		switch (actorKinds[props[0]]) {
		case 1:
			// On later loads the existing player object and its props are kept, and this spawn
			// record is ignored.
			if (!fresh) {
				return player;
			}
			a = player = new SoldierUnit();
			break;
		case 2:
			a = new Hero();
			break;
		case 3:
			a = new Hero2();
			break;
		case 4:
			a = new Monster();
			break;
		case 5:
			a = new Spike();
			break;
		case 7:
			a = new Actor();
			break;
		case 8:
			a = new StaticActor();
			break;
		case 9:
			a = new Camera();
			break;
		case 10:
			a = new Trigger();
			break;
		case 11:
			a = new Portal(props[16]);
			break;
		case 12:
			a = new TileFlowPuzzle();
			break;
		case 13:
			a = new PressKeyScene();
			break;
		case 92:
			a = new Cannon();
			break;
		default:
			a = new Actor2();
		}
		a.props = props;
		// Status starts from the spawn value props[5].
		a.setStatus(props[5]);
		a.initCounters();
		a.updateAnimation();
		return a;
	}

	public static final Actor2 getActor(int id) {
		if (id < 0 || id >= actors.length) {
			return null;
		}
		return actors[id];
	}

	/*
	 * 传送门 id 对应的去向 {门 id, 关卡, x, y}，没有时为 null。
	 */
	public static final short[] findDestination(int id) {
		for (int i = 0; i < destinations.length; i++) {
			if (destinations[i][0] == id) {
				return destinations[i];
			}
		}
		return null;
	}

	public static final DataInputStream openResource(String name) {
		java.io.InputStream in = GameWorld.class.getResourceAsStream("/bin/" + name);
		return in == null ? null : new DataInputStream(in);
	}

	/*
	 * 一帧的逻辑。小游戏或地图打开时由它们接管按键。
	 */
	public static final void step() {
		KeyState.update();
		// Releases deferred by keyReleased take effect only after this frame's update.
		KeyState.currentKeys &= ~lateReleases;
		lateReleases = 0;
		newKeys = 0;
		if (scene != null) {
			scene.handleAction();
			// In state 8, any key pressed after the first tick closes the press-key scene.
			if (scene instanceof PressKeyScene && scene.props[3] == 8 && scene.stateTime > 0 && KeyState.isDown(0xffffffff)) {
				scene.clearFlag(8);
				scene.clearFlag(16);
			}
			if (!scene.hasFlag(8)) {
				scene = null;
			}
			return;
		}
		if (mapOpen) {
			MapView.pan();
			// 20480 is 16384 | 4096, the FIRE game action or soft key -6 in keyBit.
			if (KeyState.isDown(20480)) {
				mapOpen = false;
			}
			return;
		}
		if (portalTimer != 0) {
			runPortal();
			return;
		}
		// The active ids are captured before any update, so an actor activated during the loop
		// waits until the next frame.
		activeCount = 0;
		for (int i = 0; i < actors.length; i++) {
			if (actors[i] != null && actors[i].isActive()) {
				activeIds[activeCount++] = (short) i;
			}
		}
		for (int i = 0; i < activeCount; i++) {
			Actor2 a = actors[activeIds[i]];
			if (a instanceof Trigger && a.props[3] == 1) {
				recordInside((Trigger) a);
			}
			// This check is repeated because an earlier actor's update may have deactivated this
			// one.
			if (a.isActive()) {
				a.onTick();
				a.handleAction();
			}
		}
		openScene();
		Beam.updateAll();
		Slot.updateAll();
		Camera.moveCamera(false);
		// activePortal stays set while the player remains inside that portal's rectangle.
		if (activePortal != null && portalTimer == 0 && !activePortal.contains(player)) {
			activePortal = null;
		}
	}

	/* 触发器生效期间记下进入其范围的敌人。 */
	private static void recordInside(Trigger t) {
		for (int j = 0; j < activeCount; j++) {
			Actor2 e = actors[activeIds[j]];
			if ((e.counters[1] == 4 || e.counters[1] == 5) && t.contains(e)) {
				t.recordId(e);
			}
		}
	}

	/* 站在小游戏的区域里按 0 打开它。 */
	private static void openScene() {
		if (player.props[3] != 0 || !KeyState.isDown(16)) {
			return;
		}
		for (int i = 0; i < actors.length; i++) {
			Actor2 a = actors[i];
			// The first matching inactive scene containing the player is opened.
			if ((a instanceof TileFlowPuzzle || a instanceof PressKeyScene) && !a.hasFlag(8) && a.contains(player)) {
				if (a instanceof PressKeyScene) {
					((PressKeyScene) a).resetPositions();
				}
				a.setFlag(8);
				a.setFlag(16);
				scene = a;
				KeyState.consume();
				return;
			}
		}
	}

	/*
	 * 传送：先转场遮住画面，遮住后载入目标关卡并放下玩家，再转场揭开。
	 */
	private static void runPortal() {
		// The first call starts the covering rotation. Later calls wait until the rotation
		// finishes, then load the level, place the player and start the reverse rotation.
		if (portalTimer == -1) {
			GeomUtil.setRotation((byte) 1);
			portalTimer = 1;
		} else if (GeomUtil.isRotationNone()) {
			short[] d = portalDestination;
			if (d != null) {
				loadLevel(d[1]);
				player.setLocation(d[2], d[3]);
				Camera.setTarget(player, true);
				for (int i = 0; i < actors.length; i++) {
					// The portal under the arrival point becomes activePortal. If several match,
					// the last one wins.
					if (actors[i] instanceof Portal && actors[i].contains(player)) {
						activePortal = (Portal) actors[i];
					}
				}
			}
			GeomUtil.setRotation((byte) -1);
			portalTimer = 0;
		}
	}

	public static final void openMap() {
		MapView.setRegions(regions);
		MapView.setIcons(iconSets[5]);
		MapView.setIconBase(6);
		// The level number is passed as a zero-based index.
		MapView.setMapState(level - 1, map.width, map.height);
		MapView.setMarker(player);
		MapView.setFrame(regions[0]);
		mapOpen = true;
	}

	public static final void paintWorld(Graphics g) {
		g.setClip(0, 0, 240, 320);
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);
		if (scene != null) {
			scene.paint(g, 0, 0);
			return;
		}
		if (mapOpen) {
			MapView.draw(g);
			return;
		}
		int cx = Camera.getCameraX();
		int cy = Camera.getCameraY();
		// Rows run from cy / tile to (cy + 320) / tile inclusive. For example, cy = 40 with tile
		// 16 draws rows 2 to 22.
		for (int y = cy / map.tile; y <= (cy + 320) / map.tile; y++) {
			for (int x = cx / map.tile; x <= (cx + 240) / map.tile; x++) {
				int f = map.getFlags(x * map.tile, y * map.tile);
				g.setColor((f & 2) == 2 ? 0x3a6b35 : 0x555555);
				g.fillRect(x * map.tile - cx, y * map.tile - cy, map.tile, map.tile);
			}
		}
		Effects.clear();
		for (int i = 0; i < activeCount; i++) {
			Actor2 a = actors[activeIds[i]];
			if (a.props[6] >= 0) {
				// 站在箱顶的玩家画在箱子之后
				int depth = a == player && SoldierUnit.climbedTop != null ? SoldierUnit.climbedTop[3] + 1 : a.props[9];
				Effects.add(activeIds[i], (byte) 1, a.props[8], depth, a.props[4]);
			}
		}
		Beam.sendEffects();
		Slot.sendEffects();
		Effects.drawAll(g);
		for (int i = 0; i < activeCount; i++) {
			Actor2 a = actors[activeIds[i]];
			// Only actors with a max HP get the indicator.
			if (a.isActive() && a.counters[5] > 0) {
				short[] box = a.getCollisionBox();
				SoldierUnit.drawIndicator(g, a, a.props[9] - box[1]);
			}
		}
		int w = SoldierUnit.weaponIndex;
		g.setFont(Fonts.smallFont);
		GeomUtil.drawOutlinedText(g, Drawing.weaponName(w) + " " + player.getStock(w) + "/" + player.getReserve(w), 4, 4,
				Graphics.TOP | Graphics.LEFT, 0xffffff, 0);
		Drawing.drawNotice(g);
		if (flashTimer > 0) {
			flashTimer--;
			g.setColor(0xff0000);
			g.drawRect(0, 0, 239, 319);
			g.drawRect(1, 1, 237, 317);
		}
		drawOverlay(g);
		// The transition is drawn last so that it covers everything else.
		GeomUtil.drawRotationTransition(g);
	}

	/* 右下角的软键提示。 */
	public static final void drawOverlay(Graphics g) {
		g.setFont(Fonts.smallFont);
		GeomUtil.drawOutlinedText(g, "菜单", 236, 316, Graphics.BOTTOM | Graphics.RIGHT, 0xffffff, 0);
	}

	/*
	 * rect = {id, x, y, w, h}；filled 时先铺底色。
	 */
	public static final void drawPanel(Graphics g, int[] rect, boolean filled) {
		if (filled) {
			g.setColor(0x102040);
			g.fillRect(rect[1], rect[2], rect[3], rect[4]);
		}
		g.setColor(0xc0c0c0);
		g.drawRect(rect[1], rect[2], rect[3], rect[4]);
	}

	public static final void pushClip(Graphics g, int[] rect, boolean intersect) {
		pushClip(g, rect[1], rect[2], rect[3], rect[4], intersect);
	}

	/*
	 * 保存当前剪裁区再设置新的；intersect 时与当前剪裁区取交集。
	 */
	public static final void pushClip(Graphics g, int x, int y, int w, int h, boolean intersect) {
		// Past 8 saved levels the new clip is still applied, but it is not pushed.
		if (clipDepth + 4 <= clips.length) {
			clips[clipDepth++] = g.getClipX();
			clips[clipDepth++] = g.getClipY();
			clips[clipDepth++] = g.getClipWidth();
			clips[clipDepth++] = g.getClipHeight();
		}
		if (intersect) {
			g.clipRect(x, y, w, h);
		} else {
			g.setClip(x, y, w, h);
		}
	}

	public static final void popClip(Graphics g) {
		// Popping an empty stack leaves the clip unchanged.
		if (clipDepth >= 4) {
			clipDepth -= 4;
			g.setClip(clips[clipDepth], clips[clipDepth + 1], clips[clipDepth + 2], clips[clipDepth + 3]);
		}
	}

	/* 受击时画面边缘闪红，持续 duration 的两倍帧数。 */
	public static final void triggerEffect(byte type, short duration) {
		// For example, a duration of 5 gives 10 painted frames of red border.
		flashTimer = duration * 2;
	}

	/*
	 * 存档：关卡号、事件变量和每个角色的状态，连同两个设置记录。
	 */
	public static final boolean saveGame() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			// The layout is the level, the event flags, the actor count, then a presence flag and
			// state for each actor. loadGame reads it back in this order.
			out.writeInt(level);
			GeomUtil.writeInts(eventFlags, out);
			out.writeShort(actors.length);
			for (int i = 0; i < actors.length; i++) {
				out.writeBoolean(actors[i] != null);
				if (actors[i] != null) {
					actors[i].writeState(out);
				}
			}
			byte[] data = bytes.toByteArray();
			RecordStore rs = RecordStore.openRecordStore(SAVE_STORE, true);
			// The save always lives in record 1 of the store.
			if (rs.getNumRecords() == 0) {
				rs.addRecord(data, 0, data.length);
			} else {
				rs.setRecord(1, data, 0, data.length);
			}
			rs.closeRecordStore();
			SaveManager.saveSlot(RECORDS[0]);
			SaveManager.saveSlot(RECORDS[1]);
			return true;
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
	}

	/*
	 * 读档：没有存档时什么也不做，返回 false。
	 */
	public static final boolean loadGame() {
		try {
			RecordStore rs = RecordStore.openRecordStore(SAVE_STORE, true);
			byte[] data = rs.getNumRecords() == 0 ? null : rs.getRecord(1);
			rs.closeRecordStore();
			if (data == null) {
				return false;
			}
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
			// loadLevel first rebuilds that level's actors, and the saved states are then read
			// over them by index.
			loadLevel(in.readInt());
			eventFlags = GeomUtil.readInts(in);
			int count = in.readShort();
			for (int i = 0; i < count; i++) {
				if (in.readBoolean()) {
					actors[i].readState(in);
				}
			}
			// 存档时打开的小游戏、生效的触发器和镜头区域重新接管
			for (int i = 0; i < actors.length; i++) {
				Actor2 a = actors[i];
				if ((a instanceof TileFlowPuzzle || a instanceof PressKeyScene) && a.hasFlag(8)) {
					scene = a;
				} else if (a instanceof Trigger && a.props[3] == 1) {
					Trigger.applyTrigger((Trigger) a);
				} else if (a instanceof Camera && a.props[3] == 1) {
					Camera.applyZone((Camera) a, false);
				}
			}
			mapOpen = false;
			portalTimer = 0;
			// Standing on a box is not restored.
			SoldierUnit.climbedTop = null;
			Camera.setTarget(player, true);
			return true;
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
	}

	public final void run() {
		while (running) {
			long start = System.currentTimeMillis();
			if (!paused) {
				synchronized (LOCK) {
					step();
				}
				repaint();
				serviceRepaints();
			}
			// The loop aims at a 70 ms frame and sleeps at least 5 ms. For example, a 30 ms frame
			// sleeps 40 ms.
			long wait = 70 - (System.currentTimeMillis() - start);
			try {
				Thread.sleep(wait > 5 ? wait : 5);
			} catch (InterruptedException ex) {
			}
		}
	}

	/* 在游戏线程之外改动世界时用同一把锁。 */
	public static final void runLocked(Runnable r) {
		synchronized (LOCK) {
			r.run();
		}
	}

	protected final void paint(Graphics g) {
		synchronized (LOCK) {
			paintWorld(g);
		}
	}

	private int keyBit(int code) {
		switch (code) {
		// Number keys 2, 4, 6 and 8 give the same bits as the UP, LEFT, RIGHT and DOWN game
		// actions below.
		case KEY_NUM0:
			return 16;
		case KEY_NUM1:
			return 32;
		case KEY_NUM2:
			return 1;
		case KEY_NUM3:
			return 64;
		case KEY_NUM4:
			return 4;
		case KEY_NUM5:
			return 128;
		case KEY_NUM6:
			return 8;
		case KEY_NUM7:
			return 256;
		case KEY_NUM8:
			return 2;
		case KEY_NUM9:
			return 512;
		case KEY_STAR:
			return 1024;
		case KEY_POUND:
			return 2048;
		case -6:
			return 4096;
		}
		switch (getGameAction(code)) {
		case UP:
			return 1;
		case DOWN:
			return 2;
		case LEFT:
			return 4;
		case RIGHT:
			return 8;
		case FIRE:
			return 16384;
		}
		return 0;
	}

	protected final void keyPressed(int code) {
		// Soft key -7 opens the menu and is never recorded as a key bit.
		if (code == -7) {
			midlet.showMenu();
			return;
		}
		KeyState.currentKeys |= keyBit(code);
		// newKeys holds the keys pressed since the last step, which keyReleased checks.
		newKeys |= keyBit(code);
	}

	/* 按下和松开落在同一帧之内时，这一下按键留到下一帧才松开，免得丢掉。 */
	protected final void keyReleased(int code) {
		if ((newKeys & keyBit(code)) != 0) {
			lateReleases |= keyBit(code);
		} else {
			KeyState.currentKeys &= ~keyBit(code);
		}
	}

	protected final void hideNotify() {
		// Keys are cleared when the canvas is hidden, because their releases may never arrive.
		KeyState.currentKeys = 0;
	}
}
