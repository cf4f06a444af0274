/*
 * Shows the details of the current business on one screen: name, description, phone, contact
 * email, website and address. onCreate finds the views, tints the toolbar and copy icons, then
 * reads each value from BusinessManager.getCurrentBusiness(). A row whose value is empty is
 * hidden; otherwise its text is filled in and a tap opens the dialer, a mail app, a browser or a
 * map. The copy buttons put the row's displayed text on the clipboard and show a toast. The
 * options menu adds a share action, and onOptionsItemSelected handles share and up navigation.
 */
package com.ixlara.ecat.commonui.activity;

import android.graphics.drawable.Drawable;
import android.net.MailTo;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixlara.ecat.commonui.fragment.BaseAppCompatActivity;
import com.ixlara.ecat.core.data.domainentities.EntityImage;

import unnamed.AppContext;
import unnamed.AppInitializer;
import unnamed.R;
import unnamed.BusinessHelper;
import unnamed.BusinessManager;
import unnamed.DialogHelper;
import unnamed.DrawableHelper;
import unnamed.MenuItemUtils;

/**
 * This activity displays business info details.
 */
public class BusinessInfoFragmentActivity extends BaseAppCompatActivity {
    private static final String TAG = BusinessInfoFragmentActivity.class.getSimpleName();
    /**
     * Created with the activity but empty until onCreate resolves the views; the click listeners
     * set up in onCreate read from it later.
     */
    private ViewHolder views = new ViewHolder();

    /**
     * Holds the views for each row of the business_info layout: a container whose visibility is
     * toggled, the text that shows the value, and a copy button that copies that text.
     */
    static final class ViewHolder {
        public View header;
        public ImageView icon;
        public TextView name;
        public TextView description;
        public View mainPhoneLayout;
        public TextView mainPhone;
        public ImageView copyMainPhone;
        public View emailLayout;
        public TextView contactEmail;
        public ImageView copyContactEmail;
        public View websiteLayout;
        public TextView website;
        public ImageView copyWebsite;
        public View addressLayout;
        public TextView address;
        public ImageView copyAddress;
    }

