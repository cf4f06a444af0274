package unnamed;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.ixlara.ecat.core.data.domainentities.EntityImage;
import com.ixlara.ecat.core.data.domainentities.interfaces.IImageSubtype;
import com.ixlara.ecat.core.data.domainentities.interfaces.IResource;
import com.ixlara.md.core.MDApplication;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads bitmaps for a given {@link IResource}, either from the app assets or from
 * its URL, on a background executor.
 */
public class ImageDownloader
{
	private static final String TAG = ImageDownloader.class.getSimpleName();

	/**
	 * All state is static and shared by every instance. The first constructor call fixes the
	 * cache, executor and decode options, while assets is replaced on each construction.
	 */
	private static AssetManager assets;
	private static BitmapMemoryCache cache;
	static ExecutorService executor;
	private static BitmapFactory.Options decodeOptions;

	/**
	 * The main constructor, taking the context and returning a newly initialized
	 * instance of this class.
	 *
	 * @param context the {@link Context} of where this downloader will operate.
	 */
	public ImageDownloader(Context context)
	{
		if (cache == null)
		{
			// get singleton instance
			cache = BitmapMemoryCache.getInstance();
		}
		if (executor == null)
		{
			// get singleton instance
			MDApplication application = AppInitializer.getApplication();
			if (application.backgroundExecutor == null)
			{
				// A single worker thread, so fetches run one at a time in submission order. The
				// pool is stored on the application, so every user of backgroundExecutor shares
				// this same thread.
				application.backgroundExecutor = Executors.newFixedThreadPool(1, MDApplication.threadFactory);
			}
			executor = application.backgroundExecutor;
		}
		if (decodeOptions == null)
		{
			// these options should be applicable to virtually any source Bitmap
			decodeOptions = new BitmapFactory.Options();
			decodeOptions.inDither = true;
			// With inScaled, decoding scales by inTargetDensity / inDensity. inDensity is
			// DENSITY_DEFAULT (160), so on a 480 dpi screen a 100x100 source decodes to 300x300.
			// The target density comes from the first context passed in.
			decodeOptions.inScaled = true;
			decodeOptions.inDensity = DisplayMetrics.DENSITY_DEFAULT;
			decodeOptions.inTargetDensity = context.getResources().getDisplayMetrics().densityDpi;
			decodeOptions.inJustDecodeBounds = false;
			// 16Kb of temp storage
			decodeOptions.inTempStorage = new byte[16 * 1024];
			decodeOptions.inPurgeable = true;
			decodeOptions.inInputShareable = true;
		}
		assets = context.getAssets();
	}

	/**
	 * Asynchronous task for fetching images from the server (or the app assets)
	 */
	final class FetchTask implements Runnable
	{
		private BitmapTransform transform;
		private IResource resource;
		private BitmapFactory.Options options;
		private ResultHandler handler;

		/**
		 * Constructor
		 *
		 * @param resource  the remote {@link IResource} to fetch the image from
		 * @param callback  a {@link LoadCallback} for following up on the image
		 * @param transform any custom bitmap transformations: resize, recode, etc.
		 * @param options   any custom {@link BitmapFactory.Options}
		 */
		public FetchTask(IResource resource, LoadCallback callback, BitmapTransform transform, BitmapFactory.Options options)
		{
			this.resource = resource;
			// The handler is bound to the Looper of the thread that constructs this task, and
			// results are delivered on that thread. Constructing it on a thread without a Looper
			// fails.
			this.handler = new ResultHandler(resource, callback);
			this.transform = transform;
			this.options = options;
		}

