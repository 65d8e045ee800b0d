/*
 * Drives JsonCallback through an anonymous subclass whose parse reads "name". parseList must apply
 * parse to every object of a JSON array in order, and process must throw JSONException when a
 * reply is not JSON at all.
 */
package lorrevel.corelib;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;

public class JsonCallbackTest {
	private final JsonCallback<String> names = new JsonCallback<String>() {
		@Override
		public String parse(JSONObject json) throws Exception {
			return json.getString("name");
		}
	};

	@Test
	public void parsesEachObjectOfAList() throws Exception {
		List<String> list = names.parseList("[{\"name\":\"News\"},{\"name\":\"Sports\"}]");
		assertEquals("[News, Sports]", list.toString());
	}

	@Test(expected = JSONException.class)
	public void malformedReplyThrows() throws Exception {
		names.process("<html>502 Bad Gateway</html>");
	}
}
