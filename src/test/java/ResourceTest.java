/*
 * Writes a 4x3 PNG, a small binary file and a bundle "b.mbf" to where the game finds its
 * resources. The bundle holds raw bytes, the PNG, a sprite and a sprite sheet. The tests then
 * check how GameView opens these by handle and how images, sprites and sheets are drawn. Each test
 * stops the game loop and points GameView.renderer at a 240x400 image, so every draw lands there
 * and can be read back pixel by pixel. restore puts the real renderer back and restarts the loop.
 */
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Resources, sprites and sprite sheets, read from files that the tests make. */
public class ResourceTest {
    // Sprite's encoding of orientations, turned into MIDP's transforms.
    private static final int[] midpTransform = { 0, 6, 3, 5, 2, 4, 1, 7 };
    /**
     * These are the upright size. Loaded images are held turned, so they come back H wide and W
     * high.
     */
    private static final int W = 4, H = 3;
    private static final int BUNDLE = 1 << 24;
    private static byte[] png;
    private Image screen;
    private GraphicsContext saved;

    // The colour of the upright test image at (u, v).
    private static int colour(int u, int v) {
        // Red runs from 40 to 190 with u and green from 30 to 170 with v. Each pixel's colour is
        // therefore distinct and tells where it came from.
        return (u * 50 + 40) << 16 | (v * 70 + 30) << 8 | 0x80;
    }

