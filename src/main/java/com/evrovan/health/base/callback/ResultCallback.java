package com.evrovan.health.base.callback;

/**
 * Encapsulation of the result
 */
public abstract class ResultCallback<T> {

	/**
	 * Optional hook. The default does nothing, so subclasses override it only when needed.
	 */
	public void onPostSuccess(T t) {
		// Default NOOP
	}

	public abstract void onSuccess(T t);

	public abstract void onFailure(FailedInfo failure);

}
