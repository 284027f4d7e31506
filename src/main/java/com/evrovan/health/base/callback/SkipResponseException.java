package com.evrovan.health.base.callback;

/**
 * Thrown to skip a response which has a logical error
 * but still came with a response body.
 */
class SkipResponseException extends RuntimeException {}
