package unnamed;

import android.content.Context;
import android.net.Uri;

import com.ixlara.ecat.core.data.domainentities.User;

import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.Callable;

import stubs.server.BackendServer;

/**
 * Starts the server stand-in on the ports that the app's strings name (common_server_root_uri,
 * time_server_url), in memory; a stand-in of an earlier test may still be releasing them. Also
 * the accounts the tests make on it.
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

    /** Starts the server with its time server, and lets the app ask it the time as it does before every request. */
    static BackendServer startWithTime(Context context) throws Exception {
        BackendServer server = start(context, true);
        TrueTimeHelper.initTrueTime(context);
        return server;
    }

    static User newUser() {
        User user = new User();
        user.guid = UUID.randomUUID().toString();
        user.email = "user" + NonceGenerator.generate().substring(0, 8) + "@example.com";
        user.username = user.email;
        user.password = NonceGenerator.generate();
        user.firstNames = "Ana";
        user.lastNames = "Diaz";
        user.country = "Spain";
        user.countryCode = "ES";
        return user;
    }

    /** A new user, registered and activated with the given password, as the two screens do. */
    static User activeUser(String password) throws Exception {
        User user = newUser();
        ServerApi.createUser(user);
        SignInManager.authenticate(user.username, user.password);
        User activation = new User();
        activation.username = user.username;
        activation.password = password;
        activation.secretQuestion = "First pet";
        activation.secretAnswer = "Rex";
        ServerApi.activateUser(activation);
        return user;
    }

    /** A new active account, signed in on this install (which runs the first sync). */
    static User signedInUser(String password) throws Exception {
        User user = activeUser(password);
        SignInManager.getInstance().new SignInTask(user.username, password).call();
        return user;
    }

    /** Runs the main looper until the condition holds; the screens' work runs on a background thread. */
    static boolean waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 300; i++) {
            ShadowLooper.idleMainLooper();
            if (condition.call()) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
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
