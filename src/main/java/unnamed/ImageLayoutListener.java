/*
 * Waits for a view's first layout before loading a background image, for views whose size was not
 * yet valid when the load was requested. On that layout it measures the view, works out the target
 * size, loads the resource at that size and then removes itself.
 */
package unnamed;

import android.view.View;
import android.view.ViewTreeObserver;

import com.ixlara.ecat.core.data.domainentities.EntityImage.ClientImageType;
import com.ixlara.ecat.core.data.domainentities.interfaces.IResource;

import unnamed.ImageManager.ImageSize;

final class ImageLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

	final View view;
	final boolean soft;
	final IResource resource;
	final ClientImageType clientImageType;

	ImageLayoutListener(final View view, final boolean soft, final IResource resource, final ClientImageType clientImageType) {
		this.view = view;
		this.soft = soft;
		this.resource = resource;
		this.clientImageType = clientImageType;
	}

	@Override
	public void onGlobalLayout() {
		// Update image size
		final ImageSize imageSize = new ImageSize(view);
		// A soft image is loaded at a quarter of the size in each dimension. For example, an
		// 800×600 view asks for 200×150, and integer division drops any remainder.
		final ImageSize newImageSize = soft ? new ImageSize(imageSize.width / 4, imageSize.height / 4) : imageSize;
		BackgroundImageHelper.loadResourceIntoView(view, resource, clientImageType, newImageSize);
		// Call once only
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
			view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
		}
		else {
			view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
		}
	}
}
