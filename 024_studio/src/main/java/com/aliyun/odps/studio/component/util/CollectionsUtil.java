/*
 * These are static helpers. Each isEmpty treats null the same as an empty collection, map or
 * array, and each isNotEmpty is its exact negation, so none of them throws on null. The factories
 * return new, mutable containers.
 */
package com.aliyun.odps.studio.component.util;

import com.aliyun.odps.studio.component.model.IntObjectMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Null-safe emptiness checks and factories for the studio's collections.
 */
public class CollectionsUtil {

    /**
     * A collection that holds only null elements still counts as non-empty.
     */
    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static boolean isEmpty(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }

    /**
     * An array of nulls, such as new String[2], has length 2 and is not empty.
     */
    public static <T> boolean isEmpty(T[] array) {
        return array == null || array.length == 0;
    }

    public static boolean isNotEmpty(Collection<?> collection) {
        return !isEmpty(collection);
    }

    public static boolean isNotEmpty(Map<?, ?> map) {
        return !isEmpty(map);
    }

    public static <T> boolean isNotEmpty(T[] array) {
        return !isEmpty(array);
    }

    public static <T> List<T> newArrayList() {
        return new ArrayList<>();
    }

    @SafeVarargs
    public static <T> List<T> newArrayList(T... items) {
        // The items are copied into an ArrayList. Unlike the fixed-size view from Arrays.asList,
        // the result can grow and does not write through to the items array.
        return new ArrayList<>(Arrays.asList(items));
    }

    public static <T> Set<T> newHashSet() {
        return new HashSet<>();
    }

    public static <T> IntObjectMap<T> newIntObjectMap() {
        return new IntObjectMap<>();
    }
}
