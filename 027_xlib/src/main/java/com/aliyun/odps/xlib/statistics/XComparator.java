/*
 * Static factories that build Record_Comparator and Object_Comparator instances and return them as
 * raw Comparator values.
 */
package com.aliyun.odps.xlib.statistics;

import java.util.Comparator;

public class XComparator {

    public static Comparator Record_Comparator(int[] idx, Class[] colTps, int[] order)
            throws Exception {
        return new Record_Comparator(idx, colTps, order);
    }

    public static Comparator Object_Comparator(Class type) {
        return new Object_Comparator(type);
    }
}
