/*
 * Null-tolerant emptiness checks for collections and arrays, where each isNotEmpty overload is
 * true only for a non-null value with at least one element.
 */
package com.taltevel.common.util;

import java.util.Collection;

public class CollectionUtils {

    /**
     * null 和空集合都算空
     */
    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static boolean isNotEmpty(Collection<?> collection) {
        return !isEmpty(collection);
    }

    /**
     * 不为 null 且长度大于 0
     */
    public static boolean isNotEmpty(int[] array) {
        return array != null && array.length > 0;
    }

    public static boolean isNotEmpty(Object[] array) {
        return array != null && array.length > 0;
    }
}
