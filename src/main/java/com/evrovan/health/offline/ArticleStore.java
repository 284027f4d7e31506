package com.evrovan.health.offline;

/**
 * 文章本地信息获取接口
 *
 */
public interface ArticleStore {
    /**
     * 判断文章是否缓存到本地
     */
    boolean isCached(String url);

    /**
     * 把文章存储到本地
     */
    boolean storeArticle(String url, String content);

    /**
     * 获取文章cache
     */
    String getArticle(String url);
}
