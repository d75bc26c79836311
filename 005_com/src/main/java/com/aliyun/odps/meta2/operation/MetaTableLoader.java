/*
 * Loads one table's metadata, with its statistics, through the injected Hive metastore client,
 * timing the call under the table-get metric. Any exception, checked or unchecked, reaches the
 * caller wrapped in a MetaException.
 */
package com.aliyun.odps.meta2.operation;

import com.aliyun.odps.compiler.meta.Project;
import com.aliyun.odps.compiler.meta.Table;
import com.aliyun.odps.meta.exception.MetaException;
import com.aliyun.odps.meta2.client.meta.MetaHiveClient;
import com.aliyun.odps.profiling.MetaMetrics;
import com.aliyun.odps.profiling.MetaProfiling;
import com.google.inject.Inject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MetaTableLoader implements Loader<Table, Project> {
    private MetaHiveClient client;
    private static final Log LOG = LogFactory.getLog(MetaTableLoader.class);

    @Inject
    public MetaTableLoader(MetaHiveClient client) {
        this.client = client;
    }

    @Override
    public Table load(Project parent, String id) throws MetaException {
        try {
            try (MetaProfiling ignore = MetaProfiling.meta(MetaMetrics.META_GET_TABLE, LOG)) {
                // The id goes to the client as it stands, beside the parent's project name; no
                // other field of the parent is read.
                return client.getTableWithStat(parent.getProject(), id);
            }
        } catch (Exception e) {
            // A MetaException raised inside is wrapped a second time here, whereas
            // MetaTableStatSizeLoader rethrows it unchanged.
            throw new MetaException(e);
        }
    }
}
