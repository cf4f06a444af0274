/*
 * Get and set access to the EntityImage attached to an entity.
 */
package com.ixlara.ecat.core.data.domainentities.interfaces;

import com.ixlara.ecat.core.data.domainentities.EntityImage;

public interface IEntityWithImage {

    void setImage(EntityImage image);
    EntityImage getImage();

}
