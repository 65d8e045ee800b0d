/*
 * A subclass implements parse for one JSON object; process feeds it a reply that is a single
 * object, and parseList a reply that is an array of objects.
 */
package lorrevel.corelib;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns a JSON reply into T through parse. A reply that is not JSON throws JSONException.
 */
public abstract class JsonCallback<T> {
    public abstract T parse(JSONObject json) throws Exception;

    public T process(String json) throws Exception {
        return parse(new JSONObject(json));
    }

    /**
     * The reply is an array of objects, each parsed in order.
     */
    public List<T> parseList(String json) throws Exception {
        JSONArray array = new JSONArray(json);
        List<T> list = new ArrayList<T>();
        // getJSONObject throws JSONException when an element is not an object, and any exception
        // from parse ends the whole list.
        for (int i = 0; i < array.length(); i++)
            list.add(parse(array.getJSONObject(i)));
        return list;
    }
}
