/*
 * Contract for turning a URI string into the raw bytes it names, reporting failure as IOException.
 */
package lorrevel.corelib;

import java.io.IOException;

public interface ResourceResolver {
	public byte[] resolve(String uri) throws IOException;
}
