package unnamed;

import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Observable;
import java.io.IOException;

/**
 * The app's self-update: asks the update service (updateUrl) whether a newer version of the app
 * exists, downloads its package when one does, and then offers the install intent. Observers are
 * told each change of status (one of the AUTOUPDATE_* texts; GOT_UPDATE once the package is here).
 *
 * The service is asked with GET updateUrl?pkgname=<package>&version=<version code>; it answers
 * with two lines, the latest version code and the address of its package, or with an empty
 * reply when it has nothing for this package.
 */
public final class ApkUpdateConfig extends Observable {

    private static final String TAG = ApkUpdateConfig.class.getSimpleName();

    public static final String STATUS_CHECKING = "AUTOUPDATE_CHECKING";
    public static final String STATUS_GOT_UPDATE = "AUTOUPDATE_GOT_UPDATE";
    public static final String STATUS_NO_UPDATE = "AUTOUPDATE_NO_UPDATE";
    public static final String STATUS_ERROR = "AUTOUPDATE_ERROR";

    private static final int TIMEOUT_MS = 15000;

    private static ApkUpdateConfig instance;

    /** Address of the update service. */
    public String updateUrl;

    /** Set at start from AppConfig.getMinVersion(); nothing reads it. */
    public int minVersion;

    private Context context;
    private String status;
    private String latestApkUrl;
    private File downloadedApk;

    private ApkUpdateConfig() {
    }

    public static synchronized ApkUpdateConfig getInstance() {
        if (instance == null) {
            instance = new ApkUpdateConfig();
        }
        return instance;
    }

    public void init(Context context) {
        this.context = context.getApplicationContext();
    }

    public synchronized String getStatus() {
        return status;
    }

    private void setStatus(String newStatus) {
        synchronized (this) {
            status = newStatus;
        }
        setChanged();
        notifyObservers(newStatus);
    }

    /** Asks the update service for a newer version, in the background. */
    public void startCheck() {
        setStatus(STATUS_CHECKING);
        new Thread(new Runnable() {
            @Override
            public void run() {
                check();
            }
        }, "apk update check").start();
    }

    private void check() {
        try {
            String query = "?pkgname=" + URLEncoder.encode(AppInfo.getPackageName(context), "UTF-8")
                    + "&version=" + AppInfo.getVersionCode(context);
            String reply = read(new URL(updateUrl + query)).trim();
            String[] lines = reply.split("\\s*\\n\\s*");
            if (reply.length() > 0 && lines.length >= 2
                    && Integer.parseInt(lines[0]) > AppInfo.getVersionCode(context)) {
                synchronized (this) {
                    latestApkUrl = lines[1];
                }
                fetch(lines[1]);
            } else {
                setStatus(STATUS_NO_UPDATE);
            }
        } catch (Exception e) {
            Logger.logError(TAG, e);
            setStatus(STATUS_ERROR);
        }
    }

    /** Downloads the package of the version found by the last check, in the background. */
    public void downloadLatestVersion() {
        final String apkUrl;
        synchronized (this) {
            apkUrl = latestApkUrl;
        }
        if (apkUrl == null) {
            startCheck();
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    fetch(apkUrl);
                } catch (Exception e) {
                    Logger.logError(TAG, e);
                    setStatus(STATUS_ERROR);
                }
            }
        }, "apk update download").start();
    }

    /** Downloads the package at apkUrl; its install intent is offered from then on. */
    private void fetch(String apkUrl) throws Exception {
        File file = new File(context.getCacheDir(), "update.apk");
        File part = new File(context.getCacheDir(), "update.apk.part");
        download(new URL(apkUrl), part);
        synchronized (this) {
            if (!part.renameTo(file)) {
                throw new IOException("Cannot move " + part + " to " + file);
            }
            downloadedApk = file;
        }
        setStatus(STATUS_GOT_UPDATE);
    }

    /** The intent that installs the downloaded package, or null while there is none. */
    public synchronized Intent getInstallIntent() {
        if (downloadedApk == null || !downloadedApk.exists()) {
            return null;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(FileUris.getUriForFile(context, downloadedApk), "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    private static String read(URL url) throws Exception {
        HttpURLConnection connection = open(url);
        try {
            return StreamUtils.readAll(connection.getInputStream()).toString();
        } finally {
            connection.disconnect();
        }
    }

    private static void download(URL url, File file) throws Exception {
        HttpURLConnection connection = open(url);
        try {
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }

    private static HttpURLConnection open(URL url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        int code = connection.getResponseCode();
        if (code != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new IOException("HTTP " + code + " from " + url);
        }
        return connection;
    }
}
