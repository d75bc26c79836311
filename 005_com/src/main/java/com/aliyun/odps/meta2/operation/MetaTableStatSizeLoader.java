/*
 * Reports a table's size by asking the metastore client to count it for the parent's project and
 * table name, timed under the size-count metric. The id argument is ignored.
 */
package com.aliyun.odps.meta2.operation;

import com.aliyun.odps.compiler.meta.Table;
import com.aliyun.odps.meta.exception.MetaException;
import com.aliyun.odps.meta2.client.meta.MetaHiveClient;
import com.aliyun.odps.profiling.MetaMetrics;
import com.aliyun.odps.profiling.MetaProfiling;
import com.google.inject.Inject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MetaTableStatSizeLoader implements Loader<Long, Table> {
    private MetaHiveClient client;
    private static final Log LOG = LogFactory.getLog(MetaTableStatSizeLoader.class);

    @Inject
    public MetaTableStatSizeLoader(MetaHiveClient client) {
        this.client = client;
    }

    @Override
    public Long load(Table parent, String id) throws MetaException {
        try {
            try (MetaProfiling ignore = MetaProfiling.meta(MetaMetrics.META_COUNT_SIZE, LOG)) {
                // The third argument is always null. Whatever the client returns is handed back
                // without any check.
                return client.countSize(parent.getProject(), parent.getName(), null);
            }
        } catch (MetaException e) {
            throw e;
        } catch (Exception e) {
            throw new MetaException(e);
        }
    }
}
