/*
 * Holds a device identity (ID parts, UUID, app variant and custom app id) and the enum of app
 * variants. DeviceID builds its version key from its own fields rather than from the process-wide
 * statics.
 */
package com.ixlara.md.core.data.domainentities;

import unnamed.AppInfo;

public class Device {
    public static class DeviceID {
        public DeviceID(final String[] deviceIdAsArray, final String deviceUUID, final AppVersionTypeEnum appVersionType, final Integer customAppId) {
            this.deviceIdAsArray = deviceIdAsArray;
            this.deviceUUID = deviceUUID;
            this.appVersionType = appVersionType;
            this.customAppId = customAppId;
        }

        public String[] deviceIdAsArray;

        public String deviceUUID;

        public AppVersionTypeEnum appVersionType;

        private Integer customAppId;

        /**
         * Same key format as MDApplication.getAppVersionKey, but built from this device's stored
         * variant and id; either may be null.
         */
        public final String getAppVersionKey() {
            return AppInfo.buildVersionKey(appVersionType, customAppId);
        }
    }

    public static enum AppVersionTypeEnum {
        RESTO_MENU,
        SAMPLE,
        ECAT_MANAGER,
        ECAT_FINDER,
        ECAT_CUSTOM,
        SLIDE_PLAYER,
        TV_SALE,
    }
}
