/*
 * Supplies MenuItem as the entity type for the base class's createEntity; the fromEntity overrides
 * copy nothing and both toEntity variants return null, so no MenuItem fields pass through this
 * DTO.
 */
package com.ixlara.ecat.core.data.domainentities.dtos;

import com.ixlara.ecat.core.data.domainentities.BaseEntity;
import com.ixlara.ecat.core.data.domainentities.MenuItem;
import com.ixlara.ecat.core.data.domainentities.interfaces.IEntity;

public class MenuItemDTO extends BaseEntityDTO {

    public MenuItemDTO() {
    }

    @Override
    protected BaseEntity createEntity() {
        return new MenuItem();
    }

    @Override
    public void fromEntity(BaseEntity be, boolean copyImages) {

    }

    @Override
    public void fromEntity(IEntity entity, boolean copyImages) {

    }

    @Override
    public BaseEntity toEntity2() {
        return null;
    }

    @Override
    public IEntity toEntity() {
        return null;
    }
}
