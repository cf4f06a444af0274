/*
 * Runs Callable tasks on a shared pool of five background threads and reports each task's start,
 * failure or success through a Handler. A CallableRunnable wraps each task with a CallbackHandler
 * built on the constructing thread, so the Callback methods run on that thread's looper instead of
 * on the worker. The pool is taken from the application object on first construction and kept in a
 * static field, so every later instance reuses it.
 */
package unnamed;

import android.os.Handler;
import android.os.Message;
import android.os.Process;

import com.ixlara.md.core.MDApplication;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BackgroundExecutor {

    private final static String TAG = BackgroundExecutor.class.getSimpleName();
    
    /**
     * Static, so every instance shares it; the constructor assigns it once and callers such as
     * CancellableTask read it directly.
     */
    static ExecutorService executor;

    public interface Callback {
        void onStart();
        void onError(Throwable t);
        void onSuccess();
    }

    /**
     * Routes the codes sent by CallableRunnable.run, 256, 257 and 258, to onStart, onError and
     * onSuccess; any other code falls through to the default Handler handling, and a null callback
     * turns every message into a no-op.
     */
    final class CallbackHandler extends Handler {
        
        private BackgroundExecutor.Callback callback;
        
        private CallbackHandler(BackgroundExecutor.Callback callback) {
            this.callback = callback;
        }
        
		@Override
        public final void handleMessage(Message msg) {
            switch (msg.what) {
                case 256:
                    if (callback != null) {
                        callback.onStart();
                    }
                    break;
                case 257:
                    if (callback != null) {
                        callback.onError((Throwable)msg.obj);    
                    }
                    break;
                case 258:
                    if (callback != null) {
                        Object result = msg.obj;
                        callback.onSuccess();    
                    }
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
        
    }
    
    final class CallableRunnable implements Runnable {

        private CallbackHandler handler;
        private Callable<Object> callable;
        
        public CallableRunnable(Callable<Object> callable, Callback callback) {
            this.callable = callable;
            // The no-argument Handler constructor binds to the current thread's Looper, so this
            // runnable must be built on a thread that has one, and the callbacks later run on that
            // thread.
            this.handler = new CallbackHandler(callback);
        }
        
        @Override
        public final void run() {
            // Lower the thread priority
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
            // Notify we're starting the task on the main thread
            handler.sendMessage(Message.obtain(handler, 256));
            // Execute the task; its result is not passed on
            Exception exception = null;
            try {
            	callable.call();
            }
            // Catch everything, and avoid failing silently
            catch (Exception e) {
            	exception = e;
            	Logger.logErrorMessage(TAG, e, "Error while executing callable");
            }
            // Notify the status on the main thread
            if (exception != null) {
                handler.sendMessage(Message.obtain(handler, 257, exception));        
            }
            else {
                handler.sendMessage(Message.obtain(handler, 258, null));
            }
        }

    }
	
	public BackgroundExecutor() {
		// Only the first construction resolves the pool; keeping it on the application means the
		// five-thread pool is created at most once per process.
		if (executor == null) {
			MDApplication application = AppInitializer.getApplication();
			if (application.executor == null) {
				application.executor = Executors.newFixedThreadPool(5, MDApplication.threadFactory);
			}
			executor = application.executor;
		}
    }
	
}
