package com.taltevel.common.async.http;

import com.taltevel.common.async.http.handler.ResponseHandler;

import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HttpContext;

/**
 * The request EasyHttpClient submits: an AsyncRequest over one client, context and request.
 */
@SuppressWarnings("deprecation")
public class RequestTask extends AsyncRequest {

    public RequestTask(DefaultHttpClient client, HttpContext httpContext, HttpUriRequest request, ResponseHandler responseHandler) {
        super(client, httpContext, request, responseHandler);
    }

}
