/*
 * Runs a local HTTP server through UrlRouter so that pages can be loaded from localhost. Bound
 * clients call LocalUrlBinder to swap a page url's host for the router's port. onCreate registers
 * the route handlers and then starts the router, and onDestroy stops it. Image requests under
 * /dllocalimg go through ImageLoader, /wxpage/api calls are relayed to the UrlConfig base url,
 * /wxpage/tc.php pages go through the shared PageFetcher and its cache, and other /wxpage paths
 * come from the ResourceProvider, with the network as fallback.
 */
package com.evrovan.health.offline;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Binder;
import android.os.IBinder;
import android.text.TextUtils;

import com.evrovan.health.base.UrlConfig;
import com.evrovan.health.base.callback.FailedInfo;
import com.evrovan.health.read.server.HttpServer.Request;
import com.evrovan.health.read.server.HttpServer.Response;
import com.evrovan.health.read.server.HttpServer.Response.Status;
import com.evrovan.health.read.server.Responses;
import com.evrovan.health.read.server.UrlRouter;
import com.evrovan.health.utils.FileUtils;
import com.evrovan.health.utils.SogouLog;
import org.apache.commons.io.IOUtils;
import com.taltevel.common.imagecache.CacheKeyUtil;
import com.taltevel.common.imagecache.ImageLoadCallback;
import com.taltevel.common.imagecache.ImageLoader;
import com.taltevel.common.imagecache.ImageSource;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

public class ReadHttpService extends Service {

    /**
     * This is the shared fetcher from OfflineProviders, so tc.php pages use the same cache and
     * per-url merging as other callers.
     */
    private PageFetcher fetcher;
    UrlRouter urlRouter;

