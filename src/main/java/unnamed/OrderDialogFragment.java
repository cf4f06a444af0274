/*
 * Shows the order checkout fragment as a dialog registered under one fixed tag. The checkout
 * fragment uses that same tag to find this dialog as its host. show opens the cart's new order,
 * and showWithTag opens the order with a given guid. Opening cancels any pending delayed action,
 * and close dismisses the dialog and schedules slide autoplay again.
 */
package unnamed;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.WindowManager;

import com.ixlara.ecat.commonui.helpers.SlideHelper;
import com.ixlara.ecat.core.data.domainentities.dtos.SettingsDTO;

public class OrderDialogFragment extends BaseCustomDialogFragment {

	/**
	 * Passed as the fragment tag in the arguments, so the content fragment's findFragmentByTag
	 * resolves to this dialog.
	 */
	private static final String TAG = OrderDialogFragment.class.getName();

	public static void show(FragmentActivity activity, int themeResId) {
		showWithTag(activity, themeResId, null);
	}

	public static void showWithTag(FragmentActivity activity, int themeResId, String orderGuid) {
		OrderDialogFragment dialog = new OrderDialogFragment();
		Bundle args = OrderCheckoutFragment.newArguments(TAG, themeResId, orderGuid);
		dialog.setArguments(args);

		// Any scheduled delayed action is cancelled before the dialog appears; close schedules
		// autoplay again afterwards.
		DelayedActionScheduler.getInstance().cancel();
		showDialog(activity, dialog, TAG);
	}

	public static void close(FragmentActivity activity) {
		dismissDialog(activity, TAG);
		SlideHelper.scheduleAutoplay(activity, SettingsDTO.SettingType.PLAY_SLIDES_PARAMS_CONFIG_01);
	}

	@Override
	protected final Fragment createContentFragment() {
		Bundle args = getArguments();
		// The dialog's own arguments, built by newArguments, are handed on unchanged to the
		// content fragment.
		return OrderCheckoutFragment.newInstance(args);
	}

	@Override
	public void onStart() {
		super.onStart();

		int width = WindowManager.LayoutParams.WRAP_CONTENT;
		// The height is 90% of the screen height, so a 1000 px screen gives a 900 px dialog; the
		// width wraps the content.
		int height = (int) (DisplayUtils.getScreenHeightPx(getActivity()) * 0.9f);
		getDialog().getWindow().setLayout(width, height);

		DialogHelper.fadeIn(getView());
	}

}
