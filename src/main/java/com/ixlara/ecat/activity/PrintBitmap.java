/*
 * Previews an image given by a URI and, when the print action is chosen, closes and passes the
 * bitmap with its URI, title and type to OrderDialogs.printBitmap on the activity that built the
 * launch intent. createIntent packs the three values as extras and keeps the caller in a static
 * weak reference. onCreate reads each value from saved state first and falls back to the intent's
 * extras. Printing needs a bitmap drawable in the preview and a caller that is still alive.
 */
package com.ixlara.ecat.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;

import com.ixlara.ecat.commonui.fragment.BaseAppCompatActivity;

import java.lang.ref.WeakReference;

import unnamed.AppContext;
import unnamed.R;
import unnamed.MenuItemUtils;
import unnamed.OrderDialogs;
import unnamed.SettingsManager;
import unnamed.ThemeHelper;

public class PrintBitmap extends BaseAppCompatActivity {

    /**
     * Set by createIntent and read when printing. It is weak so this screen does not keep the
     * caller alive, static so it reaches the new instance, and the most recent createIntent call
     * decides which caller it holds.
     */
    private static WeakReference<Activity> activityRef;
    private Uri uri;
    private String type;
    private String title;
    private PreviewHolder viewHolder;

    public static Intent createIntent(Activity caller, Uri img, String passTitle, String passType) {
        final Intent intent = new Intent(caller, PrintBitmap.class);
        intent.putExtra(Uri.class.getName(), img);
        intent.putExtra("TITLE", passTitle);
        intent.putExtra("TYPE", passType);
        activityRef = new WeakReference<>(caller);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(ThemeHelper.getAppTheme());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.print_bitmap);

        viewHolder = new PreviewHolder();
        viewHolder.imageView = (ImageView) findViewById(R.id.image);

        Toolbar tb = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(tb);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Bundle extras = null;
        if (getIntent() != null) {
            extras = getIntent().getExtras();
        }

        // Each value prefers saved state; when that is absent or lacks the key, the launching
        // intent's extras are used.
        if (savedInstanceState != null) {
            title = savedInstanceState.getString("TITLE");
        } else {
            title = null;
        }

        if (title == null && extras != null) {
            title = (String) extras.get("TITLE");
        }

        if (savedInstanceState != null) {
            type = savedInstanceState.getString("TYPE");
        } else {
            type = null;
        }

        if (type == null && extras != null) {
            type = (String) extras.get("TYPE");
        }

        if (savedInstanceState != null) {
            uri = (Uri) savedInstanceState.getParcelable(Uri.class.getName());
        } else {
            uri = null;
        }

        if (uri == null && extras != null) {
            uri = (Uri) extras.get(Uri.class.getName());
        }

        setTitle(getString(R.string.preview) + ": " + title);
        viewHolder.imageView.setImageURI(uri);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuItem itemSync = menu.add(0, R.id.action_bar_print, 0, R.string.print);

        int icon;
        // The low-light setting picks the dark or light print icon.
        if (SettingsManager.getInstance().getSettings().lowLight) {
            icon = R.drawable.ic_action_google_cloud_print_holo_dark;
        } else {
            icon = R.drawable.ic_action_google_cloud_print_holo_light;
        }

        itemSync.setIcon(icon);
        MenuItemUtils.setShowAsAction(itemSync, 6);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            AppContext.getCallbacks().navigateUp(this);
        } else if (itemId == R.id.action_bar_print) {
            BitmapDrawable drawable = (BitmapDrawable) viewHolder.imageView.getDrawable();
            // Without a drawable the print action does nothing and the preview stays open.
            if (drawable == null) {
                return true;
            }
            Bitmap bitmap = drawable.getBitmap();

            // The preview closes before printing, so the print flow runs on the caller's activity.
            // If that activity is gone nothing is printed, and any exception from printBitmap is
            // only written to the stack trace.
            finish();
            if (activityRef != null && activityRef.get() != null) {
                try {
                    OrderDialogs.printBitmap(activityRef.get(), bitmap, uri, title, type);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }

        return true;
    }

    /**
     * Holds the preview ImageView found once in onCreate for later use by the print action.
     */
    final class PreviewHolder {

        ImageView imageView;
    }
}
