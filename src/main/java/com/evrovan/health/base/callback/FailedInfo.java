/*
 * An immutable-kind value that says why a request failed. It is created only through its five
 * static factories, each of which fills only the field that fits its kind. Unused fields default
 * to 0 for the status, an empty string for the message, and null for the throwable. Callers switch
 * on getKind to choose which getter holds the detail.
 */
package com.evrovan.health.base.callback;

/**
 * Encapsulation of invocation failure
 */
public class FailedInfo {

	public enum FailedKind {
		NETWORK, HTTP, PARSE, BIZSTATUS, UNEXPECTED
	}

	private final FailedKind kind;
	private final int httpStatusCode;
	private final String bizErrorMsg;

	/**
	 * Unlike the other fields this one is not final, but no method shown here changes it after
	 * construction.
	 */
	private Throwable throwable;

	public FailedKind getKind() {
		return kind;
	}

	public int getHttpStatusCode() {
		return httpStatusCode;
	}

	public String getBizErrorMsg() {
		return bizErrorMsg;
	}

	public Throwable getThrowable() {
		return throwable;
	}

	private FailedInfo(FailedKind kind, int status, String errorMsg, Throwable throwable) {
		this.kind = kind;
		this.httpStatusCode = status;
		this.bizErrorMsg = errorMsg;
		this.throwable = throwable;
	}

	public static FailedInfo networkError(Throwable throwable) {
		return new FailedInfo(FailedKind.NETWORK, 0, "", throwable);
	}

	public static FailedInfo parseError(Throwable throwable) {
		return new FailedInfo(FailedKind.PARSE, 0, "", throwable);
	}

	public static FailedInfo httpError(int statusCode) {
		// Only HTTP failures carry a status code, and they have no throwable.
		return new FailedInfo(FailedKind.HTTP, statusCode, "", null);
	}

	public static FailedInfo bizError(String bizErrorMsg) {
		// Only BIZSTATUS failures carry a message; their status is 0 and their throwable is null.
		return new FailedInfo(FailedKind.BIZSTATUS, 0, bizErrorMsg, null);
	}

	public static FailedInfo unexpectedError(Throwable throwable) {
		return new FailedInfo(FailedKind.UNEXPECTED, 0, "", throwable);
	}

	@Override
	public String toString() {
		return "FailedInfo [kind=" + kind + ", httpStatusCode=" + httpStatusCode + ", bizErrorMsg=" + bizErrorMsg
				+ ", throwable=" + throwable + "]";
	}

}