    public class LocalUrlBinder extends Binder {
        public String rewriteUrl(String sourceUrl) {
            String localUrl = sourceUrl;
            if (urlRouter != null && urlRouter.isRunning()) {
                localUrl = sourceUrl.replaceFirst("\\/\\/[^/]+", "//localhost:" + urlRouter.getPort());
            }
            return localUrl;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalUrlBinder();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    /**
     * Relays the request to fullUrl with the incoming request's method, and writes no body because
     * output is off. Text is read as UTF-8 and returned with contentType. Other data comes back as
     * bytes with no content type. The result is null whenever an exception or OutOfMemoryError is
     * caught, and in that case the input stream is closed and the connection dropped in finally.
     */
    private Response fetchRemote(String fullUrl, String contentType, boolean asText, Request request) {
        HttpURLConnection urlConnection = null;
        URL url = null;
        try {
            url = new URL(fullUrl);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(false);
            urlConnection.setUseCaches(false);
            urlConnection.setRequestMethod(request.getMethod().name());
            urlConnection.connect();

            InputStream in = urlConnection.getInputStream();
            if (in != null) {
                if (asText) {
                    String result = IOUtils.toString(in, "utf-8");
                    SogouLog.info("response, url = " + fullUrl + ", result = " + result);
                    return Responses.text(contentType, result);
                } else {
                    byte[] data = IOUtils.toByteArray(in);
                    return Responses.bytes(null, data);
                }
            } else {
                return Responses.notFound();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            System.gc();
        } finally {
            if (urlConnection != null) {
                try {
                    if (urlConnection.getInputStream() != null) {
                        urlConnection.getInputStream().close();
                    }
                    urlConnection.disconnect();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        fetcher = OfflineProviders.getFetcher();
        urlRouter = new UrlRouter(0);

        urlRouter.get("/dllocalimg.*", new UrlRouter.Handler2() {
            @Override
            public Response handle(Request request) {
                // Rebuilds the full local url, query string included, and restoreImages turns it
                // into the url handed to ImageLoader.
                String fullUrl = "http://localhost:" + urlRouter.getPort() + request.getUri();
                if (!TextUtils.isEmpty(request.getQueryString())) {
                    fullUrl = fullUrl + "?" + request.getQueryString();
                }

                SogouLog.info("request image, url = " + fullUrl + ", threadid = " + Thread.currentThread().getId());

                final String url = HtmlResourceRewriter.restoreImages(fullUrl);

                class StreamHolder {
                    InputStream stream;
                }
                final StreamHolder holder = new StreamHolder();

                // Caching and async loading are both turned off. Both callbacks put the bytes into
                // holder, and holder is read as soon as loadIntoNull returns, so only data set by
                // then is served and anything else gives a 404.
                ImageLoader.load(url).cache(false).errorHandler(new ImageLoadCallback() {
                    @Override
                    public boolean interceptFileDescriptor(FileDescriptor fd) {
                        FileInputStream fis = new FileInputStream(fd);
                        try {
                            byte[] data = IOUtils.toByteArray(fis);
                            holder.stream = new ByteArrayInputStream(data);
                        } catch (IOException e) {
                            e.printStackTrace();
                        } finally {
                            try {
                                fis.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        return true;
                    }

                    @Override
                    public boolean interceptBitmap(Bitmap bitmap, ImageSource source) {
                        // The bitmap is not encoded. Instead the bytes are read from the image
                        // cache file named by the url's cache key plus ".0", and if that read
                        // fails holder stays empty.
                        String filename = FileUtils.getImageCacheDir() + CacheKeyUtil.getCacheKey(url) + ".0";
                        try {
                            byte[] data = org.apache.commons.io.FileUtils.readFileToByteArray(new File(filename));
                            holder.stream = new ByteArrayInputStream(data);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        return true;
                    }
                }).loadAsync(false).loadIntoNull();

                if (holder.stream == null) {
                    return Responses.notFound();
                }
                Response resp = null;
                try {
                    SogouLog.info("loadimg success");
                    resp = new Response(Status.OK, null, holder.stream, holder.stream.available());
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return resp;
            }

        });

        urlRouter.get("/wxpage/api.*", new UrlRouter.Handler2() {
            @Override
            public Response handle(Request request) {
                // The path and query string are appended to the UrlConfig base url, and the
                // incoming Content-Type is reused for the text response.
                String fullUrl = UrlConfig.getSaBaseUrl() + request.getUri();
                if (!TextUtils.isEmpty(request.getQueryString())) {
                    fullUrl = fullUrl + "?" + request.getQueryString();
                }

                final Map<String, String> headers = request.getHeaders();
                String contentType = headers.get("Content-Type");

                SogouLog.info("ajax get : " + fullUrl);
                return fetchRemote(fullUrl, contentType, true, request);
            }
        });


        urlRouter.post("/wxpage/api.*", new UrlRouter.Handler2() {
            @Override
            public Response handle(Request request) {
                String fullUrl = UrlConfig.getSaBaseUrl() + request.getUri();

                final Map<String, String> headers = request.getHeaders();
                String contentType = headers.get("Content-Type");

                SogouLog.info("ajax post : " + fullUrl);
                return fetchRemote(fullUrl, contentType, true, request);
            }
        });

        urlRouter.get("/wxpage/tc.php.*", new UrlRouter.Handler2() {
            @Override
            public Response handle(Request request) {
                String url = UrlConfig.getSaBaseUrl() + request.getUri();
                String fullUrl = url;
                if (!TextUtils.isEmpty(request.getQueryString())) {
                    fullUrl = url + "?" + request.getQueryString();
                }

                final Map<String, String> headers = request.getHeaders();
                String contentType = headers.get("Content-Type");

                SogouLog.info("thread id = " + Thread.currentThread().getId());

                Response resp;
                try {
                    // The calling thread blocks on this latch until the fetcher calls back, which
                    // turns the fetcher's callback into a synchronous response.
                    final CountDownLatch latch = new CountDownLatch(1);

                    class StringHolder {
                        String content;
                        boolean ok = true;
                    }
                    final StringHolder holder = new StringHolder();
                    // fromFront is true, so a page that is not cached is requested with priority,
                    // while a cached one is read straight from the ArticleStore.
                    fetcher.fetch(ReadHttpService.this, fullUrl, true, new LoadCallback() {
                        @Override
                        public void onSuccess(String content, String url) {
                            // Links are rewritten with the router's port only when isEnabled() is
                            // false and the content has the marker. If rewriting throws, the
                            // original content is kept.
                            if (!HtmlResourceRewriter.isEnabled()
                                    && HtmlResourceRewriter.hasWeixinMarker(content)) {
                                try {
                                    content = HtmlResourceRewriter.rewriteImages(content, urlRouter.getPort());
                                } catch (Exception e) {
                                    SogouLog.warn("阅读页转换img链接异常: " + e);
                                }
                            }
                            holder.content = content;
                            latch.countDown();
                        }

                        @Override
                        public void onError(FailedInfo info, String content, String url) {
                            // Only a status of 400 or more marks failure. A network error leaves
                            // ok true and content null, and that leads to the 404 redirect below.
                            if (info.getHttpStatusCode() >= 400) {
                                holder.ok = false;
                            }
                            latch.countDown();
                        }
                    });
                    latch.await();
                    // An HTTP error redirects to the transcode failure page, and missing or empty
                    // content redirects to the 404 page. Anything else is served as text with the
                    // request's Content-Type. Any exception, including an interrupted wait, also
                    // ends in the 404 redirect.
                    if (!holder.ok) {
                        resp = Responses.redirect("http://locahost/transcode-server-failed");
                    } else if (TextUtils.isEmpty(holder.content)) {
                        resp = Responses.redirect("http://locahost/404");
                    } else {
                        resp = Responses.text(contentType, holder.content);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    resp = Responses.redirect("http://locahost/404");
                }
                return resp;
            }
        });

        urlRouter.get("/wxpage.*", new UrlRouter.Handler2() {
            @Override
            public Response handle(Request request) {
                String url = UrlConfig.getSaBaseUrl() + request.getUri();
                // Example: a request for /wxpage/css/a.css gives the path css/a.css and the type
                // text/css, while /wxpage/images/b.PNG gives images/b.PNG and the type png.
                String relativePath = extractPath(url);
                final String mimeType = guessMimeType(relativePath);
                InputStream ins;
                Response resp = null;

                if (mimeType.equals("text/css") || mimeType.equals("text/javascript")) {
                    // local text resource first, network as fallback
                    String str = OfflineProviders.getResourceStore().getString(relativePath);
                    if (!TextUtils.isEmpty(str)) {
                        resp = Responses.text(mimeType, str);
                    } else {
                        SogouLog.debug("从网络获取资源, url = " + url);
                        final String fullUrl = url;
                        resp = fetchRemote(fullUrl, mimeType, true, request);
                    }
                } else {
                    final Map<String, String> headers = request.getHeaders();
                    String contentType = headers.get("Content-Type");
                    SogouLog.debug("Content-Type = " + contentType);

                    // Other types are opened as a stream from the ResourceProvider. When there is
                    // no stream, or available() throws, the bytes are fetched from the network
                    // with no content type.
                    ins = OfflineProviders.getResourceStore().openStream(relativePath);
                    if (ins != null) {
                        try {
                            resp = new Response(Status.OK, mimeType, ins, ins.available());
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    if (resp == null) {
                        SogouLog.debug("从网络获取图片资源, url = " + url);
                        resp = fetchRemote(url, mimeType, false, request);
                    }
                }
                return resp;
            }
        });

        try {
            // All routes are registered before the router starts. A start failure is only logged,
            // and after it rewriteUrl and onDestroy act only if isRunning reports true.
            urlRouter.start();
        } catch (IOException e) {
            e.printStackTrace();
        }

        SogouLog.debug("ReadHttpService onCreate");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (urlRouter != null && urlRouter.isRunning()) {
            urlRouter.stop();
            SogouLog.debug("ReadHttpService onDestroy");
        }
    }

    /**
     * Returns everything after the last "/wxpage/", or null when the url does not contain it.
     */
    private String extractPath(String url) {
        String subpath = "/wxpage/";
        String path = null;
        final int subPathIndex = url.lastIndexOf(subpath);
        if (subPathIndex != -1) {
            path = url.substring(subpath.length() + subPathIndex, url.length());
        }
        return path;
    }

    /**
     * Only the leading path segment decides the type: js and css map to MIME types, images yields
     * only the lower-cased file extension, and any other path gives an empty string.
     */
    private String guessMimeType(String path) {
        String mimeType = "";
        if (path.startsWith("js")) {
            mimeType = "text/javascript";
        } else if (path.startsWith("css")) {
            mimeType = "text/css";
        } else if (path.startsWith("images")) {
            int dotIndex = path.lastIndexOf(".");
            if (dotIndex != -1) {
                mimeType = path.substring(dotIndex + 1, path.length()).toLowerCase();
            }
        }
        return mimeType;
    }

}
