/*
 * Stand-in for Capacitor's runtime (not served as a Maven artifact): one web call to a plug-in
 * method, made by the host from the call's options; it keeps the outcome, resolved data or a
 * rejection message, so the host can hand it back to the web layer.
 */
package com.getcapacitor;

import org.json.JSONArray;

public class PluginCall {

    private final JSObject options;
    private JSObject resolved;
    private String rejected;

    public PluginCall(JSObject options) {
        this.options = options;
    }

    public String getString(String name) {
        return getString(name, null);
    }

    public String getString(String name, String defaultValue) {
        Object value = options.opt(name);
        return value instanceof String ? (String) value : defaultValue;
    }

    public Long getLong(String name, Long defaultValue) {
        Object value = options.opt(name);
        return value instanceof Number ? Long.valueOf(((Number) value).longValue()) : defaultValue;
    }

    public Boolean getBoolean(String name, Boolean defaultValue) {
        Object value = options.opt(name);
        return value instanceof Boolean ? (Boolean) value : defaultValue;
    }

    public JSONArray getArray(String name) {
        return options.optJSONArray(name);
    }

    public void resolve(JSObject data) {
        resolved = data;
    }

    public void reject(String message) {
        rejected = message;
    }

    /** The data the method resolved with, or null. */
    public JSObject getResolved() {
        return resolved;
    }

    /** The message the method rejected with, or null. */
    public String getRejected() {
        return rejected;
    }
}
