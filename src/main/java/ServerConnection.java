import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Posts messages to the score server over HTTP, each on a thread of its own.
 */
public final class ServerConnection {

    public final void send(final String url, final ResponseListener listener, final Message message) {
        new Thread() {
            public void run() {
                post(url, listener, message);
            }
        }.start();
    }

    /**
     * Hands the listener the HTTP status and the decoded reply; status 1 and no reply where no
     * connection can be made.
     */
    static void post(String url, ResponseListener listener, Message message) {
        HttpConnection connection = null;
        int status;
        Message reply = null;
        try {
            connection = (HttpConnection) Connector.open(url, Connector.READ_WRITE, true);
            connection.setRequestMethod(HttpConnection.POST);
            DataOutputStream out = connection.openDataOutputStream();
            DataUtil.writeMessage(out, message);
            out.close();
            status = connection.getResponseCode();
            if (status == HttpConnection.HTTP_OK) reply = DataUtil.readMessage(connection.openDataInputStream());
        } catch (Exception e) {
            // No connection.
            status = 1;
        } finally {
            try {
                if (connection != null) connection.close();
            } catch (IOException e) {
            }
        }
        listener.onResponse(status, reply);
    }
}
