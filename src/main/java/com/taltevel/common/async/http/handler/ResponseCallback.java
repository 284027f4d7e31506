package com.taltevel.common.async.http.handler;

/**
 * The text handler under the name the offline loader uses: onSuccess with the body as a String,
 * onFailure with the error body and the cause.
 */
public abstract class ResponseCallback extends TextResponseHandler {
}
