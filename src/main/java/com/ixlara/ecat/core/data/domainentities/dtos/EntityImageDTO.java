/*
 * Converts between an EntityImage and its transfer form, carrying the owner guid and the included
 * image types on top of the base entity fields. Both fromEntity overloads end in copyFrom, and
 * both toEntity variants end in buildEntity. When copyImages is set, each image type the entity
 * lists is looked up in the bitmap cache and sent as an encoded string; buildEntity does not read
 * those strings back.
 */
package com.ixlara.ecat.core.data.domainentities.dtos;

import android.graphics.Bitmap;

import com.ixlara.ecat.core.data.domainentities.BaseEntity;
import com.ixlara.ecat.core.data.domainentities.EntityImage;
import com.ixlara.ecat.core.data.domainentities.interfaces.IEntity;
import com.ixlara.ecat.core.image.ResourceFromEntityImage;

import unnamed.ImageManager;
import unnamed.ImageViewHelper;
import unnamed.SerializationUtils;

public class EntityImageDTO extends BaseEntityDTO {

    private String userGuid;

    /**
     * String form of the image types; copyFrom uses the entity's getTypeList, not this field, to
     * decide which images to encode.
     */
    private String typesIncluded;
    /** Encoded bytes of the cropped image, filled only when images are copied */
    public String croppedImageBytes;
    /** Encoded bytes of the source image, filled only when images are copied */
    public String sourceImageBytes;

    public EntityImageDTO() {
    }

    @Override
    protected BaseEntity createEntity() {
        return new EntityImage();
    }

    @Override
    public void fromEntity(BaseEntity be, boolean copyImages) {
        copyFrom((EntityImage) be, copyImages);
    }

    @Override
    public void fromEntity(IEntity entity, boolean copyImages) {
        copyFrom((EntityImage) entity, copyImages);
    }

    @Override
    public BaseEntity toEntity2() {
        return buildEntity();
    }

    @Override
    public IEntity toEntity() {
        return buildEntity();
    }

    private void copyFrom(EntityImage entityImage, boolean copyImages) {
        super.fromEntity(entityImage, copyImages);

        userGuid = entityImage.userGuid;
        typesIncluded = entityImage.typesIncluded;

        if (copyImages == true) {
            if (entityImage.getTypeList().contains(EntityImage.ServerImageType.CROPPED) == true) {
                // The cached bitmap is found by this entity's resource key for the type, turned
                // into bytes and encoded as a string; CROPPED and SOURCE are handled the same way,
                // each only if it is listed.
                ResourceFromEntityImage rfei = new ResourceFromEntityImage(entityImage, EntityImage.ServerImageType.CROPPED);
                Bitmap entityBitmap = ImageManager.findCachedBitmap(rfei.getResourceKey(), EntityImage.ServerImageType.CROPPED, null);
                byte[] croppedImageBytesOrig = ImageViewHelper.bitmapToBytes(entityBitmap);
                croppedImageBytes = SerializationUtils.encodeToString(croppedImageBytesOrig);
            }

            if (entityImage.getTypeList().contains(EntityImage.ServerImageType.SOURCE) == true) {
                ResourceFromEntityImage rfei = new ResourceFromEntityImage(entityImage, EntityImage.ServerImageType.SOURCE);
                Bitmap entityBitmap = ImageManager.findCachedBitmap(rfei.getResourceKey(), EntityImage.ServerImageType.SOURCE, null);
                byte[] sourceImageBytesOrig = ImageViewHelper.bitmapToBytes(entityBitmap);
                sourceImageBytes = SerializationUtils.encodeToString(sourceImageBytesOrig);
            }
        }
    }

    private EntityImage buildEntity() {
        // The base conversion's result is cast to EntityImage, the type createEntity supplies, and
        // is then given the owner and the types.
        EntityImage entityImage = (EntityImage) super.toEntity2();

        entityImage.userGuid = userGuid;
        entityImage.setTypesIncluded(typesIncluded);

        return entityImage;
    }
}
