/*
 * Starts a UrlRouter on port 0 with two GET patterns and one POST pattern, then calls it over a
 * real socket with HttpURLConnection to check status codes, headers and bodies. Routes are
 * registered before start. A tc.php URL must reach the first handler even though "/wxpage.*" also
 * matches it, so the earlier pattern wins. The router is stopped in finally so a failing assertion
 * does not leave it listening.
 */
package com.evrovan.health.read.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The router the way ReadHttpService wires it (port 0, "/wxpage/tc.php.*" before "/wxpage.*",
 * a POST route, redirects to the error sentinels), answering over a real socket.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UrlRouterTest {

    @Test
    public void answersRoutesOverASocket() throws Exception {
        // Port 0 lets the system pick a free port, which getPort reports once started.
        final UrlRouter router = new UrlRouter(0);
        router.get("/wxpage/tc.php.*", new UrlRouter.Handler2() {
            @Override
            public HttpServer.Response handle(HttpServer.Request request) {
                // The query string arrives without its leading "?".
                if ("missing=1".equals(request.getQueryString())) {
                    return Responses.redirect("http://locahost/404");
                }
                // Echoes the request's Content-Type as the response type; the client sets it as
                // "content-type", so the lookup is expected to find it whatever its case.
                return Responses.text(request.getHeaders().get("Content-Type"),
                        "文章 " + request.getUri() + "?" + request.getQueryString());
            }
        });
        router.get("/wxpage.*", new UrlRouter.Handler2() {
            @Override
            public HttpServer.Response handle(HttpServer.Request request) {
                return Responses.bytes("text/css", "body{}".getBytes());
            }
        });
        router.post("/wxpage/api.*", new UrlRouter.Handler2() {
            @Override
            public HttpServer.Response handle(HttpServer.Request request) {
                return Responses.text("application/json", "{\"method\":\"" + request.getMethod().name() + "\"}");
            }
        });
        assertFalse(router.isRunning());
        router.start();
        try {
            assertTrue(router.isRunning());
            assertTrue(router.getPort() > 0);
            String base = "http://localhost:" + router.getPort();

            HttpURLConnection page = open(base + "/wxpage/tc.php?id=7&x=%E4%B8%AD");
            page.setRequestProperty("content-type", "text/html; charset=utf-8");
            assertEquals(200, page.getResponseCode());
            assertEquals("text/html; charset=utf-8", page.getContentType());
            String body = read(page);
            // The URI is the path alone, and the query keeps its percent escapes undecoded.
            assertEquals("文章 /wxpage/tc.php?id=7&x=%E4%B8%AD", body);
            // Content-Length counts UTF-8 bytes, not characters, since the body includes
            // multi-byte text.
            assertEquals(body.getBytes("UTF-8").length, page.getContentLength());

            HttpURLConnection css = open(base + "/wxpage/css/a.css");
            assertEquals(200, css.getResponseCode());
            assertEquals("body{}", read(css));

            HttpURLConnection missing = open(base + "/wxpage/tc.php?missing=1");
            // Redirects are not followed, so the 307 and its Location header can be read directly.
            missing.setInstanceFollowRedirects(false);
            assertEquals(307, missing.getResponseCode());
            assertEquals("http://locahost/404", missing.getHeaderField("Location"));

            HttpURLConnection post = open(base + "/wxpage/api/like.php");
            post.setRequestMethod("POST");
            post.setDoOutput(true);
            OutputStream out = post.getOutputStream();
            out.write("a=1&b=2".getBytes());
            out.close();
            assertEquals(200, post.getResponseCode());
            assertEquals("{\"method\":\"POST\"}", read(post));

            // No pattern matches this path, giving 404.
            HttpURLConnection none = open(base + "/nothing");
            assertEquals(404, none.getResponseCode());
        } finally {
            router.stop();
        }
        assertFalse(router.isRunning());
    }

    /**
     * Five-second timeouts make an unanswered request fail the test rather than hang it.
     */
    private static HttpURLConnection open(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        return connection;
    }

    private static String read(HttpURLConnection connection) throws Exception {
        InputStream in = connection.getInputStream();
        try {
            return IOUtils.toString(in, "UTF-8");
        } finally {
            in.close();
        }
    }
}
