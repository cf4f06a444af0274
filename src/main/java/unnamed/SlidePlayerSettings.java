package unnamed;

import android.content.Context;

/**
 * SlidePlayerSettings business helper
 */
public final class SlidePlayerSettings extends BusinessHelper {

    /**
     * Whether a guest may open the list of their orders: a business must be selected (otherwise
     * the person is asked to pick one) and guest ordering must be allowed.
     */
    public static boolean canOpenOrders(Context context) {
        return isBusinessSelected(context) && UrlHelper.isGuestOrderingAllowed();
    }
}
