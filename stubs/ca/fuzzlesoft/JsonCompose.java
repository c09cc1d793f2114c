// Stand-in for json-compose, which is not served: composes a map into JSON through org.json.
package ca.fuzzlesoft;

import org.json.JSONObject;

import java.util.Map;

public class JsonCompose {
    public static String compose(Map<String, Object> map) {
        return new JSONObject(map).toString();
    }
}
