/*
 * Click handler that copies the device label to the clipboard and confirms it with a short toast
 * naming the device ID.
 */
package unnamed;

import android.app.Activity;
import android.view.View;
import android.widget.Toast;

public final class DeviceLabelCopyListener implements View.OnClickListener {

        final Activity activity;
        final LicenseViews.LicenseViewHolder viewHolder;
        final String fallbackLabel;

        public DeviceLabelCopyListener(Activity activity, LicenseViews.LicenseViewHolder viewHolder, String fallbackLabel){
            this.activity = activity;
            this.viewHolder = viewHolder;
            this.fallbackLabel = fallbackLabel;
        }

        @Override
        public void onClick(View view) {

            // The label comes from LicenseViews.getDeviceLabel, so the copied text is the
            // abbreviated device id or, when none is known, the server-unreachable message.
            String deviceLabel = LicenseViews.getDeviceLabel(activity, viewHolder,fallbackLabel);

            DialogHelper.copyToClipboard(deviceLabel);
            String msg = String.format(activity.getString(R.string.resource_copied),
                    activity.getString(R.string.device_id));
            Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
        }
    }
