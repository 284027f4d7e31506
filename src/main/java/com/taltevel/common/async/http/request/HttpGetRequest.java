package com.taltevel.common.async.http.request;

import java.net.URI;

import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;

/**
 * A GET that can carry an entity, so one request-building path serves GET and POST alike.
 */
public class HttpGetRequest extends HttpEntityEnclosingRequestBase {

    public HttpGetRequest(URI uri) {
        super();
        setURI(uri);
    }

    @Override
    public String getMethod() {
        return "GET";
    }

}
