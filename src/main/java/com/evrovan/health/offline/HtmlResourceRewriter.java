/*
 * Rewrites the image URLs in an HTML page so that they point at a localhost server on a given
 * port, and turns such local URLs back into the remote ones. rewriteImages passes each data-src
 * value through buildLocalUrl, which keeps the scheme and path, adds a /dllocalimg prefix and
 * moves the original host into a dlrdomain query parameter. restoreImages reads dlrdomain back out
 * and rebuilds the remote URL from it.
 */
package com.evrovan.health.offline;

import android.net.Uri;
import android.text.TextUtils;

import com.evrovan.health.utils.SogouLog;

public class HtmlResourceRewriter {

    public static boolean isEnabled() {
        return false;
    }

    /**
     * Copies the content unchanged apart from each data-src value; old marks where copying
     * resumes, so each closing quote is copied by the next pass or by the final append.
     */
    public static String rewriteImages(String content, int port) {
        String dataSrcTag = "data-src=\"";
        StringBuilder output = new StringBuilder();
        char[] data = content.toCharArray();
        int old = 0;
        while (true) {
            int index = content.indexOf(dataSrcTag, old);
            if (index == -1) {
                return output.append(data, old, data.length - old).toString();
            }
            index += dataSrcTag.length();
            output.append(data, old, index - old);
            old = content.indexOf("\"", index);
            String url = content.substring(index, old);
            url = buildLocalUrl(url, port);
            output.append(url);
        }
    }

    private static String buildLocalUrl(String url, int port) {
        Uri uri = Uri.parse(url);
        StringBuilder sb = new StringBuilder();
        sb.append(uri.getScheme()).append("://");
        sb.append("localhost:");
        sb.append(port);
        sb.append("/dllocalimg");
        sb.append(uri.getPath());
        if (TextUtils.isEmpty(uri.getQuery())) {
            sb.append("?dlrdomain=").append(uri.getHost());
        } else {
            sb.append("?").append(uri.getQuery()).append("&dlrdomain=").append(uri.getHost());
        }
        return sb.toString();
    }

    public static String restoreImages(String url) {
        Uri uri = Uri.parse(url);
        String query = uri.getQuery();
        if (TextUtils.isEmpty(query)) {
            SogouLog.warn("cannot reach here");
            return url;
        }
        String host = uri.getQueryParameter("dlrdomain");
        if (TextUtils.isEmpty(host)) {
            SogouLog.warn("cannot reach here");
            return url;
        }
        // The ampersand form is removed first so the separator goes with it, and the bare form
        // covers dlrdomain being the only parameter; for example, w=1&dlrdomain=img.example.com
        // becomes w=1.
        query = query.replace("&dlrdomain=" + host, "");
        query = query.replace("dlrdomain=" + host, "");
        url = uri.getScheme() + "://" + host + uri.getPath().replace("/dllocalimg", "");
        if (!TextUtils.isEmpty(query)) {
            url = url + "?" + query;
        }
        return url;
    }

    public static boolean hasWeixinMarker(String content) {
        return !TextUtils.isEmpty(content) && content.contains("<!-- BEGIN_WEI_XIN_TOU_TIAO_END -->");
    }

    public static boolean isLocalUrl(String url) {
        return url != null && url.startsWith("http://localhost");
    }

}
