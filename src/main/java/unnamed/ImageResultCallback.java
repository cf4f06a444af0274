/*
 * Completion callback for the async image load started by BackgroundImageHelper.loadImage. It
 * treats the result as a Bitmap and posts an ImageResultRunnable to the stored handler, so the
 * ImageView is updated on that handler's thread instead of the one that delivers the result.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.widget.ImageView;

import unnamed.ImageManager.ImageParams;
import unnamed.ImageViewHelper.ResultCallback;

final class ImageResultCallback implements ResultCallback {

	final Handler handler;
	final ImageView view;
	final Context context;
	final int drawableId;
	final ImageParams params;

	ImageResultCallback(final Handler handler, final ImageView view, final Context context,
			final int drawableId, final ImageParams params) {
		this.handler = handler;
		this.view = view;
		this.context = context;
		this.drawableId = drawableId;
		this.params = params;
	}

	@Override
	public void onResult(Object object) {
		// The cast fails if anything other than a Bitmap or null is delivered.
		final Bitmap bitmap = (Bitmap) object;
		handler.post(new ImageResultRunnable(ImageResultCallback.this, bitmap));
	}
}
