/*
 * A ResultCallback that does nothing on success or failure; subclass it and override only what you
 * need.
 */
package com.evrovan.health.base.callback;

public class SimpleResultCallback<T> extends ResultCallback<T> {

	@Override
	public void onSuccess(T t) {
		// NOOP
	}

	@Override
	public void onFailure(FailedInfo failure) {
		// NOOP
	}

}
