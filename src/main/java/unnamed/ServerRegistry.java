package unnamed;

import com.ixlara.ecat.core.data.domainentities.Server;
import com.ixlara.ecat.core.data.domainentities.dtos.ServersDTO;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * The servers the backend assigns to the signed-in user (main portal, backend, crash reports, apk
 * updater), kept in secure prefs under "S1PK" and looked up by type. No entry means the app's
 * own server url is used.
 */
public final class ServerRegistry {

    /** Key of the server list in a login or user-device-data reply (an encrypted JSON array). */
    public static final String SERVERS_KEY = "SERVERS";

    private static ServerRegistry instance;

    /** The stored server list; loaded from "S1PK" on first use. */
    public ServersDTO prefs;
    /** Urls by type, built from prefs on demand; set to null to rebuild. */
    public Map<Server.ServerType, String> cached;

    private ServerRegistry() {
    }

    public static synchronized ServerRegistry getInstance() {
        if (instance == null) {
            instance = new ServerRegistry();
        }
        return instance;
    }

    /** Never null: a new empty list when nothing is stored. */
    public synchronized ServersDTO getPrefs() {
        if (prefs == null) {
            prefs = SecurePrefs.getPref(ServersDTO.class, "S1PK");
        }
        if (prefs == null) {
            prefs = new ServersDTO();
        }
        return prefs;
    }

    /** The url registered for the type, or null when there is none. */
    public synchronized String getServerUrl(Server.ServerType type) {
        if (cached == null) {
            Map<Server.ServerType, String> urls = new EnumMap<>(Server.ServerType.class);
            List<Server> servers = getPrefs().serverList;
            if (servers != null) {
                for (Server server : servers) {
                    Server.ServerType serverType = Server.ServerType.fromCode(server.type);
                    if (serverType != null && server.url != null) {
                        urls.put(serverType, server.url);
                    }
                }
            }
            cached = urls;
        }
        return cached.get(type);
    }

    /** The server list of a reply, or null when the reply has none. */
    public static List<Server> parseServers(Map<String, Object> reply) {
        if (reply == null || reply.get(SERVERS_KEY) == null) {
            return null;
        }
        return JsonHelper.getListFromMap(Server.class, reply, SERVERS_KEY);
    }
}
