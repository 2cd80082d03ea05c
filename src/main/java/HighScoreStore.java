/**
 * Keeps the high score table that the server sent, for the game to show.
 */
public interface HighScoreStore {
    /** The table's entries and the player's place in it. */
    void setScores(ScoreEntry[] entries, int place);
}