		@Override
		public final void run()
		{
			// This runs on the executor thread. Background priority lets foreground threads
			// preempt decoding.
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
			// load started
			handler.sendMessage(Message.obtain(handler, 256));
			Exception exception = null;
			Bitmap result = null;
			InputStream stream = null;
			try
			{
				// getType() holds the image location here. An empty one is reported as a failure
				// through the catch below.
				if (TextUtils.isEmpty(resource.getType()))
				{
					throw new Exception("The given URL cannot be null or empty");
				}
				if (resource.getType().startsWith("file:///android_asset/"))
				{
					// Trusting in you having what you need in your assets
					stream = assets.open(resource.getType().replaceFirst("file:///android_asset/", ""));
				}
				else
				{
					// Appending the current time as a query parameter makes every request URL
					// distinct, so a cached HTTP response for an earlier request is not reused.
					stream = new URL(resource.getType() + (resource.getType().contains("?") ? "&" : "?") + "unused=" + TrueTimeHelper.now().getMillis()).openStream();
				}
				// Caller options replace the shared defaults entirely rather than merging with
				// them. decodeStream returns null for data it cannot decode.
				result = BitmapFactory.decodeStream(stream, null, (options == null ? decodeOptions : options));
				if (transform != null)
				{
					if (result != null)
					{
						// If the transform returns null, the untransformed bitmap is kept. The
						// original is recycled only when a replacement exists.
						Bitmap temp = transform.transform(result);
						if (temp != null)
						{
							result.recycle();
							result = temp;
						}
					}
				}
			}
			catch (Exception ex)
			{
				exception = ex;
				Logger.logWarnThrowableFormat(TAG, ex, "Error while fetching image");
			}
			finally
			{
				if (stream != null)
				{
					try
					{
						stream.close();
					}
					catch (IOException ignored)
					{
					}
				}
			}

			// A null bitmap without an exception means decoding failed, so a generic exception is
			// attached to the failure message.
			if (result == null)
			{
				// load failed
				handler.sendMessage(Message.obtain(handler, 257, (exception == null ? new Exception("Skia image decoding failed") : exception)));
			}
			else
			{
				// load completed
				handler.sendMessage(Message.obtain(handler, 258, result));
			}
		}
	}

	/**
	 * Private callback handler on the UI thread
	 */
	final class ResultHandler extends Handler
	{
		private IResource resource;
		private LoadCallback callback;

		private ResultHandler(IResource resource, LoadCallback callback)
		{
			this.resource = resource;
			this.callback = callback;
		}

		@Override
		public final void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				// load started
				case 256:
					if (callback != null)
					{
						callback.onStart();
					}
					break;
				// load completed
				case 258:
					Bitmap result = (Bitmap)msg.obj;
					try
					{
						Logger.logVerbose(TAG, "Log001 Image downloaded, image name: " + resource.getTitle());
						// Resources that don't expose a server image type, or that return null for
						// it, are treated as SOURCE.
						EntityImage.ServerImageType type = resource instanceof IImageSubtype ? ((IImageSubtype)resource).getServerImageType() : EntityImage.ServerImageType.SOURCE;
						type = (type == null ? EntityImage.ServerImageType.SOURCE : type);
						// set the result to the transformed bitmap before pushing back to ImageRequest
						Bitmap temp = ImageManager.transformAndCacheSource(resource.getTitle(), type, result);
						// transformAndCacheSource has already recycled result if it produced a
						// different bitmap. Only the returned bitmap is passed on, and it may be
						// null.
						if (result != null)
						{
							if (result != temp)
							{
								result.recycle();
							}
						}
						result = temp;
					}
					catch (Exception ex)
					{
						// A failure here is only logged. onSuccess below still runs, with result
						// not reassigned.
						Logger.logError(TAG, ex);
					}
					if (callback != null)
					{
						callback.onSuccess(result);
					}
					break;
				// load failed
				case 257:
					if (callback != null)
					{
						callback.onError();
					}
					break;
				default:
					// Codes other than 256, 257 and 258 get the default Handler handling.
					super.handleMessage(msg);
					break;
			}
		}
	}

	/**
	 * A {@link LoadCallback} for accessing the downloaded image, and handling errors.
	 */
	public interface LoadCallback
	{
		/**
		 * Called on load process started.
		 */
		void onStart();

		/**
		 * Called on error (mostly due to unsupported or malformed image; or it might be broken
		 * down connection)
		 */
		void onError();

		/**
		 * Called on success.
		 *
		 * @param bitmap a {@link Bitmap} containing the downloaded, transformed, and cached image
		 */
		void onSuccess(Bitmap bitmap);
	}
}
