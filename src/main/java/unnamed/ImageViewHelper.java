package unnamed;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.res.ResourcesCompat;
import android.widget.ImageView;

import com.ixlara.ecat.core.data.domainentities.EntityImage;
import com.ixlara.ecat.core.data.domainentities.EntityImage.ClientImageType;
import com.ixlara.ecat.core.data.domainentities.interfaces.IResource;
import com.ixlara.ecat.core.image.ResourceFromEntityImage;
import com.ixlara.ecat.core.widgets.AsyncImageView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Puts entity images, icons and bitmaps into image views, on top of ImageManager: a cached image is
 * shown at once, otherwise the default drawable is shown while the image loads.
 */
public class ImageViewHelper {

	private static final String TAG = ImageViewHelper.class.getSimpleName();

	/**
	 * The title of the image each plain ImageView waits for, so a recycled row ignores a result
	 * that was asked for an earlier item.
	 */
	private static final Map<ImageView, String> pendingTitles = new WeakHashMap<>();

	/**
	 * Receives the result of an asynchronous action: a loaded bitmap (null when loading failed) or
	 * the item a picker chose.
	 */
	public interface ResultCallback<T> {
		void onResult(T result);
	}

	protected ImageViewHelper() {
	}

	// region Decoding

	/** Options for decoding downloaded images: full colour, no density scaling. */
	public static BitmapFactory.Options createDecodeOptions() {
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		options.inDither = true;
		options.inScaled = false;
		options.inJustDecodeBounds = false;
		return options;
	}

	/** The largest power of two that keeps the decoded image at least as big as the request. */
	private static int computeSampleSize(final BitmapFactory.Options bounds, final int reqWidth, final int reqHeight) {
		int sampleSize = 1;
		if (reqWidth > 0 && reqHeight > 0) {
			while (bounds.outWidth / (sampleSize * 2) >= reqWidth && bounds.outHeight / (sampleSize * 2) >= reqHeight) {
				sampleSize *= 2;
			}
		}
		return sampleSize;
	}

	/** Decodes a drawable resource, sub-sampled to about the requested size. */
	public static Bitmap decodeSampledResource(final Resources resources, final int resId, final int reqWidth, final int reqHeight) {
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(resources, resId, options);
		options.inSampleSize = computeSampleSize(options, reqWidth, reqHeight);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeResource(resources, resId, options);
	}

	/**
	 * Decodes the image behind a content or file URI, sub-sampled to about the requested size.
	 * Returns null when the URI cannot be read or holds no image.
	 */
	public static Bitmap decodeSampledUri(final Context context, final Uri uri, final int reqWidth, final int reqHeight) {
		InputStream stream = null;
		try {
			final BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			stream = context.getContentResolver().openInputStream(uri);
			BitmapFactory.decodeStream(stream, null, options);
			IoUtils.closeQuietly(stream);
			options.inSampleSize = computeSampleSize(options, reqWidth, reqHeight);
			options.inJustDecodeBounds = false;
			stream = context.getContentResolver().openInputStream(uri);
			return BitmapFactory.decodeStream(stream, null, options);
		}
		catch (final Exception e) {
			Logger.logError(TAG, e);
			return null;
		}
		finally {
			IoUtils.closeQuietly(stream);
		}
	}

	/** JPEG bytes of the bitmap, the form images are stored and sent in; null for no bitmap. */
	public static byte[] bitmapToBytes(final Bitmap bitmap) {
		if (bitmap == null || bitmap.isRecycled()) {
			return null;
		}
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}

	// endregion Decoding

	// region Image availability

	/** Whether the entity image can be shown as the given client type. */
	public static boolean hasClientImage(final EntityImage image, final ClientImageType type) {
		return new ResourceFromEntityImage(image, type).getType() != null;
	}

	/** Whether the entity image has the given server-side image. */
	public static boolean hasServerImage(final EntityImage image, final EntityImage.ServerImageType type) {
		return new ResourceFromEntityImage(image, type).getType() != null;
	}

