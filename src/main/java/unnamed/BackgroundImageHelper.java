package unnamed;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.support.v4.content.res.ResourcesCompat;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import com.ixlara.ecat.core.data.domainentities.EntityImage;
import com.ixlara.ecat.core.data.domainentities.EntityImage.ClientImageType;
import com.ixlara.ecat.core.data.domainentities.interfaces.IResource;
import com.ixlara.ecat.core.image.ResourceFromEntityImage;

import unnamed.ImageManager.ImageParams;
import unnamed.ImageManager.ImageSize;

/**
 * Sets view backgrounds. It uses either a screen-sized default image or an entity image, sharp or
 * blurred.
 */
public final class BackgroundImageHelper extends ImageViewHelper {

	/**
	 * Decodes bg_home again on every call, sampled to the screen size in pixels.
	 */
	private static Bitmap createDefaultBackground() {
		final Context context = AppInitializer.getApplication();
		final int screenWidth = (int) DisplayUtils.getScreenWidthPx(context);
		final int screenHeight = (int) DisplayUtils.getScreenHeightPx(context);
		return decodeSampledResource(context.getResources(), R.drawable.bg_home, screenWidth, screenHeight);
	}

	/**
	 * Not cached; each call decodes a new bitmap.
	 */
	public static BitmapDrawable getDefaultBackgroundDrawable() {
		final Context context = AppInitializer.getApplication();
		final Bitmap bitmap = createDefaultBackground();
		return new BitmapDrawable(context.getResources(), bitmap);
	}

	/**
	 * Returns null on any failure. One fixed key is used, so views with the same size and type
	 * share the scaled default.
	 */
	private static Bitmap createBackgroundBitmap(final View view) {
		Bitmap bitmap;
		try {
			final ImageParams params = new ImageParams(new ImageSize(view),
					ClientImageType.LARGE_SQUARE, ScaleType.CENTER_CROP);
			final String defaultBgKey = "default_background";
			// Check for cached version of bitmap
			bitmap = ImageManager.findCachedBitmap(defaultBgKey, params.clientType, params.size);
			if (bitmap == null) {
				// Scale the default bitmap to the view
				final Bitmap defaultBitmap = createDefaultBackground();
				bitmap = ImageManager.applyTransform(defaultBitmap, params);
				// Cache bitmap
				ImageManager.cacheBitmap(defaultBgKey, params.clientType, bitmap);
			}
		}
		catch (final Exception e) {
			// Callers pass this null on to a BitmapDrawable unchanged.
			bitmap = null;
		}

		return bitmap;
	}

