/*
 * Returns the size that the client counts for one partition. The partition is identified by the
 * project, table and partition spec of the parent PartitionModel, and the call is timed under the
 * count-size metric.
 */
package com.aliyun.odps.meta2.operation;

import com.aliyun.odps.compiler.meta.Partition;
import com.aliyun.odps.meta.exception.MetaException;
import com.aliyun.odps.meta2.client.meta.MetaHiveClient;
import com.aliyun.odps.meta2.model.PartitionModel;
import com.aliyun.odps.profiling.MetaMetrics;
import com.aliyun.odps.profiling.MetaProfiling;
import com.google.inject.Inject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MetaPartitionStatSizeLoader implements Loader<Long, Partition> {

    private MetaHiveClient client;
    private static final Log LOG = LogFactory.getLog(MetaPartitionStatSizeLoader.class);

    @Inject
    public MetaPartitionStatSizeLoader(MetaHiveClient client) {
        this.client = client;
    }

    @Override
    public Long load(Partition parent, String id) throws MetaException {
        // The cast is outside the try, so a wrong parent type escapes as ClassCastException rather
        // than MetaException.
        PartitionModel pt = (PartitionModel) parent;
        try (MetaProfiling ignore = MetaProfiling.meta(MetaMetrics.META_COUNT_SIZE, LOG)) {
            return client
                    .countSize(pt.getProjectName(), pt.getTableName(), pt.getPartitionSpec());
        } catch (MetaException e) {
            throw e;
        } catch (Exception e) {
            throw new MetaException(e);
        }
    }
}
