/*
 * Estimates how many MR instances a discriminant job needs and how much memory each gets. It
 * builds a byte estimate from the input table's size (sparse or dense) plus the model table, turns
 * that into an instance count with ResourceEstimator, and caps the count by the input row count
 * and by 20000. Memory stays at 2000 MB unless the count hits the cap, when the estimate is spread
 * across instances, and an estimate of 20000 MB or more per instance throws.
 */
package com.aliyun.odps.xlib.classification;

import com.aliyun.odps.xlib.common.OdpsInputData;
import com.aliyun.odps.xlib.common.taskexecutor.ResourceEstimator;

class DiscriminantMRResourceEstimater {
  public static class DiscriminantMRResource{
    public int instanceCount; 
    public int usageMemory;
  }

  private static final int MAX_MR_INSTANCE_COUNT = 20000;
  private static final int MAX_MR_INSTANCE_MEMORY = 20000;

  public static DiscriminantMRResource calc(OdpsInputData inputTableData, OdpsInputData modelTableData, String tableType) throws Exception{
    DiscriminantMRResource res = new DiscriminantMRResource();
    double needMem; 
    // Any tableType other than "sparse" uses the dense formula, e.g. 1000 rows × 10 columns with a
    // 2×10 model gives 80000 + 8000 + 80 + 320 = 88400 bytes.
    if(tableType.equals("sparse")){
        needMem = inputTableData.getNonZero()*16L +
            inputTableData.getRowSize()*8L + inputTableData.getColSize() * 8L +
            (modelTableData.getColSize()*modelTableData.getRowSize())*8L;
    }else{
        needMem =  inputTableData.getRowSize() * inputTableData.getColSize() *8L +
           inputTableData.getRowSize() * 8L +
           inputTableData.getColSize() * 8L +
           (modelTableData.getColSize() * modelTableData.getRowSize())*8L*2L;
    }
    int instanceCount = ResourceEstimator.CalcMpiInstancesNum(needMem, true);
    // Never more instances than input rows, so each instance gets at least one row.
    if(inputTableData.getRowSize() < instanceCount){
      instanceCount = (int)inputTableData.getRowSize();
    }
    if(instanceCount > MAX_MR_INSTANCE_COUNT){
      instanceCount = MAX_MR_INSTANCE_COUNT;
    }
    res.instanceCount = instanceCount;
    res.usageMemory = 2000;    //2G 2000M 默认值
    if(res.instanceCount == MAX_MR_INSTANCE_COUNT){
      // At the cap, needMem (bytes) is converted to megabytes and spread evenly over 20000
      // instances.
      res.usageMemory = (int)(needMem / (1024.0 * 1024.0) / (double)MAX_MR_INSTANCE_COUNT) + 1;
    }
    // Only reachable at the instance cap, when needMem is about 20000 × 20000 MB or more.
    if(res.usageMemory >= MAX_MR_INSTANCE_MEMORY){
      throw new Exception(res.usageMemory + "too large memory usage for mr job !");
    }
    return res;
  }
}