	/**
	 * When the view has no usable size yet, the background is applied once, after the first global
	 * layout.
	 */
	public static void applyBackground(final View view) {
		final ImageSize imageSize = new ImageSize(view);
		if (imageSize.isValid()) {
			// Set layout background
			setViewBackground(view, new BitmapDrawable(view.getResources(), createBackgroundBitmap(view)));
		}
		else if (view != null) {
			view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					// Delay until global layout complete
					setViewBackground(view, new BitmapDrawable(view.getResources(), createBackgroundBitmap(view)));
					// removeGlobalOnLayoutListener is the pre-Jelly Bean name. Removing the
					// listener makes the callback run only once.
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
						view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					}
					else {
						view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					}
				}
			});
		}
	}

	/**
	 * Returns true only when the resource has a type. A null context returns false and leaves the
	 * view untouched.
	 */
	public static boolean loadImage(final Context context, final IResource resource, final ClientImageType clientImageType,
			final ImageView view, final int defaultDrawableId) {
		if (context != null) {
			if (resource.getType() != null) {
				// Has an associated resource
				final ImageParams params = new ImageParams(new ImageSize(view), clientImageType);
				// Get bitmap
				final Bitmap bitmap = ImageManager.getBitmap(resource, params);
				if (bitmap == null) {
					// Start download
					final Handler handler = new Handler();
					// The default drawable is shown while the download runs.
					setBitmapOrDefault(view, ResourcesCompat.getDrawable(context.getResources(), defaultDrawableId, null),
							null, clientImageType);
					loadImageAsync(context, resource, params.clientType, params.size,
							new ImageResultCallback(handler, view, context, defaultDrawableId, params));
				}
				else {
					// Else, display bitmap
					setBitmapOrDefault(view, ResourcesCompat.getDrawable(context.getResources(), defaultDrawableId, null),
							bitmap, clientImageType);
				}
				return true;
			}
			// No resource type: shows the default image and returns false.
			setBitmapOrDefault(view, ResourcesCompat.getDrawable(context.getResources(), defaultDrawableId, null),
					null, clientImageType);
		}
		return false;
	}

	/**
	 * Returns null when the activity, its window or its decor view is missing.
	 */
	public static View getRootView(final Activity activity) {
		View rootView = null;
		if (activity != null && activity.getWindow() != null && activity.getWindow().getDecorView() != null) {
			rootView = activity.getWindow().getDecorView().getRootView();
		}
		return rootView;
	}

	public static void setViewBackground(final View view, final Drawable drawable) {
		// setBackground exists only from Jelly Bean. Older versions use setBackgroundDrawable.
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
			view.setBackgroundDrawable(drawable);
		}
		else {
			view.setBackground(drawable);
		}
	}

	/**
	 * soft selects the blurred type. The check builds a resource but loads nothing.
	 */
	public static boolean hasImage(final EntityImage image, final boolean soft) {
		return createResource(image, soft).getType() != null;
	}

	private static ResourceFromEntityImage createResource(final EntityImage image, final boolean soft) {
		final ClientImageType imageType = soft ? ClientImageType.LARGE_SQUARE_BLURRED :
			ClientImageType.LARGE_SQUARE;
		return new ResourceFromEntityImage(image, imageType);
	}

	/**
	 * Assigns the entity image to the specified view as background, blurring if necessary
	 * @param view View where to put the image
	 * @param entityImage EntityImage that provides the image
	 * @param soft Flag indicating whether the image should be blurred
	 * @return whether a cached version of the entity image exists, and has been applied to the view as background
	 */
	public static boolean loadImageIntoView(final View view, final EntityImage entityImage, final boolean soft) {
		final ResourceFromEntityImage resource = createResource(entityImage, soft);
		if (view != null && resource.getType() != null) {
			// Must match the type chosen in createResource.
			final ClientImageType clientImageType = soft ? ClientImageType.LARGE_SQUARE_BLURRED : ClientImageType.LARGE_SQUARE;
			final ImageSize imageSize = new ImageSize(view);
			// Blurred images load at a quarter of each side, using integer division. For example,
			// an 800×600 view loads at 200×150.
			final ImageSize newImageSize = soft ? new ImageSize(imageSize.width / 4, imageSize.height / 4) : imageSize;
			if (newImageSize.isValid()) {
				return loadResourceIntoView(view, resource, clientImageType, newImageSize);
			}
			// The size is not usable yet. It retries once after layout and returns false now.
			view.getViewTreeObserver().addOnGlobalLayoutListener(new ImageLayoutListener(view, soft, resource, clientImageType));
		}
		return false;
	}

	/**
	 * Assigns the image resource to the specified view as background, according to the image
	 * resource provided and the given size
	 * @param view View where to put the image
	 * @param resource IResource that provides the image url
	 * @param clientImageType Client image type to use
	 * @param imageSize Size to load the image at
	 * @return whether a cached version of the entity image exists, and has been applied to the view as background
	 */
	synchronized static boolean loadResourceIntoView(final View view, final IResource resource,
			final ClientImageType clientImageType, final ImageSize imageSize) {
		boolean wasCached = false;
		// Synchronized on the class, so calls to this method run one at a time.
		final ImageParams params = new ImageParams(imageSize, clientImageType, ScaleType.CENTER_CROP);
		final Bitmap bitmap = ImageManager.getBitmap(resource, params);
		if (bitmap == null) {
			final Handler handler = new Handler();
			// An entry with this title means a load has already started. Instead of a second
			// download, it reads again once after 1000 ms and leaves the background unchanged if
			// the bitmap is still missing.
			if (ImageManager.getInstance().entries.containsKey(resource.getTitle())) {
				// Schedule fetching the previously saved bitmap (it will be either
				// already fetched or in the process thereof)
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						final Bitmap blurredBitmap = ImageManager.getBitmap(resource, params);
						if (blurredBitmap != null) {
							setViewBackground(view, new BitmapDrawable(view.getContext().getResources(), blurredBitmap));
						}
					}
				}, 1000);
			}
			else {
				// On completion, the bitmap is read back from ImageManager rather than taken from
				// the callback.
				loadImageAsync(view.getContext(), resource, clientImageType, imageSize,
						new ImageFallbackCallback(handler, resource, params, view));
			}
		}
		else {
			setViewBackground(view, new BitmapDrawable(view.getContext().getResources(), bitmap));
			// True only when the bitmap was applied immediately.
			wasCached = true;
		}
		return wasCached;
	}
}
