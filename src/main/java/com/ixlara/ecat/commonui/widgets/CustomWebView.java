/*
 * WebView that on creation turns on JavaScript, zoom and a plain chrome client, and passes every
 * download it is offered to a FileDownloadTask along with a file-type icon. Loading a URL that
 * carries query parameters first clears the history and the cache, and any exception raised while
 * loading is reported silently instead of thrown.
 */
package com.ixlara.ecat.commonui.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PointF;
import android.net.Uri;
import android.util.AttributeSet;
import android.webkit.DownloadListener;
import android.webkit.MimeTypeMap;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.util.Collections;
import java.util.Set;

import unnamed.AppInitializer;
import unnamed.R;
import unnamed.FileDownloadTask;

public class CustomWebView extends WebView
{
    private static final String TAG = CustomWebView.class.getSimpleName();

    int mode = 0;

    PointF startPoint = new PointF();

    PointF midPoint = new PointF();

    float scale = 1.0F;

    float offsetX = 0.0F;

    float offsetY = 0.0F;


    public CustomWebView(Context context)
    {
        super(context);

        initSettings(context);
    }


    public CustomWebView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initSettings(context);

    }


    public CustomWebView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);

        initSettings(context);

    }

    @Override
    public void loadUrl(String url)
    {
        try
        {
            Uri u = Uri.parse(url);
            // Opaque URLs (about:, javascript:, data:) have no query to read.
            Set<String> keys = u.isHierarchical() ? u.getQueryParameterNames() : Collections.<String>emptySet();
            // Any query parameter, as in page?id=5, triggers clearing the back history and the
            // cache, including files on disk, before the load.
            if (keys.size() > 0)
            {
                clearHistory();
                clearCache(true);
            }
            super.loadUrl(url);
        }
        catch (Exception e)
        {
            // The exception is reported and swallowed, so the caller sees no error.
            AppInitializer.reportSilentException(e);
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initSettings(final Context context)
    {
        getSettings().setJavaScriptEnabled(true);
        getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        getSettings().setBuiltInZoomControls(true);
        getSettings().setSupportZoom(true);
        // Wide viewport and overview mode are off, so pages lay out at the view's own width
        // instead of zoomed out to fit.
        getSettings().setUseWideViewPort(false);
        getSettings().setLoadWithOverviewMode(false);

        this.setWebChromeClient(new WebChromeClient());
        this.setDownloadListener(new DownloadListener()
        {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
                    long contentLength)
            {
                String fileType = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimetype);
                // Any extension containing xls, such as xls or xlsx, gets the spreadsheet icon; an
                // unknown MIME type yields null and the generic file icon.
                int iconId = (fileType == null || !fileType.contains("xls")) ? R.drawable.ic_file
                        : R.drawable.ic_excel;

                FileDownloadTask fileDownloadTask = new FileDownloadTask(context, iconId, url);
                // The task receives the Context given to initSettings, the chosen icon and the
                // download URL; execute passes no arguments.
                fileDownloadTask.execute((Void[]) null);
            }
        });
    }
}
