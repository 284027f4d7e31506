/*
 * Static helpers that turn low-level HTTP outcomes into FailedInfo values and log failures by
 * kind. dispatchError maps a status code and throwable onto a ResultCallback, and logFailure
 * writes one info line naming the API and the field that fits the failure's kind.
 */
package com.evrovan.health.base.callback;

import com.evrovan.health.utils.SogouLog;

/**
 * Handler which hande http error uniformly
 */
public class HttpErrorHandler {

	public static void logFailure(String apiName, FailedInfo failure) {
		// Each kind logs its own detail: the throwable for NETWORK, PARSE and UNEXPECTED; the
		// status code for HTTP; the business message for BIZSTATUS.
		switch (failure.getKind()) {
		case NETWORK:
			SogouLog.info("http -> " + apiName + " -> 网络异常 : " + failure.getThrowable());
			break;
		case HTTP:
			SogouLog.info("http -> " + apiName + " -> http响应不正常 : " + failure.getHttpStatusCode());
			break;
		case PARSE:
			SogouLog.info("http -> " + apiName + " -> 解析错误 : " + failure.getThrowable());
			break;
		case BIZSTATUS:
			SogouLog.info("http -> " + apiName + " -> 业务响应不正常 : " + failure.getBizErrorMsg());
			break;
		case UNEXPECTED:
			SogouLog.info("http -> " + apiName + " -> 未知的异常 : " + failure.getThrowable());
			break;
		default:
			break;
		}
	}

	public static <T> void dispatchError(int statusCode, Throwable throwable, final ResultCallback<T> callback) {
		if (callback != null) {
			// A status of 400 or more wins even when a throwable is present; for example, 404 with
			// an exception gives httpError(404).
			if (statusCode >= 400) {
				callback.onFailure(FailedInfo.httpError(statusCode));
			} else if (throwable != null) {
				callback.onFailure(FailedInfo.networkError(throwable));
			} else {
				// A status below 400 with no throwable logs a warning only, and the callback is
				// not called at all.
				SogouLog.warn("statusCode = 200 && throwable == null, is this a failure ?");
			}
		}
	}

}
