/*
 * For a TV-type article, resolves the data-src of the first iframe in the article's linked page.
 * resolve starts a background fetch unless a src is already known, and callers poll hasSrc and
 * getSrc for the result. The resolving flag keeps a single fetch in flight and stays set after
 * success; a failed fetch clears it so a later resolve can try again.
 */
package com.evrovan.health.read;

import com.evrovan.health.read.entity.NewsEntity;
import org.apache.commons.io.IOUtils;
import com.taltevel.common.util.RegexUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;

public class IframeSrcResolver {

    private AtomicBoolean resolving = new AtomicBoolean(false);
    private NewsEntity article;
    /**
     * Written by the background task and read by callers; stays null until a fetch succeeds.
     */
    private String src;

    public IframeSrcResolver(NewsEntity article) {
        this.article = article;
    }

    public boolean hasSrc() {
        return src != null;
    }

    public String getSrc() {
        return src;
    }

    public void resolve() {
        if (!hasSrc()) {
            fetchSrc();
        }
    }
    
    private void fetchSrc() {
        // getAndSet(true) claims the flag atomically, so concurrent calls start at most one task;
        // non-TV articles never fetch.
        if (article.isTv() && src == null && !resolving.getAndSet(true)) {
            com.taltevel.common.async.LocalAsync.execute(new Runnable() {
                @Override
                public void run() {
                    src = extractIframeSrc(article.getLink());
                    // Success leaves the flag true, while a null result resets it to false so that
                    // resolve may retry.
                    resolving.set(src != null);
                }
            });
        }
    }

    private static String extractIframeSrc(String link) {
        String iframeSrc = null;
        try {
            URL url = new URL(link);
            String htmlContent = fetchPage(url);
            if (htmlContent != null) {
                // Takes the text inside the first iframe element, then the first data-src value
                // within it; if either is missing the result is null.
                String iframe = RegexUtils.getFirstGroup(htmlContent, "<iframe(.+?)</iframe>");
                if (iframe != null && !iframe.equals("")) {
                    iframeSrc = RegexUtils.getFirstGroup(iframe, "data-src=\"(.+?)\"");
                }
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return iframeSrc;
    }
    
    private static String fetchPage(URL url) {    
        HttpURLConnection conn = null;    
        try {
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            // Only the connect timeout is set, and the body is decoded with the platform default
            // charset.
            conn.setConnectTimeout(10 * 1000);
            InputStream in = conn.getInputStream();
            byte[] buffer = IOUtils.toByteArray(in);
            String pageContent = new String(buffer);
            return pageContent;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (conn != null)
                conn.disconnect();
        }
        // Reached after an IOException; the connection is disconnected on both the success and
        // failure paths.
        return null;
    }
}
