/*
 * Process-wide holder for the JWT. getJwt loads it lazily from SecurePrefs under a fixed key and
 * keeps it in memory, retrying the load while it is absent. setJwt changes only the in-memory copy
 * until saveJwt writes it back. All access is synchronized on the single instance.
 */
package unnamed;

import com.ixlara.ecat.core.data.domainentities.dtos.JwtDTO;

public final class JwtHolder {


    private static JwtHolder instance;
    private JwtDTO jwt;

    private JwtHolder() {
    }

    public static synchronized JwtHolder getInstance() {
        if (instance == null) {
            instance = new JwtHolder();
        }
        return instance;
    }

    public synchronized JwtDTO getJwt() {
        if (jwt == null) {
            jwt = SecurePrefs.getPref(JwtDTO.class, "JSDGOIU");
        }
        return jwt;
    }

    public synchronized void setJwt(JwtDTO jwt) {
        this.jwt = jwt;
    }

    public synchronized void saveJwt() {
        SecurePrefs.saveEntity("JSDGOIU", jwt);
    }




}
