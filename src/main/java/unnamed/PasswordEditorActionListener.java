/*
 * Does the same debug-mode password check as PasswordConfirmListener, but starts it from the
 * keyboard's Done action or an Enter key press in the password field. It first dismisses the given
 * dialog and then reads the text. A matching MD5 digest flips DEBUG_MODE, resets the session and
 * exits through ProcessKillCallable; a mismatch shows a toast.
 */
package unnamed;

import android.app.Activity;
import android.app.Dialog;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ixlara.ecat.core.data.domainentities.dtos.SettingsDTO.SettingType;

public final class PasswordEditorActionListener implements EditText.OnEditorActionListener {

	final EditText passwordField;
	final Dialog dialog;
	final Activity activity;

	public PasswordEditorActionListener(final Dialog dialog, final EditText passwordField, final Activity activity) {
		this.dialog = dialog;
		this.passwordField = passwordField;
		this.activity = activity;
	}

	@Override
	public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
		// Only key-down is accepted, so one Enter press starts the check once and not again on
		// key-up.
		if (actionId == EditorInfo.IME_ACTION_DONE ||
				(event != null && event.getAction() == KeyEvent.ACTION_DOWN &&
				event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
			dialog.dismiss();
			final String password = passwordField.getText().toString();
			// The case-sensitive equals needs md5Hex to produce the literal's letter case for a
			// match.
			if (Md5Util.md5Hex(password).equals("973FE6AD986E2116025C68C5AFF0F320")) {
				// Toggle debug mode
				final boolean debugMode = SettingsManager.getSettingFlag(SettingType.DEBUG_MODE);
				SettingsManager.setSettingFlag(SettingType.DEBUG_MODE, !debugMode);
				SettingsManager.getSettings().resetSyncIntervalIfInvalid();
				// Read back after the write, so the toast reports what was stored.
				final boolean newValue = SettingsManager.getSettingFlag(SettingType.DEBUG_MODE);
				Toast.makeText(activity, "Right password, DEBUG MODE is " + (newValue ? "ON" : "OFF"),
						Toast.LENGTH_SHORT).show();
				// To apply the new debug-mode setting, exit the app
				AppSession.getInstance().resetSession();
				new DialogHelper.ProgressCallableTask(activity, R.string.exiting, null,
						new ProcessKillCallable(), null).execute();
			}
			else {
				Toast.makeText(activity, "Wrong password", Toast.LENGTH_SHORT).show();
			}
			// True consumes the action. Any other editor action returns false and keeps its
			// default handling.
			return true;
		}
		return false;
	}
}
