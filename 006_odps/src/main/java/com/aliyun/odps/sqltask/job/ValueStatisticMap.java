/*
 * Groups Long samples under string keys, each sample optionally tagged with a name, and turns each
 * key's samples into summary figures. Callers fill it with the put overloads, then read totals
 * through getSum, weighted totals through accumulate, min/max/avg or chosen metrics through
 * getMetrics, and the name holding each key's largest value through getMaxValueNames. Because the
 * map is a LinkedHashMap, every result map lists keys in the order they were first added. The
 * metric methods pass an instance count down to computeMetrics, which uses it both to decide on
 * padding and as the averaging divisor.
 */
package com.aliyun.odps.sqltask.job;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class ValueStatisticMap extends LinkedHashMap<String, List<ValueStatisticMap.NameValuePair>> {

    /**
     * Selects which figures computeMetrics returns; the output list follows the order in which the
     * metrics are requested.
     */
    public enum Metrics {
        MIN, MAX, SUM, AVG
    }

    /**
     * Creates the key's list on first use, then appends an unnamed sample; duplicates are kept, so
     * the same value put twice counts twice.
     */
    public void put(String key, Long value) {
        if (!containsKey(key)) {
            put(key, new ArrayList<>());
        }
        get(key).add(new NameValuePair(value));
    }

    public void put(String key, String valueName, Long value) {
        if (!containsKey(key)) {
            put(key, new ArrayList<>());
        }
        get(key).add(new NameValuePair(valueName, value));
    }

    /**
     * Drops the names and keeps values in insertion order, so indexes line up with the order in
     * which samples were added.
     */
    private List<Long> nameValuePair2Values(List<NameValuePair> list) {
        List<Long> ret = new ArrayList<>(list.size());
        for (NameValuePair nameValuePair : list) {
            ret.add(nameValuePair.value);
        }
        return ret;
    }


    public OdpsJobSummary.ItemCount getSum() {
        OdpsJobSummary.ItemCount ret = new OdpsJobSummary.ItemCount();
        for (Map.Entry<String, List<NameValuePair>> entry : entrySet()) {
            ret.put(entry.getKey(), sum(entry.getValue().stream().map(m -> m.value).collect(Collectors.toList())));
        }
        return ret;
    }

    /**
     * Each key yields a three-element list in the order min, max, avg.
     */
    OdpsJobSummary.ItemStats getMinMaxAvg(long instanceCount) {
        OdpsJobSummary.ItemStats ret = new OdpsJobSummary.ItemStats();
        for (Map.Entry<String, List<NameValuePair>> entry : entrySet()) {
            ret.put(entry.getKey(), computeMetrics(nameValuePair2Values(entry.getValue()), instanceCount, Metrics.MIN,
                    Metrics.MAX, Metrics.AVG));
        }
        return ret;
    }

    OdpsJobSummary.ItemStats getMetrics(long instanceCount, Metrics... metrics) {
        OdpsJobSummary.ItemStats ret = new OdpsJobSummary.ItemStats();
        for (Map.Entry<String, List<NameValuePair>> entry : entrySet()) {
            ret.put(entry.getKey(), computeMetrics(nameValuePair2Values(entry.getValue()), instanceCount, metrics));
        }
        return ret;
    }

    OdpsJobSummary.ItemStats getMetrics(long instanceCount, List<Metrics> metrics) {
        OdpsJobSummary.ItemStats ret = new OdpsJobSummary.ItemStats();
        for (Map.Entry<String, List<NameValuePair>> entry : entrySet()) {
            ret.put(entry.getKey(), computeMetrics(nameValuePair2Values(entry.getValue()), instanceCount, metrics));
        }
        return ret;
    }

    /**
     * Uses strict greater-than, so on ties the first-added name wins; a key whose list is empty,
     * or holds only Long.MIN_VALUE, maps to null.
     */
    Map<String, String> getMaxValueNames() {
        Map<String, String> ret = new LinkedHashMap<>();
        for (Map.Entry<String, List<NameValuePair>> entry : entrySet()) {
            Long maxValue = Long.MIN_VALUE;
            String maxName = null;
            for (NameValuePair nameValuePair : entry.getValue()) {
                if (nameValuePair.value > maxValue) {
                    maxValue = nameValuePair.value;
                    maxName = nameValuePair.name;
                }
            }
            ret.put(entry.getKey(), maxName);
        }
        return ret;
    }

    public static long sum(Collection<Long> array) {
        long ret = 0;
        for (Long a : array) {
            ret += a;
        }
        return ret;
    }

    /**
     * Multiplies each key's samples by the factor at the same index and sums them, e.g. samples 3
     * and 5 with factors 2 and 10 give 56; the size check runs only when assertions are enabled,
     * and each key gets a one-element list.
     */
    public OdpsJobSummary.ItemStats accumulate(List<Long> factor) {
        OdpsJobSummary.ItemStats ret = new OdpsJobSummary.ItemStats();
        for (Map.Entry<String, List<NameValuePair>> entry : entrySet()) {
            List<Long> data = nameValuePair2Values(entry.getValue());
            long value = 0;
            assert data.size() == factor.size();
            for (int i = 0; i < data.size(); ++i) {
                value += data.get(i) * factor.get(i);
            }
            ret.put(entry.getKey(), Arrays.asList(value));
        }
        return ret;
    }

    public static List<Long> computeMetrics(List<Long> dataList, long count, Metrics... metrics) {
        return computeMetrics(dataList, count, Arrays.asList(metrics));
    }

    public static List<Long> computeMetrics(List<Long> dataList, long count, List<Metrics> metrics) {
        long min = Long.MAX_VALUE;
        long max = Long.MIN_VALUE;
        long sum = 0;

        // When the list size differs from count, exactly one 0 is appended to the caller's list,
        // so the min becomes at most 0 and the loop below covers the padding too.
        if (dataList.size() != count) {
            dataList.add(0L);
        }
        for (Long l : dataList) {
            if (l < min) {
                min = l;
            }
            if (l > max) {
                max = l;
            }
            sum += l;
        }
        // With zero instances every figure is reported as 0, whatever the samples hold.
        if (count == 0L) {
            sum = max = min = 0L;
        }

        List<Long> ret = new ArrayList<Long>();
        for (Metrics metric : metrics) {
            switch (metric) {
                case MIN:
                    ret.add(min);
                    break;
                case MAX:
                    ret.add(max);
                    break;
                case SUM:
                    ret.add(sum);
                    break;
                case AVG:
                    long avg_d = 0;
                    // Example: samples 1, 2, 3, 4 and 100 with count 5 give (110 - 1 - 100) / 3 =
                    // 3; count, not list size, is the divisor, and integer division truncates.
                    if (count > 4L) { // 超过4个值时去掉最大值和最小值再求平均
                        avg_d = (sum - min - max) / (count - 2);
                    } else if (count == 0L) {
                        avg_d = 0L;
                    } else {
                        avg_d = sum / count;
                    }
                    ret.add(avg_d);
                    break;
                default:
                    break;
            }
        }

        return ret;
    }

    private static long min(List<Long> array) {
        long ret = Long.MAX_VALUE;
        for (Long a : array) {
            if (a < ret) {
                ret = a;
            }
        }
        return ret;
    }

    private static long max(List<Long> array) {
        long ret = Long.MIN_VALUE;
        for (Long a : array) {
            if (a > ret) {
                ret = a;
            }
        }
        return ret;
    }

    /**
     * Pairs a sample value with an optional name; the single-argument constructor leaves the name
     * null.
     */
    static class NameValuePair {
        String name;
        Long value;

        public NameValuePair(String name, Long value) {
            this.name = name;
            this.value = value;
        }

        public NameValuePair(Long value) {
            this.value = value;
        }
    }
}
