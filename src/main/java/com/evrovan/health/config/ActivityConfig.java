/*
 * Holds one time-windowed activity entry read from the launch config JSON and writes it back in
 * the same layout. Parser fills the fields from flat keys plus a result value nested under a
 * "json" object, and toJson rebuilds that shape. isExpired treats startTime and endTime as seconds
 * and compares them with the current clock.
 */
package com.evrovan.health.config;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import com.taltevel.common.json.JsonConvertible;

/**
 * Activity config model bound from launch config.
 */
public class ActivityConfig implements JsonConvertible {

    public static final Parser PARSER = new Parser();

    private String startTime;
    private String endTime;
    private String picUrl;
    private String type;
    private String result;


    public String getStartTime() {
        return startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public String getPicUrl() {
        return picUrl;
    }

    public String getType() {
        return type;
    }

    public String getResult() {
        return result;
    }

    /**
     * Both bounds are multiplied by 1000 and compared with the current time in milliseconds,
     * inclusive at both ends. For example, start "100" and end "200" make the entry active from
     * 100000 to 200000 ms. An empty or non-numeric bound throws inside the try and leaves the
     * result at expired.
     */
    public boolean isExpired() {
        boolean ret = true;
        try {
            long currentTime = new Date().getTime();
            if (currentTime <= Long.valueOf(endTime) * 1000 && currentTime >= Long.valueOf(startTime) * 1000) {
                ret = false;
            }
        } catch (Exception e) {

        }
        return ret;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("ActivityCofig:info").append("\n");

        builder.append("startTime:" + startTime)
                .append("endTime:" + endTime)
                .append("picUrl:" + picUrl)
                .append("type:" + type)
                .append("result:" + result);
        return builder.toString();
    }

    /**
     * Writes result under a nested "json" object to match what Parser reads; a JSONException makes
     * the whole return value null.
     */
    @Override
    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(Parser.STARTTIME, getStartTime());
            jsonObject.put(Parser.ENDTIME, getEndTime());
            jsonObject.put(Parser.PICURL, getPicUrl());
            jsonObject.put(Parser.TYPE, getType());
            jsonObject.put(Parser.STARTTIME, getStartTime());

            JSONObject json = new JSONObject();
            json.put(Parser.RESULT, getResult());
            jsonObject.put(Parser.JSON, json);

        } catch (JSONException e) {
            e.printStackTrace();
            jsonObject = null;
        }
        return jsonObject;
    }

    public static class Parser implements JsonConvertible.Factory {

        private static final String STARTTIME = "starttime";
        private static final String ENDTIME = "endtime";
        private static final String PICURL = "picurl";
        private static final String TYPE = "type";

        private static final String JSON = "json";
        private static final String RESULT = "result";


        @Override
        public Object fromJson(JSONObject json) {
            return parse(json);
        }

        /**
         * Returns null for null input. Missing flat keys become "" through optString, while result
         * stays null when there is no "json" object.
         */
        public ActivityConfig parse(JSONObject json) {
            ActivityConfig activityConfig = null;

            if (json != null) {
                try {
                    activityConfig = new ActivityConfig();
                    activityConfig.startTime = json.optString(STARTTIME);
                    activityConfig.endTime = json.optString(ENDTIME);
                    activityConfig.picUrl = json.optString(PICURL);
                    activityConfig.type =  json.optString(TYPE);

                    JSONObject jsonObject = json.optJSONObject(JSON);
                    if (jsonObject != null) {
                        activityConfig.result =  jsonObject.optString(RESULT);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return activityConfig;
        }
    }
}
