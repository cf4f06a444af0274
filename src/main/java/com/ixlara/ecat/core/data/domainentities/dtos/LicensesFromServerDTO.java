/*
 * Holds the license lists the server returns for the device, user, business and compilation,
 * stamped with the device UUID and the app version key.
 */
package com.ixlara.ecat.core.data.domainentities.dtos;

import android.content.Context;

import com.ixlara.md.core.MDApplication;
import com.ixlara.md.core.data.domainentities.License;

import java.util.List;

import unnamed.DeviceIdentifier;

public class LicensesFromServerDTO {

    public String deviceUUID;
    public String appVersionType;

    public List<License> deviceLicenseList;
    public List<License> userLicenseList;
    public List<License> businessLicenseList;
    public List<License> compilationLicenseList;

    private long timeStamp;
    private long expiration;

    /**
     * Re-stamps only the identifiers; DeviceDTO calls it when the UUID changes but the first id
     * element stays the same.
     */
    public void updateDevice(Context context) {
        deviceUUID = DeviceIdentifier.getDeviceId(context).deviceUUID;
        appVersionType = MDApplication.getAppVersionKey();
    }
}
