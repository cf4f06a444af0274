/*
 * Catalog entry contract adding a folder, icon type and colour, and string-valued visibility and
 * ordering flags to editable, named, imaged, synchronizable entities.
 */
package com.ixlara.ecat.core.data.domainentities.interfaces;

import com.ixlara.ecat.core.data.domainentities.Folder;

public interface ICatalogItem extends IEditableEntity, IEntityWithImage,
        IEntityWithNameDescription, ISynchronizable {

    String getVisible();
    Folder getFolder();

    int getIconImageType();
    void setIconImageType(int iconImageType);
    int getIconImageColor();
    void setIconImageColor(int iconImageColor);

    String getAllowOrdering();

    void setVisible(String visible);

}
