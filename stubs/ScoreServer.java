import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the game's score server, which can't be had here. It listens on this machine's
 * loopback at the port it is started with and speaks the encoding of DataUtil: a POST of a
 * message gets a message back, a GET one String, the tables as text.
 *
 * Start: java -cp target/classes stubs/ScoreServer.java 8088
 */
public final class ScoreServer {
    private static final Message REFUSED = new Message((byte) -1, new Object[0]);
    private final HttpServer server;
    private final Map<String, Integer> sessionOfDevice = new HashMap<>();
    private final Map<Integer, Integer> playerOfSession = new HashMap<>();
    // Per game key, the entries { score, name, time } from the highest score down.
    private final Map<String, List<Object[]>> tables = new HashMap<>();
    private int lastId;

    public ScoreServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(body);
        int status = 200;
        if (!exchange.getRequestURI().getPath().equals("/")) {
            status = 404;
        } else if (exchange.getRequestMethod().equals("GET")) {
            DataUtil.writeValue(out, tablesAsText());
        } else {
            try {
                DataUtil.writeMessage(out, answer(DataUtil.readMessage(new DataInputStream(exchange.getRequestBody()))));
            } catch (IOException | RuntimeException e) {
                status = 400;
            }
        }
        exchange.sendResponseHeaders(status, status == 200 ? body.size() : -1);
        if (status == 200) exchange.getResponseBody().write(body.toByteArray());
        exchange.close();
    }

    private Message answer(Message message) {
        Object[] v = message.data;
        String key = (String) v[0];
        switch (message.type) {
            case 0: // key, device: a new session, refused to a device that holds one
                if (sessionOfDevice.containsKey(v[1])) return REFUSED;
                int session = ++lastId;
                sessionOfDevice.put((String) v[1], session);
                playerOfSession.put(session, ++lastId);
                return new Message((byte) 0, new Object[] { session, "t" + session + "-" + Long.toString(System.nanoTime(), 36) });
            case 1: // key, name, session, player name, score, ...
                return addScore(key, (String) v[1], (Integer) v[4], (Integer) v[2]);
            case 3: // key, name, score, param, session, level
            case 5: // key, name, score, data, session
                return addScore(key, (String) v[1], (Integer) v[2], (Integer) v[4]);
            case 4: // key, session: that player's id
                Integer player = playerOfSession.get(v[1]);
                return player == null ? REFUSED : new Message((byte) 2, new Object[] { player });
            default:
                throw new IllegalArgumentException("type " + message.type);
        }
    }

    private Message addScore(String key, String name, int score, Integer session) {
        if (!playerOfSession.containsKey(session)) return REFUSED;
        List<Object[]> table = tables.computeIfAbsent(key, k -> new ArrayList<>());
        int place = 0;
        while (place < table.size() && (Integer) table.get(place)[0] >= score) place++;
        table.add(place, new Object[] { score, name, (int) (System.currentTimeMillis() / 1000) });
        Object[] reply = new Object[2 + 3 * table.size()];
        reply[0] = place + 1;
        reply[1] = table.size();
        for (int i = 0; i < table.size(); i++) System.arraycopy(table.get(i), 0, reply, 2 + 3 * i, 3);
        return new Message((byte) 1, new Object[] { reply });
    }

    private String tablesAsText() {
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, List<Object[]>> table : tables.entrySet()) {
            int place = 0;
            for (Object[] entry : table.getValue()) text.append(table.getKey()).append(' ').append(++place).append(". ").append(entry[1]).append(' ').append(entry[0]).append('\n');
        }
        return text.toString();
    }

    public static void main(String[] args) throws IOException {
        new ScoreServer(Integer.parseInt(args[0]));
        System.out.println("score server on localhost:" + args[0]);
    }
}
