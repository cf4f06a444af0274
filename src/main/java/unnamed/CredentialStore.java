package unnamed;

import java.io.UnsupportedEncodingException;

/**
 * Repository of credential keys used by the app. Provides methods to access the unique credentials
 * used by this app by generating instances of the AesCipher class.
 */
public class CredentialStore {

    private static final String TAG = CredentialStore.class.getSimpleName();
    
    /** Key A to be used with the primary cipher conversions. */
    private static String primarySecretKeyAEcrypted = "WlZ1WFhRNHprY293dmQ4Y3ZaeklDVmRMeU1LMjVrbnhkVVZHZUF5RHQ0QQ";

    /** Key B to be used with the primary cipher conversions. */
    private static String encryptedPrimaryKeyB = "dU9Ka2l4b1NNRV9aWkdYM1FncDlaazh3MU5pU3hlbzNoWnVta3g2aWxlUQ";

    /** Key A to be used with the secondary cipher conversions. */
    private static String encryptedSecondaryKeyA = "SmRmUldJZkpjQWo0SGpGYjRVNTRTN2VSbXotYlYxRUdndmp3UGw2Vlg1VQ";

    /** Key B to be used with the secondary cipher conversions. */
    private static String encryptedSecondaryKeyB = "UXllX2NpQ2pKaWZVZlpiNElRV1RWUnpMZ2lESE5pLWQ0M2d4Qm5aS25FVQ";

    /** Used as a "salt" for the encryption/decryption keys above. */
    private static final String secretSaltA = "DMfNNxAP8ubSJNZ8";

    /** Used as a "salt" for the encryption/decryption keys above. */
    private static final String secretSaltB = "9PZe2AQ9R4kFLaeQ";

    private static AesCipher primaryCipher = null;
    private static AesCipher secondaryCipher = null;
    
    /**
     * Synchronized on the class together with getSecondaryCipher, so both fields are built at most
     * once at a time. After a failure the field stays null and the next call tries again.
     */
    public static synchronized AesCipher getPrimaryCipher() {
        if (primaryCipher == null) {
            try {
                AesCipher saltCipher = new AesCipher(secretSaltA, secretSaltB);
                // Initializes the secondary cipher first
                getSecondaryCipher();
                
                // Each stored value is decoded with StringDecoder, read as UTF-8 text, then
                // decrypted with the salt cipher.
                String secretKeyA = saltCipher.decrypt(new String(StringDecoder.decode(primarySecretKeyAEcrypted), "UTF8") );
                String secretKeyB = saltCipher.decrypt(new String(StringDecoder.decode(encryptedPrimaryKeyB), "UTF8") );
                primaryCipher = new AesCipher(secretKeyA, secretKeyB);
            } catch (UnsupportedEncodingException e) {
                Logger.logError(TAG, e);
            } catch (AppException e) {
                Logger.logError(TAG, e);
            } catch (IllegalStateException e) {
                Logger.logError(TAG, e);
            }
        }
        // Null when building failed; only the three caught exception types are logged, and any
        // other propagates.
        return primaryCipher;
    }
    
    public static synchronized AesCipher getSecondaryCipher() {
        if (secondaryCipher == null) {
            try {
                AesCipher saltCipher = new AesCipher(secretSaltA, secretSaltB);
                String secretKeyA = saltCipher.decrypt(new String(StringDecoder.decode(encryptedSecondaryKeyA), "UTF8") );
                String secretKeyB = saltCipher.decrypt(new String(StringDecoder.decode(encryptedSecondaryKeyB), "UTF8") );
                secondaryCipher = new AesCipher(secretKeyA, secretKeyB);
            } catch (UnsupportedEncodingException e) {
                Logger.logError(TAG, e);
            } catch (AppException e) {
                Logger.logError(TAG, e);
            } catch (IllegalStateException e) {
                Logger.logError(TAG, e);
            }
        }
        return secondaryCipher;
    }
    
}