    /**
     * Called when the activity is starting.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate and setContentView so that the inflated layout
        // uses it.
        setTheme(R.style.Theme_MenuDroid);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.business_info);

        // Set up the toolbar.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.information);

        // Resolve views.
        views.header = findViewById(R.id.lyt_header);
        views.icon = (ImageView) findViewById(R.id.img_business_icon);
        views.name = (TextView) findViewById(R.id.txt_business_name);
        views.description = (TextView) findViewById(R.id.txt_business_description);
        views.mainPhoneLayout = findViewById(R.id.lyt_main_phone);
        views.mainPhone = (TextView) findViewById(R.id.txt_main_phone);
        views.copyMainPhone = (ImageView) findViewById(R.id.btn_copy_main_phone);
        views.emailLayout = findViewById(R.id.lyt_contact_email);
        views.contactEmail = (TextView) findViewById(R.id.txt_contact_email);
        views.copyContactEmail = (ImageView) findViewById(R.id.btn_copy_contact_email);
        views.websiteLayout = findViewById(R.id.lyt_website);
        views.website = (TextView) findViewById(R.id.txt_website);
        views.copyWebsite = (ImageView) findViewById(R.id.btn_copy_website);
        views.addressLayout = findViewById(R.id.lyt_address);
        views.address = (TextView) findViewById(R.id.txt_address);
        views.copyAddress = (ImageView) findViewById(R.id.btn_copy_address);

        // Tweak various UI.
        DialogHelper.tintActionBar(this, BusinessHelper.getThemeResId());
        // A single tinted drawable is built once and shared by all four copy buttons.
        Drawable copyDrawable = DrawableHelper.getTintedDrawableWithAlpha(
                this,
                R.drawable.ic_action_copy_black,
                getResources().getColor(R.color.white_100),
                Integer.valueOf(191));
        views.copyMainPhone.setImageDrawable(copyDrawable);
        views.copyContactEmail.setImageDrawable(copyDrawable);
        views.copyWebsite.setImageDrawable(copyDrawable);
        views.copyAddress.setImageDrawable(copyDrawable);
        BusinessHelper.applyActivityLogo(this, true);
        BusinessHelper.applyBusinessImage(views.header, false, null);
        BusinessHelper.loadBusinessImage(
                this,
                EntityImage.ClientImageType.BIGGER_ROUNDED_10_PERCENT,
                views.icon,
                AppInitializer.getAppConfig().getDefaultLogoResId());
        views.name.setText(BusinessHelper.getCurrentBusinessName());
        // TextUtils.isEmpty is true for both null and "", so a missing value and a blank value
        // both hide the row. The else branch sets VISIBLE explicitly rather than relying on the
        // layout default.
        if (TextUtils.isEmpty(BusinessManager.getCurrentBusiness().description))
            views.description.setVisibility(View.GONE);
        else {
            views.description.setVisibility(View.VISIBLE);
            views.description.setText(BusinessManager.getCurrentBusiness().description);
        }
        if (TextUtils.isEmpty(BusinessManager.getCurrentBusiness().mainPhone))
            views.mainPhoneLayout.setVisibility(View.GONE);
        else {
            views.mainPhoneLayout.setVisibility(View.VISIBLE);
            views.mainPhone.setText(BusinessManager.getCurrentBusiness().mainPhone);
            // The listener reads the phone number from the current business again when clicked,
            // instead of using the text captured here.
            views.mainPhone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    DialogHelper.dialPhone(BusinessInfoFragmentActivity.this,
                            BusinessManager.getCurrentBusiness().mainPhone);
                }
            });
        }
        if (TextUtils.isEmpty(BusinessManager.getCurrentBusiness().contactEmail))
            views.emailLayout.setVisibility(View.GONE);
        else {
            views.emailLayout.setVisibility(View.VISIBLE);
            views.contactEmail.setText(BusinessManager.getCurrentBusiness().contactEmail);
            views.contactEmail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String email = BusinessManager.getCurrentBusiness().contactEmail;
                    MailTo mailTo = MailTo.parse(
                            (email.startsWith("mailto:") ? "" : "mailto:") + email);
                    AppContext.getCallbacks().openMailTo(BusinessInfoFragmentActivity.this, mailTo);
                }
            });
        }
        if (TextUtils.isEmpty(BusinessManager.getCurrentBusiness().website))
            views.websiteLayout.setVisibility(View.GONE);
        else {
            views.websiteLayout.setVisibility(View.VISIBLE);
            views.website.setText(BusinessManager.getCurrentBusiness().website);
            views.website.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String site = BusinessManager.getCurrentBusiness().website;
                    DialogHelper.openWebsite(BusinessInfoFragmentActivity.this, site);
                }
            });
        }
        // The address is a formatted string rather than a single field, so the emptiness check
        // runs on the result of formatAddress. A tap opens the map screen and does not use this
        // text.
        String address = BusinessHelper.formatAddress(BusinessManager.getCurrentBusiness());
        if (TextUtils.isEmpty(address))
            views.addressLayout.setVisibility(View.GONE);
        else {
            views.addressLayout.setVisibility(View.VISIBLE);
            views.address.setText(address);
            views.address.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    DialogHelper.openBusinessMap(BusinessInfoFragmentActivity.this);
                }
            });
        }

        // Set up action listeners.
        if (views.copyMainPhone != null)
            views.copyMainPhone.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Copies the text shown in the TextView, which is the same value set above.
                    // The resource_copied string is formatted with the row's label, so the toast
                    // names the item that was copied.
                    DialogHelper.copyToClipboard(views.mainPhone.getText().toString());
                    String message = String.format(
                            getString(R.string.resource_copied),
                            getString(R.string.main_phone));
                    Toast.makeText(BusinessInfoFragmentActivity.this, message, Toast.LENGTH_SHORT).show();
                }
            });
        if (views.copyContactEmail != null)
            views.copyContactEmail.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // This works the same as the phone copy button. It copies the displayed email,
                    // not the version with the "mailto:" prefix that the email click handler
                    // builds.
                    DialogHelper.copyToClipboard(views.contactEmail.getText().toString());
                    String message = String.format(
                            getString(R.string.resource_copied),
                            getString(R.string.contact_email));
                    Toast.makeText(BusinessInfoFragmentActivity.this, message, Toast.LENGTH_SHORT).show();
                }
            });
        if (views.copyWebsite != null)
            views.copyWebsite.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Copies the website text exactly as displayed, then shows a toast labelled
                    // with the website string.
                    DialogHelper.copyToClipboard(views.website.getText().toString());
                    String message = String.format(
                            getString(R.string.resource_copied),
                            getString(R.string.website));
                    Toast.makeText(BusinessInfoFragmentActivity.this, message, Toast.LENGTH_SHORT).show();
                }
            });
        if (views.copyAddress != null)
            views.copyAddress.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Copies the formatted address text that formatAddress produced above, not any
                    // raw business field.
                    DialogHelper.copyToClipboard(views.address.getText().toString());
                    String message = String.format(
                            getString(R.string.resource_copied),
                            getString(R.string.address));
                    Toast.makeText(BusinessInfoFragmentActivity.this, message, Toast.LENGTH_SHORT).show();
                }
            });
    }

    /**
     * Adds a share item with id action_bar_share, which onOptionsItemSelected handles. The flags
     * ask for it to stay on the toolbar with its text rather than move to the overflow menu.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        Drawable shareIcon = DrawableHelper.getTintedDrawableWithFlag(
                this, R.drawable.ic_action_share_black, false);
        MenuItem shareItem = menu.add(0, R.id.action_bar_share, 0,
                R.string.share).setIcon(shareIcon);
        MenuItemUtils.setShowAsAction(shareItem, MenuItem.SHOW_AS_ACTION_ALWAYS |
                MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Both the custom back id and the toolbar's home (up) button go through the same
        // navigateUp callback. Every branch still falls through to super, so its return value is
        // what gets reported.
        if (itemId == R.id.action_bar_back) {
            AppContext.getCallbacks().navigateUp(this);
        } else if (itemId == android.R.id.home) {
            AppContext.getCallbacks().navigateUp(this);
        } else if (itemId == R.id.action_bar_share) {
            // Shares the business object that is current at the time of the click.
            BusinessHelper.shareBusiness(this, BusinessManager.getCurrentBusiness());
        }
        return super.onOptionsItemSelected(item);
    }
}
