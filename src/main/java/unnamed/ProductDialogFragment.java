/*
 * Shows a product slideshow in a dialog sized to the screen. showDialog builds the arguments, and
 * showFragment runs one transaction that replaces any dialog under the same tag; dismissDialog
 * closes the dialog found by that tag. Inside, onCreateView builds a full-size container and
 * places a PlaySlidesFragment in it as a child fragment with the same arguments. onStart sizes the
 * window and fades the content in, and onDestroyView calls DialogHelper.showContent on the view
 * before it goes.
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

import com.ixlara.ecat.core.data.domainentities.UserRoles;

public class ProductDialogFragment extends ImmersiveDialogFragment {

    /**
     * Shared tag: showFragment removes an existing dialog with this tag before showing a new one,
     * and dismissDialog finds the dialog to close by it.
     */
    private static final String TAG = ProductDialogFragment.class.getName();
    private int theme;

    public static void showDialog(FragmentActivity activity,
                                   int theme,
                                   String playSlidesParamsJson) {

        // Prepare a dialog
        final ProductDialogFragment fragment = new ProductDialogFragment();
        fragment.setArguments(PlaySlidesFragment.createArguments(
                theme, playSlidesParamsJson, false));

        // Show it
        showFragment(activity, fragment);
    }

    /**
     * Removing the previous dialog, adding the back-stack entry and showing all go into one
     * transaction, so the old and new dialog swap in a single commit. Nothing is shown while the
     * activity is finishing, and any exception from show is reported silently instead of thrown.
     */
    private static synchronized void showFragment(FragmentActivity activity, DialogFragment fragment) {
        FragmentManager fm = activity.getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment prevItemDialogFragment = fm.findFragmentByTag(TAG);
        if (prevItemDialogFragment != null) {
            ft.remove(prevItemDialogFragment);
        }
        ft.addToBackStack(null);
        if (!activity.isFinishing()) {
            try {
                fragment.show(ft, TAG);
            } catch (Exception e) {
                AppInitializer.reportSilentException(e);
            }
        }
    }

    /**
     * Does nothing for a null activity or when no fragment carries TAG; the fragment found is cast
     * to DialogFragment before dismissing.
     */
    public static synchronized void dismissDialog(FragmentActivity activity) {
        if (activity != null) {
            Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(TAG);
            if (fragment != null) {
                ((DialogFragment) fragment).dismiss();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme set here is what getTheme returns when onCreateDialog builds the Dialog.
        setStyle(STYLE_NO_TITLE, DialogHelper.getDialogTheme(
                getActivity()
        ));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Context context = getActivity();
        // Bundle.getInt gives 0 when the key is missing, so the container then gets no explicit
        // theme.
        theme = getArguments().getInt("THEME");
        ContextThemeWrapper themeContext = new ContextThemeWrapper(context, theme);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        FrameLayout view = new FrameLayout(themeContext);
        view.setLayoutParams(layoutParams);
        // The child transaction below uses this id to find the container inside this dialog's
        // view.
        view.setId(1); // Only one container
        FragmentManager fm = getChildFragmentManager();
        Fragment fragment = PlaySlidesFragment.newInstance(getArguments());
        // The child fragment manager ties PlaySlidesFragment to this dialog's lifecycle, and the
        // child receives the dialog's own arguments unchanged.
        fm.beginTransaction().replace(view.getId(), fragment).commit();
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Window is 75% of each screen side unless that would be taller than wide; then it becomes
        // a square 90% of the screen width. Example: 1920x1080 gives 1440x810, while 1080x1920
        // gives 810x1440, so the square 972x972 is used.
        float ratio = 0.75f;
        float initialWidth = ratio * DisplayUtils.getScreenWidthPx(getActivity());
        float initialHeight = ratio * DisplayUtils.getScreenHeightPx(getActivity());
        if (initialHeight > initialWidth) {
            initialHeight = 0.9f * DisplayUtils.getScreenWidthPx(getActivity());
            initialWidth = initialHeight;
        }
        getDialog().getWindow().setLayout((int) initialWidth, (int) initialHeight);
        DialogHelper.fadeIn(getView());
    }

    @Override
    public Dialog onCreateDialog(Bundle arguments) {
        final Dialog dialog = new Dialog(getActivity(), getTheme());
        // Guest and anonymous users get immersive mode applied to the activity before the dialog
        // is returned.
        if (AccessControl.hasRole(UserRoles.Role.GUEST) || AccessControl.hasRole(UserRoles.Role.ANONYMOUS)) {
            DialogHelper.setImmersiveMode(getActivity());
        }
        return dialog;
    }

    @Override
    public void onDestroyView() {
        DialogHelper.showContent(getView());
        super.onDestroyView();
    }
}
