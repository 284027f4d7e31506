package com.taltevel.common.async.http.handler;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpResponseException;
import org.apache.http.util.EntityUtils;

/**
 * Reads the whole body and gives it as text in the handler's charset (utf-8 unless given).
 */
public abstract class TextResponseHandler extends ResponseHandler {

    private final String charset;

    public TextResponseHandler() {
        this("UTF-8");
    }

    public TextResponseHandler(String charset) {
        super();
        this.charset = charset;
    }

    public String getCharset() {
        return charset;
    }

    /**
     * Called on the looper for a status below 300. Decodes the body and calls the String form.
     */
    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
        onSuccess(statusCode, headers, toText(responseBody));
    }

    public abstract void onSuccess(int statusCode, Header[] headers, String responseString);

    /**
     * @param responseString the error body, or null when no response arrived
     */
    public abstract void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable);

    @Override
    public Throwable sendResponseMessage(HttpResponse response) throws IOException {
        final StatusLine status = response.getStatusLine();
        final Header[] headers = response.getAllHeaders();
        HttpEntity entity = response.getEntity();
        final byte[] body = entity == null ? null : EntityUtils.toByteArray(entity);
        if (status.getStatusCode() >= 300) {
            Throwable error = new HttpResponseException(status.getStatusCode(), status.getReasonPhrase());
            sendFailureMessage(status.getStatusCode(), headers, body, error);
            return error;
        }
        post(new Runnable() {
            @Override
            public void run() {
                onSuccess(status.getStatusCode(), headers, body);
            }
        });
        return null;
    }

    @Override
    public void sendFailureMessage(final int statusCode, final Header[] headers, final byte[] responseBody, final Throwable error) {
        post(new Runnable() {
            @Override
            public void run() {
                onFailure(statusCode, headers, toText(responseBody), error);
            }
        });
    }

    private String toText(byte[] body) {
        if (body == null) {
            return null;
        }
        try {
            return new String(body, charset);
        } catch (UnsupportedEncodingException e) {
            return new String(body);
        }
    }

}
