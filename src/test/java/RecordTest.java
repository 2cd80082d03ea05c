/*
 * Checks GameView's record cache and the named values that GameApp keeps in it, on the in-memory
 * record store that Host starts the emulator with.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.BeforeClass;
import org.junit.Test;

public class RecordTest {

    @BeforeClass
    public static void start() {
        Host.start();
    }

    @Test
    public void aRecordIsSavedCachedAndDeletedByNull() throws Exception {
        byte[] data = { 1, 2, 3 };
        GameView.saveRecord("test", 3, data);
        // assertSame shows that the cache hands back the very array that was saved. The store
        // named "test" gets a copy as its record 1.
        assertSame(data, GameView.loadRecord("test", 3));
        RecordStore store = RecordStore.openRecordStore("test", false);
        assertArrayEquals(data, store.getRecord(1));
        store.closeRecordStore();

        // Saving null removes the whole store: a later load throws RecordStoreNotFoundException
        // instead of returning null.
        GameView.saveRecord("test", 3, null);
        try {
            GameView.loadRecord("test", 3);
            fail("deleted");
        } catch (Exception e) {
            assertTrue(e instanceof RecordStoreNotFoundException);
        }
    }

    @Test
    public void valuesAreKeptApartByName() {
        GameApp.storeValue("auth", "1:2:t:P");
        GameApp.storeValue("pending", "5:A:");
        assertEquals("1:2:t:P", GameApp.loadValue("auth"));
        assertEquals("5:A:", GameApp.loadValue("pending"));
        // An empty string reads back as null, because loadValue treats a zero-length record as no
        // value.
        GameApp.storeValue("pending", "");
        assertNull(GameApp.loadValue("pending"));
        GameApp.storeValue("auth", null);
        assertNull(GameApp.loadValue("auth"));
    }
}
