// Stand-in for Capacitor's bridge (com.getcapacitor), which loads this plug-in in the real app.
package com.getcapacitor;

import org.json.JSONException;
import org.json.JSONObject;

/** A JSON object whose typed puts throw no checked exception. */
public class JSObject extends JSONObject {
    @Override
    public JSObject put(String name, boolean value) {
        return putValue(name, value);
    }

    @Override
    public JSObject put(String name, int value) {
        return putValue(name, value);
    }

    @Override
    public JSObject put(String name, long value) {
        return putValue(name, value);
    }

    @Override
    public JSObject put(String name, double value) {
        return putValue(name, value);
    }

    private JSObject putValue(String name, Object value) {
        try {
            super.put(name, value);
        } catch (JSONException error) {
            // Capacitor's JSObject swallows a failed put; this one throws.
            throw new IllegalArgumentException(error);
        }
        return this;
    }
}
