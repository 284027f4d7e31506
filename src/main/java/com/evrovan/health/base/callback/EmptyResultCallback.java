package com.evrovan.health.base.callback;

/**
 * Stands in for a missing callback: every result is dropped.
 */
public class EmptyResultCallback<T> extends SimpleResultCallback<T> {
}
