/*
 * Handles a dialog button that checks a password in order to switch the debug-mode setting. The
 * entered text is MD5-hashed and compared with a fixed digest. A match flips the DEBUG_MODE flag,
 * resets the session and then ends the process through ProcessKillCallable. A mismatch only shows
 * a toast.
 */
package unnamed;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Toast;

import com.ixlara.ecat.core.data.domainentities.dtos.SettingsDTO.SettingType;

public final class PasswordConfirmListener implements DialogInterface.OnClickListener {

	final EditText passwordField;
	final Activity activity;

	public PasswordConfirmListener(final EditText passwordField, final Activity activity) {
		this.passwordField = passwordField;
		this.activity = activity;
	}

	@Override
	public void onClick(final DialogInterface dialog, final int which) {
		final String password = passwordField.getText().toString();
		// String.equals is case-sensitive, so this matches only if md5Hex returns the same letter
		// case as the literal.
		if (Md5Util.md5Hex(password).equals("973FE6AD986E2116025C68C5AFF0F320")) {
			// Toggle debug mode
			final boolean debugMode = SettingsManager.getSettingFlag(SettingType.DEBUG_MODE);
			// Runs before the sync-interval check, so that check sees the new flag value.
			SettingsManager.setSettingFlag(SettingType.DEBUG_MODE, !debugMode);
			SettingsManager.getSettings().resetSyncIntervalIfInvalid();
			// Read back from the settings so the toast shows the stored value rather than the
			// computed one.
			final boolean newValue = SettingsManager.getSettingFlag(SettingType.DEBUG_MODE);
			Toast.makeText(activity, "Right password, DEBUG MODE is " + (newValue ? "ON" : "OFF"),
					Toast.LENGTH_SHORT).show();
			// To apply the new debug-mode setting, exit the app
			AppSession.getInstance().resetSession();
			// The progress task runs ProcessKillCallable, which signs out and kills this process,
			// so the new flag takes effect on the next launch.
			new DialogHelper.ProgressCallableTask(activity, R.string.exiting, null,
					new ProcessKillCallable(), null).execute();
		}
		else {
			Toast.makeText(activity, "Wrong password", Toast.LENGTH_SHORT).show();
		}
	}
}
