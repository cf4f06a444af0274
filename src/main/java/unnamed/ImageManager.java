package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.ixlara.ecat.core.data.domainentities.EntityImage;
import com.ixlara.ecat.core.data.domainentities.interfaces.IResource;
import com.ixlara.md.core.MDApplication;

import java.util.HashMap;

import unnamed.ImageRequest.RequestListener;

/**
 * Process-wide singleton that keeps one ImageRequest per resource title and offers static helpers
 * for the memory and disk bitmap cache. As a low-memory listener, it cancels pending requests when
 * memory runs low.
 */
public class ImageManager implements MDApplication.LowMemoryListener
{
	// region Private variables

	private static final String TAG = ImageManager.class.getSimpleName();

	private static ImageManager instance = null;
	/**
	 * Keyed by resource title and emptied by clearAll(). Access it through the synchronized
	 * methods of this class.
	 */
	public HashMap<String, ImageRequest> entries = null;

	//endregion Private variables

	//region Constructor

	private ImageManager()
	{
		entries = new HashMap<>();
		// Registration happens once, because the constructor only runs through getInstance().
		AppInitializer.getApplication().addLowMemoryListener(this);
	}

	public static synchronized ImageManager getInstance()
	{
		if (instance == null)
		{
			instance = new ImageManager();
		}
		return instance;
	}

  //endregion Constructor

    //region Private helper methods

    private static String buildFileName(String title, Enum type)
    {
        // For client-side types, their name is appended to the file name.
        // Server-side types only get the extension.
        return (TextUtils.isEmpty(title) || type == null ? null : title + (type instanceof EntityImage.ClientImageType ? "_" + type.name().toLowerCase() : "") + ".jpg");
    }

    private static boolean isMemoryCached(String title, Enum type, Bitmap bitmap)
    {
        String fileName = buildFileName(title, type);
        if (fileName == null)
        {
            return false;
        }
        BitmapWrapperDrawable wrapperDrawable = BitmapMemoryCache.getInstance().cache.get(fileName);
        return wrapperDrawable != null && wrapperDrawable.bitmap == bitmap;
    }
    //endregion Private helper methods

    //region Requests facade methods

    public synchronized final ImageRequest request(IResource resource, RequestListener listener, BitmapTransform transform, BitmapFactory.Options options)
    {
        // Requests are deduplicated by title. A second call for the same title returns the
        // existing ImageRequest, and the new transform and options are ignored. The request is not
        // started here.
        if (!entries.containsKey(resource.getTitle()))
        {
            entries.put(resource.getTitle(), new ImageRequest(resource, transform, options));
        }

        ImageRequest entry = entries.get(resource.getTitle());
        // addListener skips null listeners and listeners already registered.
        entry.addListener(listener);

        return entry;
    }

    public final ImageRequest request(IResource resource, RequestListener listener)
    {
        // Fresh decode options are created per call, so these requests do not use the shared
        // defaults in ImageDownloader.
        BitmapFactory.Options options = ImageViewHelper.createDecodeOptions();
        return request(resource, listener, null, options);
    }

    public static Bitmap getCachedBitmap(IResource resource, EntityImage.ServerImageType serverImageType)
    {
        return loadCachedBitmap(resource, serverImageType);
    }

    /**
     * Loads the source image for a specific media item from the cache
     *
     * @param resource The media item to load the image for
     * @param serverImageType The type of image to load
     * @return The loaded image if successful, otherwise null
     */
    private static Bitmap loadCachedBitmap(IResource resource, EntityImage.ServerImageType serverImageType)
    {
            return findCachedBitmap(resource.getTitle(), serverImageType, null);
    }

