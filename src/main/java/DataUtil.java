import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The encoding of messages to and from the score server: the type byte, then the values. Each
 * value is a tag byte and its content: an Integer's four bytes; a String's length (-1 for null)
 * and its UTF-8 bytes; an Object[]'s length and its values.
 */
public final class DataUtil {
    private static final int INTEGER = 0, STRING = 1, ARRAY = 2;

    public static void writeMessage(DataOutputStream out, Message message) throws IOException {
        out.writeByte(message.type);
        writeValue(out, message.data);
    }

    public static Message readMessage(DataInputStream in) throws IOException {
        return new Message(in.readByte(), (Object[]) readValue(in));
    }

    public static void writeValue(DataOutputStream out, Object value) throws IOException {
        if (value instanceof Integer) {
            out.writeByte(INTEGER);
            out.writeInt(((Integer) value).intValue());
        } else if (value instanceof Object[]) {
            Object[] values = (Object[]) value;
            out.writeByte(ARRAY);
            out.writeInt(values.length);
            for (int i = 0; i < values.length; i++) writeValue(out, values[i]);
        } else {
            out.writeByte(STRING);
            byte[] bytes = value == null ? null : ((String) value).getBytes("UTF-8");
            out.writeInt(bytes == null ? -1 : bytes.length);
            if (bytes != null) out.write(bytes);
        }
    }

    public static Object readValue(DataInputStream in) throws IOException {
        int tag = in.readByte();
        if (tag == INTEGER) return new Integer(in.readInt());
        int n = readLength(in);
        if (tag == ARRAY) {
            Object[] values = new Object[n];
            for (int i = 0; i < n; i++) values[i] = readValue(in);
            return values;
        }
        if (tag != STRING) throw new IOException("unknown tag " + tag);
        if (n < 0) return null;
        byte[] bytes = new byte[n];
        in.readFully(bytes);
        return new String(bytes, "UTF-8");
    }

    /** The length that follows a tag byte; negative for none. */
    public static int readLength(DataInputStream in) throws IOException {
        return in.readInt();
    }
}
