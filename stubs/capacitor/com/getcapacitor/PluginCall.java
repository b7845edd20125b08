// Stand-in for Capacitor's bridge (com.getcapacitor), which loads this plug-in in the real app.
package com.getcapacitor;

import java.util.ArrayList;
import java.util.List;

/** One call from JavaScript: its options in, and what the JavaScript side reads back. */
public class PluginCall {
    private final JSObject options;
    private final List<JSObject> resolved = new ArrayList<>();
    private String rejection;

    public PluginCall(JSObject options) {
        this.options = options;
    }

    public String getString(String name, String defaultValue) {
        Object value = options.opt(name);
        return value instanceof String ? (String) value : defaultValue;
    }

    public Integer getInt(String name, Integer defaultValue) {
        Object value = options.opt(name);
        return value instanceof Integer ? (Integer) value : defaultValue;
    }

    public void resolve(JSObject data) {
        resolved.add(data);
    }

    public void reject(String message) {
        rejection = message;
    }

    public void reject(String message, Exception error) {
        // The exception is ignored in this stub, unlike Capacitor, which passes it along with the
        // rejection.
        reject(message);
    }

    /** Each value resolved, in order: once for a method, once per event for a listener. */
    public List<JSObject> getResolved() {
        return resolved;
    }

    /** The rejection message, or null. */
    public String getRejection() {
        return rejection;
    }
}
