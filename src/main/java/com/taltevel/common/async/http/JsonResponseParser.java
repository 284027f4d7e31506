package com.taltevel.common.async.http;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONTokener;

/**
 * Turns a response body into a JSONObject, a JSONArray, a String or null.
 */
public class JsonResponseParser {

    /**
     * @param body    the raw body; null or empty gives null
     * @param strict  true parses only a body that starts like an object or array and returns any
     *                other text as a String; false parses any JSON value (a JSON string comes back
     *                as a String, numbers and booleans as their boxed values)
     * @param charset the body's charset
     */
    public static Object parse(byte[] body, boolean strict, String charset) throws JSONException {
        if (body == null || body.length == 0) {
            return null;
        }
        String text;
        try {
            text = new String(body, charset);
        } catch (UnsupportedEncodingException e) {
            throw new JSONException("Unsupported charset " + charset);
        }
        // A byte-order mark would make the tokener fail on the first character.
        if (text.startsWith("\uFEFF")) {
            text = text.substring(1);
        }
        text = text.trim();
        if (text.length() == 0) {
            return null;
        }
        if (strict && !(text.startsWith("{") || text.startsWith("["))) {
            return text;
        }
        return new JSONTokener(text).nextValue();
    }

}
