/*
 * Adds to KeyValue a name-to-object map of extra data, which takes no part in equality or JSON.
 */
package lorrevel.corelib.content;

import java.util.HashMap;
import java.util.Map;

public class ExtraKeyValue extends KeyValue {
	private final Map<String, Object> extras = new HashMap<String, Object>();

	public Object getExtra(String name) {
		return extras.get(name);
	}

	public void putExtra(String name, Object value) {
		extras.put(name, value);
	}
}
