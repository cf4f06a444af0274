package com.ixlara.ecat.core.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.ixlara.ecat.core.data.domainentities.EntityImage.ClientImageType;
import com.ixlara.ecat.core.data.domainentities.interfaces.IResource;
import com.ixlara.ecat.core.image.Resource;

import unnamed.BitmapTransform;
import unnamed.ImageManager;
import unnamed.ImageRequest;
import unnamed.ImageViewHelper;
import unnamed.Logger;

/**
 * Image view that loads remote images asynchronously through the ImageManager class and shows a default image
 * while the requested image is not available.
 * */
public class AsyncImageView extends ImageView implements ImageRequest.RequestListener {

	// Class members
	private static final String logTag = AsyncImageView.class.getSimpleName();

	// Resource to be loaded
	private IResource resource;
	private ClientImageType imageType;
	private Bitmap bitmap;
	private ImageLoadListener loadListener;
	private BitmapTransform requestQueue;
	public Boolean fromResource;

	// Default display values
	private int defaultType = -1;
	private int defaultResourceId;
	private Drawable defaultDrawable;
	private Bitmap defaultBitmap;
	private BitmapFactory.Options decodeOptions = ImageViewHelper.createDecodeOptions();

	/**
	 * Listener for load events of this image view.
	 */
	public interface ImageLoadListener {
	}

	public AsyncImageView(Context context) {
		this(context, null);
	}

	public AsyncImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AsyncImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * This is the main method to use when loading remote images into the control.
	 * If another resource or image type was requested before, that request is reset first. The view then registers
	 * itself as listener of the request for the given resource and fetches the image.
	 * */
	public synchronized final void loadImage(final IResource resource, final ClientImageType imageType) {

		// Switching to another title or image type first detaches this view from the old request,
		// so it stops listening to it.
		if (hasRequest() && (!TextUtils.equals(this.resource.getTitle(), resource.getTitle()) || !this.imageType.equals(imageType))) {
			reset();
		}

		this.resource = resource;
		this.imageType = imageType;

		if (bitmap != null) {
			bitmap = null;
		}

		// Both arguments must be non-null, because createImageRequest checks the fields just
		// assigned and returns null otherwise. That is why the fields are set before this call.
		createImageRequest(this.resource).addListener(this);

		fetchImage();
	}

	/**
	 * Tells whether a resource and an image type are currently set.
	 */
	private boolean hasRequest() {
		return resource != null && imageType != null;
	}

	/**
	 * Function call when resetting the GUI for this view.
	 * Removes this view as listener of the current request and clears the resource, the image type and the bitmap.
	 * */
	public final void reset() {
		// The listener is removed before the fields are cleared, because createImageRequest needs
		// them to find the request.
		if (hasRequest()) {
			createImageRequest(resource).removeListener(this);
		}

		resource = null;
		imageType = null;

		if (bitmap != null) {
			bitmap = null;
		}
	}

	/**
	 * Shows the cached image for the current resource if there is one. Otherwise applies the default image
	 * and starts the asynchronous request for the image.
	 * */
	private synchronized void fetchImage() {
		if (hasRequest()) {
			if (bitmap != null) {
				bitmap = null;
			}

			// Gets image of required dimensions.
			bitmap = ImageManager.getBitmap(resource, new ImageManager.ImageParams(new ImageManager.ImageSize(this), imageType));

			if (bitmap != null) {
				setImageBitmap(bitmap);
			} else {
				Logger.logInfo(logTag, "Cache miss. Starting to load the image at the given URL");
				// On a cache miss the default image is shown and the request is started; onSuccess
				// then reads the finished bitmap back from ImageManager.
				applyDefaultImage(false);

				// Asks for the loading of a bitmap image using the async request class
				Logger.logVerbose(logTag, "Log001 Requesting image name: " + resource.getTitle());
				createImageRequest(resource).start(getContext());
			}
		}
	}

	/**
	 * Returns the image request for the given resource, or null when no resource and image type are set.
	 */
	private ImageRequest createImageRequest(IResource resource) {
		// Null unless both a resource and an image type are set on this view.
		return hasRequest() ? ImageManager.getInstance().request(resource, this, requestQueue, decodeOptions) : null;
	}

	public void setOnImageViewLoadListener(ImageLoadListener onImageViewLoadListener) {
		loadListener = onImageViewLoadListener;
	}

	/**
	 * Set default image with a Bitmap when no image is specified.
	 * 
	 * @param bitmap
	 *            The Bitmap used for default image
	 */
	public void setDefaultImageBitmap(Bitmap bitmap) {
		defaultType = 2;
		defaultBitmap = bitmap;
		applyDefaultImage(false);
	}

	/**
	 * Set default image with a Drawable when no image is specified.
	 * 
	 * @param drawable
	 *            the Drawable used for default image
	 */
	public void setDefaultImageDrawable(Drawable drawable, boolean fromResource) {
		defaultType = 1;
		defaultDrawable = drawable;
		applyDefaultImage(fromResource);
	}

	/**
	 * Set default image with a drawable resource ID when no image is specified.
	 * 
	 * @param resourceId
	 *            the resourceId of the drawable used for default image
	 */
	public void setDefaultImageResource(int resourceId) {
		defaultType = 0;
		defaultResourceId = resourceId;
		applyDefaultImage(true);
	}

