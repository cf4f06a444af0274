package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.ixlara.ecat.core.data.domainentities.interfaces.IResource;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;

/**
 * Represents and keeps track of one single request for an image,
 * issued by possibly multiple UI views.
 */
public final class ImageRequest
{
    /**
     * Shared by all requests and created with the context of the first start() call.
     */
    private static ImageDownloader downloader;

    private IResource resource;
    Future<?> future;
    List<RequestListener> listeners;
    private BitmapTransform transform;
    private BitmapFactory.Options options;

    public ImageRequest(IResource resource, BitmapTransform transform, BitmapFactory.Options options)
    {
        this.resource = resource;
        this.listeners = new ArrayList<>();
        this.transform = transform;
        this.options = options;
    }

    /**
     * If the given listener isn't null and hasn't been added yet,
     * add to the list of OnSuccess and OnError callbacks that this
     * request will be waiting for to take a terminal action.
     *
     * @param listener  add this listener to the list
     */
    public final synchronized void addListener(RequestListener listener)
    {
        if (listener != null && !listeners.contains(listener))
        {
            listeners.add(listener);
        }
    }

    /**
     * If the given listener is in the list of OnSuccess and OnError callbacks
     * this request is waiting for, remove it.
     *
     * @param listener  remove this listener from the list
     */
    public final synchronized void removeListener(RequestListener listener)
    {
        if (listener != null && listeners.contains(listener))
        {
            listeners.remove(listener);
        }
    }

    /**
     * Submit to the executor the fetch task for the resource attached, so
     * the latter can be downloaded and processed from a secondary thread.
     *
     * @param context   the context to use
     */
    public final void start(Context context)
    {
        // start() does nothing while a fetch is outstanding. The future is cleared after success
        // or error, so start() can fetch again; after cancel() it stays set.
        if (future == null)
        {
            if (downloader == null)
            {
                downloader = new ImageDownloader(context);
            }
            // The FetchTask, and with it its result handler, is built on the calling thread, which
            // must have a Looper. Callbacks come back on that thread.
            future = ImageDownloader.executor.submit(downloader.new FetchTask(resource, new RequestCallbackAdapter(), transform, options));
        }
    }

    /**
     * Cancels the underlying future, if there is one and it is not yet cancelled,
     * and notifies the listeners.
     */
    public final synchronized void cancel()
    {
        if (!isIdle())
        {
            // Passing false leaves a fetch that is already running uninterrupted. Its result is
            // then dropped by the isIdle() checks in the adapter.
            future.cancel(false);
            for (RequestListener listener : listeners)
            {
                listener.onCancel();
            }
        }
    }

    /**
     * Convenience to prevent repetitive code and NPEs highlighting
     *
     * @return true if there is no future with this request, or it has been cancelled
     */
    public final boolean isIdle()
    {
        return (future == null || future.isCancelled());
    }

    final class RequestCallbackAdapter implements ImageDownloader.LoadCallback
    {
        @Override
        public final void onStart()
        {
            // Callbacks lock the request so they don't interleave with addListener, removeListener
            // or cancel.
            synchronized (ImageRequest.this)
            {
                for (RequestListener listener : listeners)
                {
                }
            }
        }

        @Override
        public final void onSuccess(Bitmap bitmap)
        {
            synchronized (ImageRequest.this)
            {
                // Listeners are not told of results that arrive after cancel().
                if (!isIdle())
                {
                    for (RequestListener listener : listeners)
                    {
                        listener.onSuccess(bitmap);
                    }
                }
                future = null;
            }
        }

        @Override
        public final void onError()
        {
            synchronized (ImageRequest.this)
            {
                if (!isIdle())
                {
                    for (RequestListener listener : listeners)
                    {
                        listener.onError();
                    }
                }
                future = null;
            }
        }
    }

    /**
     * A {@link RequestListener} provides callbacks for handling state changes.
     *
     * @see {@link #addListener(RequestListener)}, {@link #removeListener(RequestListener)}
     */
    public interface RequestListener
    {
        /**
         * Called after the image has been loaded from the cache or the server,
         * processed and cached to disk and memory.
         *
         * @param bitmap    the loaded, processed, and cached bitmap
         */
        void onSuccess(Bitmap bitmap);

        /**
         * Called if there was an error loading the image
         */
        void onError();

        /**
         * Called if the loading has been cancelled (explicitly)
         */
        void onCancel();
    }
}