    /**
     * Loads the processed bitmap for a specific media item from the cache, processing
     * the cached source image if the processed one isn't cached yet
     *
     * @param resource The media item to load the image for
     * @param imageParams The image type to load, plus size and scale type of the target displayed image
     * @return The loaded image if successful, otherwise null
     */
    public static Bitmap getBitmap(IResource resource, ImageParams imageParams)
    {
        // Lookup order is the processed client-type bitmap from memory or disk first, then the
        // server-type source transformed for the client type. ORIGINAL returns the source as-is.
        Bitmap bitmap = findCachedBitmap(resource.getTitle(), imageParams.clientType, imageParams.size);
        if (bitmap == null)
        {
            // toServerType maps ORIGINAL and LARGE_* to SOURCE and every other client type to
            // CROPPED.
            bitmap = loadCachedBitmap(resource, toServerType(imageParams.clientType));
            if (bitmap != null)
            {
                if (imageParams.clientType != EntityImage.ClientImageType.ORIGINAL)
                {
                    // The source bitmap may be held by the memory cache; in that case it is
                    // kept rather than recycled when a new bitmap is produced.
                    bitmap = transformAndCacheClient(resource.getTitle(), bitmap, imageParams);
                }
            }
        }
        return bitmap;
    }

    /**
     * Loads a processed bitmap from the cache by checking it in memory first then disk.
     *
     * @param title The title of the bitmap to find
     * @param type The type of bitmap to find
     * @param size The expected size of the image, or null if no size check is to be performed
     * @return The loaded image if successful, otherwise null
     */
    public static Bitmap findCachedBitmap(String title, Enum type, ImageSize size)
    {
        BitmapMemoryCache cache = BitmapMemoryCache.getInstance();
        // File name example: title "abc" with BIG_ROUNDED gives "abc_big_rounded.jpg", and with
        // CROPPED or SOURCE gives "abc.jpg". An empty title or a null type gives null.
        String fileName = buildFileName(title, type);

        // First try to load the bitmap from the memory cache
        BitmapWrapperDrawable wrapperDrawable = cache.cache.get(fileName);
        // A recycled bitmap cannot be drawn, so the entry is evicted and the lookup falls through
        // to disk.
        if (wrapperDrawable != null && wrapperDrawable.bitmap != null && wrapperDrawable.bitmap.isRecycled())
        {
            Logger.logWarn(BitmapMemoryCache.TAG, new Exception("Image '" + fileName + "' has been recycled."));
            cache.removeBitmap(fileName);
            wrapperDrawable = null;
        }

        if (wrapperDrawable == null)
        {
            // If the bitmap was not in memory, try to load it from disk and store in memory cache
            Bitmap bitmap = BitmapMemoryCache.loadBitmap(fileName);

            if (bitmap != null)
            {
                // A disk hit is promoted to memory. The cache may decline to keep it, hence the
                // fallback wrapper below.
                cache.putBitmap(fileName, bitmap);
                wrapperDrawable = cache.cache.get(fileName);
                if (wrapperDrawable == null)
                {
                    // if the memory cache didn't keep it, just create a new wrapper drawable
                    wrapperDrawable = new BitmapWrapperDrawable(bitmap);
                }
            }
            else
            {
                // Mark as missing
                wrapperDrawable = BitmapMemoryCache.NULL_ENTRY;
            }
        }

        // NULL_ENTRY marks a missing image. It is mapped back to null here, so callers only ever
        // see a bitmap or null.
        if (wrapperDrawable == BitmapMemoryCache.NULL_ENTRY)
        {
            wrapperDrawable = null;
        }

        Bitmap bitmap = (wrapperDrawable == null ? null : wrapperDrawable.bitmap);
        // Consistency check
        if (bitmap != null)
        {
            // Verify size only if not server-type and bitmap successfully loaded and size not null
            if (size != null && !(type instanceof EntityImage.ServerImageType))
            {
                // no exact match of size?
                if (bitmap.getHeight() != size.height || bitmap.getWidth() != size.width)
                {
                    // Remove from cache if the size doesn't match (it will be re-processed later)
                    ImageManager.removeCachedBitmap(title, type);
                    // A size mismatch deletes both the disk file and the memory entry, so the next
                    // getBitmap call reprocesses from the source. For example, a cached 100x100
                    // requested as 120x120 returns null.
                    bitmap = null;
                }
            }
        }

        return bitmap;
    }

