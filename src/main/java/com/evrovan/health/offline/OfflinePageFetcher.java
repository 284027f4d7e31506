/*
 * Answers article requests from the local ArticleStore when it can and otherwise downloads them,
 * keeping one download per url in flight. Callers waiting on the same url are gathered in a
 * PendingRequest in pendingRequests. The fetcher passes itself to OfflineHttpLoader as the
 * LoadCallback, so the download's onSuccess or onError hands the result to every queued callback
 * and then drops that url's entry.
 */
package com.evrovan.health.offline;

import android.content.Context;
import android.text.TextUtils;

import com.evrovan.health.base.callback.FailedInfo;
import com.evrovan.health.utils.SogouLog;
import com.taltevel.common.async.http.RequestHandle;
import com.taltevel.common.async.LocalAsync;

import java.util.ArrayList;
import java.util.HashMap;

/*
 * 离线内容管理接口
 * 避免同一个url并发下载
 * 1.如果正在下载，缓存到队列
 * 2.如果本地有存储内容，直接返回
 */
class OfflinePageFetcher implements LoadCallback, PageFetcher {

    /**
     * Keyed by url. An entry lives from the first uncached fetch until its result has been handed
     * out, and a null request in it means no download is running for it.
     */
    private HashMap<String, PendingRequest> pendingRequests = new HashMap<String, PendingRequest>();

    // 从预下载 map 中根据 url 移除对象
    private boolean removePending(String url) {
        boolean success = false;
        if (pendingRequests != null && pendingRequests.containsKey(url)) {
            pendingRequests.remove(url);
            success = true;
        }
        return success;
    }

    // 根据 url 拿到 callbackList 列表
    private ArrayList<LoadCallback> getCallbacks(String url) {
        // Null when the url has no entry, for example when a result comes in for a url that was
        // already cleared.
        if (pendingRequests == null || !pendingRequests.containsKey(url)) {
            return null;
        }
        PendingRequest request = pendingRequests.get(url);
        return request.getCallbackList();
    }


    /**
     * 根据 url 获取内容，本地已缓存时直接返回，否则发起下载
     */
    @Override
    public void fetch(final Context context, final String url, final boolean fromFront, final LoadCallback callback) {
        // The cache check runs in the background. A cached article is read and returned directly
        // in onResult2, where a null callback is allowed; otherwise the download is queued.
        LocalAsync.execute(new LocalAsync.ValueTask<Boolean>() {

            @Override
            public Boolean doInBackground2() {
                // Only the existence check is done here; the article itself is read in onResult2.
                return OfflineProviders.getArticleStore().isCached(url);
            }

            @Override
            public void onResult2(Boolean value) {
                boolean isCached = value;
                if (isCached) {
                    SogouLog.warnWithTag("offlineHttp", "url = " + url + " is cached! no download!");
                    if (callback != null) {
                        String result = OfflineProviders.getArticleStore().getArticle(url);
                        callback.onSuccess(result, url);
                    }
                } else {
                    // A cached article never enters the pending map. fromFront is passed on as the
                    // prioritized flag, which the loader in turn uses as its remote choice.
                    requestOrQueue(context, url, fromFront, callback);
                }
            }
        });
    }

