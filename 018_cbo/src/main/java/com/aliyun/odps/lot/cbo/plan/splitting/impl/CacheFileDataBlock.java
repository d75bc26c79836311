/*
 * Represents one cached in-memory file as a block whose start, end and length are all 0; it
 * expects a CacheDataInfo and prints as "memory:" followed by its uri.
 */
package com.aliyun.odps.lot.cbo.plan.splitting.impl;

import com.aliyun.odps.lot.cbo.plan.splitting.CacheDataInfo;
import com.aliyun.odps.lot.cbo.plan.splitting.DataBlock;
import com.aliyun.odps.lot.cbo.plan.splitting.DataInfo;

public class CacheFileDataBlock extends DataBlock<Integer> {

    public CacheFileDataBlock(DataInfo dataInfo) {
        super(0, 0, 0, dataInfo);
        assert dataInfo instanceof CacheDataInfo;
    }

    @Override
    public String toString() {
        return "memory:" + uri;
    }
}
