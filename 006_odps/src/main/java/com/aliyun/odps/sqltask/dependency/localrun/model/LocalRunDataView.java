/*
 * Holds the rows of one storage block with a fixed capacity (100 by default), along with the
 * block's index and the row number of its first row. LocalRunData fills one as its writer buffer
 * and saves it whenever it is full.
 */
package com.aliyun.odps.sqltask.dependency.localrun.model;

import java.util.ArrayList;
import java.util.List;

public class LocalRunDataView {
    public static long DEFAULT_MAX_ROW_COUNT = 100;
    private int blockIdx;
    private long startIdx;
    private long maxRowCount;
    private List<DataRow> viewData;

    public LocalRunDataView() {
        this(DEFAULT_MAX_ROW_COUNT);
    }

    public LocalRunDataView(long maxRowCount){
        this.maxRowCount = maxRowCount;
        this.viewData = new ArrayList<>((int)maxRowCount);
    }

    public void setBlockIdx(int blockIdx) {
        this.blockIdx = blockIdx;
    }

    public void setStartIdx(long startIdx) {
        this.startIdx = startIdx;
    }

    public void setMaxRowCount(long maxRowCount) {
        this.maxRowCount = maxRowCount;
    }

    public void setViewData(List<DataRow> viewData) {
        this.viewData = viewData;
    }

    public int getBlockIdx() {
        return blockIdx;
    }

    public long getStartIdx() {
        return startIdx;
    }

    public long getMaxRowCount() {
        return maxRowCount;
    }

    public List<DataRow> getViewData() {
        return viewData;
    }

    /**
     * Full only when the size equals maxRowCount exactly; rows added one at a time stop at this
     * point.
     */
    public boolean isFull(){
        return this.viewData.size() == this.maxRowCount;
    }

    public int getRowCount() {
        return viewData.size();
    }

    public void reset(){
        this.blockIdx = 0;
        this.startIdx = 0;
        this.viewData.clear();
    }

    /**
     * Moves on to the following block; for example block 2 starting at row 200 with 100 rows
     * becomes block 3 starting at row 300, now empty.
     */
    public void resetForNextBlock(){
        this.blockIdx++;
        this.startIdx += this.viewData.size();
        this.viewData.clear();
    }
}
