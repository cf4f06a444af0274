/*
 * Lazily created process-wide holder of one TokenDTO; the token can be cleared in memory or
 * persisted to SecurePrefs, and both operations are synchronized on the instance.
 */
package unnamed;

import com.ixlara.ecat.core.data.domainentities.dtos.TokenDTO;

public final class TokenHolder {
    private TokenDTO token;
    private static TokenHolder instance;

    private TokenHolder() {
    }

    public static synchronized TokenHolder getInstance() {
        if (instance == null) {
            instance = new TokenHolder();
        }
        return instance;
    }

    public final synchronized void clearToken() {
        token = null;
    }

    public final synchronized void saveToken() {
        SecurePrefs.saveEntity("KSDGOIU", token);
    }
}
