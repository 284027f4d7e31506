/*
 * Checks Content-Type before reading any bytes. sendResponseMessage either fails at once or passes
 * the response to the inherited sendBodyMessage, which reads the body and sorts success from
 * failure by status. Every outcome reaches the subclass through callbacks posted to the handler's
 * looper.
 */
package com.taltevel.common.async.http.handler;

import java.io.IOException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpResponseException;
import org.apache.http.util.EntityUtils;

/**
 * Reads the whole body as bytes, provided the response's Content-Type matches one of the allowed
 * patterns (regular expressions, e.g. ".*" or "image/.*"). A missing Content-Type or one that
 * matches none fails the request with the body unread.
 */
public abstract class BinaryResponseHandler extends ResponseHandler {

    /**
     * An empty array allows nothing, so every response then fails.
     */
    private final String[] allowedContentTypes;

    public BinaryResponseHandler(String[] allowedContentTypes) {
        super();
        this.allowedContentTypes = allowedContentTypes;
    }

    /**
     * Redeclared abstract so subclasses must supply the byte form that the base class leaves
     * empty.
     */
    @Override
    public abstract void onSuccess(int statusCode, Header[] headers, byte[] responseBody);

    public abstract void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable throwable);

    @Override
    public Throwable sendResponseMessage(HttpResponse response) throws IOException {
        final StatusLine status = response.getStatusLine();
        final Header[] headers = response.getAllHeaders();
        HttpEntity entity = response.getEntity();
        Header contentType = response.getFirstHeader("Content-Type");
        // The type is checked before the status, so a 404 whose type is not allowed fails here
        // with this error and code 404.
        if (contentType == null || !isAllowed(contentType.getValue())) {
            // Consuming the unread body releases the connection for reuse.
            EntityUtils.consume(entity);
            Throwable error = new HttpResponseException(status.getStatusCode(), "Content-Type not allowed: "
                    + (contentType == null ? null : contentType.getValue()));
            sendFailureMessage(status.getStatusCode(), headers, null, error);
            return error;
        }
        return sendBodyMessage(response);
    }

    @Override
    public void sendFailureMessage(final int statusCode, final Header[] headers, final byte[] responseBody, final Throwable error) {
        post(new Runnable() {
            @Override
            public void run() {
                onFailure(statusCode, headers, responseBody, error);
            }
        });
    }

    private boolean isAllowed(String contentType) {
        for (String pattern : allowedContentTypes) {
            // matches needs the whole value to fit. Pattern "image/.*" accepts "image/png", but
            // pattern "image/png" rejects "image/png; charset=binary".
            if (contentType.matches(pattern)) {
                return true;
            }
        }
        return false;
    }

}
