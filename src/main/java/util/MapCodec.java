package util;

import java.util.Map;

import org.json.JSONObject;

/**
 * Encodes a content map as the JSON text of the map.
 */
public class MapCodec {
    public static String encode(Map map) {
        // Gives the compact text of one JSON object, with no line breaks.
        return new JSONObject(map).toString();
    }
}
