package unnamed;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public class Md5Util {
    private static final String TAG = Md5Util.class.getSimpleName();

    /**
     * Returns the uppercase hexadecimal MD5 hash of the given string.
     *
     * @param data the string to hash
     * @return the hash of the data or null if data is null
     */
    public static String md5Hex(String data) {
        String result = null;

        if (data != null) {
            MessageDigest digester = null;
            try {
                digester = MessageDigest.getInstance("MD5");
            } catch (NoSuchAlgorithmException ex) {
                Logger.logError(TAG, ex);
            }
            // getBytes() uses the platform default charset, so the hash of non-ASCII text depends
            // on that charset.
            byte[] bytes = data.getBytes();
            digester.update(bytes, 0, bytes.length);
            byte[] digest = digester.digest();

            String hashMd5 = new String();
            for (int i = 0; i < digest.length; i++) {
                // Masking with 0xff turns the signed byte into 0..255, so byte -1 becomes 255
                // ("ff") rather than a negative int.
                int value = digest[i] & 0xff;
                // Values below 16 get a leading zero, e.g. 0x0a gives "0a", so the result is
                // always 32 hex characters.
                if (value <= 0xf)
                    hashMd5 += "0";
                hashMd5 += Integer.toHexString(value);
            }
            result = hashMd5.toUpperCase(Locale.US);
        }

        return result;
    }

}
