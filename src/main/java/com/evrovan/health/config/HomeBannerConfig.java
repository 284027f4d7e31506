/*
 * Holds a home banner's display window, image URL, type, nested result and closed flag, read from
 * JSON and written back to it. The nested FACTORY parser fills the private fields directly, and
 * toJson writes the same keys back. isExpired compares the current clock with the window after
 * scaling its seconds to milliseconds.
 */
package com.evrovan.health.config;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import com.taltevel.common.json.JsonSerializable;

public class HomeBannerConfig implements JsonSerializable {
    /**
     * Shared parser instance; instances are built from JSON through it rather than through a
     * constructor.
     */
    public static final HomeBannerConfigParser FACTORY = new HomeBannerConfigParser();
    
    private String startTime;
    private String endTime;
    private String picUrl;
    private String type;
    private String result;
    /**
     * Read from the "isclose" key, false when that key is absent, and changeable later through
     * setClosed.
     */
    private boolean isclose;

    public boolean isClosed() {
    	return isclose;
    }
    
    public void setClosed(boolean closed) {
    	isclose = closed;
    }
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
    public static class HomeBannerConfigParser implements JsonSerializable.Parser {
        @Override
        public Object fromJson(JSONObject json) {
            return parse(json);
        }

        /**
         * Returns null for null input; otherwise every string field is set, with optString giving
         * an empty string for a missing key, while result stays null unless a nested "json" object
         * exists.
         */
        public HomeBannerConfig parse(JSONObject json) {
            HomeBannerConfig info = null;
            if (null != json) {
                try {
                    info = new HomeBannerConfig();
                    info.startTime = json.optString("starttime");
                    info.endTime = json.optString("endtime");
                    info.picUrl = json.optString("picurl");
                    info.type = json.optString("type");
                    info.isclose = json.optBoolean("isclose");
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
    		// An empty or non-numeric time makes Long.valueOf throw, and the catch then reports
    		// expired; starttime "100" with endtime "200" gives 100000 to 200000 ms, and a now
    		// inside that range, ends included, is not expired.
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
		info.append("HomeBannerCofig:info").append("\n");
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
			json.put("isclose", isClosed());
		} catch (JSONException e) {
			e.printStackTrace();
			json = null;
		}
		
		return json;
	}
}
