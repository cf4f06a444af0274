/*
 * Converts between a DTO and entity type T in both directions.
 */
package com.ixlara.ecat.core.data.domainentities.interfaces;

public interface IDto<T extends IEntity> {

    void fromEntity(T entity, boolean copyAllProperties);

    T toEntity();

}
