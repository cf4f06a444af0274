/*
 * Returns true for isRestoOrManagerInstance only when the inherited appVersionType is RESTO_MENU.
 */
package unnamed;

import com.ixlara.md.core.data.domainentities.Device;

public final class RestoMenuVersion extends AppVersionChecks {
    @Override
    public final boolean isRestoOrManagerInstance() {
        return appVersionType == Device.AppVersionTypeEnum.RESTO_MENU;
    }
}
