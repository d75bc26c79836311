/*
 * Appends every row of one input table into one partition of a shared output table as a pool task.
 * It reports success as a Boolean and counts down the batch latch in either outcome.
 */
package com.aliyun.odps.xlib.association;

import com.aliyun.odps.xlib.common.table.OdpsTablePartition;
import com.aliyun.odps.xlib.dataproc.DataTools;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

class MergeTableRunner implements Callable<Boolean> {
    String inputTableName;
    String outputTable;
    OdpsTablePartition outputPartition;
    CountDownLatch countDownLatch;

    public MergeTableRunner(String inputTableName, String outputTable, OdpsTablePartition outputPartition,CountDownLatch countDownLatch) {
        this.inputTableName=inputTableName;
        this.outputTable=outputTable;
        this.outputPartition=outputPartition;
        this.countDownLatch=countDownLatch;
    }

    @Override
    public Boolean call() {
        try {
            // A null partition is turned into an empty path string before appendRows is called.
            DataTools.appendRows( new String[]{inputTableName},null, null, outputTable, outputPartition==null?"":outputPartition.getPartitionPath());
        }
        catch (Exception ex) {
            // Counting down before returning false keeps the caller's await from blocking on a
            // failed merge.
            countDownLatch.countDown();
            ex.printStackTrace();
            return false;
        }
        countDownLatch.countDown();
        return true;
    }
}
