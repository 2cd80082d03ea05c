/*
 * Full-screen MIDP canvas that connects the game loop to the device. It forwards visibility and
 * size events to GameLoop as state codes and reports a fixed 400×240 surface. Paint calls
 * GameLoop.renderFrame only while GameLoop.needsRender is set. Key and pointer callbacks arrive on
 * the system event thread and collect in pending masks and positions, which updateInput copies
 * into the public per-frame fields. One Player plays channel 0 from a size-capped byte cache, and
 * resources are reached by handles that need setResources to have run first.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class GameView extends Canvas {
    /**
     * Set by the constructor; keyCodeToMask, loadResource and openResource call through it, so the
     * canvas must exist before they run.
     */
    public static GameView instance;
    /**
     * Null until the first double-buffered paint; renderAt and Sprite drawing go through it.
     */
    public static GraphicsContext renderer = null;
    private static Image backBuffer;
    private static boolean doubleBuffered;
    /**
     * Rewritten to 400×240 on every paint; rotateCoord reads height.
     */
    public static int width, height;
    private static boolean soundEnabled = true;
    private static Player player;
    /**
     * Id of the track the current player was built from, or -1 after stopPlayer.
     */
    private static int currentTrackId = -1;
    private static boolean isSfx;
    private static int requestedTrackId = -1;
    /**
     * Parallel arrays, one slot per track id ever played. Eviction nulls only the bytes and keeps
     * the slot's id and use count, so a reload reuses the slot.
     */
    private static byte[][] trackData;
    private static int[] trackIds, trackUseCount;
    private static boolean vibrationEnabled = true;
    public static int keysDown, keysPressed;
    /**
     * Written by event callbacks and copied into keysDown, keysPressed and the pointer fields only
     * by updateInput.
     */
    private static int pendingPressed, pendingReleased, pendingHeld;
    public static int pointerX, pointerY;
    private static int pendingPointerX, pendingPointerY;
    public static boolean pointerTapped;
    private static boolean pointerPendingTap;
    /**
     * Live touch state, set directly by the pointer callbacks rather than latched by updateInput.
     */
    public static int touchX, touchY;
    public static boolean touchActive;
    public static boolean active, hidden;
    /**
     * Four slots, so record slots must be 0 to 3.
     */
    private static final byte[][] recordCache = new byte[4][];
    /**
     * Bit 1 writes to the record store, 2 fills the cache, 4 reads from the store and 8 reads from
     * the cache; 15 turns all on.
     */
    private static int storageFlags = 15;
    private static String[] resourceNames;
    private static int[] resourceTypes;
    private static byte[][] resourceData;
    private static String[] fileNames;

    static {
        byte[] pngSignature = { -119, 80, 78, 71, 13, 10, 26, 10 };
        byte[] pngEndChunk = { 0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126 };
        byte[] pngTransparencyChunk = { 0, 0, 0, 1, 116, 82, 78, 83, 0, 64, -26, -40, 102 };
    }

    public GameView() {
        setFullScreenMode(true);
        instance = this;

        // The assignment records whether the platform double-buffers. If it does not, frames are
        // drawn into an off-screen image that paint then copies to the screen.
        if ((doubleBuffered = isDoubleBuffered()) == false) {
            backBuffer = Image.createImage(width, height);
            backBuffer.getGraphics();
        }
    }

    protected final void sizeChanged(int w, int h) {
        GameLoop.setState(4);
    }

    public final void paint(Graphics g) {
        width = 400;
        height = 240;
        // A paint request with no pending frame draws nothing.
        if (GameLoop.needsRender == false) return;

        if (doubleBuffered) {
            // The Graphics is valid only during this call: a new one gets a new renderer.
            if (renderer == null || renderer.graphics != g) {
                getWidth();
                renderer = new GraphicsContext(g, getHeight());
            }
            GameLoop.renderFrame();
        } else {
            // The frame is drawn into the back buffer, which is then copied to the screen at the
            // origin.
            GameLoop.renderFrame();
            g.drawImage(backBuffer, 0, 0, 0);
        }
        // Cleared only after the frame is drawn, so the next paint stays idle until a new frame is
        // requested.
        GameLoop.needsRender = false;
    }

    protected final void showNotify() {
        GameLoop.setState(3);
    }

    protected final void hideNotify() {
        GameLoop.setState(1);
    }

    public final int getWidth() {
        return 400;
    }

    public final int getHeight() {
        return 240;
    }

    private static void pauseBriefly() {
        try { Thread.sleep(10L); } catch (Throwable ignored) {}
    }

    private static void stopPlayer() {
        // Cleared first, so the next playTrack builds a fresh player even if stop or close fails.
        // Each step has its own guard, so a failing stop still lets close run.
        currentTrackId = -1;
        if (player != null) {
            try { player.stop(); } catch (Throwable e) {}
            pauseBriefly();
            try { player.close(); } catch (Throwable e) {}
            pauseBriefly();
            try { player = null; } catch (Throwable e) {}
        }
    }

    public static void setSoundEnabled(boolean value) {
        soundEnabled = value;
        if (!soundEnabled) stopPlayer();
    }

    /**
     * Only records the request; playTrack does the loading and takes the track from here, not from
     * its own argument.
     */
    public static int setTrack(int trackId, boolean sfx) {
        requestedTrackId = trackId;
        isSfx = sfx;
        return 0;
    }

    public static void playTrack(int trackId, int loopCount) {
        try {
            // Only channel 0 plays, and nothing plays while sound is off.
            if (trackId != 0 || !soundEnabled) return;

            // The requested track is already running, so it is not restarted.
            if (player != null && currentTrackId == requestedTrackId) {
                try {
                    if (player.getState() == Player.STARTED) return;
                } catch (Throwable e) {}
            }

            int i;
            // Same track but stopped: it is rewound to the start and reused instead of being
            // rebuilt.
            if (currentTrackId == requestedTrackId) {
                player.stop();
                pauseBriefly();
                player.setMediaTime(0L);
                pauseBriefly();
            } else {
                stopPlayer();
                if (trackData == null) {
                    trackData = new byte[0][];
                    trackIds = new int[0];
                    trackUseCount = new int[0];
                }

                // One pass finds the slot for the requested id and sums the bytes cached across
                // all slots.
                int index = -1, totalSize = 0;
                for (i = 0; i < trackData.length; i++) {
                    if (trackIds[i] == requestedTrackId) index = i;
                    if (trackData[i] != null) totalSize += trackData[i].length;
                }

                if (index == -1) {
                    byte[][] oldData = trackData;
                    int[] oldIds = trackIds;
                    int[] oldUseCount = trackUseCount;
                    trackData = new byte[oldData.length + 1][];
                    trackIds = new int[oldIds.length + 1];
                    trackUseCount = new int[oldUseCount.length + 1];
                    for (i = 0; i < oldData.length; i++) {
                        trackData[i] = oldData[i];
                        trackIds[i] = oldIds[i];
                        trackUseCount[i] = oldUseCount[i];
                    }
                    index = oldData.length;
                }

                // The slot is either new or was evicted. Its bytes are read through openStream,
                // with the track id used as a resource handle, one byte at a time until end of
                // stream.
                if (trackData[index] == null) {
                    InputStream in = openStream(requestedTrackId);
                    ByteArrayOutputStream buf = new ByteArrayOutputStream();
                    for (int b; (b = in.read()) != -1; ) buf.write(b);
                    trackData[index] = buf.toByteArray();
                    trackIds[index] = requestedTrackId;
                    in.close();
                    totalSize += trackData[index].length;
                }

                // Evicts the slot with the lowest use count, excluding the current one. Ties go to
                // the lower index because the comparison is strict. Example: cached 30000 and
                // 15000 plus a new 10000 gives 55000, so the less-used old track is dropped.
                while (totalSize > 50000) {
                    int lru = -1, lruCount = 999999;
                    for (i = 0; i < trackData.length; i++) {
                        if (i != index && lruCount > trackUseCount[i] && trackData[i] != null) {
                            lruCount = trackUseCount[i];
                            lru = i;
                        }
                    }
                    // Only the current track is left, so it stays cached even when it alone
                    // exceeds the cap.
                    if (lru == -1) break;
                    totalSize -= trackData[lru].length;
                    trackData[lru] = null;
                }

                ByteArrayInputStream stream = new ByteArrayInputStream(trackData[index]);
                // Counts player creations from this slot; rewinds do not add to it.
                trackUseCount[index]++;
                if (isSfx) {
                    player = Manager.createPlayer(stream, "audio/x-wav");
                } else {
                    player = Manager.createPlayer(stream, "audio/midi");
                }
                pauseBriefly();
                currentTrackId = requestedTrackId;
                // Only MIDI players are prefetched before starting.
                if (!isSfx) {
                    player.prefetch();
                    pauseBriefly();
                }
            }

            // Sound effects play once whatever loop count is asked for.
            if (isSfx) loopCount = 1;
            try { player.setLoopCount(loopCount); } catch (Throwable e) {}
            pauseBriefly();
            try { player.start(); } catch (Throwable e) {}
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    public static void stopTrackOnZero(int trackId) {
        if (trackId == 0) stopPlayer();
    }

    public static boolean isVibrationEnabled() {
        return vibrationEnabled;
    }

    public static void setVibrationEnabled(boolean enabled) {
        try {
            vibrationEnabled = enabled;
            // A duration of 0 switches off any vibration already running.
            if (!enabled) GameLoop.display.vibrate(0);
        } catch (Exception e) {}
    }

    public static void vibrate(int durationMs) {
        try {
            if (vibrationEnabled) GameLoop.display.vibrate(durationMs);
        } catch (Exception e) {}
    }

    public static void resetInputState() {
        keysDown = 0;
        keysPressed = 0;
        pendingPressed = 0;
        pendingReleased = 0;
        pendingHeld = 0;
        pendingPointerX = 0;
        pendingPointerY = 0;
        pointerPendingTap = false;
        pointerX = 0;
        pointerY = 0;
        pointerTapped = false;
    }

    /**
     * A press sets both the held bit and the one-frame pressed bit; a release only marks the bit
     * for updateInput to clear.
     */
    protected final void keyPressed(int keyCode) {
        int mask = keyCodeToMask(keyCode);
        pendingPressed |= mask;
        pendingHeld |= mask;
    }

    protected final void keyReleased(int keyCode) {
        pendingReleased |= keyCodeToMask(keyCode);
    }

    protected final void keyRepeated(int keyCode) {
        int mask = keyCodeToMask(keyCode);
        pendingHeld |= mask;
        // A repeat keeps the key held but withdraws a press that updateInput has not yet taken.
        pendingPressed &= ~mask;
    }

    // Maps a pointer position onto the rotated screen: mode 0 yields the x coordinate, mode 1 the y coordinate.
    private static int rotateCoord(int x, int y, int mode) {
        // Example: with height 240, a touch at (100, 50) maps to x 50 and y 190.
        int result = mode == 0 ? x : y;
        if (mode == 0) {
            result = y;
        } else if (mode == 1) {
            result = height - x;
        }
        return result;
    }

    /**
     * Only a press queues a tap for updateInput; drags and releases change only the live touch
     * fields.
     */
    public final void pointerPressed(int x, int y) {
        int rotatedX = rotateCoord(x, y, 0);
        int rotatedY = rotateCoord(x, y, 1);
        pointerPendingTap = true;
        pendingPointerX = rotatedX;
        pendingPointerY = rotatedY;
        touchActive = true;
        touchX = rotatedX;
        touchY = rotatedY;
    }

    public final void pointerReleased(int x, int y) {
        touchActive = false;
        touchX = 0;
        touchY = 0;
    }

    public final void pointerDragged(int x, int y) {
        int rotatedX = rotateCoord(x, y, 0);
        int rotatedY = rotateCoord(x, y, 1);
        touchActive = true;
        touchX = rotatedX;
        touchY = rotatedY;
    }

    public static void updateInput() {
        keysDown = pendingHeld;
        keysPressed = pendingPressed;
        pendingPressed = 0;
        // Released keys are removed after keysDown is copied. A key pressed and released between
        // two calls therefore shows as down and pressed for exactly one frame.
        pendingHeld &= ~pendingReleased;
        pendingReleased = 0;
        pointerTapped = pointerPendingTap;
        pointerX = pendingPointerX;
        pointerY = pendingPointerY;
        pointerPendingTap = false;
        pendingPointerX = 0;
        pendingPointerY = 0;
    }

    /**
     * Each key maps to one distinct bit, so masks combine with OR. Code 0 and unmapped keys give
     * 0, which leaves the input state unchanged.
     */
    private static int keyCodeToMask(int key) {
        if (key == 0) return 0;
        int mask = 0;
        switch (key) {
            case -7: case 7: mask = 524288; break;
            case -6: case 6: mask = 262144; break;
            case KEY_POUND: mask = 2048; break;
            case KEY_STAR: mask = 4096; break;
            case KEY_NUM0: mask = 2; break;
            case KEY_NUM1: mask = 4; break;
            case KEY_NUM2: mask = 8; break;
            case KEY_NUM3: mask = 16; break;
            case KEY_NUM4: mask = 32; break;
            case KEY_NUM5: mask = 64; break;
            case KEY_NUM6: mask = 128; break;
            case KEY_NUM7: mask = 256; break;
            case KEY_NUM8: mask = 512; break;
            case KEY_NUM9: mask = 1024; break;
        }
        if (mask == 0) {
            try {
                // Keys without a fixed mapping fall back to game actions. getGameAction throws
                // IllegalArgumentException for an invalid code, which leaves the mask at 0.
                int gameAction = instance.getGameAction(key);
                switch (gameAction) {
                    case UP: mask = 32768; break;
                    case LEFT: mask = 8192; break;
                    case RIGHT: mask = 16384; break;
                    case DOWN: mask = 65536; break;
                    case FIRE: mask = 131072; break;
                }
            } catch (IllegalArgumentException e) {}
        }
        return mask;
    }

    /**
     * Graphics.translate is relative, so subtracting the current translation places the origin at
     * (dx, dy). Example: current (10, 5) with dx 30, dy 20 translates by (20, 15) to reach (30,
     * 20). The clip then covers w×h from there.
     */
    public static void renderAt(int dx, int dy, int w, int h) {
        if (renderer != null) {
            int tx = -renderer.graphics.getTranslateX() + dx;
            int ty = -renderer.graphics.getTranslateY() + dy;
            renderer.graphics.translate(tx, ty);
            renderer.setClip(0, 0, w, h);
        }
    }

    /**
     * The store is deleted and rebuilt with a single record, so it always holds one record, which
     * loadRecord reads as id 1. Null data clears the cache slot and deletes the store without
     * writing anything.
     */
    public static void saveRecord(String name, int slot, byte[] data) {
        try {
            if ((storageFlags & 2) != 0) recordCache[slot] = data;
            if ((storageFlags & 1) == 0) return;

            try { RecordStore.deleteRecordStore(name); } catch (RecordStoreNotFoundException e) {}
            if (data == null) return;

            RecordStore store = RecordStore.openRecordStore(name, true);
            try {
                store.addRecord(data, 0, data.length);
            } finally {
                store.closeRecordStore();
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Returns a cached copy first when bit 8 is set. Otherwise it needs bit 4 and an existing
     * store; a missing store makes openRecordStore throw, and the exception reaches the caller
     * unchecked.
     */
    public static byte[] loadRecord(String name, int slot) {
        try {
            if ((storageFlags & 8) != 0) {
                byte[] cached = recordCache[slot];
                if (cached != null) return cached;
            }
            if ((storageFlags & 4) == 0) return null;

            RecordStore store = RecordStore.openRecordStore(name, false);
            byte[] data;
            try {
                data = store.getRecord(1);
            } finally {
                store.closeRecordStore();
            }
            if ((storageFlags & 2) != 0) recordCache[slot] = data;
            return data;
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Types and cached data are indexed by bundle number; fileNames is indexed by entry for type 0
     * bundles.
     */
    public static void setResources(String[] names, int[] types, String[] fileNamesArg) {
        resourceNames = names;
        resourceTypes = types;
        resourceData = new byte[names.length][];
        fileNames = fileNamesArg;
    }

    public static void clearResourceCache() {
        for (int i = 0; i < resourceData.length; i++) resourceData[i] = null;
    }

    private static void loadResource(int index) throws IOException {
        int type = resourceTypes[index];
        // Only type 1 bundles are loaded into memory.
        if (type == 0 || type != 1) return;

        if (resourceData[index] == null) {
            // The file holds a 4-byte length followed by that many bytes. The bytes stay cached
            // until clearResourceCache.
            DataInputStream in = new DataInputStream(instance.getClass().getResourceAsStream(resourceNames[index]));
            int len = in.readInt();
            resourceData[index] = new byte[len];
            in.readFully(resourceData[index]);
            in.close();
        }
    }

    public static DataInputStream openStream(int handle) {
        try {
            // The top 8 bits select the bundle and the low 24 select the entry. Example: 16777221
            // is bundle 1, entry 5.
            int index = handle & 16777215;
            int bundle = handle >>> 24;
            int type = resourceTypes[bundle];
            loadResource(bundle);

            DataInputStream in = null;
            if (type == 0) {
                in = openResource(fileNames[index]);
            } else if (type == 1) {
                in = new DataInputStream(new ByteArrayInputStream(resourceData[bundle]));
                int headerSize = in.readInt();
                in.readInt();
                // Type 1 layout: header size, one skipped int, then an 8-byte (size, offset) pair
                // per entry. Offsets count from headerSize + 8. Example: headerSize 24 and entry 2
                // skip 16 bytes, and the data starts at 32 + offset.
                in.skipBytes(index << 3);
                int dataSize = in.readInt();
                int dataOffset = in.readInt();
                in = new DataInputStream(new ByteArrayInputStream(resourceData[bundle], headerSize + 4 + 4 + dataOffset, dataSize));
            }
            // Bundle types other than 0 and 1 return null.
            return in;
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    public static DataInputStream openResource(String path) {
        StringBuffer sb = new StringBuffer(path.length() + 1);
        // Makes the path absolute for Class.getResourceAsStream. Example: "img/a.png" becomes
        // "/img/a.png".
        if (path.indexOf('/') != 0) sb.append('/');
        sb.append(path);
        InputStream in = instance.getClass().getResourceAsStream(sb.toString());
        return new DataInputStream(in);
    }

    /**
     * The tag byte chooses the width, and unknown tags give -1. Short forms spread into handle
     * layout. Tag 2 keeps the low 12 bits and moves the top 4 to bits 24–27; for example 4101
     * gives 16777221. Tag 1 keeps 6 bits and moves the top 2 to bits 24–25; for example 69 gives
     * 16777221.
     */
    public static int readCompactInt(DataInputStream in) {
        try {
            int value = -1;
            switch (in.readUnsignedByte()) {
                case 4: value = in.readInt(); break;
                case 2: {
                    int raw = in.readUnsignedShort();
                    value = raw & 4095 | (raw & 61440) << 12;
                    break;
                }
                case 1: {
                    int raw = in.readUnsignedByte();
                    value = raw & 63 | (raw & 192) << 18;
                    break;
                }
            }
            return value;
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    public static Image loadImage(int handle) {
        try {
            int index = handle & 16777215;
            int bundle = handle >>> 24;
            int type = resourceTypes[bundle];
            loadResource(bundle);

            Image img;
            if (type == 0) {
                String file = fileNames[index];
                img = Image.createImage("/" + file);
            } else {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(resourceData[bundle]));
                int headerSize = in.readInt();
                in.readInt();
                in.skipBytes(index << 3);
                int dataSize = in.readInt();
                int dataOffset = in.readInt();
                in.close();
                img = Image.createImage(resourceData[bundle], headerSize + 4 + 4 + dataOffset, dataSize);
            }

            try {
                // Every image is turned 90 degrees, using the lcdui game Sprite constant named in
                // full to avoid this program's Sprite class. If the turn throws, the unturned
                // image is kept.
                img = Image.createImage(img, 0, 0, img.getWidth(), img.getHeight(), javax.microedition.lcdui.game.Sprite.TRANS_ROT90);
            } catch (Exception e) {}
            return img;
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Stream layout: a compact image handle, a count byte, 8-byte rectangles, a frame count byte,
     * then one (rectangle index, transform code) byte pair per frame.
     */
    public static Sprite loadSprite(int handle) {
        try {
            DataInputStream in = openStream(handle);
            int id = readCompactInt(in);

            int count = in.readUnsignedByte();
            long[] coords = new long[count];
            for (int i = 0; i < count; i++) {
                coords[i] = in.readLong();
                short x = (short)(coords[i] & 65535L);
                short y = (short)(coords[i] >>> 16 & 65535L);
                short w = (short)(coords[i] >>> 32 & 65535L);
                short h = (short)(coords[i] >>> 48 & 65535L);
                // Each long holds four 16-bit lanes, lowest first. The repack swaps the lowest two
                // lanes with each other and the highest two with each other, which is the layout
                // Sprite reads.
                coords[i] = y | (long)x << 16 | (long)h << 32 | (long)w << 48;
            }

            int frameCount = in.readUnsignedByte();
            byte[] frames = new byte[frameCount], transforms = new byte[frameCount];
            for (int i = 0; i < frameCount; i++) {
                frames[i] = (byte)in.readUnsignedByte();
                transforms[i] = (byte)in.readUnsignedByte();
            }
            in.close();
            return Sprite.create(id, coords, frames, transforms);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    // Passes checked exceptions on without declaring them.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // Never returns normally. The RuntimeException return type lets callers write throw
        // rethrow(t), so the compiler treats that path as ending there.
        throw (T) thrown;
    }
}
