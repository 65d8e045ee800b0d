/*
 * Holds a JSONObject, returned as given by getJson, while the message is fixed as "BaseException
 * JsonParseException".
 */
package app.exception;

import org.json.JSONObject;

public class JsonParseException extends BaseException {
    private static final long serialVersionUID = 1L;
    private final JSONObject json;

    public JsonParseException(JSONObject json) {
        super(JsonParseException.class.getSimpleName());
        this.json = json;
    }

    public JSONObject getJson() {
        return json;
    }
}
