/*
 * Iterates rows of a LocalRunData one view (block) at a time. The constructor loads view 0, and
 * next() returns the current row and advances an index within the view. curRow() loads the
 * following view lazily once that index reaches the view's row count.
 */
package com.aliyun.odps.sqltask.dependency.localrun.model;

import com.aliyun.odps.sqltask.logging.ConsoleLogger;
import com.aliyun.odps.sqltask.logging.Logger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 本地跑数中用于读数据的iterator。
 *
 */
public class LocalRunReadIterator implements Iterator<DataRow> {
    public static Logger logger = ConsoleLogger.createLogger();
    private LocalRunDataView curBuffer;
    private int bufferIdx;
    private LocalRunData localRunData;

    public LocalRunReadIterator(LocalRunData localRunData){
        this.localRunData=localRunData;
        // With zero rows curBuffer stays null, so hasNext() is false and curRow() returns null.
        if (localRunData.getNumRows()>0) {
            curBuffer = localRunData.readDataView(0);
            bufferIdx = 0;
        }
    }

    @Override
    public boolean hasNext() {
        if (curBuffer == null) {
            return false;
        }
        // At the end of a view nothing is loaded here; more rows exist if the view's start index
        // plus its row count is below the total. For example, view 0 holding 100 of 250 rows gives
        // 0 + 100 < 250.
        if (bufferIdx == curBuffer.getRowCount()){
            int blkId = curBuffer.getBlockIdx();
            logger.logInfo("current local run data view finished reading, about to load view with id: " + (blkId+1));
            return curBuffer.getStartIdx() + bufferIdx < localRunData.getNumRows();
        }
        return true;
    }

    @Override
    public DataRow next() {
        DataRow ret = curRow();
        this.bufferIdx++;
        return ret;
    }

    /**
     * Does not advance, so repeated calls return the same row.
     */
    public DataRow curRow() {
        if (curBuffer == null) {
            return null;
        }
        if (bufferIdx == curBuffer.getRowCount()) {
            int blkId = curBuffer.getBlockIdx();
            curBuffer = localRunData.readDataView(blkId + 1);
            bufferIdx = 0;
        }
        return curBuffer.getViewData().get(bufferIdx);
    }

    /**
     * Drains from the current position, so rows already consumed by next() are not included.
     */
    public List<DataRow> readAllRows() {
        List<DataRow> ret=new ArrayList<>();
        while (hasNext()){
            ret.add(next());
        }
        return ret;
    }
}
