/*
 * Picks the DataBlock subclass for a scheme. PANGU gives a FileDataBlock and TABLESTORE a
 * TableStoreDataBlock. Any other scheme, including MEMORY, throws UnsupportedOperationException.
 */
package com.aliyun.odps.lot.cbo.plan.splitting;

import com.aliyun.odps.lot.cbo.plan.splitting.impl.FileDataBlock;
import com.aliyun.odps.lot.cbo.plan.splitting.impl.TableStoreDataBlock;

public class DataBlockFactory {
  public static DataBlock create(DataSourceDesc.Scheme scheme, DataInfo dataInfo, long offset, long splitSize) {
    switch (scheme) {
      case PANGU:
        return new FileDataBlock(dataInfo, offset, splitSize);
      case TABLESTORE:
        return new TableStoreDataBlock(dataInfo, offset, splitSize);
      default:
        throw new UnsupportedOperationException("Unknown scheme");
    }
  }
}
