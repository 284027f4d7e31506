/*
 * Null-tolerant emptiness check for int arrays, offered as a plain static helper.
 */
package com.taltevel.common.util;

public class ArrayUtils {

    /**
     * null 和长度为 0 的数组都算空
     */
    public static boolean isEmpty(int[] array) {
        return array == null || array.length == 0;
    }
}
