/*
 * Shows the downloaded bitmap in the callback's ImageView. It passes the default drawable and the
 * bitmap to setBitmapOrDefault, which picks between them using the params' client type.
 */
package unnamed;

import android.graphics.Bitmap;
import android.support.v4.content.res.ResourcesCompat;

final class ImageResultRunnable implements Runnable {

	final ImageResultCallback outer;
	final Bitmap bitmap;

	ImageResultRunnable(final ImageResultCallback ImageResultCallback$this, final Bitmap bitmap) {
		this.outer = ImageResultCallback$this;
		this.bitmap = bitmap;
	}

	@Override
	public void run() {
		BackgroundImageHelper.setBitmapOrDefault(outer.view,
				ResourcesCompat.getDrawable(outer.context.getResources(), outer.drawableId, null),
				bitmap, outer.params.clientType);
	}
}
