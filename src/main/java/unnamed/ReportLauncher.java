/*
 * Opens the backend reports page in a web screen when an account is active, passing the current
 * device in the URL as an encoded token.
 */
package unnamed;

import com.google.gson.Gson;
import android.app.Activity;
import android.content.Intent;

import com.ixlara.ecat.commonui.fragment.WebContentFragmentActivity;
import com.ixlara.ecat.core.data.domainentities.dtos.DeviceDTO;

import java.util.Map;

public class ReportLauncher {

    private static final String TAG = ReportLauncher.class.getSimpleName();

    private ReportLauncher() {
    }

    public static void openReports(Activity activity) {

        if (AccountActions.requireActiveAccount(activity, null)) {

            String reportsTitle = activity.getString(R.string.reports);
            String reportsUrl = UrlHelper.getBackendUrl();

            DeviceDTO deviceDto = AppSession.getInstance().getDevice();
            // The device info is refreshed and saved before it is serialized, so the token carries
            // current values.
            deviceDto.refreshDeviceInfo();
            AppSession.getInstance().saveDevice();

            Map data = EntitySync.toMap(EntitySync.wrapEntityList(DeviceDTO.class, deviceDto), SerializationOptions.getDefault());
            Gson mapper = new Gson();
            String info = mapper.toJson(data);
            // The JSON bytes use the platform default charset before StringDecoder.encode turns
            // them into the token.
            String token = StringDecoder.encode(info.getBytes());

            Intent intent = WebContentFragmentActivity.createIntent(
                    activity, false, reportsTitle, reportsUrl + "?r=report/index&token=" + token);
            // CLEAR_TOP reuses a reports screen already on the stack instead of adding another one
            // on top.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            activity.startActivity(intent);
        }
    }
}
