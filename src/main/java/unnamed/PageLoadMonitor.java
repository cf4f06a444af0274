/*
 * WebViewClient base that watches page loading for stalls. When the first page starts, it polls
 * the WebView's progress on a background timer and posts each check to a Handler, so progress is
 * read on the thread that created that Handler. If progress advanced by 20 points or less since
 * the previous check while the load is still running, onLoadStalled fires once. Errors and
 * finished pages clear the loading flag, which suppresses the stall callback; subclasses override
 * the empty hooks.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public abstract class PageLoadMonitor extends WebViewClient {
    private static final String TAG = PageLoadMonitor.class.getSimpleName();
    public Context context;
    private int delayMs;
    private Handler handler;
    private int lastProgress;
    private boolean loading;

    public PageLoadMonitor(Context context, int delayMs) {
        this.context = context;
        this.delayMs = delayMs;
        // Starts true so a stall can be reported before any callback runs; nothing here sets it
        // true again, so each monitor reports at most one stall.
        this.loading = true;
    }

    public void onLoadStalled(WebView wv, String url) {

    }

    public void onLoadStarted(WebView wv, String url) {

    }

    @Override
    public void onReceivedError(WebView wv, int errorCode, String description, String failingUrl) {
        // Clearing the flag keeps a failed load from also being reported as a stall.
        this.loading = false;

        super.onReceivedError(wv, errorCode, description, failingUrl);
    }

    @Override
    public void onPageStarted(WebView wv, String url, Bitmap svg) {
        // The handler doubles as a started flag: only the first onPageStarted begins polling, and
        // later page starts add no new chain.
        if (handler == null) {
            // Created here so it binds to the looper of the thread delivering WebView callbacks,
            // where the posted checks then run.
            handler = new Handler();
            lastProgress = 0;
            schedulePoll(wv, url);
        }
        super.onPageStarted(wv, url, svg);
    }

    // Checks the load progress after a delay; reports a stall if it advanced too little.
    private void schedulePoll(final WebView wv, final String url) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // An interrupt only cuts the wait short; the check is still posted.
                    Thread.sleep(delayMs);
                } catch (InterruptedException e) {
                    Logger.logError(TAG, e);
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Example: readings 0 then 35 advance 35, so polling continues from 35; a
                        // next reading of 50 advances only 15, so the stall fires if still
                        // loading. Reaching 100 ends the chain without a callback.
                        if (wv.getProgress() != 100) {
                            int progressDiff = wv.getProgress() - lastProgress;
                            if (progressDiff > 20) {
                                lastProgress = wv.getProgress();
                                schedulePoll(wv, url);
                            } else if (loading) {
                                loading = false;
                                onLoadStalled(wv, url);
                            }
                        }
                    }
                });
            }
        }).start();
    }

    @Override
    public void onPageFinished(WebView wv, String url) {
        super.onPageFinished(wv, url);
        this.loading = false;
    }
}
