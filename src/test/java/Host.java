import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Test helper: MicroEmulator's MIDP implementation without a window, as a 240x320 device
 * (fonts, images, Canvas, RMS kept in memory).
 */
public final class Host {
    private static boolean started;

    /** Idempotent; call before using any javax.microedition class. */
    public static synchronized void start() {
        // A start that throws leaves started false, so the next call tries again.
        if (started) {
            return;
        }
        try {
            // Headless builds the emulator with a window-less context but keeps it private.
            Field emulator = Headless.class.getDeclaredField("emulator");
            // The private field is opened so its Common can be set up: records kept in memory, so
            // none outlive the JVM, on a resizable 240x320 device.
            emulator.setAccessible(true);
            ((Common) emulator.get(new Headless())).initParams(new ArrayList<String>(Arrays.asList(
                    "--rms", "memory", "--resizableDevice", "240", "320")), null, J2SEDevice.class);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // Image.createImage(String) loads through the current MIDlet's class.
        MIDletBridge.setCurrentMIDlet(new MIDlet() {
            // The lifecycle methods stay empty, since only the current-MIDlet lookup is needed.
            protected void startApp() {
            }

            protected void pauseApp() {
            }

            protected void destroyApp(boolean unconditional) {
            }
        });
        started = true;
    }
}
