/*
 * Contract for types that write themselves to and read themselves from an org.json JSONObject.
 */
package lorrevel.corelib.content;

import org.json.JSONException;
import org.json.JSONObject;

public interface JsonSerializable {

    JSONObject toJson() throws JSONException;
    void fromJson(JSONObject data) throws JSONException;

}
