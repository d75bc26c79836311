/*
 * Resolves the storage location of a partition by re-reading it through MetaHiveClient. The
 * project, table and spec string of the parent PartitionModel identify which partition to read.
 * The read is timed under the get-partition metric, and failures surface as MetaException.
 */
package com.aliyun.odps.meta2.operation;

import com.aliyun.odps.compiler.meta.Partition;
import com.aliyun.odps.meta.exception.ConcurrentModificationException;
import com.aliyun.odps.meta.exception.MetaException;
import com.aliyun.odps.meta2.client.meta.MetaHiveClient;
import com.aliyun.odps.meta2.model.PartitionModel;
import com.aliyun.odps.profiling.MetaMetrics;
import com.aliyun.odps.profiling.MetaProfiling;
import com.google.inject.Inject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MetaPartitionLocationLoader implements Loader<String, Partition> {

    private MetaHiveClient client;
    private static final Log LOG = LogFactory.getLog(MetaPartitionLocationLoader.class);

    @Inject
    public MetaPartitionLocationLoader(MetaHiveClient client) {
        this.client = client;
    }

    @Override
    public String load(Partition parent, String id) throws MetaException {
        // The cast sits outside the try, so a parent that is not a PartitionModel throws an
        // unwrapped ClassCastException.
        PartitionModel part = (PartitionModel) parent;
        try (MetaProfiling ignore = MetaProfiling.meta(MetaMetrics.META_GET_PARTITION, LOG)) {
            Partition p = client.getPartition4Read(part.getProjectName(), part.getTableName(),
                                                   part.getPartSpecStr());
            // A null result means the partition no longer exists. This is raised as
            // ConcurrentModificationException, but the catch below wraps it, so callers see it as
            // the cause of a MetaException.
            if (p == null) {
                throw new ConcurrentModificationException("Partition " + part.getProjectName() + "."
                                                          + part.getTableName() + "(" + part.getPartSpecStr() + ") does NOT exist. " +
                                                          "There is a concurrent modification.");
            }
            // The location comes from the freshly read partition's storage descriptor, not from
            // the parent object.
            return p.getStorageDescriptor().getLocation();
        } catch (Exception e) {
            throw new MetaException(e);
        }
    }
}