	/** Big, bigger, large and original images get the large icons as placeholders. */
	public static boolean isLargeImageType(final ClientImageType type) {
		if (type == null) {
			return false;
		}
		switch (type) {
			case BIG_SQUARE:
			case BIG_ROUNDED:
			case BIG_ROUNDED_10_PERCENT:
			case BIGGER_SQUARE:
			case BIGGER_ROUNDED:
			case BIGGER_ROUNDED_10_PERCENT:
			case LARGE_SQUARE:
			case LARGE_SQUARE_BLURRED:
			case ORIGINAL:
				return true;
			default:
				return false;
		}
	}

	/** The size an image of the type is processed at when its view has not been laid out yet. */
	private static ImageManager.ImageSize defaultSize(final Context context, final ClientImageType type) {
		final Resources resources = context.getResources();
		switch (type) {
			case THUMBNAIL_SQUARE:
			case THUMBNAIL_ROUNDED:
			case THUMBNAIL_ROUNDED_10_PERCENT:
				return new ImageManager.ImageSize(resources.getDimensionPixelSize(R.dimen.image_size_thumbnail));
			case SMALL_SQUARE:
			case SMALL_ROUNDED:
			case SMALL_ROUNDED_10_PERCENT:
				return new ImageManager.ImageSize(resources.getDimensionPixelSize(R.dimen.image_size_small));
			case MEDIUM_SQUARE:
			case MEDIUM_ROUNDED:
			case MEDIUM_ROUNDED_10_PERCENT:
				return new ImageManager.ImageSize(resources.getDimensionPixelSize(R.dimen.image_size_medium));
			case BIG_SQUARE:
			case BIG_ROUNDED:
			case BIG_ROUNDED_10_PERCENT:
				return new ImageManager.ImageSize(resources.getDimensionPixelSize(R.dimen.image_size_big));
			case BIGGER_SQUARE:
			case BIGGER_ROUNDED:
			case BIGGER_ROUNDED_10_PERCENT:
				return new ImageManager.ImageSize(resources.getDimensionPixelSize(R.dimen.image_size_bigger));
			default:
				return new ImageManager.ImageSize((int) DisplayUtils.getScreenWidthPx(context),
						(int) DisplayUtils.getScreenHeightPx(context));
		}
	}

	// endregion Image availability

	// region Setting images

	/** Shows the bitmap, or the default drawable when there is none. */
	public static void setBitmapOrDefault(final ImageView view, final Drawable defaultDrawable, final Bitmap bitmap,
			final ClientImageType clientImageType) {
		if (view == null) {
			return;
		}
		if (bitmap != null && !bitmap.isRecycled()) {
			view.setImageBitmap(bitmap);
		}
		else {
			view.setImageDrawable(defaultDrawable);
		}
	}

	/** Detaches the view from any image it loads and clears what it shows. */
	public static void releaseViewDrawables(final ImageView view) {
		if (view == null) {
			return;
		}
		if (view instanceof AsyncImageView) {
			((AsyncImageView) view).reset();
		}
		synchronized (pendingTitles) {
			pendingTitles.remove(view);
		}
		view.setImageDrawable(null);
	}

	/** Shows a fixed icon, dropping any image the view was loading. */
	public static void setIconDrawable(final ImageView view, final Drawable drawable) {
		releaseViewDrawables(view);
		if (view != null) {
			view.setImageDrawable(drawable);
		}
	}

	/** Shows a drawable resource, tinted with the colour when one is given. */
	public static void setResourceImage(final ImageView view, final int resId, final Integer color) {
		if (view == null || resId == 0) {
			setIconDrawable(view, null);
			return;
		}
		final Context context = view.getContext();
		final Drawable drawable = color == null ? ResourcesCompat.getDrawable(context.getResources(), resId, context.getTheme())
				: DrawableTints.loadTintedDrawable(context, resId, color, null);
		setIconDrawable(view, drawable);
	}

	/** Sets the view's alpha as a fraction; null restores full opacity. */
	public static void setImageAlpha(final ImageView view, final Float alpha) {
		if (view != null) {
			view.setAlpha(alpha == null ? 1f : alpha);
		}
	}

