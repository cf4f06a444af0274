/*
 * Combines guid, integer key, created/modified timestamps and validation for one entity.
 */
package com.ixlara.ecat.core.data.domainentities.interfaces;

public interface IEntity extends IEntityWithGuid, IEntityWithKey, IEntityWithTimeStamp, IValidator {
	
}
