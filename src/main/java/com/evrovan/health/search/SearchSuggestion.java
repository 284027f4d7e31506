/*
 * Fetches search suggestions for a keyword string over HTTP and turns the JSON reply into a list
 * of strings. requestSuggestions builds the URL with UrlConfig and issues a GET through the shared
 * HttpManager client. On success the body goes through parseSuggestions and the list is handed to
 * the callback. On failure the status and error go to HttpErrorHandler.dispatchError. The instance
 * returned by getInstance is created lazily by a holder class.
 */
package com.evrovan.health.search;

import android.content.Context;

import com.evrovan.health.base.UrlConfig;
import com.evrovan.health.base.callback.HttpErrorHandler;
import com.evrovan.health.base.callback.HttpManager;
import com.evrovan.health.base.callback.ResultCallback;
import com.taltevel.common.async.http.RequestHandle;
import com.taltevel.common.async.http.handler.TextResponseHandler;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 搜索联想
 *
 */
public class SearchSuggestion {

	/**
	 * The JVM initializes InstanceHolder on the first call here, so INSTANCE is built then and the
	 * same object is returned on every later call.
	 */
	static SearchSuggestion getInstance() {
		return InstanceHolder.INSTANCE;
	}

	private static class InstanceHolder {
		private static final SearchSuggestion INSTANCE = new SearchSuggestion();
	}

	/**
	 * Returns the handle from the client's get without waiting for the reply; a null callback is
	 * skipped on success but still passed to dispatchError on failure.
	 */
	public RequestHandle requestSuggestions(Context context, final String keywords,
			final ResultCallback<List<String>> callback) {
		String url = UrlConfig.getSuggestUrl(keywords);
		RequestHandle handle = HttpManager.getSharedClient().get(context, url, new TextResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseString) {
				List<String> suggestions = parseSuggestions(responseString);
				if (callback != null) {
					callback.onSuccess(suggestions);
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable error) {
				HttpErrorHandler.dispatchError(statusCode, error, callback);
			}

		});
		return handle;
	}

	/**
	 * Reads the "data" array and keeps the "sugg" value of each entry whose "type" is 0; a missing
	 * type counts as 0 and a missing sugg adds an empty string. For example,
	 * [{type:0,sugg:"a"},{type:1,sugg:"b"}] yields ["a"]. If parsing throws, the entries collected
	 * before the failure are returned, and an unparsable body gives an empty list.
	 */
	private List<String> parseSuggestions(String msg) {
		List<String> suggList = new ArrayList<String>();

		try {
			JSONObject obj = new JSONObject(msg);

			String key = obj.optString("key");

			JSONArray dataArr = obj.optJSONArray("data");
			if (dataArr != null && dataArr.length() > 0) {
				int size = dataArr.length();
				for (int i = 0; i < size; i++) {
					JSONObject jsonObj = dataArr.getJSONObject(i);
					if (jsonObj == null) {
						continue;
					}

					int type = jsonObj.optInt("type");
					if (type == 0) {
						String sugg = jsonObj.optString("sugg");
						suggList.add(sugg);
					}
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return suggList;
	}
}
