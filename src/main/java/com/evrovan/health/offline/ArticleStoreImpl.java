/*
 * Turns each article url into a cache file name, the MD5 hash of the url, and passes existence
 * checks, saves and loads for that name on to OfflineCache, logging the name on each call.
 */
package com.evrovan.health.offline;

import com.evrovan.health.utils.SogouLog;
import com.taltevel.common.util.HashUtils;

class ArticleStoreImpl implements ArticleStore {
    @Override
    public boolean isCached(String url) {
        // A given url always hashes to the same name in all three methods, so a stored article is
        // found again.
        String fileName = HashUtils.md5(url);
        SogouLog.debugWithTag("jdoe", "isCached=" + fileName);
        return OfflineCache.exists(fileName);
    }

    @Override
    public boolean storeArticle(String url, String content) {
        String fileName = HashUtils.md5(url);
        SogouLog.debugWithTag("jdoe", "storageArticle=" + fileName);
        return OfflineCache.save(fileName, content);
    }

    @Override
    public String getArticle(String url) {
        String fileName = HashUtils.md5(url);
        SogouLog.debugWithTag("jdoe", "getArticle=" + fileName);
        return OfflineCache.load(fileName);
    }
}
