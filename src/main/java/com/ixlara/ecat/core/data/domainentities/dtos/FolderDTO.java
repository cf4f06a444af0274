/*
 * Converts between a Folder and its transfer form. Booleans travel as 0 or 1, the status as a
 * FolderStatus ordinal, and the parent folder and the image as guids that buildEntity resolves
 * through EntityRepository.findOrCreateByGuid. Both fromEntity overloads end in copyFrom, and both
 * toEntity variants end in buildEntity.
 */
package com.ixlara.ecat.core.data.domainentities.dtos;

import android.text.TextUtils;

import com.ixlara.ecat.core.data.domainentities.BaseEntity;
import com.ixlara.ecat.core.data.domainentities.EntityImage;
import com.ixlara.ecat.core.data.domainentities.Folder;
import com.ixlara.ecat.core.data.domainentities.interfaces.IEntity;

import unnamed.EntityRepository;

public class FolderDTO extends BaseEntityDTO {

    private String name;
    private String description;
    private int includeTaggedItems;
    private String filteringTags;
    private String visible;
    private String allowOrdering;
    private int status;
    private int customOrdering;
    private String imageGuid;
    private int iconImageType;
    private int iconImageColor;
    private String paramsSerialized;
    private String parentFolderGuid;

    public FolderDTO() {
    }

    @Override
    protected BaseEntity createEntity() {
        return new Folder();
    }

    @Override
    public void fromEntity(BaseEntity be, boolean copyImages) {
        copyFrom((Folder) be, copyImages);
    }

    @Override
    public void fromEntity(IEntity entity, boolean copyImages) {
        copyFrom((Folder) entity, copyImages);
    }

    @Override
    public BaseEntity toEntity2() {
        return buildEntity();
    }

    @Override
    public IEntity toEntity() {
        return buildEntity();
    }

    private void copyFrom(Folder folder, boolean copyImages) {
        super.fromEntity(folder, copyImages);

        name = folder.name;
        description = folder.description;
        // Stored as 1 or 0; buildEntity treats only 1 as true, so a value of 2 would read back as
        // false.
        includeTaggedItems = folder.includeTaggedItems ? 1 : 0;
        filteringTags = folder.filteringTags;
        visible = folder.visible;
        allowOrdering = folder.allowOrdering;
        // The wire value is the ordinal, not the code value: the stored code is mapped to its
        // FolderStatus and then to its position, so reordering FolderStatus changes what every
        // status means.
        status = Folder.FolderStatus.fromCodeValue(folder.status).ordinal();
        customOrdering = folder.customOrdering;
        iconImageType = folder.iconImageType;
        iconImageColor = folder.iconImageColor;
        // An empty params string is sent as null.
        paramsSerialized = TextUtils.isEmpty(folder.paramsSerialized) ? null : folder.paramsSerialized;
        BaseEntity parentEntity = folder.getFolder();
        // No parent, or no image, gives a null guid.
        parentFolderGuid = parentEntity == null ? null : parentEntity.guid;
        BaseEntity entityImage = folder.getImage();
        imageGuid = entityImage == null ? null : entityImage.guid;
    }

    private Folder buildEntity() {
        Folder folder = (Folder) super.toEntity2();

        folder.name = name;
        folder.description = description;
        folder.includeTaggedItems = includeTaggedItems == 1;
        folder.filteringTags = filteringTags;
        folder.visible = visible;
        folder.allowOrdering = allowOrdering;
        // values()[status] throws ArrayIndexOutOfBoundsException for an ordinal outside the enum.
        folder.setStatus(Folder.FolderStatus.values()[status]);
        folder.customOrdering = customOrdering;
        folder.iconImageType = iconImageType;
        folder.iconImageColor = iconImageColor;
        // Drop the cached params so they are parsed again from the new serialized value
        folder.mParamsCached = null;
        folder.paramsSerialized = paramsSerialized;
        // The parent and the image are resolved by guid through the repository rather than copied
        // as objects.
        folder.setParent(EntityRepository.findOrCreateByGuid(Folder.class, parentFolderGuid));
        folder.setImage(EntityRepository.findOrCreateByGuid(EntityImage.class, imageGuid));

        return folder;
    }
}
