package cn.jalritro.util;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class JSONUtil {
	/** Every key of the object with its value as text; JSON null becomes "". */
	public static Map<String, String> jsonToMap(JSONObject object) {
		Map<String, String> map = new HashMap<String, String>();
		Iterator<String> keys = object.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			Object value = object.opt(key);
			map.put(key, value == JSONObject.NULL ? "" : String.valueOf(value));
		}
		return map;
	}
}
