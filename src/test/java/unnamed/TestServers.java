package unnamed;

import android.content.Context;
import android.net.Uri;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import stubs.server.BackendServer;

/**
 * Starts the server stand-in on the ports that the app's strings name (common_server_root_uri,
 * time_server_url), in memory; a stand-in of an earlier test may still be releasing them.
 */
final class TestServers {

    private TestServers() {
    }

    static BackendServer start(Context context, boolean withNtp) throws Exception {
        Properties p = BackendServer.loadSettings();
        Uri root = Uri.parse(context.getString(R.string.common_server_root_uri));
        p.setProperty("server.host", "127.0.0.1");
        p.setProperty("server.port", String.valueOf(root.getPort()));
        String time = context.getString(R.string.time_server_url);
        int colon = time.lastIndexOf(':');
        p.setProperty("ntp.port", withNtp ? (colon > 0 ? time.substring(colon + 1) : "123") : "-1");
        p.setProperty("data.file", "");
        for (int attempt = 0; ; attempt++) {
            BackendServer candidate = new BackendServer(p);
            try {
                return candidate.start();
            } catch (java.net.BindException e) {
                candidate.stop();
                if (attempt == 60) {
                    throw e;
                }
                Thread.sleep(500);
            }
        }
    }

    /** The page at url as text; fails unless it is served (HTTP 200). */
    static String page(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } finally {
            connection.disconnect();
        }
    }
}
