package com.ixlara.ecat.core.image;

import android.text.TextUtils;

import com.ixlara.ecat.core.data.domainentities.EntityImage;
import com.ixlara.ecat.core.data.domainentities.EntityImage.ClientImageType;
import com.ixlara.ecat.core.data.domainentities.EntityImage.ServerImageType;
import com.ixlara.ecat.core.data.domainentities.interfaces.IImageSubtype;
import com.ixlara.ecat.core.data.domainentities.interfaces.IResource;

import unnamed.AppInitializer;
import unnamed.ImageManager;
import unnamed.UrlHelper;

/** Resource object created from an entity image. */
public class ResourceFromEntityImage implements IImageSubtype, IResource {
    
	/** Entity used to create this resource. */
    private EntityImage mEntityImage;
    /** Image type of this resource. */
    private EntityImage.ServerImageType mServerImageType;
    
    /**
     * Creates a resource with an entity and image type.
     * 
     * @param entityImage Entity image used to created this resource. 
     * @param serverImageType Image type of this resource.
     */
    public ResourceFromEntityImage(EntityImage entityImage, ServerImageType serverImageType) {
        mEntityImage = entityImage;
        mServerImageType = serverImageType;
    }
    
    /**
     * Creates a resource with an entity and image type.
     * 
     * @param entityImage Entity image used to created this resource.
     * @param clientImageType Image type of this resource.
     */
    public ResourceFromEntityImage(EntityImage entityImage, ClientImageType clientImageType) {
        // The client type is mapped once to a server type, which is what the title, URL and
        // availability checks use.
        this(entityImage, ImageManager.toServerType(clientImageType));
    }
    
    @Override
    public final String getTitle() {

        String title = null;

        // Null unless the image is available. For guid "abc" and CROPPED the title is
        // "abc_cropped", the ending ResourceFromUrl parses back.
        if (isImageAvailable(mEntityImage, mServerImageType)) {
            final String entityGuid = mEntityImage.guid;
            final String aTitle = entityGuid;
            final ServerImageType aType = mServerImageType;

            if (!TextUtils.isEmpty(aTitle) && aType != null) {
                title = aTitle + "_" + aType.name().toLowerCase();
            }
        }

        return title;
    }
    
    @Override
    public final String getUrl() {
        // Fixed extension; getType appends the same "jpg" to the file name.
        return "jpg";
    }

    @Override
    public final String getType() {

        String url = null;

        // Builds main server URL + "menudroid/" + catalog name + "/" + userGuid + "/" + title +
        // ".jpg", or returns null when the image is unavailable or userGuid or title is empty.
        if (isImageAvailable(mEntityImage, mServerImageType)) {
            final String userGuid = mEntityImage.userGuid;
            final String title = getTitle();
            final String type = "jpg";

            if (!TextUtils.isEmpty(userGuid) && !TextUtils.isEmpty(title)
                    && !TextUtils.isEmpty(type)) {
                
                String baseUrl = UrlHelper.getMainServerUrl() + "menudroid/" + AppInitializer.getAppConfig().getCatalogName() + "/";
                url = baseUrl + userGuid + "/" + title + "." + type;
            }
        }

        return url;
    }

    @Override
    public final ServerImageType getServerImageType() {
        return mServerImageType;
    }

    /**
     * False for a null entity, an empty guid, a deleted entity, or an entity whose type list lacks
     * the needed server type.
     */
    private static boolean isImageAvailable(final EntityImage entityImage,
            final ServerImageType neededImageType) {

        return entityImage != null && !TextUtils.isEmpty(entityImage.guid)
                && !entityImage.isDeleted && entityImage.getTypeList().contains(neededImageType);
    }

    /** The key the image caches file this image under: its title. */
    public final String getCacheKey() {
        return getTitle();
    }

    /** Same as getCacheKey(). */
    public final String getKey() {
        return getTitle();
    }

    /** Same as getCacheKey(). */
    public final String getResourceKey() {
        return getTitle();
    }
}
