/*
 * Starts one JDK HttpServer for the whole class on a free port, with four paths. /data answers
 * JSON chosen by the request body, /file sends a fixed 20000-byte array, /missing answers 404, and
 * /slow waits 200 ms before echoing its query string. Each test drives
 * HttpManager.getSharedClient() against it and collects callbacks in synchronized or concurrent
 * containers, since they may run off the test thread. awaitSize and await poll for up to 10 s and
 * idle the main looper on every pass, so callbacks posted there get to run. The static network
 * checker and monitor recorder factory are cleared after each test.
 */
package com.evrovan.health.base.callback;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.text.TextUtils;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.taltevel.common.async.http.AsyncRequest;
import com.taltevel.common.async.http.RequestCheckException;
import com.taltevel.common.async.http.RequestChecker;
import com.taltevel.common.async.http.RequestHandle;
import com.taltevel.common.async.http.handler.FileResponseHandler;
import com.taltevel.common.async.http.handler.TextResponseHandler;
import com.taltevel.common.async.http.monitor.HttpMonitor;
import com.taltevel.common.json.JsonBean;
import com.taltevel.common.util.NetworkUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.Header;
import org.apache.http.client.HttpResponseException;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The shared client (HttpManager.getSharedClient) against a small HTTP server on this test's
 * loopback address: JSON through JsonBeanHandler the way HttpRequester uses it, a file download,
 * an error status, the network check, and more requests than the pool has threads.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SharedHttpClientTest {

    private static HttpServer server;
    private static String base;
    /**
     * Body served at /file. Each byte is i * 31 cut to a byte, for example index 9 gives 279,
     * stored as 23, so a misordered download fails the byte comparison.
     */
    private static final byte[] FILE = new byte[20000];
    /**
     * Counts responses sent by any handler; the offline test compares it before and after to show
     * nothing reached the server.
     */
    private static final AtomicInteger served = new AtomicInteger();

    @BeforeClass
    public static void startServer() throws IOException {
        for (int i = 0; i < FILE.length; i++) {
            FILE[i] = (byte) (i * 31);
        }
        // The address can be set with the stub.addr system property and defaults to 127.0.0.1.
        // Port 0 lets the system pick a free port, read back afterwards to build base.
        InetAddress addr = InetAddress.getByName(System.getProperty("stub.addr", "127.0.0.1"));
        server = HttpServer.create(new InetSocketAddress(addr, 0), 0);
        // Sixteen threads cover the burst test's 14 requests at once, so the server side does not
        // queue them.
        server.setExecutor(Executors.newFixedThreadPool(16));
        // The body names the city asked for; a known one comes back inside "result", an unknown
        // one is a business error (status 0 and a message).
        server.createContext("/data", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                String body = new String(readAll(ex.getRequestBody()), "UTF-8");
                // Only the exact body "req=beijing" is known; any other body, an empty one
                // included, gets the status 0 answer.
                String answer = body.equals("req=beijing")
                        ? "{\"status\":1,\"result\":{\"city\":{\"name\":\"北京\",\"id\":" + ex.getRequestMethod().length() + "}}}"
                        : "{\"status\":0,\"msg\":\"城市不存在\"}";
                send(ex, 200, "application/json; charset=utf-8", answer.getBytes("UTF-8"));
            }
        });
        server.createContext("/file", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                send(ex, 200, "image/jpeg", FILE);
            }
        });
        server.createContext("/missing", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                send(ex, 404, "text/plain", "no such page".getBytes("UTF-8"));
            }
        });
        // Holds each request a while, so a burst keeps every pool thread busy.
        server.createContext("/slow", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                // The query string comes back as the body, so a request for "n=3" answers "n=3"
                // and callers can key results by it.
                send(ex, 200, "text/plain", ex.getRequestURI().getQuery().getBytes("UTF-8"));
            }
        });
        server.start();
        base = "http://" + addr.getHostAddress() + ":" + server.getAddress().getPort();
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    @After
    public void reset() {
        // Both setters hold static state that would otherwise leak into the next test, so they are
        // reset to null after each one.
        AsyncRequest.setNetworkChecker(null);
        HttpMonitor.setRecorderFactory(null);
    }

    @Test
    public void jsonSuccessAndBusinessError() throws Exception {
        final List<String> events = Collections.synchronizedList(new ArrayList<String>());
        JsonBean.Parser<City> cityParser = new JsonBean.Parser<City>() {
            @Override
            public City fromJson(JSONObject json) {
                return new City(json.optString("name"), json.optInt("id"));
            }
        };
        // The loop waits for each city's callback before sending the next, so events holds
        // beijing's result first and atlantis's second, one entry each.
        for (String city : new String[]{"beijing", "atlantis"}) {
            // The mid query parameter rides along the URL, while the server decides only from the
            // body.
            HttpManager.getSharedClient().post(null, base + "/data?mid=1", new StringEntity("req=" + city, "UTF-8"),
                    "application/json", new JsonBeanHandler<City>(cityParser) {
                        String errorMessage;

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, City response) {
                            events.add("success " + statusCode + " " + response.name + "#" + response.id);
                        }

                        @Override
                        public boolean isErrorResponse(JSONObject obj) {
                            // Status 1 clears the message, so an answer counts as an error only
                            // for another status with a non-empty msg. For atlantis that is status
                            // 0 with its message, which then reaches onSkipped.
                            errorMessage = obj.optInt("status") == 1 ? null : obj.optString("msg");
                            return !TextUtils.isEmpty(errorMessage);
                        }

                        @Override
                        public JSONObject preprocessJson(JSONObject obj) {
                            // For a success this narrows the JSON to result.city before cityParser
                            // reads name and id from it.
                            return obj.optJSONObject("result").optJSONObject("city");
                        }

                        @Override
                        public void onSkipped() {
                            events.add("bizError " + errorMessage);
                        }

                        @Override
                        protected void onParsed(City response) {
                        }
                    });
            awaitSize(events, city.equals("beijing") ? 1 : 2);
        }
        // "id" carries the length of the method name the server saw: POST.
        assertEquals("success 200 北京#4", events.get(0));
        assertEquals("bizError 城市不存在", events.get(1));
    }

    @Test
    public void downloadWithProgressAndErrorStatus() throws Exception {
        final List<String> outcomes = Collections.synchronizedList(new ArrayList<String>());
        final List<int[]> progress = Collections.synchronizedList(new ArrayList<int[]>());
        final List<Object[]> recorded = Collections.synchronizedList(new ArrayList<Object[]>());
        // The recorder hears of each finished request with its path, status and throwable;
        // successes are stored with status 200 and no throwable.
        HttpMonitor.setRecorderFactory(new HttpMonitor.RecorderFactory() {
            @Override
            public HttpMonitor.Recorder createRecorder() {
                return new HttpMonitor.Recorder() {
                    @Override
                    public void onSuccess(URI uri, long duration) {
                        recorded.add(new Object[]{uri.getPath(), 200, null});
                    }

                    @Override
                    public void onFailure(URI uri, long duration, int statusCode, Throwable throwable) {
                        recorded.add(new Object[]{uri.getPath(), statusCode, throwable});
                    }
                };
            }
        });
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "img/ad.jpg");
        HttpManager.getSharedClient().download(base + "/file", new FileResponseHandler(file) {
            @Override
            public void onStart() {
                outcomes.add("start");
            }

            @Override
            public void onProgress(int bytesWritten, int totalSize) {
                progress.add(new int[]{bytesWritten, totalSize});
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, File file) {
                outcomes.add("success " + statusCode + " " + file.getName());
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
                outcomes.add("failure " + statusCode);
            }
        });
        // Two outcomes cover onStart and then the final success or failure.
        awaitSize(outcomes, 2);
        assertEquals("start", outcomes.get(0));
        assertEquals("success 200 ad.jpg", outcomes.get(1));
        assertArrayEquals(FILE, Files.readAllBytes(file.toPath()));
        int[] last = progress.get(progress.size() - 1);
        assertEquals(FILE.length, last[0]);
        assertEquals(FILE.length, last[1]);
        // More than one progress call, the first below 20000 bytes and the last at 20000 of 20000,
        // shows the body arrived in several chunks with a known total.
        assertTrue(progress.size() > 1 && progress.get(0)[0] < FILE.length);

        final Object[] failure = new Object[3];
        HttpManager.getSharedClient().get(base + "/missing", new TextResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                failure[0] = "unexpected success";
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable error) {
                failure[0] = statusCode;
                failure[1] = responseString;
                failure[2] = error;
            }
        });
        await(failure);
        assertEquals(404, failure[0]);
        assertEquals("no such page", failure[1]);
        assertEquals(404, ((HttpResponseException) failure[2]).getStatusCode());

        awaitSize(recorded, 2);
        // The two requests can finish in either order, so the records are matched by path rather
        // than by position.
        Object[] fileRecord = recorded.get(0)[0].equals("/file") ? recorded.get(0) : recorded.get(1);
        Object[] missingRecord = fileRecord == recorded.get(0) ? recorded.get(1) : recorded.get(0);
        assertNull(fileRecord[2]);
        assertEquals(404, missingRecord[1]);
        assertTrue(missingRecord[2] instanceof HttpResponseException);
    }

    @Test
    public void offlineCheckFailsRequestBeforeSending() throws Exception {
        // The same check as NetworkChecker, asked of this test's application context.
        AsyncRequest.setNetworkChecker(new RequestChecker() {
            @Override
            public void check() throws RequestCheckException {
                // Throwing here must fail the request with status 0 before anything is sent, which
                // the assertions on failure and the served count below expect.
                if (!NetworkUtils.isNetworkAvailable(RuntimeEnvironment.getApplication())) {
                    throw new RequestCheckException();
                }
            }
        });
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clearing the active network is what makes the checker above throw.
        shadowOf(cm).setActiveNetworkInfo(null);
        // Read before the request, so any server hit it caused would show as a difference.
        int servedBefore = served.get();
        final Object[] failure = new Object[2];
        HttpManager.getSharedClient().get(base + "/slow?offline", new TextResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                failure[0] = "unexpected success";
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable error) {
                failure[0] = statusCode;
                failure[1] = error;
            }
        });
        await(failure);
        assertEquals(0, failure[0]);
        assertTrue(failure[1] instanceof RequestCheckException);
        assertEquals(servedBefore, served.get());
    }

    @Test
    public void moreRequestsThanPoolThreads() throws Exception {
        final Map<String, String> answers = new ConcurrentHashMap<String, String>();
        // Each of the 12 requests makes the server hold 200 ms, so later ones wait in the client
        // until a pool thread frees up.
        int count = 12;
        for (int i = 0; i < count; i++) {
            HttpManager.getSharedClient().get(base + "/slow?n=" + i, new TextResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, String responseString) {
                    answers.put(responseString, "ok");
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable error) {
                    answers.put("failure " + error, "failure");
                }
            });
        }
        // Two more sent for a screen, which goes before they get a thread: they never answer.
        Context screen = RuntimeEnvironment.getApplication();
        List<RequestHandle> screenRequests = new ArrayList<RequestHandle>();
        for (int i = 0; i < 2; i++) {
            // Each handle is kept so the test can check afterwards that the cancelled request
            // counts as finished.
            screenRequests.add(HttpManager.getSharedClient().get(screen, base + "/slow?screen=" + i, new TextResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, String responseString) {
                    answers.put(responseString, "ok");
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable error) {
                    answers.put("failure " + error, "failure");
                }
            }));
        }
        // Cancelling straight after queueing, before a pool thread takes them, is meant to drop
        // both screen requests.
        HttpManager.getSharedClient().cancelRequests(screen, false);
        awaitSize(answers, count);
        // After the 12 answers, 700 ms more plus one idle gives a late screen request time to
        // answer. It would add a "screen=0" or "screen=1" key and push the size above 12.
        Thread.sleep(700);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(count, answers.size());
        for (int i = 0; i < count; i++) {
            assertEquals("ok", answers.get("n=" + i));
        }
        for (RequestHandle handle : screenRequests) {
            assertTrue(handle.isFinished());
        }
    }

    private static class City {
        final String name;
        final int id;

        City(String name, int id) {
            this.name = name;
            this.id = id;
        }
    }

    /**
     * Takes a Map or a List and returns once it holds at least size entries, polling every 10 ms
     * for up to 10 s. The main looper is idled on each pass because callbacks posted to it run
     * only then under Robolectric.
     */
    private static void awaitSize(Object collection, int size) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            int n = collection instanceof Map ? ((Map<?, ?>) collection).size() : ((List<?>) collection).size();
            if (n >= size) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("timed out waiting for " + size + " callbacks");
    }

    /**
     * The first slot doubles as the done flag: every callback writes it, so a callback must not
     * leave it null.
     */
    private static void await(Object[] slot) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (slot[0] == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("timed out waiting for a callback", slot[0] != null);
    }

    /**
     * Reads the stream to its end in 4 KB chunks; an already drained stream gives an empty array.
     */
    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /**
     * Drains the request body before answering, which /data has already done, so this second read
     * returns nothing. sendResponseHeaders gets the exact length, so the client sees a fixed
     * Content-Length, for example 20000 for /file.
     */
    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        served.incrementAndGet();
        readAll(ex.getRequestBody());
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }

}
