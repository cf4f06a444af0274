/*
 * Runs one Callable at a time on BackgroundExecutor's shared pool and relays its lifecycle to a
 * TaskListener, holding back success and error reports once the task is cancelled. The pending
 * Future is the only state: execute starts a task only while none is pending, and the adapter
 * clears the Future when the task ends.
 */
package unnamed;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

public final class CancellableTask {

	// Shared executor, created lazily
	private static BackgroundExecutor sharedExecutor;
	
	// State
	Future<?> future;
	public TaskListener listener;
	
	final class FutureCallbackAdapter implements BackgroundExecutor.Callback {
		
        public final void onStart() {
        	if (listener != null) {
        		listener.onTaskStart();
        	}
        }
        
        public final void onSuccess() {
        	if (listener != null && !isCancelled()) {
        		listener.onSuccess();
        	}
        	future = null;
        }
		
        public final void onError(Throwable e) {
        	if (listener != null && !isCancelled()) {
        		listener.onError(e);
        	}
        	future = null;
        }
        
	}
	
	public interface TaskListener {
        void onError(Throwable e);
		void onTaskStart();
        void onSuccess();
		void onCancel();
    }
	
	public CancellableTask(CancellableTask.TaskListener listener) {
	    this.listener = listener;
    }
	
	public final void execute(Callable<Object> callable) {
		// A call made while an earlier task is still pending is ignored, not queued.
		if (future == null || future.isCancelled() || future.isDone()) {
			if (sharedExecutor == null) {
				sharedExecutor = new BackgroundExecutor();
			}
			future = sharedExecutor.executor.submit(sharedExecutor.new CallableRunnable(callable, new FutureCallbackAdapter()));
		}
	}
	
	public final void cancel() {
		if (future != null && !isCancelled()) {
			// Passing false lets an already running task finish; its outcome is then dropped
			// because isCancelled() turns true.
			future.cancel(false);
			if (listener != null) {
				listener.onCancel();
			}
		}
	}

	public final boolean isDone() {
		return future == null || future.isDone();
	}
	
	public final boolean isCancelled() {
		return future != null && future.isCancelled();
	}
	
}
