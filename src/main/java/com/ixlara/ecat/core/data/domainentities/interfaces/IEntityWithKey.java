/*
 * Get and set access to an entity's integer id key.
 */
package com.ixlara.ecat.core.data.domainentities.interfaces;

public interface IEntityWithKey {
	
	int getId();
	void setId(int id);
	
}
