/**
 * An entry of a high score table, or a score waiting to be submitted.
 */
public final class ScoreEntry {
    public final String name;
    public final int level;

    // The last argument is 0 wherever an entry is made.
    public ScoreEntry(String name, int level, byte kind) {
        this.name = name;
        this.level = level;
    }
}
