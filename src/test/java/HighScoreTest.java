/*
 * Runs a HighScoreClient against a ScoreServer on the port of setting 5, and checks what each
 * request leaves in the GamePlayer's lastReport, place and scores and in the stored "auth" and
 * "pending" values. Replies come back on ServerConnection's own thread, so the tests wait on
 * lastReport leaving -1 instead of on the client. Report codes are GamePlayer's: 0 done, 1 no
 * connection, 3 failed. Before each test the host is started, the three stored values are deleted
 * and lastReport is set back to -1.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Online high scores and the text fetch, against the stand-in score server at setting 5. */
public class HighScoreTest {
    private ScoreServer server;
    private GamePlayer player;

    @Before
    public void startServer() throws Exception {
        Host.start();
        String address = GameApp.loadSetting(5);
        // The port is whatever follows the first colon of the address; for example,
        // "localhost:8123" gives 8123.
        server = new ScoreServer(Integer.parseInt(address.substring(address.indexOf(':') + 1)));
        // storeValue with null deletes the value, so no session, queued score or device id carries
        // over from an earlier test or run.
        for (String name : new String[] { "auth", "pending", "device" }) GameApp.storeValue(name, null);
        // The client's reports are read from this player, the one owned by the GameApp that
        // Host.start has running.
        player = GameApp.game.player;
        player.lastReport = -1;
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private int awaitReport() {
        // Host.until gives up after ten seconds. Setting lastReport back to -1 afterwards keeps
        // the next awaitReport from seeing this same report.
        Host.until(() -> player.lastReport != -1);
        int report = player.lastReport;
        player.lastReport = -1;
        return report;
    }

    private HighScoreClient registered() {
        HighScoreClient client = new HighScoreClient();
        client.sendRequest((byte) 4);
        assertEquals(0, awaitReport());
        return client;
    }

    private void assertTable(int place, String... names) {
        assertEquals(place, player.place);
        // The table's length has to match the names exactly, and the names have to match in order.
        assertEquals(names.length, player.scores.length);
        for (int i = 0; i < names.length; i++) assertEquals(names[i], player.scores[i].name);
    }

    @Test
    public void registeringStoresTheSessionAndToken() {
        HighScoreClient client = new HighScoreClient();
        assertTrue(client.ready);
        client.sendRequest((byte) 4);
        assertEquals(0, awaitReport());
        // The stored value is colon-separated, like "1:2:t:P" in RecordTest. Its second field must
        // be the number that a new client's loadAuth returns, and its third field must not be
        // empty.
        String[] auth = GameApp.loadValue("auth").split(":");
        assertTrue(auth[2].length() > 0);
        assertEquals(Integer.parseInt(auth[1]), new HighScoreClient().loadAuth());

        // The server holds a session for this device already.
        client.sendRequest((byte) 4);
        // 3 is GamePlayer's failed report.
        assertEquals(3, awaitReport());
    }

    @Test
    public void aSubmittedScoreBringsTheTableAndThenTheQueuedScoresGoOut() {
        HighScoreClient client = registered();
        // Both scores are queued before A goes out. A table of three shows that they were sent
        // after it, and afterwards neither the client nor the "pending" value still holds them.
        HighScoreClient.queuePending(300, "B");
        HighScoreClient.queuePending(200, "C");
        client.submitScore(500, "A");
        assertEquals(0, awaitReport());
        assertTable(3, "A", "B", "C");
        assertFalse(client.hasPendingSubmit());
        assertNull(GameApp.loadValue("pending"));
    }

    @Test
    public void withoutASessionTheScoreGoesOutWithANewOne() {
        HighScoreClient client = new HighScoreClient();
        client.submitScore(500, "A");
        assertEquals(0, awaitReport());
        assertTable(1, "A");
        assertEquals(500, player.scores[0].level);

        // A session that the server doesn't know is refused; state 9 then gets a new one.
        GameApp.storeValue("auth", "1:99:t:");
        // With "device" deleted, getDeviceId makes and stores a new id, so this client runs under
        // a different device.
        GameApp.storeValue("device", null);
        client = new HighScoreClient();
        client.submitScore(700, "B");
        assertEquals(3, awaitReport());
        client.sendRequest((byte) 9);
        assertEquals(0, awaitReport());
        assertTable(1, "B", "A");
    }

    @Test
    public void aRefusedSessionAsksForThePlayerId() {
        HighScoreClient client = registered();
        client.sendRequest((byte) 3);
        assertEquals(0, awaitReport());
        // The id also heads the stored "auth" value, as its first field.
        assertTrue(client.playerId > 0);
        assertTrue(GameApp.loadValue("auth").startsWith(client.playerId + ":"));
    }

    @Test
    public void failuresAreReportedAndALateReplyIsDropped() {
        HighScoreClient client = new HighScoreClient();
        // The server gives no 200 for this path, so the request ends in report 3 and the client's
        // state drops back to 0.
        client.serverUrl += "missing";
        client.sendRequest((byte) 4);
        assertEquals(3, awaitReport());
        assertEquals(0, client.state);

        // With the server stopped, no connection can be made. ServerConnection.post then hands
        // status 1, which is reported as 1.
        server.stop();
        client = new HighScoreClient();
        client.sendRequest((byte) 4);
        client.waitForIdle();
        assertFalse(client.busy);
        assertEquals(1, awaitReport());

        // A reply handed in after the request has finished changes neither playerId nor
        // lastReport.
        client.onResponse(200, new Message((byte) 2, new Object[] { new Integer(5) }));
        assertEquals(-1, client.playerId);
        assertEquals(-1, player.lastReport);
    }

    @Test
    public void theFetcherReadsTheTextAtAUrl() {
        registered().submitScore(500, "A");
        assertEquals(0, awaitReport());
        HttpFetcher fetcher = new HttpFetcher();
        fetcher.url = "http://" + GameApp.loadSetting(5) + "/";
        fetcher.run();
        assertFalse(fetcher.failed);
        // The fetched text is the failure message, so a wrong page shows in the test output.
        assertTrue(fetcher.result, fetcher.result.contains("A 500"));

        fetcher.url += "missing";
        fetcher.run();
        assertTrue(fetcher.failed);
        // reset clears the failed flag.
        fetcher.reset();
        assertFalse(fetcher.failed);
    }
}
