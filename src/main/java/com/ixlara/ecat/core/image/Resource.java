package com.ixlara.ecat.core.image;

import com.ixlara.ecat.core.data.domainentities.interfaces.IResource;

/**
 * Simple resource holding a name, a type and a URL.
 */
public class Resource implements IResource {

	/**
	 * Title of the resource.
	 */
	private String mName;
	/**
	 * Type of the resource.
	 */
	private String mType;
	/**
	 * URL of the resource.
	 */
	private String mUrl;

	/**
	 * Constructor
	 * 
	 * @param imageName
	 *            Image name of the resource.
	 * @param fileType
	 *            Type of the resource.
	 * @param fileExtension
	 *            URL of the resource.
	 */
	public Resource(String imageName, String fileType, String fileExtension) {
		// Arguments are returned by position: getTitle gives the first, getUrl the second and
		// getType the third, so AsyncImageView.SavedState rebuilds a resource with the same getter
		// values.
		mName = imageName;
		mType = fileType;
		mUrl = fileExtension;
	}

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
}
