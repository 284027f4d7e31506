/*
 * An HTTP text handler that turns a successful response body into one parsed object of type T.
 * onSuccess with bytes hands parsing to a LocalAsync ResultTask, which parses the body as JSON,
 * checks isErrorResponse, runs preprocessJson and the parser, and calls onParsed. The parsed value
 * then goes to the abstract onSuccess(T). A skip exception goes to onSkipped, and any other
 * exception goes to onFailure(Exception). Subclasses supply onSuccess(T) and onParsed, and may
 * override the hooks.
 */
package com.evrovan.health.base.callback;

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

public abstract class JsonBeanHandler<T> extends TextResponseHandler {

	private JsonBean.Parser<T> parser;
	
	public JsonBeanHandler(JsonBean.Parser<T> parser) {
		// If no charset is given, utf-8 is used when decoding the body.
		this("utf-8", parser);
	}

	public JsonBeanHandler(String charset, JsonBean.Parser<T> parser) {
		super(charset);
		this.parser = parser;
	}
	
	@Override
	public final void onSuccess(final int statusCode, final Header[] headers, final byte[] responseBody) {
		LocalAsync.execute(new ResultTask<T>() {
			@Override
			public T doInBackground() {
				try {
					Object obj = JsonResponseParser.parse(responseBody, true, getCharset());
					// A null parse result is treated as a parse failure and reaches onFailure, not
					// onSuccess.
					if (obj == null) {
						throw new JsonParseException("Http response return null");
					} else {
						if (obj instanceof JSONObject) {
							JSONObject response = (JSONObject) obj;
							// The error check sees the raw object before preprocessJson, so it
							// judges the body as received.
							if (isErrorResponse(response)) {
								throw new SkipResponseException();
							} else {
								response = preprocessJson(response);
								T object = null;
								// With a null parser, null is passed to onParsed and onSuccess.
								if (parser != null) {
									object = parser.fromJson(response);
								}
								// onParsed runs inside doInBackground, before onResult, so it
								// always sees the object before onSuccess does.
								onParsed(object);
								return object;
							}
						} else if (obj instanceof JSONArray) {
							// Only a top-level JSON object is accepted here; arrays, strings and
							// other types fail as parse errors.
							throw new JsonParseException("Http response is a json array and JsonBeanHttpResponseHandler not support");
						} else if (obj instanceof String) {
							throw new JsonParseException("Http response is not a valid string");
						} else {
							throw new JsonParseException("Unexpected response type");
						}
					}
				} catch (JSONException e) {
					// JSON errors are rethrown as JsonParseException, so they arrive at
					// onException and then at onFailure.
					throw new JsonParseException(e);
				}
			}

			@Override
			public void onResult(T result) {
				onSuccess(statusCode, headers, result);
			}

			@Override
			public void onException(Exception exception) {
				// SkipResponseException is thrown only by the isErrorResponse branch, so onSkipped
				// runs exactly when that hook returned true.
				if(exception instanceof SkipResponseException){
					onSkipped();
				} else {
					onFailure(statusCode, headers, exception);
				}
			}

		});
	}

	/**
	 * Simply discard the body of response
	 */
	@Override
	public final void onSuccess(int statusCode, Header[] headers, String responseBody) {}

	/**
	 * Simply discard the body of response
	 */
	@Override
	public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error) {}

	/**
	 * Callback when the response cannot be handled
	 * @param statusCode http status code
	 * @param headers response headers
	 * @param exception recognized exception
	 */
	public void onFailure(int statusCode, Header[] headers, Exception exception) {
		// By default the exception is only printed; override this method to report it.
		exception.printStackTrace();
	}

	public abstract void onSuccess(int statusCode, Header[] headers, T response);

	protected abstract void onParsed(T response);

	/**
	 * Pre-process current json object before it is casted to object
	 */
	public JSONObject preprocessJson(JSONObject json) {
		// The default returns the object unchanged.
		return json;
	}

	/**
	 * Read optional well known error code from response
	 */
	public boolean isErrorResponse(JSONObject response) {
		// By default no response is skipped.
		return false;
	}

	/**
	 * Callback when response is skipped because isErrorResponse returned true
	 */
	public void onSkipped() {}
}
