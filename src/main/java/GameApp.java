import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet that the host starts: it shows the game view and runs the game loop.
 */
public final class GameApp extends MIDlet {
    /** The running instance. */
    public static GameApp game;
    // The names that values are kept under; each has its own slot in GameView's record cache.
    private static final String[] valueNames = { "auth", "pending", "device" };

    public final GamePlayer player = new GamePlayer();
    private final ServerConnection connection = new ServerConnection();

    protected final void startApp() {
        if (GameView.active) return;
        game = this;
        GameView.setResources(ResourceTable.bundleNames, ResourceTable.bundleFlags, ResourceTable.resourceFiles);
        GameLoop.display = Display.getDisplay(this);
        GameLoop.display.setCurrent(new GameView());
        GameView.active = true;
        new Thread(new GameLoop()).start();
    }

    protected final void pauseApp() {
    }

    protected final void destroyApp(boolean unconditional) {
        GameView.active = false;
    }

    public final ServerConnection connection() {
        return connection;
    }

    /**
     * Reads setting id from the lines "id=value" of /settings.txt; null where it is absent or
     * empty. Setting 5 is the score server's address, 8 the game key.
     */
    public static String loadSetting(int id) {
        try {
            InputStreamReader in = new InputStreamReader(GameApp.class.getResourceAsStream("/settings.txt"), "UTF-8");
            StringBuffer text = new StringBuffer("\n");
            for (int c; (c = in.read()) != -1; ) text.append((char) c);
            in.close();
            String all = text.toString(), prefix = "\n" + id + "=";
            int start = all.indexOf(prefix);
            if (start < 0) return null;
            start += prefix.length();
            int end = all.indexOf('\n', start);
            String value = all.substring(start, end < 0 ? all.length() : end).trim();
            return value.length() == 0 ? null : value;
        } catch (Exception e) {
            return null;
        }
    }

    /** The string kept under name, or null where none is. */
    public static String loadValue(String name) {
        try {
            byte[] data = GameView.loadRecord(name, slot(name));
            return data == null || data.length == 0 ? null : new String(data, "UTF-8");
        } catch (Exception e) {
            // No record store of that name.
            return null;
        }
    }

    /** Keeps value under name between runs; null deletes it. */
    public static void storeValue(String name, String value) {
        try {
            GameView.saveRecord(name, slot(name), value == null ? null : value.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
        }
    }

    private static int slot(String name) {
        int i = valueNames.length - 1;
        while (i > 0 && !valueNames[i].equals(name)) i--;
        return i;
    }
}
