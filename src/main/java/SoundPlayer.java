import java.io.DataInputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer implements PlayerListener, Runnable {
    private Player player;
    private byte playState;
    private long mediaTime;
    private int loopCount;
    /**
     * Each sound gets three players, so up to three copies can overlap. soundEnabled starts false
     * until unmuteAll.
     */
    private static SoundPlayer[][] players;
    private static boolean soundEnabled;

    public static final void initSounds(final String[] array, final String s) {
        if (array == null) {
            return;
        }
        createPlayers(array, s);
    }

    private static void createPlayers(final String[] array, final String s) {
        players = new SoundPlayer[array.length][3];
        for (int i = 0; i < array.length; ++i) {
            for (int j = 0; j < players[i].length; ++j) {
                try {
                    players[i][j] = new SoundPlayer();
                    // The name is appended directly to the prefix s, so s must end with any needed
                    // separator.
                    players[i][j].createPlayer(new StringBuffer().append(s).append(array[i]).toString(), mimeTypeOf(array[i]));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    private static String mimeTypeOf(final String str) {
        if (str.endsWith("amr")) {
            return "audio/amr";
        }
        if (str.endsWith("mid")) {
            return "audio/midi";
        }
        if (str.endsWith("wav")) {
            return "audio/x-wav";
        }
        if (str.endsWith("aac")) {
            // An empty type is passed through for unknown extensions.
            return "audio/3gp";
        }
        return "";
    }

    public static final void playSound(final int n, final int n2) {
        if (!soundEnabled) {
            return;
        }
        if (n < 0 || n >= players.length) {
            return;
        }
        for (int i = 0; i < players[n].length; ++i) {
            // Only players in state 1 (prefetched and idle) are started; when all three are busy,
            // the request is dropped.
            if (players[n][i].playState == 1) {
                players[n][i].startPlayer(n2);
                return;
            }
        }
    }

    public static final void stopSound(final int n) {
        if (n < 0 || n >= players.length) {
            return;
        }
        for (int i = 0; i < players[n].length; ++i) {
            // 400 is Player.STARTED in the media API, so this stops the first running copy.
            if (players[n][i].player != null && players[n][i].player.getState() == 400) {
                players[n][i].stopPlayer();
                return;
            }
        }
    }

    public static final void unmuteAll() {
        soundEnabled = true;
        for (int i = 0; i < players.length; ++i) {
            for (int j = 0; j < players[i].length; ++j) {
                final VolumeControl volumeControl;
                if (players[i][j].player != null && (volumeControl = (VolumeControl) ((Controllable) players[i][j].player).getControl("VolumeControl")) != null) {
                    volumeControl.setMute(false);
                }
            }
        }
    }

    public static final void muteAll() {
        soundEnabled = false;
        for (int i = 0; i < players.length; ++i) {
            for (int j = 0; j < players[i].length; ++j) {
                players[i][j].stopPlayer();
            }
        }
    }

    public static final boolean isSoundEnabled() {
        return soundEnabled;
    }

    private void createPlayer(final String s, final String s2) {
        final DataInputStream dataInputStream = new DataInputStream("".getClass().getResourceAsStream(s));
        try {
            this.player = Manager.createPlayer(dataInputStream, s2);
        } catch (Exception ex) {
            ex.printStackTrace();
            return;
        }
        this.playState = 0;
        final Thread thread;
        (thread = new Thread(this)).start();
        this.player.addPlayerListener(this);
    }

    private void startPlayer(final int loopCount) {
        if (this.player == null) {
            return;
        }
        // 300 is Player.PREFETCHED; any other state is ignored.
        if (this.player.getState() != 300) {
            return;
        }
        try {
            // State 3 resumes from the saved mediaTime. Nothing shown sets state 3 or mediaTime,
            // so playback starts from 0.
            if (this.playState == 3) {
                this.player.setMediaTime(this.mediaTime);
            } else {
                this.player.setMediaTime(0L);
            }
            this.loopCount = loopCount;
            this.player.setLoopCount(loopCount);
            this.player.start();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        this.playState = 2;
    }

    private void stopPlayer() {
        if (this.player == null) {
            return;
        }
        // 0 is Player.CLOSED, which cannot be stopped.
        if (this.player.getState() == 0) {
            return;
        }
        try {
            this.player.stop();
        } catch (Exception ex) {
        }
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
    public final void playerUpdate(final Player player, final String s, final Object o) {
        if (s.equals("started")) {
            return;
        }
        if (s.equals("stopped")) {
            this.stopPlayer();
            return;
        }
        if (s.equals("closed")) {
            return;
        }
        if (s.equals("endOfMedia")) {
            // Counts down the loops, stopping when it reaches zero. A loop count of -1 (endless)
            // never reaches zero.
            --this.loopCount;
            if (this.loopCount == 0) {
                this.stopPlayer();
            }
            return;
        }
        s.equals("error");
    }
}
