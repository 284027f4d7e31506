package com.taltevel.common.async.http;

/**
 * What a caller keeps of a submitted request, to cancel it or raise its priority.
 */
public class RequestHandle {

    private final AsyncRequest request;

    public RequestHandle(AsyncRequest request) {
        this.request = request;
    }

    /**
     * True once the request has finished or been cancelled.
     */
    public boolean isFinished() {
        return request.isDone();
    }

    /**
     * @return false when the request had already finished or been cancelled
     */
    public boolean cancel(boolean mayInterruptIfRunning) {
        return request.cancel(mayInterruptIfRunning);
    }

    public void setPriority(boolean prioritized) {
        request.setPriority(prioritized);
    }

}
