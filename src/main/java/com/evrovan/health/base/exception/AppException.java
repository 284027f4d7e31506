/*
 * An unchecked exception type with only the default constructor.
 */
package com.evrovan.health.base.exception;

public class AppException extends RuntimeException {
}
