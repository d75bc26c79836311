// Stand-in for the Fuxi (cluster scheduler) DAG API class of the same name: only what 006 calls.
package com.aliyun.fuxi.common;

import java.util.LinkedHashMap;
import java.util.Map;

public class Resource {
  private final Map<String, Integer> amounts = new LinkedHashMap<>();

  public static Resource newInstance(int memory, int cpu, int gpu, Map<String, Integer> customized) {
    Resource r = new Resource();
    r.amounts.put("Memory", memory);
    r.amounts.put("CPU", cpu);
    r.amounts.put("GPU", gpu);
    if (customized != null) {
      r.amounts.putAll(customized);
    }
    return r;
  }

  public Map<String, Integer> getAmounts() {
    return amounts;
  }
}
