/*
 * Runs when the user confirms logout. It first checks that the user either has the
 * EDIT_USER_PROFILE privilege or has no active session; otherwise it shows an error. Demo users
 * and users with no pending changes are signed out at once with false. When changes are pending, a
 * second yes/no dialog opens: yes goes to LogoutConfirmedCallable, and no goes to
 * LogoutWarningCallable's data-loss confirmation.
 */
package unnamed;

import android.app.Activity;

import com.ixlara.ecat.core.data.domainentities.UserPrivileges.Privilege;

import java.util.concurrent.Callable;

final class LogoutCallable implements Callable {

	final Activity activity;
	final String disconnectMessage;

	LogoutCallable(final Activity activity, final String disconnectMessage) {
		this.activity = activity;
		this.disconnectMessage = disconnectMessage;
	}

	@Override
	public Object call() throws Exception {
		// Having no active session also lets the user through, so the privilege check only applies
		// while a session exists.
		if (AccessControl.hasPrivilege(Privilege.EDIT_USER_PROFILE) || !SignInManager.isActive()) {
			if (SignInManager.isDemoUser(SignInManager.getInstance().getUser())) {
				// Sign out demo users immediately
				SignInManager.getInstance().signOut(false);
			}
			else if (!EntitySync.hasPendingChanges()) {
				// There are no pending changes - just disconnect
				SignInManager.getInstance().signOut(false);
			}
			else {
				// There are pending changes - give the user a second chance 
				DialogHelper.showYesNo(activity, activity.getString(R.string.logout_process_message),
						disconnectMessage, new LogoutConfirmedCallable(LogoutCallable.this),
						new LogoutWarningCallable(LogoutCallable.this));
			}
		}
		else {
			DialogHelper.showError(activity,
					new Exception(activity.getString(R.string.error_current_user_role_without_enough_privileges)));
		}
		return null;
	}
}
