/*
 * Loads a sprite atlas image and a list of rectangles from a resource, then builds scaled images
 * of one rectangle and draws the one that best fits a requested height. load must run before
 * buildFrames, which reads layout, pixels and scratchPixels. unload frees those three but keeps
 * the built frames, so drawFrame still works afterwards. frames is indexed by a caller-chosen id,
 * and each entry holds one image per scale step.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet {

    /**
     * Four shorts per rectangle: x, y, width, height. The file stores them as y, x, height, width.
     */
    private short[] layout;
    private int[] pixels;
    /**
     * Sized for the largest rectangle, so any frame at scale 1 or less fits.
     */
    private int[] scratchPixels;
    private int pixelWidth;
    Image[][] frames;

    public SpriteSheet() {
        this.frames = new Image[20][];
    }

    public SpriteSheet(int count) {
        this.frames = new Image[count][];
    }

    public final int frameCount(int i) {
        return this.frames[i].length;
    }

    public final int frameHeight(int i, int j) {
        return this.frames[i][j].getHeight();
    }

    public final int frameWidth(int i, int j) {
        return this.frames[i][j].getWidth();
    }

    public final void load(int i) {
        try {
            DataInputStream dis = GameView.openStream(i);
            // The resource's first value names the image loaded below.
            i = GameView.readCompactInt(dis);
            int nFrames = dis.readUnsignedByte();
            int largestFrame = 0;

            this.layout = new short[nFrames << 2];
            for (int j = 0; j < nFrames; j++) {
                this.layout[(j << 2) + 1] = dis.readShort();
                this.layout[j << 2] = dis.readShort();
                this.layout[(j << 2) + 3] = dis.readShort();
                this.layout[(j << 2) + 2] = dis.readShort();

                int area = this.layout[(j << 2) + 2] * this.layout[(j << 2) + 3];
                // Keeps the index of the rectangle with the largest area, which sizes
                // scratchPixels.
                if (area > this.layout[(largestFrame << 2) + 2] * this.layout[(largestFrame << 2) + 3]) {
                    largestFrame = j;
                }
            }
            dis.close();
            Image atlas = GameView.loadImage(i);
            this.pixels = new int[atlas.getWidth() * atlas.getHeight()];
            this.pixelWidth = atlas.getWidth();
            atlas.getRGB(this.pixels, 0, this.pixelWidth, 0, 0, atlas.getWidth(), atlas.getHeight());
            this.scratchPixels = new int[this.layout[(largestFrame << 2) + 2] * this.layout[(largestFrame << 2) + 3]];
        } catch (Throwable e) {
            // Any failure leaves the method as an unchecked throw.
            throw rethrow(e);
        }
    }

    public final void unload() {
        this.layout = null;
        this.pixels = null;
        this.scratchPixels = null;
    }

    public final void buildFrames(int id, int layoutIndex, int frameCount, int scaleDelta) {
        short srcX = this.layout[layoutIndex << 2];
        short srcY = this.layout[(layoutIndex << 2) + 1];
        short areaWidth = this.layout[(layoutIndex << 2) + 2];
        short areaHeight = this.layout[(layoutIndex << 2) + 3];
        this.frames[id] = new Image[frameCount];

        for (int frame = 0; frame < frameCount; frame++) {
            // The scale is in 1/32768 units and equals 1 at frame 0. With delta 8192, frame 1
            // gives 26214, about 0.8, so width 100 becomes 79.
            int scale = 0x40000000 / (0x8000 + frame * scaleDelta);
            int width = this.layout[(layoutIndex << 2) + 2] * scale >> 15;
            int height = this.layout[(layoutIndex << 2) + 3] * scale >> 15;

            // Zero sizes are raised to 1, so the divisions below never divide by zero.
            if (width == 0) width = 1;
            if (height == 0) height = 1;

            // A frame with the same size as the previous one reuses that image.
            if (frame > 0 && this.frames[id][frame - 1].getWidth() == width && this.frames[id][frame - 1].getHeight() == height) {
                this.frames[id][frame] = this.frames[id][frame - 1];
            } else {
                // x is counted from the right edge of the atlas row.
                int srcStartX = this.pixelWidth - srcX - areaWidth;
                // Each output pixel steps this many 1/32768 source pixels. The start is offset by
                // half a step, so sampling takes the centre of each step.
                int recipW = areaWidth * 32768 / width;
                int recipH = areaHeight * 32768 / height;
                int offsetX = 32768 * srcStartX + (recipW >> 1);
                int offsetY = 32768 * srcY + (recipH >> 1);
                int outIdx = 0;

                for (int y = 0; y < height; y++) {
                    int rowOffset = (offsetY >> 15) * this.pixelWidth;
                    int curX = offsetX;

                    for (int x = 0; x < width; x++) {
                        this.scratchPixels[outIdx + x] = this.pixels[rowOffset + (curX >> 15)];
                        curX += recipW;
                    }
                    offsetY += recipH;
                    outIdx += width;
                }
                // The alpha flag keeps the atlas transparency.
                this.frames[id][frame] = Image.createRGBImage(this.scratchPixels, width, height, true);
            }
        }
    }

    public final void drawFrame(int id, int height, int x, int y, int flags) {
        // A height of zero or less draws nothing. With a positive scaleDelta, frames shrink as the
        // index grows.
        if (height > 0) {
            Image[] frames = this.frames[id];
            int candidate = frames.length - 1;

            // Use the smallest frame that is still at least the requested height.
            while (candidate > 0 && frames[candidate].getHeight() < height) {
                candidate--;
            }
            Image image = frames[candidate];
            GraphicsContext ctx = GameView.renderer;
            int yOffset = 0;
            int xOffset = 0;

            // Shift the draw position according to the anchor and orientation flags.
            if ((flags & Graphics.TOP) != 0 && (flags & Graphics.LEFT) != 0 || flags == 0) {
                xOffset = -image.getWidth();
            } else if ((flags & Graphics.TOP) != 0 && (flags & Graphics.RIGHT) != 0) {
                yOffset = -image.getHeight();
            } else if ((flags & Graphics.BOTTOM) != 0 && (flags & Graphics.RIGHT) != 0) {
                xOffset = image.getWidth();
            } else if ((flags & Graphics.BOTTOM) != 0 && (flags & Graphics.LEFT) != 0) {
                yOffset = image.getHeight();
            } else if ((flags & Graphics.TOP) != 0 && (flags & Graphics.HCENTER) != 0) {
                yOffset = -image.getHeight() >> 1;
                xOffset = -image.getWidth() >> 1;
            } else if ((flags & Graphics.BOTTOM) != 0 && (flags & Graphics.HCENTER) != 0) {
                yOffset = image.getHeight() >> 1;
                xOffset = image.getWidth() >> 1;
            } else if ((flags & Graphics.VCENTER) != 0 && (flags & Graphics.LEFT) != 0) {
                yOffset = -image.getHeight() >> 1;
                xOffset = image.getWidth() >> 1;
            } else if ((flags & Graphics.VCENTER) != 0 && (flags & Graphics.RIGHT) != 0) {
                yOffset = image.getHeight() >> 1;
                xOffset = -image.getWidth() >> 1;
            }

            // Screen x comes from clipRight minus y, and screen y from x, so the sprite is placed
            // in swapped coordinates, with flags passed as the anchor.
            ctx.graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), 0, ctx.clipRight - y + xOffset, x + yOffset, flags);
        }
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The unchecked cast to T spares callers a throws clause, and the return type lets them
        // write "throw rethrow(e)".
        throw (T) thrown;
    }
}
