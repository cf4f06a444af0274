/*
 * Builds the about screen. onCreateView only inflates the layout, and each onStart looks up the
 * views through the hosting activity and fills them in. The background bitmap is decoded only
 * after the background view has been laid out, from a pre-draw listener that removes itself. It is
 * sized to the view and tinted with a theme chosen by the user's role. The version text joins the
 * version name and code, and the contact text becomes a clickable link whose callback opens a mail
 * composer for the company address.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.MailTo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixlara.ecat.core.data.domainentities.UserRoles;

import java.util.concurrent.Callable;

public final class AboutFragment extends Fragment
{
    /**
     * Holder built anew on every onStart; the pre-draw listener reads backgroundView from it, so
     * it must be assigned before the listener can fire.
     */
    private AboutViews views;

    public AboutFragment()
    {
    }

    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        // attachToRoot is false: the container supplies only layout parameters, and the fragment
        // manager attaches the returned view itself.
        return inflater.inflate(R.layout.about, container, false);
    }

    @Override
    public final void onStart()
    {
        // Views are found through the activity, not getView(), so these ids must be reachable in
        // the activity's hierarchy by the time onStart runs.
        this.views = new AboutViews();
        this.views.backgroundView = (ImageView) getActivity().findViewById(R.id.img_background);
        this.views.logoView = (ImageView) getActivity().findViewById(R.id.img_logo);
        this.views.logoLayout = getActivity().findViewById(R.id.lyt_logo);
        this.views.businessIconView = (ImageView) getActivity().findViewById(R.id.img_business_icon);
        this.views.businessNameView = (TextView) getActivity().findViewById(R.id.txt_business_name);
        this.views.versionView = (TextView) getActivity().findViewById(R.id.txt_version);
        this.views.developedByView = (TextView) getActivity().findViewById(R.id.txt_soft_developed_by);
        this.views.contactView = (TextView) getActivity().findViewById(R.id.txt_contact_us);

        AppContext.getApp();
        AppVersionChecks.isAllowed();
        // The plain logo image is always shown and the logo layout always hidden.
        this.views.logoView.setVisibility(View.VISIBLE);
        this.views.logoLayout.setVisibility(View.GONE);

        final ViewTreeObserver viewTreeObserver = views.backgroundView.getViewTreeObserver();
        // A dead observer cannot take listeners, so in that case none is added and the background
        // image is never set.
        if(viewTreeObserver.isAlive())
        {
            // The listener removes itself once the background is set; setting it invalidates the
            // view, so a listener left in place would decode and set it again before every draw.
            viewTreeObserver.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener()
            {
                @Override
                public boolean onPreDraw()
                {
                    // Once the fragment is detached, getResources() and getActivity() can no
                    // longer be used, so nothing is done; the listener stays registered in that
                    // case.
                    if(isAdded())
                    {
                        views.backgroundView.getViewTreeObserver().removeOnPreDrawListener(this);
                        // Width and height are valid only after layout, which is why the decode
                        // waits for the first pre-draw instead of running directly in onStart.
                        final int width = views.backgroundView.getWidth();
                        final int height = views.backgroundView.getHeight();
                        final Bitmap backgroundImage = BackgroundImageHelper.decodeSampledResource(getResources(), R.drawable.bg_about, width, height);
                        final BitmapDrawable backgroundDrawable = new BitmapDrawable(getResources(), backgroundImage);

                        int theme;
                        // Superusers always get the default theme; every other user gets the
                        // business theme.
                        if(AccessControl.hasRole(UserRoles.Role.SUPERUSER))
                        {
                            theme = BusinessHelper.getDefaultThemeResId();
                        }
                        else
                        {
                            theme = BusinessHelper.getThemeResId();
                        }

                        // Wrapping the activity with the chosen theme lets the tint helper resolve
                        // colours from that theme rather than from the activity's own.
                        final ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(getActivity(), theme);
                        views.backgroundView.setImageDrawable(DrawableHelper.tintDrawable(contextThemeWrapper, backgroundDrawable, 255));
                    }

                    // Returning true lets the current draw pass go ahead.
                    return true;
                }
            });
        }

        // For example, version name "2.1" and version code 45 give "2.1 (r45)".
        final String version = AppInfo.getVersionName(getActivity()) + " (r" + AppInfo.getVersionCode(getActivity()) + ")";
        this.views.versionView.setText(version);

        // The soft_developed_by string is used as a format pattern whose single argument is the
        // company name.
        this.views.developedByView.setText( String.format(getString(R.string.soft_developed_by), getString(R.string.company_name)));

        final String email = getString(R.string.company_email);
        // Passed to the link helper as the action for the email part of the contact text; it
        // captures the address read just above.
        final Callable<Void> emailToCallback = new Callable<Void>()
        {
            @Override
            public final Void call() throws Exception
            {
                // MailTo.parse rejects strings that lack the "mailto:" scheme, so the prefix is
                // added to the bare address from resources.
                final MailTo uri = MailTo.parse("mailto:" + email);
                AppContext.getCallbacks().sendMail(AboutFragment.this.getActivity(), uri);
                return null;
            }
        };

        DialogHelper.setClickableLink(this.views.contactView, getString(R.string.contact_us_speech_simple), email, emailToCallback);
        // super.onStart() runs only after every view has been filled.
        super.onStart();
    }

    /**
     * Plain holder of view references; backgroundView is package-private, while the others are
     * public.
     */
    public static final class AboutViews
    {
        ImageView backgroundView;
        public ImageView logoView;
        public View logoLayout;
        public ImageView businessIconView;
        public TextView businessNameView;
        public TextView versionView;
        public TextView developedByView;
        public TextView contactView;
    }
}
