/*
 * Converts a parsed org.json tree into plain Java collections. jsonToMap walks an object's keys,
 * and toJavaValue sends each value back through jsonToMap or jsonToList, so nesting of any depth
 * is copied.
 */
package com.privotix.unityplugin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Utils {
	/**
	 * Nested objects become Maps and arrays become Lists, at any depth. JSONObject.NULL becomes
	 * null. Other values are kept as parsed: {"a":"5"} gives the String "5", {"a":5} the Integer 5.
	 */
	public static Map<String, Object> jsonToMap(JSONObject json) throws JSONException {
		// A HashMap keeps no key order, so the order of keys in the JSON is lost.
		Map<String, Object> map = new HashMap<String, Object>();
		Iterator<String> keys = json.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			map.put(key, toJavaValue(json.get(key)));
		}
		return map;
	}

	/**
	 * Keeps array order, so index i of the array is index i of the list; an empty array gives an
	 * empty list.
	 */
	private static List<Object> jsonToList(JSONArray array) throws JSONException {
		List<Object> list = new ArrayList<Object>();
		for (int i = 0; i < array.length(); i++) {
			list.add(toJavaValue(array.get(i)));
		}
		return list;
	}

	private static Object toJavaValue(Object value) throws JSONException {
		if (value instanceof JSONObject) {
			return jsonToMap((JSONObject) value);
		} else if (value instanceof JSONArray) {
			return jsonToList((JSONArray) value);
		} else if (value == JSONObject.NULL) {
			return null;
		}
		return value;
	}
}
