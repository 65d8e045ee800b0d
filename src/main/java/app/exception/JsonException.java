/*
 * Exception carrying a JSONObject for the caller to read back; the message is only "BaseException
 * JsonException".
 */
package app.exception;

import org.json.JSONObject;

public class JsonException extends BaseException {
    private static final long serialVersionUID = 1L;
    private final JSONObject json;
    public JsonException(JSONObject json) {
        super(JsonException.class.getSimpleName());
        this.json = json;
    }
    public JSONObject getJson() {
        return json;
    }
}
