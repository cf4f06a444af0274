/*
 * Click handler that copies the email address given at construction to the clipboard and shows a
 * short toast saying the email was copied.
 */
package unnamed;

import android.app.Activity;
import android.view.View;
import android.widget.Toast;

public final class EmailCopyListener implements View.OnClickListener {

        final String email;
        final Activity activity;

        public EmailCopyListener(String email, Activity activity) {
            this.email = email;
            this.activity = activity;
        }

        @Override
        public void onClick(View view) {
            DialogHelper.copyToClipboard(email);
            String msg = String.format(activity.getString(R.string.resource_copied),
                    activity.getString(R.string.email));
            Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
        }
    }
