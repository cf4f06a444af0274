/*
 * Drains a UTF-8 stream into a StringBuilder in chunks of up to 4096 chars. The finally block
 * closes the reader, and with it the stream, even when a read throws. An empty stream gives an
 * empty builder.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public final class StreamUtils {

    private StreamUtils() {
    }

    /** Reads the whole stream as UTF-8 text and closes it. */
    public static StringBuilder readAll(InputStream in) throws IOException {
        StringBuilder text = new StringBuilder();
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        try {
            char[] buffer = new char[4096];
            int count;
            while ((count = reader.read(buffer)) != -1) {
                text.append(buffer, 0, count);
            }
        } finally {
            reader.close();
        }
        return text;
    }
}
