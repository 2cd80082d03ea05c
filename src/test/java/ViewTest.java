/*
 * Tests the game's canvas view on a running MicroEmulator host: that it starts full screen and
 * repaints whole frames, pauses while hidden, turns keys and touch into input bits, and passes
 * vibration to the device. Host.start runs once before all the tests. Tests that call updateInput
 * or paint themselves first stop the game loop, so it cannot consume the same input, and restart
 * it in a finally block. The whiten and painted helpers work as a pair: whiten the display image,
 * then wait until the loop's frame makes the sample pixels read 0 again.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;

public class ViewTest {

    @BeforeClass
    public static void start() {
        Host.start();
    }

    // Draws white where the frame should paint, so a painted frame shows as black again.
    private static void whiten() {
        // The cast to J2SEDeviceDisplay gives access to the emulator's backing image, and 240 by
        // 400 covers the whole portrait screen.
        Graphics g = ((J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay()).getDisplayImage().getGraphics();
        g.setColor(0xffffff);
        g.fillRect(0, 0, 240, 400);
    }

    // MicroEmulator paints a canvas whose size isn't the screen's 22 px down, below its status area.
    private static boolean painted() {
        // The three samples are the top-left corner just under the 22 px offset, the bottom-right
        // corner and a middle point, and all of them must read 0.
        return Host.screenPixel(0, 22) == 0 && Host.screenPixel(239, 399) == 0 && Host.screenPixel(120, 300) == 0;
    }

    @Test
    public void fromTheStartTheViewIsFullScreenAndEachFrameIsPaintedWhole() {
        assertTrue(GameLoop.display.getCurrent() instanceof GameView);
        assertTrue(DeviceFactory.getDevice().getDeviceDisplay().isFullScreenMode());
        // A clipRight of 240 means the renderer spans the full screen width.
        assertEquals(240, GameView.renderer.clipRight);
        for (int i = 0; i < 3; i++) {
            whiten();
            // The whiten-and-wait is repeated three times, so a later frame must also repaint
            // everything and not just the first.
            Host.until(ViewTest::painted);
        }
    }

    @Test
    public void hidingPausesTheLoopAndResetsInputShowingResumesAndASizeChangeRedraws() throws Exception {
        GameView view = GameView.instance;
        try {
            view.hideNotify();
            assertTrue(GameView.hidden);
            // The sleep lets the loop see the hidden flag before the key arrives, and the 200 ms
            // wait that follows gives a running loop time to paint over the white corner.
            Thread.sleep(100);
            view.keyPressed(Canvas.KEY_NUM1);
            whiten();
            Thread.sleep(200);
            assertEquals(0xffffff, Host.screenPixel(239, 399));
        } finally {
            // Showing again inside finally keeps a failed assertion from leaving the view hidden
            // for the tests that run after this one.
            view.showNotify();
        }
        Host.until(ViewTest::painted);
        Thread.sleep(100);
        assertEquals("the key pressed while hidden was dropped", 0, GameView.keysDown);

        GraphicsContext before = GameView.renderer;
        view.sizeChanged(240, 400);
        // The check compares references, so it waits for sizeChanged to build a new renderer and
        // not merely a non-null one.
        Host.until(() -> GameView.renderer != null && GameView.renderer != before);
        whiten();
        Host.until(ViewTest::painted);
    }

    @Test
    public void eachPaintDrawsThroughTheGraphicsItIsGiven() throws Exception {
        Host.stopLoop();
        try {
            Image screen = Image.createImage(240, 400);
            // With the loop stopped, the test sets needsRender itself and passes paint an
            // off-screen image's Graphics. A 0 bottom-right pixel, masked to drop the alpha byte,
            // shows the frame went to that Graphics.
            GameLoop.needsRender = true;
            GameView.instance.paint(screen.getGraphics());
            int[] rgb = new int[1];
            screen.getRGB(rgb, 0, 1, 239, 399, 1, 1);
            assertEquals(0, rgb[0] & 0xffffff);
        } finally {
            Host.startLoop();
        }
    }

    @Test
    public void keysAndTouchReachTheGameThroughTheLoop() {
        GameView view = GameView.instance;
        view.keyPressed(Canvas.KEY_NUM5);
        // keysDown changes on the loop thread and not inside keyPressed, so the test waits for
        // KEY_NUM5's bit 64.
        Host.until(() -> GameView.keysDown == 64);
        view.keyReleased(Canvas.KEY_NUM5);
        Host.until(() -> GameView.keysDown == 0);

        // The landscape view is turned on the portrait screen: (x, y) becomes (y, 240 - x).
        view.pointerPressed(40, 100);
        // Worked through the rule: (40, 100) becomes (100, 240 - 40 = 200), and the drag to (50,
        // 300) becomes (300, 190).
        assertTrue(GameView.touchActive);
        assertEquals(100, GameView.touchX);
        assertEquals(200, GameView.touchY);
        view.pointerDragged(50, 300);
        assertEquals(300, GameView.touchX);
        assertEquals(190, GameView.touchY);
        view.pointerReleased(50, 300);
        assertFalse(GameView.touchActive);
    }

    @Test
    public void aPressShowsForOneFrameAndTheKeyStaysDownUntilReleased() throws Exception {
        GameView view = GameView.instance;
        Host.stopLoop();
        try {
            // The test calls updateInput itself in place of the stopped loop. keysPressed holds
            // only bits that are new this frame, so a repeat adds nothing, and after a release it
            // takes two updates for keysDown to reach 0.
            view.keyPressed(Canvas.KEY_STAR);
            GameView.updateInput();
            assertEquals(4096, GameView.keysPressed);
            assertEquals(4096, GameView.keysDown);
            view.keyRepeated(Canvas.KEY_STAR);
            GameView.updateInput();
            assertEquals(0, GameView.keysPressed);
            assertEquals(4096, GameView.keysDown);
            view.keyReleased(Canvas.KEY_STAR);
            GameView.updateInput();
            GameView.updateInput();
            assertEquals(0, GameView.keysDown);

            // A press and release within one frame still shows for that frame.
            view.keyPressed(Canvas.KEY_POUND);
            view.keyReleased(Canvas.KEY_POUND);
            GameView.updateInput();
            assertEquals(2048, GameView.keysPressed);
            GameView.updateInput();
            assertEquals(0, GameView.keysDown | GameView.keysPressed);

            view.pointerPressed(10, 20);
            GameView.updateInput();
            assertTrue(GameView.pointerTapped);
            // The tap at (10, 20) is turned the same way into (20, 240 - 10 = 230).
            assertEquals(20, GameView.pointerX);
            assertEquals(230, GameView.pointerY);
            GameView.updateInput();
            assertFalse(GameView.pointerTapped);
            view.pointerReleased(10, 20);
        } finally {
            Host.startLoop();
        }
    }

    @Test
    public void keyCodesMapToTheirBits() throws Exception {
        GameView view = GameView.instance;
        // Direction codes come from getKeyCode because they depend on the device. Each key is
        // released and updated before the next one, so keysPressed holds only the bit for the key
        // under test.
        int[][] keys = {
            { Canvas.KEY_NUM0, 2 }, { Canvas.KEY_NUM9, 1024 }, { Canvas.KEY_STAR, 4096 }, { Canvas.KEY_POUND, 2048 },
            { -6, 262144 }, { -7, 524288 },
            { view.getKeyCode(Canvas.UP), 32768 }, { view.getKeyCode(Canvas.LEFT), 8192 }, { view.getKeyCode(Canvas.RIGHT), 16384 },
            { view.getKeyCode(Canvas.DOWN), 65536 }, { view.getKeyCode(Canvas.FIRE), 131072 },
        };
        Host.stopLoop();
        try {
            for (int[] key : keys) {
                view.keyPressed(key[0]);
                GameView.updateInput();
                assertEquals("key " + key[0], key[1], GameView.keysPressed);
                view.keyReleased(key[0]);
                GameView.updateInput();
            }
        } finally {
            Host.startLoop();
        }
    }

    @Test
    public void vibrationReachesTheDisplayUnlessDisabled() {
        Device device = DeviceFactory.getDevice();
        List<Integer> vibrations = new ArrayList<>();
        // The proxy records each vibrate argument and forwards every call to the real device, and
        // the real device is put back in finally.
        DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(), new Class[] { Device.class }, (proxy, method, args) -> {
            if (method.getName().equals("vibrate")) vibrations.add((Integer) args[0]);
            return method.invoke(device, args);
        }));
        try {
            GameView.vibrate(200);
            GameView.setVibrationEnabled(false);
            GameView.vibrate(300);
            assertFalse(GameView.isVibrationEnabled());
            GameView.setVibrationEnabled(true);
            GameView.vibrate(400);
        } finally {
            DeviceFactory.setDevice(device);
        }
        // Disabling stops any vibration under way.
        assertEquals(java.util.Arrays.asList(200, 0, 400), vibrations);
    }
}
