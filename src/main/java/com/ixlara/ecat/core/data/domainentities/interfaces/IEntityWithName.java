/*
 * Get and set access to an entity's name string.
 */
package com.ixlara.ecat.core.data.domainentities.interfaces;

public interface IEntityWithName {

    void setName(String name);
    String getName();

}
