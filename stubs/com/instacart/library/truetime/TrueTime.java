/*
 * STAND-IN for the TrueTime library (trusted network time), which no package registry serves.
 * Only the members TrueTimeHelper calls. The time comes from an NTP server through commons-net's
 * NTPUDPClient; the host is given as "host" or "host:port" (the app passes its string resource
 * time_server_url, which points at this machine, where the backend stand-in answers NTP).
 * Once a reply has been accepted, now() is that server time moved on by the monotonic clock
 * (System.nanoTime, which runs from boot), so changing the device clock does not change it.
 */
package com.instacart.library.truetime;

import android.content.Context;
import android.content.SharedPreferences;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.NtpV3Packet;
import org.apache.commons.net.ntp.TimeInfo;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Date;

public class TrueTime {

    public static final String TAG = TrueTime.class.getSimpleName();

    private static final String PREFS_NAME = "com.instacart.library.truetime.shared_preferences";
    private static final String KEY_NTP_TIME = "cached_ntp_time";
    private static final String KEY_ELAPSED_TIME = "cached_elapsed_time";

    /** The NTP client every request goes through. */
    public static final SntpClient SNTP_CLIENT = new SntpClient();

    /** Largest accepted root delay and root dispersion of the server, in ms. */
    public static float rootDelayMax = 100f;
    public static float rootDispersionMax = 100f;
    /** Largest accepted round-trip delay of the request, in ms. */
    public static int serverResponseDelayMax = 750;
    public static int udpSocketTimeoutInMillis = 5000;

    private static final TrueTime INSTANCE = new TrueTime();
    private static SharedPreferences cache;

    /** The NTP host given to withNtpHost. */
    public String ntpHost = "localhost";

    public static TrueTime build() {
        return INSTANCE;
    }

    public TrueTime withNtpHost(String host) {
        ntpHost = host;
        return this;
    }

    public TrueTime withLoggingEnabled() {
        TrueLog.setLoggingEnabled(true);
        return this;
    }

    /** Keeps the accepted time in the app's preferences, so that it outlives the process (not a reboot). */
    public TrueTime withSharedPreferencesCache(Context context) {
        cache = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return this;
    }

    /** Reads back a time kept by an earlier process; after a reboot (monotonic clock behind it) it is dropped. */
    public TrueTime withCachedTime() {
        if (cache != null && !SNTP_CLIENT.wasInitialized() && cache.contains(KEY_NTP_TIME)) {
            long elapsed = cache.getLong(KEY_ELAPSED_TIME, 0L);
            if (monotonicMillis() >= elapsed) {
                SNTP_CLIENT.restore(cache.getLong(KEY_NTP_TIME, 0L), elapsed);
                TrueLog.i(TAG, "---- TrueTime restored from the cache");
            } else {
                cache.edit().clear().apply();
            }
        }
        return this;
    }

    public static boolean isInitialized() {
        return SNTP_CLIENT.wasInitialized();
    }

    /** The trusted time; throws IllegalStateException before a time was accepted. */
    public static Date now() {
        if (!isInitialized()) {
            throw new IllegalStateException("You need to call init() on TrueTime at least once.");
        }
        long elapsedSinceReply = monotonicMillis() - SNTP_CLIENT.getCachedElapsedTime();
        return new Date(SNTP_CLIENT.getCachedNtpTime() + elapsedSinceReply);
    }

    /** Keeps the time of the last accepted reply in the preferences cache, when one was given. */
    public static void cacheTrueTimeInfo() {
        if (cache != null && SNTP_CLIENT.wasInitialized()) {
            cache.edit()
                    .putLong(KEY_NTP_TIME, SNTP_CLIENT.getCachedNtpTime())
                    .putLong(KEY_ELAPSED_TIME, SNTP_CLIENT.getCachedElapsedTime())
                    .apply();
        }
    }

    /** Milliseconds of a clock that only moves forward and ignores changes of the device's time. */
    static long monotonicMillis() {
        return System.nanoTime() / 1000000L;
    }

    /** Asks an NTP server for the time and keeps the answer when it passes the limits given. */
    public static class SntpClient {
        private static final int DEFAULT_PORT = 123;

        private volatile boolean initialized;
        private long cachedNtpTime;
        private long cachedElapsedTime;

        public synchronized void requestTime(String host, float rootDelayMax, float rootDispersionMax,
                                             int serverResponseDelayMax, int timeoutInMillis) throws IOException {
            String hostName = host;
            int port = DEFAULT_PORT;
            int colon = host.lastIndexOf(':');
            if (colon > 0 && host.indexOf(':') == colon) {
                hostName = host.substring(0, colon);
                try {
                    port = Integer.parseInt(host.substring(colon + 1).trim());
                } catch (NumberFormatException e) {
                    throw new IOException("Invalid NTP port in " + host);
                }
            }
            NTPUDPClient client = new NTPUDPClient();
            client.setDefaultTimeout(java.time.Duration.ofMillis(timeoutInMillis));
            try {
                client.open();
                long requestElapsed = monotonicMillis();
                TimeInfo info = client.getTime(InetAddress.getByName(hostName), port);
                long responseElapsed = monotonicMillis();
                info.computeDetails();
                NtpV3Packet message = info.getMessage();
                if (message.getStratum() < 1 || message.getStratum() > 15) {
                    throw new IOException("Untrusted NTP stratum " + message.getStratum());
                }
                if (message.getRootDelayInMillisDouble() > rootDelayMax) {
                    throw new IOException("NTP root delay too large: " + message.getRootDelayInMillisDouble());
                }
                if (message.getRootDispersionInMillisDouble() > rootDispersionMax) {
                    throw new IOException("NTP root dispersion too large: " + message.getRootDispersionInMillisDouble());
                }
                Long delay = info.getDelay();
                if (delay != null && delay > serverResponseDelayMax) {
                    throw new IOException("NTP server response too slow: " + delay + " ms");
                }
                Long offset = info.getOffset();
                if (offset == null) {
                    throw new IOException("No usable time in the NTP reply");
                }
                // The server time at the moment of the reply: the local clock at reply plus the offset.
                long ntpTime = info.getReturnTime() + offset;
                restore(ntpTime, responseElapsed);
                TrueLog.i(TAG, "---- NTP time " + new Date(ntpTime) + " (offset " + offset + " ms, asked at "
                        + requestElapsed + ")");
            } finally {
                client.close();
            }
        }

        synchronized void restore(long ntpTime, long elapsedTime) {
            cachedNtpTime = ntpTime;
            cachedElapsedTime = elapsedTime;
            initialized = true;
        }

        public boolean wasInitialized() {
            return initialized;
        }

        public synchronized long getCachedNtpTime() {
            return cachedNtpTime;
        }

        public synchronized long getCachedElapsedTime() {
            return cachedElapsedTime;
        }
    }
}
