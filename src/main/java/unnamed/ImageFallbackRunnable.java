/*
 * Runs on the handler's thread once an image load has finished. It asks ImageManager for the
 * bitmap with the stored resource and params, and sets it as the stored view's background.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

final class ImageFallbackRunnable implements Runnable {

	final ImageFallbackCallback outer;

	ImageFallbackRunnable(final ImageFallbackCallback ImageFallbackCallback$this) {
		this.outer = ImageFallbackCallback$this;
	}

	@Override
	public void run() {
		// Read again here rather than passed in, so the drawable wraps whatever ImageManager
		// returns at this moment.
		Bitmap blurredBitmap = ImageManager.getBitmap(outer.resource, outer.params);
		BackgroundImageHelper.setViewBackground(outer.view,
				new BitmapDrawable(outer.view.getContext().getResources(), blurredBitmap));
	}
}
