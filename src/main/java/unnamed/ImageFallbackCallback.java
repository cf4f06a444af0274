/*
 * Receives the end of an async image load and posts an ImageFallbackRunnable to the handler it was
 * given. That runnable sets the view background from the bitmap now held by ImageManager.
 */
package unnamed;

import android.os.Handler;
import android.view.View;

import com.ixlara.ecat.core.data.domainentities.interfaces.IResource;

import unnamed.ImageManager.ImageParams;
import unnamed.ImageViewHelper.ResultCallback;

final class ImageFallbackCallback implements ResultCallback {

	final Handler handler;
	final IResource resource;
	final ImageParams params;
	final View view;

	ImageFallbackCallback(final Handler handler, final IResource resource, final ImageParams params,
			final View view) {
		this.handler = handler;
		this.resource = resource;
		this.params = params;
		this.view = view;
	}

	@Override
	public void onResult(Object object) {
		// The result object is ignored. The runnable fetches the bitmap from ImageManager again,
		// using the same params.
		handler.post(new ImageFallbackRunnable(ImageFallbackCallback.this));
	}
}
