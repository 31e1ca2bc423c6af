import java.io.DataInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * Plays short sounds, keeping three players per file so that one sound can overlap itself. Each
 * player is created from a bundled resource with a MIME type taken from the file extension. A
 * separate thread then realizes and prefetches it and sets playState to 1, which marks it ready.
 * playSound starts the first ready copy, and stopSound stops the first copy that is running.
 * muteAll and unmuteAll switch a global flag: muting stops every copy, and unmuting clears the
 * mute on each volume control. As a listener, each instance counts end-of-media events down
 * against its loop count and stops its player when the count reaches zero.
 */
public final class SoundPlayer implements PlayerListener, Runnable {
    private Player player;
    /**
     * 0 after creation, 1 when prefetched or stopped (ready to play), 2 after start has been
     * called.
     */
    private byte playState;
    private long mediaTime;
    private int loopCount;
    /**
     * Indexed [file][copy], with three copies per file.
     */
    private static SoundPlayer[][] players;
    /**
     * Starts false, so playSound does nothing until unmuteAll is called.
     */
    private static boolean soundEnabled;

    public static final void initSounds(final String[] fileNames, final String pathPrefix) {
        if (fileNames == null) {
            return;
        }
        createPlayers(fileNames, pathPrefix);
    }

    private static void createPlayers(final String[] fileNames, final String pathPrefix) {
        players = new SoundPlayer[fileNames.length][3];
        for (int i = 0; i < fileNames.length; ++i) {
            for (int j = 0; j < players[i].length; ++j) {
                try {
                    players[i][j] = new SoundPlayer();
                    // The name is appended directly to the prefix, so the prefix must end with any
                    // needed separator.
                    players[i][j].createPlayer(new StringBuffer().append(pathPrefix).append(fileNames[i]).toString(), mimeTypeOf(fileNames[i]));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Chosen by file suffix only, and "aac" maps to "audio/3gp". An unknown suffix gives an empty
     * string.
     */
    private static String mimeTypeOf(final String fileName) {
        if (fileName.endsWith("amr")) {
            return "audio/amr";
        }
        if (fileName.endsWith("mid")) {
            return "audio/midi";
        }
        if (fileName.endsWith("wav")) {
            return "audio/x-wav";
        }
        if (fileName.endsWith("aac")) {
            return "audio/3gp";
        }
        return "";
    }

    public static final void playSound(final int sound, final int loopCount) {
        if (!soundEnabled) {
            return;
        }
        if (sound < 0 || sound >= players.length) {
            return;
        }
        for (int i = 0; i < players[sound].length; ++i) {
            // Only a copy in playState 1 is started. When all three are busy or not ready, the
            // request is dropped.
            if (players[sound][i].playState == 1) {
                players[sound][i].startPlayer(loopCount);
                return;
            }
        }
    }

    public static final void stopSound(final int sound) {
        if (sound < 0 || sound >= players.length) {
            return;
        }
        for (int i = 0; i < players[sound].length; ++i) {
            // Stops the first running copy.
            if (players[sound][i].player != null && players[sound][i].player.getState() == Player.STARTED) {
                players[sound][i].stopPlayer();
                return;
            }
        }
    }

    public static final void unmuteAll() {
        soundEnabled = true;
        for (int i = 0; i < players.length; ++i) {
            for (int j = 0; j < players[i].length; ++j) {
                final VolumeControl volumeControl;
                // A player without a volume control is skipped and keeps its current mute setting.
                if (players[i][j].player != null && (volumeControl = (VolumeControl) players[i][j].player.getControl("VolumeControl")) != null) {
                    volumeControl.setMute(false);
                }
            }
        }
    }

    public static final void muteAll() {
        soundEnabled = false;
        for (int i = 0; i < players.length; ++i) {
            for (int j = 0; j < players[i].length; ++j) {
                // stopPlayer puts each stopped copy back to playState 1, so after unmuteAll the
                // copies can be chosen again.
                players[i][j].stopPlayer();
            }
        }
    }

    public static final boolean isSoundEnabled() {
        return soundEnabled;
    }

    private void createPlayer(final String path, final String mimeType) {
        // The resource is looked up through the String class. If creation fails, player stays null
        // and playState stays 0, so this copy is never picked.
        final DataInputStream dataInputStream = new DataInputStream("".getClass().getResourceAsStream(path));
        try {
            this.player = Manager.createPlayer(dataInputStream, mimeType);
        } catch (Exception ex) {
            ex.printStackTrace();
            return;
        }
        this.playState = 0;
        // realize and prefetch can take time, so they run on their own thread. Until that thread
        // sets playState to 1, playSound skips this copy.
        new Thread(this).start();
        this.player.addPlayerListener(this);
    }

    private void startPlayer(final int loopCount) {
        if (this.player == null) {
            return;
        }
        // Any state other than PREFETCHED is ignored.
        if (this.player.getState() != Player.PREFETCHED) {
            return;
        }
        try {
            if (this.playState == 3) {
                this.player.setMediaTime(this.mediaTime);
            } else {
                this.player.setMediaTime(0L);
            }
            // The count is kept locally so that playerUpdate can stop the player after the last
            // loop. For example, 2 loops allow two endOfMedia events, and −1 is decremented past
            // zero without ever reaching it.
            this.loopCount = loopCount;
            this.player.setLoopCount(loopCount);
            this.player.start();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Set to 2 even when start threw, so that copy stays unavailable until it is stopped.
        this.playState = 2;
    }

    private void stopPlayer() {
        if (this.player == null) {
            return;
        }
        // A closed player cannot be stopped.
        if (this.player.getState() == Player.CLOSED) {
            return;
        }
        try {
            this.player.stop();
        } catch (Exception ex) {
        }
        // The state becomes ready even if stop threw.
        this.playState = 1;
    }

    @Override
    public final void run() {
        try {
            this.player.realize();
            this.player.prefetch();
            this.playState = 1;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public final void playerUpdate(final Player player, final String event, final Object eventData) {
        if (event.equals("started")) {
            return;
        }
        if (event.equals("stopped")) {
            // A stop from any source goes through stopPlayer, which sets playState back to 1 so
            // the copy can be reused.
            this.stopPlayer();
            return;
        }
        if (event.equals("closed")) {
            return;
        }
        if (event.equals("endOfMedia")) {
            --this.loopCount;
            if (this.loopCount == 0) {
                this.stopPlayer();
            }
            return;
        }
    }
}
