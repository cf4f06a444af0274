/*
 * A WebView client that turns special link markers into app actions through AppContext callbacks.
 * Ordinary web links either stay in the WebView or go to UiUtil.openUrl. shouldOverrideUrlLoading
 * always returns true, so the WebView never navigates by itself: any URL not handled here is
 * loaded explicitly with loadUrl. Each handled marker first calls schedulePoll, which has an empty
 * body here and is public, so a subclass can hook into it.
 */
package unnamed;

import android.content.Context;
import android.net.MailTo;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.WebView;

import java.util.concurrent.Callable;

public class IntroWebViewClient extends PageLoadMonitor {

    /**
     * Because it is not final, changing it affects only clients constructed afterwards; the
     * private constructor receives it as timeoutMs.
     */
    public static int DEFAULT_TIMEOUT = 10000;

    private IntroWebViewClient(Context context, int timeoutMs) {
        super(context, timeoutMs);
    }

    public IntroWebViewClient(Context context) {
        this(context, DEFAULT_TIMEOUT);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        boolean shouldOverride = false;
        // Inline HTML documents match nothing here and fall through to loadUrl.
        if (url.startsWith("data:text/html")) {
        } else if (url.startsWith("mailto:")) {
            schedulePoll(view, url);
            MailTo mailto = MailTo.parse(url);
            AppContext.getCallbacks().sendEmail(context, mailto);
            shouldOverride = true;
        } else if (url.contains("go_market:")) {
            schedulePoll(view, url);
            final String prefix = "go_market:";
            // Keeps the text from the marker onward, then strips every copy of the marker; for
            // 'abc go_market:xyz' the location is 'xyz'.
            String location = url.substring(url.indexOf(prefix));
            location = location.replace(prefix, "");
            UiUtil.openMarketPage(context, location);
            shouldOverride = true;
        } else if (url.contains("go_help")) {
            schedulePoll(view, url);
            AppContext.getCallbacks().openHelp(context);
            shouldOverride = true;
        } else if (url.contains("go_app_intro")) {
            schedulePoll(view, url);
            AppContext.getCallbacks().openAppIntro(context, null, false);
            shouldOverride = true;
        } else if (url.contains("go_user_registration")) {
            schedulePoll(view, url);
            AppContext.getCallbacks().openUserRegistration(context);
            shouldOverride = true;
        } else if (url.contains("go_demo_user_signin")) {
            schedulePoll(view, url);
            AppContext.getCallbacks().signInDemoUser(context);
            shouldOverride = true;
        } else if (url.contains("go_app_licenses")) {
            schedulePoll(view, url);
            AppContext.getCallbacks().openAppLicenses(context);
            shouldOverride = true;
        } else if (url.contains("go_premium_license_features")) {
            schedulePoll(view, url);
            AppContext.getCallbacks().openPremiumLicenseFeatures(context);
            shouldOverride = true;
        } else if (url.contains("open?")) {
            schedulePoll(view, url);
            Uri uri = Uri.parse(url);
            if (uri.getQueryParameterNames() != null) {
                String paramUris = uri.getQueryParameter("uguid");
                String paramBases = uri.getQueryParameter("bguid");
                new Callable<Object>() {

                    @Override
                    public Object call() throws Exception {
                        AppContext.getCallbacks();
                        Context callbackContext = context;
                        return null;
                    }
                };
                AppContext.getCallbacks();
            }
            shouldOverride = true;
        } else if (url.contains("retry")) {
            schedulePoll(view, url);
            // The URL is handed to onLoadStarted but is not loaded, because shouldOverride is set.
            onLoadStarted(view, url);
            shouldOverride = true;
        } else if (url.startsWith("http") || url.startsWith("https")) {
            Uri introUri = Uri.parse(AppInitializer.getApplication().getString(R.string.intro_resource_url));
            // This is the scheme plus host of the intro resource URL; links that contain it or the
            // resources URL stay in the WebView, and all others open outside.
            String host = introUri.getScheme() + "://" + introUri.getHost();
            if (!TextUtils.isEmpty(url) && (url.contains(UrlHelper.getResourcesUrl()) || url.contains(host))) {
                // keep it internal
            } else {
                schedulePoll(view, url);
                UiUtil.openUrl(context, url);
                shouldOverride = true;
            }
        }
        if (!shouldOverride) {
            view.loadUrl(url);
        }
        return true;
    }

    public void schedulePoll(WebView view, String url) {
    }
}
