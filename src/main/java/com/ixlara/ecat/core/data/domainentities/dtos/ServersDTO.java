/*
 * Bundles a user guid and server list with the device's identity. initDeviceInfo fills the device
 * UUID from DeviceIdentifier and the app version key from MDApplication; until it is called, both
 * private fields stay null.
 */
package com.ixlara.ecat.core.data.domainentities.dtos;

import android.content.Context;

import com.ixlara.ecat.core.data.domainentities.Server;
import com.ixlara.md.core.MDApplication;

import java.util.List;

import unnamed.DeviceIdentifier;

public class ServersDTO {
	public String userGuid;
	public List<Server> serverList;
    private String deviceUUID;
    private String appVersionType;

    public final void initDeviceInfo(Context context) {
        deviceUUID = DeviceIdentifier.getDeviceId(context).deviceUUID;
        appVersionType = MDApplication.getAppVersionKey();
    }
}
