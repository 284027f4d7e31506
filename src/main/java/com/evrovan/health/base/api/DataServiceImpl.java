/*
 * Implements DataService by turning each call into one POST through the shared HttpRequester. Each
 * call picks an endpoint name and supplies an anonymous ParamWriter whose fillParams adds the
 * call's own fields on top of the common request fields. It also passes a parser for the reply, or
 * null where the callback's type is Void. All the article reports except the collect report go
 * through reportActionWithDuration, so they send the same "useract" fields. fetchDataList also
 * reads and clears the reading selection held by ReadDataManager, so it shares that state with
 * whatever code fills it.
 */
package com.evrovan.health.base.api;

import android.content.Context;

import com.evrovan.health.base.callback.FailedInfo;
import com.evrovan.health.base.callback.ResultCallback;
import com.evrovan.health.collect.CollectEntity;
import com.evrovan.health.config.AppConfig;
import com.evrovan.health.read.ReadDataManager;
import com.evrovan.health.read.ReadSource;
import com.evrovan.health.read.entity.ChannelEntity;
import com.evrovan.health.read.entity.ChannelListEntity;
import com.evrovan.health.read.entity.CityEntity;
import com.evrovan.health.read.entity.DiscoveryChannelListEntity;
import com.evrovan.health.read.entity.NewsEntity;
import com.evrovan.health.read.entity.SearchRecommendEntity;
import com.evrovan.health.read.entity.TopicDataEntity;
import com.evrovan.health.utils.SogouLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class DataServiceImpl implements DataService {

    @Override
    public void setLoadFlag(Context context, boolean isLoadNoTabFlag) {
        // Passes the flag through HttpRequester to the shared HTTP client together with this
        // Context.
        HttpRequester.getInstance().setLoadFlag(context, isLoadNoTabFlag);
    }

    @Override
    public void cancelRequests(Context context, boolean mayInterruptIfRunning) {
        // Cancels, through the shared client, requests started with this Context; the interrupt
        // flag is passed on unchanged.
        HttpRequester.getInstance().cancelRequests(context, mayInterruptIfRunning);
    }

    @Override
    public void fetchChannelList(Context context, final boolean needCatList, ResultCallback<ChannelListEntity> resultCallback) {
        HttpRequester.getInstance().request(context, resultCallback, "channel", new HttpRequester.ParamWriter() {
            @Override
            public void fillParams(JSONObject paramsJson) throws JSONException {
                // needcatlist is the only field added to the common ones, and no action field is
                // written, unlike the other two calls on the "channel" endpoint.
                paramsJson.put("needcatlist", needCatList);
            }
        }, ChannelListEntity.PARSER);
    }

    @Override
    public void fetchHotTags(Context context, ResultCallback<SearchRecommendEntity> resultCallback) {
        HttpRequester.getInstance().request(context, resultCallback, "hottag",
                new HttpRequester.ParamWriter() {
                    @Override
                    public void fillParams(JSONObject paramsJson) throws JSONException {
                        // Action is fixed at 1; the reply is built with
                        // SearchRecommendEntity.FACTORY, which HttpRequester takes in the same
                        // slot as a JsonBean.Parser.
                        putAction(paramsJson, 1);
                    }
                }, SearchRecommendEntity.FACTORY);
    }

    @Override
    public void reset() {
        HttpRequester.getInstance().reset();
    }

    @Override
    public void fetchChannelTabs(Context context, ResultCallback<DiscoveryChannelListEntity> resultCallback) {
        HttpRequester.getInstance().request(context, resultCallback, "channel", new HttpRequester.ParamWriter() {
            @Override
            public void fillParams(JSONObject paramsJson) throws JSONException {
                // Writes action with put directly, which yields the same JSON as
                // putAction(paramsJson, 3).
                paramsJson.put("action", 3);
                paramsJson.put("needcatlist", false);
            }
        }, DiscoveryChannelListEntity.PARSER);
    }

    @Override
    public void uploadChannels(Context context, final List<ChannelEntity> channelList, ResultCallback<Void> resultCallback) {
        HttpRequester.getInstance().request(context, resultCallback, "channel", new HttpRequester.ParamWriter() {
            @Override
            public void fillParams(JSONObject paramsJson) throws JSONException {
                // Each channel is written with toSimpleJson in list order; an empty list sends an
                // empty channel_list array.
                JSONArray channelArray = new JSONArray();
                for (ChannelEntity channel : channelList) {
                    channelArray.put(channel.toSimpleJson());
                }
                paramsJson.put("channel_list", channelArray);
                paramsJson.put("needcatlist", false);
                // A null parser follows because the callback carries Void and there is nothing to
                // build from the reply.
                putAction(paramsJson, -1);
            }
        }, null);
    }

    @Override
    public void fetchFavorites(Context context, ResultCallback<List<CollectEntity>> resultCallback) {
        // Uses the list path: the reply's result object is searched for the favor_list array, and
        // each element is parsed with CollectEntity.PARSER.
        HttpRequester.getInstance().requestNestedList(context, resultCallback, "usercenter", new HttpRequester.ParamWriter() {
            @Override
            public void fillParams(JSONObject paramsJson) throws JSONException {
                putAction(paramsJson, 1);
            }
        }, CollectEntity.PARSER, "favor_list");
    }

    @Override
    public void submitHobby(Context context, final int action, final String target,
                            ResultCallback<Void> resultCallback) {
        HttpRequester.getInstance().request(context, resultCallback, "hobby", new HttpRequester.ParamWriter() {
            @Override
            public void fillParams(JSONObject paramsJson) throws JSONException {
                // The action code is passed through from the caller unchecked, so its meaning is
                // set by the caller and the server.
                putAction(paramsJson, action);
                paramsJson.put("target", target);
            }
        }, null);
    }

    private void reportAction(Context context, final int action, final NewsEntity newsEntity,
                              final ReadSource readSource, ResultCallback<Void> resultCallback) {
        // Duration -1 is the marker that leaves the duration field out of the request.
        reportActionWithDuration(context, action, newsEntity, readSource, -1, resultCallback);
    }

    /**
     * 上报用户行为
     * @param duration      停留时长，为-1时不上报
     */
    private void reportActionWithDuration(Context context, final int action, final NewsEntity newsEntity,
                              final ReadSource readSource, final long duration, ResultCallback<Void> resultCallback) {
        // The four fields below form the common report body; they are read from newsEntity and
        // readSource when fillParams runs, inside the request call.
        HttpRequester.getInstance().request(context, resultCallback, "useract", new HttpRequester.ParamWriter() {
            @Override
            public void fillParams(JSONObject paramsJson) throws JSONException {
                putAction(paramsJson, action);
                paramsJson.put("appendix", newsEntity.getAppendix());
                paramsJson.put("target_link", newsEntity.getLink());
                paramsJson.put("target_title", newsEntity.getTitle());
                paramsJson.put("source", readSource.getValue());
                // Only the exact value -1 is skipped; any other value, 0 or negative included, is
                // sent. Example: reportUseDuration with 0 sends duration 0, while reportClick
                // sends no duration field.
                if (duration != -1) {
                    paramsJson.put("duration", duration);
                }
            }
        }, null);
    }

    @Override
    public void reportCollectAction(Context context, final CollectEntity collectEntity,
                                    final ReadSource readSource, ResultCallback<Void> resultCallback) {
        // Uses the same endpoint and action 3 as cancelCollect. It adds the news item's publisher,
        // open link, image list, channel, type and video type, plus the entity's detail JSON under
        // extend_json_data.
        HttpRequester.getInstance().request(context, resultCallback, "useract", new HttpRequester.ParamWriter() {
            @Override
            public void fillParams(JSONObject paramsJson) throws JSONException {
                putAction(paramsJson, 3);
                // Every field here is read through collectEntity.getNews(), called again for each
                // field.
                paramsJson.put("appendix", collectEntity.getNews().getAppendix());
                paramsJson.put("target_link", collectEntity.getNews().getLink());
                paramsJson.put("target_title", collectEntity.getNews().getTitle());
                paramsJson.put("source", readSource.getValue());
                paramsJson.put("pub_source", collectEntity.getNews().getPubSource());
                paramsJson.put("openlink", collectEntity.getNews().getOpenLink());
                paramsJson.put("img_list", collectEntity.getNews().getImageListText());
                paramsJson.put("channel", collectEntity.getNews().getChannelName());
                paramsJson.put("type", collectEntity.getNews().getType());
                paramsJson.put("video_type", collectEntity.getNews().getVideoType());
                paramsJson.put("extend_json_data",
                        collectEntity.toDetailJson());
            }
        }, null);
    }

    @Override
    public void cancelCollect(Context context, NewsEntity newsEntity,
                              ReadSource readSource, ResultCallback<Void> resultCallback) {
        // 3 is the collect action; sent for an article already collected, it takes it out again.
        reportAction(context, 3, newsEntity, readSource, resultCallback);
    }

    @Override
    public void reportShare(Context context, NewsEntity newsEntity,
                            ReadSource readSource, ResultCallback<Void> resultCallback) {
        // 6 is the share action.
        reportAction(context, 6, newsEntity, readSource, resultCallback);
    }

    @Override
    public void reportDislike(Context context, NewsEntity newsEntity,
                              ReadSource readSource, ResultCallback<Void> resultCallback) {
        // 2 is the dislike action.
        reportAction(context, 2, newsEntity, readSource, resultCallback);
    }

    @Override
    public void reportUseAction(Context context, NewsEntity newsEntity,
                                ReadSource readSource, ResultCallback<Void> resultCallback) {
        // 7 is the use action; reportAction leaves the duration out.
        reportAction(context, 7, newsEntity, readSource, resultCallback);
    }

    @Override
    public void reportClick(Context context, NewsEntity newsEntity,
                                ReadSource readSource, ResultCallback<Void> resultCallback) {
        // 4 is the click action.
        reportAction(context, 4, newsEntity, readSource, resultCallback);
    }

    @Override
    public void reportUseDuration(Context context, NewsEntity newsEntity,
                                ReadSource readSource, long duration, ResultCallback<Void> resultCallback) {
        // 8 is the duration action and the only caller that passes a real duration; a duration of
        // exactly -1 would be dropped from the request.
        reportActionWithDuration(context, 8, newsEntity, readSource, duration, resultCallback);
    }

    @Override
    public void reportExpose(Context context, NewsEntity newsEntity, ReadSource readSource, ResultCallback<Void> resultCallback) {
        // 5 is the expose action.
        reportAction(context, 5, newsEntity, readSource, resultCallback);
    }

    @Override
    public void fetchDataList(final Context context, final int action,
                              final String endTime, final ChannelEntity channelEntity, final boolean needCatList,
                              final int startStreamId, final int endStreamId,
                              ResultCallback<TopicDataEntity> resultCallback) {
        HttpRequester.getInstance().request(context, resultCallback, "data", new HttpRequester.ParamWriter() {
            @Override
            public void fillParams(JSONObject paramsJson) throws JSONException {
                putAction(paramsJson, action);
                // start_time and start_stream_id go out only for action 2, and start_time is
                // filled from the endTime parameter. Example: action 2, endTime "t", startStreamId
                // 10, endStreamId 20 sends start_time "t", start_stream_id 10 and end_stream_id
                // 20, while action 1 with the same values sends only end_stream_id 20.
                if (action == 2) {
                    paramsJson.put("start_time", endTime);
                    paramsJson.put("start_stream_id", startStreamId);
                }

                paramsJson.put("end_stream_id", endStreamId);

                // Reads the pending selection kept by ReadDataManager; null or empty means no
                // hobby_list is sent.
                final ArrayList<ChannelEntity> selectedItems
                        = ReadDataManager.getInstance().getSelectedItems();

                if (selectedItems != null && !selectedItems.isEmpty()) {
                    JSONArray hobbyList = new JSONArray();
                    for (ChannelEntity item : selectedItems) {
                        // Only each channel's name is sent, in list order.
                        hobbyList.put(item.getName());
                    }
                    paramsJson.put("hobby_list",
                            hobbyList);

                    // Clearing right after writing means the selection goes out with one data
                    // request only; later requests send no hobby_list until the selection is set
                    // again.
                    ReadDataManager.getInstance().setSelectedItems((ArrayList<ChannelEntity>) null);
                }

                // A null channelEntity throws here, and requestNested catches it and reports it to
                // the callback as an unexpected failure.
                paramsJson.put("channel", channelEntity.toSimpleJson());
                paramsJson.put("needcatlist", needCatList);
            }
        }, TopicDataEntity.FACTORY);
    }

    @Override
    public void setSelectedCity(Context context, final int selectedCityId, ResultCallback<Void> resultCallback) {
        HttpRequester.getInstance().request(context, resultCallback, "location", new HttpRequester.ParamWriter() {
            @Override
            public void fillParams(JSONObject paramsJson) throws JSONException {
                putAction(paramsJson, 2);
                // Only the city id is added besides the action; the reply is not parsed since the
                // callback carries Void.
                paramsJson.put("selected_city_id", selectedCityId);
            }
        }, null);
    }

    @Override
    public void fetchLocation(Context context, ResultCallback<CityEntity> resultCallback) {
        HttpRequester.getInstance().request(context, resultCallback, "location", new HttpRequester.ParamWriter() {
            @Override
            public void fillParams(JSONObject paramsJson) throws JSONException {
                putAction(paramsJson, 1);
            }
        }, CityEntity.PARSER);
    }

    @Override
    public void fetchConfig(final int action, ResultCallback<AppConfig> resultCallback) {
        // Uses the overload without a Context, so the shared client receives a null Context for
        // this request.
        HttpRequester.getInstance().request(resultCallback, "config", new HttpRequester.ParamWriter() {
            @Override
            void fillParams(JSONObject paramsJson) throws JSONException {
                // The caller's value is written as action directly, with no check on its range.
                paramsJson.put("action", action);
            }
        }, AppConfig.PARSER);
    }

    @Override
    public void uploadData(Context context, final String data) {
        // Supplies its own callback that only logs success or failure, so callers of uploadData
        // never receive the outcome.
        HttpRequester.getInstance().request(new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void resultData) {
                SogouLog.debug("success.");
            }

            @Override
            public void onFailure(FailedInfo failedInfo) {
                SogouLog.debug("failure.");
            }
        }, "upload", new HttpRequester.ParamWriter() {
            @Override
            void fillParams(JSONObject paramsJson) throws JSONException {
                // data_type is fixed at 1; data is sent as the raw string inside the encrypted
                // body, like every other field.
                paramsJson.put("data_type", 1);
                paramsJson.put("data", data);
            }
        }, null);
    }
}
