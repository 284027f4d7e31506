/*
 * Sends HTTP requests asynchronously on a fixed pool of five threads whose work queue is a
 * priority queue. request builds the request object, applies headers and entity, and hands it to
 * sendRequest. sendRequest calls prepareRequest, which checks the arguments, sets Content-Type,
 * copies the final headers and URI into the response handler, and creates and starts a
 * RequestTask. Timeouts are applied afterwards. The task is then submitted to threadPool and
 * wrapped in a RequestHandle, which is registered with RequestTracker under the Context when one
 * is given.
 */
package com.taltevel.common.async.client;

import android.content.Context;
import android.util.Log;

import com.taltevel.common.async.http.AsyncRequest;
import com.taltevel.common.async.http.RequestHandle;
import com.taltevel.common.async.http.RequestTask;
import com.taltevel.common.async.http.handler.ResponseHandler;
import com.taltevel.common.async.http.request.HttpGetRequest;
import com.taltevel.common.util.PriorityThreadPoolExecutor;

import java.net.URI;
import java.util.Map;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HttpContext;

/**
 * This client sends asynchronous requests on a pool of five worker threads
 * backed by a priority queue.
 */
@SuppressWarnings("deprecation")
public class EasyHttpClient extends BaseHttpClient {

    public EasyHttpClient() {
        super(false, 80, 443);
        initialize();
    }

    private void initialize() {
        createThreadPool(5);
    }
    
    private void createThreadPool(int limit){
    	// Core and maximum size are both limit, so at most five threads serve requests. Further
    	// requests wait in the PriorityBlockingQueue, which orders them by priority rather than by
    	// arrival.
    	final PriorityThreadPoolExecutor poolExecutor = new PriorityThreadPoolExecutor(limit, limit, 0L, TimeUnit.MILLISECONDS, 
        		new PriorityBlockingQueue<Runnable>(),new ThreadFactory() {
    	    private AtomicInteger counter = new AtomicInteger(1);
    	            
    	        @Override
    	        public Thread newThread(Runnable r) {
    	            Thread th = new Thread(r);
    	            // Thread names count up from 1, e.g. "EasyHttp Net Thread #1".
    	            th.setName("EasyHttp Net Thread #"+ counter.getAndIncrement());
    	            return th;
    	        }
    	  });
    	setExecutor(poolExecutor);
    }
    
    /**
     * use this function to fully control the request parameters.
     * A timeout of -1 keeps the default timeouts.
     */
    public RequestHandle request(Context context, String url, HttpEntity entity, String contentType, Map<String, String> headers,int connectTimeout,int responseTimeout, ResponseHandler responseHandler) {
    	return sendRequest(createClient(), this.httpContext, setEntity(addParams(new HttpGetRequest(URI.create(url).normalize()), headers), entity),
    			contentType,responseHandler, context,connectTimeout,responseTimeout);
    }
    
    protected RequestHandle sendRequest(DefaultHttpClient client, HttpContext httpContext, HttpUriRequest uriRequest, String contentType, ResponseHandler responseHandler, Context context, int connectTimeout, int responseTimeout) {
    	
        AsyncRequest request = prepareRequest(client, httpContext, uriRequest, contentType, responseHandler, context);
        // Either value being -1 skips both; e.g. connectTimeout 5000 with responseTimeout -1
        // leaves both timeouts at their defaults.
        if(connectTimeout == -1 || responseTimeout == -1){
        	//use default timeout value.
        }else{
        	setTimeouts(uriRequest,connectTimeout,responseTimeout);
        }
        // The task is submitted before the handle exists and is tracked, so it may already be
        // running when the caller receives the handle.
        threadPool.submit(request);
        RequestHandle requestHandle = new RequestHandle(request);
        trackRequest(context, requestHandle);
        return requestHandle;
    }
    
    protected void trackRequest(Context context, RequestHandle requestHandle) {
        // With a null context nothing tracks the handle, and the caller must keep it in order to
        // control the request.
        if (context != null) {
        	//when context is null, means you must manage tracking those request handles.
            RequestTracker.track(context, requestHandle);
        }
    }

    protected AsyncRequest prepareRequest(DefaultHttpClient client, HttpContext httpContext, HttpUriRequest uriRequest, String contentType, ResponseHandler responseHandler, Context context) {
        if (uriRequest == null) {
            throw new IllegalArgumentException("HttpUriRequest must not be null");
        }

        if (responseHandler == null) {
            throw new IllegalArgumentException("ResponseHandler must not be null");
        }

        // A synchronous handler needs a looper, so one created on a thread without a looper is
        // rejected before any work is queued.
        if (responseHandler.isSynchronous() && !responseHandler.usesLooper()) {
            throw new IllegalArgumentException("Synchronous ResponseHandler used in AsyncHttpClient. You should create your response handler in a looper thread or use SyncHttpClient instead.");
        }

        if (contentType != null) {
            // The given content type is used only when the request carries no entity; an entity
            // supplies its own type, so the argument is dropped with a warning.
            if (uriRequest instanceof HttpEntityEnclosingRequestBase && ((HttpEntityEnclosingRequestBase) uriRequest).getEntity() != null) {
                Log.w("AsyncHttpClient", "Passed contentType will be ignored because HttpEntity sets content type");
            } else {
                uriRequest.setHeader("Content-Type", contentType);
            }
        }

        // This runs after Content-Type is set, so the handler's copy of the headers includes it.
        responseHandler.setRequestHeaders(uriRequest.getAllHeaders());
        responseHandler.setRequestURI(uriRequest.getURI());

        
        // Unlike createRequest, this path calls start() on the task before it is returned and
        // submitted.
        return createStartedRequest(client, httpContext, uriRequest, contentType, responseHandler, context);
    }

    @Override
    protected AsyncRequest createRequest(DefaultHttpClient client, HttpContext httpContext, HttpUriRequest request, String contentType, ResponseHandler responseHandler, Context context) {
        return new RequestTask(client, httpContext, request, responseHandler);
    }
    
    protected AsyncRequest createStartedRequest(DefaultHttpClient client, HttpContext httpContext, HttpUriRequest request, String contentType, ResponseHandler responseHandler, Context context) {
        RequestTask requestTask = new RequestTask(client, httpContext, request, responseHandler);
        requestTask.start();
        return requestTask;
    }
    
}
