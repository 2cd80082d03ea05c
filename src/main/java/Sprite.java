/*
 * Draws frames of one image loaded through GameView.loadImage, where each frame is a packed source
 * rectangle plus a transform. loadSprite supplies the rectangle longs, frame indices and transform
 * codes, and create converts the codes through orientationTransforms. drawFrameWithTransform
 * converts a code back through the inverse table, combines it in Tables.orientMap with an extra
 * code, and converts the result forward again. Both draw methods render through GameView.renderer.
 */
import javax.microedition.lcdui.Image;

public final class Sprite {
    private Image image;
    private long[] coords;
    private byte[] indices;
    private int[] transforms;
    private int size;
    /**
     * Maps stored orientation codes to the transform values passed to drawRegion.
     * transformOrientations is its exact inverse: for example, 3 maps to 5 and 5 maps back to 3.
     */
    private static final int[] orientationTransforms = { 0, 6, 3, 5, 2, 4, 1, 7 };
    private static final int[] transformOrientations = { 0, 6, 4, 2, 5, 3, 1, 7 };

    public static Sprite create(int id, long[] coords, byte[] indices, byte[] transforms) {
        Sprite s = new Sprite();
        s.image = GameView.loadImage(id);
        s.indices = indices;
        s.size = indices.length;
        s.coords = coords;
        s.transforms = new int[transforms.length];

        for (int i = 0; i < transforms.length; i++) {
            s.transforms[i] = orientationTransforms[transforms[i]];
        }

        return s;
    }

    public final int getSize() { return size; }

    public final int getSrcX(int index) {
        // The frame byte is masked to 0–255 so that indices above 127 are not negative. Transform
        // values 4–7 take the low 16 bits; the others take bits 16–31.
        long coord = coords[indices[index] & 255];
        return (transforms[index] & 4) != 0
            ? (int)(coord & 65535L)
            : (int)(coord >>> 16 & 65535L);
    }

    public final int getSrcY(int index) {
        long coord = coords[indices[index] & 255];
        return (transforms[index] & 4) != 0
            ? (int)(coord >>> 16 & 65535L)
            : (int)(coord & 65535L);
    }

    public final void drawFrame(int index, int dx, int dy) {
        long coord = coords[indices[index] & 255];
        // The four 16-bit lanes are passed highest first.
        GameView.renderer.drawRegion(image,
            (int)(coord >>> 48 & 65535L), (int)(coord >>> 32 & 65535L),
            (int)(coord >>> 16 & 65535L), (int)(coord & 65535L),
            transforms[index], dx, dy);
    }

    public final int getXForMode(int index, int mode) {
        // An odd mode reads getSrcX and an even mode reads getSrcY; getYForMode does the reverse.
        return (mode & 1) != 0 ? getSrcX(index) : getSrcY(index);
    }

    public final int getYForMode(int index, int mode) {
        return (mode & 1) != 0 ? getSrcY(index) : getSrcX(index);
    }

    public final void drawFrameWithTransform(int index, int extra, int dx, int dy) {
        long coord = coords[indices[index] & 255];
        int sx = (int)(coord & 65535L);
        int sy = (int)(coord >>> 16 & 65535L);
        int sw = (int)(coord >>> 32 & 65535L);
        int sh = (int)(coord >>> 48 & 65535L);
        int orientation = transformOrientations[transforms[index]];

        // Each extra code owns a row of 8 orientations. Example: extra 1 with orientation 3 reads
        // orientMap[11].
        int finalTransform = Tables.orientMap[(extra << 3) + orientation];
        finalTransform = orientationTransforms[finalTransform];

        // The same lane order as drawFrame: highest lane first.
        GameView.renderer.drawRegion(image, sh, sw, sy, sx, finalTransform, dx, dy);
    }
}
