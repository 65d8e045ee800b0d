/*
 * Pairs a string key with a string display value, written to JSON under the names "key" and
 * "value". equals and hashCode use only the key, and toString returns the value.
 */
package lorrevel.corelib.content;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class KeyValue implements JsonSerializable {

    private String key;
    private String value;

    public KeyValue() {
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("key", key);
        obj.put("value", value);
        return obj;
    }

    @Override
    public void fromJson(JSONObject obj) throws JSONException {
        // getString throws JSONException when a field is absent; a missing value throws after key
        // has already been overwritten.
        key = obj.getString("key");
        value = obj.getString("value");
    }

    @Override
    public boolean equals(Object item) {
        if (item == null) return false;
        if (!(item instanceof KeyValue)) {
            return false;
        }

        KeyValue other = (KeyValue) item;
        // Values are ignored, so ("a","x") equals ("a","y"); this matches hashCode, which also
        // uses only the key.
        return key == null ? other.key == null : key.equals(other.key);
    }

    @Override
    public int hashCode() {
        if (key == null) return 0;
        return key.hashCode();
    }

    public KeyValue(String key, String value) {
        this.key = key;
        this.value = value;
    }


    public static void sortByValue(List<KeyValue> sources) {
        Collections.sort(sources, new Comparator<KeyValue>() {
            @Override
            public int compare(KeyValue k1, KeyValue k2) {
                // Sorts the list in place with String.compareTo, so ordering is case-sensitive and
                // a null value throws NullPointerException.
                return k1.getValue().compareTo(k2.getValue());
            }
        });
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }

}
