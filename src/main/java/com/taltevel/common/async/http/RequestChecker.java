package com.taltevel.common.async.http;

/**
 * Asked by every request before it is sent. Throwing fails the request without sending it.
 */
public interface RequestChecker {

    void check() throws RequestCheckException;

}
