/*
 * Get and set access to the guid of an entity's user.
 */
package com.ixlara.ecat.core.data.domainentities.interfaces;

public interface IEntityWithUserGuid {

    void setUserGuid(String userGuid);
    String getUserGuid();

}
