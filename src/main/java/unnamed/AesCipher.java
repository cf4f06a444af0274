/*
 * Encrypts and decrypts strings with AES in CBC mode with PKCS5 padding. The constructor builds
 * two Cipher objects from the same key bytes and IV, one for encryption and one for decryption.
 * encrypt turns UTF-8 text into ciphertext and passes it to SerializationUtils.encodeToString.
 * decrypt reverses this with SerializationUtils.decode followed by UTF-8 decoding. Both return
 * null instead of throwing when the cipher rejects the input.
 */
package unnamed;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

@SuppressWarnings("CharsetObjectCanBeUsed")
public class AesCipher
{
  /**
   * Log tag passed to Logger.logError when cipher setup throws.
   */
  private static final String tag = AesCipher.class.getSimpleName();
  /**
   * Set in the constructor. A field stays null when its getInstance call is not reached or throws,
   * because each exception there is only logged.
   */
  private Cipher encryptCipher;
  private Cipher decryptCipher;

  public AesCipher(@NonNull String secretKey, @NonNull String initVector)
  {
    try
    {
      // The key's byte length selects the AES variant: 16, 24 or 32 bytes give AES-128, AES-192 or
      // AES-256. Any other length makes init throw InvalidKeyException, which is caught and
      // logged.
      SecretKeySpec secretKeySpec =
        new SecretKeySpec(secretKey.getBytes(), "AES");
      encryptCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
      // CBC needs an IV of exactly 16 bytes, the AES block size, after UTF-8 encoding; for
      // example, a 16-character ASCII string.
      encryptCipher.init(Cipher.ENCRYPT_MODE, secretKeySpec,
        new IvParameterSpec(initVector.getBytes("UTF8")));
      // A second instance is needed because a Cipher holds one mode at a time. doFinal returns
      // each cipher to its initialized state, so both can be reused on later calls.
      decryptCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
      decryptCipher.init(Cipher.DECRYPT_MODE, secretKeySpec,
        new IvParameterSpec(initVector.getBytes("UTF8")));
    }
    catch(NoSuchPaddingException e)
    {
      Logger.logError(tag, e);
    }
    catch(NoSuchAlgorithmException e)
    {
      Logger.logError(tag, e);
    }
    catch(InvalidKeyException e)
    {
      Logger.logError(tag, e);
    }
    catch(InvalidAlgorithmParameterException e)
    {
      Logger.logError(tag, e);
    }
    catch(UnsupportedEncodingException e)
    {
      Logger.logError(tag, e);
    }
  }

  @Nullable public final String encrypt(@NonNull String value)
  {
    String encryptedValue = null;
    try
    {
      // PKCS5 padding always adds 1 to 16 bytes, so 5 input bytes become 16 bytes of ciphertext
      // and 16 input bytes become 32.
      byte[] encrypted = encryptCipher.doFinal(value.getBytes("UTF8"));
      encryptedValue = SerializationUtils.encodeToString(encrypted);
    }
    catch(IllegalBlockSizeException e) { }
    catch(UnsupportedEncodingException e) { }
    catch(BadPaddingException e) { }
    // Null when doFinal or the UTF-8 encoding threw.
    return encryptedValue;
  }

  @Nullable public final String decrypt(@NonNull String value)
  {
    String decryptedValue = null;
    // An empty or null value skips decryption, and the method returns null.
    if(!TextUtils.isEmpty(value))
    {
      try
      {
        byte[] valueToDecrypt =
          SerializationUtils.decode(value.getBytes());
        // A wrong key or IV, or altered ciphertext, usually ends in BadPaddingException here; it
        // is swallowed and null is returned.
        byte[] decryptedBytes = decryptCipher.doFinal(valueToDecrypt);
        decryptedValue = new String(decryptedBytes, "UTF8");
      }
      catch(BadPaddingException e) { }
      catch(IllegalBlockSizeException e) { }
      catch(UnsupportedEncodingException e) { }
    }
    return decryptedValue;
  }
}
