import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws the 400x240 landscape view on the portrait screen, turned by 90 degrees: landscape (x, y)
 * lies at screen (clipRight - y, x).
 */
public final class GraphicsContext {

    // For each MIDP transform, the one that shows an image turned by TRANS_ROT90 as the first
    // shows the upright image: a mirror across the landscape view is one along the screen.
    private static final int[] turnedTransforms = { 0, 2, 1, 3, 7, 5, 6, 4 };

    public final Graphics graphics;
    public final int clipRight;

    public GraphicsContext(Graphics graphics, int clipRight) {
        this.graphics = graphics;
        this.clipRight = clipRight;
    }

    /** Clips to a landscape rectangle. */
    public final void setClip(int x, int y, int w, int h) {
        graphics.setClip(clipRight - y - h, x, h, w);
    }

    /**
     * Draws the region (x, y, w, h) of the upright image, which is held turned by TRANS_ROT90,
     * with the transform, its top left corner at landscape (dx, dy).
     */
    public final void drawRegion(Image image, int w, int h, int x, int y, int transform, int dx, int dy) {
        // Transforms from 4 on swap the region's width and height.
        int drawnHeight = transform < 4 ? h : w;
        graphics.drawRegion(image, image.getWidth() - y - h, x, h, w, turnedTransforms[transform],
                clipRight - dy - drawnHeight, dx, Graphics.TOP | Graphics.LEFT);
    }
}
