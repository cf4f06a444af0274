/*
 * Shows either a remote page or an HTML raw resource in a WebView, with a loading overlay while a
 * page loads and a local fallback page when loading fails or stalls. The URL, fallback resource
 * and background colour come from saved state in onCreateView, or else from the arguments in
 * onStart. onStart wires the WebView client, whose callbacks hide the overlay and record
 * pageLoaded. onResume loads content unless pageLoaded is true, and onSaveInstanceState writes the
 * three values back.
 */
package unnamed;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.IOException;

public class WebViewFragment extends Fragment
{
    private static final String TAG = WebViewFragment.class.getSimpleName();

    private WebView             webView;           
    private String              contentUrl;        
    private Integer             localResId;        
    private Integer             bgColorResId;      
    private View                loadingLayout;     
    /**
     * Null means not yet finished; only onPageFinished sets it to true, and onCreateView and
     * onLoadStarted reset it.
     */
    private Boolean             pageLoaded;        

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle savedInstanceState)
    {
        contentUrl = savedInstanceState == null ? null : savedInstanceState.getString("CONTENT_URL");
        // Bundle.getInt returns 0 for a missing key, so after a restore these fields hold 0 rather
        // than null, and onStart does not fall back to the arguments.
        localResId = savedInstanceState == null ? null : savedInstanceState.getInt("LOCAL_RES_ID");
        bgColorResId = savedInstanceState == null ? null : savedInstanceState.getInt("BG_COLOR_RES_ID");
        pageLoaded = null;
        return inflater.inflate(R.layout.web_view, group, false);
    }

    @Override
    public void onStart() 
    {
        // The views are looked up in the activity rather than in this fragment's own view, so the
        // inflated layout must already be attached when onStart runs.
        webView = (WebView) getActivity().findViewById(R.id.web_view);
        loadingLayout = getActivity().findViewById(R.id.loading_layout);

        Bundle extras = getArguments();
        if (contentUrl == null)
            contentUrl = extras != null ? extras.getString("CONTENT_URL") : null;
        if (localResId == null)
            localResId = extras != null ? extras.getInt("LOCAL_RES_ID") : null;
        if (bgColorResId == null)
            bgColorResId = extras != null ? extras.getInt("BG_COLOR_RES_ID") : null;

        // A zero or absent colour id falls back to white.
        if (bgColorResId == null || bgColorResId == 0)
            bgColorResId = R.color.white;
        webView.setBackgroundColor(getResources().getColor(bgColorResId));
        
        webView.setWebViewClient(new IntroWebViewClient(getActivity())
        {
            @Override
            public void onLoadStalled(WebView view, String url)
            {
                loadLocalPage(view);
                // The activity check covers a callback that arrives after the fragment has been
                // detached.
                if (getActivity() != null)
                    loadingLayout.setVisibility(View.GONE);
                super.onLoadStalled(view, url);
            }

            @Override
            public void onPageFinished(WebView view, String url)
            {
                if (getActivity() != null)
                    loadingLayout.setVisibility(View.GONE);
                pageLoaded = true;
                super.onPageFinished(view, url);
            }

            @Override
            public void onReceivedError(WebView arg0, int arg1, String arg2, String arg3)
            {
                loadLocalPage(arg0);
                if (getActivity() != null)
                    loadingLayout.setVisibility(View.GONE);
                super.onReceivedError(arg0, arg1, arg2, arg3);
            }
            
            private void loadLocalPage(WebView view)
            {
                // Tries the fallback raw resource from localResId; with no id, or if reading it
                // fails, the built-in server-unreachable page is loaded instead.
                String htmlLocalData = null;
                if (localResId != null && localResId != 0)
                {
                    try
                    {
                        // Percent signs become the &#37; entity so loadDataWithBaseURL does not
                        // read them as URL escapes; the asset base URL lets relative links in the
                        // HTML resolve against the app's assets folder.
                        htmlLocalData = HttpUtils.readStream(getResources().openRawResource(localResId)).toString().replace("%", "&#37;");
                    }
                    catch (Exception ex)
                    {
                        loadServerUnreachablePage(view);
                        return;
                    }
                    view.loadDataWithBaseURL("file:///android_asset/", htmlLocalData, "text/html", "UTF-8", null);
                }
                else
                {
                    loadServerUnreachablePage(view);
                }
            }
            
            private void loadServerUnreachablePage(WebView view)
            {
                String serverUnreachableHtml = null;
                try
                {
                    serverUnreachableHtml = HttpUtils.readStream(getResources().openRawResource(R.raw.server_unreachable)).toString().replace("%", "&#37;");
                }
                catch (Resources.NotFoundException e)
                {
                    Logger.logWarn(WebViewFragment.TAG, e);
                }
                catch (IOException e)
                {
                    Logger.logWarn(WebViewFragment.TAG, e);
                }
                catch (IllegalStateException e)
                {
                    Logger.logWarn(WebViewFragment.TAG, e);
                }
                view.loadDataWithBaseURL("file:///android_asset/", serverUnreachableHtml, "text/html", "UTF-8", null);
            }

            @Override
            public void onLoadStarted(WebView view, String url)
            {
                loadingLayout.setVisibility(View.VISIBLE);
                pageLoaded = null;
                onResume();
                super.onLoadStarted(view, url);
            }});
        
        super.onStart();
    }

    @Override
    public void onResume()
    {
        // A page that has already finished only needs the overlay hidden; otherwise content loads
        // again, from the raw resource when no URL is set.
        if ( pageLoaded != null && pageLoaded)
        {
            loadingLayout.setVisibility(View.GONE);
        }
        else
        {
            if (TextUtils.isEmpty(contentUrl))
            {
                String html = null;
                try
                {
                    // The same percent escaping and asset base URL as the client's fallback pages
                    // apply to this local page.
                    html = HttpUtils.readStream(getResources().openRawResource(localResId)).toString().replace("%", "&#37;");
                }
                catch (Resources.NotFoundException e)
                {
                    Logger.logWarn(TAG, e);
                }
                catch (IOException e)
                {
                    Logger.logWarn(TAG, e);
                }
                catch (IllegalStateException e)
                {
                    Logger.logWarn(TAG, e);
                }
                webView.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "UTF-8", null);
            }
            else
            {
                webView.loadUrl(contentUrl);
            }
        }
        
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) 
    {
        // Null fields are not written, so on restore onCreateView reads null for the URL and 0 for
        // the resource ids.
        if ( contentUrl != null)
            outState.putString("CONTENT_URL", contentUrl);
        if ( localResId != null )
            outState.putInt("LOCAL_RES_ID", localResId);
        if ( bgColorResId != null )
            outState.putInt("BG_COLOR_RES_ID", bgColorResId);
        super.onSaveInstanceState(outState);
    }
    
}
