/*
 * Wraps a partition and forwards every Partition call to it unchanged, except getMetaData, which
 * returns a new view on each call. In that view the record and file counts are fixed, the byte
 * count and data check follow the partition size, and column metadata still comes from the wrapped
 * partition.
 */
package com.aliyun.odps.studio.project.odps;

import com.aliyun.odps.PartitionSpec;
import com.aliyun.odps.compiler.meta.Cluster;
import com.aliyun.odps.compiler.meta.ColumnMetaData;
import com.aliyun.odps.compiler.meta.MetaData;
import com.aliyun.odps.compiler.meta.Partition;
import com.aliyun.odps.compiler.meta.StatisticCounterValue;
import com.aliyun.odps.compiler.meta.StorageDescriptor;

import java.util.Date;
import java.util.Map;

public class StudioOdpsPartition implements Partition {

    /**
     * The only state; a null value would make the first forwarded call fail.
     */
    private Partition innerPartition;

    public StudioOdpsPartition(Partition innerPartition) {
        this.innerPartition = innerPartition;
    }

    @Override
    public long getSize() {
        return innerPartition.getSize();
    }

    @Override
    public long countSize() {
        return innerPartition.countSize();
    }

    @Override
    public PartitionSpec getPartitionSpec() {
        return innerPartition.getPartitionSpec();
    }

    @Override
    public StorageDescriptor getStorageDescriptor() {
        return innerPartition.getStorageDescriptor();
    }

    @Override
    public Map<String, String> getParameters() {
        return innerPartition.getParameters();
    }

    @Override
    public String getPartSpecStr() {
        return innerPartition.getPartSpecStr();
    }

    @Override
    public Date getLastModifiedTime() {
        return innerPartition.getLastModifiedTime();
    }

    @Override
    public Date getCreationTime() {
        return innerPartition.getCreationTime();
    }

    @Override
    public MetaData getMetaData() {
        // Record and file counts are fixed; the byte count comes from the partition size.
        return new MetaData() {
            public Long getRecordNumber() {
                return 1L;
            }

            public Long getFileNumber() {
                return 1L;
            }

            public Long getByteNumber() {
                // getSize returns a primitive long that is boxed here, so this value is never null
                // and is read again on every call.
                return innerPartition.getSize();
            }

            public Boolean hasData() {
                // Calls getByteNumber twice, so the size is read twice. Example: a size of 0 gives
                // false and a size of 512 gives true.
                return getByteNumber() != null && getByteNumber() > 0L;
            }

            @Override
            public ColumnMetaData getColumnMetaData(String columnName) {
                // Per-column details come from the wrapped partition's own metadata, even though
                // the counts above are fixed.
                return innerPartition.getMetaData().getColumnMetaData(columnName);
            }
        };
    }

    @Override
    public Iterable<StatisticCounterValue> getStatisticCounterValues() {
        return innerPartition.getStatisticCounterValues();
    }

    @Override
    public Cluster getCluster() {
        return innerPartition.getCluster();
    }

    @Override
    public String getLocation4Read() {
        return innerPartition.getLocation4Read();
    }

    @Override
    public void checkDataVersion() {
        innerPartition.checkDataVersion();
    }

    @Override
    public void reset() {
        innerPartition.reset();
    }

    @Override
    public boolean isLoaded() {
        return innerPartition.isLoaded();
    }
}
