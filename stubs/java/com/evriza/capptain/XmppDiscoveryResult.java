// Small working replacement of the embedded analytics SDK's class of this name.
package com.evriza.capptain;

import org.json.JSONException;
import org.json.JSONObject;

/** The discovery answer (JSON: domain, host, port) or any JSON report built with put. */
public final class XmppDiscoveryResult {
    private final JSONObject json;

    public XmppDiscoveryResult() {
        json = new JSONObject();
    }

    public XmppDiscoveryResult(String text) throws ApiParseException {
        try {
            json = new JSONObject(text);
        } catch (JSONException e) {
            throw new ApiParseException("Not a JSON object: " + text, e);
        }
    }

    public String getString(String key) throws ApiParseException {
        try {
            return json.getString(key);
        } catch (JSONException e) {
            throw new ApiParseException(e);
        }
    }

    public int getInt(String key) throws ApiParseException {
        try {
            return json.getInt(key);
        } catch (JSONException e) {
            throw new ApiParseException(e);
        }
    }

    public void put(String key, Object value) throws ApiParseException {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            throw new ApiParseException(e);
        }
    }

    public String toString() {
        return json.toString();
    }
}
