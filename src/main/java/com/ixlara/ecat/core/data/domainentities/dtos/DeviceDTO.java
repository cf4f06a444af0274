/*
 * Holds the device state that MessageDTO refreshes, saves and attaches to each outgoing message:
 * sync guids and timestamps, role codes, language, app version and device identifiers.
 * refreshDeviceInfo first calls updateDeviceId, which reconciles the stored identifiers with those
 * DeviceIdentifier reports now and may rewrite the cached server licenses, then fills in the
 * session values. getLastSyncTs folds three of the sync timestamps into one.
 */
package com.ixlara.ecat.core.data.domainentities.dtos;

import android.text.TextUtils;

import com.ixlara.ecat.core.data.domainentities.UserRoles;
import com.ixlara.md.core.data.domainentities.Device;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import unnamed.AccessControl;
import unnamed.AppInitializer;
import unnamed.AppSession;
import unnamed.BusinessManager;
import unnamed.DeviceIdentifier;
import com.google.gson.Gson;
import unnamed.MenuManager;
import unnamed.ServerLicenseCache;
import unnamed.SignInManager;
import unnamed.TrueTimeHelper;

public class DeviceDTO {

    private static final String LOG_TAG = DeviceDTO.class.getSimpleName();

    private static final boolean SEND_LAST_DEVICE_UUID = true;

    public String userGuid;
    public String menuGuid;
    public String businessGuid;
    public String orderGuid;
    private String orderLocationGuid;

    public long userLastSyncTs;
    public long menuLastSyncTs;
    public long businessLastSyncTs;
    private long orderLocationLastSyncTs;
    public long imagesLastSyncTs;

    private String userRoles;

    private String lang;

    private int appVersionCode;
    private String appVersionType;

    public String deviceUUID;

    private long timeStamp;

    /**
     * Previous device UUID: set when the UUID changes under the same app version key, emptied on a
     * first stamp or on a version key change.
     */
    private String lastDeviceUUID;

    private String complexDeviceID; // json array

    public DeviceDTO() {
        resetDefaults();
    }

    /**
     * Guids become empty and the user, menu, business and order location timestamps become 0, but
     * imagesLastSyncTs starts at the current TrueTime; the device identifiers are left as they
     * are.
     */
    public void resetDefaults() {
        userGuid = "";
        menuGuid = "";
        businessGuid = "";
        orderLocationGuid = "";
        imagesLastSyncTs = TrueTimeHelper.now().getMillis();
        userLastSyncTs = 0;
        menuLastSyncTs = 0;
        businessLastSyncTs = 0;
        orderLocationLastSyncTs = 0;
    }

    public void refreshDeviceInfo() {
        updateDeviceId();

        timeStamp = AppSession.getCurrentTimeMillis();
        lang = AppSession.getLanguage();
        appVersionCode = AppSession.getVersionCode();

        // Permissions are reloaded before the roles are read; Arrays.toString turns role codes 1
        // and 3 into "[1, 3]", and no roles into "[]".
        List<Integer> rolesCodeValue = new ArrayList<Integer>();
        AccessControl.loadPermissions();
        for (UserRoles.Role role : AccessControl.roles) {
            rolesCodeValue.add(role.mCodeValue);
        }
        userRoles = Arrays.toString(rolesCodeValue.toArray());

        // A device without user guid is corrupt: report it and restore the guids from the current session
        if (SignInManager.isDisconnected() == false && TextUtils.isEmpty(userGuid)) {
            // The whole DTO is serialized before the guids are restored below, so the report
            // captures the empty user guid.
            String errorMsg = "Device in preferences seems to be corrupt. Device: " + new Gson().toJson(this);
            AppInitializer.reportSilentException(new Throwable(errorMsg));
            userGuid = SignInManager.getInstance().getUser().guid;
            menuGuid = MenuManager.getCurrentMenu().guid;
            businessGuid = BusinessManager.getCurrentBusiness().guid;
        }
    }

    /**
     * With no stored UUID or complex id, all ids are taken from the current device. A different
     * UUID under the same app version key keeps the old one in lastDeviceUUID. A different version
     * key, whatever the UUID, is reported and clears the server licenses. The same UUID and the
     * same key change nothing.
     */
    public void updateDeviceId() {
        Device.DeviceID deviceID = DeviceIdentifier.getDeviceId(AppInitializer.getApplication());
        if (!TextUtils.isEmpty(deviceUUID) && !TextUtils.isEmpty(complexDeviceID)) {
            if (deviceUUID.equals(deviceID.deviceUUID) == false && appVersionType.equals(deviceID.getAppVersionKey())) {
                if (SEND_LAST_DEVICE_UUID) {
                    lastDeviceUUID = deviceUUID;
                }
                // When the first element of the stored JSON array matches the current one, the
                // cached licenses are re-stamped with the new UUID and saved.
                String[] complexDeviceIDA = new Gson().fromJson(complexDeviceID, String[].class);
                if (complexDeviceIDA[0].equals(deviceID.deviceIdAsArray[0]) == true) { // checking system_id
                    ServerLicenseCache.getInstance().getServerLicenses().updateDevice(AppInitializer.getApplication());
                    ServerLicenseCache.getInstance().saveServerLicenses();
                }
                deviceUUID = deviceID.deviceUUID;
                complexDeviceID = new Gson().toJson(deviceID.deviceIdAsArray);
            } else if (appVersionType.equals(deviceID.getAppVersionKey()) == false) {
                String errorMsg = "Possible hacking attempt! appVersionType was equal to '" + appVersionType
                        + "' but '" + deviceID.getAppVersionKey() + "' was expected"
                        + " (the current appVersionType).";
                AppInitializer.reportSilentException(new Throwable(errorMsg));

                // Clean up server licenses
                ServerLicenseCache.getInstance().serverLicenses = null;
                ServerLicenseCache.getInstance().saveServerLicenses();

                lastDeviceUUID = "";
                deviceUUID = deviceID.deviceUUID;
                appVersionType = deviceID.getAppVersionKey();
                complexDeviceID = new Gson().toJson(deviceID.deviceIdAsArray);
            }
        } else {
            lastDeviceUUID = "";
            deviceUUID = deviceID.deviceUUID;
            appVersionType = deviceID.getAppVersionKey();
            complexDeviceID = new Gson().toJson(deviceID.deviceIdAsArray);
        }
    }

    /**
     * Returns the latest of the user, menu and business timestamps, never below 0: user 100, menu
     * 0 and business 250 give 250.
     */
    public long getLastSyncTs() {
        long last = 0;
        if (userLastSyncTs > 0) {
            last = userLastSyncTs;
        }
        if (menuLastSyncTs > last) {
            last = menuLastSyncTs;
        }
        if (businessLastSyncTs > last) {
            last = businessLastSyncTs;
        }
        return last;
    }

    /** The time recorded when the device info was last refreshed. */
    public long getCurrentTimeMillis() {
        return timeStamp;
    }
}
