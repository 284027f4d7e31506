/*
 * Holds a start page's display window, image URL, type and nested result, read from JSON and
 * written back to it. The nested FACTORY parser fills the private fields directly, toJson writes
 * the same keys back, and isExpired checks the current clock against the window after scaling its
 * seconds to milliseconds.
 */
package com.evrovan.health.config;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import com.taltevel.common.json.JsonSerializable;

public class StartPageConfig implements JsonSerializable {
    /**
     * Shared parser instance; instances are built from JSON through it rather than through a
     * constructor.
     */
    public static final StartPageConfigParser FACTORY = new StartPageConfigParser();
    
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

    public static class StartPageConfigParser implements JsonSerializable.Parser {
        @Override
        public Object fromJson(JSONObject json) {
            return parse(json);
        }

        /**
         * Null input gives null; otherwise missing string keys become empty strings via optString,
         * and result stays null when no nested "json" object is present.
         */
        public StartPageConfig parse(JSONObject json) {
            StartPageConfig info = null;
            if (null != json) {
                try {
                	info = new StartPageConfig();
                    info.startTime = json.optString("starttime");
                    info.endTime = json.optString("endtime");
                    info.picUrl = json.optString("picurl");
                    info.type = json.optString("type");
                    JSONObject resultJson = json.optJSONObject("json");
                    if (resultJson != null) {
                    	info.result = resultJson.optString("result");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return info;
        }
    }

    // starttime and endtime are given in seconds
    public boolean isExpired() {
    	boolean isExpired = true;
    	try {
    		long nowTime = new Date().getTime();
    		// An empty or non-numeric value makes Long.valueOf throw, so the catch reports
    		// expired; starttime "10" and endtime "20" cover 10000 to 20000 ms, both ends counted
    		// as valid.
    		long endTime = Long.valueOf(this.endTime) * 1000;
    		long startTime = Long.valueOf(this.startTime) * 1000;
    		if (nowTime > endTime || nowTime < startTime) {
    			isExpired = true;
    		} else {
    			isExpired = false;
    		}
    	} catch (Exception e) {
    		isExpired = true;
    	}
    	return isExpired;
    }
    
    @Override
	public String toString() {
		StringBuilder info = new StringBuilder();
		info.append("StartPageCofig:info").append("\n");
		info.append("startTime:" + startTime)
		.append("endTime:" + endTime)
		.append("picUrl:" + picUrl)
		.append("type:" + type)
		.append("result:" + result);
		
		return info.toString();
	}
	@Override
	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		try {
			json.put("starttime", getStartTime());
			json.put("endtime", getEndTime());
			json.put("picurl", getPicUrl());
			json.put("type", getType());
			json.put("starttime", getStartTime());
			JSONObject resultJson = new JSONObject();
			resultJson.put("result", getResult());
			json.put("json", resultJson);
		} catch (JSONException e) {
			e.printStackTrace();
			json = null;
		}
		
		return json;
	}
}