    /**
     * Saves a processed bitmap to cache by saving it to disk and keeping it in memory.
     *
     * @param title The title of the bitmap to cache
     * @param type The type of bitmap to cache
     * @param bitmap The bitmap to cache
     */
    public static void cacheBitmap(String title, Enum type, Bitmap bitmap)
    {
        BitmapMemoryCache cache = BitmapMemoryCache.getInstance();
        String fileName = buildFileName(title, type);

        // type must be non-null whenever bitmap is non-null. Only server types are written to
        // disk. Client types live in memory only and are rebuilt from the source after eviction.
        if (bitmap != null)
        {
            // Saving to disk only supported for server-side types
            if (type.getClass().equals(EntityImage.ServerImageType.class)) {
                // Always (re)save on disk
                BitmapMemoryCache.saveBitmap(fileName, bitmap);
            }

            // Always (re)cache even if already in memory
            cache.putBitmap(fileName, bitmap);
        }
    }

    /**
     * Saves the source bitmap to cache by processing (transforming) it and caching it result.
     * The result will still need further processing.
     *
     * @param title The title of the bitmap to cache
     * @param type The type of bitmap to cache
     * @param bitmap The bitmap to cache
     */
    public static Bitmap transformAndCacheSource(String title, EntityImage.ServerImageType type, Bitmap bitmap)
    {
        Bitmap result = null;

        // Precondition: a live bitmap. After this call the input must not be used unless it is the
        // returned bitmap, because it is recycled when the transform produces a new one.
        if (bitmap != null && !bitmap.isRecycled())
        {
            BitmapTransform transform = null;
            switch (type)
            {
                case CROPPED:
                    // Cropped size defaults to square of image_cropped_size resource dimension
                    int size = AppInitializer.getApplication().getResources().getDimensionPixelSize(R.dimen.image_cropped_size);
                    // CROPPED becomes a square of image_cropped_size pixels filled with
                    // CENTER_CROP. SOURCE is scaled into getSourceSize() with FIT_CENTER.
                    ImageSize cropSize = new ImageSize(size);
                    transform = new ImageScaleTransform(cropSize.width, cropSize.height, ImageView.ScaleType.CENTER_CROP);
                    break;
                case SOURCE:
                    ImageSize sourceSize = ImageManager.getSourceSize();
                    transform = new ImageScaleTransform(sourceSize.width, sourceSize.height, ImageView.ScaleType.FIT_CENTER);
                    break;
            }

            result = (transform == null ? bitmap : (bitmap == null ? null : transform.transform(bitmap)));

            // Make sure to recycle the original bitmap to release memory
            if (!bitmap.equals(result))
            {
                bitmap.recycle();
            }

            // Save for caching, actually re-cache same image
            ImageManager.cacheBitmap(title, type, result);
        }
        else
        {
            Logger.logStackTrace(TAG, "Trying to process and put in cache a null or recycled image!");
        }

        return result;
    }

    /**
     * Saves the processed bitmap (coming from a previous Source) to cache by processing it (again) and caching the result.
     * The result can be used as-is.
     * The result can only be other than a null or recycled if imageParams.size is valid (not zero area) and the clientType can actually be processed.
     * <p>
     * NOTE: This method is designed for transformation based on the clientType parameter.
     *
     * @param title The title of the bitmap to cache
     * @param bitmap the source bitmap to process and cache
     * @param imageParams The desired final size and scale
     * @return the final image cached in memory
     */
    public static Bitmap transformAndCacheClient(String title, Bitmap bitmap, ImageParams imageParams)
    {
        Bitmap result = null; // null is default for images unsuitable for processing
        // When the input is null or recycled, or the target area is zero, this returns null
        // without caching or recycling anything.
        if (bitmap != null && !bitmap.isRecycled())
        {
            if (imageParams.size == null || imageParams.size.isValid())
            {
                // Apply the processing of this image
                result = applyTransform(bitmap, imageParams);

                // Recycle the original bitmap to release memory, unless the memory cache holds it
                if (!bitmap.equals(result) && !isMemoryCached(title, toServerType(imageParams.clientType), bitmap))
                {
                    bitmap.recycle();
                }

                // Save for caching, actually re-cache same image
                ImageManager.cacheBitmap(title, imageParams.clientType, result);
            }
            else
            {
                Logger.logStackTrace(TAG, "The imageParams is invalid, the area of the target image is 0!");
            }
        }
        else
        {
            Logger.logStackTrace(TAG, "Trying to process and put in cache a null or recycled image!");
        }

        return result;
    }

