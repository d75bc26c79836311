/*
 * Estimates instance count and per-instance memory for a linear SVM MR job. needMem sums the input
 * data bytes, one 8-byte value per row and per column, and (featuresSize + 1) times
 * targetValuesSize weights of 8 bytes each. The instance count comes from the MPI estimator,
 * capped by the row count and by 20000.
 */
package com.aliyun.odps.xlib.classification;

import com.aliyun.odps.xlib.common.OdpsInputData;
import com.aliyun.odps.xlib.common.taskexecutor.ResourceEstimator;

class LinearSVMMRResourceEstimater {
    private static final int MAX_MR_INSTANCE_COUNT = 20000;
    private static final int MAX_MR_INSTANCE_MEMORY = 10*1000;

    public static class LinearSVMMRResource {
        public int instanceCount;
        public int usageMemory;
    }

    public static LinearSVMMRResource calc(OdpsInputData inputTableData, LinearSvmModelConfig modelConf,
                                           String tableType) throws Exception{
        LinearSVMMRResource res = new LinearSVMMRResource();
        double needMem;
        if (tableType.equals("sparse") ) {
            // Sparse input counts each non-zero twice, at 8 bytes each time.
            needMem = inputTableData.getNonZero() * 8L * 2
                    + inputTableData.getRowSize() * 8L
                    + inputTableData.getColSize() * 8L
                    + (modelConf.featuresSize+1) * modelConf.targetValuesSize * 8;
        } else {
            needMem = inputTableData.getRowSize() * inputTableData.getColSize() * 8L
                    + inputTableData.getRowSize() * 8L
                    + inputTableData.getColSize() * 8L
                    + (modelConf.featuresSize + 1) * modelConf.targetValuesSize * 8;
        }
        int instanceCount = ResourceEstimator.CalcMpiInstancesNum(needMem, true);

        if (inputTableData.getRowSize() < instanceCount){
            instanceCount = (int)inputTableData.getRowSize();
        }

        if (instanceCount > MAX_MR_INSTANCE_COUNT){
            instanceCount =  MAX_MR_INSTANCE_COUNT;
        }

        res.instanceCount = instanceCount;

        res.usageMemory = 2000;
        if (res.instanceCount == MAX_MR_INSTANCE_COUNT) {
            // At the cap the derived value replaces the 2000 default. For example, needMem of 4e13
            // bytes is 38146972 MB; divided by 20000 that is 1907, plus one gives 1908.
            res.usageMemory = (int)(needMem / 1024 / 1024 / MAX_MR_INSTANCE_COUNT) + 1;
        }

        // Throws when the estimate reaches 10000 MB.
        if(res.usageMemory >= MAX_MR_INSTANCE_MEMORY) {
            throw new Exception(res.usageMemory + "too large memory usage for mr job !");
        }

        return res;
    }
}
