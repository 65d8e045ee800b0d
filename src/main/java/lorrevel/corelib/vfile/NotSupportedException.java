/*
 * Checked IOException subtype whose no-argument constructor sets a fixed unsupported-operation
 * message.
 */
package lorrevel.corelib.vfile;

import java.io.IOException;

public class NotSupportedException extends IOException {

	private static final long serialVersionUID = 1L;
	
	public NotSupportedException() {
		super("Operation not supported");
	}

}