    /**
     * Synchronized on the shared fetcher, so two calls for one url cannot both find no entry and
     * start two downloads. Example: A and B fetch url U with no priority. A creates the entry and
     * calls load. B finds the entry and is added to its list, and because the stored handle is not
     * null it sends nothing. When U completes, A and B each get one callback.
     */
    private synchronized void requestOrQueue(final Context context, final String url,
                                             final boolean prioritized, final LoadCallback callback) {
        if (pendingRequests.containsKey(url)) {
            SogouLog.debugWithTag("offlineHttp", "url = " + url + " #mOfflineNewsCallBackMap.containsKey!");
            final PendingRequest pendingRequest = pendingRequests.get(url);
            ArrayList<LoadCallback> callbacks = pendingRequest.getCallbackList();
            if (callbacks == null) {
                callbacks = new ArrayList<LoadCallback>();
            }
            // contains uses equals, so a callback that asks twice is kept once. This branch
            // returns before the send check below, even when tryPrioritize has just cleared the
            // handle.
            if (callbacks.contains(callback)) {
                SogouLog.debugWithTag("offlineHttp", "url = " + url + " #callbacks.contains(callback)!");
                boolean hasChangePrioritized = tryPrioritize(pendingRequest, prioritized);
                if (!hasChangePrioritized) {
                    SogouLog.debugWithTag("offlineHttp", "url = " + url + " #do not change priority!");
                }
                return;
            } else {
                SogouLog.debugWithTag("offlineHttp", "url = " + url + " #callbacks.add(callback)!");
                callbacks.add(callback);
                tryPrioritize(pendingRequest, prioritized);
            }
        } else {
            SogouLog.debugWithTag("offlineHttp", "url = " + url + " #mOfflineNewsCallBackMap do not containskKey!");
            final ArrayList<LoadCallback> callbacks = new ArrayList<LoadCallback>();
            callbacks.add(callback);
            final PendingRequest pendingRequest = new PendingRequest();
            pendingRequest.setRequest(null);
            pendingRequest.setCallbackList(callbacks);
            pendingRequest.setPrioritized(prioritized);
            pendingRequests.put(url, pendingRequest);
        }

        // A download starts only when the entry has no handle: either the entry is new, or
        // tryPrioritize cleared the handle.
        final RequestHandle rh = pendingRequests.get(url).getRequest();
        if (rh == null) {
            SogouLog.debugWithTag("offlineHttp", "url = " + url + " #should send request!");
            // this is passed as the callback, so the result comes back to onSuccess or onError
            // here.
            final RequestHandle request = OfflineHttpLoader.getInstance().load(context, this, url, prioritized);
            pendingRequests.get(url).setRequest(request);
        }
    }

    /**
     * Priority is only ever raised. The method returns true only when the entry was not
     * prioritized and this call is. It then marks the running handle as prioritized, clears the
     * stored handle and sets the flag, so a later send check issues a new load with prioritized
     * set to true. The flag is never set back to false.
     */
    private boolean tryPrioritize(PendingRequest pendingRequest, boolean prioritized) {
        boolean hasChangePrioritized = false;
        if (!pendingRequest.isPrioritized() && prioritized) {
            RequestHandle request = pendingRequest.getRequest();
            request.setPriority(true);
            pendingRequest.setRequest(null);
            pendingRequest.setPrioritized(prioritized);
            hasChangePrioritized = true;
        }
        return hasChangePrioritized;
    }

    /**
     * Holds the download state for one url: the running handle, the callbacks waiting on it, and
     * whether priority was asked for.
     */
    private class PendingRequest {
        private RequestHandle request = null;
        private ArrayList<LoadCallback> callbacks = null;
        private boolean prioritized = false;

        public RequestHandle getRequest() {
            return request;
        }

        public void setRequest(RequestHandle request) {
            this.request = request;
        }

        public ArrayList<LoadCallback> getCallbackList() {
            return callbacks;
        }

        public void setCallbackList(ArrayList<LoadCallback> callbacks) {
            this.callbacks = callbacks;
        }

        public boolean isPrioritized() {
            return prioritized;
        }

        public void setPrioritized(boolean prioritized) {
            this.prioritized = prioritized;
        }
    }

    @Override
    public void onSuccess(String result, String url) {
        // An empty url is ignored and leaves its entry in place. Otherwise each non-null callback
        // gets the result in the order it was added, and the entry is removed only after all of
        // them have run.
        if (TextUtils.isEmpty(url)) {
            SogouLog.debugWithTag("offlineHttp", "url is null or length is 0");
            return;
        }
        final ArrayList<LoadCallback> callbacks = getCallbacks(url);
        if (callbacks != null && callbacks.size() > 0) {
            for (final LoadCallback cb : callbacks) {
                if (cb != null) {
                    cb.onSuccess(result, url);
                }
            }
        }
        // clear call backs map
        removePending(url);
    }

    @Override
    public void onError(FailedInfo error, String errorString, String url) {
        if (TextUtils.isEmpty(url)) {
            SogouLog.warnWithTag("offlineHttp", "url is null or length is 0");
            return;
        }
        // Fans the error out to every waiting callback in the same way as onSuccess before the
        // entry is removed.
        final ArrayList<LoadCallback> callbacks = getCallbacks(url);
        if (callbacks != null && callbacks.size() > 0) {
            for (final LoadCallback cb : callbacks) {
                if (cb != null) {
                    cb.onError(error, errorString, url);
                }
            }
        }
        // clear call backs map
        removePending(url);
    }

}
