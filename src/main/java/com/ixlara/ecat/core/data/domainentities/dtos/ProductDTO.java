/*
 * Carries a Product's fields in flat form: fromEntity copies a Product in, and toEntity or
 * toEntity2 builds a Product back out. Folder and image links travel only as guids and are looked
 * up again through EntityRepository on the way back. Status travels as a ProductStatus ordinal,
 * while the Product holds a code that ProductStatus.fromCode translates.
 */
package com.ixlara.ecat.core.data.domainentities.dtos;

import android.text.TextUtils;

import com.ixlara.ecat.core.data.domainentities.BaseEntity;
import com.ixlara.ecat.core.data.domainentities.EntityImage;
import com.ixlara.ecat.core.data.domainentities.Folder;
import com.ixlara.ecat.core.data.domainentities.Product;
import com.ixlara.ecat.core.data.domainentities.interfaces.IEntity;

import unnamed.EntityRepository;

public class ProductDTO extends BaseEntityDTO {
    private String name;
    private String description;
    private String tags;
    private String code;
    private String priceArraySerialized;
    private String modifierPriceArraySerialized;
    private String visible;
    private String allowOrdering;
    /**
     * Ordinal of Product.ProductStatus, not the product's own status code; toProduct indexes
     * values() with it, so an out-of-range number throws ArrayIndexOutOfBoundsException.
     */
    private int status;
    private int customOrdering;
    private int iconImageType;
    private int iconImageColor;
    private String videoTitle;
    private String videoUrl;
    private String paramsSerialized;
    private String folderGuid;
    private String imageGuid;

    /**
     * Both overloads cast to Product, so any other entity type fails with ClassCastException.
     */
    @Override
    public final void fromEntity(IEntity entity, boolean copyAllProperties) {
        copyFrom((Product) entity, copyAllProperties);
    }

    @Override
    public final void fromEntity(BaseEntity entity, boolean copyAllProperties) {
        copyFrom((Product) entity, copyAllProperties);
    }

    @Override
    protected final BaseEntity createEntity() {
        return new Product();
    }

    @Override
    public final IEntity toEntity() {
        return toProduct();
    }

    @Override
    public final BaseEntity toEntity2() {
        return toProduct();
    }

    private void copyFrom(Product product, boolean copyAllProperties) {
        super.fromEntity(product, copyAllProperties);
        this.name = product.name;
        this.description = product.description;
        this.tags = product.tags;
        this.code = product.code;
        // TextUtils.isEmpty treats null and zero-length alike, so an empty serialized price array
        // is carried as null rather than as an empty string.
        this.priceArraySerialized = TextUtils.isEmpty(product.priceArraySerialized) ? null : product.priceArraySerialized;
        this.modifierPriceArraySerialized = TextUtils.isEmpty(product.modifierPriceArraySerialized) ? null : product.modifierPriceArraySerialized;
        this.visible = product.visible;
        this.allowOrdering = product.allowOrdering;
        // The product's status code maps through fromCode to its constant, and that constant's
        // position in ProductStatus.values() is what the DTO stores.
        this.status = Product.ProductStatus.fromCode(product.status).ordinal();
        this.customOrdering = product.customOrdering;
        this.iconImageType = product.iconImageType;
        this.iconImageColor = product.iconImageColor;
        this.videoTitle = product.videoTitle;
        this.videoUrl = product.videoUrl;
        this.paramsSerialized = TextUtils.isEmpty(product.paramsSerialized) ? null : product.paramsSerialized;
        Folder folder = product.getFolder();
        // A product with no folder yields a null folderGuid; the image below is handled the same
        // way.
        this.folderGuid = folder == null ? null : folder.guid;
        EntityImage image = product.getImage();
        this.imageGuid = image == null ? null : image.guid;
    }

    private Product toProduct() {
        // The cast needs super.toEntity2() to return a Product, else ClassCastException; the
        // product fields below overwrite whatever it already holds.
        Product product = (Product) super.toEntity2();
        product.name = this.name;
        product.description = this.description;
        product.tags = this.tags;
        product.code = this.code;
        // Reset the cached lists so they are rebuilt from the serialized values
        product.mPriceListCached = null;
        product.priceArraySerialized = this.priceArraySerialized;
        product.mModifierPriceListCached = null;
        product.modifierPriceArraySerialized = this.modifierPriceArraySerialized;
        product.visible = this.visible;
        product.allowOrdering = this.allowOrdering;
        // Reverses the ordinal encoding from copyFrom; setStatus receives the enum constant rather
        // than a raw code.
        product.setStatus(Product.ProductStatus.values()[this.status]);
        product.customOrdering = this.customOrdering;
        product.iconImageType = this.iconImageType;
        product.iconImageColor = this.iconImageColor;
        product.videoTitle = this.videoTitle;
        product.videoUrl = this.videoUrl;
        // Cleared for the same reason as the two price caches, before paramsSerialized is
        // replaced.
        product.mParamsCached = null;
        product.paramsSerialized = this.paramsSerialized;

        // Links are restored from the guids through EntityRepository.findOrCreateByGuid instead of
        // being carried as objects in the DTO.
        product.setFolder(EntityRepository.findOrCreateByGuid(Folder.class, this.folderGuid));
        product.setImage(EntityRepository.findOrCreateByGuid(EntityImage.class, this.imageGuid));

        return product;
    }
}
