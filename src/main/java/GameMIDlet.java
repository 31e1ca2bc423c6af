/*
 * Ties the game to the MIDlet lifecycle. The first startApp loads the world data, creates the
 * canvas and starts its thread. Later calls only resume. pauseApp and destroyApp set the volatile
 * flags the game loop reads. The right soft key shows the menu, which pauses the game.
 * commandAction runs the chosen action under the world lock, then resumes the game and shows the
 * canvas again.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

/**
 * 游戏的 MIDlet：显示游戏画布、启动帧循环；右软键打开菜单。
 */
public final class GameMIDlet extends MIDlet implements CommandListener {
	private GameWorld world;
	private List menu;

	protected final void startApp() {
		// Loading and the thread start happen only once. A resume after pauseApp just clears
		// paused.
		if (world == null) {
			GameWorld.load();
			world = new GameWorld(this);
			new Thread(world).start();
		}
		world.paused = false;
		Display.getDisplay(this).setCurrent(world);
	}

	protected final void pauseApp() {
		if (world != null) {
			world.paused = true;
		}
	}

	protected final void destroyApp(boolean unconditional) {
		if (world != null) {
			world.running = false;
		}
	}

	public final void showMenu() {
		if (menu == null) {
			// commandAction relies on this index order: 0 only resumes and 5 exits.
			menu = new List("菜单", List.IMPLICIT, new String[] { "继续", "世界地图", "保存", "读取", "声音开/关", "退出" }, null);
			menu.setCommandListener(this);
		}
		world.paused = true;
		Display.getDisplay(this).setCurrent(menu);
	}

	public final void commandAction(Command c, Displayable d) {
		final int choice = menu.getSelectedIndex();
		// Exit is handled before taking the world lock and stops the loop by clearing running.
		if (choice == 5) {
			destroyApp(true);
			notifyDestroyed();
			return;
		}
		// This runs under the same lock as step and paint, so loading or saving never happens in
		// the middle of a frame.
		GameWorld.runLocked(new Runnable() {
			public void run() {
				switch (choice) {
				case 1:
					GameWorld.openMap();
					break;
				case 2:
					GameWorld.saveGame();
					break;
				case 3:
					GameWorld.loadGame();
					break;
				case 4:
					// 没有声音设备时播放器建不起来：打印错误，游戏照常进行
					try {
						if (SoundPlayer.isSoundEnabled()) {
							SoundPlayer.muteAll();
						} else {
							SoundPlayer.unmuteAll();
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					break;
				}
			}
		});
		world.paused = false;
		Display.getDisplay(this).setCurrent(world);
	}
}