	/**
	 * Applies the configured default image when no bitmap is currently loaded.
	 * */
	private synchronized void applyDefaultImage(boolean resizeImage) {
		// A loaded bitmap is never replaced by the default image.
		if (bitmap == null) {
			// defaultType selects the default: 0 is a resource ID, 1 a drawable, 2 a bitmap, and
			// -1 (none) clears the image.
			switch (defaultType) {

				case 0:
					setImageResource(defaultResourceId);
					// This runs after the setter, which sets its own fromResource value, so
					// resizeImage wins.
					setFromResource(resizeImage);
					break;

				case 1:
					setImageDrawable(defaultDrawable);
					setFromResource(resizeImage);
					break;

				case 2:
					setImageBitmap(defaultBitmap);
					setFromResource(resizeImage);
					break;

				default:
					setImageDrawable(null);
					setFromResource(null);
					break;
			}
		}
	}

	public void setFromResource(Boolean fromResource) {
		this.fromResource = fromResource;
	}

	@Override
	public void setImageBitmap(Bitmap bmp) {
		// A recycled bitmap is logged and replaced with null, so it is never handed to the view
		// for drawing.
		if (bmp != null && bmp.isRecycled()) {
			Logger.logError(logTag, new Throwable("Error: Trying to use a recycled bitmap."));
			bmp = null;
		}
		super.setImageBitmap(bmp);
		// Loaded bitmaps mark fromResource false; drawables and resource IDs mark it true.
		setFromResource(false);
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		setFromResource(true);
	}

	@Override
	public void setImageResource(int resId) {
		super.setImageResource(resId);
		setFromResource(true);
	}

	@Override
	public Bitmap getDrawingCache(boolean autoScale) {
		Bitmap bmp = super.getDrawingCache(autoScale);

		// Callers get null instead of a recycled drawing cache.
		if (bmp != null && bmp.isRecycled()) {
			Logger.logError(logTag, new Throwable("Error: Trying to use a recycled bitmap."));
			bmp = null;
		}

		return bmp;
	}

	/*
	 * the following methods save and restore the requested resource and image type
	 */
	@Override
	public Parcelable onSaveInstanceState() {
		// Only the resource and image type are saved; the bitmap is fetched again on restore.
		Parcelable superState = super.onSaveInstanceState();
		SavedState ss = new SavedState(superState, resource, imageType);
		return ss;
	}

	@Override
	public void onRestoreInstanceState(Parcelable state) {
		// The cast assumes the state was produced by this class's onSaveInstanceState.
		SavedState ss = (SavedState) state;
		super.onRestoreInstanceState(ss.getSuperState());
		if (ss.resource != null && ss.imageType != null) {
			loadImage(ss.resource, ss.imageType);
		}
	}

	@Override
	public final void onError() {
		// Do nothing.
	}

	@Override
	public final synchronized void onSuccess(final Bitmap bitmap) {
		if (resource != null && imageType != null) {
			// Replaces image in image view.
			Logger.logVerbose(logTag, "Log001 onImageRequestEnded, image name: " + resource.getTitle() + ", imageTypeRequested: " + imageType);
			// The passed bitmap is not used; the image is read from ImageManager at this view's
			// size. Nothing happens once reset has cleared the fields, and a null result keeps the
			// current image.
			this.bitmap = ImageManager.getBitmap(resource, new ImageManager.ImageParams(new ImageManager.ImageSize(this), imageType));

			if (this.bitmap != null) {
				setImageBitmap(this.bitmap);
			}
		}
	}

	@Override
	public final void onCancel() {
		// Do nothing.
	}

	@Override
	protected void onDraw(Canvas canvas) {
		try {
			// Exceptions thrown while drawing are logged instead of propagated.
			super.onDraw(canvas);
		} catch (Exception e) {
			Logger.logError(logTag, e);
		}
	}

	/**
	 * An inner class to save this view's custom state into a parcel.
	 **/
	static class SavedState extends BaseSavedState {
		IResource resource;
		ClientImageType imageType;

		SavedState(Parcelable superState, IResource resource, ClientImageType imageType) {
			super(superState);
			this.resource = resource;
			this.imageType = imageType;
		}

		private SavedState(Parcel in) {
			super(in);
			// Read order must match writeToParcel: title, URL, type, then image type. The resource
			// comes back as a plain Resource, not its original class.
			String resTitle = in.readString();
			String resUrl = in.readString();
			String resType = in.readString();
			this.resource = new Resource(resTitle, resUrl, resType);
			this.imageType = (ClientImageType) in.readSerializable();

		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			super.writeToParcel(dest, flags);
			// A null resource is written as three nulls and read back as a Resource with null
			// fields.
			dest.writeString(resource == null ? null : resource.getTitle());
			dest.writeString(resource == null ? null : resource.getUrl());
			dest.writeString(resource == null ? null : resource.getType());
			dest.writeSerializable(imageType != null ? imageType : null);
		}

		public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
			@Override
			public SavedState createFromParcel(Parcel in) {
				return new SavedState(in);
			}

			@Override
			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};
	}
}
