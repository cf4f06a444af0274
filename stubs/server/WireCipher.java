// Stand-in for the app's backend server: the encryption of the values the app sends and reads
// encrypted (AesCipher with the CredentialStore primary key, text made by StringDecoder).
package stubs.server;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** AES/CBC/PKCS5Padding under the shared key and IV; cipher text as unpadded URL-safe Base64. */
final class WireCipher {

    private final SecretKeySpec key;
    private final IvParameterSpec iv;

    WireCipher(String key, String iv) {
        if (key == null || iv == null || key.isEmpty() || iv.isEmpty()) {
            throw new IllegalArgumentException("primary.key and primary.iv must be set in the server settings");
        }
        this.key = new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES");
        this.iv = new IvParameterSpec(iv.getBytes(StandardCharsets.UTF_8));
    }

    String encrypt(String plain) {
        return encode(run(Cipher.ENCRYPT_MODE, plain.getBytes(StandardCharsets.UTF_8)));
    }

    /** Throws IllegalArgumentException when the text is not something this key encrypted. */
    String decrypt(String text) {
        return new String(run(Cipher.DECRYPT_MODE, decode(text)), StandardCharsets.UTF_8);
    }

    private byte[] run(int mode, byte[] input) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(mode, key, iv);
            return cipher.doFinal(input);
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException("Cannot " + (mode == Cipher.ENCRYPT_MODE ? "encrypt" : "decrypt") + ": " + e.getMessage(), e);
        }
    }

    /** The app's text codec (StringDecoder): URL-safe Base64 without padding. */
    static String encode(byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    /** Also accepts the standard alphabet, padding and line breaks. */
    static byte[] decode(String text) {
        String clean = text.replaceAll("[\\s=]", "").replace('+', '-').replace('/', '_');
        return Base64.getUrlDecoder().decode(clean);
    }
}
