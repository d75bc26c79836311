/*
 * Sizes a grouped MR job for kernel SVM from the sizes of the input and model tables. The input's
 * byte size sets the number of groups, and the model's byte size sets the instances per group.
 * Their product is then cut back to fit 20000 instances. Per-instance memory stays at 4000 MB
 * unless that cap was reached, and an estimate of 10000 MB or more makes calc throw. For sparse
 * input the model is first written to a temporary sparse-matrix table so its non-zero count can be
 * read, and that table is dropped before memory is set.
 */
package com.aliyun.odps.xlib.classification;

import com.aliyun.odps.xlib.common.OdpsInputData;
import com.aliyun.odps.xlib.common.table.OdpsTable;
import com.aliyun.odps.xlib.common.taskexecutor.ResourceEstimator;
import com.aliyun.odps.xlib.dataproc.DataConvert;
import com.aliyun.odps.xlib.session.XLibSession;

class KernelSVMMRResourceEstimater {
    private static final int MAX_MR_INSTANCE_COUNT = 20000;
    private static final int MAX_MR_INSTANCE_MEMORY = 10*1000;

    /**
     * Result of calc; usageMemory is in megabytes, and instanceCount is always groupNum times the
     * per-group count, so it is a multiple of groupNum.
     */
    public static class KernelSVMMRResource {
        public int instanceCount;
        public int usageMemory;
        public int groupNum;
    }

    public static KernelSVMMRResource calc(OdpsInputData inputTableData, OdpsInputData modelTableData, String tableType) throws Exception{
        KernelSVMMRResource res = new KernelSVMMRResource();
        double needMem;
        // Any tableType other than "sparse" takes the dense path below.
        if (tableType.equals("sparse") ) {
            String matTableName = XLibSession.getTempTableName();
            String[] kvMatColsName ={"svs"};
            String colDelimiter = ",";
            String valDelimiter = ":";
            // Converts the model's svs column into the temporary table, passing ',' and ':' as the
            // column and value delimiters; only the temporary table's non-zero count is used
            // afterwards.
            DataConvert.indexedKVToSparseMatrix(modelTableData.getTableName(), kvMatColsName,
                    matTableName, colDelimiter, valDelimiter);
            OdpsInputData matTableDataTemp = new OdpsInputData(matTableName, true);

            long size = inputTableData.getNonZero()*8L;
            // Groups are twice the instance count the estimator gives for the input bytes, rounded
            // up. They are then limited to the input row count, so there are never more groups
            // than rows.
            int groupNum = (int)(Math.ceil(ResourceEstimator.getInstanceNum(size, false)*2.0));
            if (inputTableData.getRowSize() < groupNum){
                groupNum = (int)inputTableData.getRowSize();
            }

            //calculate how many instance per group will be used
            long svSize = matTableDataTemp.getNonZero()*8L+modelTableData.getRowSize()*8L;
            // Instances per group is 100 times the estimate for the model bytes, rounded up and
            // limited to the model's row count.
            int instancePerGroup = (int)(Math.ceil(ResourceEstimator.getInstanceNum(svSize, false)*100.0));
            if (modelTableData.getRowSize() < instancePerGroup){
                instancePerGroup = (int)modelTableData.getRowSize();
            }
            long needInstance = groupNum * instancePerGroup;
            if (needInstance > MAX_MR_INSTANCE_COUNT) {
                // Example: 30 groups of 1000 would need 30000 instances, so each group gets
                // floor(20000 / 30) = 666, giving 19980 instances in all.
                instancePerGroup = (int)Math.floor(MAX_MR_INSTANCE_COUNT*1.0 / groupNum);
            }
            res.groupNum = groupNum; // 表示group的数量
            res.instanceCount = groupNum * instancePerGroup;
            needMem = matTableDataTemp.getNonZero()*8L + modelTableData.getRowSize()*8L;
            // Dropped only after both of its non-zero counts have been read.
            OdpsTable.drop(matTableName);
        } else {
            // Dense sizes assume 8 bytes for every cell, rows times columns.
            long size = inputTableData.getRowSize() * inputTableData.getColSize() * 8L;
            int groupNum = (int)(Math.ceil(ResourceEstimator.getInstanceNum(size, false)*2.0));
            if (inputTableData.getRowSize() < groupNum){
                groupNum = (int)inputTableData.getRowSize();
            }

            //calculate how many instance per group will be used
            long svSize = modelTableData.getRowSize() * modelTableData.getColSize() * 8L;
            int instancePerGroup = (int)(Math.ceil(ResourceEstimator.getInstanceNum(svSize, false)*100.0));
            if (modelTableData.getRowSize() < instancePerGroup){
                instancePerGroup = (int)modelTableData.getRowSize();
            }
            long needInstance = groupNum * instancePerGroup;
            if (needInstance > MAX_MR_INSTANCE_COUNT) {
                instancePerGroup = (int)Math.floor(MAX_MR_INSTANCE_COUNT*1.0 / groupNum);
            }

            res.groupNum = groupNum; // 表示group的数量
            res.instanceCount = groupNum * instancePerGroup;
            // Covers the full model matrix plus one 8-byte value per model row and one per model
            // column.
            needMem = modelTableData.getRowSize() * modelTableData.getColSize() * 8L +
                    modelTableData.getRowSize() * 8L + modelTableData.getColSize() * 8L;
        }


        // The default memory applies unless the instance count reached the 20000 cap, i.e. no
        // further instance per group would fit.
        res.usageMemory = 4000;
        // In the 30-group example, 19980 > 20000 - 30 = 19970, so the derived value is considered.
        // It only beats 4000 once needMem reaches about 80 million MB.
        if (res.instanceCount > MAX_MR_INSTANCE_COUNT - res.groupNum) {
            // Memory is needMem (bytes) in megabytes spread across 20000 instances, plus one, and
            // never below the default.
            res.usageMemory = Math.max(res.usageMemory,
                    (int)(needMem / 1024 / 1024 / MAX_MR_INSTANCE_COUNT) + 1);
        }

        // Because usageMemory starts at 4000, this only throws when the derived value reaches
        // 10000 MB.
        if(res.usageMemory >= MAX_MR_INSTANCE_MEMORY) {
            throw new Exception(res.usageMemory + "too large memory usage for mr job !");
        }

        return res;
    }
}
