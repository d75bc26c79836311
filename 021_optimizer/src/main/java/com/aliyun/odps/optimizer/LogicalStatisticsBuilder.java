/*
 * Collects density and bound entries into hash maps through chained add calls, then build hands
 * those same maps to a new LogicalStatistics. Static helpers convert statistics to and from JSON
 * through one shared Gson instance.
 */
package com.aliyun.odps.optimizer;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.calcite.util.ImmutableBitSet;

public class LogicalStatisticsBuilder {

    final List<String> fieldNames;
    final Map<ImmutableBitSet, Double> density;
    final Map<Integer, Object> lowerBound;
    final Map<Integer, Object> upperBound;

    public LogicalStatisticsBuilder(List<String> fieldNames) {
        density = new HashMap<>();
        upperBound = new HashMap<>();
        lowerBound = new HashMap<>();
        this.fieldNames = fieldNames;
    }

    /**
     * Adding an equal bit set again replaces its earlier density.
     */
    public LogicalStatisticsBuilder addDensity(ImmutableBitSet bits, double density) {
        this.density.put(bits, density);
        return this;
    }

    /**
     * No check ties fieldIndex to the size of fieldNames.
     */
    public LogicalStatisticsBuilder addLowerBound(int fieldIndex, Object bound) {
        lowerBound.put(fieldIndex, bound);
        return this;
    }

    public LogicalStatisticsBuilder addUpperBound(int fieldIndex, Object bound) {
        upperBound.put(fieldIndex, bound);
        return this;
    }

    /**
     * Maps are passed by reference, so later add calls also change statistics already built, and
     * repeated builds share them.
     */
    public LogicalStatistics build() {
        LogicalStatistics statistics = new LogicalStatistics(fieldNames);
        statistics.setDensity(density);
        statistics.setLowerBound(lowerBound);
        statistics.setUpperBound(upperBound);
        return statistics;
    }

    private static final String PATTERN = "yyyy-MM-dd HH:mm:ss";
    /**
     * Complex key serialization makes Gson write the ImmutableBitSet-keyed density map as
     * key-value arrays, not toString keys.
     */
    private static Gson gson = new GsonBuilder().enableComplexMapKeySerialization()
            .setDateFormat(PATTERN)
            .create();

    public static LogicalStatistics fromJson(String json) {
        return gson.fromJson(json, LogicalStatistics.class);
    }

    /**
     * If Gson throws IllegalArgumentException, an empty string is returned instead of an
     * exception.
     */
    public static String toJson(LogicalStatistics statistics) {
        try {
            return gson.toJson(statistics, LogicalStatistics.class);
        }
        catch (IllegalArgumentException e) {
            // ignore
        }
        return "";
    }
}
