/*
 * Exposes only a getter for an entity's description, with no setter.
 */
package com.ixlara.ecat.core.data.domainentities.interfaces;

public interface IEntityWithDescription  {
	 
    String getDescription();

}
