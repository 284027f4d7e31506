/*
 * Wraps one int, set by the constructor and only read afterwards.
 */
package com.evrovan.health.read.holders;

public class IntHolder {
    private int value;

    public IntHolder(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
