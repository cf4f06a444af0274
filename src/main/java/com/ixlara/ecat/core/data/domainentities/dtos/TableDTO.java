/*
 * Moves a Table between entity and DTO form: fromEntity copies name, description, status and image
 * guid in, and toEntity or toEntity2 rebuilds a Table out. Status is stored as the
 * OrderLocationStatus ordinal, and the image is looked up again from its guid through
 * EntityRepository.
 */
package com.ixlara.ecat.core.data.domainentities.dtos;

import com.ixlara.ecat.core.data.domainentities.BaseEntity;
import com.ixlara.ecat.core.data.domainentities.EntityImage;
import com.ixlara.ecat.core.data.domainentities.Table;
import com.ixlara.ecat.core.data.domainentities.interfaces.IEntity;

import unnamed.EntityRepository;

public class TableDTO extends BaseEntityDTO {
    private String name;
    private String description;
    private int status;
    private String imageGuid;

    /**
     * Both overloads cast to Table; any other entity type throws ClassCastException.
     */
    @Override
    public final void fromEntity(IEntity entity, boolean copyAllProperties) {
        copyFrom((Table) entity, copyAllProperties);
    }

    @Override
    public final void fromEntity(BaseEntity entity, boolean copyAllProperties) {
        copyFrom((Table) entity, copyAllProperties);
    }

    @Override
    protected final BaseEntity createEntity() {
        return new Table();
    }

    @Override
    public final IEntity toEntity() {
        return toTable();
    }

    @Override
    public final BaseEntity toEntity2() {
        return toTable();
    }

    private void copyFrom(Table table, boolean copyAllProperties) {
        super.fromEntity(table, copyAllProperties);
        this.name = table.name;
        this.description = table.description;
        // The table's code becomes an ordinal here; toTable indexes values() with it, so an
        // out-of-range value throws.
        this.status = Table.OrderLocationStatus.fromCode(table.status).ordinal();
        EntityImage image = table.getImage();
        // A table without an image gives a null imageGuid.
        this.imageGuid = image == null ? null : image.guid;
    }

    private Table toTable() {
        // Requires the base conversion to yield a Table, else ClassCastException.
        Table table = (Table) super.toEntity2();
        table.name = this.name;
        table.description = this.description;
        table.setStatus(Table.OrderLocationStatus.values()[this.status]);
        table.setImage(EntityRepository.findOrCreateByGuid(EntityImage.class, this.imageGuid));

        return table;
    }
}
