/*
 * Drives the app's information screens under Robolectric and checks what each one shows or starts.
 * Each test builds an activity from an intent and idles the main looper so that posted work has
 * run. It then reads views, or reads the shadow's record of started activities and loaded URLs.
 * The drawer test follows the About entry's click into the page it starts. The tab test switches
 * the action bar's navigation between three tabs and also asks a local test server for two of the
 * pages. The crash test sends a report through the e-mail sender and inspects the intent that
 * sender starts.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixlara.ecat.activity.MainActivity;
import com.ixlara.ecat.commonui.fragment.AboutFragmentActivity;
import com.ixlara.ecat.commonui.fragment.InfoFragmentActivity;
import com.ixlara.ecat.commonui.fragment.WebContentFragmentActivity;
import com.ixlara.ecat.core.util.MyEmailIntentSenderFactory;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.collector.CrashReportData;
import org.acra.sender.ReportSender;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.server.BackendServer;

/**
 * The about page from the drawer, the information page with its about, help and privacy tabs, a
 * web page, and the crash report sent by e-mail.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class InfoPagesTest {

    @Test
    public void aboutFromTheDrawerShowsTheVersionAndDrawsItsBackgroundOnce() {
        // Setup runs the activity to its resumed state. The looper is then idled so that work
        // posted during creation has run before the drawer's adapter is read.
        MainActivity home = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ListView drawer = (ListView) home.findViewById(R.id.left_drawer);
        // Every adapter entry is scanned because entries of other types may sit in the drawer. The
        // last ABOUT entry wins, and about stays -1 if none matches.
        int about = -1;
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            Object item = drawer.getAdapter().getItem(i);
            if (item instanceof DrawerListAdapter.DrawerItem
                    && ((DrawerListAdapter.DrawerItem) item).type == MainActivity.DrawerEntry.ABOUT) {
                about = i;
            }
        }
        // Only a position and an id are given, both the index found. The activity this starts is
        // read back from the shadow's queue of started activities.
        drawer.performItemClick(null, about, about);
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(AboutFragmentActivity.class.getName(), intent.getComponent().getClassName());

        // The captured intent builds the page, so the page gets whatever extras the drawer's click
        // put on it.
        AboutFragmentActivity page = Robolectric.buildActivity(AboutFragmentActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        TextView version = (TextView) page.findViewById(R.id.txt_version);
        // The version line is the name, then the code after "r" in parentheses. For example, name
        // 2.1 and code 57 give "2.1 (r57)".
        assertEquals(AppInfo.getVersionName(page) + " (r" + AppInfo.getVersionCode(page) + ")", version.getText().toString());

        // The background is decoded before the first draw, and not again before each later one.
        ImageView background = (ImageView) page.findViewById(R.id.img_background);
        // Pre-draw is dispatched by hand because no frame is drawn here. assertSame then requires
        // the very same Drawable object after the second dispatch, not merely an equal one.
        background.getViewTreeObserver().dispatchOnPreDraw();
        Drawable first = background.getDrawable();
        assertNotNull(first);
        background.getViewTreeObserver().dispatchOnPreDraw();
        assertSame(first, background.getDrawable());
    }

    @Test
    public void informationPageTabsShowAboutHelpAndPrivacy() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), InfoFragmentActivity.class);
        // Tab index 2 makes the privacy tab the first one shown, so the first check covers the
        // initial choice and the later checks cover switching.
        intent.putExtra("SELECTED_TAB", 2);
        InfoFragmentActivity page = Robolectric.buildActivity(InfoFragmentActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        WebView web = (WebView) page.findViewById(R.id.web_view);
        assertEquals(UrlHelper.getPrivacyPolicyUrl(), shadowOf(web).getLastLoadedUrl());

        // The tab is switched through the action bar's navigation index. The looper is idled so
        // the tab change is done before views are read.
        page.getSupportActionBar().setSelectedNavigationItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        // The web view is looked up again, so the check reads whatever the newly selected tab now
        // shows.
        web = (WebView) page.findViewById(R.id.web_view);
        assertEquals(UrlHelper.getHelpUrl(), shadowOf(web).getLastLoadedUrl());

        page.getSupportActionBar().setSelectedNavigationItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        // The About tab is checked by its fragment tag and by the version text being visible, not
        // by a URL.
        assertNotNull(page.getSupportFragmentManager().findFragmentByTag("ABOUT_FRAGMENT_TAG"));
        assertEquals(View.VISIBLE, page.findViewById(R.id.txt_version).getVisibility());

        // The server serves both pages.
        BackendServer server = TestServers.start(page, false);
        // The server is stopped in finally so that a failed assertion does not leave it running
        // for later tests.
        try {
            assertTrue(TestServers.page(UrlHelper.getPrivacyPolicyUrl()).contains("<h1>Privacy policy</h1>"));
            assertTrue(TestServers.page(UrlHelper.getHelpUrl()).contains("<h1>Help</h1>"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void webPageLoadsItsAddressUnderItsTitle() {
        // The intent carries the title and the address, with the boolean argument passed as false.
        Intent intent = WebContentFragmentActivity.createIntent(RuntimeEnvironment.getApplication(), false,
                "Help", UrlHelper.getHelpUrl());
        WebContentFragmentActivity page = Robolectric.buildActivity(WebContentFragmentActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Help", page.getTitle().toString());
        WebView web = (WebView) page.findViewById(R.id.web_view);
        assertEquals(UrlHelper.getHelpUrl(), shadowOf(web).getLastLoadedUrl());

        // a link to a page without a query, such as a blank page, is loaded too
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "about:blank");
        assertEquals("about:blank", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void crashReportIsSentByEmail() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The sender comes from the app's factory with the ACRA configuration in force, so the
        // recipient checked below follows that configuration.
        ReportSender sender = new MyEmailIntentSenderFactory().create(app, ACRA.getConfig());
        CrashReportData report = new CrashReportData();
        // Only two report fields are filled. The body check below looks for the stack trace
        // written as FIELD=value.
        report.putString(ReportField.APP_VERSION_NAME, "1.0");
        report.putString(ReportField.STACK_TRACE, "java.lang.IllegalStateException: boom");

        sender.send(app, report);

        // The mail intent is read from the application's shadow, not an activity's, because the
        // sender was given the application context.
        Intent mail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("message/rfc822", mail.getType());
        // Only the first entry of the EXTRA_EMAIL array is compared with the configured mailTo.
        assertEquals(ACRA.getConfig().mailTo(), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals(app.getString(R.string.app_name) + " crash report", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("STACK_TRACE=java.lang.IllegalStateException: boom"));
    }
}
