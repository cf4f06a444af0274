/*
 * Supplies the config's default slideshow item parameters and its notification intents. getParams
 * builds a new ParamsContainerBase on every call, so callers may change the result freely.
 * createIntent hands the notification data to MainActivity.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;

import com.ixlara.ecat.activity.MainActivity;
import com.ixlara.ecat.commonui.helpers.SlideHelper;
import com.ixlara.ecat.core.data.domainentities.ParamsContainerBase;
import com.ixlara.ecat.core.data.domainentities.dtos.ItemParamsDTO;

import java.io.Serializable;

public abstract class DefaultParamsProvider extends BaseAppConfig {

    @Override
    public final ParamsContainerBase getParams() {
        ParamsContainerBase params = new ParamsContainerBase();
        params.putParam(ItemParamsDTO.ParamType.USE_DEFAULT_PARAMS, true);
        params.putParam(ItemParamsDTO.ParamType.SHOW_IMAGE, true);
        params.putParam(ItemParamsDTO.ParamType.SHOW_VIDEO, false);
        params.putParam(ItemParamsDTO.ParamType.TRANSITION_EFFECT_CODE_VALUE, SlideHelper.TransitionEffect.RANDOM.codeValue);
        // Both delays are in milliseconds, going by their names. A transition takes 3000 (3 s),
        // and each slide stays 12 * 1000 = 12000 (12 s).
        params.putParam(ItemParamsDTO.ParamType.TRANSITION_DELAY_MILLIS, 3000);
        params.putParam(ItemParamsDTO.ParamType.SLIDE_DELAY_MILLIS, 12 * 1000);
        params.putParam(ItemParamsDTO.ParamType.SHOW_NAME, true);
        params.putParam(ItemParamsDTO.ParamType.SHOW_DESCRIPTION, true);
        params.putParam(ItemParamsDTO.ParamType.SHOW_PRICE, true);
        return params;
    }

    @Override
    public final Intent createIntent(Context appContext, NotificationHelper.NotificationType type, String title,
                               String text, Serializable payload) {
        // type, title, text and payload go through unchanged; the payload only has to be
        // Serializable.
        return MainActivity.newNotificationIntent(appContext, type, title,
                text, payload);
    }

}
