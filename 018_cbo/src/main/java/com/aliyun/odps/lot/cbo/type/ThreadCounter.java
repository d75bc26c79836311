/*
 * Collects per-thread counters and per-rule metrics under string names, switched on and off by one
 * static flag shared by all threads. Each thread gets its own map, created on its first add and
 * dropped by reset.
 */
package com.aliyun.odps.lot.cbo.type;

import java.util.HashMap;
import java.util.Map;

public class ThreadCounter {

    public static String PATITION_PRUNE = "partition_prune";
    public static String RULE_APPLY = "rule_apply";
    public static String RULE_APPLY_TOTAL = "rule_apply_total";

    private static ThreadLocal<Map<String, Object>> threadLocal = new ThreadLocal<>();
    /**
     * While false, both add methods do nothing, get(name) returns null and reset leaves the map
     * alone.
     */
    private static boolean isEnable = false;

    public static void setEnable(boolean flag) {
        isEnable = flag;
    }

    public static boolean isEnable() {
        return isEnable;
    }

    public static void add(String name, long val) {
        if (!isEnable) {
            return;
        }
        Map<String, Object> mapping = threadLocal.get();
        if (null == mapping) {
            mapping = new HashMap<>();
            threadLocal.set(mapping);
        }
        // A name used here must only ever hold a Long, since the stored value is cast before
        // summing: add of 2 then 3 under one name leaves 5.
        if (mapping.containsKey(name)) {
            mapping.put(name, (Long) mapping.get(name) + val);
        } else {
            mapping.put(name, val);
        }
    }

    public static void add(String name, String ruleName, long numAttempts, long timeMills) {
        if (!isEnable) {
            return;
        }
        Map<String, Object> mapping = threadLocal.get();
        if (null == mapping) {
            mapping = new HashMap<>();
            threadLocal.set(mapping);
        }
        RuleMetric val = RuleMetric.create(ruleName, numAttempts, timeMills);
        // The metric for ruleName is replaced, not summed: two calls for the same rule keep only
        // the second call's attempts and time.
        Map<String, RuleMetric> ruleMetricMap =
                (Map<String, RuleMetric>) mapping.getOrDefault(name, new HashMap<>());
        ruleMetricMap.put(ruleName, val);
        mapping.put(name, ruleMetricMap);
    }

    public static void reset() {
        if (isEnable) {
            threadLocal.set(null);
        }
    }

    public static Object get(String name) {
        if (!isEnable) {
            return null;
        }
        Map<String, Object> mapping = threadLocal.get();
        if (mapping != null && mapping.containsKey(name)) {
            return mapping.get(name);
        } else {
            return null;
        }
    }

    /**
     * Unlike get(name), returns the thread's map even when counting is disabled; null if this
     * thread has added nothing since the last reset.
     */
    public static Map<String, Object> get() {
        return threadLocal.get();
    }
}