    /**
     * Removes a previously cached bitmap from both disk and memory cache
     *
     * @param title The title of the bitmap to remove
     * @param type The type of bitmap to remove
     */
    public static void removeCachedBitmap(String title, Enum type)
    {
        // The file is deleted for any type, including client types that cacheBitmap never writes
        // to disk. Deleting an absent file only returns false.
        BitmapMemoryCache cache = BitmapMemoryCache.getInstance();
        // Any type and size of image
        String fileName = buildFileName(title, type);
        // Remove from disk first
        AppInitializer.getApplication().deleteFile(fileName);
        // Remove from memory cache
        cache.removeBitmap(fileName);
    }

    /**
     * Removes all previously cached bitmaps associated to a media item from disk
     * and memory cache, both server-side and client-side generated.
     */
    public static void removeAllCached(String title)
    {
        if (!TextUtils.isEmpty(title))
        {
            // All server types map to the same file name, the title plus ".jpg".
            EntityImage.ServerImageType[] types = EntityImage.ServerImageType.values();
            for (EntityImage.ServerImageType type : types)
            {
                removeCachedBitmap(title, type);
            }
        }

        // This runs even for an empty title, in which case removeAllClientCached does nothing.
        removeAllClientCached(title);
    }

    /** checks if a file exists */
    public static boolean isCached(String title, EntityImage.ServerImageType serverType){
        // Checks the disk file only, not the memory cache.
        return BitmapMemoryCache.fileExists(buildFileName(title, serverType));
    }

    /**
     * Removes all previously cached client-side bitmaps associated to a media item from disk
     * and memory cache.
     *
     * @param title the title of the media item to remove the associated bitmaps for
     */
    public static void removeAllClientCached(String title)
    {
        if (!TextUtils.isEmpty(title))
        {
            EntityImage.ClientImageType[] types = EntityImage.ClientImageType.values();
            for (EntityImage.ClientImageType type : types)
            {
                removeCachedBitmap(title, type);
            }
        }
    }

