/*
 * Plain data holder grouping a device UUID, app version type, two long time values and License
 * entries.
 */
package com.ixlara.md.core.data.domainentities.dtos;

import com.ixlara.md.core.data.domainentities.License;

import java.util.List;

public class LicensesDTO {

    public String deviceUUID;
    public String appVersionType;
    public long timeStamp;
    public long expiration;
    public List<License> licenseList;

}
