package com.taltevel.common.async.http;

/**
 * Thrown by a RequestChecker to stop a request before it is sent. The request's handler gets it
 * in onFailure with status code 0.
 */
public class RequestCheckException extends Exception {

    private static final long serialVersionUID = 1L;

    public RequestCheckException() {
        super("Request refused by checker");
    }

}
