package com.ixlara.ecat.core.data.domainentities.interfaces;

import com.ixlara.ecat.core.data.domainentities.EntityImage;

/**
 * A resource that knows which server-side image (source or cropped) it stands for, so a download
 * is processed and cached as that type.
 */
public interface IImageSubtype {

    EntityImage.ServerImageType getServerImageType();
}
