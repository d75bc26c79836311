// Stand-in for the Fuxi (cluster scheduler) DAG API class of the same name: only what 006 calls.
package com.aliyun.fuxi.utils;

import com.aliyun.fuxi.dag.api.DAG;
import com.aliyun.fuxi.dag.api.Vertex;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The application master's resources for a DAG: 100 CPU units and 2 GB, plus 10 CPU units per
 * vertex and 1 MB per task instance (capped at 800 and 16 GB); its JVM heap is half to all of it.
 */
public class AmResourceEstimator {

  public static Map<String, Long> estimateResource(DAG dag) {
    long instances = 0;
    for (Vertex v : dag.getVertices()) {
      instances += Math.max(v.getParallelism(), 0);
    }
    long cpu = Math.min(800, 100 + 10L * dag.getVertices().size());
    long memory = Math.min(16384, 2048 + instances);
    Map<String, Long> res = new LinkedHashMap<>();
    res.put("CPU", cpu);
    res.put("Memory", memory);
    res.put("JvmXms", memory / 2);
    res.put("JvmXmx", memory);
    return res;
  }
}