    public static Bitmap applyTransform(Bitmap bitmap, ImageParams imageParams)
    {
        // Precondition: imageParams and its clientType are non-null. A null size is replaced in
        // place with a default for the type, so the caller's ImageParams is changed.
        if (bitmap == null)
        {
            return null;
        }

        BitmapTransform transform = null;

        // Ensure size isn't null
        switch (imageParams.clientType)
        {
            case THUMBNAIL_ROUNDED:
            case THUMBNAIL_SQUARE:
            case THUMBNAIL_ROUNDED_10_PERCENT:

                if (imageParams.size == null)
                {
                    int size = AppInitializer.getApplication().getResources().getDimensionPixelSize(R.dimen.image_size_thumbnail);
                    imageParams.size = new ImageSize(size);
                }

                if (imageParams.clientType == EntityImage.ClientImageType.THUMBNAIL_SQUARE)
                {
                    transform = new ImageScaleTransform(imageParams.size.width, imageParams.size.height, imageParams.scaleType);
                }
                else
                {
                    // Rounded variants use a corner radius of 5% of the average side, or 10% for
                    // the *_10_PERCENT types; see computeRadius.
                    float radius = computeRadius(imageParams.size, (imageParams.clientType == EntityImage.ClientImageType.THUMBNAIL_ROUNDED_10_PERCENT ? 10 : 5));
                    transform = new FilterChain(
                            new ImageScaleTransform(imageParams.size.width, imageParams.size.height, imageParams.scaleType),
                            new RoundedTransform(radius));
                }
                break;

            case SMALL_SQUARE:
            case SMALL_ROUNDED:
            case SMALL_ROUNDED_10_PERCENT:

                if (imageParams.size == null)
                {
                    int size = AppInitializer.getApplication().getResources().getDimensionPixelSize(R.dimen.image_size_small);
                    imageParams.size = new ImageSize(size);
                }

                if (imageParams.clientType == EntityImage.ClientImageType.SMALL_SQUARE)
                {
                    transform = new ImageScaleTransform(imageParams.size.width, imageParams.size.height, imageParams.scaleType);
                }
                else
                {
                    float radius = computeRadius(imageParams.size, (imageParams.clientType == EntityImage.ClientImageType.SMALL_ROUNDED_10_PERCENT ? 10 : 5));
                    transform = new FilterChain(
                            new ImageScaleTransform(imageParams.size.width, imageParams.size.height, imageParams.scaleType),
                            new RoundedTransform(radius));
                }
                break;

            case MEDIUM_SQUARE:
            case MEDIUM_ROUNDED:
            case MEDIUM_ROUNDED_10_PERCENT:

                if (imageParams.size == null)
                {
                    int size = AppInitializer.getApplication().getResources().getDimensionPixelSize(R.dimen.image_size_medium);
                    imageParams.size = new ImageSize(size);
                }

                if (imageParams.clientType == EntityImage.ClientImageType.MEDIUM_SQUARE)
                {
                    transform = new ImageScaleTransform(imageParams.size.width, imageParams.size.height, imageParams.scaleType);
                }
                else
                {
                    float radius = computeRadius(imageParams.size, (imageParams.clientType == EntityImage.ClientImageType.MEDIUM_ROUNDED_10_PERCENT ? 10 : 5));
                    transform = new FilterChain(
                            new ImageScaleTransform(imageParams.size.width, imageParams.size.height, imageParams.scaleType),
                            new RoundedTransform(radius));
                }
                break;

            case BIG_SQUARE:
            case BIG_ROUNDED:
            case BIG_ROUNDED_10_PERCENT:

                if (imageParams.size == null)
                {
                    int size = AppInitializer.getApplication().getResources().getDimensionPixelSize(R.dimen.image_size_big);
                    imageParams.size = new ImageSize(size);
                }

                if (imageParams.clientType == EntityImage.ClientImageType.BIG_SQUARE)
                {
                    transform = new ImageScaleTransform(imageParams.size.width, imageParams.size.height, imageParams.scaleType);
                }
                else
                {
                    float radius = computeRadius(imageParams.size, (imageParams.clientType == EntityImage.ClientImageType.BIG_ROUNDED_10_PERCENT ? 10 : 5));
                    transform = new FilterChain(
                            new ImageScaleTransform(imageParams.size.width, imageParams.size.height, imageParams.scaleType),
                            new RoundedTransform(radius));
                }
                break;

            case BIGGER_SQUARE:
            case BIGGER_ROUNDED:
            case BIGGER_ROUNDED_10_PERCENT:

                if (imageParams.size == null)
                {
                    int size = AppInitializer.getApplication().getResources().getDimensionPixelSize(R.dimen.image_size_bigger);
                    imageParams.size = new ImageSize(size);
                }

                if (imageParams.clientType == EntityImage.ClientImageType.BIGGER_SQUARE)
                {
                    transform = new ImageScaleTransform(imageParams.size.width, imageParams.size.height, imageParams.scaleType);
                }
                else
                {
                    float radius = computeRadius(imageParams.size, (imageParams.clientType == EntityImage.ClientImageType.BIGGER_ROUNDED_10_PERCENT ? 10 : 5));
                    transform = new FilterChain(
                            new ImageScaleTransform(imageParams.size.width, imageParams.size.height, imageParams.scaleType),
                            new RoundedTransform(radius));
                }

                break;

            case LARGE_SQUARE:
            case LARGE_SQUARE_BLURRED:

                // Without a size, large images take the full screen size in pixels.
                if (imageParams.size == null)
                {
                    // For large size, default to current screen size, given we don't really know what's the target imageview size, at this point
                    int width = (int)DisplayUtils.getScreenWidthPx(AppInitializer.getApplication());
                    int height = (int)DisplayUtils.getScreenHeightPx(AppInitializer.getApplication());
                    imageParams.size = new ImageSize(width, height);
                }

                if (imageParams.clientType == EntityImage.ClientImageType.LARGE_SQUARE)
                {
                    transform = new ImageScaleTransform(imageParams.size.width, imageParams.size.height, imageParams.scaleType);
                }
                else
                {
                    // BlurFilter is used from API 17 (JELLY_BEAN_MR1) on; older devices use
                    // StackBlurFilter.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                    {
                        transform = new FilterChain(
                                new ImageScaleTransform(imageParams.size.width, imageParams.size.height, imageParams.scaleType),
                                new BlurFilter());
                    }
                    else
                    {
                        transform = new FilterChain(
                                new ImageScaleTransform(imageParams.size.width, imageParams.size.height, imageParams.scaleType),
                                new StackBlurFilter());
                    }
                }
                break;
            // ORIGINAL and any unlisted type leave transform null, so the input is returned
            // unchanged and callers skip recycling it.
            default:
                break;
        }

