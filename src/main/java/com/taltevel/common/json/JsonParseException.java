/*
 * Unchecked exception for parse failures, carrying either a message or the underlying cause.
 */
package com.taltevel.common.json;

/**
 * 响应不是预期的 JSON 时抛出；不受检，可以从 LocalAsync.ResultTask.doInBackground 中抛出
 */
public class JsonParseException extends RuntimeException {

    public JsonParseException(String message) {
        super(message);
    }

    public JsonParseException(Throwable cause) {
        super(cause);
    }
}
