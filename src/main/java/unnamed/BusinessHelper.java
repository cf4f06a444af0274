/*
 * Supplies the current business's name, address, share text, images and colour theme to screens,
 * and guards actions that need a selected business. Most methods read the shared current business
 * and its params from BusinessManager, and fall back to defaults from AppInitializer's app config
 * when there is none. Display names prefer the fancy name and drop to the plain name when it is
 * empty. The private getters turn a null business into an empty string, so that choice needs no
 * separate null test. Theme methods map a ColorTheme to a style resource.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.ixlara.ecat.core.data.domainentities.BaseBusiness;
import com.ixlara.ecat.core.data.domainentities.Business;
import com.ixlara.ecat.core.data.domainentities.EntityImage;
import com.ixlara.ecat.core.data.domainentities.dtos.BusinessParamsDTO;
import com.ixlara.ecat.core.image.ResourceFromEntityImage;

import java.util.concurrent.Callable;

import unnamed.BusinessManager.ColorTheme;

public class BusinessHelper {
    /**
     * Returns true only when requireActiveAccount passes and a current business is set. If the
     * account passes but no business is selected, it shows an information dialog whose action
     * opens the select-business screen from AppContext's callbacks, and returns false without
     * waiting for the user. A failed account check also returns false, with no dialog from this
     * method.
     */
    public static boolean isBusinessSelected(Context context) {

        boolean result = false;
        if (AccountActions.requireActiveAccount(context, null)) {
            if (BusinessManager.getCurrentBusiness() == null) {
                DialogHelper.showInfoWithAction(context,
                        context.getString(R.string.information),
                        context.getString(R.string.business_selected_is_required),
                        new Callable() {
                            @Override
                            public Object call() throws Exception {
                                Intent intent = AppContext.getCallbacks().getSelectBusinessIntent(context);
                                context.startActivity(intent);
                                return null;
                            }
                        }
                );
            } else {
                result = true;
            }
        }
        return result;
    }

    private static String getBusinessName(BaseBusiness business) {
        return  (business == null)?"":business.name;
    }

    private static String getBusinessFancyName(BaseBusiness business) {
        return  (business == null)?"":business.fancyName;
    }

    /**
     * Uses the current business only when the session is connected and the device has a non-zero
     * userLastSyncTs; otherwise it returns the configured default name. With a null current
     * business in the first branch both getters yield empty, so the result is an empty string
     * rather than the default.
     */
    public static String getCurrentBusinessName() {
        String busName = "";
        if (!SignInManager.isDisconnected() &&
                (AppSession.getInstance().getDevice().userLastSyncTs != 0)) {
            Business business = ((Business) BusinessManager.getCurrentBusiness());
            busName = (!TextUtils.isEmpty(getBusinessFancyName(business))) ?
                    getBusinessFancyName(business) : getBusinessName(business);
        } else {
            busName = AppInitializer.getAppConfig().getDefaultBusinessName();
        }

        return busName;
    }

    /**
     * Unlike getCurrentBusinessName, a null business gives the configured default name; a business
     * with an empty fancy name gives its plain name.
     */
    public static String getBusinessDisplayName(BaseBusiness business) {
        String result = "";
        if (business == null) {
            result = AppInitializer.getAppConfig().getDefaultBusinessName();
        } else {
            result = (!TextUtils.isEmpty(getBusinessFancyName(business))) ?
                    getBusinessFancyName(business) : getBusinessName(business);
        }
        return result;
    }

    public static String formatAddress(BaseBusiness business) {

        String address = "";

        if (business != null) {
            // Each non-empty part is appended with a trailing comma and space, in the order
            // address, city, state, country. Example: address "Main St 1", empty city, state
            // "North", country "Land" builds "Main St 1, North, Land, " before the trim below.
            address += (TextUtils.isEmpty(business.address) ? "" : (business.address + ", "));
            address += (TextUtils.isEmpty(business.city) ? "" : (business.city + ", "));
            address += (TextUtils.isEmpty(business.state) ? "" : (business.state + ", "));
            address += (TextUtils.isEmpty(business.country) ? "" : (business.country + ", "));

            // Drops the final separator; the length check keeps substring from running on an empty
            // string when every part was empty.
            if (address.length() != 0)
                address = address.substring(0, address.length() - ", ".length());
        }
        return address;
    }

    /**
     * Builds a plain-text card: the display name as both the share title and the first line, then
     * one labelled line for each non-empty phone, email, website, address and location, handed to
     * DialogHelper.shareText with the share-via chooser title.
     */
    public static void shareBusiness(Context context, BaseBusiness business) {

        String title = getBusinessDisplayName(business);
        Context application = AppInitializer.getApplication();
        String text = getBusinessDisplayName(business) + "\n\n";
        if (!TextUtils.isEmpty(business.mainPhone)) {
            text += application.getString(R.string.phone) + ": " + business.mainPhone + "\n";
        }

        if (!TextUtils.isEmpty(business.contactEmail)) {
            text += application.getString(R.string.email) + ": " + business.contactEmail + "\n";
        }

        if (!TextUtils.isEmpty(business.website)) {
            text += application.getString(R.string.website) + ": " + business.website + "\n";
        }

        String fullAddress = formatAddress(business);
        if (!TextUtils.isEmpty(fullAddress)) {
            text += application.getString(R.string.address) + ": " + fullAddress + "\n";
        }

        double lat = business.lat;
        double lon = business.lng;
        String location = "";
        // Only a location of exactly 0,0 counts as unset; any other pair, such as lat 0 and lon
        // 12.5, yields a map query link built from the two values.
        if (lat != 0 || lon != 0) {
            String gps = String.valueOf(lat) + "," + String.valueOf(lon);
            location = "http://maps.google.com/?q=" + gps;
        }
        if (!TextUtils.isEmpty(location)) {
            text += application.getString(R.string.where_are_we) + ": " + location + "\n";
        }

        DialogHelper.shareText(context, title, text, context.getString(R.string.share_via));
    }

    public static boolean loadBusinessImage(Context context,
                                            EntityImage.ClientImageType imgType, ImageView v, int refSizePx) {
        // With no current business a null image is passed on, leaving the no-image case to
        // BackgroundImageHelper.loadImage, whose result is returned.
        EntityImage entityImage = (BusinessManager.getCurrentBusiness() != null) ?
                ((Business) BusinessManager.getCurrentBusiness()).getIconImage() : null;

        return BackgroundImageHelper.loadImage(context, new ResourceFromEntityImage(entityImage, imgType), imgType, v, refSizePx);
    }

    public static void applyActivityLogo(Activity activity, boolean withProtectionEnabled) {
        View contentView = BackgroundImageHelper.getRootView(activity);
        applyBusinessImage(contentView, withProtectionEnabled, null);
    }

    public static void applyBusinessImage(View v, boolean withProtectionEnabled, Drawable defDrawable) {
        EntityImage bgImage = (BusinessManager.getCurrentBusiness() != null) ?
                ((Business) BusinessManager.getCurrentBusiness()).getBgImage() : null;

        // Fallback order: the business background image when hasImage accepts it, else the given
        // drawable, else the app's default background.
        if (BackgroundImageHelper.hasImage(bgImage, withProtectionEnabled)) {
            BackgroundImageHelper.loadImageIntoView(v, bgImage, withProtectionEnabled);
        } else {
            if (defDrawable != null) {
                BackgroundImageHelper.setViewBackground(v, defDrawable);
            } else {
                BackgroundImageHelper.applyBackground(v);
            }
        }
    }

    public static int getThemeResId() {
        BusinessParamsDTO businessParamsDTO = BusinessManager.getCurrentBusinessParams();
        // The COLOR_THEME param is stored as a long and narrowed to int before lookup; a null
        // result from fromValue is replaced with the default theme in themeResFor.
        ColorTheme theme = ColorTheme.fromValue((int) businessParamsDTO.getLongParam(BusinessParamsDTO.ParamType.COLOR_THEME));

        return themeResFor(theme);
    }

    public static int getDefaultThemeResId() {
        return themeResFor(AppInitializer.getAppConfig().getDefaultColorTheme());
    }

    private static int themeResFor(ColorTheme theme) {
        // A null theme is first replaced with the configured default; any value without its own
        // case below gets the Fuchsia style.
        theme = (theme == null) ? AppInitializer.getAppConfig().getDefaultColorTheme() : theme;
        int resId;
        switch (theme) {
            case RED:
                resId = R.style.Theme_MenuDroid_Red;
                break;
            case BLUE:
                resId = R.style.Theme_MenuDroid_Blue;
                break;
            case VIOLET:
                resId = R.style.Theme_MenuDroid_Violet;
                break;
            case GREEN:
                resId = R.style.Theme_MenuDroid_Green;
                break;
            case ORANGE:
                resId = R.style.Theme_MenuDroid_Orange;
                break;
            case BRICK:
                resId = R.style.Theme_MenuDroid_Brick;
                break;
            case GRAY:
                resId = R.style.Theme_MenuDroid_Gray;
                break;
            default:
                resId = R.style.Theme_MenuDroid_Fuchsia;
        }
        return resId;
    }
}
