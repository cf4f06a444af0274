package unnamed;

import android.content.Context;
import android.content.Intent;
import android.net.MailTo;
import android.net.Uri;
import android.webkit.WebView;

/**
 * Client of the app's web dialogs: the page itself stays in the WebView, a link the user follows
 * opens outside it (mail links in the mail app, web links in the browser), and a page that stalls
 * while loading is reported as failed.
 */
public class AppWebViewClient extends PageLoadMonitor {

    private static final String TAG = AppWebViewClient.class.getSimpleName();

    /** Milliseconds a page may go without loading progress before it counts as failed. */
    public static final int LOAD_TIMEOUT_MS = 10000;

    public AppWebViewClient(Context context) {
        super(context, LOAD_TIMEOUT_MS);
    }

    /** A followed link was handed to another app. */
    public void onExternalLinkOpened(WebView view, String pageUrl) {
    }

    /** The page could not be loaded. */
    public void onLoadFailed(WebView view, String pageUrl) {
    }

    @Override
    public void onLoadStalled(WebView view, String url) {
        onLoadFailed(view, url);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (url.startsWith("mailto:")) {
            DialogHelper.sendEmail(context, MailTo.parse(url));
        } else if (url.startsWith("http:") || url.startsWith("https:")) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            } catch (Exception e) {
                Logger.logError(TAG, e);
                return false;
            }
        } else {
            return false;
        }
        onExternalLinkOpened(view, url);
        return true;
    }
}
