/*
 * Estimates instance count and per-instance memory for an MR job from the input's row and column
 * counts and a job type. calc picks a bytes-per-cell formula by jobType, getMRInstanceNum turns
 * the byte total into an instance count, and calc caps that by the row count and by 20000.
 */
package com.aliyun.odps.xlib.nlp;

import com.aliyun.odps.xlib.common.OdpsInputData;

// 资源使用情况预估算法
public class MRResourceEstimater {
  static public class MRResource {
    public int instanceCount;
    public int usageMemory;
  }

  private final static int MAX_MR_INSTANCE_COUNT = 20000;
  private final static int MAX_MR_INSTANCE_MEMORY = 10000;

  public static MRResource calc(OdpsInputData inputTableData, int dictMem, String jobType)
      throws Exception {

    // 默认内存2G
    MRResource res = new MRResource();

    double needMem = 0;
    // jobType must be non-null since equals is called on it. aliws adds dictMem, the split
    // variants leave out one column and add 8 bytes per row, and any unlisted type, the empty
    // string included, uses 200 bytes per cell.
    if (jobType.equals("aliws")) {
      needMem = inputTableData.getRowSize() * inputTableData.getColSize() * 1024L * 20L + dictMem;
    } else if (jobType.equals("normalize")) {
      needMem = inputTableData.getRowSize() * inputTableData.getColSize() * 1024L * 20L;
    } else if (jobType.equals("split")) {
      needMem
          = inputTableData.getRowSize() * (inputTableData.getColSize() - 1) * 1024L * 20L
            + inputTableData.getRowSize() * 8;
    } else if (jobType.equals("splitmulti")) {
      needMem = inputTableData.getRowSize() * (inputTableData.getColSize() - 1) * 1024L * 20L
                + inputTableData.getRowSize() * 8;
    } else if (jobType.equals("statbyrow")) {
      needMem = inputTableData.getRowSize() * inputTableData.getColSize() * 8L;
    } else if (jobType.equals("wordcount")) {
      needMem = inputTableData.getRowSize() * inputTableData.getColSize() * 100;
    } else {
      needMem = inputTableData.getRowSize() * inputTableData.getColSize() * 200;
    }

    // 获取可用instance数,不能超过20000
    int instanceCount = getMRInstanceNum(needMem, false);

    // 如果数据不足，
    // 那么需要申请的instance个数应该为数据的条数
    if (inputTableData.getRowSize() < instanceCount) {
      instanceCount = (int) inputTableData.getRowSize();
    }

    if (instanceCount > MAX_MR_INSTANCE_COUNT) {
      instanceCount = MAX_MR_INSTANCE_COUNT;
    }
    res.instanceCount = instanceCount;

    // 默认计算所需内存，如果默认资源不够使用，
    // 需要调整每个instance能用的内存大小
    res.usageMemory = 2000;

    if (res.instanceCount == MAX_MR_INSTANCE_COUNT) {
      res.usageMemory = 3000;
    }

    // 检查内存是否溢出
    if (res.usageMemory <= 0) {
      throw new Exception(res.usageMemory + "memory usage is overflow !");
    }

    return res;
  }

  /**
   * Piecewise mapping from GB to instances: under 1 GB, 10 per GB with at least 1; 1–10 GB rises
   * from 6 to 10; 10–100 GB from 50 to 200; 100–300 GB from 200 to 300; above that one per GB. For
   * example, 50 GB gives (int)(83.3 + 33.3) = 116. The 820 limit applies only when isHasWriteTable
   * is true, and calc passes false.
   */
  public static int getMRInstanceNum(double size, boolean isHasWriteTable) {
    size = size / 1024 / 1024 / 1024; // 以G为单位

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
