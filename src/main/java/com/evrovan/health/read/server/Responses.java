/*
 * Static factories that build HttpServer.Response objects for the local server. notFound and
 * internalError carry no body, bytes sends a given array, and text and redirect go through create,
 * which encodes the string as UTF-8. In each response with a body, the length passed is the body's
 * byte count.
 */
package com.evrovan.health.read.server;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

public class Responses {
    public static HttpServer.Response internalError() {
        // No MIME type, no body stream and a length of zero, so only the status is sent.
        HttpServer.Response response = new HttpServer.Response(HttpServer.Response.Status.INTERNAL_ERROR, null,
                null, 0L);
        return response;
    }

    public static HttpServer.Response notFound() {
        HttpServer.Response response = new HttpServer.Response(HttpServer.Response.Status.NOT_FOUND, null,
                null, 0L);
        return response;
    }

    /**
     * Always answers with status OK.
     */
    public static HttpServer.Response text(String mimeType, String text) {
        return create(HttpServer.Response.Status.OK, mimeType, text);
    }

    public static HttpServer.Response bytes(String mimeType, byte[] bytes) {
        InputStream input = new ByteArrayInputStream(bytes);
        HttpServer.Response response = new HttpServer.Response(HttpServer.Response.Status.OK, mimeType, input,
                bytes.length);
        return response;
    }

    public static HttpServer.Response redirect(String url) {
        // The URL appears unchanged in both the link target and the link text; the body is a
        // fallback page next to the Location header added below.
        String html = "<html><body>Redirected: <a href=\"" + url + "\">" + url + "</a>" + "</body></html>";
        HttpServer.Response response = create(HttpServer.Response.Status.TEMPREDIRECT, "text/html", html);
        response.addHeader("Location", url);
        return response;
    }

    public static HttpServer.Response create(HttpServer.Response.StatusCode status, String mimeType, String text) {
        HttpServer.Response response = null;
        try {
            // The length is the UTF-8 byte count, not the character count: "é" is one character
            // but two bytes. Every Java platform must support UTF-8; the catch branch would leave
            // the result null.
            byte[] bytes = text.getBytes("utf-8");
            InputStream input = new ByteArrayInputStream(bytes);
            response = new HttpServer.Response(status, mimeType, input, bytes.length);
        } catch (UnsupportedEncodingException e) {

        }
        return response;
    }
}
