package com.evrovan.health.share;

import android.content.Context;

import com.evrovan.health.base.UrlConfig;
import com.evrovan.health.base.callback.HttpManager;
import com.taltevel.common.async.http.handler.TextResponseHandler;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.concurrent.CountDownLatch;

import org.apache.http.Header;

/**
 * Asks the tiny-link service (UrlConfig.getTinyUrlPrefix() + the encoded url) for a short link;
 * the answer body is the short link as plain text.
 */
public class TinyUrlApi {

    /**
     * Blocks until the answer arrives, so it must not run on the main thread (the client delivers
     * its result there). Returns null when the request fails.
     */
    public static String getTinyUrl(Context context, String url) {
        final String[] tinyUrl = new String[1];
        final CountDownLatch done = new CountDownLatch(1);
        try {
            HttpManager.getSharedClient().get(context, UrlConfig.getTinyUrlPrefix() + URLEncoder.encode(url, "UTF-8"),
                    new TextResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, String responseString) {
                            tinyUrl[0] = responseString != null ? responseString.trim() : null;
                            done.countDown();
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                            done.countDown();
                        }
                    });
            done.await();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return tinyUrl[0];
    }
}
