package com.aliyun.odps.sqltask.job;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Each counter is a list of: name, type, aggregation operator.
 */
public class JobCounters extends LinkedHashMap<String, ArrayList<JobCounters.Counter>> {
  /**
   * The fields are read by position; a counter with fewer than three entries throws
   * IndexOutOfBoundsException.
   */
  public static class Counter extends ArrayList<String> {
    public String getName() {
      return get(0);
    }

    public String getType() {
      // Upper-cased so callers can compare types without caring about case.
      return get(1).toUpperCase();
    }

    public String getAggOp() {
      return get(2).toUpperCase();
    }
  }
}
