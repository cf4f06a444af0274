/*
 * Offers the app's account actions as static helpers: opening the sign-in screen, insisting on an
 * active account, asking again for the current user's password, and starting logout.
 * showPasswordDialog signs in through a SignInCallable run by a progress task, and passes the
 * caller's onSuccess to that task. The static failedAttempts counter links successive password
 * dialogs: failed sign-ins raise it, and a later dialog uses it to decide whether to show the
 * forgot-password link. logout only asks for confirmation; the actual sign-out decisions happen in
 * LogoutCallable.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.andreabaccega.widget.FormEditText;
import com.ixlara.ecat.commonui.activity.AccountSignActivity;

import java.util.concurrent.Callable;

public final class AccountActions {

	/**
	 * Shared by every password dialog in the process. SignInCallable's failure hook raises it, and
	 * showPasswordDialog resets it to 0 when it reveals the forgot-password link.
	 */
	private static int failedAttempts = 0;

	/**
	 * Does nothing while a session is active. NO_HISTORY keeps the sign-in screen out of the back
	 * stack. A result comes back only when a request code is given and the context is an Activity.
	 */
	public static void launchSignIn(final Context context, final Integer requestCode) {
		if (!SignInManager.isActive()) {
			final Intent intent = AccountSignActivity.createIntent(context, null, null);
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			if (requestCode != null && Activity.class.isInstance(context)) {
				((Activity)context).startActivityForResult(intent, requestCode);
			}
			else {
				context.startActivity(intent);
			}
		}
	}

	/**
	 * Returns at once. It gives false when no account is active, and only the dialog's action then
	 * opens sign-in, so callers must not wait for the sign-in to happen.
	 */
	public static boolean requireActiveAccount(final Context context, final Integer requestCode) {
		if (!SignInManager.isActive()) {
			DialogHelper.showInfoWithAction(context, context.getString(R.string.information),
					context.getString(R.string.active_account_is_required),
			new Callable() {
				@Override
				public Object call() throws Exception {
					launchSignIn(context, requestCode);
					return null;
				}
			});
			return false;
		}
		return true;
	}

	/**
	 * Asks the current user for the password again and signs in inside a progress task. onSuccess
	 * is handed to that task, which runs it once the sign-in succeeded.
	 */
	public static void showPasswordDialog(final Context context, final Callable<Integer> onSuccess) {
		final Context dialogContext = DialogHelper.wrapContextWithTheme(context);
		final LayoutInflater inflater = LayoutInflater.from(dialogContext);
		final View view = inflater.inflate(R.layout.account_password_validation, null);
		final FormEditText usernameField = (FormEditText)view.findViewById(R.id.txt_username);
		final EditText passwordField = (EditText)view.findViewById(R.id.txt_password);
		final TextView forgotPasswordLabel = (TextView)view.findViewById(R.id.lbl_forgot_your_password_question);

		// Fill username automatically
		final String username = SignInManager.getInstance().getUser().username;
		// The captured username, not the field's text, is what both sign-in paths use, so editing
		// the field does not change the account being checked.
		usernameField.setText(username);

		// After 3 failed sign-in attempts, show 'forgot password' link
		if (failedAttempts < 3) {
			forgotPasswordLabel.setVisibility(View.GONE);
		}
		else {
			// Example: three failures raise the count to 3, so the next dialog shows the link and
			// sets the count back to 0, and three more failures are needed before it appears
			// again.
			failedAttempts = 0;
			forgotPasswordLabel.setVisibility(View.VISIBLE);
		}

		// On sign-in attempt failure, remember
		final Callable incrementFailures = new Callable() {
			@Override
			public Object call() throws Exception {
				failedAttempts++;
				return null;
			}
		};

		final AlertDialog.Builder builder = new AlertDialog.Builder(dialogContext);
		builder.setTitle(R.string.enter_your_password);
		builder.setView(view);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int id) {
				dialog.dismiss();
				final String password = passwordField.getText().toString();
				// A failed sign-in runs incrementFailures before the exception moves on. onSuccess
				// runs only after the task finishes without error.
				new DialogHelper.ProgressCallableTask(context, R.string.signin_process_message, null,
						new SignInCallable(username, password, incrementFailures), onSuccess).execute();
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int id) {
				dialog.dismiss();
			}
		});
		final Dialog dialog = builder.create();
		dialog.show();
		// Set after create() because pressing Done has to dismiss this same dialog. It repeats the
		// OK button's path so the keyboard can submit directly.
		passwordField.setOnEditorActionListener(new EditText.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
				// Only key-down counts, so a single Enter press does not start two sign-ins.
				// Returning true stops the default editor action.
				if (actionId == EditorInfo.IME_ACTION_DONE ||
						(event != null &&
						event.getAction() == KeyEvent.ACTION_DOWN &&
						event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
					dialog.dismiss();
					final String password = passwordField.getText().toString();
					new DialogHelper.ProgressCallableTask(context, R.string.signin_process_message, null,
							new SignInCallable(username, password, incrementFailures), onSuccess).execute();
					return true;
				}
				return false;
			}
		});
		AccountSignActivity.showForgotPasswordDialog(forgotPasswordLabel, new Callable() {
			@Override
			public Object call() throws Exception {
				// Unlike sign-in, this reads the field's current text.
				AccountSignActivity.showEmailDialog(context, usernameField.getText().toString());
				return null;
			}
		});
	}

	public static void logout(final Activity activity) {
		final String disconnectMessage;
		if (SignInManager.isDisconnected()) {
			disconnectMessage = activity.getString(R.string.disconnect_current_anonymous_user);
		}
		else {
			disconnectMessage = activity.getString(R.string.disconnect_current_user);
		}

		// The same message is handed to LogoutCallable, which reuses it if pending changes need a
		// second prompt. No does nothing.
		DialogHelper.showYesNo(activity, activity.getString(R.string.logout_without_sync_process_message),
				disconnectMessage, new LogoutCallable(activity, disconnectMessage), null);
	}
}
