package unnamed;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.widget.ImageView;

/**
 * A BitmapTransform that scales the image and creates a bitmap of the same size as the specified image size parameter.
 */
public final class ImageScaleTransform implements BitmapTransform {
	/**
	 * Reused on every call instead of being allocated per bitmap; transform() resets the matrix
	 * before each use.
	 */
	private final Matrix matrix = new Matrix();
	private final RectF sourceRect = new RectF();
	private final RectF targetRect = new RectF();

	private int targetWidth;
	private int targetHeight;
	private ImageView.ScaleType scaleType;

	/**
	 * Creates a transformation to scale images as specified by the width, height and scale type.
	 * @param targetWidth  The width of the target bitmap
	 * @param targetHeight The height of the target bitmap.
	 * @param scaleType    The scale type to use.
	 */
	public ImageScaleTransform(int targetWidth, int targetHeight, ImageView.ScaleType scaleType) {
		this.targetWidth = targetWidth;
		this.targetHeight = targetHeight;
		this.scaleType = scaleType;
	}

	@Override
	public Bitmap transform(Bitmap bitmap) {
		// A null input yields null and no bitmap is allocated.
		if (bitmap == null) {
			return null;
		}

		this.matrix.reset();
		int sourceWidth = bitmap.getWidth();
		int sourceHeight = bitmap.getHeight();
		float scale;
		float dx = 0, dy = 0;
		int outWidth = this.targetWidth;
		int outHeight = this.targetHeight;

		switch (this.scaleType) {
			case CENTER:
				/** Center the image in the view, but perform no scaling. */
				dx = (int) ((this.targetWidth - sourceWidth) * 0.5f + 0.5f);
				dy = (int) ((this.targetHeight - sourceHeight) * 0.5f + 0.5f);
				this.matrix.setTranslate(dx, dy);
				break;
			case CENTER_CROP:
				/** Scale the image uniformly (maintain the image's aspect ratio) so that both dimensions (width and height) of the image will be equal to or larger than the corresponding dimension of the view (minus padding). The image is then centered in the view. */
				if (this.targetHeight * sourceWidth > this.targetWidth * sourceHeight) {
					scale = (float) this.targetHeight / (float) sourceHeight;
					dx = (this.targetWidth - sourceWidth * scale) * 0.5f;
				} else {
					scale = (float) this.targetWidth / (float) sourceWidth;
					dy = (this.targetHeight - sourceHeight * scale) * 0.5f;
				}
				this.matrix.setScale(scale, scale);
				this.matrix.postTranslate((int) (dx + 0.5f), (int) (dy + 0.5f));
				break;
			case CENTER_INSIDE:
				/**
				 * Scale the image uniformly (maintain the image's aspect ratio) so that both dimensions (width and height) of the image will be equal to or less than the corresponding dimension of the view (minus padding). The image is then centered in the view.
				 */
				scale = 1.0f;
				// Only shrinks and never enlarges. A 50x50 source in a 100x100 target keeps scale
				// 1 and is offset by 25 on each axis.
				if (sourceWidth > this.targetWidth || sourceHeight > this.targetHeight) {
					scale = Math.min((float) this.targetWidth / (float) sourceWidth, (float) this.targetHeight / (float) sourceHeight);
				}
				dx = (int) ((this.targetWidth - sourceWidth * scale) * 0.5f + 0.5f);
				dy = (int) ((this.targetHeight - sourceHeight * scale) * 0.5f + 0.5f);
				this.matrix.setScale(scale, scale);
				this.matrix.postTranslate(dx, dy);
				break;
			case FIT_CENTER:
				/**
				 * Scale the image uniformly (maintain the image's aspect ratio) so that both dimensions (width and height) of the image will be equal to or less than the corresponding dimension of the view (minus padding). The target size is reduced to the scaled image size.
				 */
				scale = 1.0f;
				if (sourceWidth > this.targetWidth || sourceHeight > this.targetHeight) {
					scale = Math.min((float) this.targetWidth / (float) sourceWidth, (float) this.targetHeight / (float) sourceHeight);
				}
				// Reduces the output size for this call only. Target 200x200 and source 400x200
				// give scale 0.5 and an output of 200x100. A 1000x1 source in 100x100 gives height
				// (int) 0.1 = 0, which is raised to 1 because createBitmap rejects a zero size.
				outWidth = Math.max(1, (int) (sourceWidth * scale));
				outHeight = Math.max(1, (int) (sourceHeight * scale));

				// The output now equals the truncated scaled size, so these offsets come from a
				// sub-pixel difference rounded half up.
				dx = (int) ((outWidth - sourceWidth * scale) * 0.5f + 0.5f);
				dy = (int) ((outHeight - sourceHeight * scale) * 0.5f + 0.5f);
				this.matrix.setScale(scale, scale);
				this.matrix.postTranslate(dx, dy);
				break;
			default: // FIT_XY and the other scale types
				/** Scale in X and Y independently, so that src matches dst exactly. This may change the aspect ratio of the src. */
				this.sourceRect.set(0, 0, sourceWidth, sourceHeight);
				this.targetRect.set(0, 0, this.targetWidth, this.targetHeight);
				this.matrix.setRectToRect(this.sourceRect, this.targetRect, Matrix.ScaleToFit.FILL);
		}

		// The output is always ARGB_8888 at the target size, whatever the input's config. Width
		// and height must be above zero.
		Bitmap out = Bitmap.createBitmap(outWidth, outHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(out);
		// Filtering smooths pixels when scaling, and dithering softens banding.
		canvas.drawBitmap(bitmap, this.matrix, new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG));

		return out;
	}
}
