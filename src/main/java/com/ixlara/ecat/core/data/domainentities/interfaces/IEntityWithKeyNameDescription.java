package com.ixlara.ecat.core.data.domainentities.interfaces;

/**
 * An entity with an id, a name and a description.
 */
public interface IEntityWithKeyNameDescription extends IEntityWithKey, IEntityWithNameDescription {

}
