/*
 * Represents a table store split as a block whose start and last are the constant string "mock".
 * Only length and dataInfo reach the parent, and the block prints as uri:length.
 */
package com.aliyun.odps.lot.cbo.plan.splitting.impl;

import com.aliyun.odps.lot.cbo.plan.splitting.DataBlock;
import com.aliyun.odps.lot.cbo.plan.splitting.DataInfo;

public class TableStoreDataBlock extends DataBlock<String> {

    public TableStoreDataBlock(DataInfo dataInfo, long start, long length) {
        super("mock", "mock", length, dataInfo);
    }

    @Override
    public String toString() {
        return uri + ":" + length;
    }
}
