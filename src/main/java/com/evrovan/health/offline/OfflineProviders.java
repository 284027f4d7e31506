/*
 * Hands out one shared PageFetcher, ArticleStore and ResourceProvider. All three are created
 * together the first time any getter touches ProviderHolder.
 */
package com.evrovan.health.offline;

/**
 * 离线管理对象获取工厂类
 *
 */
public class OfflineProviders {

    private static class ProviderHolder {
        /**
         * Because every caller shares this one fetcher, its pending map can merge fetches of the
         * same url.
         */
        private static final PageFetcher fetcher = new OfflinePageFetcher();

        private static final ArticleStore articleStore = new ArticleStoreImpl();

        private static final ResourceProvider resourceStore = new ResourceManager();
    }

    /**
     * 获取Fetcher对象
     */
    public static PageFetcher getFetcher() {
        return ProviderHolder.fetcher;
    }

    /**
     * 获取文章存储对象
     */
    public static ArticleStore getArticleStore() {
        return ProviderHolder.articleStore;
    }

    /**
     * 获取资源提供对象
     */
    public static ResourceProvider getResourceStore() {
        return ProviderHolder.resourceStore;
    }
}
