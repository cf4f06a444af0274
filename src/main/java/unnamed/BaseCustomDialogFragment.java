/*
 * Base for dialogs with a themed frame: a title bar with a close button, a container that
 * subclasses fill through createContentFragment, and a footer with four buttons. onCreateView
 * reads a theme and an "adaptable" flag from the arguments and inflates one of two layouts with an
 * inflater bound to that theme. It hides the footer band and every footer button, colours the bars
 * and buttons, and commits the content fragment into the container through the child fragment
 * manager. The getters expose the title and footer views through PickerDialogHost. They read the
 * holder built in onCreateView, so they must not be called before that point. The static helpers
 * show or dismiss a dialog by tag on an activity's fragment manager.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ixlara.ecat.core.data.domainentities.UserRoles;

public abstract class BaseCustomDialogFragment extends ImmersiveDialogFragment implements PickerDialogHost
{
    /**
     * Created in onCreateView; until then it is null, and every view getter below depends on it.
     */
    private DialogHolder layout;
    private int theme;
    private boolean adaptable;

    /**
     * The method is synchronized on the class, so show and dismiss calls through these static
     * helpers run one at a time. A fragment already holding the tag is removed in the same
     * transaction that shows the new dialog, so the two changes commit together.
     */
    protected static synchronized void showDialog(final FragmentActivity activity, final DialogFragment dialog, final String tag)
    {
        if (activity != null)
        {
            final FragmentManager fragmentManager = activity.getSupportFragmentManager();
            final FragmentTransaction transaction = fragmentManager.beginTransaction();
            final Fragment fragment = fragmentManager.findFragmentByTag(tag);
            if (fragment != null)
            {
                transaction.remove(fragment);
            }

            transaction.addToBackStack(null);
            // Nothing is shown while the activity is finishing. An exception thrown by show(),
            // such as the IllegalStateException raised when a commit comes after state has been
            // saved, is reported instead of crashing.
            if(!activity.isFinishing())
            {
                try
                {
                    dialog.show(transaction, tag);
                }
                catch(final Exception e)
                {
                    AppInitializer.reportSilentException(e);
                }
            }
        }
    }

    /**
     * The fragment found under the tag is cast to DialogFragment, so the tag must belong to one.
     */
    protected static synchronized void dismissDialog(final FragmentActivity activity, final String dialogTag)
    {
        if (activity != null)
        {
            final FragmentManager fragmentManager = activity.getSupportFragmentManager();
            final Fragment fragmentTag = fragmentManager.findFragmentByTag(dialogTag);
            if (fragmentTag != null)
            {
                ((DialogFragment) fragmentTag).dismiss();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // setStyle has to run before the dialog is created, which is why it is done in onCreate
        // rather than in onCreateView.
        setStyle(STYLE_NO_TITLE, DialogHelper.getDialogTheme(getActivity()));
    }

    public View onCreateView(final LayoutInflater inflater, final ViewGroup vg, final Bundle bundle)
    {
        // Arguments are required: an int under "THEME" and a boolean keyed by the Boolean class's
        // name, which selects the adaptable layout.
        this.theme = getArguments().getInt("THEME");
        this.adaptable = getArguments().getBoolean(Boolean.class.getName());

        final Context contextThemeWrapper = new ContextThemeWrapper(getActivity(), theme);
        // cloneInContext binds the inflater to the wrapped theme, so theme attributes in the
        // dialog layout resolve against the passed theme.
        final LayoutInflater localLayoutInflater = ((LayoutInflater) contextThemeWrapper.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).cloneInContext(contextThemeWrapper);

        View result = localLayoutInflater.inflate(((adaptable) ? R.layout.custom_dialog_adaptable : R.layout.custom_dialog), vg, false);
        layout = new DialogHolder();
        // titleBar and footerBar already exist here because DialogHolder creates them in its field
        // initialisers.
        layout.titleBar.titleBar = result.findViewById(R.id.lyt_title_bar);
        layout.titleBar.titleView = (TextView)result.findViewById(R.id.txt_title);
        layout.titleBar.closeButton = result.findViewById(R.id.btn_title_bar_close);
        layout.frameContainer = (FrameLayout)result.findViewById(R.id.frg_container);
        layout.footerBar.footerBar = result.findViewById(R.id.lyt_footer_bar);
        layout.footerBar.bandView = result.findViewById(R.id.lyt_band_footer_bar);
        layout.footerBar.buttonsView = result.findViewById(R.id.lyt_buttons_footer_bar);
        layout.footerBar.firstButton = (TextView)result.findViewById(R.id.btn_footer_bar_first);
        layout.footerBar.secondButton = (TextView)result.findViewById(R.id.btn_footer_bar_second);
        layout.footerBar.thirdButton = (TextView)result.findViewById(R.id.btn_footer_bar_third);
        layout.footerBar.fourthButton = (TextView)result.findViewById(R.id.btn_footer_bar_fourth);

        layout.titleBar.closeButton.setOnClickListener(getCancelListener());
        // The band and all four footer buttons start hidden; whatever code uses them has to make
        // them visible.
        layout.footerBar.bandView.setVisibility(View.GONE);
        layout.footerBar.bandView.setBackgroundColor(ThemeUtils.getThemeColor(contextThemeWrapper, R.attr.mdColorTheme100));

        layout.footerBar.firstButton.setVisibility(View.GONE);
        layout.footerBar.secondButton.setVisibility(View.GONE);
        layout.footerBar.thirdButton.setVisibility(View.GONE);
        layout.footerBar.fourthButton.setVisibility(View.GONE);

        layout.titleBar.titleBar.setBackgroundColor(ThemeUtils.getThemeColor(contextThemeWrapper, R.attr.mdColorTheme100));

        // The filter colour is resolved from the dialog theme, with transparent as the argument
        // passed alongside it, and is applied to the close button.
        final int filterColor = PickerStyler.getFilterColor(contextThemeWrapper, android.R.color.transparent);
        PickerStyler.applyColor(layout.titleBar.closeButton, filterColor);

        PickerStyler.applyColor(layout.footerBar.firstButton, PickerStyler.getTextColor(contextThemeWrapper));
        PickerStyler.applyColor(layout.footerBar.secondButton, PickerStyler.getTextColor(contextThemeWrapper));
        PickerStyler.applyColor(layout.footerBar.thirdButton, PickerStyler.getTextColor(contextThemeWrapper));
        PickerStyler.applyColor(layout.footerBar.fourthButton, PickerStyler.getTextColor(contextThemeWrapper));

        final FragmentManager fragmentManager = getChildFragmentManager();
        final Fragment fragment = createContentFragment();
        // replace() leaves exactly one content fragment in the container; the transaction is
        // committed asynchronously, so the fragment is not attached yet when the view is returned.
        fragmentManager.beginTransaction().replace(layout.frameContainer.getId(), fragment).commit();

        return result;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Dialog theDialog = new Dialog(getActivity(), getTheme());
        // Immersive mode is set only for guest or anonymous users.
        if (AccessControl.hasRole(UserRoles.Role.GUEST) || AccessControl.hasRole(UserRoles.Role.ANONYMOUS))
        {
            DialogHelper.setImmersiveMode(getActivity());
        }

        return theDialog;
    }

    @Override
    public final View.OnClickListener getCancelListener()
    {
        return new View.OnClickListener()
        {
            @Override
            public final void onClick(View view)
            {
                // The listener is created anew on each call, and it also serves as the close
                // button's handler.
                getDialog().dismiss();
            }
        };
    }

    @Override
    public void onDestroyView()
    {
        View contentContainer = getView();
        // The helper receives the root view before super tears the view down.
        DialogHelper.showContent(contentContainer);
        super.onDestroyView();
    }

    protected abstract Fragment createContentFragment();

    @Override
    public final TextView getTitleView()
    {
        return layout.titleBar.titleView;
    }

    @Override
    public final TextView getCancelButton()
    {
        return layout.footerBar.firstButton;
    }

    @Override
    public final TextView getAcceptButton()
    {
        return layout.footerBar.secondButton;
    }

    @Override
    public final TextView getMessageView()
    {
        // The message view is the third footer button.
        return layout.footerBar.thirdButton;
    }

    /**
     * DialogHolder, TitleHolder and FooterHolder cache the lookups from onCreateView, so the
     * getters need no further findViewById calls.
     */
    private final static class DialogHolder
    {
        public FrameLayout frameContainer;
        public TitleHolder titleBar = new TitleHolder();
        public FooterHolder footerBar = new FooterHolder();
    }

    private final static class TitleHolder
    {
        public View titleBar;
        public TextView titleView;
        public View closeButton;
    }

    private final static class FooterHolder
    {
        public View footerBar;
        public View bandView;
        public View buttonsView;

        public TextView firstButton;
        public TextView secondButton;
        public TextView thirdButton;
        public TextView fourthButton;
    }
}
