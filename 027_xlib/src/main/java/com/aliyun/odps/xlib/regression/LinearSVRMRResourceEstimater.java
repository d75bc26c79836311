/*
 * Estimates instance count and per-instance memory for a linear SVR MapReduce job. The byte need
 * is computed from the input size and layout plus the gradient, ResourceEstimator turns it into an
 * instance count, and that count is capped by the row count and by 20000. Memory per instance
 * defaults to 2000 and is recomputed only at the cap; the method throws once it reaches 10000.
 */
package com.aliyun.odps.xlib.regression;

import com.aliyun.odps.xlib.common.OdpsInputData;
import com.aliyun.odps.xlib.common.taskexecutor.ResourceEstimator;

/**
 * SVR资源估计
 */
class LinearSVRMRResourceEstimater {

  final private static int MAX_MR_INSTANCE_COUNT = 20000;
  final private static int MAX_MR_INSTANCE_MEMORY = 10000;
  
  public static class LinearSVRMRResource{
    public int instanceCount;
    public int usageMemory;
  }

  public static LinearSVRMRResource calc(OdpsInputData inputTableData,
                                         LinearSvrModelConfig modelConf,
                                         String tableType) throws Exception {

    LinearSVRMRResource res = new LinearSVRMRResource();

    double needMem;
    // Only the exact string "sparse" selects the sparse formula, and any other value counts as
    // dense. Sparse input costs 16 bytes per nonzero, while dense input costs rows * cols * 8. For
    // example, 1,000,000 rows by 100 columns give 800,000,000 data bytes.
    if (tableType.equals("sparse")) {
          needMem = inputTableData.getNonZero() * 8L * 2 + // data
                  inputTableData.getRowSize() * 8L + // labels
                  inputTableData.getColSize() * 8L + //  index;
                  (modelConf.featuresSize + 1) * modelConf.targetValuesSize * 8; // gradient
    } else {
          needMem = inputTableData.getRowSize() * inputTableData.getColSize() * 8L +         // data
                  inputTableData.getRowSize() * 8L + // labels
                  inputTableData.getColSize() * 8L + //  index;
                  (modelConf.featuresSize + 1) * modelConf.targetValuesSize * 8; // gradient
    }

    // cal memory per instance
    int instanceCount = ResourceEstimator.CalcMpiInstancesNum(needMem, true);
    // There are never more instances than rows.
    if (inputTableData.getRowSize() < instanceCount) {
      instanceCount = (int) inputTableData.getRowSize();
    }
    if (instanceCount > MAX_MR_INSTANCE_COUNT) {
      instanceCount = MAX_MR_INSTANCE_COUNT;
    }
    res.instanceCount = instanceCount;
    res.usageMemory = 2000;
    // Memory per instance is recomputed only when the instance cap is hit, spreading needMem
    // (bytes) in megabytes across 20000 instances.
    if (res.instanceCount == MAX_MR_INSTANCE_COUNT) {
      // For example, 10^12 bytes is about 953674 MB, and dividing by 20000 gives 47 after
      // truncation, so the result is 48.
      res.usageMemory = (int)(needMem / 1024 / 1024 / MAX_MR_INSTANCE_COUNT) + 1;
    }
    if (res.usageMemory >= MAX_MR_INSTANCE_MEMORY){
      throw new Exception(res.usageMemory + "too large memory usage for mr job !");
    }
    return res;
  }
}
