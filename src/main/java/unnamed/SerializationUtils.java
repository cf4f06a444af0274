/*
 * Turns Serializable objects into strings and back with Java object serialization wrapped in the
 * StringDecoder encoding, and converts list elements to a target class through a Gson JSON round
 * trip. Strings from serialize can only be read back by deserialize, since decoding goes through
 * the matching StringDecoder step. A serialization failure throws, while deserialize logs any
 * exception and returns null.
 */
package unnamed;

import com.google.gson.Gson;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SerializationUtils {

    private static final String LOG_TAG = SerializationUtils.class.getSimpleName();

    public static String serialize(Serializable serializable) {
        String s = null;
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ObjectOutputStream os = new ObjectOutputStream(out);
            os.writeObject(serializable);
            byte[] bytes = out.toByteArray();
            out.close();
            s = encodeToString(bytes);
        } catch (IOException e) {
            Logger.logError(LOG_TAG, e);
            // The IOException is kept as the cause, so callers get an unchecked exception instead
            // of a null string.
            throw new IllegalArgumentException("Object could not be serialized", e);
        }
        return s;
    }

    public static Serializable deserialize(String s) {
        Serializable serializable = null;
        try {
            // getBytes uses the platform default charset; a null string throws inside the try and
            // also ends in a null result.
            byte[] decoded = decode(s.getBytes());
            ByteArrayInputStream byis = new ByteArrayInputStream(decoded);
            ObjectInputStream ois = null;

            ois = new ObjectInputStream(byis);
            serializable = (Serializable) ois.readObject();
        } catch (Exception e) {
            Logger.logError(LOG_TAG, e);
        }
        return serializable;
    }

    public static byte[] decode(byte bytes[]) {
        byte decoded[] = null;
        if (bytes != null) {
            try {
                // Null input or an AppException leaves null here; deserialize then fails on the
                // null array and returns null as well.
                decoded = StringDecoder.decode(bytes);
            } catch (AppException e) {
                Logger.logError(LOG_TAG, e);
            }
        }
        return decoded;
    }

    public static String encodeToString(byte bytes[]) {
        String result = null;

        if (bytes != null) {
            result = StringDecoder.encode(bytes);
        }

        return result;
    }

    public static <T> List<T> convertList(Class<T> clazz, List<?> list) {
        if (list != null && list.size() > 0) {
            Object first = list.get(0);
            // Only the exact class of the first element is checked: if it is already clazz the
            // list is returned as is, and a subclass counts as different.
            if (first.getClass() != clazz) {
                Gson mapper = new Gson();
                List<T> newList = new ArrayList<>();
                for (Object object : list) {
                    // Each element is written to JSON and read back as clazz, so only fields whose
                    // JSON names match carry over.
                    T o = mapper.fromJson(mapper.toJson(object), clazz);
                    newList.add(o);
                }
                list = newList;
            }
        } else {
            // Avoid NPE by returning an empty list
            list = new ArrayList<>();
        }
        // Unchecked cast: when no conversion ran, the elements are not verified to be T.
        return (List<T>) list;
    }

}
