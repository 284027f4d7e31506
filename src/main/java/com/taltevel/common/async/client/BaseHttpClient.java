package com.taltevel.common.async.client;

import android.content.Context;

import com.taltevel.common.async.http.AsyncRequest;
import com.taltevel.common.async.http.RequestHandle;
import com.taltevel.common.async.http.handler.FileResponseHandler;
import com.taltevel.common.async.http.handler.ResponseHandler;

import java.net.URI;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.client.protocol.ResponseContentEncoding;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.impl.conn.SchemeRegistryFactory;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.SyncBasicHttpContext;

/**
 * The request-building half of the asynchronous client: connections, timeouts, the shared
 * cookie context and the public get/post/download calls. A subclass provides the pool (through
 * setExecutor) and the way requests are prepared and submitted (sendRequest).
 * <p>
 * Every call returns at once; the handler's callbacks arrive on its looper. A request sent with a
 * Context is tracked under it, and cancelRequests cancels all of them.
 */
@SuppressWarnings("deprecation")
public abstract class BaseHttpClient {

    private static final int DEFAULT_TIMEOUT = 10 * 1000;
    private static final int MAX_CONNECTIONS = 10;

    protected ExecutorService threadPool;
    protected HttpContext httpContext;

    private final boolean fixNoHttpResponseException;
    private final PoolingClientConnectionManager connectionManager;
    private final HttpParams httpParams;
    private final Map<Context, Boolean> loadFlags = new WeakHashMap<Context, Boolean>();

    /**
     * @param fixNoHttpResponseException also retry a request that was sent but got no response
     *                                   (a pooled connection the server had already closed);
     *                                   without it only requests not yet sent are retried
     */
    protected BaseHttpClient(boolean fixNoHttpResponseException, int httpPort, int httpsPort) {
        this.fixNoHttpResponseException = fixNoHttpResponseException;
        SchemeRegistry schemes = SchemeRegistryFactory.createDefault();
        schemes.register(new Scheme("http", httpPort, PlainSocketFactory.getSocketFactory()));
        schemes.register(new Scheme("https", httpsPort, schemes.getScheme("https").getSchemeSocketFactory()));
        connectionManager = new PoolingClientConnectionManager(schemes);
        connectionManager.setMaxTotal(MAX_CONNECTIONS);
        connectionManager.setDefaultMaxPerRoute(MAX_CONNECTIONS);

        httpParams = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, DEFAULT_TIMEOUT);
        HttpConnectionParams.setSoTimeout(httpParams, DEFAULT_TIMEOUT);

        // Shared by all requests for their cookies; each request runs in a child of it.
        httpContext = new SyncBasicHttpContext(new BasicHttpContext());
        httpContext.setAttribute(ClientContext.COOKIE_STORE, new BasicCookieStore());
    }

    protected void setExecutor(ExecutorService executor) {
        this.threadPool = executor;
    }

    /**
     * A client over the shared connection pool. Bodies sent gzip- or deflate-encoded (callers may
     * ask for that in Accept-Encoding) are decoded.
     */
    protected DefaultHttpClient createClient() {
        DefaultHttpClient client = new DefaultHttpClient(connectionManager, httpParams);
        client.addResponseInterceptor(new ResponseContentEncoding());
        if (fixNoHttpResponseException) {
            client.setHttpRequestRetryHandler(new DefaultHttpRequestRetryHandler(3, true));
        }
        return client;
    }

    /**
     * Adds the headers to the request.
     */
    protected HttpUriRequest addParams(HttpUriRequest request, Map<String, String> headers) {
        for (Map.Entry<String, String> header : headers.entrySet()) {
            request.addHeader(header.getKey(), header.getValue());
        }
        return request;
    }

    /**
     * Puts the entity on a request that can carry one; a null entity leaves the request empty.
     */
    protected HttpUriRequest setEntity(HttpUriRequest request, HttpEntity entity) {
        if (entity != null && request instanceof HttpEntityEnclosingRequestBase) {
            ((HttpEntityEnclosingRequestBase) request).setEntity(entity);
        }
        return request;
    }

    /**
     * Connect and read (socket) timeouts in milliseconds for this request only.
     */
    protected void setTimeouts(HttpUriRequest request, int connectTimeout, int responseTimeout) {
        HttpParams params = request.getParams();
        HttpConnectionParams.setConnectionTimeout(params, connectTimeout);
        HttpConnectionParams.setSoTimeout(params, responseTimeout);
    }

    protected abstract AsyncRequest createRequest(DefaultHttpClient client, HttpContext httpContext, HttpUriRequest request, String contentType, ResponseHandler responseHandler, Context context);

    /**
     * Prepares the request, submits it to the pool and tracks it under the context. A timeout of
     * -1 keeps the default timeouts.
     */
    protected abstract RequestHandle sendRequest(DefaultHttpClient client, HttpContext httpContext, HttpUriRequest uriRequest, String contentType, ResponseHandler responseHandler, Context context, int connectTimeout, int responseTimeout);

    public RequestHandle get(Context context, String url, ResponseHandler responseHandler) {
        return sendRequest(createClient(), httpContext, new HttpGet(URI.create(url).normalize()), null, responseHandler, context, -1, -1);
    }

    public RequestHandle get(String url, ResponseHandler responseHandler) {
        return get(null, url, responseHandler);
    }

    /**
     * contentType is used only when the entity brings no Content-Type of its own.
     */
    public RequestHandle post(Context context, String url, HttpEntity entity, String contentType, ResponseHandler responseHandler) {
        return sendRequest(createClient(), httpContext, setEntity(new HttpPost(URI.create(url).normalize()), entity),
                contentType, responseHandler, context, -1, -1);
    }

    /**
     * A GET whose body the handler writes to its file.
     */
    public RequestHandle download(String url, FileResponseHandler responseHandler) {
        return get(url, responseHandler);
    }

    /**
     * The POST form of EasyHttpClient.request: headers, an optional entity and per-request
     * timeouts (-1 keeps the defaults).
     */
    public RequestHandle postRequest(Context context, String url, HttpEntity entity, String contentType, Map<String, String> headers, int connectTimeout, int responseTimeout, ResponseHandler responseHandler) {
        return sendRequest(createClient(), httpContext, setEntity(addParams(new HttpPost(URI.create(url).normalize()), headers), entity),
                contentType, responseHandler, context, connectTimeout, responseTimeout);
    }

    /**
     * Cancels every request sent with this context that has not finished.
     */
    public void cancelRequests(Context context, boolean mayInterruptIfRunning) {
        RequestTracker.cancel(context, mayInterruptIfRunning);
    }

    /**
     * Records the load flag of a context.
     */
    public void setLoadFlag(Context context, boolean loadFlag) {
        synchronized (loadFlags) {
            loadFlags.put(context, loadFlag);
        }
    }

}
