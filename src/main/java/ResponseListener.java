/**
 * Takes the reply to a message: the HTTP status (1 where no connection could be made) and the
 * decoded reply, or null.
 */
public interface ResponseListener {
    void onResponse(int status, Message message);
}
