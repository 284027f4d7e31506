package com.taltevel.common.async.http.handler;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.http.Header;
import org.apache.http.HttpResponse;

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
    @Override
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
        return sendBodyMessage(response);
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
