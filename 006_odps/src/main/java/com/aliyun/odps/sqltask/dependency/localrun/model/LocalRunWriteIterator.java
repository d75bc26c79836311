/*
 * Buffers rows into fixed-size blocks for a LocalRunData, handing a block to writeDataView when
 * the next row finds it full or when flush is called.
 */
package com.aliyun.odps.sqltask.dependency.localrun.model;

public class LocalRunWriteIterator {

    private LocalRunDataView curBuffer;
    private LocalRunData localRunData;

    public LocalRunWriteIterator(LocalRunData localRunData) {
        this.localRunData = localRunData;
        curBuffer = new LocalRunDataView();
        curBuffer.setBlockIdx(0);
    }

    public void next(DataRow row) {
        // The full check comes before adding, so a full block is written only once another row
        // arrives; with 1000 rows per block, block 0 starting at 0 is followed by block 1 starting
        // at 1000.
        if (curBuffer.isFull()) {
            localRunData.writeDataView(curBuffer);
            int newBlkId = curBuffer.getBlockIdx() + 1;
            long newStartIdx = curBuffer.getStartIdx() + curBuffer.getMaxRowCount();
            curBuffer.reset();
            curBuffer.setBlockIdx(newBlkId);
            curBuffer.setStartIdx(newStartIdx);
        }
        curBuffer.getViewData().add(row);
    }

    public void flush() {
        localRunData.writeDataView(curBuffer);
        curBuffer.resetForNextBlock();
    }
}
