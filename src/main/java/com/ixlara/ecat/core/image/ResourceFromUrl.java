/*
 * Wraps a name, a type and a URL string as an image resource and works out the server image type
 * from the end of the name.
 */
package com.ixlara.ecat.core.image;

import android.text.TextUtils;

import com.ixlara.ecat.core.data.domainentities.EntityImage.ServerImageType;
import com.ixlara.ecat.core.data.domainentities.interfaces.IImageSubtype;
import com.ixlara.ecat.core.data.domainentities.interfaces.IResource;

/** Resource object created from a URL. */
public class ResourceFromUrl implements IImageSubtype, IResource {

    /** Title of the resource. */
    private String mName;
    /** Type of the resource. */
    private String mType;
    /** URL of the resource. */
    private String mUrl;

    @Override
    public final String getTitle() {
        return mName;
    }

    @Override
    public final String getUrl() {
        return mType;
    }

    @Override
    public final String getType() {
        return mUrl;
    }

    /**
     * The name's ending is compared with each enum name in lowercase, CROPPED first. A title such
     * as "abc_cropped", the guid_type form that ResourceFromEntityImage builds, gives CROPPED and
     * "abc_source" gives SOURCE. An empty or null name, or any other ending, gives null.
     */
    @Override
    public final ServerImageType getServerImageType() {

        ServerImageType type = null;

        if (!TextUtils.isEmpty(mName)) {

            if (mName.endsWith(ServerImageType.CROPPED.name().toLowerCase())) {

                type = ServerImageType.CROPPED;
            } else if (mName.endsWith(ServerImageType.SOURCE.name().toLowerCase())) {

                type = ServerImageType.SOURCE;
            }
        }

        return type;
    }
}
