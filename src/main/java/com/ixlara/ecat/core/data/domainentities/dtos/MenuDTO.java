/*
 * Converts between a Menu and its transfer form, carrying the owner guid, name and description on
 * top of the base entity fields. Both fromEntity overloads end in copyFrom, and both toEntity
 * variants end in buildEntity.
 */
package com.ixlara.ecat.core.data.domainentities.dtos;

import com.ixlara.ecat.core.data.domainentities.BaseEntity;
import com.ixlara.ecat.core.data.domainentities.Menu;
import com.ixlara.ecat.core.data.domainentities.interfaces.IEntity;

import unnamed.AnnotationMatchers;

public class MenuDTO extends BaseEntityDTO {

    private String userGuid;

    @AnnotationMatchers.Exclude
    private String name;

    @AnnotationMatchers.Exclude
    private String description;

    /**
     * The deprecated fields are neither filled by copyFrom nor read by buildEntity, so any value
     * they hold never reaches the Menu.
     */
    @AnnotationMatchers.Exclude
    @Deprecated
    private String taxArraySerialized;

    @AnnotationMatchers.Exclude
    @Deprecated
    private String currencyFormat;

    @AnnotationMatchers.Exclude
    @Deprecated
    private int isPublic;

    @AnnotationMatchers.Exclude
    @Deprecated
    private String nameToShow;

    @AnnotationMatchers.Exclude
    @Deprecated
    private int showTax;

    @AnnotationMatchers.Exclude
    @Deprecated
    private int applyTax;

    public MenuDTO() {
    }

    @Override
    protected BaseEntity createEntity() {
        return new Menu();
    }

    @Override
    public void fromEntity(BaseEntity be, boolean copyImages) {
        copyFrom((Menu) be, copyImages);
    }

    @Override
    public void fromEntity(IEntity entity, boolean copyImages) {
        copyFrom((Menu) entity, copyImages);
    }

    @Override
    public BaseEntity toEntity2() {
        return buildEntity();
    }

    @Override
    public IEntity toEntity() {
        return buildEntity();
    }

    private void copyFrom(Menu menu, boolean copyImages) {
        super.fromEntity(menu, copyImages);

        userGuid = menu.userGuid;

        // The Exclude annotation does not affect this mapping; name and description are copied
        // here and restored in buildEntity.
        name = menu.name;
        description = menu.description;
    }

    private Menu buildEntity() {
        // The base conversion's result is cast to Menu, the type createEntity supplies.
        Menu menu = (Menu) super.toEntity2();

        menu.userGuid = userGuid;

        menu.name = name;
        menu.description = description;

        return menu;
    }
}
