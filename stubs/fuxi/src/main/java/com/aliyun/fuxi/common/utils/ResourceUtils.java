// Stand-in for the Fuxi (cluster scheduler) DAG API class of the same name: only what 006 calls.
package com.aliyun.fuxi.common.utils;

import java.util.LinkedHashMap;
import java.util.Map;

public class ResourceUtils {

  /** The resources beyond CPU, Memory and GPU that a task asks for. */
  public static Map<String, Integer> extractCustomizedDescription(Map<String, Integer> resource) {
    Map<String, Integer> ret = new LinkedHashMap<>();
    if (resource != null) {
      resource.forEach((k, v) -> {
        if (!k.equals("CPU") && !k.equals("Memory") && !k.equals("GPU")) {
          ret.put(k, v);
        }
      });
    }
    return ret;
  }
}
