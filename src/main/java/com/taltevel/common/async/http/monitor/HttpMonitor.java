package com.taltevel.common.async.http.monitor;

import java.net.URI;

/**
 * Every finished request asks the installed factory for a recorder and tells it the outcome.
 * Without a factory nothing is recorded. Recorders are called on the pool thread that ran the
 * request.
 */
public class HttpMonitor {

    public interface RecorderFactory {
        Recorder createRecorder();
    }

    public interface Recorder {
        /**
         * @param duration milliseconds from sending the request to having handled the response
         */
        void onSuccess(URI uri, long duration);

        /**
         * @param statusCode the HTTP status, or 0 when no response arrived
         */
        void onFailure(URI uri, long duration, int statusCode, Throwable throwable);
    }

    private static volatile RecorderFactory recorderFactory;

    public static void setRecorderFactory(RecorderFactory factory) {
        recorderFactory = factory;
    }

    /**
     * Returns null when no factory is installed.
     */
    public static Recorder createRecorder() {
        RecorderFactory factory = recorderFactory;
        return factory == null ? null : factory.createRecorder();
    }

}