	/**
	 * Shows the entity image of the given type: from the cache at once, or the default drawable
	 * while it downloads. Without an image of that type the default drawable stays.
	 */
	public static void setEntityImage(final ImageView view, final Object entity, final EntityImage image,
			final ClientImageType type, final Drawable defaultDrawable) {
		setEntityImageWithAlpha(view, entity, image, type, defaultDrawable, null);
	}

	/**
	 * As setEntityImage, drawn with the given alpha (0 to 255; null is opaque), which dims an image
	 * the licence does not let show.
	 */
	public static void setEntityImageWithAlpha(final ImageView view, final Object entity, final EntityImage image,
			final ClientImageType type, final Drawable defaultDrawable, final Integer alpha) {
		if (view == null) {
			return;
		}
		view.setImageAlpha(alpha == null ? 255 : alpha);
		final boolean hasImage = image != null && type != null && hasClientImage(image, type);
		if (view instanceof AsyncImageView) {
			final AsyncImageView asyncView = (AsyncImageView) view;
			asyncView.reset();
			asyncView.setDefaultImageDrawable(defaultDrawable, true);
			if (hasImage) {
				asyncView.loadImage(new ResourceFromEntityImage(image, type), type);
			}
			return;
		}
		if (!hasImage) {
			synchronized (pendingTitles) {
				pendingTitles.remove(view);
			}
			view.setImageDrawable(defaultDrawable);
			return;
		}
		final ResourceFromEntityImage resource = new ResourceFromEntityImage(image, type);
		final ImageManager.ImageSize viewSize = new ImageManager.ImageSize(view);
		final ImageManager.ImageParams params = new ImageManager.ImageParams(
				viewSize.isValid() ? viewSize : defaultSize(view.getContext(), type), type);
		final Bitmap cached = ImageManager.getBitmap(resource, params);
		if (cached != null) {
			synchronized (pendingTitles) {
				pendingTitles.remove(view);
			}
			view.setImageBitmap(cached);
			return;
		}
		view.setImageDrawable(defaultDrawable);
		final String title = resource.getTitle();
		synchronized (pendingTitles) {
			pendingTitles.put(view, title);
		}
		loadImageAsync(view.getContext(), resource, type, params.size, new ResultCallback<Bitmap>() {
			@Override
			public void onResult(final Bitmap bitmap) {
				final boolean stillWanted;
				synchronized (pendingTitles) {
					stillWanted = title.equals(pendingTitles.get(view));
					if (stillWanted) {
						pendingTitles.remove(view);
					}
				}
				if (stillWanted) {
					setBitmapOrDefault(view, defaultDrawable, bitmap, type);
				}
			}
		});
	}

	/**
	 * Downloads the resource through ImageManager and hands the bitmap, processed for the client
	 * type and size, to the callback on the calling thread (null when loading failed). The calling
	 * thread must have a Looper.
	 */
	public static void loadImageAsync(final Context context, final IResource resource, final ClientImageType clientType,
			final ImageManager.ImageSize size, final ResultCallback callback) {
		final Handler handler = new Handler(Looper.myLooper() == null ? Looper.getMainLooper() : Looper.myLooper());
		final ImageRequest[] request = new ImageRequest[1];
		final ImageRequest.RequestListener listener = new ImageRequest.RequestListener() {
			private boolean done;

			@Override
			public void onSuccess(final Bitmap bitmap) {
				finish(bitmap == null ? null : ImageManager.getBitmap(resource, new ImageManager.ImageParams(size, clientType)));
			}

			@Override
			public void onError() {
				finish(null);
			}

			@Override
			public void onCancel() {
				finish(null);
			}

			private void finish(final Bitmap bitmap) {
				if (done) {
					return;
				}
				done = true;
				// The request is iterating its listeners now; detach afterwards.
				final ImageRequest.RequestListener self = this;
				handler.post(new Runnable() {
					@Override
					public void run() {
						request[0].removeListener(self);
					}
				});
				if (callback != null) {
					callback.onResult(bitmap);
				}
			}
		};
		request[0] = ImageManager.getInstance().request(resource, listener);
		request[0].start(context);
	}

	// endregion Setting images
}
