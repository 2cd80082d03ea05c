import java.util.Random;

/**
 * The player: the device's id, and what the high score client last reported and received, kept
 * for the game to show.
 */
public final class GamePlayer implements HighScoreStore {
    /** The last report: 0 done, 1 no connection, 2 an unexpected reply, 3 failed; -1 for none. */
    public volatile int lastReport = -1;
    public volatile ScoreEntry[] scores;
    public volatile int place;

    /** The game hides its strings here. The settings hold plain values, handed back as they are. */
    public final String decode(String s) {
        return s;
    }

    /** An id made once for this device and kept between runs. */
    public final String getDeviceId() {
        String id = GameApp.loadValue("device");
        if (id == null) {
            id = Long.toString(new Random().nextLong() & Long.MAX_VALUE, 36);
            GameApp.storeValue("device", id);
        }
        return id;
    }

    public final void report(int result) {
        lastReport = result;
    }

    public final void setScores(ScoreEntry[] entries, int place) {
        this.place = place;
        scores = entries;
    }
}
