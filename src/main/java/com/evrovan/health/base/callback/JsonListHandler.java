/*
 * An HTTP text handler that parses a successful response body into a List of T. The body must be a
 * JSON object; extractArray picks the array inside it, and each element is converted by the parser
 * on a LocalAsync ResultTask. The list goes to onParsed and then to onSuccess(List). Skipped
 * responses call onSkipped, and other exceptions call onFailure(Exception).
 */
package com.evrovan.health.base.callback;

import java.util.ArrayList;
import java.util.List;

import com.taltevel.common.async.LocalAsync;
import com.taltevel.common.async.LocalAsync.ResultTask;
import com.taltevel.common.async.http.JsonResponseParser;
import com.taltevel.common.async.http.handler.TextResponseHandler;
import com.taltevel.common.json.JsonBean;
import com.taltevel.common.json.JsonParseException;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class JsonListHandler<T> extends TextResponseHandler {

	private JsonBean.Parser<T> parser;

    public JsonListHandler(JsonBean.Parser<T> parser) {
        this("utf-8", parser);
    }
    
	public JsonListHandler(String charset, JsonBean.Parser<T> parser) {
		super(charset);
		this.parser = parser;
	}

	@Override
	public final void onSuccess(final int statusCode, final Header[] headers, final byte[] responseBody) {
		LocalAsync.execute(new ResultTask<List<T>>() {

			@Override
			public List<T> doInBackground() {
				try {
					Object obj = JsonResponseParser.parse(responseBody, true, getCharset());
					List<T> result = null;
					if (obj == null) {
						throw new JsonParseException("Http response return null");
					} else {
						if (obj instanceof JSONObject) {
							JSONObject response = (JSONObject) obj;
							// When the hook returns true, the handler throws a skip exception,
							// which is routed to onSkipped rather than onFailure.
							if (isErrorResponse(response)) {
								throw new SkipResponseException();
							} else {
								// extractArray must return a non-null array; a null here throws
								// when length is read.
								JSONArray array = extractArray(response);
								final int length = array.length();
								// The list keeps the array's order and size; for example, a
								// three-element array gives a list of three items at indices 0 to
								// 2.
								result = new ArrayList<T>(length);
								for (int i = 0; i < length; i++) {
									// optJSONObject yields null for an element that is not an
									// object, so the parser may receive null. The parser itself
									// must be non-null here.
									result.add(parser.fromJson(array.optJSONObject(i)));
								}
							}
						} else if (obj instanceof JSONArray) {
							throw new JsonParseException("Http response is a json array and JsonBeanHttpResponseHandler not support");
						} else if (obj instanceof String) {
							throw new JsonParseException("Http response is not a valid string");
						} else {
							throw new JsonParseException("Unexpected response type");
						}
					}
					// Reached only from the JSONObject branch, because every other branch throws
					// first.
					onParsed(result);
					return result;
				} catch (JSONException e) {
					// JSON errors become JsonParseException and reach onFailure through
					// onException.
					throw new JsonParseException(e);
				}
			}

			@Override
			public void onResult(List<T> result) {
				onSuccess(statusCode, headers, result);
			}

			@Override
			public void onException(Exception exception) {
				if(exception instanceof SkipResponseException){
					onSkipped();
				} else {
					onFailure(statusCode, headers, exception);
				}
			}

		});
	}

	/**
	 * Extraction array representation from the same level internal json object
	 */
	public abstract JSONArray extractArray(JSONObject response);

	@Override
	public final void onSuccess(int statusCode, Header[] headers, String responseBody) {}

	@Override
	public void onFailure(int statusCode, Header[] headers, String responseBody, java.lang.Throwable error) {}

	public void onFailure(int statusCode, Header[] headers, Exception exception) {
		// By default the exception is only printed.
		exception.printStackTrace();
	}

	public abstract void onSuccess(int statusCode, Header[] headers, List<T> response);

	protected abstract void onParsed(List<T> response);

	public boolean isErrorResponse(JSONObject response) {
		// By default no response is skipped.
		return false;
	}

	/**
	 * Callback when response is skipped because isErrorResponse returned true
	 */
	public void onSkipped() {}

}
