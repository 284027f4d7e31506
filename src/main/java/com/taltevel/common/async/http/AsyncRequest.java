package com.taltevel.common.async.http;

import com.taltevel.common.async.http.handler.ResponseHandler;
import com.taltevel.common.async.http.monitor.HttpMonitor;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

/**
 * One request run on the client's pool. Before sending it asks the network checker, if one is
 * set; a refusal fails the request at once. The outcome goes to the response handler and, when a
 * recorder factory is installed, to HttpMonitor.
 * <p>
 * The pool queues requests by priority: prioritized ones first, then in submission order.
 */
@SuppressWarnings("deprecation")
public class AsyncRequest implements Runnable, Comparable<AsyncRequest> {

    private static final AtomicLong SEQUENCE = new AtomicLong();

    private static volatile RequestChecker networkChecker;

    private final DefaultHttpClient client;
    private final HttpContext httpContext;
    private final HttpUriRequest request;
    private final ResponseHandler responseHandler;
    private final long sequence = SEQUENCE.getAndIncrement();

    private volatile boolean prioritized;
    private volatile boolean started;
    private volatile boolean cancelled;
    private volatile boolean finished;

    /**
     * Every request asks this checker before it is sent; null turns the check off.
     */
    public static void setNetworkChecker(RequestChecker checker) {
        networkChecker = checker;
    }

    public AsyncRequest(DefaultHttpClient client, HttpContext httpContext, HttpUriRequest request, ResponseHandler responseHandler) {
        this.client = client;
        this.httpContext = httpContext;
        this.request = request;
        this.responseHandler = responseHandler;
    }

    /**
     * Tells the handler the request has started (onStart). Runs once; run() calls it if nobody
     * did before.
     */
    public synchronized void start() {
        if (!started) {
            started = true;
            responseHandler.sendStartMessage();
        }
    }

    @Override
    public void run() {
        if (cancelled) {
            return;
        }
        start();
        final long begin = System.nanoTime();
        int statusCode = 0;
        Throwable error;
        try {
            RequestChecker checker = networkChecker;
            if (checker != null) {
                checker.check();
            }
            // A child context per request: the client writes per-request attributes (target host,
            // connection) into it, while shared ones such as the cookie store are read from the
            // client's context.
            HttpResponse response = client.execute(request, new BasicHttpContext(httpContext));
            statusCode = response.getStatusLine().getStatusCode();
            if (cancelled) {
                EntityUtils.consume(response.getEntity());
                return;
            }
            error = responseHandler.sendResponseMessage(response);
        } catch (RequestCheckException e) {
            error = e;
            responseHandler.sendFailureMessage(statusCode, null, null, e);
        } catch (IOException e) {
            error = e;
            // An aborted request ends here too; a cancelled one reports nothing.
            if (cancelled) {
                return;
            }
            responseHandler.sendFailureMessage(statusCode, null, null, e);
        } finally {
            finished = true;
        }
        report((System.nanoTime() - begin) / 1000000L, statusCode, error);
    }

    private void report(long duration, int statusCode, Throwable error) {
        HttpMonitor.Recorder recorder = HttpMonitor.createRecorder();
        if (recorder == null) {
            return;
        }
        if (error == null) {
            recorder.onSuccess(request.getURI(), duration);
        } else {
            recorder.onFailure(request.getURI(), duration, statusCode, error);
        }
    }

    /**
     * Stops the request: a queued one will not run, and a running one delivers no more
     * callbacks. With mayInterruptIfRunning the connection is aborted as well.
     *
     * @return false when the request had already finished or been cancelled
     */
    public boolean cancel(boolean mayInterruptIfRunning) {
        if (cancelled || finished) {
            return false;
        }
        cancelled = true;
        if (mayInterruptIfRunning) {
            request.abort();
        }
        return true;
    }

    /**
     * Finished or cancelled.
     */
    public boolean isDone() {
        return cancelled || finished;
    }

    /**
     * A prioritized request is taken from the queue before the others. The queue orders a
     * request when it is added, so raising the priority of one already waiting may not move it.
     */
    public void setPriority(boolean prioritized) {
        this.prioritized = prioritized;
    }

    @Override
    public int compareTo(AsyncRequest other) {
        if (prioritized != other.prioritized) {
            return prioritized ? -1 : 1;
        }
        return sequence < other.sequence ? -1 : (sequence == other.sequence ? 0 : 1);
    }

}
