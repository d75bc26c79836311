/*
 * Estimates instance count, per-instance memory and CPU for an MPI job from a required memory size
 * in bytes. calc converts bytes to MB, getMPIInstanceNum converts that to GB and maps it to a
 * count with a piecewise rule, and calc then caps the count by the row count and by 1000.
 */
package com.aliyun.odps.xlib.nlp;

import com.aliyun.odps.xlib.common.OdpsInputData;

// 资源使用情况预估算法
public class MPIResourceEstimater {

  static public class MPIResource {
    public int instanceCount;
    public int usageMemory;
    public int usageCPU;
  }

  private final static int MAX_MPI_INSTANCE_COUNT = 1000;
  private final static int MAX_MPI_INSTANCE_MEMORY = 10000;

  public static MPIResource calc(OdpsInputData inputTableData, double needMem)
      throws Exception {
    // 默认内存3G  CPU1核
    MPIResource res = new MPIResource();

    double memoryUnit = 1024.0 * 1024.0;
    // After this needMem is in MB and getMPIInstanceNum divides by 1024 again, so 5 GB in bytes
    // becomes 5 there and returns (int)(4/9·5 + 50/9) = 7.
    needMem /= memoryUnit;

    // 获取可用instance数,不能超过1000
    int instanceCount = getMPIInstanceNum(needMem, false);

    // 如果数据不足，
    // 那么需要申请的instance个数应该为数据的条数
    if (inputTableData.getRowSize() < instanceCount) {
      // A table with fewer rows than the estimate gets one instance per row.
      instanceCount = (int) inputTableData.getRowSize();
    }

    if (instanceCount > MAX_MPI_INSTANCE_COUNT) {
      instanceCount = MAX_MPI_INSTANCE_COUNT;
    }
    res.instanceCount = instanceCount;

    // 默认计算所需内存，如果默认资源不够使用，
    // 需要调整每个instance能用的内存大小
    res.usageMemory = 3000;
    res.usageCPU = 100;

    if (res.instanceCount == MAX_MPI_INSTANCE_COUNT) {
      // At the 1000 cap the needed MB are spread over the instances: 2,000,000 MB gives 2000 + 1 =
      // 2001 each, replacing the 3000 default even when smaller; 10000 or more throws below.
      res.usageMemory = (int) (needMem / MAX_MPI_INSTANCE_COUNT) + 1;
    }

    // 检查内存是否溢出或过大
    if (res.usageMemory <= 0) {
      throw new Exception(res.usageMemory + "memory usage is overflow !");
    }
    if (res.usageMemory >= MAX_MPI_INSTANCE_MEMORY) {
      throw new Exception(res.usageMemory + "too large memory usage for mpi job !");
    }

    return res;
  }

  public static int getMPIInstanceNum(double size, boolean isHasWriteTable) {
    size = size / 1024;

    if (size < 1) {
      return Math.max(1, (int) (10 * size));
    }
    if (size <= 10 && size >= 1) {
      return (int) ((4.0 / 9) * size + 50.0 / 9);
    }
    if (size > 10 && size <= 100) {
      return (int) ((5.0 / 3) * size + 100.0 / 3);
    }
    if (size > 100 && size <= 300) {
      return (int) ((1.0 / 2) * size + 150);
    }

    int y = (int) size;
    if (isHasWriteTable && y > 820) {
      y = 820;
    }

    return y;
  }
}
