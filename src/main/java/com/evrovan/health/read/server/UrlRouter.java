/*
 * HTTP server that sends each request to a handler chosen by HTTP method and a regular expression
 * on the URI. Routes are kept per method name in registration order, and serve uses the first
 * route whose pattern matches the whole URI. A handler that returns null gives a 500 response, and
 * no matching route gives a 404. Request tasks run on a cached thread pool through ServerExecutor,
 * which tracks them so stop can stop each one and then shut down the pool.
 */
package com.evrovan.health.read.server;

import com.evrovan.health.utils.SogouLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

public class UrlRouter extends HttpServer {
    /**
     * Produces the response for a matched request; returning null makes serve answer with an
     * internal error.
     */
    public interface Handler2 {
        Response handle(Request request);
    }

    private static class Route {
        Pattern pattern;
        Handler2 handler;
    }

    public static class ServerExecutor implements TaskManager {
        /**
         * Tasks currently running; register adds them and unregister removes them.
         */
        private final List<Task> tasks = Collections.synchronizedList(new ArrayList<Task>());
        /**
         * Runs each registered task on a pooled thread, creating a new thread when none is idle.
         */
        private ExecutorService executor = Executors.newCachedThreadPool();

        private ServerExecutor() {
        }

        @Override
        public void stop() {
            // Iterates over a copy, so a task that unregisters itself while stopping does not
            // change the list being walked.
            Iterator<Task> iterator = new ArrayList<Task>(tasks).iterator();
            while (iterator.hasNext()) {
                Task task = iterator.next();
                task.stop();
            }
            // Called after every task is stopped: the pool takes no new tasks, and running ones
            // are not interrupted.
            executor.shutdown();
        }

        @Override
        public void unregister(Task task) {
            tasks.remove(task);

        }

        @Override
        public void register(Task task) {
            tasks.add(task);
            // Registering both records the task and starts it on the pool.
            executor.execute(task);
        }
    }

    /**
     * Keyed by Method.name(), each list in registration order; every read and write is done inside
     * synchronized(routes).
     */
    final Hashtable<String, ArrayList<Route>> routes = new Hashtable<String, ArrayList<Route>>();

    public UrlRouter(int port) {
        this(null, port);
    }

    public UrlRouter(String hostname, int port) {
        super(hostname, port);
        // Replaces the server's task manager so each request task runs on the thread pool.
        setTaskManager(new ServerExecutor());
    }

    @Override
    public final Response serve(Request request) {
        String methodName = request.getMethod().name();
        Handler2 handler = null;
        // Only the lookup holds the lock; the handler runs after it is released, so a slow handler
        // does not block route registration or other lookups.
        synchronized (routes) {
            ArrayList<Route> trouters = routes.get(methodName);
            if (trouters != null) {
                for (Route route : trouters) {
                    // matches() needs the pattern to cover the entire URI, and the first match
                    // wins: with "/a.*" registered before "/a/b", a request for "/a/b" goes to the
                    // first handler.
                    if (route.pattern.matcher(request.getUri()).matches()) {
                        handler = route.handler;
                        break;
                    }
                }
            }
        }
        Response response = null;
        if (handler != null) {
            response = handler.handle(request);
            if (response == null) {
                SogouLog.warn("local server 500, url = " + request.getUri());
                response = Responses.internalError();
            }
        } else {
            SogouLog.warn("local server 404, url = " + request.getUri());
            response = Responses.notFound();
        }
        return response;
    }

    public void get(String uri, Handler2 handler) {
        addRoute(Method.GET, uri, handler);
    }

    public void post(String uri, Handler2 handler) {
        addRoute(Method.POST, uri, handler);
    }

    public void addRoute(Method method, String uri, Handler2 handler) {
        Route route = new Route();
        // The uri is compiled as a regular expression, so characters like "." and "*" are
        // metacharacters; for example, "/img/.*\\.png" matches "/img/x.png". The "^" prefix does
        // not change the result of matches().
        route.pattern = Pattern.compile("^" + uri);
        route.handler = handler;
        synchronized (routes) {
            // The list for a method is created the first time a route is added for it.
            ArrayList<Route> trouters = routes.get(method.name());
            if (trouters == null) {
                trouters = new ArrayList<Route>();
                routes.put(method.name(), trouters);
            }
            trouters.add(route);
        }
    }

}
