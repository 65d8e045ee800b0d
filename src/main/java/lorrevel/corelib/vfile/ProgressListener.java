/*
 * Callback base for operations that report progress: subclasses must implement onProgress, while
 * onStart, onFinish and onFile do nothing by default, and a cancelled flag can be set and read.
 */
package lorrevel.corelib.vfile;

public abstract class ProgressListener {
	private boolean cancelled = false;
	
	public abstract void onProgress(long bytesRead, long totalBytes) throws OperationCancelledException;

	public void onStart() {		
	}

	public void onFinish() {		
	}

	public boolean isCancelled() {
		return cancelled;
	}

	public void setCancelled(boolean cancelled) {
		this.cancelled = cancelled;
	}
	
	public void onFile(String filename, long bytesRead, long totalBytes) throws OperationCancelledException {
	}
	
}