        // If no transform found, just return the passed bitmap. Else, apply the transform
        return (transform == null ? bitmap : (bitmap == null ? null : transform.transform(bitmap)));
    }

    public static ImageSize getSourceSize()
    {
        int height, width;
        // Below API 11 (HONEYCOMB) the hd source dimensions are used; otherwise the fhd ones are
        // used.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
        {
            width = AppInitializer.getApplication().getResources().getDimensionPixelSize(R.dimen.image_source_size_width_hd);
            height = AppInitializer.getApplication().getResources().getDimensionPixelSize(R.dimen.image_source_size_height_hd);
        }
        else
        {
            width = AppInitializer.getApplication().getResources().getDimensionPixelSize(R.dimen.image_source_size_width_fhd);
            height = AppInitializer.getApplication().getResources().getDimensionPixelSize(R.dimen.image_source_size_height_fhd);
        }
        return new ImageSize(width, height);
    }

    private static float computeRadius(ImageSize imageSize, float percent)
    {
        // The sum is divided as ints before widening, so an odd sum drops its half. 100x101 gives
        // 100, and 5 percent of that is a radius of 5.0.
        float avgAxis = (imageSize.height + imageSize.width) / 2;
        float result = avgAxis * (percent / 100);
        return result;
    }

    public static EntityImage.ServerImageType toServerType(EntityImage.ClientImageType clientImageType){
        EntityImage.ServerImageType serverImageType = null;
        // A null client type, or one not listed, yields null.
        if (clientImageType != null) {
            switch (clientImageType) {
                case THUMBNAIL_SQUARE:
                case THUMBNAIL_ROUNDED:
                case THUMBNAIL_ROUNDED_10_PERCENT:
                case SMALL_SQUARE:
                case SMALL_ROUNDED:
                case SMALL_ROUNDED_10_PERCENT:
                case MEDIUM_SQUARE:
                case MEDIUM_ROUNDED:
                case MEDIUM_ROUNDED_10_PERCENT:
                case BIG_SQUARE:
                case BIG_ROUNDED:
                case BIG_ROUNDED_10_PERCENT:
                case BIGGER_SQUARE:
                case BIGGER_ROUNDED:
                case BIGGER_ROUNDED_10_PERCENT:
                    serverImageType = EntityImage.ServerImageType.CROPPED;
                    break;

                case LARGE_SQUARE:
                case LARGE_SQUARE_BLURRED:
                case ORIGINAL:
                    serverImageType = EntityImage.ServerImageType.SOURCE;
                    break;
                default:
                    break;
            }
        }
        return serverImageType;
    }

    public synchronized final void clearAll()
    {
        // cancel(false) does not interrupt a running fetch. Its listeners get onCancel now and no
        // later onSuccess or onError, because the adapter checks isIdle().
        for (ImageRequest entry : entries.values())
        {
            entry.cancel();
        }
        entries.clear();
    }

    //endregion Requests facade methods

    //region LowMemoryListener implementation
    @Override
    public final void releaseMemory()
    {
        // Low memory cancels and forgets all requests. Cached bitmaps are not touched here.
        clearAll();
    }
    //endregion LowMemoryListener implementation

    //region Parameter classes

    /**
     * A class encapsulating all the required parameters to get an existing processed
     * image from the cache.
     *
     * @see {@link #getBitmap(IResource, ImageParams)}
     */
    public static final class ImageParams
    {
        public ImageSize size;
        public EntityImage.ClientImageType clientType;
        ImageView.ScaleType scaleType;
        private EntityImage.ServerImageType serverType;

        /**
         * Constructor that defaults a scale type, by type.
         *
         * @param size must contain the size of the image that will be processed by the size associated
         * @param clientImageType is the image type to process the source with
         */
        public ImageParams(ImageSize size, EntityImage.ClientImageType clientImageType)
        {
            // ORIGINAL and LARGE_SQUARE fit inside the target. Every other type, including
            // LARGE_SQUARE_BLURRED, is center-cropped.
            this(size, clientImageType, (clientImageType == EntityImage.ClientImageType.ORIGINAL || clientImageType == EntityImage.ClientImageType.LARGE_SQUARE ? ImageView.ScaleType.FIT_CENTER : ImageView.ScaleType.CENTER_CROP));
        }

        /**
         * Constructor with explicit scale transform type.
         *
         * @param size  must contain the size of the image that will be processed by the size associated
         * @param clientType is the image type to process the source with
         */
        public ImageParams(ImageSize size, EntityImage.ClientImageType clientType, ImageView.ScaleType scaleType)
        {
            this.size = size;
            this.serverType = null;
            this.clientType = clientType;
            this.scaleType = scaleType;
        }
    }

    /**
     * A class detailing a supported bitmap resize size. It can be rectangular or square.
     *
     * @see {@link android.widget.ImageView.ScaleType}
     */
    public static final class ImageSize
    {
        public int width;
        public int height;

        public ImageSize(View view)
        {
            int width, height;

            if (view != null && view.getLayoutParams() != null)
            {
                // MATCH_PARENT and WRAP_CONTENT are negative, so only explicit pixel sizes are
                // taken from the layout params. Otherwise the measured size is used, which is 0
                // before layout.
                if (view.getLayoutParams().width > 0)
                {
                    width = view.getLayoutParams().width;
                }
                else
                {
                    width = view.getWidth();
                }

                if (view.getLayoutParams().height > 0)
                {
                    height = view.getLayoutParams().height;
                }
                else
                {
                    height = view.getHeight();
                }
            }
            else
            {
                // Without a view or layout params the size is 0x0, which isValid() rejects.
                width = height = 0;
            }

            this.width = width;
            this.height = height;
        }


        public ImageSize(int size)
        {
            this.width = size;
            this.height = size;
        }

        public ImageSize(int width, int height)
        {
            this.width = width;
            this.height = height;
        }
        
        /**
         * @return true if the area of this image is strictly greater than 0
         */
        public final boolean isValid()
        {
            // A zero in either dimension makes the area 0; for example, 0x120 is invalid.
            return (width * height) > 0;
        }
    }
    //endregion Parameter classes
}
