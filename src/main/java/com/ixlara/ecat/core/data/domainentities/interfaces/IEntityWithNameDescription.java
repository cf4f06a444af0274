/*
 * Merges the name and description contracts into one type with no added methods.
 */
package com.ixlara.ecat.core.data.domainentities.interfaces;

public interface IEntityWithNameDescription extends IEntityWithDescription, IEntityWithName {

}
