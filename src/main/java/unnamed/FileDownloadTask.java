/*
 * Downloads one file from a url into the app's private files directory on a background thread,
 * then posts a notification that opens it in another app. onPreExecute logs the url,
 * doInBackground runs downloadFile and returns the saved file name or null, and onPostExecute
 * builds the notification on the main thread from that name.
 */
package unnamed;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class FileDownloadTask extends AsyncTask<Void, Void, String> {
    protected static final String logTag = FileDownloadTask.class.getSimpleName();
    /**
     * Every download posts under this one id, so a newer notification replaces the previous one.
     */
    private final int notificationId = -559038737; // 0xDEADBEEF
    private int notificationFlags = Notification.FLAG_NO_CLEAR | Notification.FLAG_AUTO_CANCEL;
    private Context context;
    private int iconRes;
    private String url;
    public FileDownloadTask(Context context, int iconRes, String url)
    {
        this.context = context;
        this.iconRes = iconRes;
        this.url = url;
    }

    /**
     * Reads the whole response body into memory before writing; returns null for a non-success
     * HTTP status or any IOException.
     */
    private String downloadFile()
    {
        String fileName = null;
        FileOutputStream fileOutput = null;
        final long startTimeStamp = TrueTimeHelper.now().getMillis();
        int mode;

        try {

            final Request request = new Request.Builder()
                    .url(url)
                    .build();


            // A 3 s connect and 5 s read timeout; hitting either throws an IOException and the
            // method returns null.
            final OkHttpClient httpClient = new OkHttpClient.Builder()
                    .connectTimeout(3000L, TimeUnit.MILLISECONDS)
                    .readTimeout(5000L, TimeUnit.MILLISECONDS)
                    .build();

            final Response response = httpClient.newCall(request).execute();

            if (!response.isSuccessful()) {
                response.close();
                return null;
            }

            byte []data = response.body().bytes();

            fileName = url.substring(url.lastIndexOf('/')+1);

            // MODE_WORLD_READABLE is rejected from API 24 on, so newer devices write privately and
            // share the file through a content uri instead.
            if (Build.VERSION.SDK_INT<24)
            {
                mode = Context.MODE_WORLD_READABLE;
            }else
            {
                mode = Context.MODE_PRIVATE;
            }


            fileOutput = context.openFileOutput(fileName, mode);
            fileOutput.write(data);
            fileOutput.close();

        } catch (IOException e) {
            Logger.logError(logTag, e);
            return null;
        } finally {

            // Closes the stream if an exception left it open after it was created.
            if (fileOutput != null) {
                try {
                    fileOutput.close();
                } catch (IOException ignored) {
                }
            }

            // Runs in finally, so the elapsed time is logged on failure paths too.
            final long elapsed = TrueTimeHelper.now().getMillis() - startTimeStamp;
            Logger.logVerbose(logTag, "File downloading finished in " + elapsed + "ms.");

        }

        return fileName;
    }

    @Override
    protected void onPreExecute() {
        Logger.logVerbose(logTag, "Starting file downloading: "+url);
    }

    @Override
    protected String doInBackground(Void... params) {
        return downloadFile();
    }

    @Override
    protected void onPostExecute(String result) {
        // Null means the download failed and nothing is shown; an empty name instead cancels the
        // notification under the fixed id.
        if (result != null)
        {
            Context context = this.context;

            final NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
            if (!TextUtils.isEmpty(result))
            {

                String fileName = result;
                String fileUri = "file://" + context.getFilesDir().getAbsolutePath() + "/"+fileName;
                File file = new File(fileUri);
                MimeTypeMap map = MimeTypeMap.getSingleton();
                String ext = MimeTypeMap.getFileExtensionFromUrl(file.getName());
                String type = map.getMimeTypeFromExtension(ext);

                if (type == null)
                    type = "*/*";

                final String notificationTitle = result+" "+this.context.getString(R.string.available);
                final String notificationText = this.context.getString(R.string.select_to_open);

                final Intent intent = new Intent(Intent.ACTION_VIEW);
                // Through the app's file provider: a file:// uri may not leave the app on API 24+.
                intent.setDataAndType(FileUris.getUriForFile(context, new File(context.getFilesDir(), fileName)), type);
                // Lets the receiving app read the content uri without holding a storage
                // permission.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                final PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

                // Build the notification
                String channelName = NotificationUtils.NotificationChannelType.OTHER.name();

                // The channel id is the name of NotificationChannelType.OTHER; on Android 8 and
                // later a channel with that id has to be registered before the notification can
                // appear.
                NotificationCompat.Builder builder = new NotificationCompat.Builder(this.context, channelName);
                builder.setAutoCancel(false);
                builder.setTicker(fileName);
                builder.setContentTitle(notificationTitle);
                builder.setContentText(notificationText);
                builder.setSmallIcon(iconRes);
                builder.setContentIntent(pendingIntent);
                final boolean isOngoingNotification = false;
                builder.setOngoing(isOngoingNotification);
                final Notification notification = builder.build();
                notification.when = TrueTimeHelper.now().getMillis();
                // FLAG_NO_CLEAR stops the user from swiping the notification away, while
                // FLAG_AUTO_CANCEL removes it once it is tapped.
                notification.flags = notification.flags | notificationFlags;
                // Display the notification.
                notificationManager.notify(notificationId, notification);
            }
            else {
                // The result is empty, so remove the notification.
                notificationManager.cancel(notificationId);
            }
        }
        else
        {
            Logger.logVerbose(logTag, "No reply from server!");
        }


    }
}
