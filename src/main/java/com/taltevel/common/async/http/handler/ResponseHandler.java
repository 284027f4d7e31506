package com.taltevel.common.async.http.handler;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.net.URI;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpResponseException;
import org.apache.http.util.EntityUtils;

/**
 * Receives a request's outcome on a pool thread and hands it to the callbacks on a looper: the
 * looper of the thread that created the handler, or the main looper when that thread has none.
 */
public abstract class ResponseHandler {

    private final Looper looper;
    private final Handler handler;
    private Header[] requestHeaders;
    private URI requestURI;

    public ResponseHandler() {
        Looper current = Looper.myLooper();
        looper = current != null ? current : Looper.getMainLooper();
        handler = new Handler(looper);
    }

    /**
     * Callbacks always go to a looper (falling back to the main one), so this is false;
     * EasyHttpClient refuses a synchronous handler that has no looper.
     */
    public boolean isSynchronous() {
        return looper == null;
    }

    public boolean usesLooper() {
        return looper != null;
    }

    public void setRequestHeaders(Header[] requestHeaders) {
        this.requestHeaders = requestHeaders;
    }

    public void setRequestURI(URI requestURI) {
        this.requestURI = requestURI;
    }

    /**
     * Called on the looper when the request is started.
     */
    public void onStart() {
    }

    /**
     * Called when the request is started; posts onStart.
     */
    public void sendStartMessage() {
        post(new Runnable() {
            @Override
            public void run() {
                onStart();
            }
        });
    }

    /**
     * Called on the pool thread with the response. Reads the body, posts success for a status
     * below 300 and failure otherwise.
     *
     * @return the error reported to onFailure, or null when success was reported
     */
    public abstract Throwable sendResponseMessage(HttpResponse response) throws IOException;

    /**
     * Called on the pool thread when no usable response arrived (refused by the checker, network
     * error, broken body). responseBody may be null.
     */
    public abstract void sendFailureMessage(int statusCode, Header[] headers, byte[] responseBody, Throwable error);

    /**
     * Reads the whole body; posts onSuccess(status, headers, body) for a status below 300 and
     * sendFailureMessage otherwise. For the handlers that take the body as bytes.
     */
    protected Throwable sendBodyMessage(HttpResponse response) throws IOException {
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

    /**
     * Called on the looper with the body read by sendBodyMessage.
     */
    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
    }

    protected void post(Runnable runnable) {
        handler.post(runnable);
    }

}
