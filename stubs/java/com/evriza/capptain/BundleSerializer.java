// Small working replacement of the embedded analytics SDK's class of this name.
package com.evriza.capptain;

import android.os.Bundle;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Iterator;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Writes a Bundle as a JSON object (keys sorted, nested bundles as objects, arrays and lists as arrays). */
public final class BundleSerializer {
    private BundleSerializer() {
    }

    public static String serialize(Bundle bundle) {
	return toJson(bundle).toString();
    }

    private static JSONObject toJson(Bundle bundle) {
	JSONObject json = new JSONObject();
	if (bundle == null)
	    return json;
	for (Iterator iter = new TreeSet(bundle.keySet()).iterator(); iter.hasNext();) {
	    String key = (String) iter.next();
	    try {
		json.put(key, toJsonValue(bundle.get(key)));
	    } catch (JSONException e) {
		throw new IllegalArgumentException(e);
	    }
	}
	return json;
    }

    private static Object toJsonValue(Object value) {
	if (value == null)
	    return JSONObject.NULL;
	if (value instanceof Bundle)
	    return toJson((Bundle) value);
	if (value instanceof Collection) {
	    JSONArray array = new JSONArray();
	    for (Iterator iter = ((Collection) value).iterator(); iter.hasNext();)
		array.put(toJsonValue(iter.next()));
	    return array;
	}
	if (value.getClass().isArray()) {
	    JSONArray array = new JSONArray();
	    for (int i = 0; i < Array.getLength(value); i++)
		array.put(toJsonValue(Array.get(value, i)));
	    return array;
	}
	if (value instanceof Number || value instanceof Boolean || value instanceof String)
	    return value;
	return String.valueOf(value);
    }
}
