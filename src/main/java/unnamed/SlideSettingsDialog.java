/*
 * A dialog whose content is an OrderEditFragment built from the dialog's arguments. show packs the
 * tag, a title and an order id into those arguments, cancels pending scheduled actions and shows
 * the dialog under the tag. onStart sizes the window to 90% of the screen height and fades the
 * content in, and showSettings dismisses the dialog by the same tag before scheduling slide
 * autoplay.
 */
package unnamed;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.ViewGroup.LayoutParams;

import com.ixlara.ecat.commonui.helpers.SlideHelper;
import com.ixlara.ecat.core.data.domainentities.dtos.SettingsDTO;

/**
 * Dialog whose content fragment is created from its arguments; sized to 90% of the screen height.
 */
public class SlideSettingsDialog extends BaseCustomDialogFragment {

	/**
	 * Serves both as the fragment tag for showing and dismissing, and as a value passed in the
	 * content arguments.
	 */
	private static final String TAG = SlideSettingsDialog.class.getName();

	@Override
	protected final Fragment createContentFragment() {
		Bundle args = getArguments();
		return OrderEditFragment.newInstance(args);
	}

	@Override
	public void onStart() {
		super.onStart();
		FragmentActivity activity = getActivity();
		float proportion = 0.9f;
		// For example, a 1920 px tall screen gives a height of 1728 px.
		int height = (int) (DisplayUtils.getScreenHeightPx(activity) * proportion);
		// Set after super.onStart, when the dialog's window exists.
		getDialog().getWindow().setLayout(LayoutParams.WRAP_CONTENT, height);
		DialogHelper.fadeIn(getView());
	}


	public static void show(FragmentActivity activity, int title, String orderId) {
		SlideSettingsDialog fragment = new SlideSettingsDialog();
		Bundle args = OrderEditFragment.newArguments(TAG, title, orderId);
		fragment.setArguments(args);

		// cancel any pending scheduled actions
		DelayedActionScheduler.getInstance().cancel();

		showDialog(activity, fragment, TAG);
	}


	public static void showSettings(FragmentActivity activity) {
		SlideSettingsDialog.dismissDialog(activity, TAG);
		SlideHelper.scheduleAutoplay(activity, SettingsDTO.SettingType.PLAY_SLIDES_PARAMS_CONFIG_01);
	}
}
