package com.evrovan.health.base.api;

import android.content.Context;

import com.evrovan.health.base.callback.ResultCallback;
import com.evrovan.health.collect.CollectEntity;
import com.evrovan.health.config.AppConfig;
import com.evrovan.health.read.ReadSource;
import com.evrovan.health.read.entity.ChannelEntity;
import com.evrovan.health.read.entity.ChannelListEntity;
import com.evrovan.health.read.entity.CityEntity;
import com.evrovan.health.read.entity.DiscoveryChannelListEntity;
import com.evrovan.health.read.entity.NewsEntity;
import com.evrovan.health.read.entity.SearchRecommendEntity;
import com.evrovan.health.read.entity.TopicDataEntity;

import java.util.List;

/**
 * Obtained through Services.getDataService(). DataServiceImpl posts each call to an endpoint named
 * after a resource, and a null callback is replaced by an empty one. fetchConfig and uploadData
 * take no Context. uploadData has no callback and only logs the outcome. Several methods share an
 * endpoint and differ only in the "action" field. On "channel", fetchChannelList sends no action,
 * fetchChannelTabs sends 3 and uploadChannels sends -1. On "useract", reportCollectAction and
 * cancelCollect send 3, reportDislike 2, reportClick 4, reportExpose 5, reportShare 6,
 * reportUseAction 7 and reportUseDuration 8. On "location",
 * fetchLocation sends 1 and setSelectedCity sends 2. Changing one of these codes changes what the
 * server does for every caller of that endpoint.
 */
public interface DataService {
    /**
     *  设置加载标记
     */
    void setLoadFlag(Context context, boolean isLoadNoTabFlag);

    /**
     * 取消该 Context 发出的所有未完成请求
     */
    void cancelRequests(Context context, boolean mayInterruptIfRunning);

    /**
     * 获取频道列表
     *
     * @param context           Context
     * @param needCatList       是否获取分类
     * @param resultCallback    结果回调
     */
    void fetchChannelList(Context context, boolean needCatList, ResultCallback<ChannelListEntity> resultCallback);

    /**
     *  查询热词
     */
    void fetchHotTags(Context context, ResultCallback<SearchRecommendEntity> resultCallback);

    /**
     * 重新读取接口地址
     */
    void reset();

    /**
     * 获取频道列表（action为3）
     *
     * @param context           Context
     * @param resultCallback    结果回调
     */
    void fetchChannelTabs(Context context, ResultCallback<DiscoveryChannelListEntity> resultCallback);

    /**
     * 上传频道列表
     *
     * @param context           Context
     * @param channelList       频道列表
     * @param resultCallback    结果回调
     */
    void uploadChannels(Context context, List<ChannelEntity> channelList, ResultCallback<Void> resultCallback);

    /**
     * 获取收藏列表
     *
     * @param context           Context
     * @param resultCallback    结果回调
     */
    void fetchFavorites(Context context, ResultCallback<List<CollectEntity>> resultCallback);

    /**
     * 提交用户兴趣
     *
     * @param context           Context
     * @param action            请求类型
     * @param target            关键词
     * @param resultCallback    结果回调
     */
    void submitHobby(Context context, int action, String target, ResultCallback<Void> resultCallback);

    /**
     * 上报收藏
     *
     * @param context           Context
     * @param readSource        来源
     */
    void reportCollectAction(Context context, CollectEntity collect, ReadSource readSource,
                             ResultCallback<Void> resultCallback);

    /**
     * 上报取消收藏；与收藏同一动作，服务端对已收藏的文章再报一次即取消
     *
     * @param context           Context
     * @param newsEntity        新闻详情
     * @param readSource        来源
     */
    void cancelCollect(Context context, NewsEntity newsEntity, ReadSource readSource,
                       ResultCallback<Void> resultCallback);

    /**
     * 上报分享
     *
     * @param context           Context
     * @param newsEntity        新闻详情
     * @param readSource        来源
     */
    void reportShare(Context context, NewsEntity newsEntity, ReadSource readSource,
                     ResultCallback<Void> resultCallback);

    /**
     * 上报不感兴趣
     *
     * @param context           Context
     * @param newsEntity        新闻详情
     * @param readSource        来源
     */
    void reportDislike(Context context, NewsEntity newsEntity, ReadSource readSource,
                       ResultCallback<Void> resultCallback);

    /**
     * 上报使用
     *
     * @param context           Context
     * @param newsEntity        新闻详情
     * @param readSource        来源
     */
    void reportUseAction(Context context, NewsEntity newsEntity, ReadSource readSource,
                         ResultCallback<Void> resultCallback);

    /**
     * 上报点击
     *
     * @param context           Context
     * @param newsEntity        新闻详情
     * @param readSource        来源
     */
    void reportClick(Context context, NewsEntity newsEntity, ReadSource readSource,
                     ResultCallback<Void> resultCallback);

    /**
     * 上报使用时长
     *
     * @param context           Context
     * @param newsEntity        新闻详情
     * @param readSource        来源
     * @param duration          时长
     */
    void reportUseDuration(Context context, NewsEntity newsEntity, ReadSource readSource, long duration,
                           ResultCallback<Void> resultCallback);

    /**
     * 上报曝光
     *
     * @param context           Context
     * @param newsEntity        新闻详情
     * @param readSource        来源
     */
    void reportExpose(Context context, NewsEntity newsEntity, ReadSource readSource,
                      ResultCallback<Void> resultCallback);

    /**
     * 获取新闻
     *
     * @param context           Context
     * @param action            列表操作，为2时附带开始时间和开始流ID
     * @param endTime           开始时间，action为2时上报
     * @param channelEntity     频道
     * @param needCatList       是否返回分类信息
     * @param startStreamId     开始流ID，action为2时上报
     * @param endStreamId       结束流ID
     * @param resultCallback    结果回调
     */
    void fetchDataList(Context context, int action, String endTime, ChannelEntity channelEntity, boolean needCatList,
                       int startStreamId, int endStreamId, ResultCallback<TopicDataEntity> resultCallback);

    /**
     * 设置选中城市
     *
     * @param context            Context
     * @param selectedCityId     城市ID
     * @param resultCallback     结果回调
     */
    void setSelectedCity(Context context, int selectedCityId, ResultCallback<Void> resultCallback);

    /**
     * 获取定位
     *
     * @param context           Context
     * @param resultCallback    结果回调
     */
    void fetchLocation(Context context, ResultCallback<CityEntity> resultCallback);

    /**
     * 获取配置
     *
     * @param actionType     操作行为
     * @param resultCallback 结果回调
     */
    void fetchConfig(int actionType, ResultCallback<AppConfig> resultCallback);

    /**
     * 上传数据
     *
     * @param context
     * @param data    原始数据
     */
    void uploadData(Context context, String data);
}
