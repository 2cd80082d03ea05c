/**
 * A message to or from the score server: its type and its values.
 */
public final class Message {
    public byte type;
    public Object[] data;

    public Message() {
    }

    public Message(byte type, Object[] data) {
        this.type = type;
        this.data = data;
    }
}
