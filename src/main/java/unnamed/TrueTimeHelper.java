/*
 * Initialises the TrueTime NTP clock on a background AsyncTask; initTrueTimeAsync starts the task
 * only while TrueTime is uninitialised, and the task calls initTrueTime with a softly held
 * context.
 */
package unnamed;

import android.content.Context;
import android.os.AsyncTask;

import java.io.IOException;
import java.lang.ref.SoftReference;

import com.instacart.library.truetime.TrueLog;
import com.instacart.library.truetime.TrueTime;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Provides the current time from the TrueTime library once initialized, else from the device clock.
 */
public class TrueTimeHelper {

    private static final String LOG_TAG = TrueTimeHelper.class.getSimpleName();

    public static void initTrueTimeAsync(Context inContext) {
        boolean trueTimeAvailable = TrueTime.isInitialized();
        if (!trueTimeAvailable) {
            new InitTrueTimeTask(inContext).execute();
        }
    }

    public static void initTrueTime(Context inContext) throws IOException {
        try {
            // Configures the NTP host from resources, logging and a SharedPreferences cache;
            // withCachedTime can initialise TrueTime from that cache, which is checked next.
            String udpTime = TrueTime.build().withNtpHost(inContext.getString(R.string.time_server_url)).withLoggingEnabled().withSharedPreferencesCache(inContext).withCachedTime().ntpHost;
            boolean trueTimeAvailable = TrueTime.isInitialized();
            if (trueTimeAvailable) {
                TrueLog.i(TrueTime.TAG, "---- TrueTime already initialized from previous boot/init");
            } else {
                // This is a blocking network request, so it must run off the main thread, as the
                // async task does; the result is then cached.
                TrueTime.SNTP_CLIENT.requestTime(udpTime, TrueTime.rootDelayMax, TrueTime.rootDispersionMax, TrueTime.serverResponseDelayMax, TrueTime.udpSocketTimeoutInMillis);
                TrueTime.cacheTrueTimeInfo();
            }
        } catch (IOException e) {
            // The original exception is not kept as the cause; only its message follows the
            // localised text.
            throw new IOException(inContext.getString(R.string.time_not_synced_yet) + "\n\n" + e.getMessage());
        }
    }


    public static DateTime now() {
        // Both sources give epoch milliseconds, wrapped in a DateTime in UTC.
        return new DateTime(TrueTime.isInitialized() ? TrueTime.now().getTime() : DateTime.now().getMillis(), DateTimeZone.UTC);
    }

    static final class InitTrueTimeTask extends AsyncTask<Void, Void, Void> {
        private SoftReference<Context> contextRef;

        private InitTrueTimeTask(Context inContext) {
            contextRef = new SoftReference<>(inContext);
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // A cleared soft reference passes null, which fails inside initTrueTime and is
                // logged like any other error.
                TrueTimeHelper.initTrueTime(contextRef.get());
            } catch (Exception e) {
                e.printStackTrace();
                Logger.logError(LOG_TAG, e);
            }
            return null;
        }
    }
}
