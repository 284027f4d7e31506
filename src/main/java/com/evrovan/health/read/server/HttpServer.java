/*
 * Serves HTTP from a ServerSocket: a daemon listener thread accepts connections and registers each
 * one with the TaskManager as a ConnectionTask. That task reads the request line and headers,
 * skips any body, passes a Request to the subclass's serve, and writes the answer with Connection:
 * close. setTaskManager must be called before start, because both the listener and stop use it.
 * stop closes the listening socket, which ends the accept loop, then stops the tasks and waits for
 * the listener thread.
 */
package com.evrovan.health.read.server;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * A small HTTP/1.1 server. start() binds the socket (port 0 picks a free port, which getPort()
 * then reports) and accepts on its own thread. Each connection carries one request: it is read,
 * answered with serve(request) and closed. Connections run as tasks of the TaskManager that the
 * subclass sets, and stop() closes the socket and stops those tasks.
 */
public abstract class HttpServer {

    /**
     * Only these methods reach serve; any other request line gets 404 from answer.
     */
    public enum Method {
        GET, POST
    }

    /**
     * The request line and headers of one request. The URI is the path as sent, without the query
     * string; header names are looked up case-insensitively.
     */
    public static class Request {
        private final Method method;
        private final String uri;
        private final String queryString;
        private final Map<String, String> headers;

        Request(Method method, String uri, String queryString, Map<String, String> headers) {
            this.method = method;
            this.uri = uri;
            this.queryString = queryString;
            this.headers = headers;
        }

        public Method getMethod() {
            return method;
        }

        public String getUri() {
            return uri;
        }

        public String getQueryString() {
            return queryString;
        }

        public Map<String, String> getHeaders() {
            return headers;
        }
    }

    /**
     * A status, a MIME type (none when null), a body stream (none when null) of which length bytes
     * are sent, and extra headers.
     */
    public static class Response {
        public interface StatusCode {
            int getRequestStatus();

            String getDescription();
        }

        public enum Status implements StatusCode {
            OK(200, "OK"), TEMPREDIRECT(307, "Temporary Redirect"), NOT_FOUND(404, "Not Found"),
            INTERNAL_ERROR(500, "Internal Server Error");

            private final int requestStatus;
            private final String description;

            Status(int requestStatus, String description) {
                this.requestStatus = requestStatus;
                this.description = description;
            }

            @Override
            public int getRequestStatus() {
                return requestStatus;
            }

            @Override
            public String getDescription() {
                return description;
            }
        }

        private final StatusCode status;
        private final String mimeType;
        private final InputStream data;
        private final long length;
        /**
         * Insertion order is kept, so extra headers are written in the order they were added;
         * adding a name again replaces its value in place.
         */
        private final Map<String, String> headers = new LinkedHashMap<String, String>();

        public Response(StatusCode status, String mimeType, InputStream data, long length) {
            this.status = status;
            this.mimeType = mimeType;
            this.data = data;
            this.length = length;
        }

        public void addHeader(String name, String value) {
            headers.put(name, value);
        }
    }

    /**
     * Runs the server's tasks and stops them all on stop().
     */
    public interface TaskManager {
        void register(Task task);

        void unregister(Task task);

        void stop();
    }

    public interface Task extends Runnable {
        void stop();
    }

    private final String hostname;
    private final int port;
    /**
     * Volatile because isRunning and getPort may read it from threads other than the one that ran
     * start.
     */
    private volatile ServerSocket serverSocket;
    private Thread listenThread;
    private TaskManager taskManager;

    /**
     * A null hostname binds every local address.
     */
    public HttpServer(String hostname, int port) {
        this.hostname = hostname;
        this.port = port;
    }

    public void setTaskManager(TaskManager taskManager) {
        this.taskManager = taskManager;
    }

    public abstract Response serve(Request request);

