package unnamed;

import android.util.Base64;

/**
 * Text codec for bytes kept in strings (stored columns, Intent extras, deep-link ids, the reports
 * token): unpadded URL-safe Base64 on one line. A 16-byte UUID gives a 22-character id.
 */
public final class StringDecoder {

    private static final int FLAGS = Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP;

    private StringDecoder() {
    }

    public static String encode(byte[] bytes) {
        return Base64.encodeToString(bytes, FLAGS);
    }

    public static byte[] decode(String text) throws AppException {
        return decode(text == null ? null : text.getBytes());
    }

    public static byte[] decode(byte[] bytes) throws AppException {
        if (bytes == null) {
            throw new AppException("Nothing to decode");
        }
        try {
            return Base64.decode(bytes, FLAGS);
        } catch (IllegalArgumentException e) {
            throw new AppException("Bad encoded text: " + e.getMessage());
        }
    }
}
