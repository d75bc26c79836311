package com.aliyun.odps.mapreduce.examples.lib.aggregate;

import com.aliyun.odps.io.Text;
import com.aliyun.odps.mapreduce.JobConf;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

/**
 * Base of the aggregate descriptors: builds (type:id, value) entries and the aggregators of the
 * types "LongValueSum" (sum of long values) and "ValueHistogram" (count per distinct value). By
 * itself it counts the input records under "LongValueSum:record_count".
 */
public class ValueAggregatorBaseDescriptor implements ValueAggregatorDescriptor {

  public static final String LONG_VALUE_SUM = "LongValueSum";
  public static final String VALUE_HISTOGRAM = "ValueHistogram";

  /** The entry (type:id, val), or null when id is null. */
  public static Map.Entry<Text, Text> generateEntry(String type, String id, Text val) {
    if (id == null) {
      return null;
    }
    // E.g. type LongValueSum and id record_count give the key "LongValueSum:record_count".
    return new AbstractMap.SimpleEntry<Text, Text>(new Text(type + TYPE_SEPARATOR + id), val);
  }

  /** The aggregator of a type; an unknown type throws. */
  public static ValueAggregator generateValueAggregator(String type) {
    // A null type throws NullPointerException here, before any match is tried.
    if (type.equals(LONG_VALUE_SUM)) {
      return new ValueAggregator() {
        private long sum = 0;

        public void addNextValue(Object val) {
          // Each value must parse as a long, else NumberFormatException; the sum wraps silently on
          // overflow.
          sum += Long.parseLong(val.toString());
        }

        public String getReport() {
          return String.valueOf(sum);
        }
      };
    }
    if (type.equals(VALUE_HISTOGRAM)) {
      return new ValueAggregator() {
        // TreeMap keeps the report's values in ascending string order.
        private final TreeMap<String, Long> counts = new TreeMap<String, Long>();

        public void addNextValue(Object val) {
          counts.merge(val.toString(), 1L, Long::sum);
        }

        /** The number of distinct values, then each value with its count, tab-separated. */
        public String getReport() {
          // E.g. the values a, b, a give "2\ta:2\tb:1": two distinct values, then each one with
          // its count.
          StringBuilder sb = new StringBuilder().append(counts.size());
          for (Map.Entry<String, Long> e : counts.entrySet()) {
            sb.append('\t').append(e.getKey()).append(TYPE_SEPARATOR).append(e.getValue());
          }
          return sb.toString();
        }
      };
    }
    throw new IllegalArgumentException("Unknown aggregator type: " + type);
  }

  public ArrayList<Map.Entry<Text, Text>> generateKeyValPairs(Object key, Object val) {
    ArrayList<Map.Entry<Text, Text>> retv = new ArrayList<Map.Entry<Text, Text>>();
    // Exactly one count of 1 for each record, whatever its key and value.
    retv.add(generateEntry(LONG_VALUE_SUM, "record_count", ONE));
    return retv;
  }

  public void configure(JobConf conf) {
  }
}
