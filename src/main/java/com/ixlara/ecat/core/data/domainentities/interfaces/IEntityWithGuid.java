/*
 * Get and set access to an entity's string guid.
 */
package com.ixlara.ecat.core.data.domainentities.interfaces;

public interface IEntityWithGuid {
	 
	void setGuid(String guid);
	String getGuid();
	
}