    public void start() throws IOException {
        final ServerSocket socket = new ServerSocket();
        // Lets a restart bind the same port right after stop, even while old connections linger in
        // TIME_WAIT.
        socket.setReuseAddress(true);
        socket.bind(hostname != null ? new InetSocketAddress(hostname, port) : new InetSocketAddress(port));
        // Assigned only after a successful bind, so isRunning stays false and getPort stays -1 if
        // bind throws.
        serverSocket = socket;
        listenThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // accept blocks; the close in stop makes it throw, and isClosed then ends the
                // loop.
                while (!socket.isClosed()) {
                    try {
                        taskManager.register(new ConnectionTask(socket.accept()));
                    } catch (IOException e) {
                        // the socket was closed by stop()
                    }
                }
            }
        }, "HttpServer listener");
        listenThread.setDaemon(true);
        listenThread.start();
    }

    public void stop() {
        try {
            serverSocket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        taskManager.stop();
        try {
            // Waits for the accept loop to end; if the wait is interrupted, the interrupt flag is
            // set again for the caller.
            listenThread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public boolean isRunning() {
        return serverSocket != null && !serverSocket.isClosed();
    }

    /**
     * The bound port once started (the chosen one when started with port 0), -1 before.
     */
    public int getPort() {
        return serverSocket != null ? serverSocket.getLocalPort() : -1;
    }

    private class ConnectionTask implements Task {
        private final Socket socket;

        ConnectionTask(Socket socket) {
            this.socket = socket;
        }

        @Override
        public void run() {
            try {
                InputStream in = new BufferedInputStream(socket.getInputStream());
                OutputStream out = socket.getOutputStream();
                // A connection that closes before sending any byte ends here with no answer; the
                // finally block still closes and unregisters it.
                String requestLine = readLine(in);
                if (requestLine == null) {
                    return;
                }
                // Case-insensitive keys make content-length and Content-Length one entry; a
                // repeated header keeps its last value.
                Map<String, String> headers = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
                String line;
                while ((line = readLine(in)) != null && line.length() > 0) {
                    int colon = line.indexOf(':');
                    if (colon > 0) {
                        // Lines with no colon, or with a colon at position 0, are dropped. Name
                        // and value are trimmed, so "Host:  a" gives "a".
                        headers.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
                    }
                }
                // The body is read and dropped so that closing the socket does not reset the
                // connection before the client reads the answer.
                String contentLength = headers.get("Content-Length");
                if (contentLength != null) {
                    try {
                        skip(in, Long.parseLong(contentLength.trim()));
                    } catch (NumberFormatException e) {
                        // an unreadable length: no body is skipped
                    }
                }
                send(out, answer(requestLine, headers));
            } catch (IOException e) {
                // the client went away or stop() closed the socket
            } finally {
                // This runs on every path, including the early return and IOException: the socket
                // is closed, then the task is removed from the TaskManager.
                stop();
                taskManager.unregister(this);
            }
        }

        private Response answer(String requestLine, Map<String, String> headers) {
            // "GET /a?b=1 HTTP/1.1" splits into GET, /a?b=1 and the version; the version is not
            // checked.
            String[] parts = requestLine.split(" ");
            Method method = null;
            for (Method m : Method.values()) {
                if (m.name().equals(parts[0])) {
                    method = m;
                }
            }
            // The method must match a name exactly, case included, so "get" gets 404.
            if (method == null || parts.length < 2) {
                return new Response(Response.Status.NOT_FOUND, null, null, 0L);
            }
            String target = parts[1];
            int question = target.indexOf('?');
            String uri = question < 0 ? target : target.substring(0, question);
            // Only the first '?' splits: "/a?b=1?c" gives uri "/a" and query "b=1?c", and "/a?"
            // gives an empty query string rather than null.
            String queryString = question < 0 ? null : target.substring(question + 1);
            return serve(new Request(method, uri, queryString, headers));
        }

        @Override
        public void stop() {
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private static void send(OutputStream out, Response response) throws IOException {
        StringBuilder head = new StringBuilder();
        head.append("HTTP/1.1 ").append(response.status.getRequestStatus()).append(' ')
                .append(response.status.getDescription()).append("\r\n");
        if (response.mimeType != null) {
            head.append("Content-Type: ").append(response.mimeType).append("\r\n");
        }
        for (Map.Entry<String, String> header : response.headers.entrySet()) {
            head.append(header.getKey()).append(": ").append(header.getValue()).append("\r\n");
        }
        // Content-Length comes from response.length, not from the stream; with no stream it is 0
        // whatever length says.
        long length = response.data != null ? response.length : 0L;
        head.append("Content-Length: ").append(length).append("\r\n");
        head.append("Connection: close\r\n\r\n");
        try {
            out.write(head.toString().getBytes("UTF-8"));
        } catch (IOException e) {
            // The response's stream is closed on every path: here when writing the head fails, and
            // in the finally block after the body.
            if (response.data != null) {
                response.data.close();
            }
            throw e;
        }
        if (response.data != null) {
            try {
                byte[] buffer = new byte[8192];
                long left = length;
                int read;
                // At most length bytes are sent, in reads of at most 8192: for length 20000 the
                // reads ask for 8192, 8192, then 3616. A stream that ends early stops the copy
                // short of the announced length.
                while (left > 0 && (read = response.data.read(buffer, 0, (int) Math.min(buffer.length, left))) != -1) {
                    out.write(buffer, 0, read);
                    left -= read;
                }
            } finally {
                response.data.close();
            }
        }
        out.flush();
    }

    /**
     * Reads one header line (ending in CRLF or LF) as ISO-8859-1; null at the end of the stream.
     */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        // Bytes are copied one at a time up to LF, and every CR is dropped wherever it appears.
        while ((b = in.read()) != -1 && b != '\n') {
            if (b != '\r') {
                line.write(b);
            }
        }
        // A last line with no LF is still returned; only end of stream with nothing read gives
        // null. A blank line gives "", which ends the header loop.
        if (b == -1 && line.size() == 0) {
            return null;
        }
        return line.toString("ISO-8859-1");
    }

    private static void skip(InputStream in, long count) throws IOException {
        while (count > 0) {
            long skipped = in.skip(count);
            // skip may return 0 before the stream has ended; reading one byte tells the two cases
            // apart and counts as one skipped byte.
            if (skipped <= 0) {
                if (in.read() == -1) {
                    return;
                }
                skipped = 1;
            }
            count -= skipped;
        }
    }
}
