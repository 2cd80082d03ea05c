import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;

/**
 * Starts GameApp once in MicroEmulator's headless host, as the phone would, and helps the tests
 * wait for it.
 */
final class Host {

    static synchronized void start() {
        if (GameApp.game == null) {
            Headless.main(new String[] { "--appclassloader", "system", "--rms", "memory", "--resizableDevice", "240", "400", "GameApp" });
        }
        until(() -> GameView.renderer != null);
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    /** Waits up to ten seconds for the condition. */
    static void until(Condition condition) {
        try {
            for (long end = System.currentTimeMillis() + 10000; !condition.holds(); Thread.sleep(10)) {
                if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Ends the game loop, so that a test drives the frames itself. */
    static void stopLoop() throws InterruptedException {
        GameView.active = false;
        Thread.sleep(200);
    }

    static void startLoop() {
        GameView.active = true;
        new Thread(new GameLoop()).start();
    }

    /** The colour of the screen's pixel at (x, y). */
    static int screenPixel(int x, int y) {
        int[] rgb = new int[1];
        ((J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay()).getDisplayImage().getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    /** A file among the test classes, where the game finds its resources. */
    static File file(String name) {
        try {
            return new File(new File(Host.class.getProtectionDomain().getCodeSource().getLocation().toURI()), name);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static void write(String name, byte[] data) throws IOException {
        Files.write(file(name).toPath(), data);
    }
}
