/*
 * Holds a row range by starting row and count, plus its starting position and byte length.
 */
package com.aliyun.odps.sqltask.dependency.localrun.model;

public class IndexItem {
    public long startRowIdx;
    public long rowCount;
    public long startRowPos;
    public long byteCount;
}