    static byte[] bytes(Writer writer) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        writer.write(new DataOutputStream(bytes));
        return bytes.toByteArray();
    }

    interface Writer {
        void write(DataOutputStream out) throws IOException;
    }

    /** A packed bundle: its length, then the header size, the count, each entry's size and offset, and the entries. */
    static byte[] bundle(byte[]... entries) throws IOException {
        // The header size is 8 per entry, one size and one offset. Offsets count from the end of
        // the header: entries of 3 and 10 bytes get offsets 0 and 3.
        byte[] data = bytes(out -> {
            out.writeInt(entries.length * 8);
            out.writeInt(entries.length);
            int offset = 0;
            for (byte[] entry : entries) {
                out.writeInt(entry.length);
                out.writeInt(offset);
                offset += entry.length;
            }
            for (byte[] entry : entries) out.write(entry);
        });
        // The bundle is then prefixed with its total length.
        return bytes(out -> {
            out.writeInt(data.length);
            out.write(data);
        });
    }

    @BeforeClass
    public static void makeFiles() throws Exception {
        Host.start();
        BufferedImage image = new BufferedImage(W, H, BufferedImage.TYPE_INT_RGB);
        for (int u = 0; u < W; u++) for (int v = 0; v < H; v++) image.setRGB(u, v, colour(u, v));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        png = out.toByteArray();
        Host.write("OrangeWorld.png", png);
        // Tag 4 followed by the four bytes of 9 is what readCompactInt reads as 9, leaving the
        // trailing 7 unread.
        Host.write("coords.bin", new byte[] { 4, 0, 0, 0, 9, 7 });
        // A sprite on the packed image: region (1, 0, 2, 3); eight frames, one for each orientation.
        byte[] sprite = bytes(o -> {
            // The image goes as a compact int, with tag 4 and then four bytes. BUNDLE | 1 is the
            // packed PNG.
            o.writeByte(4);
            o.writeInt(BUNDLE | 1);
            o.writeByte(1);
            // The region's four 16-bit fields are packed from the low end: x 1, y 0, width 2,
            // height 3.
            o.writeLong(1L | 0L << 16 | 2L << 32 | 3L << 48);
            o.writeByte(8);
            for (int t = 0; t < 8; t++) {
                o.writeByte(0);
                o.writeByte(t);
            }
        });
        // A sprite sheet on the loose image: region (2, 1, 2, 2).
        byte[] sheet = bytes(o -> {
            o.writeByte(4);
            // Handle 0 is the loose OrangeWorld.png, which the image test loads alongside the
            // packed copy.
            o.writeInt(0);
            o.writeByte(1);
            o.writeShort(2);
            o.writeShort(1);
            o.writeShort(2);
            o.writeShort(2);
        });
        // The entry order fixes the handles: BUNDLE | 0 is the raw bytes, | 1 the PNG, | 2 the
        // sprite and | 3 the sheet.
        Host.write("b.mbf", bundle(new byte[] { 1, 2, 3 }, png, sprite, sheet));
    }

    @Before
    public void drawOnAnImage() throws Exception {
        // With the loop stopped, no frame is painted while the renderer points at the test image.
        Host.stopLoop();
        saved = GameView.renderer;
        screen = Image.createImage(240, 400);
        // clipRight matches the image's width of 240. A pixel at landscape y covers screen column
        // 239 - y, which is what landscape reads.
        GameView.renderer = new GraphicsContext(screen.getGraphics(), 240);
    }

    @After
    public void restore() {
        GameView.renderer = saved;
        Host.startLoop();
    }

    // The colour at landscape (x, y), which lies at screen (239 - y, x).
    private int landscape(int x, int y) {
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, 239 - y, x, 1, 1);
        return rgb[0] & 0xffffff;
    }

    private static byte[] read(DataInputStream in, int n) throws IOException {
        byte[] data = new byte[n];
        in.readFully(data);
        return data;
    }

    @Test
    public void streamsAndImagesComeFromLooseFilesAndPackedBundles() throws Exception {
        // Handle 4 opens coords.bin, the same file that openResource finds by name with or without
        // a leading slash.
        DataInputStream loose = GameView.openStream(4);
        assertEquals(9, GameView.readCompactInt(loose));
        assertEquals(7, loose.read());
        assertEquals(9, GameView.readCompactInt(GameView.openResource("coords.bin")));
        assertEquals(9, GameView.readCompactInt(GameView.openResource("/coords.bin")));
        assertArrayEquals(new byte[] { 1, 2, 3 }, read(GameView.openStream(BUNDLE), 3));
        assertArrayEquals(png, read(GameView.openStream(BUNDLE | 1), png.length));

        // Images are kept turned by TRANS_ROT90: upright (u, v) lies at (H - 1 - v, u).
        for (int handle : new int[] { 0, BUNDLE | 1 }) {
            Image image = GameView.loadImage(handle);
            assertEquals(H, image.getWidth());
            assertEquals(W, image.getHeight());
            int[] rgb = new int[W * H];
            image.getRGB(rgb, 0, H, 0, 0, H, W);
            // Row u and column H - 1 - v of the turned image hold upright (u, v). For example,
            // upright (0, 0) is at index 0 * 3 + 2 = 2.
            for (int u = 0; u < W; u++) for (int v = 0; v < H; v++) assertEquals(colour(u, v), rgb[u * H + H - 1 - v] & 0xffffff);
        }
    }

    @Test
    public void compactIntsKeepTheBundleInTheirTopBits() throws Exception {
        byte[] data = { 4, 1, 0, 0, 5, 2, 0x10, 0x05, 1, (byte) 0x45, 0, 1 };
        DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(data));
        // The four-, two- and one-byte forms all read as bundle 1, entry 5, with the bundle in the
        // top eight bits. The last pair reads as -1.
        assertEquals(0x01000005, GameView.readCompactInt(in));
        assertEquals(0x01000005, GameView.readCompactInt(in));
        assertEquals(0x01000005, GameView.readCompactInt(in));
        assertEquals(-1, GameView.readCompactInt(in));
    }

    @Test
    public void aPackedBundleIsReadOnceUntilTheCacheIsCleared() throws Exception {
        // The first open reads b.mbf into the cache. Rewriting the file then has no effect until
        // clearResourceCache.
        GameView.openStream(BUNDLE);
        byte[] kept = Files.readAllBytes(Host.file("b.mbf").toPath());
        try {
            Host.write("b.mbf", bundle(new byte[] { 8 }));
            assertEquals(1, GameView.openStream(BUNDLE).read());
            GameView.clearResourceCache();
            assertEquals(8, GameView.openStream(BUNDLE).read());
        } finally {
            // The original bundle and a cleared cache are put back even on failure, so later tests
            // read the right entries.
            Host.write("b.mbf", kept);
            GameView.clearResourceCache();
        }
    }

    // What MIDP draws for the sprite's region turned by the orientations, one after the other.
    private Image expected(int... orientations) {
        // The region (1, 0, 2, 3) is cut from a fresh MIDP image of the PNG. Each orientation's
        // MIDP transform is then applied in the order given.
        Image image = Image.createImage(Image.createImage(png, 0, png.length), 1, 0, 2, 3, 0);
        for (int t : orientations) image = Image.createImage(image, 0, 0, image.getWidth(), image.getHeight(), midpTransform[t]);
        return image;
    }

    private void assertDrawn(Image expected, int dx, int dy) {
        int w = expected.getWidth(), h = expected.getHeight();
        int[] rgb = new int[w * h];
        expected.getRGB(rgb, 0, w, 0, 0, w, h);
        // Every pixel of the expected image is compared with the landscape view at the same offset
        // from (dx, dy).
        for (int x = 0; x < w; x++) for (int y = 0; y < h; y++) assertEquals("(" + x + ", " + y + ")", rgb[y * w + x] & 0xffffff, landscape(dx + x, dy + y));
    }

    @Test
    public void spritesDrawTheirFramesUprightInTheLandscapeView() {
        Sprite sprite = GameView.loadSprite(BUNDLE | 2);
        sprite.drawFrame(0, 10, 20);
        assertDrawn(expected(0), 10, 20);
        // Frame 4 was written with orientation 4, so it must match the region mirrored.
        sprite.drawFrame(4, 50, 20);
        assertDrawn(expected(4), 50, 20);
        // Frame 0 is upright, so an extra orientation of 1 must look like orientation 1 alone.
        sprite.drawFrameWithTransform(0, 1, 100, 20);
        assertDrawn(expected(1), 100, 20);

        // MIDP reads the clip relative to the translation. The expected clip is landscape (0, 0,
        // 100, 50) turned: x is 240 - 0 - 50 = 190, with width 50 and height 100.
        GameView.renderAt(30, 60, 100, 50);
        Graphics g = GameView.renderer.graphics;
        assertEquals(30, g.getTranslateX());
        assertEquals(60, g.getTranslateY());
        assertArrayEquals(new int[] { 190, 0, 50, 100 }, new int[] { g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight() });
    }

    @Test
    public void aFrameTurnedTwiceShowsBothTurnsInOrder() {
        Sprite sprite = GameView.loadSprite(BUNDLE | 2);
        for (int t = 0; t < 8; t++) {
            for (int extra = 0; extra < 8; extra++) {
                sprite.drawFrameWithTransform(t, extra, 10, 10);
                // Orientation t is applied first and extra after it, the order that
                // Tables.orientMap composes them in.
                assertDrawn(expected(t, extra), 10, 10);
            }
        }
    }

    @Test
    public void aSpriteSheetBuildsScaledFramesAndDrawsThem() {
        SpriteSheet sheet = new SpriteSheet(1);
        sheet.load(BUNDLE | 3);
        sheet.buildFrames(0, 0, 2, 32768);
        // Frame 1 comes out one pixel high against frame 0's two.
        assertEquals(2, sheet.frameHeight(0, 0));
        assertEquals(1, sheet.frameHeight(0, 1));
        sheet.unload();
        // Drawing still works after unload, and shows the sheet's region (2, 1, 2, 2) of the
        // upright image pixel for pixel.
        sheet.drawFrame(0, 2, 10, 20, Graphics.TOP | Graphics.LEFT);
        for (int x = 0; x < 2; x++) for (int y = 0; y < 2; y++) assertEquals(colour(2 + x, 1 + y), landscape(10 + x, 20 + y));
        try {
            // Building frames after unload throws NullPointerException.
            sheet.buildFrames(0, 0, 1, 0);
            fail("unloaded");
        } catch (NullPointerException e) {
        }
    }
}
