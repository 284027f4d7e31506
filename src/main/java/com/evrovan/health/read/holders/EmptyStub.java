/*
 * Declares an empty class with no fields or methods.
 */
package com.evrovan.health.read.holders;

public class EmptyStub {
}
