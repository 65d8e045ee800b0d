/*
 * IOException subtype with a fixed cancellation message, declared by ProgressListener.onProgress
 * and onFile so listeners can throw it.
 */
package lorrevel.corelib.vfile;

import java.io.IOException;

public class OperationCancelledException extends IOException {

	private static final long serialVersionUID = 1L;
	
	public OperationCancelledException() {
		super("Operation has been cancelled");
	}

}
